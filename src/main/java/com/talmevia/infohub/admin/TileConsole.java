package com.talmevia.infohub.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.service.QuickActionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Helpers around console tiles: quick-access buttons flagged
 * {@code runAsConsole: true}.
 *
 * <ul>
 *   <li>{@link #changed}: tells whether two configs differ in their console tiles;</li>
 *   <li>{@link #guardImport}: keeps an imported file from adding console tiles that
 *   the file on disk did not already have, and puts back console tiles the
 *   import dropped.</li>
 * </ul>
 */
public final class TileConsole {

    private TileConsole() {}

    /**
     * Order-insensitive identity (command + permission) of every
     * {@code runAsConsole:true} button in the config, across both sidebars.
     */
    public static List<String> signatures(QuickAccessConfig config) {
        List<String> out = new ArrayList<>();
        // A null config yields no signatures, so changed(null, x) is false when x has no console
        // tiles.
        if (config == null) return out;
        QuickAccessConfig.QuickAccessSidebarConfig[] sides = {config.left, config.right};
        for (QuickAccessConfig.QuickAccessSidebarConfig side : sides) {
            if (side == null || side.categories == null) continue;
            for (QuickAccessConfig.QuickAccessCategory c : side.categories) {
                if (c == null || c.buttons == null) continue;
                for (QuickAccessConfig.QuickAccessButton b : c.buttons) {
                    if (b == null || !b.runAsConsole) continue;
                    out.add(signature(b.command, b.permission));
                }
            }
        }
        // Sorting makes the comparison ignore order. Duplicates are kept, so two identical console
        // tiles differ from one.
        out.sort(String::compareTo);
        return out;
    }

    /** True when the before/after configs changed WHICH console tiles exist. */
    public static boolean changed(QuickAccessConfig before, QuickAccessConfig after) {
        return !signatures(before).equals(signatures(after));
    }

    /** A console tile whose command contains placeholders. */
    public static boolean placeholderConsole(QuickAccessConfig.QuickAccessButton b) {
        return b != null && b.runAsConsole
                && QuickActionService.hasPlaceholders(b.command);
    }

    /** Command and permission joined, each trimmed and without a leading slash. */
    static String signature(String command, String permission) {
        // The NUL separator stops text from shifting between command and permission and producing
        // equal keys for different pairs.
        return norm(command) + "\0" + norm(permission);
    }

    private static String norm(String s) {
        if (s == null) return "";
        String t = s.strip();
        // Only one leading slash is removed. The rest is stripped again, so "/ say hi" and "say
        // hi" get the same key.
        return t.startsWith("/") ? t.substring(1).strip() : t;
    }

    /** The guarded import file, plus one human-readable note per decision. */
    public record Guarded(JsonObject file, List<String> notes) {}

    /**
     * Vet an import: a {@code runAsConsole:true} tile that does not already exist
     * (by command+permission) in {@code existing} is replaced by the existing
     * console tile at the same place, or otherwise downgraded to a player command.
     * Console tiles of {@code existing} that the import dropped are put back.
     */
    public static Guarded guardImport(JsonObject incoming, JsonObject existing) {
        // The caller's incoming object is left untouched; every edit goes to this copy.
        JsonObject out = incoming.deepCopy();
        List<String> notes = new ArrayList<>();
        List<Located> onDisk = consoleTiles(existing);
        // Each disk tile can be claimed once. Import duplicates beyond the disk count fall through
        // to replacement or downgrade.
        boolean[] used = new boolean[onDisk.size()];

        for (String sideKey : new String[] {"left", "right"}) {
            JsonArray cats = categories(out, sideKey);
            if (cats == null) continue;
            for (int c = 0; c < cats.size(); c++) {
                if (!cats.get(c).isJsonObject()) continue;
                JsonElement btnsEl = cats.get(c).getAsJsonObject().get("buttons");
                if (btnsEl == null || !btnsEl.isJsonArray()) continue;
                JsonArray btns = btnsEl.getAsJsonArray();
                for (int b = 0; b < btns.size(); b++) {
                    if (!btns.get(b).isJsonObject()) continue;
                    JsonObject button = btns.get(b).getAsJsonObject();
                    if (!bool(button, "runAsConsole")) continue;
                    // Signature matches are tried first and ignore position, so an existing
                    // console tile may move freely.
                    int match = match(onDisk, used, signature(str(button, "command"), str(button, "permission")));
                    if (match >= 0) {
                        used[match] = true;
                        continue;
                    }
                    // Position uses the disk tile's original side, category index and button
                    // index, not its title.
                    int samePlace = samePlace(onDisk, used, sideKey, c, b);
                    if (samePlace >= 0) {
                        used[samePlace] = true;
                        // A copy is inserted so onDisk's stored button stays unchanged for labels
                        // and later copies.
                        btns.set(b, onDisk.get(samePlace).button.deepCopy());
                        notes.add("console tile '" + label(onDisk.get(samePlace).button) + "' kept as it is (ks.core.admin.dialog.console missing)");
                    } else {
                        // Only the flag changes; the command text and other fields stay as
                        // imported.
                        button.addProperty("runAsConsole", false);
                        notes.add("tile '" + label(button) + "' saved as a player command (console tiles need ks.core.admin.dialog.console)");
                    }
                }
            }
        }

        // Console tiles on disk that the import dropped are put back as they were.
        for (int i = 0; i < onDisk.size(); i++) {
            // Restores run in disk order, so earlier inserts shift indices seen by later ones in
            // the same category.
            if (used[i]) continue;
            Located t = onDisk.get(i);
            restore(out, t);
            notes.add("console tile '" + label(t.button) + "' kept as it is (ks.core.admin.dialog.console missing)");
        }
        return new Guarded(out, notes);
    }

    private static int match(List<Located> onDisk, boolean[] used, String signature) {
        for (int i = 0; i < onDisk.size(); i++) {
            // The first unused tile with an equal signature wins.
            if (!used[i] && onDisk.get(i).signature.equals(signature)) return i;
        }
        return -1;
    }

    /** The unused console tile at exactly this place, regardless of WHAT it runs. */
    private static int samePlace(List<Located> onDisk, boolean[] used, String side, int category, int button) {
        for (int i = 0; i < onDisk.size(); i++) {
            Located t = onDisk.get(i);
            if (!used[i] && t.side.equals(side) && t.categoryIndex == category && t.buttonIndex == button) return i;
        }
        return -1;
    }

    /** A console tile with its place in the file and a deep copy of its button. */
    private record Located(String side, int categoryIndex, String categoryTitle,
                           JsonObject category, int buttonIndex, JsonObject button, String signature) {}

    private static List<Located> consoleTiles(JsonObject file) {
        List<Located> out = new ArrayList<>();
        if (file == null) return out;
        for (String sideKey : new String[] {"left", "right"}) {
            JsonArray cats = categories(file, sideKey);
            if (cats == null) continue;
            for (int c = 0; c < cats.size(); c++) {
                if (!cats.get(c).isJsonObject()) continue;
                JsonObject cat = cats.get(c).getAsJsonObject();
                JsonElement btns = cat.get("buttons");
                if (btns == null || !btns.isJsonArray()) continue;
                JsonArray arr = btns.getAsJsonArray();
                for (int b = 0; b < arr.size(); b++) {
                    if (!arr.get(b).isJsonObject()) continue;
                    JsonObject button = arr.get(b).getAsJsonObject();
                    if (!bool(button, "runAsConsole")) continue;
                    // The category object is the live one from the existing file; restore copies
                    // it before use. A missing title is stored as null.
                    out.add(new Located(sideKey, c, str(cat, "title"), cat, b,
                            button.deepCopy(), signature(str(button, "command"), str(button, "permission"))));
                }
            }
        }
        return out;
    }

    /** Put a dropped console tile back into a same-titled category, at its old index.
     * Recreates the category (without its other buttons) when the import dropped it. */
    private static void restore(JsonObject file, Located t) {
        JsonElement sideEl = file.get(t.side);
        JsonObject side;
        if (sideEl != null && sideEl.isJsonObject()) {
            side = sideEl.getAsJsonObject();
        } else {
            side = new JsonObject();
            side.addProperty("enabled", true);
            side.add("categories", new JsonArray());
            file.add(t.side, side);
        }
        JsonElement catsEl = side.get("categories");
        if (catsEl == null || !catsEl.isJsonArray()) {
            catsEl = new JsonArray();
            side.add("categories", catsEl);
        }
        JsonArray cats = catsEl.getAsJsonArray();

        JsonObject target = null;
        for (JsonElement c : cats) {
            // Objects.equals lets a title-less disk category match the first title-less category
            // in the file.
            if (c.isJsonObject() && Objects.equals(str(c.getAsJsonObject(), "title"), t.categoryTitle)) {
                target = c.getAsJsonObject();
                break;
            }
        }
        if (target == null) {
            // The recreated category keeps its other properties but starts with no buttons.
            target = t.category.deepCopy();
            target.add("buttons", new JsonArray());
            cats.add(target);
        }
        JsonElement btnsEl = target.get("buttons");
        if (btnsEl == null || !btnsEl.isJsonArray()) {
            btnsEl = new JsonArray();
            target.add("buttons", btnsEl);
        }
        JsonArray btns = btnsEl.getAsJsonArray();
        // An index past the end appends. For example, index 5 into 2 buttons lands at index 2.
        int at = Math.min(t.buttonIndex, btns.size());
        // JsonArray has no insert-at-index, so the list is rebuilt with the tile placed before
        // position at.
        JsonArray rebuilt = new JsonArray();
        for (int i = 0; i < btns.size(); i++) {
            if (i == at) rebuilt.add(t.button.deepCopy());
            rebuilt.add(btns.get(i));
        }
        if (at >= btns.size()) rebuilt.add(t.button.deepCopy());
        target.add("buttons", rebuilt);
    }

    private static JsonArray categories(JsonObject file, String sideKey) {
        JsonElement side = file.get(sideKey);
        if (side == null || !side.isJsonObject()) return null;
        JsonElement cats = side.getAsJsonObject().get("categories");
        return (cats != null && cats.isJsonArray()) ? cats.getAsJsonArray() : null;
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return false;
        JsonPrimitive p = e.getAsJsonPrimitive();
        // Strings count only when they are "true" in any case, so "yes" is false. Any non-zero
        // number is true. JSON null is not a primitive and gives false.
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return Boolean.parseBoolean(p.getAsString().strip());
        if (p.isNumber()) return p.getAsDouble() != 0;
        return false;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Numbers and booleans come back as their text; objects and arrays give null.
        return (e != null && e.isJsonPrimitive()) ? e.getAsString() : null;
    }

    private static String label(JsonObject button) {
        String l = str(button, "label");
        // Falls back to the command when the label is missing or blank, and to "?" when both are
        // missing.
        if (l == null || l.isBlank()) l = str(button, "command");
        // File content -> sanitize before it lands in the reply/message.
        return l == null ? "?" : l.replaceAll("[^\\x20-\\x7E\\u00C0-\\u024F]", "?");
    }
}
