/*
 * Normalizes icon ids: blank input yields the fallback, the part up to the first colon is dropped,
 * and a few listed ids are swapped for substitutes.
 */
package com.talmevia.infohub.util;

import java.util.Map;

/**
 * Icon id helpers shared across config and UI sanitization.
 */
public final class IconUtils {

    private static final Map<String, String> MISSING_DEFAULT_ICONS = Map.of(
            "Deco_Book", "Deco_Book_Pile_Small",
            "Deco_CommandBlock", "Deco_Inkwell",
            "Consumable_Pearl", "Tool_Map",
            "Deco_Chest", "Furniture_Ancient_Chest_Small",
            "Food_Apple", "Food_Bread",
            "Tool_Axe_Iron", "Tool_Hatchet_Iron"
    );

    private IconUtils() {
    }

    public static String normalize(String icon, String fallback) {
        if (icon == null || icon.isBlank()) {
            return fallback;
        }

        icon = icon.trim();

        // Only the first colon splits, so "a:b:c" becomes "b:c".
        int colonIndex = icon.indexOf(':');
        if (colonIndex >= 0) {
            icon = icon.substring(colonIndex + 1);
        }

        // Input such as "hytale:" leaves nothing after the colon.
        if (icon.isEmpty()) {
            return fallback;
        }

        // One lookup only, so "Deco_Book" becomes "Deco_Book_Pile_Small".
        return MISSING_DEFAULT_ICONS.getOrDefault(icon, icon);
    }

    public static String normalize(String icon) {
        return normalize(icon, "Deco_Scroll");
    }
}
