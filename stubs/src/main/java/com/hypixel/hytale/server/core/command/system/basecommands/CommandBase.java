// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

/** A command that runs synchronously on the caller's thread. */
public abstract class CommandBase extends AbstractCommand {

    protected CommandBase(String name, String description) {
        super(name, description);
    }

    @Override
    protected CompletableFuture<Void> execute(CommandContext ctx) {
        executeSync(ctx);
        return CompletableFuture.completedFuture(null);
    }

    protected abstract void executeSync(CommandContext ctx);
}
