/*
 * Serves the Info Hub admin screen as an interactive custom page that decodes client events with
 * AdminEvent.CODEC and hands both rendering and event handling to an AdminShell. The shell calls
 * back through a Host adapter to push partial updates, to close the page and to ask whether this
 * page is still the player's current one. Building and event handling both run inside KsLang.run
 * for the viewing player. A failed event is logged in full the first time per action and is then
 * answered by shell recovery.
 */
package com.talmevia.infohub.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.admin.InfoAdminAccess;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.ui.ihadmin.AdminEvent;
import com.talmevia.infohub.ui.ihadmin.AdminShell;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class InfoHubAdminPage extends InteractiveCustomUIPage<AdminEvent> {

    private static final Logger LOGGER = Logger.getLogger("InfoHub Admin");

    private final Player player;
    private final PlayerRef playerRef;
    private final AdminShell shell;
    /**
     * Holds the action names that have already failed on this page instance; it only grows.
     * Because add returns false for a repeat, the catch block logs each action at SEVERE just
     * once.
     */
    private final Set<String> failedActions = ConcurrentHashMap.newKeySet();

    public InfoHubAdminPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, AdminEvent.CODEC);
        this.player = player;
        this.playerRef = playerRef;
        this.shell = new AdminShell(plugin, player, playerRef, new AdminShell.Host() {
            @Override
            public void send(UICommandBuilder ui, UIEventBuilder events) {
                InfoHubAdminPage.this.sendUpdate(ui, events, false);
            }

            @Override
            public void close() {
                InfoHubAdminPage.this.close();
            }

            @Override
            public boolean isActive() {
                // Compares by identity: once the player's page manager holds any other custom
                // page, or none, the shell sees this page as inactive.
                return player.getPageManager().getCustomPage() == InfoHubAdminPage.this;
            }
        });
    }

    /**
     * Passes the starting tab and object to the shell and returns this page, so the call can be
     * chained onto the constructor.
     */
    public InfoHubAdminPage openOn(String tabId, String objectId) {
        shell.openOn(tabId, objectId);
        return this;
    }

    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
            @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        if (!InfoAdminAccess.mayView(playerRef)) {
            // The page checks access itself and never renders for a player without view access.
            InfoAdminAccess.sendNoPermission(playerRef);
            World world = player.getWorld();
            if (world != null) {
                // The close is queued on the player's world rather than run inside build. When the
                // player has no world nothing is queued, and only the no-permission message goes
                // out.
                world.execute(this::close);
            }
            return;
        }
        KsLang.run(playerRef, () -> shell.build(ref, store, ui, events));
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull AdminEvent data) {
        KsLang.run(playerRef, () -> {
            try {
                // The base handler runs before the shell, so an exception from either one lands in
                // the same catch.
                super.handleDataEvent(ref, store, data);
                shell.handle(ref, store, data);
            } catch (Exception e) {
                // Log the first failure of each action in full; repeats of an already
                // reported action go down to FINE.
                if (failedActions.add(String.valueOf(data.action()))) {
                    LOGGER.log(Level.SEVERE, "Info Hub admin event '" + data.action() + "' failed", e);
                } else {
                    LOGGER.fine("Info Hub admin event '" + data.action() + "' failed again: " + e);
                }
                try {
                    // Recovery is attempted for every failure, first or repeated; only a
                    // RuntimeException from it is caught.
                    shell.recover();
                } catch (RuntimeException again) {
                    // Recovery failed as well: send an empty update instead.
                    LOGGER.warning("Info Hub admin: recovery after '" + data.action() + "' failed: " + again);
                    sendUpdate(new UICommandBuilder(), false);
                }
            }
        });
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        try {
            // Cleanup errors from the shell are caught and logged at FINE, so the base onDismiss
            // below still runs.
            shell.dismissed();
        } catch (RuntimeException e) {
            LOGGER.fine("Info Hub admin: dismiss cleanup failed: " + e.getMessage());
        }
        super.onDismiss(ref, store);
    }
}
