package com.talmevia.infohub.ui.ihadmin.content;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Field validation shared by content tabs.
 */
public final class Checks {

    private Checks() {
    }

    /** Optional "#" plus six hex digits, optionally two more for alpha. */
    private static final Pattern HEX = Pattern.compile("#?[0-9a-fA-F]{6}([0-9a-fA-F]{2})?");

    /** Letters, digits, "-" and "_", up to 32 characters. */
    private static final Pattern COMMAND = Pattern.compile("[A-Za-z0-9_-]{1,32}");

    public enum DateState {
        /** Null or blank. */
        EMPTY,
        /** YYYY-MM-DD, or a date-time with a space or "T" separator. */
        OK,
        /** Anything that does not parse. */
        BAD
    }

    /** Accepts an ISO date, or an ISO date-time with " " or "T" between. */
    public static DateState date(String value) {
        if (value == null || value.isBlank()) {
            return DateState.EMPTY;
        }
        String v = value.trim();
        try {
            // Ten characters or fewer parse as a plain date. Anything longer is a date-time with
            // every space turned into "T", so an offset or zone makes it BAD.
            if (v.length() <= 10) {
                LocalDate.parse(v);
            } else {
                LocalDateTime.parse(v.replace(' ', 'T'));
            }
            return DateState.OK;
        } catch (DateTimeParseException e) {
            return DateState.BAD;
        }
    }

    /** Normalized "#RRGGBB" or "#RRGGBBAA", or null when invalid. */
    public static String color(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (!HEX.matcher(v).matches()) {
            return null;
        }
        // The "#" is added before upper-casing, so input with or without it normalizes the same
        // way.
        if (!v.startsWith("#")) {
            v = "#" + v;
        }
        return v.toUpperCase(Locale.ROOT);
    }

    /**
     * The lower-case eight-digit form the swatch cells are bound to:
     * six-digit colors get "FF" appended. Null when the color is invalid.
     */
    public static String swatch(String value) {
        String c = color(value);
        if (c == null) {
            return null;
        }
        // For example, "abc123" becomes "#ABC123" from color(), then "#abc123ff" here.
        return (c.length() == 7 ? c + "FF" : c).toLowerCase(Locale.ROOT);
    }

    /** An http(s) URL without spaces. */
    public static boolean url(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        return (v.startsWith("https://") || v.startsWith("http://"))
                && v.length() > 10 && !v.contains(" ");
    }

    /** Blank, or a parseable UUID. */
    public static boolean uuidOrEmpty(String value) {
        if (value == null || value.isBlank()) {
            return true;
        }
        try {
            UUID.fromString(value.trim());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** An integer of at most nine characters, or null when not a number. */
    public static Integer number(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        // Nine characters, sign included, always fit in an int, so parseInt cannot overflow. A
        // leading "+" is accepted.
        if (v.isEmpty() || v.length() > 9) {
            return null;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The trimmed name without leading "/", or null when nothing is left. */
    public static String commandName(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        // Every leading slash is removed, so "//x" gives "x". Spaces after a slash remain and
        // later fail COMMAND.
        while (v.startsWith("/")) {
            v = v.substring(1);
        }
        return v.isEmpty() ? null : v;
    }

    public static boolean validCommandName(String value) {
        String v = commandName(value);
        return v != null && COMMAND.matcher(v).matches();
    }

    /** Trim, drop empties, and drop case-insensitive duplicates; keeps order. */
    public static List<String> cleanList(List<String> values) {
        // Never returns null: null input gives a new empty list.
        List<String> out = new ArrayList<>();
        if (values == null) {
            return out;
        }
        for (String v : values) {
            if (v == null) {
                continue;
            }
            String t = v.trim();
            if (t.isEmpty()) {
                continue;
            }
            boolean dup = false;
            // The first spelling seen is kept, and later case variants are dropped.
            for (String o : out) {
                if (o.equalsIgnoreCase(t)) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                out.add(t);
            }
        }
        return out;
    }

    /** Whether a command template carries a non-empty {@code {name}} placeholder. */
    public static boolean hasPlaceholder(String command) {
        if (command == null) {
            return false;
        }
        int open = command.indexOf('{');
        // Only the first "{" is examined, so "{}" and "{}{a}" are false while "{a}" is true.
        return open >= 0 && command.indexOf('}', open + 1) > open + 1;
    }

    /** Equality that treats null as empty. */
    public static boolean same(String a, String b) {
        // null and "" compare equal; whitespace is not trimmed.
        return Objects.equals(a == null ? "" : a, b == null ? "" : b);
    }

    /** How many note lines a message needs at the note font and width. */
    public static int noteLines(String text) {
        if (text == null || text.isEmpty()) {
            return 1;
        }
        // About 78 characters per line, at most three lines.
        return Math.max(1, Math.min(3, (text.length() + 77) / 78));
    }
}
