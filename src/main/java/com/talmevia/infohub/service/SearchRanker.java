package com.talmevia.infohub.service;

import com.talmevia.infohub.util.ColorCodeParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Relevance ranking for the knowledge-base search.
 *
 * <p>Scores entries by title, keywords and body, and builds snippets
 * <em>around</em> the hit itself.
 */
public final class SearchRanker {

    private static final int SNIPPET_RADIUS = 60;

    private SearchRanker() {
    }

    /** Normalized index/query representation: color codes stripped, lowercase, collapsed whitespace. */
    public static String normalize(String text) {
        if (text == null) return "";
        String stripped = ColorCodeParser.stripColorCodes(text);
        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        return stripped.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    /** Query terms (already normalized). */
    public static List<String> words(String query) {
        List<String> words = new ArrayList<>();
        // An empty or null query splits into a single "", which the check below drops.
        for (String w : normalize(query).split(" ")) {
            if (!w.isEmpty()) words.add(w);
        }
        return words;
    }

    /**
     * Scores an entry: 0 = no match.
     *
     * <p><b>All query terms must match</b> (AND semantics); otherwise: 0. Hits in
     * the title weigh most, then keywords, then the body.
     */
    public static int score(List<String> words, String title, Collection<String> keywords, String body) {
        if (words.isEmpty()) return 0;
        String t = normalize(title);
        String b = normalize(body);
        String k = keywords != null ? normalize(String.join(" ", keywords)) : "";

        String phrase = String.join(" ", words);
        int total = 0;
        // The whole-phrase bonus is added on top of the per-term scores. Example: "spawn rules"
        // against the title "Spawn Rules" scores 200 + 80 ("spawn" prefix) + 60 ("rules" after a
        // space) = 340.
        if (t.equals(phrase)) total += 200;
        else if (t.startsWith(phrase)) total += 120;

        for (String w : words) {
            int s;
            if (t.equals(w)) s = 100;
            else if (t.startsWith(w)) s = 80;
            else if (t.contains(" " + w)) s = 60;
            else if (t.contains(w)) s = 40;
            else if (k.contains(w)) s = 25;
            else if (b.contains(w)) s = 10;
            else return 0; // not every term matches -> irrelevant result
            total += s;
        }
        return total;
    }

    /**
     * Cuts a snippet of up to 120 characters, starting shortly before the <em>first</em> hit in the body.
     *
     * @param body  original body text (may still contain color codes)
     * @param words normalized query terms
     */
    public static String snippet(String body, List<String> words) {
        String plain = ColorCodeParser.stripColorCodes(body != null ? body : "").replaceAll("\\s+", " ").trim();
        // Bodies of up to 120 characters are returned whole, with no ellipsis.
        if (plain.length() <= 120) return plain;

        String lower = plain.toLowerCase(Locale.ROOT);
        int at = -1;
        for (String w : words) {
            int i = lower.indexOf(w);
            if (i >= 0 && (at < 0 || i < at)) at = i;
        }

        // Starts 30 characters (half the radius) before the earliest hit. Example: a hit at 200
        // gives the span 170 to 290. With no hit, the snippet starts at the beginning.
        int start = at < 0 ? 0 : Math.max(0, at - SNIPPET_RADIUS / 2);
        int end = Math.min(plain.length(), start + 120);
        String cut = plain.substring(start, end).trim();
        return (start > 0 ? "..." : "") + cut + (end < plain.length() ? "..." : "");
    }
}
