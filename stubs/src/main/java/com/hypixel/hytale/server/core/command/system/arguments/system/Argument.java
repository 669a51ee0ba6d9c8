// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.command.system.arguments.system;

/** A declared command argument. */
public abstract class Argument {

    private final String name;
    private final String description;

    protected Argument(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
