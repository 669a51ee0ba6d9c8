// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

/** A stack of one item. */
public class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isEmpty() {
        return itemId == null || quantity <= 0;
    }

    /** A stack of a known item. */
    public boolean isValid() {
        return !isEmpty() && Item.getAssetMap().getAsset(itemId) != null;
    }

    public ItemStack withQuantity(int q) {
        return q <= 0 ? EMPTY : new ItemStack(itemId, q);
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : itemId + " x" + quantity;
    }
}
