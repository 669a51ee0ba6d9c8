package com.talmevia.infohub.util;

import com.hypixel.hytale.server.core.Message;
import com.talmevia.infohub.ui.book.Spans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility for parsing Minecraft-style color codes and converting them to Hytale Messages.
 *
 * Supports both legacy &codes and **markdown-style** syntax:
 *   &0-&9, &a-&f = Colors (black, dark_blue, dark_green, etc.)
 *   &l             = Bold on
 *   **             = Bold (toggles on each use)
 *   &o             = Italic on
 *   &r             = Reset to the provided default color, bold and italic off
 *   &#RRGGBB       = Hex color (e.g., &#FF0000 = red)
 *
 * Examples:
 *   "&#C41440Omega &#FFD700Block**: No afterlife."
 *     → "Omega " in #C41440, "Block" in #FFD700, ": No afterlife." in #FFD700 + bold
 */
public class ColorCodeParser {

    // Minecraft color code mappings (hex values)
    private static final Map<Character, String> COLOR_CODES = new HashMap<>();

    static {
        COLOR_CODES.put('0', "#000000"); // black
        COLOR_CODES.put('1', "#0000AA"); // dark_blue
        COLOR_CODES.put('2', "#00AA00"); // dark_green
        COLOR_CODES.put('3', "#00AAAA"); // dark_aqua
        COLOR_CODES.put('4', "#AA0000"); // dark_red
        COLOR_CODES.put('5', "#AA00AA"); // dark_purple
        COLOR_CODES.put('6', "#FFAA00"); // gold
        COLOR_CODES.put('7', "#AAAAAA"); // gray
        COLOR_CODES.put('8', "#555555"); // dark_gray
        COLOR_CODES.put('9', "#5555FF"); // blue
        COLOR_CODES.put('a', "#55FF55"); // green
        COLOR_CODES.put('b', "#55FFFF"); // aqua
        COLOR_CODES.put('c', "#FF5555"); // red
        COLOR_CODES.put('d', "#FF55FF"); // light_purple
        COLOR_CODES.put('e', "#FFFF55"); // yellow
        COLOR_CODES.put('f', "#FFFFFF"); // white
    }

    /**
     * A styled span of text: the parsed text plus the color/bold/italic state in effect when it
     * was written.
     */
    public record Span(String text, String color, boolean bold, boolean italic) {}

    /**
     * Parses text containing color codes and returns a Message with colored segments.
     *
     * @param text The text with color codes (e.g., "&#C41440Omega &#FFD700Block**: No afterlife.")
     * @param defaultColor Hex color to use for text before any color code
     * @return Message with applied colors and bold/italic formatting
     */
    public static Message parse(String text, String defaultColor) {
        if (text == null || text.isEmpty()) {
            return Message.raw("");
        }

        List<Span> spans = spans(text, defaultColor);
        if (spans.isEmpty()) {
            return Message.raw("");
        }

        List<Message> parts = new java.util.ArrayList<>(spans.size());
        for (Span span : spans) {
            Message part = Message.raw(span.text());
            if (span.color() != null) {
                part = part.color(span.color());
            }
            if (span.bold()) {
                part = part.bold(true);
            }
            if (span.italic()) {
                part = part.italic(true);
            }
            parts.add(part);
        }
        // A single span is returned as is, without a join wrapper.
        return parts.size() == 1 ? parts.get(0) : Message.join(parts.toArray(new Message[0]));
    }

    /**
     * Segments text into styled {@link Span}s without building any Message.
     */
    public static List<Span> spans(String text, String defaultColor) {
        List<Span> spans = new java.util.ArrayList<>();
        if (text == null || text.isEmpty()) {
            return spans;
        }

        StringBuilder currentSegment = new StringBuilder();
        String currentColor = defaultColor;
        boolean bold = false;
        boolean italic = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // &-codes are identified via Spans.codeAt; unknown codes are kept as plain text.
            if (c == '&' && i + 1 < text.length()) {
                char code = Spans.codeAt(text, i);
                // A hex colour counts only when code is '#' and six hex digits follow the '#'.
                // Otherwise hexColor stays null.
                String hexColor = code == '#' ? hexAt(text, i + 2) : null;
                // Any other code falls through. The '&' is appended as text, and the following
                // character is handled on the next iteration. "&#" without six hex digits is also
                // kept as text.
                if (hexColor != null || COLOR_CODES.containsKey(code) || code == 'r' || code == 'l'
                        || code == 'o') {
                    // Flushes first so the text before the code keeps the style that was in effect
                    // for it.
                    flush(spans, currentSegment, currentColor, bold, italic);
                    if (hexColor != null) {
                        currentColor = hexColor;
                        // The +7 here plus the loop's i++ consumes all 8 characters. For example,
                        // "&#FF0000" is '&', '#' and six digits.
                        i += 7; // skip &#RRGGBB (+1 below)
                        continue;
                    }
                    switch (code) {
                        // defaultColor may be null. A null colour means parse() applies no colour
                        // to the span.
                        case 'r': currentColor = defaultColor; bold = false; italic = false; break;
                        // &l and &o only switch a style on. Only &r turns italic off again, while
                        // bold is turned off by &r or by **.
                        case 'l': bold = true; break;
                        case 'o': italic = true; break;
                        // A colour code changes only the colour; bold and italic carry over.
                        default: currentColor = COLOR_CODES.get(code); break; // 0-9, a-f
                    }
                    i++; // skip the code char
                    continue;
                }
            } else if (c == '*' && i + 1 < text.length() && text.charAt(i + 1) == '*') {
                // Markdown bold (**) toggles bold.
                flush(spans, currentSegment, currentColor, bold, italic);
                // Only a pair toggles. A single '*' is text, so "***" toggles bold and then keeps
                // one literal '*'.
                bold = !bold;
                i++; // skip second *
                continue;
            }

            currentSegment.append(c);
        }
        // Emits trailing text that no code followed.
        flush(spans, currentSegment, currentColor, bold, italic);
        return spans;
    }

    private static void flush(List<Span> spans, StringBuilder segment, String color, boolean bold,
                              boolean italic) {
        // Empty segments are dropped, so adjacent codes never produce empty spans.
        if (segment.length() > 0) {
            spans.add(new Span(segment.toString(), color, bold, italic));
            segment.setLength(0);
        }
    }

    /** Reads a #RRGGBB hex triple at the given offset, or null if absent/malformed. */
    private static String hexAt(String text, int start) {
        // Needs six characters from start. With "&#FFF" at the end of the text, this returns null.
        if (start + 6 > text.length()) {
            return null;
        }
        for (int k = start; k < start + 6; k++) {
            if (Character.digit(text.charAt(k), 16) < 0) {
                return null;
            }
        }
        return "#" + text.substring(start, start + 6);
    }

    /**
     * Checks if a string contains color codes (either &-style or **-style).
     *
     * @param text The text to check
     * @return true if color codes are present
     */
    public static boolean hasColorCodes(String text) {
        // Any '&' counts, even one that is not a code, so true only means codes may be present.
        return text != null && (text.contains("&") || text.contains("**"));
    }

    /**
     * Strips color codes from text for plain text rendering.
     *
     * @param text The text with color codes
     * @return Plain text without codes
     */
    public static String stripColorCodes(String text) {
        if (text == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        // Only codes that spans() recognises are removed. Unknown "&x" sequences stay in the
        // output.
        for (Span span : spans(text, null)) {
            result.append(span.text());
        }

        return result.toString();
    }
}
