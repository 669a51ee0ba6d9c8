package com.talmevia.infohub.admin;

import com.google.gson.JsonElement;
import com.talmevia.infohub.config.InfoHubConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Pure diff engine. Enumerates what differs between the published baseline and the working
 * draft ({@link #changes}: one {@link Change} per differing field, list entries matched by id),
 * reports which content files are involved ({@link #changedFiles}), and implements the revert
 * primitives ({@link #revert} for one field, {@link #revertObject} for a whole object, including
 * recreating a removed object at its baseline position).
 */
final class DraftDiff {

    private DraftDiff() {}

    /** The kinds diffed within each file, in order. */
    private static final Map<FileId, List<Kind>> KINDS = Map.of(
            FileId.MAIN, List.of(Kind.SETTINGS, Kind.SECTION, Kind.BOOK_LINK),
            FileId.COMMANDS, List.of(Kind.SETTINGS, Kind.CMD_CAT, Kind.CUSTOM_CMD),
            FileId.RULES, List.of(Kind.SETTINGS, Kind.RULE_CAT, Kind.RULE),
            FileId.FAQ, List.of(Kind.SETTINGS, Kind.FAQ_CAT, Kind.FAQ),
            FileId.SERVERINFO, List.of(Kind.SETTINGS, Kind.NEWS, Kind.LINK, Kind.STAT),
            FileId.TEAM, List.of(Kind.SETTINGS, Kind.RANK, Kind.MEMBER),
            FileId.QUICKACCESS, List.of(Kind.SETTINGS, Kind.TILE_HEAD, Kind.TILE),
            FileId.PAGES, List.of(Kind.PAGE, Kind.PAGE_ENTRY, Kind.GRID_ITEM));

    static Set<FileId> changedFiles(ContentSet base, ContentSet work) {
        Set<FileId> out = EnumSet.noneOf(FileId.class);
        for (FileId f : FileId.values()) {
            if (!base.sameContent(f, work)) out.add(f);
        }
        return out;
    }

    static List<Change> changes(ContentSet base, ContentSet work) {
        List<Change> out = new ArrayList<>();
        for (FileId f : FileId.values()) {
            // Files whose content is identical are skipped without pairing items.
            if (base.sameContent(f, work)) continue;
            int before = out.size();
            for (Kind kind : KINDS.get(f)) {
                for (String parent : parents(base, work, kind, f)) {
                    diffKind(base, work, kind, parent, f, out);
                }
            }
            // Content differs but no row surfaced a diff: report the whole file as one row.
            if (out.size() == before) {
                // revert recognises this fallback row by a SETTINGS kind whose object id is a file
                // path. Keep both sides in sync.
                out.add(new Change(Kind.SETTINGS, f.path(), Change.Op.CHANGED, "", f.path(),
                        null, null, JumpTarget.file(f)));
            }
        }
        return out;
    }

    /** The parent ids under which a kind's items are paired: parents present in both sets. */
    private static List<String> parents(ContentSet base, ContentSet work, Kind kind, FileId file) {
        Kind parentKind = switch (kind) {
            case RULE -> Kind.RULE_CAT;
            case FAQ -> Kind.FAQ_CAT;
            case PAGE_ENTRY, GRID_ITEM -> Kind.PAGE;
            case TILE -> Kind.TILE_HEAD;
            default -> null;
        };
        // quickaccess has two hard-coded side lists, parents "L"/"R"
        if (kind == Kind.TILE_HEAD) return List.of("L", "R");
        // A single null parent makes flat kinds run once. List.of cannot hold null.
        if (parentKind == null) return Collections.singletonList(null);
        // tiles: the headings of both sides
        if (parentKind == Kind.TILE_HEAD) {
            List<String> out = new ArrayList<>();
            for (String side : List.of("L", "R")) {
                for (DraftItem h : Lookup.items(work, Kind.TILE_HEAD, side)) {
                    if (Lookup.find(base, Kind.TILE_HEAD, h.id()) != null) out.add(h.id());
                }
            }
            return out;
        }
        List<String> out = new ArrayList<>();
        for (DraftItem p : Lookup.items(work, parentKind, null)) {
            // Only parents present in both sets are used. Children of an added or removed parent
            // get no rows of their own here.
            if (Lookup.find(base, parentKind, p.id()) != null) out.add(p.id());
        }
        return out;
    }

    private static void diffKind(ContentSet base, ContentSet work, Kind kind, String parent,
            FileId file, List<Change> out) {
        if (kind == Kind.SETTINGS) {
            for (String group : Ids.SETTINGS_GROUPS) {
                if (Ids.settingsFile(group) != file) continue;
                diffObject(kind, group, Lookup.settings(base, group), Lookup.settings(work, group), out);
            }
            return;
        }
        List<DraftItem> before = Lookup.items(base, kind, parent);
        List<DraftItem> after = Lookup.items(work, kind, parent);
        Map<String, DraftItem> b = byId(before);
        Map<String, DraftItem> a = byId(after);

        for (DraftItem w : after) {
            // Identity check: only the first item per id is diffed. Later duplicates and items
            // with a null id never match here (byId skips null ids), so they produce no row.
            if (a.get(w.id()) != w) continue; // shadowed duplicate id
            DraftItem s = b.get(w.id());
            if (s == null) {
                out.add(new Change(kind, w.id(), Change.Op.ADDED, "",
                        Lookup.label(kind, w.id(), w.value()), null, null,
                        JumpTarget.of(kind, w.id(), null)));
            } else {
                diffObject(kind, w.id(), s.value(), w.value(), out);
            }
        }
        for (DraftItem s : before) {
            // Same first-wins rule for the baseline. A removal is reported only when no draft item
            // carries the id.
            if (b.get(s.id()) != s) continue; // first-wins: shadowed baseline duplicate skipped
            if (!a.containsKey(s.id())) {
                out.add(new Change(kind, s.id(), Change.Op.REMOVED, "",
                        Lookup.label(kind, s.id(), s.value()), null, null,
                        JumpTarget.of(kind, s.id(), null)));
            }
        }
        moved(kind, before, after, a, b, out);
    }

    /** Per-parent reorder detection; skipped for members, stats, custom commands, page entries,
     *  grid items, tiles and tile headings. */
    private static void moved(Kind kind, List<DraftItem> before, List<DraftItem> after,
            Map<String, DraftItem> a, Map<String, DraftItem> b, List<Change> out) {
        // These kinds never get MOVED rows, even when their order changes.
        if (kind == Kind.MEMBER || kind == Kind.STAT || kind == Kind.CUSTOM_CMD || kind == Kind.PAGE_ENTRY
                || kind == Kind.GRID_ITEM || kind == Kind.TILE || kind == Kind.TILE_HEAD) return;
        List<String> was = new ArrayList<>();
        // Shared ids in baseline order, each taken once.
        for (DraftItem s : before) if (a.containsKey(s.id()) && !was.contains(s.id())) was.add(s.id());
        List<String> is = new ArrayList<>();
        for (DraftItem w : after) if (b.containsKey(w.id()) && !is.contains(w.id())) is.add(w.id());
        // Objects that already have a row of this kind get no extra MOVED row.
        Set<String> withLines = new LinkedHashSet<>();
        // Rows of this kind from earlier parents count too, so an id with any row of this kind
        // gets no MOVED row.
        for (Change c : out) if (c.kind() == kind) {
            withLines.add(c.objectId());
        }
        for (int i = 0; i < is.size(); i++) {
            String id = is.get(i);
            // A MOVED row is emitted only when the id's rank among shared ids differs. For was
            // [a,b,c] and is [b,a,c], a and b get rows and c does not.
            if ((i < was.size() && was.get(i).equals(id)) || withLines.contains(id)) continue;
            // Positions are 1-based. indexOf is never -1 here because every id in is also appears
            // in was.
            out.add(new Change(kind, id, Change.Op.MOVED, "", Lookup.label(kind, id, a.get(id).value()),
                    String.valueOf(was.indexOf(id) + 1), String.valueOf(i + 1),
                    JumpTarget.of(kind, id, null)));
        }
    }

    /** Leaf-level diff of one object; both null → unchanged. */
    private static void diffObject(Kind kind, String id, Object before, Object after,
            List<Change> out) {
        if (before == null && after == null) return;
        Class<?> type = Lookup.typeOf(kind, id);
        if (before == null || after == null) {
            Object present = after != null ? after : before;
            out.add(new Change(kind, id, after != null ? Change.Op.ADDED : Change.Op.REMOVED, "",
                    Lookup.label(kind, id, present), null, null, JumpTarget.of(kind, id, null)));
            return;
        }
        // Compared as JSON trees of the declared type, so any difference in serialised fields
        // counts.
        JsonElement x = ContentSet.GSON.toJsonTree(before, type);
        JsonElement y = ContentSet.GSON.toJsonTree(after, type);
        if (x.equals(y)) return;
        String label = Lookup.label(kind, id, after);
        for (JsonPaths.Leaf leaf : JsonPaths.leaves(x, y, Lookup.childKeys(kind, id))) {
            out.add(new Change(kind, id, Change.Op.CHANGED, leaf.path(), label,
                    JsonPaths.text(leaf.before()), JsonPaths.text(leaf.after()),
                    JumpTarget.of(kind, id, fieldOf(leaf.path()))));
        }
    }

    /** Field name of a JSON-path row ("nav[1]" → "nav"; "i18n.l.k" → "k"). */
    static String fieldOf(String path) {
        if (path.startsWith("i18n.")) {
            int last = path.lastIndexOf('.');
            // "i18n." is five characters, so last > 5 means a key follows. "i18n.l.k" gives 6,
            // which yields "k"; "i18n.l" gives 4, which yields "i18n".
            return last > 5 ? path.substring(last + 1) : "i18n";
        }
        int br = path.indexOf('[');
        // A path without '[' or starting with '[' is returned whole.
        return br > 0 ? path.substring(0, br) : path;
    }

    /** First-wins map by id (shadowed duplicates skipped, first occurrence keeps its position).
     *  Items without an id are skipped. */
    private static Map<String, DraftItem> byId(List<DraftItem> items) {
        Map<String, DraftItem> out = new LinkedHashMap<>();
        for (DraftItem i : items) {
            if (i.id() != null) out.putIfAbsent(i.id(), i);
        }
        return out;
    }

    /** State marker for an object across two sets; null = identical/absent on both. */
    static Change.Op state(ContentSet base, ContentSet work, Kind kind, String id) {
        Lookup.Slot w = Lookup.find(work, kind, id);
        Lookup.Slot b = Lookup.find(base, kind, id);
        if (w == null && b == null) return null;
        if (w == null) return Change.Op.REMOVED;
        if (b == null) return Change.Op.ADDED;
        Class<?> type = Lookup.typeOf(kind, id);
        boolean same = ContentSet.GSON.toJsonTree(w.value(), type)
                .equals(ContentSet.GSON.toJsonTree(b.value(), type));
        return same ? null : Change.Op.CHANGED;
    }

    /**
     * Revert a whole object: replace in place if it exists in the draft, re-insert at the
     * baseline position if it was removed, or remove if it was new in the draft. If the parent
     * list is missing as well, the parent is reverted instead.
     */
    static void revertObject(ContentSet base, ContentSet work, Kind kind, String id) {
        Lookup.Slot b = Lookup.find(base, kind, id);
        Lookup.Slot w = Lookup.find(work, kind, id);
        Class<?> type = Lookup.typeOf(kind, id);
        // Absent from the baseline means the object is new, so removing it is the revert. It is a
        // no-op if absent from both.
        if (b == null) {
            if (w != null) Lookup.remove(work, kind, id);
            return;
        }
        // The draft gets a copy, so later edits cannot reach the baseline object.
        Object copy = ContentSet.deepCopy(b.value(), type);
        if (w != null) {
            Lookup.replace(work, kind, id, copy);
            return;
        }
        // Recreate. Sections live in a map keyed by id.
        if (kind == Kind.SECTION) {
            // Map put has no position. An existing key would be overwritten.
            work.main().sections.put(id, (InfoHubConfig.SectionConfig) copy);
            return;
        }
        String parent = Ids.parentOf(kind, id);
        List<Object> list = Lookup.list(work, kind, parent, true);
        if (list == null) {
            // Parent is missing too: restore the parent instead.
            Kind parentKind = switch (kind) {
                case RULE -> Kind.RULE_CAT;
                case FAQ -> Kind.FAQ_CAT;
                case PAGE_ENTRY, GRID_ITEM -> Kind.PAGE;
                case TILE -> Kind.TILE_HEAD;
                default -> null;
            };
            // With no parent kind or parent id, nothing is restored and the draft stays unchanged.
            if (parentKind != null && parent != null) {
                revertObject(base, work, parentKind, parent);
            }
            return;
        }
        // Baseline index, clamped to the current list.
        list.add(Math.min(Math.max(0, b.index()), list.size()), copy);
    }

    /** Revert one row: field rows write the baseline value back, whole-file rows restore the
     *  file, other whole-object rows delegate to {@link #revertObject}. */
    static void revert(ContentSet base, ContentSet work, Change change) {
        if (change.wholeObject() || change.kind() == null) {
            // Both FileId.ofPath checks must pass before the whole file is replaced by the
            // baseline.
            if (change.objectId() != null && FileId.ofPath(change.objectId()) != null
                    && change.kind() == Kind.SETTINGS) {
                // whole-file fallback entry — clone the baseline back over the file
                FileId f = FileId.ofPath(change.objectId());
                work.put(f, base.get(f));
                return;
            }
            revertObject(base, work, change.kind(), change.objectId());
            return;
        }
        Kind kind = change.kind();
        String id = change.objectId();
        Lookup.Slot w = Lookup.find(work, kind, id);
        Lookup.Slot b = Lookup.find(base, kind, id);
        // Missing on either side: revert the whole object.
        if (w == null || b == null) {
            revertObject(base, work, kind, id);
            return;
        }
        Class<?> type = Lookup.typeOf(kind, id);
        JsonElement tree = ContentSet.GSON.toJsonTree(w.value(), type);
        JsonElement saved = JsonPaths.get(ContentSet.GSON.toJsonTree(b.value(), type), change.field());
        // A baseline field that is absent or JSON null is written back as null. The deep copy
        // keeps the two trees from sharing nodes.
        JsonPaths.set(tree, change.field(), saved == null || saved.isJsonNull() ? null : saved.deepCopy());
        Object next = ContentSet.GSON.fromJson(tree, type);
        // If the rebuilt tree deserialises to null, the draft object is left as it was.
        if (!Objects.equals(next, null)) Lookup.replace(work, kind, id, next);
    }
}
