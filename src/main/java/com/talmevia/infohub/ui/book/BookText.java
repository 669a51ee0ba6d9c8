package com.talmevia.infohub.ui.book;

import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.i18n.PluginI18n;
import com.talmevia.infohub.kslang.KsLang;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/**
 * Locale-aware rendering for the book UI. Strings come from the shared catalogs under
 * {@code infohub.book.*} via {@link PluginI18n#get}, and are interpolated positionally
 * ({@code {0}}, {@code {1}}). Dates/numbers format with the language {@link KsLang} selected
 * for the player.
 */
public final class BookText {
    /** Catalog namespace for the book UI. */
    public static final String PREFIX = "infohub.book.";

    /** Local timezone for absolute-date conversion: epoch ms → civil time. */
    private static final ZoneId ZONE = ZoneId.systemDefault();

    private BookText() {}

    /** Catalog value for {@code fullKey}; without a catalog the key itself, or "" for a null key. */
    public static String raw(String fullKey) {
        InfoHubPlugin plugin = InfoHubPlugin.getInstance();
        PluginI18n i18n = plugin != null ? plugin.getI18n() : null;
        // Before the plugin or its catalog is available the key itself is returned, so callers get
        // visible placeholder text rather than null.
        if (i18n == null || fullKey == null) return fullKey == null ? "" : fullKey;
        return i18n.get(fullKey);
    }

    /** Localize a book key: the value of {@code infohub.book.<key>} with {@code {i}} slots filled by {@code args}. */
    public static String t(String key, Object... args) {
        return format(raw(PREFIX + key), args);
    }

    /** Positional {@code {0}}, {@code {1}}, … substitution. */
    public static String format(String template, Object... args) {
        // A null template gives "" rather than null, so callers can pass it straight into UI text.
        if (template == null) return "";
        String out = template;
        // Slots are filled in index order on the running result. A slot with no matching argument
        // stays literal, e.g. "{2}" with two args, and a null argument prints as "null".
        for (int i = 0; i < args.length; i++) out = out.replace("{" + i + "}", String.valueOf(args[i]));
        return out;
    }

    /**
     * Substitute named tokens {@code {key}} from {@code args}. Entries with a null key are skipped,
     * a null value becomes "". Null template → "".
     */
    public static String named(String template, java.util.Map<String, String> args) {
        if (template == null) return "";
        // Without args the template comes back unchanged, with its tokens still literal.
        if (args == null || args.isEmpty()) return template;
        String out = template;
        for (java.util.Map.Entry<String, String> e : args.entrySet()) {
            if (e.getKey() == null) continue;
            out = out.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
        }
        return out;
    }

    /**
     * Backend message key → localized text: the full catalog key is looked up via {@link #raw} and its
     * {@code {token}}s filled from {@code args}. Empty for a blank key.
     */
    public static String message(String fullKey, java.util.Map<String, String> args) {
        // A blank key gives "", unlike raw, which would return the key itself.
        if (fullKey == null || fullKey.isBlank()) return "";
        return named(raw(fullKey), args);
    }

    /** BCP-47 tag of the active language: KS-selected, else en-US. */
    public static String lang() {
        String lang = KsLang.getCurrentLanguage();
        return lang != null ? lang : "en-US";
    }

    /** Formatting {@link Locale} for the active language. */
    public static Locale locale() {
        return Locale.forLanguageTag(lang());
    }

    /** Locale-grouped integer, e.g. {@code n(1200)} → {@code "1,200"} (en). */
    public static String n(long value) {
        // Grouping follows the active locale, e.g. 1200 gives "1,200" for en and "1.200" for de.
        return NumberFormat.getIntegerInstance(locale()).format(value);
    }

    /** Locale SHORT absolute date from epoch ms, e.g. {@code "14.07."}. */
    public static String date(long millis) {
        return pattern("date.short", "dd.MM.", millis);
    }

    /** Locale LONG absolute date, e.g. {@code "14.07.2026"}. */
    public static String dateLong(long millis) {
        return pattern("date.long", "dd.MM.yyyy", millis);
    }

    /**
     * Friendly day label: {@code "Today"} / {@code "Yesterday"} for the last two days, else the
     * locale SHORT absolute date ({@link #date}). {@code ""} for a missing stamp.
     */
    public static String day(long millis) {
        // Zero or negative stamps count as missing.
        if (millis <= 0L) return "";
        // Both sides are calendar dates in the system zone, not 24-hour windows. A stamp from
        // 23:59 yesterday still reads "Yesterday" at 00:01.
        java.time.LocalDate d = java.time.Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate();
        java.time.LocalDate today = java.time.LocalDate.now(ZONE);
        if (d.equals(today)) return t("date.today");
        if (d.equals(today.minusDays(1))) return t("date.yesterday");
        return date(millis);
    }

    /** Format {@code millis} with the catalog {@code infohub.book.<key>} pattern (fallback on a bad pattern). */
    private static String pattern(String key, String fallback, long millis) {
        if (millis <= 0L) return "";
        try {
            // The pattern text comes from the catalog, so an invalid one must not break rendering.
            return DateTimeFormatter.ofPattern(t(key), locale())
                    .format(Instant.ofEpochMilli(millis).atZone(ZONE));
        } catch (IllegalArgumentException badPattern) {
            // The fallback is all-numeric, so Locale.ROOT does not change its output.
            return DateTimeFormatter.ofPattern(fallback, Locale.ROOT)
                    .format(Instant.ofEpochMilli(millis).atZone(ZONE));
        }
    }
}
