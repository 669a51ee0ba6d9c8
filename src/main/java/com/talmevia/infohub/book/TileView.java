/*
 * Carries one tile's reference, label, sub-line, icon item and kind.
 */
package com.talmevia.infohub.book;

public record TileView(String ref, String label, String sub, String iconItem, String kind) {}
