// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.command.system.arguments.system;

/** An optional --name value argument. */
public class OptionalArg<T> extends AbstractOptionalArg<OptionalArg<T>, T> {

    public OptionalArg(String name, String description) {
        super(name, description);
    }
}
