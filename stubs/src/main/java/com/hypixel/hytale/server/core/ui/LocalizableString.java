// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.ui;

/** A text that is either literal or a translation key. */
public class LocalizableString {

    private final String text;

    private LocalizableString(String text) {
        this.text = text;
    }

    public static LocalizableString fromString(String text) {
        return new LocalizableString(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
