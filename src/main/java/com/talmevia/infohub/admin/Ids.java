package com.talmevia.infohub.admin;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Canonical item identifiers for the editing layer.
 *
 * <p>Scheme summary (all strings):
 * <ul>
 *   <li><b>Settings</b>: the category key ({@code rules.settings}, {@code server}, …).
 *   <li><b>Two-tier</b> {@link Kind#RULE} / {@link Kind#FAQ}: {@code parentId:itemId}.
 *   <li><b>Placement-aware</b> {@link Kind#GRID_ITEM} / {@link Kind#PAGE_ENTRY}:
 *       {@code pageId#index}.
 *   <li><b>Composite</b> {@link Kind#TILE_HEAD}: {@code side:index};
 *       {@link Kind#TILE}: {@code headId:index} (e.g. {@code L:1:2}).
 *   <li><b>Flat</b>: {@code #N}.
 * </ul>
 */
public final class Ids {

    private Ids() {}

    /** Valid explicit id form: {@code [a-z0-9_-]{1,64}} (after sanitize). */
    public static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9_-]{1,64}");

    // ── Settings category keys ──

    public static final String SETTINGS_MAIN = "main";
    public static final String SETTINGS_COMMAND = "command";
    public static final String SETTINGS_JOIN = "join";
    public static final String SETTINGS_INFO_ITEM = "infoItem";
    public static final String SETTINGS_ONBOARDING = "onboarding";
    public static final String SETTINGS_NEWS_OPTIONS = "newsOptions";
    public static final String SETTINGS_SEARCH = "search";
    public static final String SETTINGS_DISPLAY = "display";
    public static final String SETTINGS_BANNER = "banner";
    public static final String SETTINGS_PERMISSIONS = "permissions";
    public static final String SETTINGS_RULES_OPTIONS = "rulesOptions";
    public static final String SETTINGS_COMMANDS = "commands.settings";
    public static final String SETTINGS_EXECUTION = "commands.execution";
    public static final String SETTINGS_UNCATEGORIZED = "commands.uncategorized";
    public static final String SETTINGS_PLUGIN_MAPPINGS = "commands.pluginMappings";
    public static final String SETTINGS_RULES = "rules.settings";
    public static final String SETTINGS_FAQ = "faq.settings";
    public static final String SETTINGS_SERVER = "server";
    public static final String SETTINGS_STATS = "stats";
    public static final String SETTINGS_TEAM = "team";
    public static final String SETTINGS_TEAM_SETTINGS = "team.settings";
    public static final String SETTINGS_TILES_LEFT = "tiles.left";
    public static final String SETTINGS_TILES_RIGHT = "tiles.right";

    /** Every settings category key, in display order. */
    public static final List<String> SETTINGS_GROUPS = List.of(
            SETTINGS_MAIN, SETTINGS_COMMAND, SETTINGS_JOIN, SETTINGS_INFO_ITEM, SETTINGS_ONBOARDING,
            SETTINGS_NEWS_OPTIONS, SETTINGS_SEARCH, SETTINGS_DISPLAY, SETTINGS_BANNER,
            SETTINGS_PERMISSIONS, SETTINGS_RULES_OPTIONS,
            SETTINGS_COMMANDS, SETTINGS_EXECUTION, SETTINGS_UNCATEGORIZED, SETTINGS_PLUGIN_MAPPINGS,
            SETTINGS_RULES, SETTINGS_FAQ,
            SETTINGS_SERVER, SETTINGS_STATS,
            SETTINGS_TEAM, SETTINGS_TEAM_SETTINGS,
            SETTINGS_TILES_LEFT, SETTINGS_TILES_RIGHT);

    /** Settings group → main-window persistence tab key. */
    private static final java.util.Map<String, String> SETTINGS_TABS = java.util.Map.ofEntries(
            java.util.Map.entry(SETTINGS_MAIN, "general"),
            java.util.Map.entry(SETTINGS_COMMAND, "book"),
            java.util.Map.entry(SETTINGS_JOIN, "join"),
            java.util.Map.entry(SETTINGS_INFO_ITEM, "join"),
            java.util.Map.entry(SETTINGS_ONBOARDING, "join"),
            java.util.Map.entry(SETTINGS_NEWS_OPTIONS, "join"),
            java.util.Map.entry(SETTINGS_SEARCH, "book"),
            java.util.Map.entry(SETTINGS_DISPLAY, "book"),
            java.util.Map.entry(SETTINGS_BANNER, "book"),
            java.util.Map.entry(SETTINGS_PERMISSIONS, "general"),
            java.util.Map.entry(SETTINGS_RULES_OPTIONS, "rules"),
            java.util.Map.entry(SETTINGS_COMMANDS, "commands"),
            java.util.Map.entry(SETTINGS_EXECUTION, "commands"),
            java.util.Map.entry(SETTINGS_UNCATEGORIZED, "commands"),
            java.util.Map.entry(SETTINGS_PLUGIN_MAPPINGS, "commands"),
            java.util.Map.entry(SETTINGS_RULES, "rules"),
            java.util.Map.entry(SETTINGS_FAQ, "faq"),
            java.util.Map.entry(SETTINGS_SERVER, "server"),
            java.util.Map.entry(SETTINGS_STATS, "server"),
            java.util.Map.entry(SETTINGS_TEAM, "team"),
            java.util.Map.entry(SETTINGS_TEAM_SETTINGS, "team"),
            java.util.Map.entry(SETTINGS_TILES_LEFT, "tiles"),
            java.util.Map.entry(SETTINGS_TILES_RIGHT, "tiles"));

    /** Map a settings group key to its main-window persistence tab key. */
    public static String settingsTab(String group) {
        // Null and unrecognised groups both fall back to "general" instead of failing.
        return group == null ? "general" : SETTINGS_TABS.getOrDefault(group, "general");
    }

    /** Groups that all persist in {@link FileId#MAIN}. */
    private static final Set<String> MAIN_GROUPS = Set.of(
            SETTINGS_MAIN, SETTINGS_COMMAND, SETTINGS_JOIN, SETTINGS_INFO_ITEM, SETTINGS_ONBOARDING,
            SETTINGS_NEWS_OPTIONS, SETTINGS_SEARCH, SETTINGS_DISPLAY, SETTINGS_BANNER,
            SETTINGS_PERMISSIONS, SETTINGS_RULES_OPTIONS);

    /**
     * Map a settings group key to the {@link FileId} that holds it. The main
     * groups share {@link FileId#MAIN}, {@code commands.*} maps to
     * {@link FileId#COMMANDS}, and the rules, faq, server/stats, team and tiles
     * groups map to their own file. Returns null for an unknown group.
     */
    public static FileId settingsFile(String group) {
        // A switch on a String throws on null, so null has to be rejected before it.
        if (group == null) {
            return null;
        }
        if (MAIN_GROUPS.contains(group)) {
            return FileId.MAIN;
        }
        // MAIN_GROUPS is checked first. Any key with the "commands." prefix maps to COMMANDS,
        // including keys not listed in SETTINGS_GROUPS.
        if (group.startsWith("commands.")) {
            return FileId.COMMANDS;
        }
        return switch (group) {
            case SETTINGS_RULES -> FileId.RULES;
            case SETTINGS_FAQ -> FileId.FAQ;
            case SETTINGS_SERVER, SETTINGS_STATS -> FileId.SERVERINFO;
            case SETTINGS_TEAM, SETTINGS_TEAM_SETTINGS -> FileId.TEAM;
            case SETTINGS_TILES_LEFT, SETTINGS_TILES_RIGHT -> FileId.QUICKACCESS;
            default -> null;
        };
    }

    // ── Id builders (placement-aware / two-tier / composite) ─────────

    /** RULE id anchored to its category: {@code parentId:itemId}. */
    public static String rule(String categoryId, String ruleId) {
        // Nothing is escaped here. The category id must not contain ':', or parentOf/leafOf (first
        // ':') will split it at the wrong place. The rule id may contain ':'.
        return categoryId + ":" + ruleId;
    }

    /** FAQ id anchored to its category: {@code parentId:itemId}. */
    public static String faq(String categoryId, String questionId) {
        return categoryId + ":" + questionId;
    }

    /** GRID_ITEM / PAGE_ENTRY id anchored to the page it sits on: {@code pageId#index}. */
    public static String pageItem(String pageId, int index) {
        // The page id may contain '#' because decomposition splits on the last '#'. For example,
        // "a#b#4" gives page "a#b" and index 4.
        return pageId + "#" + index;
    }

    /** TILE_HEAD (header card) id: {@code L:1} / {@code R:2} (side:index). */
    public static String tileHead(String side, int cat) {
        return side + ":" + cat;
    }

    /** TILE id: {@code headId:index}, e.g. {@code L:1:2}. */
    public static String tile(String headId, int index) {
        return headId + ":" + index;
    }

    /** Flat id: {@code #N}. */
    public static String indexed(int index) {
        return "#" + index;
    }

    // ── Id decomposition ──────────────────────────────────────────────

    /** The parent segment of an anchored id (rule/faq → category, page item →
     *  page, tile → head id, tile head → side); {@code null} for other kinds. */
    public static String parentOf(Kind kind, String id) {
        if (id == null) return null;
        return switch (kind) {
            case RULE, FAQ -> before(id, ':', false);
            case GRID_ITEM, PAGE_ENTRY -> before(id, '#', true);
            // Splitting on the last ':' keeps the head id whole, since the head id itself contains
            // a ':'. RULE/FAQ split on the first ':' instead, so "a:b:c" as a rule gives parent
            // "a" and leaf "b:c".
            case TILE -> before(id, ':', true);     // L:1:2 → L:1
            // For "L:1" the first and last ':' coincide; with extra segments, parent and leaf
            // would disagree.
            case TILE_HEAD -> before(id, ':', false); // L:1 → L
            default -> null;
        };
    }

    /** The leaf segment (the actual item id). For member/stat/custom-command the
     *  {@code #N} strips to the bare number. */
    public static String leafOf(Kind kind, String id) {
        if (id == null) return null;
        return switch (kind) {
            case RULE, FAQ -> after(id, ':', false);
            case GRID_ITEM, PAGE_ENTRY -> after(id, '#', true);
            case TILE, TILE_HEAD -> after(id, ':', true);
            // Flat ids: `#<index>` strips to the bare index.
            case MEMBER, STAT, CUSTOM_CMD -> id.startsWith("#") ? id.substring(1) : id;
            default -> id;
        };
    }

    /** The numeric index of a positional id; {@code -1} if not numeric. */
    public static int indexOf(Kind kind, String id) {
        String leaf = leafOf(kind, id);
        if (leaf == null) return -1;
        try {
            // parseInt accepts a sign, so "#-1" parses to -1, which is indistinguishable from the
            // not-numeric result.
            return Integer.parseInt(leaf);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** True for the composite Quick-Access side qualifier ({@code L} / {@code R}). */
    public static boolean isSide(String side) {
        // The comparison is case-sensitive, so "l" and "r" are not sides.
        return "L".equals(side) || "R".equals(side);
    }

    // ── De-collision / sanitisation ──────────────────────────────────

    /**
     * De-collide a sanitised id against a taken set: the first free slug is
     * {@code base}; collisions append {@code _2},{@code _3},… until free.
     */
    public static String unique(String base, Set<String> taken) {
        String b = sanitize(base);
        if (!taken.contains(b)) return b;
        int n = 2;
        while (taken.contains(b + "_" + n)) n++;
        return b + "_" + n;
    }

    /**
     * Sanitise free text into an {@link #ID_PATTERN}-safe slug: trim, lowercase,
     * every run of chars outside {@code [a-z0-9_-]} → {@code _}, then trim
     * leading/trailing {@code _}, cap at 60 chars. A blank result becomes {@code "item"}.
     */
    public static String sanitize(String raw) {
        String s = (raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT))
                .replaceAll("[^a-z0-9_-]+", "_");
        // Only underscores are trimmed; leading or trailing '-' survive.
        s = s.replaceAll("^_+|_+$", "");
        // The 60-char cap is applied after trimming, so a cut can leave a trailing '_'.
        if (s.length() > 60) s = s.substring(0, 60);
        // Null, blank and all-symbol input all end up as "item".
        return s.isEmpty() ? "item" : s;
    }

    // ── helpers ───────────────────────────────────────────────────────

    private static String before(String id, char sep, boolean lastIndex) {
        int i = lastIndex ? id.lastIndexOf(sep) : id.indexOf(sep);
        // Returns null both when the separator is missing and when it is the first character,
        // because i > 0 is required. So a page item "#3" has no parent, and neither does ":x" as a
        // rule.
        return i > 0 ? id.substring(0, i) : null;
    }

    private static String after(String id, char sep, boolean lastIndex) {
        int i = lastIndex ? id.lastIndexOf(sep) : id.indexOf(sep);
        // When the separator is absent, the whole id comes back as the leaf rather than null. An
        // unanchored id therefore still yields a usable leaf.
        return i >= 0 ? id.substring(i + 1) : id;
    }
}
