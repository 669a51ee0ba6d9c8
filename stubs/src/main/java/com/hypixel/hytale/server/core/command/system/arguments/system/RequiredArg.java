// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.command.system.arguments.system;

/** A positional argument that must be given. */
public class RequiredArg<T> extends Argument {

    public RequiredArg(String name, String description) {
        super(name, description);
    }
}
