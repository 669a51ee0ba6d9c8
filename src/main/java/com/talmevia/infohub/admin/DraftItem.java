package com.talmevia.infohub.admin;

/**
 * One item inside a group.
 *
 * @param index position within its group
 * @param id    item id; may be null
 * @param value the item's config object
 */
public record DraftItem(Kind kind, String id, int index, Object value, Change.Op state) {

    /**
     * Throws ClassCastException when value is not a type; a null value returns null.
     */
    public <T> T as(Class<T> type) { return type.cast(value); }
}
