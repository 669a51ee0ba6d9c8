package com.talmevia.infohub.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Three-way JSON merge. Compares each side against the common base instead of
 * against each other, so a value one side did not touch takes the other side's
 * change.
 *
 * <p>Conflicts are surfaced by path, never guessed away.
 */
final class JsonMerge {

    /**
     * Outcome of a merge.
     *
     * @param merged    the combined element, possibly with {@code null} leaves
     * @param conflicts where both sides changed the same spot differently; the edited
     *                  side has won there
     */
    record Result(JsonElement merged, List<String> conflicts) {}

    private JsonMerge() {}

    /** Merges {@code work} (the file as edited) into {@code live} (the file as it is now). */
    static Result merge(JsonElement base, JsonElement work, JsonElement live, String label) {
        List<String> conflicts = new ArrayList<>();
        // n() turns JSON null into Java null, so an absent key and an explicit null count as the
        // same value at every level. A null result comes back as JsonNull, so Result.merged is
        // never Java null.
        JsonElement merged = merge(n(base), n(work), n(live), label, conflicts);
        return new Result(merged == null ? JsonNull.INSTANCE : merged, conflicts);
    }

    private static JsonElement merge(JsonElement b, JsonElement w, JsonElement l,
                                     String path, List<String> conflicts) {
        // The order of these checks matters. When work still equals base, live wins even if live
        // also moved. Example: base 1, work 1, live 2 gives 2.
        if (Objects.equals(w, b)) return copy(l); // the editor left this spot alone
        if (Objects.equals(l, b)) return copy(w); // only the editor changed it
        if (Objects.equals(w, l)) return copy(w); // both made the same change

        // Both changed the same spot to different values.
        if (isObj(w) && isObj(l) && (b == null || isObj(b))) {
            // An absent base counts as an empty object, so two objects added independently on both
            // sides still merge key by key rather than clashing whole.
            return mergeObjects(b != null ? b.getAsJsonObject() : new JsonObject(),
                    w.getAsJsonObject(), l.getAsJsonObject(), path, conflicts);
        }
        if (w != null && l != null && w.isJsonArray() && l.isJsonArray()
                && (b == null || b.isJsonArray())) {
            JsonArray ba = b != null ? b.getAsJsonArray() : new JsonArray();
            // Merging by id happens only when all three arrays qualify on one key; otherwise two
            // differing arrays are one conflict at this path.
            String key = idKey(ba, w.getAsJsonArray(), l.getAsJsonArray());
            if (key != null) {
                return mergeById(ba, w.getAsJsonArray(), l.getAsJsonArray(), key, path, conflicts);
            }
        }
        // The path is recorded and the edited side wins, even when one side is null, such as an
        // edit against a live deletion.
        conflicts.add(path);
        return copy(w); // arrived as edited
    }

    private static JsonObject mergeObjects(JsonObject b, JsonObject w, JsonObject l, String path,
                                           List<String> conflicts) {
        JsonObject out = new JsonObject();
        // Edited keys come first in edited order, then live-only keys. A key present only in base
        // was deleted on both sides and is dropped.
        Set<String> keys = new LinkedHashSet<>(w.keySet());
        keys.addAll(l.keySet());
        for (String k : keys) {
            JsonElement m = merge(n(b.get(k)), n(w.get(k)), n(l.get(k)), path + " › " + k, conflicts);
            // A deletion merges to null and stays as an explicit JsonNull entry rather than a
            // removed key.
            out.add(k, m == null ? JsonNull.INSTANCE : m);
        }
        return out;
    }

    private static JsonArray mergeById(JsonArray b, JsonArray w, JsonArray l, String key, String path,
                                       List<String> conflicts) {
        // index() relies on hasKey() having proven every element is an object with a unique,
        // non-blank primitive id.
        Map<String, JsonElement> bm = index(b, key);
        Map<String, JsonElement> wm = index(w, key);
        Map<String, JsonElement> lm = index(l, key);

        // `order` and `result` are kept apart so that replacing the value of an
        // existing id keeps its position.
        List<String> order = new ArrayList<>();
        Map<String, JsonElement> result = new LinkedHashMap<>();

        // Ids present in the edited array, in the edited order.
        for (Map.Entry<String, JsonElement> e : wm.entrySet()) {
            String id = e.getKey();
            JsonElement we = e.getValue();
            JsonElement be = bm.get(id);
            JsonElement le = lm.get(id);
            String at = path + " › " + id;

            if (be != null && le != null) {
                put(order, result, id, merge(be, we, le, at, conflicts));
            } else if (be != null) {
                // Removed on the live side: the removal stands unless the editor
                // changed the entry, in which case the edit wins as a conflict.
                if (!Objects.equals(we, be)) {
                    conflicts.add(at);
                    put(order, result, id, copy(we));
                }
            } else if (le != null && !Objects.equals(we, le)) {
                // Added independently, on different content: surface it.
                conflicts.add(at);
                put(order, result, id, copy(we));
            } else {
                // Added only in the edited array, or added on both sides with identical content.
                put(order, result, id, copy(we));
            }
        }
        // Entries added only on the live side are kept, placed right after the id
        // they followed in `l` (or at the front when none precedes them).
        String previous = null;
        for (Map.Entry<String, JsonElement> e : lm.entrySet()) {
            String id = e.getKey();
            if (wm.containsKey(id)) {
                previous = id;
                continue;
            }
            // Present in base but missing from the edited array means the editor deleted it; if
            // live left it unchanged, it stays deleted with no conflict.
            JsonElement be = bm.get(id);
            if (be == null) {
                // previous is always already in order here. Example: live [a, x, b] and edited [a,
                // b] give [a, x, b].
                int at = previous != null ? order.indexOf(previous) + 1 : 0;
                order.add(Math.max(0, Math.min(at, order.size())), id);
                result.put(id, copy(e.getValue()));
                previous = id;
            } else if (!Objects.equals(e.getValue(), be)) {
                // Deleted by the editor, changed on the live side: the deletion wins, reported.
                conflicts.add(path + " › " + id);
            }
        }
        JsonArray out = new JsonArray();
        for (String id : order) out.add(result.get(id));
        return out;
    }

    private static void put(List<String> order, Map<String, JsonElement> result, String id,
                            JsonElement value) {
        // A repeated put replaces the value but keeps the first position.
        if (!result.containsKey(id)) order.add(id);
        result.put(id, value == null ? JsonNull.INSTANCE : value);
    }

    /**
     * The key two entries must agree on to be "the same thing". Only offered when
     * all three arrays are built of objects with that key and every id is unique.
     */
    private static String idKey(JsonArray b, JsonArray w, JsonArray l) {
        // Keys are tried in ID_KEYS order; the first one all three arrays qualify on wins.
        for (String key : ID_KEYS) {
            if (hasKey(b, key) && hasKey(w, key) && hasKey(l, key)) return key;
        }
        return null;
    }

    private static final List<String> ID_KEYS = List.of("id", "uuid", "name");

    private static boolean hasKey(JsonArray a, String key) {
        // An empty array qualifies for any key, so an absent base never blocks an id merge.
        Set<String> seen = new HashSet<>();
        for (JsonElement e : a) {
            if (e == null || !e.isJsonObject()) return false;
            JsonElement id = e.getAsJsonObject().get(key);
            if (id == null || !id.isJsonPrimitive() || id.getAsString().isBlank()) return false;
            // Ids are compared as strings, so a number 1 and a string "1" count as a duplicate.
            if (!seen.add(id.getAsString())) return false; // a duplicate would alias two entries
        }
        return true;
    }

    private static Map<String, JsonElement> index(JsonArray a, String key) {
        Map<String, JsonElement> out = new LinkedHashMap<>();
        for (JsonElement e : a) out.put(e.getAsJsonObject().get(key).getAsString(), e);
        return out;
    }

    private static boolean isObj(JsonElement e) {
        return e != null && e.isJsonObject();
    }

    private static JsonElement n(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e;
    }

    private static JsonElement copy(JsonElement e) {
        // A deep copy means the merged tree shares no nodes with the inputs, so editing the result
        // leaves them untouched.
        return e == null ? null : e.deepCopy();
    }
}
