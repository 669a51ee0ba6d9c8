/*
 * Static entry points that build an InfoBookPage for a player and open it through the player's
 * page manager. One opens the book at a target the caller chooses; the other opens it at start
 * with the rules confirmation turned on. Both go through one private open that returns quietly on
 * missing inputs and logs, rather than throws, when the book is unavailable or opening fails.
 */
package com.talmevia.infohub.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;

import java.util.logging.Logger;

/** Opens the Info Hub book. */
public final class InfoScreens {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    private InfoScreens() {}

    /** Opens the book at the given target. */
    public static void openBook(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
            Store<EntityStore> store, String target) {
        open(player, playerRef, ref, store, target, false);
    }

    /** Opens the book at "start" with the rules confirmation enabled. */
    public static void openRulesConfirm(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
            Store<EntityStore> store) {
        open(player, playerRef, ref, store, "start", true);
    }

    private static void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
            Store<EntityStore> store, String target, boolean confirm) {
        InfoHubPlugin plugin = InfoHubPlugin.getInstance();
        // Any null argument, or no plugin instance, ends the call with no log and no page.
        if (plugin == null || player == null || playerRef == null || ref == null || store == null) {
            return;
        }
        // While the plugin's book service is still null, the player gets no page and a warning
        // naming them is logged.
        if (plugin.getBookService() == null) {
            LOGGER.warning("Info Hub book not ready yet for " + playerRef.getUsername());
            return;
        }
        try {
            InfoBookPage page = new InfoBookPage(plugin, player, playerRef).withTarget(target);
            if (confirm) {
                page.withRulesConfirm();
            }
            player.getPageManager().openCustomPage(ref, store, page);
        } catch (RuntimeException e) {
            LOGGER.warning("Failed to open the Info Hub book for " + playerRef.getUsername() + ": " + e.getMessage());
        }
    }
}
