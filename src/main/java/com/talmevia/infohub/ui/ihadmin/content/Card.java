package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.ui.ihadmin.Tone;

import java.util.ArrayList;
import java.util.List;

/**
 * The action card for the selected row: up to four toggles, an optional note
 * and an optional highlighted switch.
 */
public final class Card {

    /**
     * BoardView loops over this many "#LbT" slots, so it must match the slots the .ui asset
     * defines.
     */
    public static final int MAX_TOGGLES = 4;

    /**
     * One on/off row: title, one line of secondary text, and what it does now.
     * A null action draws the toggle dimmed.
     */
    public record Toggle(String title, String sub, boolean on, boolean changed,
                         boolean isNew, Runnable run) {
    }

    final List<Toggle> toggles = new ArrayList<>();
    String note;
    /**
     * note() may overwrite this with null. BoardView then draws the note as WARN.
     */
    Tone noteTone = Tone.WARN;
    Toggle highlight;

    /** Add a toggle, at most four; further ones are ignored. */
    public Card toggle(Toggle t) {
        // Extra toggles are dropped silently, and the card stays at four.
        if (toggles.size() < MAX_TOGGLES) {
            toggles.add(t);
        }
        return this;
    }

    /** Set the note text and its tone. */
    public Card note(String text, Tone tone) {
        this.note = text;
        this.noteTone = tone;
        return this;
    }

    /** A subtle highlighted switch (kept separate from the four toggles). */
    public Card highlight(Toggle t) {
        this.highlight = t;
        return this;
    }

    /** Rendered height of the card's content. */
    int height() {
        // All toggles share one 44-high line, whatever their count. The full card is 16 + 44 + 26
        // + 42 = 128.
        int h = 16 + (toggles.isEmpty() ? 0 : 44);
        // Uses the same blank test as BoardView, so a whitespace-only note adds no height.
        if (note != null && !note.isBlank()) {
            h += 26;
        }
        if (highlight != null) {
            h += 42;
        }
        return h;
    }
}
