package com.talmevia.infohub.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Dotted paths into JSON trees — {@code CmdCat.commands[0].id} — naming the
 * individual settings two versions of a file disagree on.
 *
 * <p>Paths are for display and for re-finding a leaf; they are not a general
 * JSON-pointer implementation and cannot address object keys containing a dot.
 */
final class JsonPaths {

    /** One differing spot between two file versions. */
    record Leaf(String path, JsonElement before, JsonElement after) {}

    private JsonPaths() {}

    /**
     * Every spot where {@code before} and {@code after} differ, as paths with both
     * values. Identical values contribute nothing. Arrays of objects are compared
     * element by element, by position.
     *
     * @param skip top-level keys to leave out entirely
     */
    static List<Leaf> leaves(JsonElement before, JsonElement after, Set<String> skip) {
        List<Leaf> out = new ArrayList<>();
        // An empty path marks the root, which keeps top-level keys free of a leading dot.
        walk("", before, after, skip, out);
        return out;
    }

    private static void walk(String path, JsonElement a, JsonElement b,
                             Set<String> skip, List<Leaf> out) {
        a = norm(a);
        b = norm(b);
        // After norm(), changing a value from null to absent yields no leaf.
        if (Objects.equals(a, b)) return;

        if (a != null && b != null && a.isJsonObject() && b.isJsonObject()) {
            // The sorted set makes leaves come out in key order, whatever order the source files
            // use.
            Set<String> keys = new TreeSet<>(a.getAsJsonObject().keySet());
            keys.addAll(b.getAsJsonObject().keySet());
            for (String k : keys) {
                // Only the root's keys are skipped.
                if (path.isEmpty() && skip != null && skip.contains(k)) continue;
                // skip is passed as null from here down, so only root keys are ever skipped.
                walk(path.isEmpty() ? k : path + "." + k,
                        a.getAsJsonObject().get(k), b.getAsJsonObject().get(k), null, out);
            }
        } else if (a != null && b != null && a.isJsonArray() && b.isJsonArray()
                && hasObjects(a.getAsJsonArray(), b.getAsJsonArray())) {
            // Comparison is by position, so an element inserted at the front reports every later
            // index as changed. Arrays holding only primitives skip this branch and become a
            // single leaf.
            JsonArray x = a.getAsJsonArray();
            JsonArray y = b.getAsJsonArray();
            for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
                // Indexes past the shorter array's end compare against null.
                walk(path + "[" + i + "]", i < x.size() ? x.get(i) : null, i < y.size() ? y.get(i) : null, null, out);
            }
        } else if ((a != null && a.isJsonObject() && b == null) || (b != null && b.isJsonObject() && a == null)) {
            // A whole object present on one side only: list its fields rather than the
            // object itself.
            JsonObject o = (a != null ? a : b).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (path.isEmpty() && skip != null && skip.contains(e.getKey())) continue;
                walk(path.isEmpty() ? e.getKey() : path + "." + e.getKey(),
                        a != null ? e.getValue() : null, b != null ? e.getValue() : null, null, out);
            }
        } else {
            // A leaf is a primitive change, a type change or a primitive array; before or after
            // may be null.
            out.add(new Leaf(path, a, b));
        }
    }

    private static boolean hasObjects(JsonArray x, JsonArray y) {
        // One object in either array is enough to compare element by element.
        for (JsonElement e : x) if (e != null && e.isJsonObject()) return true;
        for (JsonElement e : y) if (e != null && e.isJsonObject()) return true;
        return false;
    }

    /** Absent and {@code null} are the same statement about a setting. */
    private static JsonElement norm(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e;
    }

    /** The value as a short single line of text, cut at 60 characters. */
    static String text(JsonElement e) {
        e = norm(e);
        if (e == null) return null;
        String s;
        if (e.isJsonPrimitive()) s = e.getAsString();
        else if (e.isJsonArray() && allPrimitive(e.getAsJsonArray())) {
            List<String> parts = new ArrayList<>();
            // A null item becomes an empty part. Example: [1, null, "x"] gives "1, , x".
            for (JsonElement x : e.getAsJsonArray()) parts.add(x == null || x.isJsonNull() ? "" : x.getAsString());
            s = String.join(", ", parts);
        } else s = e.toString();
        s = s.replace('\n', ' ');
        // 59 characters plus the ellipsis keeps the result at exactly 60.
        return s.length() > 60 ? s.substring(0, 59) + "\u2026" : s;
    }

    private static boolean allPrimitive(JsonArray a) {
        for (JsonElement x : a) if (x != null && !x.isJsonPrimitive() && !x.isJsonNull()) return false;
        return true;
    }

    /**
     * The element at {@code path} inside {@code root}, or {@code null} when any step
     * is missing. A {@code [n]} step addresses an array.
     */
    static JsonElement get(JsonElement root, String path) {
        JsonElement cur = root;
        for (Object step : steps(path)) {
            // A JSON null part way along counts as missing.
            if (cur == null || cur.isJsonNull()) return null;
            if (step instanceof Integer i) {
                if (!cur.isJsonArray() || i >= cur.getAsJsonArray().size()) return null;
                cur = cur.getAsJsonArray().get(i);
            } else {
                if (!cur.isJsonObject()) return null;
                cur = cur.getAsJsonObject().get((String) step);
            }
        }
        return cur;
    }

    /**
     * Writes {@code value} at {@code path}, replacing whatever was there; a
     * {@code null} value removes it. Missing object keys and containers are created,
     * and arrays are padded with nulls up to the index.
     */
    static void set(JsonElement root, String path, JsonElement value) {
        List<Object> steps = steps(path);
        // An empty path does nothing, because the root itself cannot be replaced in place.
        if (steps.isEmpty()) return;
        JsonElement cur = root;
        for (int i = 0; i < steps.size() - 1; i++) {
            Object step = steps.get(i);
            Object next = steps.get(i + 1);
            JsonElement child;
            if (step instanceof Integer idx) {
                // A step whose container has the wrong type ends the write silently.
                if (!cur.isJsonArray()) return;
                JsonArray arr = cur.getAsJsonArray();
                while (arr.size() <= idx) arr.add(JsonNull.INSTANCE);
                child = arr.get(idx);
                if (child == null || child.isJsonNull()) {
                    // The new container's type follows the next step. Example: "a.b[2].c" on {}
                    // builds {"a":{"b":[null,null,{"c":v}]}}.
                    child = next instanceof Integer ? new JsonArray() : new JsonObject();
                    arr.set(idx, child);
                }
            } else {
                if (!cur.isJsonObject()) return;
                JsonObject obj = cur.getAsJsonObject();
                child = obj.get((String) step);
                if (child == null || child.isJsonNull()) {
                    child = next instanceof Integer ? new JsonArray() : new JsonObject();
                    obj.add((String) step, child);
                }
            }
            cur = child;
        }
        Object last = steps.get(steps.size() - 1);
        if (last instanceof Integer idx) {
            if (!cur.isJsonArray()) return;
            JsonArray arr = cur.getAsJsonArray();
            // Removing shifts later elements down, so index paths to them then point one place
            // earlier. Removing past the end does nothing.
            if (value == null) { if (idx < arr.size()) arr.remove((int) idx); }
            else {
                while (arr.size() <= idx) arr.add(JsonNull.INSTANCE);
                arr.set(idx, value);
            }
        } else if (cur.isJsonObject()) {
            if (value == null) cur.getAsJsonObject().remove((String) last);
            else cur.getAsJsonObject().add((String) last, value);
        }
    }

    /** {@code CmdCat.commands[0].id} → {@code [CmdCat, commands, 0, id]}. */
    static java.util.List<Object> steps(String path) {
        java.util.List<Object> out = new ArrayList<>();
        if (path == null || path.isEmpty()) return out;
        // Splitting on every dot is why keys containing a dot cannot be addressed.
        for (String part : path.split("\\.")) {
            // {@code maxsize[2]} and bare {@code [2]} both yield the index last.
            int br = part.indexOf('[');
            String name = br >= 0 ? part.substring(0, br) : part;
            // A bare "[2]" has an empty name, so only the index is added.
            if (!name.isEmpty()) out.add(name);
            while (br >= 0) {
                int end = part.indexOf(']', br);
                if (end < 0) break;
                // A malformed bracket ends parsing of this part only. Example: "a[x].b" gives [a,
                // b].
                try { out.add(Integer.parseInt(part.substring(br + 1, end))); }
                catch (NumberFormatException ignored) { break; }
                // Chained brackets add one index each. Example: "m[1][2]" gives [m, 1, 2].
                br = part.indexOf('[', end);
            }
        }
        return out;
    }
}
