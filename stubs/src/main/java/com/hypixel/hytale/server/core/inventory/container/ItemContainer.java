// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;

/** Slots of item stacks. Stacks of one item merge up to {@link #MAX_STACK}. */
public abstract class ItemContainer {

    public static final int MAX_STACK = 100;

    public abstract short getCapacity();

    public abstract ItemStack getItemStack(short slot);

    protected abstract void setItemStack(short slot, ItemStack stack);

    public ItemStackSlotTransaction addItemStackToSlot(short slot, ItemStack stack) {
        if (slot < 0 || slot >= getCapacity()) return new ItemStackSlotTransaction(stack);
        ItemStack cur = getItemStack(slot);
        if (cur == null || cur.isEmpty()) {
            setItemStack(slot, stack);
            return new ItemStackSlotTransaction(ItemStack.EMPTY);
        }
        if (!cur.getItemId().equals(stack.getItemId())) return new ItemStackSlotTransaction(stack);
        int moved = Math.min(MAX_STACK - cur.getQuantity(), stack.getQuantity());
        setItemStack(slot, cur.withQuantity(cur.getQuantity() + moved));
        return new ItemStackSlotTransaction(stack.withQuantity(stack.getQuantity() - moved));
    }

    public ItemStackTransaction addItemStack(ItemStack stack) {
        ItemStack rest = stack;
        for (short s = 0; s < getCapacity() && !rest.isEmpty(); s++) {
            ItemStack cur = getItemStack(s);
            if (cur != null && !cur.isEmpty() && cur.getItemId().equals(rest.getItemId())) {
                rest = addItemStackToSlot(s, rest).getRemainder();
            }
        }
        for (short s = 0; s < getCapacity() && !rest.isEmpty(); s++) {
            ItemStack cur = getItemStack(s);
            if (cur == null || cur.isEmpty()) {
                rest = addItemStackToSlot(s, rest).getRemainder();
            }
        }
        return new ItemStackTransaction(rest);
    }

    public void forEach(ShortObjectConsumer<ItemStack> action) {
        for (short s = 0; s < getCapacity(); s++) {
            ItemStack cur = getItemStack(s);
            if (cur != null && !cur.isEmpty()) action.accept(s, cur);
        }
    }
}
