package com.talmevia.infohub.ui.book;

import com.talmevia.infohub.util.ColorCodeParser;

import java.util.List;
import java.util.Locale;

/**
 * The book's view of the text markup ({@code &0-&f}, {@code &#RRGGBB}, {@code &l}, {@code &o},
 * {@code &r}, {@code **}). The parsing itself is {@link ColorCodeParser#spans}; this class names
 * the format codes for it and gives the book its plain text, styled runs and colours.
 */
public final class Spans {

    /** A styled run: its text, a {@code #RRGGBB} colour (null where no colour code applies), bold, italic. */
    public record Span(String text, String color, boolean bold, boolean italic) {}

    private Spans() {}

    /** The format code after the {@code &} at {@code i}, lower-cased so {@code &A}/{@code &L} work too. */
    public static char codeAt(String text, int i) {
        return Character.toLowerCase(text.charAt(i + 1));
    }

    /** The styled runs of the markup; empty for null or empty text. */
    public static List<Span> parse(String text) {
        return ColorCodeParser.spans(text, null).stream()
                .map(s -> new Span(s.text(), s.color(), s.bold(), s.italic()))
                .toList();
    }

    /** The text without markup; "" for null. */
    public static String plain(String text) {
        return text == null ? "" : ColorCodeParser.stripColorCodes(text);
    }

    /** A colour spec ({@code #RRGGBB}, {@code #RRGGBBAA}, with or without {@code #}) as {@code #rrggbb}, or null. */
    public static String colorOf(String color) {
        if (color == null) return null;
        String c = color.strip();
        if (c.startsWith("#")) c = c.substring(1);
        if (c.length() != 6 && c.length() != 8) return null;
        for (int i = 0; i < c.length(); i++) {
            if (Character.digit(c.charAt(i), 16) < 0) return null;
        }
        return "#" + c.substring(0, 6).toLowerCase(Locale.ROOT);
    }
}
