/*
 * Resolves the editor's item keys against the live configuration objects in a ContentSet, and
 * keeps no state of its own. `items` lists the children of a parent for a Kind. Ids come from an
 * explicit id field, from list position, or from computed category and question ids. `find`
 * reverses that mapping by scanning the same collections and returns a Slot holding the value, its
 * owning list and its index; `replace` and `remove` act through that Slot. Sections live in a Map
 * and settings groups are fields of config objects, so both take separate paths. Every change
 * lands directly on the ContentSet's objects.
 */
package com.talmevia.infohub.admin;

import com.talmevia.infohub.config.CommandsConfig;
import com.talmevia.infohub.config.CommandsConfig.CategoryDefinition;
import com.talmevia.infohub.config.CommandsConfig.CustomCommandDefinition;
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.CustomPagesConfig.CustomPage;
import com.talmevia.infohub.config.CustomPagesConfig.GridItem;
import com.talmevia.infohub.config.CustomPagesConfig.ListEntry;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.config.FaqConfig.FaqCategory;
import com.talmevia.infohub.config.FaqConfig.FaqEntry;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.config.InfoHubConfig.BannerConfig;
import com.talmevia.infohub.config.InfoHubConfig.BookLink;
import com.talmevia.infohub.config.InfoHubConfig.CommandConfig;
import com.talmevia.infohub.config.InfoHubConfig.DisplayConfig;
import com.talmevia.infohub.config.InfoHubConfig.GlobalSearchConfig;
import com.talmevia.infohub.config.InfoHubConfig.InfoItemConfig;
import com.talmevia.infohub.config.InfoHubConfig.JoinMessageConfig;
import com.talmevia.infohub.config.InfoHubConfig.MainConfig;
import com.talmevia.infohub.config.InfoHubConfig.NewsOptions;
import com.talmevia.infohub.config.InfoHubConfig.OnboardingOptions;
import com.talmevia.infohub.config.InfoHubConfig.PermissionsConfig;
import com.talmevia.infohub.config.InfoHubConfig.RulesOptions;
import com.talmevia.infohub.config.InfoHubConfig.SectionConfig;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.config.QuickAccessConfig.QuickAccessButton;
import com.talmevia.infohub.config.QuickAccessConfig.QuickAccessCategory;
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.config.RulesConfig.Rule;
import com.talmevia.infohub.config.RulesConfig.RuleCategory;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.config.ServerInfoConfig.Announcement;
import com.talmevia.infohub.config.ServerInfoConfig.CustomStat;
import com.talmevia.infohub.config.ServerInfoConfig.LinkDefinition;
import com.talmevia.infohub.config.TeamConfig;
import com.talmevia.infohub.config.TeamConfig.RankDefinition;
import com.talmevia.infohub.config.TeamConfig.TeamMember;
import com.talmevia.infohub.service.NewsLogic;
import com.talmevia.infohub.service.RulesState;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * Stateless helpers that resolve editor keys against a {@link ContentSet}: mapping an id back to its
 * live value and owning collection, enumerating the items shown beneath a parent for a {@link Kind},
 * and producing a short, human-readable label.
 */
final class Lookup {

    private Lookup() {}

    /** A live slot inside one of the content collections, sufficient for in-place replace/remove. */
    record Slot(Object value, List<?> list, int index) {}

    // ---------------------------------------------------------------------------------------------
    // Item listing (browse)
    // ---------------------------------------------------------------------------------------------

    /** The browse entries for {@code kind} under {@code parentId}, in display order. */
    static List<DraftItem> items(ContentSet s, Kind kind, String parentId) {
        List<DraftItem> out = new ArrayList<>();
        // Each case records the item's position in its source list as the DraftItem index, even
        // when the rows are shown in another order, so the index always addresses the backing list
        // rather than the browse row.
        switch (kind) {
            case RULE_CAT -> {
                List<RulesConfig.RuleCategory> cats = s.rules().categories;
                // Categories appear in ascending priority order; for example, priorities [5, 1, 5]
                // give the row order 1, 0, 2, and the two ties keep their source order.
                for (int i : byPriority(cats, c -> c.priority)) {
                    out.add(item(kind, RulesState.categoryId(cats.get(i), i), i, cats.get(i)));
                }
            }
            case RULE -> {
                // The parent is resolved by its category id; an unknown or null parentId yields an
                // empty result rather than an error.
                Slot cat = find(s, Kind.RULE_CAT, parentId);
                if (cat != null) {
                    RulesConfig.RuleCategory c = (RulesConfig.RuleCategory) cat.value();
                    for (int r = 0; r < c.rules.size(); r++) {
                        // The leaf id comes from RulesState.ruleId with the rule's position and is
                        // joined to the category id by Ids.rule; find later splits it with
                        // Ids.parentOf and Ids.leafOf and recomputes the leaf the same way.
                        out.add(item(kind, Ids.rule(parentId, RulesState.ruleId(c.rules.get(r), r)),
                                r, c.rules.get(r)));
                    }
                }
            }
            case FAQ_CAT -> {
                List<FaqConfig.FaqCategory> cats = s.faq().categories;
                for (int i : byPriority(cats, c -> c.priority)) {
                    out.add(item(kind, faqCategoryId(cats.get(i), i), i, cats.get(i)));
                }
            }
            case FAQ -> {
                Slot cat = find(s, Kind.FAQ_CAT, parentId);
                if (cat != null) {
                    FaqConfig.FaqCategory c = (FaqConfig.FaqCategory) cat.value();
                    for (int q = 0; q < c.questions.size(); q++) {
                        // The category id from parentId is passed to faqQuestionId, so a question
                        // with no usable id gets a fallback built from its category id and
                        // position.
                        out.add(item(kind, Ids.faq(parentId, faqQuestionId(parentId, c.questions.get(q), q)),
                                q, c.questions.get(q)));
                    }
                }
            }
            case NEWS -> {
                List<ServerInfoConfig.Announcement> news = s.serverInfo().announcements;
                List<Integer> order = new ArrayList<>();
                for (int i = 0; i < news.size(); i++) order.add(i);
                // Announcement dates are parsed in the JVM's default time zone, so the
                // newest-first order follows whatever zone the server runs in.
                ZoneId zone = ZoneId.systemDefault();
                // Sort order: pinned first (false sorts before true on !pinned), then the latest
                // parsed date, then ascending priority, then the source index as the final
                // tie-break. Two unpinned posts on the same date with priorities 3 and 1 list the
                // priority-1 post first.
                order.sort(Comparator
                        .comparing((Integer i) -> !news.get(i).pinned)              // pinned first
                        .thenComparing(i -> NewsLogic.parseMillis(news.get(i).date, zone, false),
                                Comparator.reverseOrder())                           // newest first
                        .thenComparingInt(i -> news.get(i).priority)
                        .thenComparingInt(i -> i));
                // The id comes straight from the announcement's own id field, so find matches it
                // with byId.
                for (int i : order) {
                    out.add(item(kind, news.get(i).id, i, news.get(i)));
                }
            }
            case PAGE -> {
                List<CustomPagesConfig.CustomPage> pages = s.pages().pages;
                for (int i : byPriority(pages, p -> p.priority)) {
                    out.add(item(kind, pages.get(i).id, i, pages.get(i)));
                }
            }
            case PAGE_ENTRY, GRID_ITEM -> {
                Slot page = find(s, Kind.PAGE, parentId);
                if (page != null) {
                    CustomPagesConfig.CustomPage p = (CustomPagesConfig.CustomPage) page.value();
                    // Entries and grid items share the same page lookup; only the chosen list
                    // differs, and both use position-based ids.
                    List<?> list = kind == Kind.PAGE_ENTRY ? p.entries : p.gridItems;
                    for (int i = 0; i < list.size(); i++) {
                        // These ids are derived from the position i, so they follow whatever item
                        // currently sits at that position rather than a particular item.
                        out.add(item(kind, Ids.pageItem(parentId, i), i, list.get(i)));
                    }
                }
            }
            case TILE_HEAD -> {
                // parentId names a sidebar and only "L" or "R" resolve; a sidebar that is absent
                // yields no rows.
                QuickAccessConfig.QuickAccessSidebarConfig side = side(s, parentId);
                if (side != null) {
                    for (int i = 0; i < side.categories.size(); i++) {
                        out.add(item(kind, Ids.tileHead(parentId, i), i, side.categories.get(i)));
                    }
                }
            }
            case TILE -> {
                // A tile's parent is the composite tile-head id, so the head is resolved through
                // find before its buttons are listed.
                Slot head = find(s, Kind.TILE_HEAD, parentId);
                if (head != null) {
                    QuickAccessConfig.QuickAccessCategory c =
                            (QuickAccessConfig.QuickAccessCategory) head.value();
                    for (int i = 0; i < c.buttons.size(); i++) {
                        out.add(item(kind, Ids.tile(parentId, i), i, c.buttons.get(i)));
                    }
                }
            }
            case RANK -> {
                List<TeamConfig.RankDefinition> ranks = s.team().ranks;
                // Ranks, links and command categories use the same priority ordering as rule
                // categories and carry their own id field.
                for (int i : byPriority(ranks, r -> r.priority)) {
                    out.add(item(kind, ranks.get(i).id, i, ranks.get(i)));
                }
            }
            case MEMBER -> {
                List<TeamConfig.TeamMember> members = s.team().members;
                for (int i = 0; i < members.size(); i++) {
                    // Members, custom stats and custom commands have no id field in use here, so
                    // they are listed in source order with ids built from their position.
                    out.add(item(kind, Ids.indexed(i), i, members.get(i)));
                }
            }
            case LINK -> {
                List<ServerInfoConfig.LinkDefinition> links = s.serverInfo().links;
                for (int i : byPriority(links, l -> l.priority)) {
                    out.add(item(kind, links.get(i).id, i, links.get(i)));
                }
            }
            case STAT -> {
                List<ServerInfoConfig.CustomStat> stats = s.serverInfo().stats.customStats;
                for (int i = 0; i < stats.size(); i++) {
                    out.add(item(kind, Ids.indexed(i), i, stats.get(i)));
                }
            }
            case BOOK_LINK -> {
                List<InfoHubConfig.BookLink> links = s.main().bookLinks;
                for (int i = 0; i < links.size(); i++) {
                    // Book links are keyed by their own id but are kept in source order rather
                    // than by priority.
                    out.add(item(kind, links.get(i).id, i, links.get(i)));
                }
            }
            case CMD_CAT -> {
                List<CommandsConfig.CategoryDefinition> cats = s.commands().categories;
                for (int i : byPriority(cats, c -> c.priority)) {
                    out.add(item(kind, cats.get(i).id, i, cats.get(i)));
                }
            }
            case CUSTOM_CMD -> {
                List<CommandsConfig.CustomCommandDefinition> cmds = s.commands().customCommands;
                for (int i = 0; i < cmds.size(); i++) {
                    out.add(item(kind, Ids.indexed(i), i, cmds.get(i)));
                }
            }
            case SECTION -> {
                // Known sections come first in SECTION_ORDER. A key in that order but absent from
                // the map is simply skipped.
                for (String key : SECTION_ORDER) {
                    SectionConfig sc = s.main().sections.get(key);
                    // Sections are map-backed, so there is no list position and the index is -1.
                    if (sc != null) out.add(item(kind, key, -1, sc));
                }
                // Any additional sections present in the config but not in the canonical order.
                for (Map.Entry<String, SectionConfig> e : s.main().sections.entrySet()) {
                    // Sections outside the canonical order follow in the map's own iteration
                    // order, and keys mapped to null are left out.
                    if (!SECTION_ORDER.contains(e.getKey()) && e.getValue() != null) {
                        out.add(item(kind, e.getKey(), -1, e.getValue()));
                    }
                }
            }
            case SETTINGS -> {
                // Each named settings group appears only if its live value is non-null; for
                // example, a removed quick-access sidebar drops "tiles.left" or "tiles.right" from
                // the list.
                for (String g : Ids.SETTINGS_GROUPS) {
                    Object v = settings(s, g);
                    if (v != null) out.add(item(kind, g, -1, v));
                }
            }
        }
        return out;
    }

    /** Every addressable item in the config (groups + children). */
    static List<DraftItem> all(ContentSet s) {
        List<DraftItem> out = new ArrayList<>();
        // Top-level flat kinds are gathered first, each in its own browse order, with null as the
        // parent since none of these cases read it.
        for (Kind k : new Kind[] {Kind.NEWS, Kind.PAGE, Kind.RANK, Kind.MEMBER, Kind.LINK, Kind.STAT,
                Kind.BOOK_LINK, Kind.CMD_CAT, Kind.CUSTOM_CMD, Kind.SECTION}) {
            out.addAll(items(s, k, null));
        }
        for (DraftItem c : items(s, Kind.RULE_CAT, null)) {
            out.add(c);
            // Each category is followed at once by its children, looked up with the category's
            // DraftItem id so the child ids match what items produces for that parent.
            out.addAll(items(s, Kind.RULE, c.id()));
        }
        for (DraftItem c : items(s, Kind.FAQ_CAT, null)) {
            out.add(c);
            out.addAll(items(s, Kind.FAQ, c.id()));
        }
        for (DraftItem p : items(s, Kind.PAGE, null)) {
            // Pages are already in the flat list above; here only their entries and grid items are
            // added. A page with a null id is skipped because find could not resolve it as a
            // parent.
            if (p.id() == null) continue;
            out.addAll(items(s, Kind.PAGE_ENTRY, p.id()));
            out.addAll(items(s, Kind.GRID_ITEM, p.id()));
        }
        // The left sidebar's headings and tiles come before the right's, each heading directly
        // followed by its tiles.
        for (String side : List.of("L", "R")) {
            for (DraftItem h : items(s, Kind.TILE_HEAD, side)) {
                out.add(h);
                out.addAll(items(s, Kind.TILE, h.id()));
            }
        }
        // Settings groups come last, after every list-backed item.
        out.addAll(items(s, Kind.SETTINGS, null));
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Section order
    // ---------------------------------------------------------------------------------------------

    /** Canonical section ordering surfaced in the editor (extra/unknown sections appended after). */
    static final List<String> SECTION_ORDER =
            List.of("news", "rules", "faq", "commands", "team", "serverinfo");

    // ---------------------------------------------------------------------------------------------
    // find / set / remove / typing
    // ---------------------------------------------------------------------------------------------

    /** Resolve {@code id} of {@code kind} to its live slot. */
    static Slot find(ContentSet s, Kind kind, String id) {
        // A null id never resolves, which also keeps byId from comparing against null.
        if (id == null) return null;
        switch (kind) {
            case RULE_CAT -> {
                List<RulesConfig.RuleCategory> cats = s.rules().categories;
                for (int i = 0; i < cats.size(); i++) {
                    // The first category whose computed id matches wins. If none matches, control
                    // leaves the switch and reaches the final return null.
                    if (RulesState.categoryId(cats.get(i), i).equals(id)) return new Slot(cats.get(i), cats, i);
                }
            }
            case RULE -> {
                // The composite id is split into the category id and the rule leaf. The category
                // is resolved recursively, so an unknown category returns null before any rule is
                // scanned.
                Slot cat = find(s, Kind.RULE_CAT, Ids.parentOf(kind, id));
                if (cat == null) return null;
                List<RulesConfig.Rule> rules = ((RulesConfig.RuleCategory) cat.value()).rules;
                String leaf = Ids.leafOf(kind, id);
                for (int r = 0; r < rules.size(); r++) {
                    if (RulesState.ruleId(rules.get(r), r).equals(leaf)) return new Slot(rules.get(r), rules, r);
                }
            }
            case FAQ_CAT -> {
                List<FaqConfig.FaqCategory> cats = s.faq().categories;
                for (int i = 0; i < cats.size(); i++) {
                    if (faqCategoryId(cats.get(i), i).equals(id)) return new Slot(cats.get(i), cats, i);
                }
            }
            case FAQ -> {
                String catId = Ids.parentOf(kind, id);
                // catId is kept because faqQuestionId needs it to recompute fallback leaves in the
                // same way items built them.
                Slot cat = find(s, Kind.FAQ_CAT, catId);
                if (cat == null) return null;
                List<FaqConfig.FaqEntry> qs = ((FaqConfig.FaqCategory) cat.value()).questions;
                String leaf = Ids.leafOf(kind, id);
                for (int q = 0; q < qs.size(); q++) {
                    if (faqQuestionId(catId, qs.get(q), q).equals(leaf)) return new Slot(qs.get(q), qs, q);
                }
            }
            case NEWS -> {
                // byId returns the first announcement whose id equals the wanted one, so a
                // duplicate id further down the list cannot be reached through find.
                return byId(s.serverInfo().announcements, a -> a.id, id);
            }
            case PAGE -> {
                return byId(s.pages().pages, p -> p.id, id);
            }
            case PAGE_ENTRY, GRID_ITEM -> {
                Slot page = find(s, Kind.PAGE, Ids.parentOf(kind, id));
                if (page == null) return null;
                CustomPagesConfig.CustomPage p = (CustomPagesConfig.CustomPage) page.value();
                // at bounds-checks the parsed index, so a negative or out-of-range position yields
                // null instead of throwing.
                return at(kind == Kind.PAGE_ENTRY ? p.entries : p.gridItems, Ids.indexOf(kind, id));
            }
            case TILE_HEAD -> {
                QuickAccessConfig.QuickAccessSidebarConfig side = side(s, Ids.parentOf(kind, id));
                // An id whose parent is not "L" or "R", or whose sidebar does not exist, resolves
                // to nothing.
                return side == null ? null : at(side.categories, Ids.indexOf(kind, id));
            }
            case TILE -> {
                Slot head = find(s, Kind.TILE_HEAD, Ids.parentOf(kind, id));
                if (head == null) return null;
                return at(((QuickAccessConfig.QuickAccessCategory) head.value()).buttons,
                        Ids.indexOf(kind, id));
            }
            case RANK -> {
                return byId(s.team().ranks, r -> r.id, id);
            }
            case MEMBER -> {
                // Members are addressed purely by position, so removing one moves every later
                // member's id down by one.
                return at(s.team().members, Ids.indexOf(kind, id));
            }
            case LINK -> {
                return byId(s.serverInfo().links, l -> l.id, id);
            }
            case STAT -> {
                return at(s.serverInfo().stats.customStats, Ids.indexOf(kind, id));
            }
            case BOOK_LINK -> {
                return byId(s.main().bookLinks, l -> l.id, id);
            }
            case CMD_CAT -> {
                return byId(s.commands().categories, c -> c.id, id);
            }
            case CUSTOM_CMD -> {
                return at(s.commands().customCommands, Ids.indexOf(kind, id));
            }
            case SECTION -> {
                // The id is the section's map key itself, with no parent part.
                SectionConfig sc = s.main().sections.get(id);
                return sc != null ? new Slot(sc, null, -1) : null;     // sections live in a Map, not a list
            }
            case SETTINGS -> {
                // Settings slots carry no list, which is what makes remove refuse them and stops
                // replace from using the list path.
                Object v = settings(s, id);
                return v != null ? new Slot(v, null, -1) : null;
            }
            default -> {
            }
        }
        return null;
    }

    /** The live value for a whole-object (settings) group. */
    static Object settings(ContentSet s, String group) {
        // Checked before the string switch, which would throw on a null selector.
        if (group == null) return null;
        MainConfig m = s.main();
        // Each key maps to the live object, not a copy, so changes a caller makes to the result go
        // directly into the ContentSet. "main" returns the whole MainConfig, and unknown keys give
        // null.
        return switch (group) {
            case "main" -> m;
            case "command" -> m.command;
            case "join" -> m.joinMessage;
            case "infoItem" -> m.infoItem;
            case "onboarding" -> m.onboarding;
            case "newsOptions" -> m.news;
            case "search" -> m.globalSearch;
            case "display" -> m.display;
            case "banner" -> m.banner;
            case "permissions" -> m.permissions;
            case "rulesOptions" -> m.rules;
            case "commands.settings" -> s.commands().settings;
            case "commands.execution" -> s.commands().execution;
            case "commands.uncategorized" -> s.commands().uncategorized;
            case "commands.pluginMappings" -> s.commands().pluginMappings;
            case "rules.settings" -> s.rules().settings;
            case "faq.settings" -> s.faq().settings;
            case "server" -> s.serverInfo().server;
            case "stats" -> s.serverInfo().stats;
            case "team" -> s.team();
            case "team.settings" -> s.team().settings;
            case "tiles.left" -> s.quickAccess().left;
            case "tiles.right" -> s.quickAccess().right;
            default -> null;
        };
    }

    /**
     * Only the exact strings "L" and "R" select a sidebar; anything else, including null, gives
     * null.
     */
    static QuickAccessConfig.QuickAccessSidebarConfig side(ContentSet s, String side) {
        if ("L".equals(side)) return s.quickAccess().left;
        if ("R".equals(side)) return s.quickAccess().right;
        return null;
    }

    /**
     * The live list backing {@code kind} under {@code parentId}, or {@code null} when the kind is not
     * a list-backed collection (settings groups, sections, and nested kinds whose parent does not
     * resolve).
     *
     * <p>When {@code create} is true, a missing quick-access sidebar is created on demand.
     */
    @SuppressWarnings("unchecked")
    static List<Object> list(ContentSet s, Kind kind, String parentId, boolean create) {
        // This switch expression has no default, so every Kind constant must have a case. A new
        // constant will not compile until it is handled here.
        return (List<Object>) switch (kind) {
            case RULE_CAT -> s.rules().categories;
            case RULE -> {
                Slot c = find(s, Kind.RULE_CAT, parentId);
                yield c != null ? ((RulesConfig.RuleCategory) c.value()).rules : null;
            }
            case FAQ_CAT -> s.faq().categories;
            case FAQ -> {
                Slot c = find(s, Kind.FAQ_CAT, parentId);
                yield c != null ? ((FaqConfig.FaqCategory) c.value()).questions : null;
            }
            case NEWS -> s.serverInfo().announcements;
            case PAGE -> s.pages().pages;
            case PAGE_ENTRY, GRID_ITEM -> {
                Slot p = find(s, Kind.PAGE, parentId);
                if (p == null) yield null;
                CustomPagesConfig.CustomPage page = (CustomPagesConfig.CustomPage) p.value();
                yield kind == Kind.PAGE_ENTRY ? page.entries : page.gridItems;
            }
            case TILE_HEAD -> {
                QuickAccessConfig.QuickAccessSidebarConfig side = side(s, parentId);
                // A sidebar is created only when asked to and only for a valid side key. The new
                // sidebar is attached to quickAccess before its categories list is returned, so
                // items added to that list are kept.
                if (side == null && create && Ids.isSide(parentId)) {
                    side = new QuickAccessConfig.QuickAccessSidebarConfig();
                    // A newly created left sidebar gets the title "Navigation" and a right one
                    // gets "Quick Access".
                    side.title = "L".equals(parentId) ? "Navigation" : "Quick Access";
                    if ("L".equals(parentId)) s.quickAccess().left = side;
                    else s.quickAccess().right = side;
                }
                yield side != null ? side.categories : null;
            }
            case TILE -> {
                Slot h = find(s, Kind.TILE_HEAD, parentId);
                yield h != null ? ((QuickAccessConfig.QuickAccessCategory) h.value()).buttons : null;
            }
            case RANK -> s.team().ranks;
            case MEMBER -> s.team().members;
            case LINK -> s.serverInfo().links;
            case STAT -> s.serverInfo().stats.customStats;
            case BOOK_LINK -> s.main().bookLinks;
            case CMD_CAT -> s.commands().categories;
            case CUSTOM_CMD -> s.commands().customCommands;
            // These kinds are not stored in a list, so callers cannot insert into them.
            case SECTION, SETTINGS -> null;
        };
    }

    /** Replace the item at {@code id} in place. False when no such slot resolves. */
    @SuppressWarnings("unchecked")
    static boolean replace(ContentSet s, Kind kind, String id, Object value) {
        // A section can only be overwritten, never added: the containsKey check makes an unknown
        // key return false. The value must be a SectionConfig or the cast throws.
        if (kind == Kind.SECTION) {
            if (!s.main().sections.containsKey(id)) return false;
            s.main().sections.put(id, (SectionConfig) value);
            return true;
        }
        if (kind == Kind.SETTINGS) {
            // Settings groups are swapped field by field rather than through a list slot.
            return replaceSettings(s, id, value);
        }
        Slot slot = find(s, kind, id);
        // A slot with no owning list, or no slot at all, means there is nothing to overwrite in
        // place.
        if (slot == null || slot.list() == null) return false;
        ((List<Object>) slot.list()).set(slot.index(), value);
        return true;
    }

    /** Remove the item at {@code id}. False when nothing was there. */
    static boolean remove(ContentSet s, Kind kind, String id) {
        if (kind == Kind.SECTION) {
            // Removal succeeds only when the key was present with a non-null value.
            return s.main().sections.remove(id) != null;
        }
        Slot slot = find(s, kind, id);
        // Settings groups resolve to list-less slots, so remove always returns false for them.
        if (slot == null || slot.list() == null) return false;
        // The index is a primitive int, so this removes by position; later elements shift down,
        // and their position-based ids change with them.
        slot.list().remove(slot.index());
        return true;
    }

    /**
     * Installs v as the named settings group. The value must be of the class settingsType reports
     * for that group, or the cast throws ClassCastException. Some groups merge into the current
     * object instead of replacing it, so collections managed as browse items survive the edit. An
     * unknown group returns false.
     */
    @SuppressWarnings("unchecked")
    private static boolean replaceSettings(ContentSet s, String group, Object v) {
        MainConfig m = s.main();
        switch (group) {
            case "main" -> {
                MainConfig in = (MainConfig) v;                     // only the root scalars are taken over
                // Nested groups of MainConfig are not taken from the incoming object; they are
                // changed only through their own group keys.
                m.language = in.language;
                m.schemaVersion = in.schemaVersion;
            }
            case "command" -> m.command = (CommandConfig) v;
            case "join" -> m.joinMessage = (JoinMessageConfig) v;
            case "infoItem" -> m.infoItem = (InfoItemConfig) v;
            case "onboarding" -> m.onboarding = (OnboardingOptions) v;
            case "newsOptions" -> m.news = (NewsOptions) v;
            case "search" -> m.globalSearch = (GlobalSearchConfig) v;
            case "display" -> m.display = (DisplayConfig) v;
            case "banner" -> m.banner = (BannerConfig) v;
            case "permissions" -> m.permissions = (PermissionsConfig) v;
            case "rulesOptions" -> m.rules = (RulesOptions) v;
            case "commands.settings" -> s.commands().settings = (CommandsConfig.SettingsConfig) v;
            case "commands.execution" -> s.commands().execution = (CommandsConfig.ExecutionConfig) v;
            case "commands.uncategorized" -> s.commands().uncategorized = (CommandsConfig.UncategorizedConfig) v;
            // The cast is unchecked, so entries of other types would only fail later, when they
            // are read as strings.
            case "commands.pluginMappings" -> s.commands().pluginMappings = (Map<String, String>) v;
            case "rules.settings" -> s.rules().settings = (RulesConfig.SettingsConfig) v;
            case "faq.settings" -> s.faq().settings = (FaqConfig.SettingsConfig) v;
            case "server" -> s.serverInfo().server = (ServerInfoConfig.ServerConfig) v;
            case "stats" -> {
                // customStats is managed as a collection and is kept from the current config.
                ServerInfoConfig.StatsConfig in = (ServerInfoConfig.StatsConfig) v;
                // The incoming object's customStats list is discarded in favour of the live one,
                // so STAT items and their positions survive a stats edit.
                in.customStats = s.serverInfo().stats.customStats;
                s.serverInfo().stats = in;
            }
            case "team" -> {
                // Only the scalars are copied; the current team's other fields are kept.
                TeamConfig in = (TeamConfig) v;
                TeamConfig t = s.team();
                // Ranks, members and team settings stay on the current TeamConfig; only these four
                // fields are copied over.
                t.description = in.description;
                t.showOnlineStatus = in.showOnlineStatus;
                t.showContactInfo = in.showContactInfo;
                t.showAvatars = in.showAvatars;
            }
            case "team.settings" -> s.team().settings = (TeamConfig.SettingsConfig) v;
            case "tiles.left", "tiles.right" -> {
                QuickAccessConfig.QuickAccessSidebarConfig in = (QuickAccessConfig.QuickAccessSidebarConfig) v;
                // Both tile groups share this code; the group name decides which side is read and
                // written.
                boolean left = "tiles.left".equals(group);
                QuickAccessConfig.QuickAccessSidebarConfig cur =
                        left ? s.quickAccess().left : s.quickAccess().right;
                if (in == null) {                                   // null value -> delete the sidebar
                    if (left) s.quickAccess().left = null; else s.quickAccess().right = null;
                } else if (cur == null) {                           // no sidebar yet -> install the new one
                    if (left) s.quickAccess().left = in; else s.quickAccess().right = in;
                } else {                                            // editing scalars; categories kept as-is
                    cur.enabled = in.enabled;
                    cur.title = in.title;
                    cur.width = in.width;
                }
            }
            // This is the only false result. Every known group returns true once assigned.
            default -> { return false; }
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Collection entry types (for structural mutation)
    // ---------------------------------------------------------------------------------------------

    /** The value type of items of {@code kind} (Object for unknown settings groups). */
    static Class<?> typeOf(Kind kind, String id) {
        // An exhaustive switch over Kind with no default, like the one in list, so each new
        // constant needs its own case.
        return switch (kind) {
            case RULE_CAT -> RuleCategory.class;
            case RULE -> Rule.class;
            case FAQ_CAT -> FaqCategory.class;
            case FAQ -> FaqEntry.class;
            case NEWS -> Announcement.class;
            case PAGE -> CustomPage.class;
            case PAGE_ENTRY -> ListEntry.class;
            case GRID_ITEM -> GridItem.class;
            case TILE_HEAD -> QuickAccessCategory.class;
            case TILE -> QuickAccessButton.class;
            case RANK -> RankDefinition.class;
            case MEMBER -> TeamMember.class;
            case LINK -> LinkDefinition.class;
            case STAT -> CustomStat.class;
            case BOOK_LINK -> BookLink.class;
            case CMD_CAT -> CategoryDefinition.class;
            case CUSTOM_CMD -> CustomCommandDefinition.class;
            case SECTION -> SectionConfig.class;
            // Settings groups have different value classes, so the group id picks the class.
            case SETTINGS -> settingsType(id);
        };
    }

    /**
     * The keys here mirror those in settings and replaceSettings. A null or unknown group gives
     * Object.class.
     */
    private static Class<?> settingsType(String group) {
        if (group == null) return Object.class;
        return switch (group) {
            case "main" -> MainConfig.class;
            case "command" -> CommandConfig.class;
            case "join" -> JoinMessageConfig.class;
            case "infoItem" -> InfoItemConfig.class;
            case "onboarding" -> OnboardingOptions.class;
            case "newsOptions" -> NewsOptions.class;
            case "search" -> GlobalSearchConfig.class;
            case "display" -> DisplayConfig.class;
            case "banner" -> BannerConfig.class;
            case "permissions" -> PermissionsConfig.class;
            case "rulesOptions" -> RulesOptions.class;
            case "commands.settings" -> CommandsConfig.SettingsConfig.class;
            case "commands.execution" -> CommandsConfig.ExecutionConfig.class;
            case "commands.uncategorized" -> CommandsConfig.UncategorizedConfig.class;
            // The group is reported as HashMap, while replaceSettings accepts any Map for it.
            case "commands.pluginMappings" -> HashMap.class;
            case "rules.settings" -> RulesConfig.SettingsConfig.class;
            case "faq.settings" -> FaqConfig.SettingsConfig.class;
            case "server" -> ServerInfoConfig.ServerConfig.class;
            case "stats" -> ServerInfoConfig.StatsConfig.class;
            case "team" -> TeamConfig.class;
            case "team.settings" -> TeamConfig.SettingsConfig.class;
            case "tiles.left", "tiles.right" -> QuickAccessConfig.QuickAccessSidebarConfig.class;
            default -> Object.class;
        };
    }

    /** Child sub-collections (field names) exposed beneath the given kind. */
    static Set<String> childKeys(Kind kind, String id) {
        // Lists the field names of nested collections or objects under an item, so these fields
        // can be told apart from its plain scalars. Kinds with no nested fields give an empty set.
        return switch (kind) {
            case RULE_CAT -> Set.of("rules");
            case FAQ_CAT -> Set.of("questions");
            case PAGE -> Set.of("entries", "gridItems");
            case TILE_HEAD -> Set.of("buttons");
            case SETTINGS -> switch (id) {
                // For "main" this includes nested group fields as well as bookLinks and sections,
                // since replaceSettings copies only language and schemaVersion from an edited
                // MainConfig.
                case "main" -> Set.of("schemaVersion", "command", "joinMessage", "infoItem",
                        "globalSearch", "sections", "display", "permissions", "banner", "rules",
                        "onboarding", "news", "bookLinks");
                case "team" -> Set.of("settings", "ranks", "members");
                case "stats" -> Set.of("customStats");
                case "tiles.left", "tiles.right" -> Set.of("categories");
                default -> Set.of();
            };
            default -> Set.of();
        };
    }

    // ---------------------------------------------------------------------------------------------
    // Label
    // ---------------------------------------------------------------------------------------------

    /** A short, single-line, human-readable label for an item (title/name/label/question/etc.). */
    static String label(Kind kind, String id, Object o) {
        // A pattern switch on the value's runtime class picks the field that best names it. A null
        // or unrecognised value falls through to the id.
        String text = switch (o) {
            case RuleCategory c -> c.name;
            case Rule r -> r.title;
            case FaqCategory c -> c.name;
            case FaqEntry e -> e.question;
            case CustomPagesConfig.CustomPage p -> p.title;
            case Announcement a -> a.title;
            case ListEntry e -> e.title;
            case GridItem g -> g.label;
            case RankDefinition r -> r.name;
            case TeamMember m -> m.name;
            case LinkDefinition l -> l.name;
            case CustomStat st -> st.name;
            case QuickAccessCategory c -> c.title;
            case QuickAccessButton b -> b.label;
            case BookLink l -> l.label;
            case CategoryDefinition c -> c.name;
            // A custom command is shown with a leading slash, e.g. name "spawn" becomes "/spawn";
            // a null name falls back to the id.
            case CustomCommandDefinition c -> c.name != null ? "/" + c.name : null;
            case null, default -> null;
        };
        // A null or blank text falls back to the id, and if that is also null the label is the
        // empty string.
        if (text == null || text.isBlank()) text = id;
        if (text == null) return "";
        // Newlines become spaces and surrounding whitespace is stripped, so the label fits on one
        // line.
        text = text.replace('\n', ' ').strip();
        // Labels longer than 60 characters are cut to 59 and end with an ellipsis; a 75-character
        // title becomes 59 characters plus "…", 60 in total.
        return text.length() > 60 ? text.substring(0, 59) + "\u2026" : text;
    }

    // ---------------------------------------------------------------------------------------------
    // FAQ ids
    // ---------------------------------------------------------------------------------------------

    /** Stable id for a FAQ category (its id, else {@code c<index>}). */
    static String faqCategoryId(FaqConfig.FaqCategory cat, int index) {
        // A trimmed non-blank id is used as is, e.g. " general " becomes "general". A blank or
        // null id at index 2 becomes "c2", which changes if the category is moved.
        return cat.id != null && !cat.id.isBlank() ? cat.id.trim() : "c" + index;
    }

    /** Stable id for a FAQ question (its id unless blank or containing ':', else {@code <catId>-<index>}). */
    static String faqQuestionId(String categoryId, FaqConfig.FaqEntry entry, int index) {
        // An id containing ':' is refused as well as a blank one. For example, "a:b" as the fourth
        // question of "general" becomes "general-3".
        return entry.id != null && !entry.id.isBlank() && !entry.id.contains(":")
                ? entry.id.trim() : categoryId + "-" + index;
    }

    // ---------------------------------------------------------------------------------------------
    // internals
    // ---------------------------------------------------------------------------------------------

    private static DraftItem item(Kind kind, String id, int index, Object value) {
        // Every browse entry is built here with a null final argument, so all of them start alike.
        return new DraftItem(kind, id, index, value, null);
    }

    private static <T> Slot byId(List<T> list, Function<T, String> id, String wanted) {
        for (int i = 0; i < list.size(); i++) {
            // The comparison is written as wanted.equals, so list items with a null id are skipped
            // instead of throwing; wanted must not be null.
            if (wanted.equals(id.apply(list.get(i)))) return new Slot(list.get(i), list, i);
        }
        return null;
    }

    private static Slot at(List<?> list, int index) {
        // A null list also yields null, which covers nested kinds whose parent did not resolve.
        return list != null && index >= 0 && index < list.size()
                ? new Slot(list.get(index), list, index) : null;
    }

    /** Indices of {@code list} sorted by ascending priority, preserving source order for ties. */
    static <T> List<Integer> byPriority(List<T> list, ToIntFunction<T> priority) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) order.add(i);
        // Sorts by priority, then by original index, so equal priorities keep their source order;
        // priorities [2, 0, 2, 1] give 1, 3, 0, 2.
        order.sort(Comparator.comparingInt((Integer i) -> priority.applyAsInt(list.get(i)))
                .thenComparingInt(i -> i));
        return order;
    }
}
