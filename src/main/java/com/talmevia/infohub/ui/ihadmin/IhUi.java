package com.talmevia.infohub.ui.ihadmin;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared colours and styling helpers for the admin window. Colours are applied as a
 * {@code PatchStyle} background, toggles and buttons switch between two already-drawn states,
 * and pills size themselves from their own text.
 */
public final class IhUi {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private IhUi() {}

    // --- colour language -------------------------------------------------------------------------

    /** The kit asset group themed sprites live under; prepend it to a sprite name. */
    public static final String KIT = "KSPremium/";
    /** The addon's own sprite group. */
    public static final String SPRITES = "InfoHub/";

    /** Active pill and chip text. */
    public static final String CHAMPAGNE = "#e9d3a0ff";
    public static final String GOLD = "#d4af6aff";
    /** Border of the active language chip. */
    public static final String GOLD_LINE = "#c9a45cff";
    public static final String GOLD_MUTED = "#8a7444ff";

    public static final String TEXT = "#eef0f4ff";
    /** Secondary text, e.g. idle chip labels. */
    public static final String SOFT = "#c9c4baff";
    public static final String MUTED = "#938f86ff";
    public static final String FAINT = "#5f6470ff";

    public static final String RED = "#f18da0ff";
    public static final String RED_LINE = "#9a3346ff";

    public static final String AMBER = "#e0a23cff";
    /** Stale-status border on translation chips. */
    public static final String AMBER_LINE = "#6a4e1cff";

    public static final String GREEN = "#43c98bff";
    public static final String GREEN_LINE = "#24513cff";

    public static final String BLUE = "#7fb8f0ff";

    public static final String LINE = "#2a3240ff";
    public static final String LINE_SOFT = "#18202cff";

    /** Fully transparent. */
    public static final String NONE = "#00000000";

    // --- styling primitives ----------------------------------------------------------------------

    /** Set a colour on a document node as its background. */
    public static void color(UICommandBuilder ui, String id, String hex) {
        // Writes the node's whole Background property. texture() writes the same property, so
        // whichever of the two runs last on a node sets its background.
        ui.setObject(id + ".Background", new PatchStyle().setColor(Value.of(hex)));
    }

    /** Set a sprite on a document node as its background image. */
    public static void texture(UICommandBuilder ui, String id, String path) {
        // Only the texture path is set on this style; no colour is written alongside it.
        PatchStyle ps = new PatchStyle();
        ps.setTexturePath(Value.of(path));
        ui.setObject(id + ".Background", ps);
    }

    /** Set a node's anchor to the given width and height. */
    public static void size(UICommandBuilder ui, String id, int width, int height) {
        // A fresh Anchor carries only width and height, so any left or top set by an earlier
        // anchor() or fill() call is not part of this write.
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }

    /** Position and size a node directly. */
    public static void anchor(UICommandBuilder ui, String id,
                              int left, int top, int width, int height) {
        Anchor a = new Anchor();
        a.setLeft(Value.of(left));
        a.setTop(Value.of(top));
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }

    /**
     * Pin a node between a left and a right inset, full height, so it stretches with its parent.
     */
    public static void fill(UICommandBuilder ui, String id, int left, int right) {
        // Top and bottom are 0 and no width is given, so the node spans its parent's full height
        // and stretches horizontally between the two insets.
        Anchor a = new Anchor();
        a.setLeft(Value.of(left));
        a.setTop(Value.of(0));
        a.setRight(Value.of(right));
        a.setBottom(Value.of(0));
        ui.setObject(id + ".Anchor", a);
    }

    /** Set a node's anchor to a width only. */
    public static void width(UICommandBuilder ui, String id, int width) {
        // Only the width is set; the height is left off this Anchor.
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        ui.setObject(id + ".Anchor", a);
    }

    /** Set a node's anchor to a height only. */
    public static void height(UICommandBuilder ui, String id, int height) {
        Anchor a = new Anchor();
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }

    /** Set a pill's text, its active state and the colors that state implies, in one place. */
    public static void pill(UICommandBuilder ui, String id,
                            String label, boolean on) {
        // Child ids are built by appending to id with no space, so "#Tab" addresses "#TabLabel"
        // and "#TabOn".
        ui.set(id + "Label.Text", label);
        ui.set(id + "On.Visible", on);
        ui.set(id + "Label.Style.TextColor", on ? CHAMPAGNE : MUTED);
    }

    /**
     * Show a grid slot with a pill in it: set its label, state colour and active marker, and size
     * the slot from the label text.
     */
    public static void slot(UICommandBuilder ui, String slot,
                            String label, boolean on, int min) {
        // Unlike pill(), the parts are descendants named #PLabel and #POn inside the slot, so one
        // slot template can be reused under different ids.
        ui.set(slot + ".Visible", true);
        ui.set(slot + " #PLabel.Text", label);
        ui.set(slot + " #PLabel.Style.TextColor", on ? CHAMPAGNE : MUTED);
        ui.set(slot + " #POn.Visible", on);
        // The slot is 4 px wider than the pill and always 24 px high. For "NEWS" with min 40,
        // capsWidth is round(4 × 7.92) = 32, the pill is 54 and the slot is 58.
        IhUi.size(ui, slot, IhUi.pillWidth(label, min) + 4, 24);
    }

    /**
     * Show a small labelled chip, hidden when the text is null or empty.
     *
     * @param lineColor the chip's background colour
     */
    public static void chip(UICommandBuilder ui, String chip,
                            String text, String textColor,
                            String lineColor) {
        // A hidden chip returns before label and colour are written, so it keeps its old text
        // until it is shown again.
        boolean show = text != null && !text.isEmpty();
        ui.set(chip + ".Visible", show);
        if (!show) {
            return;
        }
        ui.set(chip + "Label.Text", text);
        ui.set(chip + "Label.Style.TextColor", textColor);
        // The line colour goes on the chip's own background.
        color(ui, chip, lineColor);
    }

    /** One dropdown row: the value it yields and the text it shows. */
    public record Option(String value, String label) {
    }

    /** Fill a dropdown with its rows and select a value (empty when {@code value} is null). */
    public static void dropdown(UICommandBuilder ui, String sel,
                                List<Option> options, String value) {
        // Each label goes through LocalizableString.fromString, so labels must already be display
        // text.
        List<DropdownEntryInfo> entries = new ArrayList<>(options.size());
        for (Option o : options) {
            entries.add(new DropdownEntryInfo(LocalizableString.fromString(o.label()), o.value()));
        }
        ui.set(sel + ".Entries", entries);
        // A null value selects "", which matches a row only if some option's value is "".
        ui.set(sel + ".Value", value == null ? "" : value);
    }

    /**
     * Drive a button's label and enabled state by <em>switching</em> two already-drawn copies
     * (visible vs {@code <id>Off}) rather than recolouring one.
     */
    public static void button(UICommandBuilder ui, String id,
                              String label, boolean enabled) {
        // The enabled copy is the node id and the disabled copy is idOff. Both get the label, so
        // switching never shows stale text.
        ui.set(id + ".Text", label);
        // Exactly one of the two copies is visible at any time.
        ui.set(id + ".Visible", enabled);
        ui.set(id + "Off.Visible", !enabled);
        ui.set(id + "OffLabel.Text", label);
    }

    /**
     * Drive a toggle by <em>switching</em> two already-drawn states rather than recolouring one.
     * Sets the row title, and the sub-line when one is given.
     */
    public static void toggle(UICommandBuilder ui, String id,
                              boolean on, String title, String sub) {
        // Exactly one of On and Off is visible.
        ui.set(id + "On.Visible", on);
        ui.set(id + "Off.Visible", !on);
        ui.set(id + "Title.Text", title);
        // A null sub leaves whatever sub-line text was set before.
        if (sub != null) {
            ui.set(id + "Sub.Text", sub);
        }
    }

    // --- measurement -----------------------------------------------------------------------------

    /**
     * Estimated width in pixels of small-caps text at the given font size and letterspacing, from
     * the character count.
     */
    public static int capsWidth(String text, int fontPx, float letterSpacing) {
        if (text == null) {
            return 0;
        }
        // Each character costs 0.74 of the font size plus the letterspacing. At 8 px with spacing
        // 2 that is 7.92 px, so "HELLO" gives round(39.6) = 40. This counts UTF-16 chars, not
        // glyph widths, and empty or null text gives 0.
        float perChar = fontPx * 0.74f + letterSpacing;
        return Math.round(text.length() * perChar);
    }

    /** Width for a pill: label width plus padding, never below {@code min}. */
    public static int pillWidth(String text, int min) {
        // The pill adds 22 px of padding. An empty label therefore gives max(min, 22).
        return Math.max(min, capsWidth(text, 8, 2f) + 22);
    }

    /** Width for a small labelled button: label width plus padding, never below {@code min}. */
    public static int buttonWidth(String text, int min) {
        // Same measurement as pillWidth, with 16 px of padding.
        return Math.max(min, capsWidth(text, 8, 2f) + 16);
    }

    /** Estimated width in pixels of normal-case body text. */
    public static int textWidth(String text) {
        // Assumes 6.8 px per char, so "Welcome" (7 chars) gives round(47.6) = 48.
        return text == null ? 0 : Math.round(text.length() * 6.8f);
    }

    // --- small helpers ---------------------------------------------------------------------------

    /** The first letter of a name, uppercased, or {@code "?"} when there is none. */
    public static String initial(String name) {
        if (name == null) {
            return "?";
        }
        String t = name.trim();
        // offsetByCodePoints keeps a surrogate pair together, so the initial is a whole code
        // point. toUpperCase uses the JVM default locale.
        return t.isEmpty() ? "?" : t.substring(0, t.offsetByCodePoints(0, 1)).toUpperCase();
    }

    /** Cut a string to at most {@code max} characters, ending in an ellipsis when cut. */
    public static String ellipsis(String text, int max) {
        if (text == null) {
            return "";
        }
        // Keeps max - 1 chars plus the ellipsis, so a cut result is exactly max long:
        // "Announcements" at max 6 gives "Annou…". With max 0 or less, any non-empty text becomes
        // "…" alone.
        return text.length() <= max ? text : text.substring(0, Math.max(0, max - 1)) + "\u2026";
    }

    /** Substitute an empty string for null. */
    public static String nz(String text) {
        return text == null ? "" : text;
    }
}
