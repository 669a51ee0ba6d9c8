package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.admin.Ids;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.service.QuickAccessLookup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Computes where each quick-access tile lands in the sidebars.
 */
public final class TileModel {

    /** Why a tile does or does not exist as a sidebar button. */
    public enum Reason {
        SHOWN,
        /** Its side is disabled, so it is not a sidebar button at all. */
        SIDE_OFF,
        /** No command, so the tab is skipped. */
        NO_COMMAND,
        /** Beyond the 10-row ceiling, so it never prints. */
        BEYOND_LIMIT
    }

    /**
     * @param position the printed ordinal; {@code 0} when the tile is not shown
     * @param row      the row counted against the 10-row ceiling
     */
    public record Slot(int position, Reason reason, int row) {}

    public record Layout(Map<String, Slot> slots, int rowsLeft, int rowsRight,
                         int shown, int beyond) {

        public Slot slot(String tileId) {
            return slots.get(tileId);
        }
    }

    private TileModel() {}

    /**
     * Computes every tile's printed position, across both sides.
     */
    public static Layout layout(QuickAccessConfig config) {
        Map<String, Slot> slots = new LinkedHashMap<>();
        // One counter pair spans both sides, so right-side positions continue after the left's.
        int[] counter = new int[]{0, 0}; // shown, beyond

        // Numbering continues from the left side into the right.
        int left = side(config != null ? config.left : null, "L", slots, counter);
        int right = side(config != null ? config.right : null, "R", slots, counter);
        return new Layout(slots, left, right, counter[0], counter[1]);
    }

    /** @return the rows this side occupies against the ceiling. */
    private static int side(QuickAccessConfig.QuickAccessSidebarConfig sidebar, String side,
                            Map<String, Slot> slots, int[] counter) {
        // A missing sidebar or category list adds no slots and takes no rows.
        if (sidebar == null || sidebar.categories == null) return 0;

        boolean off = !sidebar.enabled;
        int max = QuickAccessLookup.MAX_PHYSICAL_CATEGORIES;
        int per = QuickAccessLookup.BUTTONS_PER_CATEGORY;
        int row = 0; // rows used so far on this side

        for (int ci = 0; ci < sidebar.categories.size(); ci++) {
            QuickAccessConfig.QuickAccessCategory cat = sidebar.categories.get(ci);
            // A null category takes no row, but ci still advances, so tile ids keep the config
            // index.
            if (cat == null) continue;

            int total = cat.buttons != null ? cat.buttons.size() : 0;
            String head = Ids.tileHead(side, ci);
            // A category whose first row is already at or past the ceiling is beyond in full.
            boolean headBeyond = row >= max;

            for (int b = 0; b < total; b++) {
                QuickAccessConfig.QuickAccessButton button =
                        cat.buttons.get(b);
                String id = Ids.tile(head, b);
                // With 3 buttons per row, buttons 0 to 2 sit on row, and button 3 sits on row + 1.
                int physRow = row + b / per;

                Reason reason;
                // Order matters: a disabled side wins, then the ceiling, so a blank tile past the
                // ceiling counts as beyond rather than as missing a command.
                if (off) {
                    reason = Reason.SIDE_OFF;
                } else if (headBeyond || physRow >= max) {
                    reason = Reason.BEYOND_LIMIT;
                } else if (button == null || button.command == null || button.command.isBlank()) {
                    reason = Reason.NO_COMMAND;
                } else {
                    reason = Reason.SHOWN;
                }

                int pos = 0;
                if (reason == Reason.SHOWN) {
                    // Positions start at 1, and only shown tiles take one.
                    pos = ++counter[0];
                }
                if (reason == Reason.BEYOND_LIMIT) {
                    counter[1]++;
                }
                slots.put(id, new Slot(pos, reason, physRow));
            }

            // A category with buttons or a title takes at least one row.
            if (total != 0 || cat.title != null) {
                // Rounds up: 5 buttons at 3 per row take 2 rows, and a titled category with no
                // buttons still takes 1.
                row += Math.max(1, (total + per - 1) / per);
            }
        }
        return row;
    }

}
