// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** Several containers seen as one, slots numbered in order. */
public class CombinedItemContainer extends ItemContainer {

    private final ItemContainer[] parts;

    public CombinedItemContainer(ItemContainer... parts) {
        this.parts = parts;
    }

    @Override
    public short getCapacity() {
        int n = 0;
        for (ItemContainer p : parts) n += p.getCapacity();
        return (short) n;
    }

    @Override
    public ItemStack getItemStack(short slot) {
        for (ItemContainer p : parts) {
            if (slot < p.getCapacity()) return p.getItemStack(slot);
            slot -= p.getCapacity();
        }
        return null;
    }

    @Override
    protected void setItemStack(short slot, ItemStack stack) {
        for (ItemContainer p : parts) {
            if (slot < p.getCapacity()) {
                p.setItemStack(slot, stack);
                return;
            }
            slot -= p.getCapacity();
        }
    }
}
