// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;

/** A player's inventory: a 9-slot hotbar and a 36-slot storage. */
public class Inventory {

    private final ItemContainer hotbar = new SimpleItemContainer((short) 9);
    private final ItemContainer storage = new SimpleItemContainer((short) 36);
    private volatile byte activeHotbarSlot;

    public ItemContainer getHotbar() {
        return hotbar;
    }

    public ItemContainer getStorage() {
        return storage;
    }

    public ItemContainer getCombinedHotbarFirst() {
        return new CombinedItemContainer(hotbar, storage);
    }

    public byte getActiveHotbarSlot() {
        return activeHotbarSlot;
    }

    public void setActiveHotbarSlot(byte slot) {
        activeHotbarSlot = slot;
    }

    public ItemStack getItemInHand() {
        return hotbar.getItemStack(activeHotbarSlot);
    }
}
