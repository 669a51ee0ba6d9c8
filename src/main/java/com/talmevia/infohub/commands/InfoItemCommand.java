/*
 * Hands the Info Hub item to the calling player. It first applies the same player-only and
 * use-permission gates as the book commands, then checks the service's on/off switch and that the
 * player is online. It then turns the service's asynchronous give result into a coloured,
 * translated message.
 */
package com.talmevia.infohub.commands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.service.InfoItemService;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code /ksinfoitem} — explicitly (re-)issue the Info Hub item. Gated by permission + the admin
 * on/off switch; idempotent-looking from the player's side ("you already have it" instead of a dupe).
 */
public class InfoItemCommand extends AbstractCommand {

    private final InfoHubPlugin plugin;

    public InfoItemCommand(InfoHubPlugin plugin) {
        super("ksinfoitem", "Receive the Info Hub item", false);
        requireNoPermission();
        this.plugin = plugin;
        addAliases("getinfo", "infobuch");
    }

    @Nullable
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        if (!(ctx.sender() instanceof PlayerRef playerRef)) {
            ctx.sendMessage(Message.raw(plugin.translate("message.players_only")));
            return CompletableFuture.completedFuture(null);
        }
        // This mirrors the use gate in BookOpener, so a player who cannot open the book cannot get
        // the item either.
        if (!playerRef.hasPermission(BookOpener.USE_PERMISSION, true)) {
            playerRef.sendMessage(Message.raw(plugin.translateFor(playerRef, "message.no_permission")).color("#FF5555"));
            return CompletableFuture.completedFuture(null);
        }
        if (!plugin.getInfoItemService().isEnabled()) {
            // The message key of the DISABLED result is reused, so a refusal here reads the same
            // as a DISABLED result coming back from the service.
            playerRef.sendMessage(Message.raw(plugin.translateFor(playerRef, InfoItemService.GiveResult.DISABLED.messageKey()))
                .color("#FFAA00"));
            return CompletableFuture.completedFuture(null);
        }

        Player player = plugin.getOnlinePlayer(playerRef.getUuid());
        if (player == null) {
            ctx.sendMessage(Message.raw(plugin.translateFor(playerRef, "message.invalid_player_ref")));
            return CompletableFuture.completedFuture(null);
        }

        // The returned future completes only after the result message is sent, not when the give
        // call starts.
        return plugin.getInfoItemService().giveInfoItem(player).thenAccept(result -> {
            String color = switch (result) {
                case GIVEN -> "#55FF55";
                case ALREADY_HAVE, DISABLED -> "#FFAA00";
                // Any result other than GIVEN, ALREADY_HAVE and DISABLED is shown in red.
                default -> "#FF5555";
            };
            playerRef.sendMessage(Message.raw(plugin.translateFor(playerRef, result.messageKey())).color(color));
        });
    }
}
