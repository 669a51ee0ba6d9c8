package com.talmevia.infohub.util;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.kyuubisoft.core.api.CoreAPI;

/**
 * Compatibility helper for the kyuubi-core showcase protection.
 * Delegates to CoreAPI when it is present; without it nothing is blocked.
 */
public class ShowcaseCompat {

    /**
     * null means not yet probed. After that it only goes from true to false when a call hits a
     * linkage error.
     */
    private static Boolean available = null;

    /**
     * Checks if the player is blocked by the showcase protection.
     *
     * @param playerRef The player to check
     * @return True if the player is blocked in showcase mode
     */
    public static boolean isShowcaseBlocked(PlayerRef playerRef) {
        if (!isAvailable()) {
            // Without CoreAPI, nothing is ever blocked.
            return false;
        }

        try {
            return CoreAPI.isShowcaseBlocked(playerRef);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            available = false;
            return false;
        }
    }

    /**
     * Showcase write guard, delegated to kyuubi-core.
     *
     * @param player The player attempting the write
     * @param playerRef The player's reference
     * @return true if the write is blocked; false means allowed
     */
    public static boolean showcaseWriteGuard(Player player, PlayerRef playerRef) {
        if (!isAvailable()) {
            return false;
        }
        try {
            return CoreAPI.showcaseWriteGuard(player, playerRef);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            available = false;
            return false;
        }
    }

    /**
     * Checks if the CoreAPI with showcase protection is available.
     */
    private static boolean isAvailable() {
        if (available == null) {
            try {
                // Checks for isShowcaseBlocked only.
                Class.forName("com.kyuubisoft.core.api.CoreAPI")
                    .getMethod("isShowcaseBlocked", PlayerRef.class);
                available = true;
            } catch (Exception | NoClassDefFoundError e) {
                available = false;
            }
        }
        return available;
    }
}
