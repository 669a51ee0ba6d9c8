// Stand-in of KyuubiSoft Core for the console: written from InfoHub's calls only, not the real Core.
package com.kyuubisoft.core.settings;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Core's server settings window, plainly: it says which page it opened. */
public final class KsSettings {

    private KsSettings() {
    }

    public static void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store,
                            String page) {
        playerRef.sendMessage(Message.raw("KS Settings: " + page).color("#FFAA00"));
    }
}
