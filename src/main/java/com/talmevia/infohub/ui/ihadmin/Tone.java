package com.talmevia.infohub.ui.ihadmin;

/** Semantic status color for a footer line and its matching status
 *  dot — callers pick a tone, this picks the color. */
public enum Tone {
    /**
     * ShellView.DOTS is matched by ordinal, so reorder both together.
     */
    GOLD("#d4af6aff"),
    OK("#43c98bff"),
    WARN("#e0a23cff"),
    BAD("#f18da0ff"),
    MUTED("#938f86ff"),
    INFO("#7fb8f0ff");

    private final String color;

    Tone(String color) {
        this.color = color;
    }

    public String color() {
        return color;
    }
}
