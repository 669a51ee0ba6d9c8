// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** A container with its own slots. */
public class SimpleItemContainer extends ItemContainer {

    private final ItemStack[] slots;

    public SimpleItemContainer(short capacity) {
        this.slots = new ItemStack[capacity];
    }

    @Override
    public short getCapacity() {
        return (short) slots.length;
    }

    @Override
    public synchronized ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    @Override
    protected synchronized void setItemStack(short slot, ItemStack stack) {
        slots[slot] = stack;
    }
}
