// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** The outcome of adding a stack to one slot: what did not fit. */
public class ItemStackSlotTransaction {

    private final ItemStack remainder;

    public ItemStackSlotTransaction(ItemStack remainder) {
        this.remainder = remainder;
    }

    public ItemStack getRemainder() {
        return remainder;
    }
}
