// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

/** A command that only groups sub-commands; run alone it lists them. */
public abstract class AbstractCommandCollection extends AbstractCommand {

    protected AbstractCommandCollection(String name, String description) {
        super(name, description);
    }

    @Override
    protected CompletableFuture<Void> execute(CommandContext ctx) {
        StringBuilder sb = new StringBuilder("/" + getName() + " <");
        sb.append(String.join("|", getSubCommands().keySet())).append('>');
        ctx.sendMessage(Message.raw(sb.toString()).color("#FFAA00"));
        return CompletableFuture.completedFuture(null);
    }
}
