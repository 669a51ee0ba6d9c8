/*
 * Holds the layout file paths, element selector, colors and drawing helpers that the Content
 * section's tabs share. The helpers write properties such as Visible, Text and Style.TextColor
 * into a UICommandBuilder, addressing each element by a selector string. Chip and message helpers
 * set Visible first and return early when there is nothing to show, so a hidden element keeps
 * whatever text it had before. Tone drives every color choice: line() gives a border color, fill()
 * a background, and stateTone() maps a draft change op to a Tone.
 */
package com.talmevia.infohub.ui.ihadmin.content;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.infohub.admin.Change;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.IhUi;
import com.talmevia.infohub.ui.ihadmin.Tone;

/**
 * Shared constants, picker and formatting helpers for the Content section.
 */
final class ContentUi {

    static final String BODY = "#TabBody";
    static final String DIR = "Pages/InfoHub/Admin/";
    /**
     * Each layout path is DIR plus a file name, so BOARD becomes
     * "Pages/InfoHub/Admin/IhListBoard.ui".
     */
    static final String BOARD = DIR + "IhListBoard.ui";
    static final String ROW = DIR + "IhListRow.ui";
    static final String HEAD = DIR + "IhListHead.ui";
    static final String PICKER = DIR + "IhFormPicker.ui";
    static final String PICK_ROW = DIR + "IhFormPickRow.ui";
    static final String REFS = DIR + "IhFormRefs.ui";
    static final String PREV_LINE = DIR + "IhFormPrevLine.ui";

    /** Theme ink hex constants used by color-only surfaces. */
    static final String LINE = "#2a3240ff";
    static final String GOLD_LINE = "#8a7444ff";

    private ContentUi() {
    }

    // --- chips ---------------------------------------------------------------

    static void chip(UICommandBuilder ui, String chip, String text, String textColor, String lineColor) {
        // Null or empty text hides the chip, and its label and colors are left as they were.
        boolean show = text != null && !text.isEmpty();
        ui.set(chip + ".Visible", show);
        if (!show) {
            return;
        }
        ui.set(chip + " #CLabel.Text", text);
        ui.set(chip + " #CLabel.Style.TextColor", textColor);
        IhUi.color(ui, chip, lineColor);
    }

    static int chipWidth(String text) {
        // Missing text gives width 0, matching chip() hiding it; otherwise the width is
        // IhUi.capsWidth at size 7 plus a fixed 12.
        return text == null || text.isEmpty() ? 0 : IhUi.capsWidth(text, 7, 1f) + 12;
    }

    static void chip(UICommandBuilder ui, String chip, String text, Tone tone) {
        // Text takes the tone's own color and the border takes line(tone).
        chip(ui, chip, text, tone.color(), line(tone));
    }

    static String line(Tone tone) {
        // MUTED, and any other tone not listed, falls back to LINE.
        return switch (tone) {
            case OK -> "#24513cff";
            case WARN -> "#6a4e1cff";
            case BAD -> "#9a3346ff";
            case GOLD -> GOLD_LINE;
            case INFO -> "#2c4a6aff";
            default -> LINE;
        };
    }

    static String fill(Tone tone) {
        // GOLD has no case here, so it gets the default fill even though line() gives it a gold
        // border.
        return switch (tone) {
            case OK -> "#0f1a15ff";
            case WARN -> "#17130cff";
            case BAD -> "#1a0f13ff";
            case INFO -> "#0e1520ff";
            default -> "#0f141dff";
        };
    }

    // --- message / labels --------------------------------------------------

    /** Single message strip behind a leaf field. */
    static void msg(UICommandBuilder ui, String row, Field.Msg msg) {
        // Whitespace-only text also hides the strip, which is stricter than chip(), where only
        // empty text hides.
        boolean show = msg != null && msg.text() != null && !msg.text().isBlank();
        ui.set(row + ".Visible", show);
        if (!show) {
            return;
        }
        // A null tone is drawn as MUTED.
        Tone t = msg.tone() != null ? msg.tone() : Tone.MUTED;
        ui.set(row + " #MOk.Visible", t == Tone.OK);
        // GOLD reuses the warning icon, and a tone outside these six shows no icon.
        ui.set(row + " #MWarn.Visible", t == Tone.WARN || t == Tone.GOLD);
        ui.set(row + " #MErr.Visible", t == Tone.BAD);
        ui.set(row + " #MInfo.Visible", t == Tone.INFO);
        ui.set(row + " #MMuted.Visible", t == Tone.MUTED);
        ui.set(row + " #MText.Text", msg.text());
        // Muted text uses a fixed gray instead of the tone's own color.
        ui.set(row + " #MText.Style.TextColor", t == Tone.MUTED ? "#938f86ff" : t.color());
    }

    /**
     * Text-label row of a field: label, hint, NEW / changed / focus flags and a
     * right-aligned note.
     */
    static void labelRow(UICommandBuilder ui, AdminCtx c, String row, String label, String hint,
            boolean isNew, boolean changed, boolean focus, String right) {
        // Null label, hint or note become "", so text left from an earlier draw is cleared.
        ui.set(row + " #FLabel.Text", label == null ? "" : label);
        ui.set(row + " #FHint.Text", hint == null ? "" : hint);
        ui.set(row + " #FNew.Visible", isNew);
        if (isNew) {
            // The NEW label text is only written when the flag is shown.
            ui.set(row + " #FNewLabel.Text", c.t("ihadmin.content.new"));
        }
        ui.set(row + " #FChanged.Visible", changed);
        ui.set(row + " #FMark.Visible", focus);
        ui.set(row + " #FRight.Text", right == null ? "" : right);
    }

    /** Human word for a change op, in the operator's language. */
    static String stateText(AdminCtx c, Change.Op op) {
        if (op == null) {
            // A null result passed to chip() hides the chip.
            return null;
        }
        return switch (op) {
            case ADDED -> c.t("ihadmin.content.state.added");
            // Renames and moves are reported with the same word as an edit.
            case CHANGED, RENAMED, MOVED -> c.t("ihadmin.content.state.changed");
            case REMOVED -> c.t("ihadmin.content.state.removed");
            default -> null;
        };
    }

    static Tone stateTone(Change.Op op) {
        if (op == null) {
            // Null gives MUTED; CHANGED, RENAMED, MOVED and any other op fall to GOLD.
            return Tone.MUTED;
        }
        return switch (op) {
            case ADDED -> Tone.OK;
            case REMOVED -> Tone.BAD;
            default -> Tone.GOLD;
        };
    }

}
