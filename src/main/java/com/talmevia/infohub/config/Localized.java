package com.talmevia.infohub.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Minimal per-field translation overlay.
 *
 * <p>Each editable config field keeps its plain text, and an optional {@code i18n}
 * block next to it can carry translations per language tag:
 *
 * <pre>
 *   "title": "Rules",                        // always-correct plain fallback
 *   "i18n": { "de-DE": { "title": "Regeln" } }
 * </pre>
 *
 * Resolution: the player's language first, then the server default language,
 * then the plain text. The shipped defaults only carry German entries.
 */
public final class Localized {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private Localized() {}

    /**
     * Resolve the best string for {@code field}.
     *
     * @param i18n        the per-field i18n block ({@code null} = no overlay)
     * @param field       the field name, e.g. {@code "title"}, {@code "description"}
     * @param plain       the config's always-correct fallback text
     * @param playerLang  language of the player viewing the UI ({@code "de"}, {@code "de-DE"}, …)
     * @param serverLang  the server's default language tag
     */
    public static String text(
            Map<String, Map<String, String>> i18n,
            String field,
            String plain,
            String playerLang,
            String serverLang) {
        String resolved = lookup(i18n, field, playerLang);
        // The server language is tried only when the player lookup found nothing and the two tags
        // differ, ignoring case. A null player language never equals it, so the server language is
        // then still tried.
        if (resolved == null && serverLang != null && !serverLang.equalsIgnoreCase(playerLang)) {
            resolved = lookup(i18n, field, serverLang);
        }
        // When no overlay matches, plain is returned as it is, including null.
        return resolved != null ? resolved : plain;
    }

    /** German (de-DE) overlay for a small set of fields — the shipped-default helper. */
    static Map<String, Map<String, String>> de(String... fieldValuePairs) {
        Map<String, String> fields = new LinkedHashMap<>();
        // Arguments are read as field/value pairs. An odd trailing argument is dropped, e.g.
        // de("title", "Regeln", "x") yields only title.
        for (int i = 0; i + 1 < fieldValuePairs.length; i += 2) {
            fields.put(fieldValuePairs[i], fieldValuePairs[i + 1]);
        }
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        // Always exactly one de-DE entry, which is empty when no pairs are given.
        map.put("de-DE", fields);
        return map;
    }

    /**
     * Resolve a localized string list for the given language. Matching is
     * case-insensitive: an exact tag match wins, otherwise the first entry with
     * the same primary language subtag. Empty lists are skipped. Returns
     * {@code null} when no entry matches so callers fall back to the plain list.
     */
    public static List<String> lines(
            Map<String, List<String>> i18n,
            String lang) {
        if (i18n == null || i18n.isEmpty() || lang == null || lang.isBlank()) {
            return null;
        }
        String wanted = lang.toLowerCase(java.util.Locale.ROOT);
        List<String> primaryMatch = null;
        for (Map.Entry<String, List<String>> e : i18n.entrySet()) {
            // Null keys and null or empty lists are skipped, so they cannot shadow a later match.
            if (e.getKey() == null || e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            String key = e.getKey().toLowerCase(java.util.Locale.ROOT);
            if (key.equals(wanted)) {
                return e.getValue();
            }
            // Only the first primary match is kept. The loop goes on because a later exact match
            // still wins.
            if (primaryMatch == null
                    && primary(key).equals(primary(wanted))) {
                primaryMatch = e.getValue();
            }
        }
        return primaryMatch;
    }

    static String lookup(Map<String, Map<String, String>> i18n,
                         String field, String lang) {
        if (i18n == null || i18n.isEmpty() || field == null || lang == null || lang.isBlank()) {
            return null;
        }
        // Exact locale first (de-DE vs de-AT), then primary-language (de-*) matches.
        String exact = nonBlank(entry(i18n, lang, true), field);
        if (exact != null) return exact;
        // Each pass reads only the first entry it matches. A field that is missing or blank there
        // is not looked for in other entries of the same language, and blank values count as
        // missing.
        return nonBlank(entry(i18n, lang, false), field);
    }

    /**
     * Find the {@code i18n} entry for {@code lang}. Matching is case-insensitive.
     *  - exact: returns only an entry whose tag equals {@code lang} (e.g. {@code de-DE} for {@code de-DE});
     *  - primary: matches by the part before the first {@code -} or {@code _}, so
     *    {@code de} matches {@code de-DE} and {@code de-AT} matches {@code de-DE}.
     */
    private static Map<String, String> entry(
            Map<String, Map<String, String>> i18n, String lang, boolean exact) {
        String wanted = lang.toLowerCase(java.util.Locale.ROOT);
        String primary = primary(wanted);
        for (Map.Entry<String, Map<String, String>> e : i18n.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            String key = e.getKey().toLowerCase(java.util.Locale.ROOT);
            boolean match = exact ? key.equals(wanted) : primary(key).equals(primary);
            if (match) return e.getValue();
        }
        return null;
    }

    private static String nonBlank(Map<String, String> fields,
                                   String field) {
        if (fields == null) return null;
        String value = fields.get(field);
        return (value != null && !value.isBlank()) ? value : null;
    }

    /** Primary language subtag of a BCP-47-ish tag: {@code de-DE} → {@code de}, {@code de_at} → {@code de}, {@code en} → {@code en}. */
    private static String primary(String lang) {
        int dash = lang.indexOf('-');
        if (dash < 0) dash = lang.indexOf('_');
        // The check is dash > 0, so a tag starting with a separator is kept whole. '-' is looked
        // for before '_', so "de_at-x" gives "de_at".
        return dash > 0 ? lang.substring(0, dash) : lang;
    }
}
