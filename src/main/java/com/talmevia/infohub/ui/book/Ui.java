package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.ArrayList;
import java.util.List;

/** Shared style values and element appliers for the book UI. */
public final class Ui {
    // Palette.
    public static final String GOLD = "#d4af6aff";
    public static final String GOLD_LINE = "#c9a45cff";
    public static final String GOLD_DIM = "#6a5428ff";
    public static final String CHAMPAGNE = "#e9d3a0ff";
    public static final String TEXT = "#eef0f4ff";
    public static final String BODY = "#c8ccd4ff";
    public static final String MUTED = "#938f86ff";
    public static final String FAINT = "#5f6470ff";
    public static final String LINE = "#2a3240ff";
    public static final String OK = "#43c98bff";
    public static final String OK_LINE = "#24513cff";
    public static final String OK_FILL = "#0f1a15ff";
    public static final String WARN = "#e2b062ff";
    public static final String WARN_FILL = "#15130eff";
    public static final String BAD = "#f18da0ff";
    public static final String BAD_LINE = "#9a3346ff";
    public static final String BAD_FILL = "#1a0f13ff";

    /** KSPremium UI atlas prefix. */
    public static final String KIT = "KSPremium/";

    /** InfoHub UI sprite prefix. */
    public static final String SPRITES = "InfoHub/";

    private Ui() {}

    // ────────────────────────────────────────────────────────────────────────────
    // Styles
    // ────────────────────────────────────────────────────────────────────────────

    public static PatchStyle color(String hex) {
        // Palette values are #rrggbbaa strings.
        return new PatchStyle().setColor(Value.of(hex));
    }

    public static PatchStyle slice(String path, int border) {
        return new PatchStyle(Value.of(path), Value.of(Integer.valueOf(border)));
    }

    public static PatchStyle texture(String path) {
        PatchStyle ps = new PatchStyle();
        ps.setTexturePath(Value.of(path));
        return ps;
    }

    public static void background(UICommandBuilder ui, String id, String hex) {
        ui.setObject(id + ".Background", color(hex));
    }

    public static void width(UICommandBuilder ui, String id, int width) {
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        ui.setObject(id + ".Anchor", a);
    }

    public static void size(UICommandBuilder ui, String id, int width, int height) {
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }

    public static void sizeTop(UICommandBuilder ui, String id, int width, int height, int top) {
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        a.setTop(Value.of(top));
        ui.setObject(id + ".Anchor", a);
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Atoms — each drives one instance of the matching .ui element.
    // ────────────────────────────────────────────────────────────────────────────

    /** Tag or kind/type chip: text, colors, and measured width. */
    public static void chip(UICommandBuilder ui, String id, String text,
                            String textColor, String lineColor, int height, int top) {
        ui.set(id + "Label.Text", text == null ? "" : text);
        ui.set(id + "Label.Style.TextColor", textColor);
        background(ui, id, lineColor);
        // The width is measured from the label text, so the chip tracks its text length.
        sizeTop(ui, id, BookModel.chipWidth(text), height, top);
    }

    /** Chip with caller-chosen colors and no size change. */
    public static void chipColors(UICommandBuilder ui, String id, String text,
                                  String textColor, String lineColor) {
        ui.set(id + "Label.Text", text == null ? "" : text);
        ui.set(id + "Label.Style.TextColor", textColor);
        background(ui, id, lineColor);
    }

    /** Tab or filter button: label and the active wash behind it. */
    public static void pill(UICommandBuilder ui, String id, String label, boolean on) {
        ui.set(id + "Label.Text", label);
        ui.set(id + "Label.Style.TextColor", on ? CHAMPAGNE : MUTED);
        ui.set(id + "On.Visible", on);
        // The height is fixed at 26 and the width follows the label.
        size(ui, id, BookModel.pillWidth(label), 26);
    }

    /**
     * Fills a slot grid stably: hidden elements keep count and indexes. Tuple i goes to
     * slot slots[i]; tuples with a slot outside the grid are skipped. Box visibility is set
     * after all pills are written. {@code selected} is the tuple index, -1 for none.
     *
     * @return the id of the element per tuple, for click wiring (null for skipped tuples)
     */
    public static String[] pillSlots(UICommandBuilder ui, String prefix, int slotCount,
                                     List<String> labels, int selected, int[] slots) {
        String[] ids = new String[labels.size()];
        // This marks which slots received a pill; slots that got none hide their box.
        boolean[] used = new boolean[slotCount];
        for (int i = 0; i < labels.size(); i++) {
            // slots must have at least labels.size() entries. If two tuples share a slot, the
            // later one's label and state win, and both ids name the same element.
            int s = slots[i];
            if (s < 0 || s >= slotCount) continue;
            ids[i] = prefix + s;
            used[s] = true;
            pill(ui, ids[i], labels.get(i), i == selected);
        }
        // This runs after all pills are written so that every slot in the grid gets a visibility
        // value.
        for (int s = 0; s < slotCount; s++) {
            ui.set(prefix + s + "Box.Visible", used[s]);
        }
        return ids;
    }

    /**
     * Fills a two-row category filter grid with perRow slots per row. Tuple 0 is "All";
     * the selected category maps to tuple selected - first + 1. The second row shows only when used.
     *
     * @return the id of the element per tuple, for click wiring
     */
    public static String[] categoryPills(UICommandBuilder ui, String prefix, String row1,
                                         int perRow, BookModel.CategoryPages pages, int page,
                                         boolean noFilter, int selected) {
        BookModel.PillRows pr = pages.page(page);
        int first = pages.first(page);
        // 0 highlights All when no filter is set. A category on this page maps to selected - first
        // + 1, so first 8 and selected 10 gives tuple 3. A category on another page gives -1 and
        // nothing is highlighted.
        int on = noFilter ? 0
                : selected >= first && selected < first + pages.count(page)
                ? selected - first + 1 : -1;
        // The grid holds two rows of perRow slots.
        String[] ids = pillSlots(ui, prefix, 2 * perRow, pr.labels(), on, BookModel.slots(pr.rows(), perRow));
        ui.set(row1 + ".Visible", BookModel.rowsUsed(pr.rows()) > 1);
        return ids;
    }

    /** Rich text from span markup; spans without a color take the default color. */
    public static Message spans(String text, String defaultColor) {
        List<Spans.Span> parts = Spans.parse(text);
        // Empty markup yields an empty raw message rather than an empty join.
        if (parts.isEmpty()) return Message.raw("");
        List<Message> out = new ArrayList<>();
        for (Spans.Span s : parts) {
            // Span colors are used as given. The default color has its alpha removed, so
            // "#c8ccd4ff" becomes "#c8ccd4".
            Message m = Message.raw(s.text()).color(s.color() != null ? s.color() : rgb(defaultColor));
            if (s.bold()) m = m.bold(true);
            if (s.italic()) m = m.italic(true);
            out.add(m);
        }
        // A single span is returned directly; several are joined in order.
        return out.size() == 1 ? out.get(0) : Message.join(out.toArray(new Message[0]));
    }

    /** One-paragraph rich text. Plain content still renders as the default color. */
    public static void text(UICommandBuilder ui, String id, String text, String defaultColor) {
        ui.set(id + ".TextSpans", spans(text == null ? "" : text, defaultColor));
    }

    /** Drops the alpha part of a #rrggbbaa color. */
    static String rgb(String hex) {
        if (hex == null) return null;
        // Only 9-character values are trimmed. "#rrggbb" and other forms pass through unchanged.
        return hex.length() == 9 ? hex.substring(0, 7) : hex;
    }

    /**
     * Normalizes a stored texture path: strips a leading Common/ and then UI/Custom/ segment.
     * Returns null for null, blank or empty results.
     */
    public static String assetPath(String path) {
        if (path == null || path.isBlank()) return null;
        String p = path.strip();
        // Common/ is stripped first and UI/Custom/ second, so "Common/UI/Custom/Books/a.png"
        // becomes "Books/a.png". "UI/Custom/Common/x" only loses UI/Custom/.
        if (p.startsWith("Common/")) p = p.substring("Common/".length());
        if (p.startsWith("UI/Custom/")) p = p.substring("UI/Custom/".length());
        // A path that was only a prefix, such as "Common/", ends up empty and returns null.
        return p.isEmpty() ? null : p;
    }

    /** Shows and points a viewport icon at itemId. Hides for null, blank, or unknown items. */
    public static boolean icon(UICommandBuilder ui, String id, String itemId) {
        String valid = validItem(itemId);
        ui.set(id + ".Visible", valid != null);
        if (valid != null) {
            ui.set(id + ".ItemId", valid);
        }
        return valid != null;
    }

    /** Returns id if it names a loaded item asset, otherwise null. */
    public static String validItem(String id) {
        if (id == null || id.isBlank()) return null;
        // A failing asset lookup counts as an unknown item, so the icon is hidden instead of the
        // render aborting.
        try {
            return Item.getAssetMap().getAsset(id) != null ? id : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** {line, fill, text} for an ok or bad status badge. */
    public static String[] statusColors(boolean ok) {
        // Each call returns a new array as {line, fill, text}.
        return ok ? new String[]{OK_LINE, OK_FILL, OK}
                : new String[]{BAD_LINE, BAD_FILL, BAD};
    }
}
