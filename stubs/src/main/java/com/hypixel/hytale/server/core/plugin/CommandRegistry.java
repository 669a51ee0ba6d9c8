// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandOwner;

/** Registers a plugin's commands with the server's command manager. */
public class CommandRegistry {

    private final CommandOwner owner;

    CommandRegistry(CommandOwner owner) {
        this.owner = owner;
    }

    public void registerCommand(AbstractCommand command) {
        CommandManager.get().register(command, owner);
    }
}
