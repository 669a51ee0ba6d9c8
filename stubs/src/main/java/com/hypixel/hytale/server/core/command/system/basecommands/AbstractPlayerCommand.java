// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

/** A command only a player in a world can run; it runs on that world's thread. */
public abstract class AbstractPlayerCommand extends AbstractCommand {

    protected AbstractPlayerCommand(String name, String description) {
        super(name, description);
    }

    @Override
    protected CompletableFuture<Void> execute(CommandContext ctx) {
        if (!(ctx.sender() instanceof PlayerRef playerRef) || playerRef.getReference() == null) {
            ctx.sendMessage(Message.raw("This command can only be used by a player in a world.").color("#FF5555"));
            return CompletableFuture.completedFuture(null);
        }
        Ref<EntityStore> ref = playerRef.getReference();
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        return CompletableFuture.runAsync(() -> execute(ctx, store, ref, playerRef, world), world);
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);
}
