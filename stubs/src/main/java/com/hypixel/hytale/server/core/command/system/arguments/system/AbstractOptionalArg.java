// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.command.system.arguments.system;

/** An argument that may be left out. */
public abstract class AbstractOptionalArg<A, B> extends Argument {

    protected AbstractOptionalArg(String name, String description) {
        super(name, description);
    }
}
