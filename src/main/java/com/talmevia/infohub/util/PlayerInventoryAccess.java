package com.talmevia.infohub.util;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

/**
 * Thin access to a player's inventory containers. Use on the player's world thread.
 */
public final class PlayerInventoryAccess {

    private final Inventory inventory;

    private PlayerInventoryAccess(Inventory inventory) {
        this.inventory = inventory;
    }

    public static PlayerInventoryAccess of(Player player) {
        return new PlayerInventoryAccess(player != null ? player.getInventory() : null);
    }

    /** The hotbar, or null when the player has no inventory. */
    public ItemContainer getHotbar() {
        return inventory != null ? inventory.getHotbar() : null;
    }

    /** Hotbar followed by the backpack storage, or null when the player has no inventory. */
    public ItemContainer getCombinedHotbarFirst() {
        return inventory != null ? inventory.getCombinedHotbarFirst() : null;
    }
}
