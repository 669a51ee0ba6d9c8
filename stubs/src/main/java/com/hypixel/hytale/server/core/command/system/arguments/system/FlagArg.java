// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.command.system.arguments.system;

/** An optional switch. */
public class FlagArg extends AbstractOptionalArg<FlagArg, Boolean> {

    public FlagArg(String name, String description) {
        super(name, description);
    }
}
