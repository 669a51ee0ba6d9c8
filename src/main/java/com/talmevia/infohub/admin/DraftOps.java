/*
 * Performs the create, duplicate, delete, rename and move edits on a draft ContentSet, entirely in
 * memory, and reports each result as an Outcome that carries a message key instead of throwing.
 * Every operation first uses Lookup to resolve a kind and id to a list, slot or item. Ids builds
 * composite and positional ids and makes new ids unique against the ids already present. Kinds
 * that carry an id field get a unique, readable id, while entries without one are addressed by
 * their position, so their ids can change after any insert or move. ReferenceFinder is called
 * before a delete or rename changes the item, while it can still be resolved.
 */
package com.talmevia.infohub.admin;

import com.talmevia.infohub.config.CommandsConfig;
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.config.TeamConfig;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;

/**
 * The create / duplicate / delete / rename / move operations.
 * Operates on a draft {@link ContentSet}, entirely in memory.
 */
final class DraftOps {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private DraftOps() {}

    /**
     * Creates a new item of {@code kind} below {@code parentId} ({@code null}
     * = top-level) and returns its id.
     */
    static Outcome create(ContentSet s, Kind kind, String parentId) {
        // Each branch appends a default item to the end of the list for its kind and returns that
        // item's id. Kinds with an id get Ids.unique against their siblings. Priority kinds get a
        // priority one above the current maximum.
        switch (kind) {
            case RULE_CAT -> {
                RulesConfig.RuleCategory c = new RulesConfig.RuleCategory();
                c.id = Ids.unique("category", ids(s, Kind.RULE_CAT, null));
                // For example, existing priorities 3 and 7 give 8, and an empty list gives 1.
                c.priority = nextPriority(s.rules().categories, x -> x.priority);
                s.rules().categories.add(c);
                return created(c.id);
            }
            case RULE -> {
                // Lookup.list is called with false here, and a null result is reported as a
                // missing parent category.
                List<Object> rules = Lookup.list(s, Kind.RULE, parentId, false);
                if (rules == null) return Outcome.fail("ihadmin.ops.parent_missing", String.valueOf(parentId));
                RulesConfig.Rule r = new RulesConfig.Rule();
                // A rule leaf only has to be unique among the rules of its own category. FAQ
                // questions at the FAQ case are instead checked against every category.
                r.id = Ids.unique("rule", leaves(s, Kind.RULE, parentId));
                r.severity = "medium";
                rules.add(r);
                // The returned id is the composite of the category id and the new leaf, not the
                // bare leaf.
                return created(Ids.rule(parentId, r.id));
            }
            case FAQ_CAT -> {
                FaqConfig.FaqCategory c = new FaqConfig.FaqCategory();
                c.id = Ids.unique("category", ids(s, Kind.FAQ_CAT, null));
                c.priority = nextPriority(s.faq().categories, x -> x.priority);
                s.faq().categories.add(c);
                return created(c.id);
            }
            case FAQ -> {
                List<Object> qs = Lookup.list(s, Kind.FAQ, parentId, false);
                if (qs == null) return Outcome.fail("ihadmin.ops.parent_missing", String.valueOf(parentId));
                FaqConfig.FaqEntry e = new FaqConfig.FaqEntry();
                // Question ids must be unique across all FAQ categories, so the taken set is the
                // union from allQuestionIds rather than this category's leaves.
                e.id = Ids.unique("question", allQuestionIds(s));
                qs.add(e);
                return created(Ids.faq(parentId, e.id));
            }
            case NEWS -> {
                ServerInfoConfig.Announcement a = new ServerInfoConfig.Announcement();
                // Announcements get a random id from newsId instead of a readable base name.
                a.id = newsId(ids(s, Kind.NEWS, null));
                a.type = "info";
                // LocalDate.now() uses the system default time zone, and toString yields the ISO
                // form yyyy-MM-dd.
                a.date = LocalDate.now().toString();
                s.serverInfo().announcements.add(a);
                return created(a.id);
            }
            case PAGE -> {
                CustomPagesConfig.CustomPage p = new CustomPagesConfig.CustomPage();
                p.id = Ids.unique("page", ids(s, Kind.PAGE, null));
                p.type = CustomPagesConfig.PageType.TEXT;
                p.priority = nextPriority(s.pages().pages, x -> x.priority);
                s.pages().pages.add(p);
                return created(p.id);
            }
            case PAGE_ENTRY, GRID_ITEM -> {
                List<Object> list = Lookup.list(s, kind, parentId, false);
                if (list == null) return Outcome.fail("ihadmin.ops.parent_missing", String.valueOf(parentId));
                if (kind == Kind.PAGE_ENTRY) {
                    list.add(new CustomPagesConfig.ListEntry());
                } else {
                    CustomPagesConfig.GridItem g = new CustomPagesConfig.GridItem();
                    g.action = "command";
                    list.add(g);
                }
                // List and grid entries carry no id, so the returned id is positional: the parent
                // plus the index of the entry just appended (size - 1).
                return created(Ids.pageItem(parentId, list.size() - 1));
            }
            case TILE_HEAD -> {
                // The parent must be a side id. Only then is the list fetched with true, and the
                // result is used without a null check.
                if (!Ids.isSide(parentId)) return Outcome.fail("ihadmin.ops.parent_missing", String.valueOf(parentId));
                List<Object> list = Lookup.list(s, kind, parentId, true);
                QuickAccessConfig.QuickAccessCategory c = new QuickAccessConfig.QuickAccessCategory();
                c.title = "";
                list.add(c);
                return created(Ids.tileHead(parentId, list.size() - 1));
            }
            case TILE -> {
                List<Object> list = Lookup.list(s, kind, parentId, false);
                if (list == null) return Outcome.fail("ihadmin.ops.parent_missing", String.valueOf(parentId));
                list.add(new QuickAccessConfig.QuickAccessButton("", ""));
                return created(Ids.tile(parentId, list.size() - 1));
            }
            case RANK -> {
                TeamConfig.RankDefinition r = new TeamConfig.RankDefinition();
                r.id = Ids.unique("rank", ids(s, Kind.RANK, null));
                r.priority = nextPriority(s.team().ranks, x -> x.priority);
                s.team().ranks.add(r);
                return created(r.id);
            }
            case MEMBER -> {
                TeamConfig.TeamMember m = new TeamConfig.TeamMember();
                // Default the new member to the first rank, if there is one.
                List<DraftItem> ranks = Lookup.items(s, Kind.RANK, null);
                // getFirst takes the first rank in Lookup.items order, which is the same order
                // movePriority treats as display order.
                m.rank = ranks.isEmpty() ? null : ranks.getFirst().id();
                s.team().members.add(m);
                // Members have no id field, so their id is the index of the appended member.
                return created(Ids.indexed(s.team().members.size() - 1));
            }
            case LINK -> {
                ServerInfoConfig.LinkDefinition l = new ServerInfoConfig.LinkDefinition();
                l.id = Ids.unique("link", ids(s, Kind.LINK, null));
                l.priority = nextPriority(s.serverInfo().links, x -> x.priority);
                s.serverInfo().links.add(l);
                return created(l.id);
            }
            case STAT -> {
                s.serverInfo().stats.customStats.add(new ServerInfoConfig.CustomStat());
                // Custom stats are positional too; the appended stat is addressed by its index.
                return created(Ids.indexed(s.serverInfo().stats.customStats.size() - 1));
            }
            case BOOK_LINK -> {
                InfoHubConfig.BookLink l = new InfoHubConfig.BookLink();
                l.id = Ids.unique("book", ids(s, Kind.BOOK_LINK, null));
                s.main().bookLinks.add(l);
                return created(l.id);
            }
            case CMD_CAT -> {
                CommandsConfig.CategoryDefinition c = new CommandsConfig.CategoryDefinition();
                c.id = Ids.unique("category", ids(s, Kind.CMD_CAT, null));
                c.priority = nextPriority(s.commands().categories, x -> x.priority);
                s.commands().categories.add(c);
                return created(c.id);
            }
            case CUSTOM_CMD -> {
                CommandsConfig.CustomCommandDefinition c = new CommandsConfig.CustomCommandDefinition();
                // Custom commands are kept unique by name rather than by id, and commands with a
                // null name are ignored when collecting taken names.
                Set<String> names = new HashSet<>();
                for (CommandsConfig.CustomCommandDefinition d : s.commands().customCommands)
                    if (d.name != null) names.add(d.name);
                c.name = Ids.unique("command", names);
                s.commands().customCommands.add(c);
                return created(Ids.indexed(s.commands().customCommands.size() - 1));
            }
            // Any kind without a branch, such as SETTINGS or SECTION, cannot be created.
            default -> {
                return Outcome.fail("ihadmin.ops.unsupported");
            }
        }
    }

    /** Inserts a deep copy of the item directly below the original. */
    static Outcome duplicate(ContentSet s, Kind kind, String id) {
        // An item whose slot has no list is not part of a list, so there is nowhere to insert a
        // copy; it is reported as not found.
        Lookup.Slot slot = Lookup.find(s, kind, id);
        if (slot == null || slot.list() == null) {
            return Outcome.fail("ihadmin.ops.not_found", String.valueOf(id));
        }
        // The copy is deep, so renaming it or clearing its fields below leaves the original
        // untouched.
        Object copy = ContentSet.deepCopy(slot.value(), Lookup.typeOf(kind, id));
        String newId;
        switch (copy) {
            case RulesConfig.RuleCategory c -> {
                // base sanitizes the original id or falls back to the kind name, then appends
                // _copy. For example, "general" becomes "general_copy", and Ids.unique resolves
                // any clash with an existing id.
                c.id = Ids.unique(base(c.id, "category") + "_copy", ids(s, Kind.RULE_CAT, null));
                newId = c.id;
            }
            case RulesConfig.Rule r -> {
                String cat = Ids.parentOf(kind, id);
                // The rule copy stays in the same category, so uniqueness is checked only against
                // that category's leaves.
                r.id = Ids.unique(base(r.id, "rule") + "_copy", leaves(s, Kind.RULE, cat));
                newId = Ids.rule(cat, r.id);
            }
            case FaqConfig.FaqCategory c -> {
                c.id = Ids.unique(base(c.id, "category") + "_copy", ids(s, Kind.FAQ_CAT, null));
                // Questions travel with their category — make the copies unique too.
                Set<String> taken = allQuestionIds(s);
                for (FaqConfig.FaqEntry e : c.questions) {
                    e.id = Ids.unique(base(e.id, "question") + "_copy", taken);
                    // Each new id is added to the taken set at once, so two copied questions
                    // cannot end up with the same id.
                    taken.add(e.id);
                }
                newId = c.id;
            }
            case FaqConfig.FaqEntry e -> {
                e.id = Ids.unique(base(e.id, "question") + "_copy", allQuestionIds(s));
                newId = Ids.faq(Ids.parentOf(kind, id), e.id);
            }
            case ServerInfoConfig.Announcement a -> {
                // A copied announcement gets a fresh random id and today's date, not a _copy
                // suffix.
                a.id = newsId(ids(s, Kind.NEWS, null));
                a.date = LocalDate.now().toString();
                newId = a.id;
            }
            case CustomPagesConfig.CustomPage p -> {
                p.id = Ids.unique(base(p.id, "page") + "_copy", ids(s, Kind.PAGE, null));
                // The copy does not take over the original's command or aliases.
                p.command = null;
                // A new empty list replaces the deep-copied aliases.
                p.commandAliases = new ArrayList<>();
                newId = p.id;
            }
            case TeamConfig.RankDefinition r -> {
                r.id = Ids.unique(base(r.id, "rank") + "_copy", ids(s, Kind.RANK, null));
                newId = r.id;
            }
            case ServerInfoConfig.LinkDefinition l -> {
                l.id = Ids.unique(base(l.id, "link") + "_copy", ids(s, Kind.LINK, null));
                newId = l.id;
            }
            case InfoHubConfig.BookLink l -> {
                l.id = Ids.unique(base(l.id, "book") + "_copy", ids(s, Kind.BOOK_LINK, null));
                newId = l.id;
            }
            case CommandsConfig.CategoryDefinition c -> {
                c.id = Ids.unique(base(c.id, "category") + "_copy", ids(s, Kind.CMD_CAT, null));
                newId = c.id;
            }
            case CommandsConfig.CustomCommandDefinition c -> {
                Set<String> names = new HashSet<>();
                for (CommandsConfig.CustomCommandDefinition d : s.commands().customCommands)
                    if (d.name != null) names.add(d.name);
                c.name = Ids.unique(base(c.name, "command") + "_copy", names);
                newId = null; // derived from position below
            }
            default -> {
                // Entries without an id line up positionally.
                newId = null;
            }
        }
        List<Object> list = (List<Object>) slot.list();
        // The copy goes right after the original, which shifts every later item down by one; the
        // positional ids of those later items change as a result.
        int at = slot.index() + 1;
        list.add(at, copy);
        // For positional kinds the id is read back after the insert, so it refers to the copy at
        // index at.
        if (newId == null) newId = idAt(s, kind, Ids.parentOf(kind, id), at);
        // The label is built from the copy and its new id.
        return Outcome.ok(newId, "ihadmin.ops.duplicated", Lookup.label(kind, newId, copy));
    }

    /**
     * Deletes the item. With {@code removeRefs} the references to it (and, for
     * an FAQ category, to its questions) are removed as well.
     */
    static Outcome delete(ContentSet s, Kind kind, String id, boolean removeRefs) {
        // Settings and sections are refused before any lookup is done.
        if (kind == Kind.SETTINGS || kind == Kind.SECTION) {
            return Outcome.fail("ihadmin.ops.unsupported");
        }
        Lookup.Slot slot = Lookup.find(s, kind, id);
        if (slot == null) return Outcome.fail("ihadmin.ops.not_found", String.valueOf(id));
        // The label is captured now because the item no longer exists after Lookup.remove.
        String label = Lookup.label(kind, id, slot.value());
        int refs = 0;
        if (removeRefs) {
            // References are removed while the item can still be resolved. For an FAQ category,
            // its questions are listed here, before the category (and the questions with it) is
            // removed.
            refs += ReferenceFinder.remove(s, kind, id);
            if (kind == Kind.FAQ_CAT) {
                for (DraftItem q : Lookup.items(s, Kind.FAQ, id)) {
                    refs += ReferenceFinder.remove(s, Kind.FAQ, q.id());
                }
            }
        }
        Lookup.remove(s, kind, id);
        // No id is returned because the item is gone. The count of removed references is passed as
        // a message argument.
        return Outcome.ok(null, "ihadmin.ops.deleted", label, refs);
    }

    /** Renames {@code oldId} (full composite id for rules/questions) to the leaf {@code newId}. */
    static Outcome rename(ContentSet s, Kind kind, String oldId, String newId, boolean pullRefs) {
        // Announcement ids cannot be renamed at all.
        if (kind == Kind.NEWS) {
            return Outcome.fail("ihadmin.ops.rename_news_locked");
        }
        Lookup.Slot slot = Lookup.find(s, kind, oldId);
        if (slot == null) return Outcome.fail("ihadmin.ops.not_found", String.valueOf(oldId));
        // A null new id is reported as invalid with an empty argument.
        if (newId == null) return Outcome.fail("ihadmin.ops.id_invalid", "");
        // Composite kinds type the leaf — tolerate someone pasting the full id
        boolean composite = kind == Kind.RULE || kind == Kind.FAQ;
        String leaf = newId.strip();
        // Everything up to the last colon is dropped. For example, "general:no_spam" becomes
        // "no_spam".
        if (composite && leaf.contains(":")) leaf = leaf.substring(leaf.lastIndexOf(':') + 1);
        // The check runs on the stripped leaf, so surrounding whitespace is tolerated but inner
        // characters must match Ids.ID_PATTERN.
        if (!Ids.ID_PATTERN.matcher(leaf).matches()) return Outcome.fail("ihadmin.ops.id_invalid", leaf);
        // A composite id is rebuilt under the original parent, so a rename never moves a rule or
        // question to another category.
        String full = switch (kind) {
            case RULE -> Ids.rule(Ids.parentOf(kind, oldId), leaf);
            case FAQ -> Ids.faq(Ids.parentOf(kind, oldId), leaf);
            default -> leaf;
        };
        // Renaming to the same id succeeds with zero references and skips the collision check,
        // which would otherwise find the item itself.
        if (full.equals(oldId)) return Outcome.ok(full, "ihadmin.ops.renamed", oldId, full, 0);
        boolean taken = switch (kind) {
            // FAQ leaves are checked across all categories, matching how create and duplicate keep
            // them unique. Every other kind is taken if the new full id already resolves.
            case FAQ -> allQuestionIds(s).contains(leaf);
            default -> Lookup.find(s, kind, full) != null;
        };
        if (taken) return Outcome.fail("ihadmin.ops.id_taken", leaf);
        // References are rewritten before the id changes.
        int refs = pullRefs ? ReferenceFinder.rewrite(s, kind, oldId, full) : 0;
        // Only types with a settable id field are renamed. Any other value, such as positional
        // entries or custom commands, yields unsupported.
        switch (slot.value()) {
            case RulesConfig.RuleCategory c -> c.id = leaf;
            case RulesConfig.Rule r -> r.id = leaf;
            case FaqConfig.FaqCategory c -> c.id = leaf;
            case FaqConfig.FaqEntry e -> e.id = leaf;
            case CustomPagesConfig.CustomPage p -> p.id = leaf;
            case TeamConfig.RankDefinition r -> r.id = leaf;
            case ServerInfoConfig.LinkDefinition l -> l.id = leaf;
            case InfoHubConfig.BookLink l -> l.id = leaf;
            case CommandsConfig.CategoryDefinition c -> c.id = leaf;
            default -> {
                return Outcome.fail("ihadmin.ops.unsupported");
            }
        }
        return Outcome.ok(full, "ihadmin.ops.renamed", oldId, full, refs);
    }

    /**
     * Moves the item one step in the direction of {@code delta}. Priority-based
     * kinds change their priorities; all others change their list position.
     */
    static Outcome move(ContentSet s, Kind kind, String id, int delta) {
        // A zero delta is a successful no-op. Any other value moves exactly one step, since only
        // its sign is used.
        if (delta == 0) return Outcome.ok(id, "ihadmin.ops.moved");
        // Priority kinds delegate to movePriority and return from there. NEWS, SECTION and
        // SETTINGS are refused. Every other kind breaks out to the positional move below.
        switch (kind) {
            case RULE_CAT -> {
                return movePriority(s, kind, id, delta, s.rules().categories, c -> c.priority, (c, p) -> c.priority = p);
            }
            case FAQ_CAT -> {
                return movePriority(s, kind, id, delta, s.faq().categories, c -> c.priority, (c, p) -> c.priority = p);
            }
            case NEWS, SECTION, SETTINGS -> {
                return Outcome.fail("ihadmin.ops.move_unsupported");
            }
            case PAGE -> {
                return movePriority(s, kind, id, delta, s.pages().pages, p -> p.priority, (p, p2) -> p.priority = p2);
            }
            case RANK -> {
                return movePriority(s, kind, id, delta, s.team().ranks, r -> r.priority, (r, p) -> r.priority = p);
            }
            case LINK -> {
                return movePriority(s, kind, id, delta, s.serverInfo().links, l -> l.priority, (l, p) -> l.priority = p);
            }
            case CMD_CAT -> {
                return movePriority(s, kind, id, delta, s.commands().categories, c -> c.priority, (c, p) -> c.priority = p);
            }
            default -> {
            }
        }
        Lookup.Slot slot = Lookup.find(s, kind, id);
        if (slot == null || slot.list() == null) {
            return Outcome.fail("ihadmin.ops.not_found", String.valueOf(id));
        }
        int from = slot.index();
        // For example, from 2 with delta -5 gives to 1, one step up.
        int to = from + Integer.signum(delta);
        // Moving the first item up or the last item down fails instead of wrapping around.
        if (to < 0 || to >= slot.list().size()) {
            return Outcome.fail("ihadmin.ops.move_edge");
        }
        List<Object> list = (List<Object>) slot.list();
        // Removing and re-inserting at an adjacent index swaps the item with its neighbour.
        Object o = list.remove(from);
        list.add(to, o);
        // Positional ids follow the index, so the id is recomputed at the new position. The old id
        // is kept when Lookup has no id there.
        String newId = idAt(s, kind, Ids.parentOf(kind, id), to);
        return Outcome.ok(newId != null ? newId : id, "ihadmin.ops.moved");
    }

    /**
     * Shared by all priority-based kinds: when the priorities are strictly
     * ascending in display order, the item swaps its priority value with its
     * neighbour; otherwise the display order with the two items swapped is
     * written back as dense priorities 1…n.
     */
    private static <T> Outcome movePriority(ContentSet s, Kind kind, String id, int delta, List<T> list,
                                            ToIntFunction<T> get, ObjIntConsumer<T> set) {
        // Each DraftItem's index() points into list, and that list is indexed directly below.
        List<DraftItem> ordered = Lookup.items(s, kind, null); // display order
        int i = -1;
        // The loop does not break, so if ids repeat, the last match wins.
        for (int k = 0; k < ordered.size(); k++) if (ordered.get(k).id() != null && ordered.get(k).id().equals(id)) i = k;
        if (i < 0) return Outcome.fail("ihadmin.ops.not_found", String.valueOf(id));
        int j = i + Integer.signum(delta);
        if (j < 0 || j >= ordered.size()) return Outcome.fail("ihadmin.ops.move_edge");
        boolean distinct = true;
        // The priorities are distinct only if they strictly rise along the display order. For
        // example, 1, 3, 3 fails the check.
        for (int k = 1; k < ordered.size(); k++) {
            if (get.applyAsInt(list.get(ordered.get(k - 1).index())) >= get.applyAsInt(list.get(ordered.get(k).index()))) {
                distinct = false;
                break;
            }
        }
        T a = list.get(ordered.get(i).index()), b = list.get(ordered.get(j).index());
        if (distinct) {
            // A plain swap: if a has 2 and b has 5, then a gets 5 and b gets 2.
            int pa = get.applyAsInt(a);
            set.accept(a, get.applyAsInt(b));
            set.accept(b, pa);
        } else {
            // Example: display order X(1), Y(1), Z(2), and Z moves up (i=2, j=1). next becomes X,
            // Z, Y, which is written back as 1, 2, 3.
            List<T> next = new ArrayList<>();
            for (DraftItem d : ordered) next.add(list.get(d.index()));
            next.set(i, b);
            next.set(j, a);
            for (int k = 0; k < next.size(); k++) set.accept(next.get(k), k + 1);
        }
        return Outcome.ok(id, "ihadmin.ops.moved");
    }

    /* ---------------- helpers ---------------- */

    private static Outcome created(String id) {
        return Outcome.ok(id, "ihadmin.ops.created");
    }

    /** Ids of the items of one list, skipping items without an id. */
    private static Set<String> ids(ContentSet s, Kind kind, String parent) {
        // Ids of the items under one parent, with null ids skipped.
        Set<String> out = new HashSet<>();
        for (DraftItem i : Lookup.items(s, kind, parent)) if (i.id() != null) out.add(i.id());
        return out;
    }

    /**
     * Like ids, but reduces each composite id to its leaf, so the set can be compared with a bare
     * leaf passed to Ids.unique.
     */
    private static Set<String> leaves(ContentSet s, Kind kind, String parent) {
        Set<String> out = new HashSet<>();
        for (DraftItem i : Lookup.items(s, kind, parent)) if (i.id() != null) out.add(Ids.leafOf(kind, i.id()));
        return out;
    }

    /**
     * The union of question leaves over every FAQ category. Leaves shared by two categories appear
     * once.
     */
    private static Set<String> allQuestionIds(ContentSet s) {
        Set<String> out = new HashSet<>();
        for (DraftItem c : Lookup.items(s, Kind.FAQ_CAT, null)) out.addAll(leaves(s, Kind.FAQ, c.id()));
        return out;
    }

    private static <T> int nextPriority(List<T> list, ToIntFunction<T> priority) {
        // max starts at 0, so an empty list, or one where every priority is zero or negative,
        // yields 1.
        int max = 0;
        for (T t : list) max = Math.max(max, priority.applyAsInt(t));
        return max + 1;
    }

    /** {@code news-<uuid8>}, unique against the draft announcement ids. */
    private static String newsId(Set<String> taken) {
        String id;
        do {
            // Takes the first 8 characters of a random UUID and retries until the result is not
            // taken.
            id = "news-" + UUID.randomUUID().toString().substring(0, 8);
        } while (taken.contains(id));
        return id;
    }

    private static String base(String id, String fallback) {
        // A null or blank id falls back to the given kind name; anything else is passed through
        // Ids.sanitize.
        return id == null || id.isBlank() ? fallback : Ids.sanitize(id);
    }

    /** The id of the item at {@code index}, or null. */
    private static String idAt(ContentSet s, Kind kind, String parent, int index) {
        // Linear scan over Lookup.items that returns the first item at that index, or null if
        // there is none.
        for (DraftItem i : Lookup.items(s, kind, parent)) if (i.index() == index) return i.id();
        return null;
    }
}
