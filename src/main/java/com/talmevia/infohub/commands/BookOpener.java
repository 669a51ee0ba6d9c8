/*
 * Funnels every player-facing open command through one chain of checks. The sender must be a
 * player with the use permission, the caller's picker must return a target, and the player must be
 * online with a valid entity reference. Only then is the book opened, in a task that runs on the
 * player's world executor. Each earlier refusal sends a message and returns an already completed
 * future, so callers always get a non-null future back.
 */
package com.talmevia.infohub.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.ui.InfoScreens;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Shared resolve → auth → component-validation → {@link InfoScreens#openBook} chain for every
 * player-facing entry point. Caller chooses the target via {@code targetPicker}, which returns
 * {@code null} when the player may not open it.
 */
final class BookOpener {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    /** Base use permission. */
    static final String USE_PERMISSION = "ks.info.user.use";

    private BookOpener() {}

    static CompletableFuture<Void> open(
            InfoHubPlugin plugin,
            CommandContext ctx,
            Function<PlayerRef, String> targetPicker) {

        // Console and other non-player senders stop here, before any permission or picker work,
        // and get an untranslated-locale message because there is no player to pick a language
        // for.
        if (!(ctx.sender() instanceof PlayerRef playerRef)) {
            ctx.sendMessage(Message.raw(plugin.translate("message.players_only")));
            return CompletableFuture.completedFuture(null);
        }

        // Chat commands are a second way to open the book — they must honour the use gate too.
        if (!playerRef.hasPermission(USE_PERMISSION, true)) {
            playerRef.sendMessage(Message.raw(plugin.translateFor(playerRef, "message.no_permission")).color("#FF5555"));
            return CompletableFuture.completedFuture(null);
        }

        // The picker is only called after both gates pass, so a picker never runs for a console
        // sender or for a player without the use permission.
        final String target = targetPicker.apply(playerRef);
        if (target == null) {
            // The picker returns null when the player may not open the target.
            playerRef.sendMessage(Message.raw(plugin.translateFor(playerRef, "message.no_permission")).color("#FF5555"));
            return CompletableFuture.completedFuture(null);
        }

        // A player who is known as a sender but is not in the plugin's online lookup cannot be
        // given a page, so the command ends with an invalid-reference message.
        Player player = plugin.getOnlinePlayer(playerRef.getUuid());
        if (player == null) {
            ctx.sendMessage(Message.raw(plugin.translateFor(playerRef, "message.invalid_player_ref")));
            return CompletableFuture.completedFuture(null);
        }

        Ref<EntityStore> ref = player.getReference();
        // An entity reference that is missing or no longer valid cannot be used to read components
        // from the store, so it is rejected before the world is looked up.
        if (ref == null || !ref.isValid()) {
            ctx.sendMessage(Message.raw(plugin.translateFor(playerRef, "message.invalid_player_ref")));
            return CompletableFuture.completedFuture(null);
        }

        Store<EntityStore> store = ref.getStore();
        final World world = store.getExternalData().getWorld();

        // The world serves as the executor, so the component read and the page opening happen on
        // that world's executor, after open has already returned the future.
        return CompletableFuture.runAsync(() -> {
            try {
                // The PlayerRef component is read from the store inside the world task rather than
                // reusing the sender, and it is what gets passed to the book screen.
                PlayerRef playerRefComponent = store.getComponent(ref, PlayerRef.getComponentType());
                if (playerRefComponent == null) {
                    ctx.sendMessage(Message.raw(plugin.translateFor(playerRef, "message.player_ref_not_found")));
                    return;
                }
                InfoScreens.openBook(player, playerRefComponent, ref, store, target);
            } catch (Exception e) {
                // Failures are logged with only the exception message and reported to the sender;
                // the returned future still completes normally.
                LOGGER.warning("Failed to open the Info Hub: " + e.getMessage());
                ctx.sendMessage(Message.raw(plugin.translateFor(playerRef, "message.error_opening_hub", e.getMessage())));
            }
        }, world);
    }
}
