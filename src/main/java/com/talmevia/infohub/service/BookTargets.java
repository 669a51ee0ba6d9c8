package com.talmevia.infohub.service;

import java.util.List;
import java.util.Locale;

/**
 * Navigation targets understood by the hub. One format everywhere:
 *
 * <pre>
 *   &lt;tab&gt;                 start / news / rules / faq / commands / team / server / tiles
 *   page:&lt;n&gt;[:&lt;num&gt;]      custom page
 *   news:&lt;id&gt;             news entry
 *   rules:&lt;id&gt;            whole block
 *   rule:&lt;block&gt;:&lt;n&gt;      one rule
 *   faq:&lt;id&gt;              faq entry
 *   cmd:&lt;n&gt;[:&lt;tab&gt;]         command
 *   search:&lt;query&gt;        open search with a query filled in
 *   tiles                 the quick-access tile page
 * </pre>
 */
public final class BookTargets {
    /** The tabs a jump can open directly. {@code tiles} is handled separately. */
    public static final List<String> TABS = List.of(
            "start", "news", "rules", "faq", "commands", "team", "server");

    /** The prefix that marks a command as a hub target. */
    public static final String JUMP_PREFIX = "infohub:";

    /**
     * This limit covers the whole target, search text included, so a query near 200 characters is
     * rejected.
     */
    private static final int MAX_TARGET_LENGTH = 200;

    /** A jump target, split into its pieces. {@link #kind} is one of
     *  {@code tab}, {@code page}, {@code news}, {@code rules}, {@code rule},
     *  {@code faq}, {@code cmd}, {@code search}, {@code tiles}. */
    public record Parsed(String kind, String a, String b) {}

    private BookTargets() {
    }

    /**
     * The navigation target for a config keyword. Lenient on case and
     * whitespace; unknown keywords come back {@code null}.
     */
    public static String sectionTarget(String section) {
        if (section == null) return null;
        return switch (section.trim().toLowerCase(Locale.ROOT)) {
            case "news", "announcements" -> "news";
            case "rules" -> "rules";
            case "faq" -> "faq";
            case "commands", "cmds" -> "commands";
            case "team" -> "team";
            case "server", "serverinfo", "info" -> "server";
            case "start", "home", "hub" -> "start";
            case "tiles", "quickaccess" -> "tiles";
            // a search target with an empty query
            case "search" -> "search:";
            default -> null;
        };
    }

    /**
     * The section id a tab is configured under: the same as the tab, except
     * that {@code server} is configured as {@code serverinfo}.
     */
    public static String configSectionId(String tab) {
        return "server".equals(tab) ? "serverinfo" : tab;
    }

    /**
     * The navigation target a command with the {@link #JUMP_PREFIX} encodes
     * (an optional leading slash is ignored), or {@code null} if it has no
     * prefix or the target after it is not valid. A section keyword after the
     * prefix is mapped through {@link #sectionTarget(String)}.
     */
    public static String fromJump(String command) {
        if (command == null) return null;
        String c = command.trim();
        // Only one leading slash is removed, so "//infohub:news" is not a jump.
        if (c.startsWith("/")) c = c.substring(1);

        // The prefix match ignores case, and input shorter than the prefix simply returns false.
        if (!c.regionMatches(true, 0, JUMP_PREFIX, 0, JUMP_PREFIX.length())) {
            return null;
        }
        // Whitespace after the prefix is dropped, so "infohub: rules" still resolves.
        String rest = c.substring(JUMP_PREFIX.length()).trim();
        // Keywords are tried before parsing, so "infohub:home" yields "start" even though "home"
        // is not a target.
        String section = sectionTarget(rest);
        if (section != null) return section;
        return isValid(rest) ? rest : null;
    }

    /**
     * Whether a command carries the {@link #JUMP_PREFIX}, whether or not the
     * target after it is valid.
     */
    public static boolean isJump(String command) {
        if (command == null) return false;
        String c = command.trim();
        if (c.startsWith("/")) c = c.substring(1);
        // This must stay the same prefix test as in fromJump, or the two will disagree about which
        // commands are jumps.
        return c.regionMatches(true, 0, JUMP_PREFIX, 0, JUMP_PREFIX.length());
    }

    /** Whether a string is a valid, parseable target. */
    public static boolean isValid(String target) {
        return parse(target) != null;
    }

    /**
     * Split a target into its parts, or {@code null} if it is not one.
     */
    public static Parsed parse(String target) {
        // Length is checked before any splitting, so oversized input never reaches split.
        if (target == null || target.isEmpty() || target.length() > MAX_TARGET_LENGTH) return null;

        // search carries free text, so it is matched on prefix before anything
        // else can look at a colon inside it
        if (target.startsWith("search:")) {
            // The query is kept verbatim, untrimmed and possibly empty. The "search:" that
            // sectionTarget returns parses to an empty query.
            return new Parsed("search", target.substring("search:".length()), null);
        }
        // Matching is exact and case-sensitive, so "News" is not a tab. "tiles" is not in TABS and
        // needs its own check.
        if (TABS.contains(target)) return new Parsed("tab", target, null);
        if ("tiles".equals(target)) return new Parsed("tiles", null, null);

        // The -1 limit keeps trailing empty pieces so the empty check below rejects them. Without
        // it, "cmd:x:" would split to two pieces and pass as a command with no tab.
        String[] parts = target.split(":", -1);
        for (String part : parts) {
            if (part.isEmpty()) return null;
        }

        return switch (parts[0]) {
            case "rules" -> parts.length == 2 ? new Parsed("rules", parts[1], null) : null;
            case "rule" -> parts.length == 3 ? new Parsed("rule", parts[1], parts[2]) : null;
            case "faq" -> parts.length == 2 ? new Parsed("faq", parts[1], null) : null;
            // the tab part is optional. An empty tab part is already rejected
            // above, so it cannot reach here.
            case "cmd" -> parts.length == 2 ? new Parsed("cmd", parts[1], null)
                         : parts.length == 3 ? new Parsed("cmd", parts[1], parts[2]) : null;
            // the page number is optional, but if present it must be digits only
            case "page" -> parts.length == 2 ? new Parsed("page", parts[1], null)
                    : parts.length == 3 && parts[2].chars().allMatch(Character::isDigit)
                            ? new Parsed("page", parts[1], parts[2]) : null;
            case "news" -> parts.length == 2 ? new Parsed("news", parts[1], null) : null;
            default -> null;
        };
    }

    /**
     * The tab a parsed target lands on. {@code page} and {@code search} answer
     * their own kind; anything unknown lands on {@code tiles}.
     */
    public static String tabOf(Parsed target) {
        // A tiles target has no case of its own and lands on tiles through the default.
        return switch (target.kind()) {
            case "tab" -> target.a();
            case "news" -> "news";
            case "rules", "rule" -> "rules";
            case "faq" -> "faq";
            case "cmd" -> "commands";
            case "search" -> "search";
            case "page" -> "page";
            default -> "tiles";
        };
    }

}
