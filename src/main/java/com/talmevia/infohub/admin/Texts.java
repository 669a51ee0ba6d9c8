package com.talmevia.infohub.admin;

import com.talmevia.infohub.config.Localized;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Draft-side translation bookkeeping for the {@code i18n} convention
 * ({@link com.talmevia.infohub.config.Localized}): setting and clearing translations, removing a
 * field's translations, and reporting translations that went stale after a text change.
 *
 * <p>Pure functions over plain lang → field → value maps.
 */
public final class Texts {

  /** Where one language stands against the current text and its last-saved state. */
  public enum Status {
    /** Translation present and not stale. */
    TRANSLATED,
    /** No translation for this language yet. */
    MISSING,
    /** Translation present and unchanged, but the text changed since it was saved. */
    STALE
  }

  private Texts() { }

  /** A language's translation of one field; blank counts as absent. */
  public static String get(Map<String, Map<String, String>> i18n, String field, String lang) {
    Map<String, String> fields = entry(i18n, lang);
    String v = fields == null ? null : fields.get(field);
    // A blank translation is treated the same as an absent one.
    return v == null || v.isBlank() ? null : v;
  }

  /**
   * Sets or clears (blank {@code value}) one translation, returning a fresh map — the input is
   * never mutated.  Empty results are null, so "no translations" has one representation.
   */
  public static Map<String, Map<String, String>> set(Map<String, Map<String, String>> i18n,
      String field, String lang, String value) {
    // This returns an untouched copy. Here an empty input stays empty rather than becoming null.
    if (field == null || lang == null || lang.isBlank()) return copy(i18n);
    Map<String, Map<String, String>> out = copy(i18n);
    if (out == null) out = new LinkedHashMap<>();
    // Reuse the casing of an existing language key: languages compare case-insensitively.
    String key = keyOf(out, lang);
    Map<String, String> fields = out.get(key);
    fields = fields == null ? new LinkedHashMap<>() : new LinkedHashMap<>(fields);
    if (value == null || value.isBlank()) fields.remove(field);
    else fields.put(field, value);
    // A language left with no fields is dropped entirely.
    if (fields.isEmpty()) out.remove(key);
    else out.put(key, fields);
    return out.isEmpty() ? null : out;
  }

  /** Drops every language's entry of one field, null-normalized; the input is never mutated. */
  public static Map<String, Map<String, String>> removeField(
      Map<String, Map<String, String>> i18n, String field) {
    if (i18n == null) return null;
    Map<String, Map<String, String>> out = new LinkedHashMap<>();
    for (Map.Entry<String, Map<String, String>> e : i18n.entrySet()) {
      // Null inner maps are dropped from the result.
      if (e.getValue() == null) continue;
      Map<String, String> fields = new LinkedHashMap<>(e.getValue());
      fields.remove(field);
      if (!fields.isEmpty()) out.put(e.getKey(), fields);
    }
    return out.isEmpty() ? null : out;
  }

  /** Missing versus translated, with no stale information. */
  public static Status status(Map<String, Map<String, String>> i18n, String field, String lang) {
    return get(i18n, field, lang) == null ? Status.MISSING : Status.TRANSLATED;
  }

  /**
   * The full status against the saved state.  Stale when the plain text changed since it was saved
   * while the translation did not.  Plain texts are compared stripped, null counting as empty.
   */
  public static Status status(Map<String, Map<String, String>> i18n, String field, String lang,
      String plain, Map<String, Map<String, String>> savedI18n, String savedPlain) {
    String now = get(i18n, field, lang);
    if (now == null) return Status.MISSING;
    boolean plainChanged = !Objects.equals(norm(plain), norm(savedPlain));
    // Both sides go through get, so a blank saved translation counts as absent.
    boolean translationUnchanged = Objects.equals(now, get(savedI18n, field, lang));
    // For example, if plain changes from "Hello" to "Hi" and the translation stays "Hallo", the
    // result is STALE. If the translation was edited too, the result is TRANSLATED. " Hi " against
    // "Hi" counts as unchanged.
    return plainChanged && translationUnchanged ? Status.STALE : Status.TRANSLATED;
  }

  /** The languages whose translation of {@code field} is stale, in key order. */
  public static List<String> staleLanguages(Map<String, Map<String, String>> i18n, String field,
      String plain, Map<String, Map<String, String>> savedI18n, String savedPlain) {
    List<String> out = new ArrayList<>();
    if (i18n == null) return out;
    // Blank translations report MISSING, so they are never listed as stale.
    for (String lang : i18n.keySet()) {
      if (status(i18n, field, lang, plain, savedI18n, savedPlain) == Status.STALE) out.add(lang);
    }
    return out;
  }

  /** The text shown for a language, as resolved by {@link Localized#text}. */
  public static String shown(Map<String, Map<String, String>> i18n, String field, String plain,
      String lang, String serverLang) {
    return Localized.text(i18n, field, plain, lang, serverLang);
  }

  /** A copy with fresh inner maps; null stays null. */
  public static Map<String, Map<String, String>> copy(Map<String, Map<String, String>> i18n) {
    if (i18n == null) return null;
    Map<String, Map<String, String>> out = new LinkedHashMap<>();
    for (Map.Entry<String, Map<String, String>> e : i18n.entrySet()) {
      // Entries with null keys or null values are dropped from the copy.
      if (e.getKey() == null || e.getValue() == null) continue;
      out.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
    }
    return out;
  }

  // -- internals -----------------------------------------------------------

  private static Map<String, String> entry(Map<String, Map<String, String>> i18n, String lang) {
    if (i18n == null || lang == null) return null;
    // An exact key match wins; otherwise the first case-insensitive match in iteration order is
    // used.
    Map<String, String> exact = i18n.get(lang);
    if (exact != null) return exact;
    for (Map.Entry<String, Map<String, String>> e : i18n.entrySet()) {
      if (e.getKey() != null && e.getKey().equalsIgnoreCase(lang)) return e.getValue();
    }
    return null;
  }

  private static String keyOf(Map<String, Map<String, String>> i18n, String lang) {
    for (String k : i18n.keySet()) {
      if (k != null && k.equalsIgnoreCase(lang)) return k;
    }
    // When no key matches, the caller's casing becomes the new key.
    return lang;
  }

  private static String norm(String s) {
    return s == null ? "" : s.strip();
  }
}
