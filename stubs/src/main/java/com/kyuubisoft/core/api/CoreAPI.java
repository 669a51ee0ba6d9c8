// Stand-in of KyuubiSoft Core for the console: written from InfoHub's calls only, not the real Core.
package com.kyuubisoft.core.api;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Core's static API: the showcase gate and the NPC page openers.
 * A showcase visitor is a player holding {@link #SHOWCASE_NODE}; visitors may look but not write.
 */
public final class CoreAPI {

    /** The node the console gives a showcase visitor (`join NAME ks.core.showcase`). */
    public static final String SHOWCASE_NODE = "ks.core.showcase";

    /** NPC page openers by id. */
    private static final Map<String, PageOpener> NPC_OPENERS = new LinkedHashMap<>();

    private CoreAPI() {
    }

    /** True for a showcase visitor (read-only); an operator holding "*" is none. */
    public static boolean isShowcaseBlocked(PlayerRef playerRef) {
        return playerRef != null && playerRef.hasPermission(SHOWCASE_NODE) && !playerRef.hasPermission("*");
    }

    /** True (and the player is told) when a showcase visitor tries to write. */
    public static boolean showcaseWriteGuard(Player player, PlayerRef playerRef) {
        if (!isShowcaseBlocked(playerRef)) {
            return false;
        }
        playerRef.sendMessage(Message.raw("Showcase mode: changes are disabled.").color("#FF5555"));
        return true;
    }

    public static synchronized void registerNpcPageOpener(String id, PageOpener opener) {
        NPC_OPENERS.put(id, opener);
    }

    /** The opener an NPC with this id runs, or null. */
    public static synchronized PageOpener npcPageOpener(String id) {
        return NPC_OPENERS.get(id);
    }

    public static synchronized Map<String, PageOpener> npcPageOpeners() {
        return new LinkedHashMap<>(NPC_OPENERS);
    }
}
