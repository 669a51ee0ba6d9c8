package com.talmevia.infohub.service;

import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.config.QuickAccessConfig.QuickAccessButton;
import com.talmevia.infohub.config.QuickAccessConfig.QuickAccessCategory;
import com.talmevia.infohub.config.QuickAccessConfig.QuickAccessSidebarConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Flattening of the quick-access sidebars into a flat tile list.
 *
 * <p>Each tile gets a reference {@code L0..L9 / R0..R9} from its physical slot.
 * Both enabled sides are included; only buttons that pass the visibility
 * filter become tiles, while the slot positions stay the same either way.
 */
public final class TileLogic {

    private TileLogic() {
    }

    /** A menu tile: reference {@code L0..L9 / R0..R9} as well as its category and button. */
    public record Tile(String ref, QuickAccessCategory category, QuickAccessButton button) {}

    /**
     * Builds every tile of both sidebars that passes the visibility filter.
     *
     * <p>Physical category slots: 10 per side, 4 tiles per row. A category
     * occupies whole rows.
     */
    public static List<Tile> flatten(QuickAccessConfig config, Predicate<QuickAccessButton> visible) {
        List<Tile> tiles = new ArrayList<>();
        if (config == null) return tiles;
        addSide(tiles, "L", config.left, visible);
        addSide(tiles, "R", config.right, visible);
        return tiles;
    }

    private static void addSide(List<Tile> tiles, String prefix, QuickAccessSidebarConfig sidebar,
                                Predicate<QuickAccessButton> visible) {
        if (sidebar == null || !sidebar.enabled || sidebar.categories == null) return;
        int row = 0; // current physical row; categories occupy whole rows
        for (QuickAccessCategory category : sidebar.categories) {
            // A side has 10 physical rows; later categories are dropped once they are used.
            if (row >= QuickAccessLookup.MAX_PHYSICAL_CATEGORIES) break; // only 10 rows per side
            if (category == null) continue;
            List<QuickAccessButton> buttons = category.buttons;
            int total = buttons != null ? buttons.size() : 0;
            // A category with neither buttons nor a title takes no row. One with a title but no
            // buttons still takes one row.
            if (total == 0 && category.title == null) continue;
            // Rows are taken before the visibility filter, so references are the same
            // for every viewer: ceil(buttons / 4), and at least one row per category.
            int chunks = Math.max(1, (total + QuickAccessLookup.BUTTONS_PER_CATEGORY - 1) / QuickAccessLookup.BUTTONS_PER_CATEGORY);
            for (int b = 0; b < total; b++) {
                // Button b sits in row row + b / 4 at slot b % 4, so b = 5 lands one row down at
                // slot 1.
                int physCat = row + b / QuickAccessLookup.BUTTONS_PER_CATEGORY;
                if (physCat >= QuickAccessLookup.MAX_PHYSICAL_CATEGORIES) break; // beyond the last row
                QuickAccessButton button = buttons.get(b);
                // Buttons without a command are skipped, but their slot stays reserved, so later
                // references do not shift.
                if (button == null || button.command == null || button.command.isBlank()) continue;
                if (visible != null && !visible.test(button)) continue; // tile omitted, slot kept
                int slot = b % QuickAccessLookup.BUTTONS_PER_CATEGORY;
                tiles.add(new Tile(QuickAccessLookup.reference(prefix, physCat, slot, button), category, button));
            }
            // Advances by all rows the category occupies, even if every tile in it was hidden.
            row += chunks;
        }
    }

    /**
     * Type of a button command: {@code jump} (book target), {@code url}
     * (link), {@code params} (has placeholders), otherwise a direct
     * {@code command}.
     */
    public static String kind(String command) {
        // The first match wins, so a command that is both a jump and a URL counts as a jump.
        if (BookTargets.isJump(command)) return "jump";
        if (QuickActionService.isUrl(command)) return "url";
        if (QuickActionService.hasPlaceholders(command)) return "params";
        return "command";
    }
}
