package com.talmevia.infohub.ui.ihadmin;

import com.talmevia.infohub.admin.JumpTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sidebar search across every section: ranks candidate hits per group, name matches before text matches.
 */
public final class GlobalSearch {

    /** Shortest query that is searched. */
    public static final int MIN_CHARS = 2;

    /** Most hits shown in total. */
    public static final int MAX_HITS = 12;

    /** One searchable item. */
    public record Hit(Group group, String id, String name, String sub, String icon,
            String text, JumpTarget target) {}

    /**
     * One section's worth, already in rank order.
     *
     * @param group the section the hits live in
     * @param hits  at most {@link Group#limit} of them; empty never reaches here
     */
    public record Result(Group group, List<Hit> hits) {}

    /** Result groups, in display order, with their per-group hit limits. */
    public enum Group {
        /**
         * The limits add up to 23, more than MAX_HITS, so later groups can be cut short or left
         * out. Declaration order is both the display order and the priority under the cap.
         */
        NEWS(3), RULE(3), FAQ(3), PAGE(2), TILE(2), TEAM(2), SERVER(2), COMMAND(2), SETTING(3);

        final int limit;

        Group(int limit) {
            this.limit = limit;
        }

        public String key() {
            return "ihadmin.search.group." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private GlobalSearch() {}

    /** Whether a query is worth running. */
    public static boolean active(String query) {
        // Trimmed first, so a query such as " a " is still too short.
        return query != null && query.trim().length() >= MIN_CHARS;
    }

    /**
     * Ranks {@code candidates} against {@code query}: name matches outrank text matches, and both keep the
     * candidate list's own order.
     */
    public static List<Result> search(String query, List<Hit> candidates) {
        List<Result> out = new ArrayList<>();
        if (!active(query) || candidates == null) {
            return out;
        }
        // Both sides are lowercased with Locale.ROOT, so matching does not depend on the server's
        // locale.
        String q = query.trim().toLowerCase(java.util.Locale.ROOT);
        int total = 0;
        for (Group g : Group.values()) {
            if (total >= MAX_HITS) {
                break;
            }
            // Name and id matches rank before text and sub matches.
            List<Hit> names = new ArrayList<>();
            List<Hit> texts = new ArrayList<>();
            for (Hit h : candidates) {
                if (h.group() != g) {
                    continue;
                }
                // A hit that matches both its name and its text is counted once, as a name match.
                if (contains(h.name(), q) || contains(h.id(), q)) {
                    names.add(h);
                } else if (contains(h.text(), q) || contains(h.sub(), q)) {
                    texts.add(h);
                }
            }
            List<Hit> hits = new ArrayList<>(names);
            hits.addAll(texts);
            // For example, with 11 hits taken so far, a group limit of 3 and 5 matches, only 1 hit
            // is taken.
            int n = Math.min(Math.min(g.limit, hits.size()), MAX_HITS - total);
            // Groups with no matches are left out, so a Result never holds an empty list.
            if (n > 0) {
                out.add(new Result(g, List.copyOf(hits.subList(0, n))));
                total += n;
            }
        }
        return out;
    }

    /** All visible hits, in display order. */
    public static List<Hit> flatten(List<Result> groups) {
        List<Hit> out = new ArrayList<>();
        for (Result g : groups) {
            out.addAll(g.hits());
        }
        return out;
    }

    private static boolean contains(String hay, String q) {
        // A null field never matches.
        return hay != null && hay.toLowerCase(java.util.Locale.ROOT).contains(q);
    }
}
