package com.talmevia.infohub.service;

import com.hypixel.hytale.server.core.modules.i18n.I18nModule;

import java.util.regex.Pattern;

/**
 * Rendering of strings that name a string key in the vanilla UI language
 * instead of carrying the text itself.
 */
public final class VanillaText {

    /**
     * Needs a lowercase first segment and at least two further dot-separated segments, with no
     * spaces. "server.rules.title" matches, but "rules.title" and ordinary sentences do not.
     */
    private static final Pattern KEY = Pattern.compile("^[a-z][a-z0-9_-]*(\\.[a-zA-Z0-9_-]+){2,}$");

    private VanillaText() {
    }

    public static boolean looksLikeKey(String text) {
        return text != null && KEY.matcher(text.trim()).matches();
    }

    /** The UI translation, {@code null} when the value is not a key or cannot be resolved. */
    public static String resolve(String language, String key) {
        if (!looksLikeKey(key)) return null;
        String k = key.trim();
        try {
            I18nModule module = I18nModule.get();
            if (module == null) return null;
            String value = lookup(module, language, k);
            // A language without a value falls back to en-US.
            if (value == null && !"en-US".equals(language)) value = lookup(module, "en-US", k);
            return value;
        } catch (Throwable t) {
            return null;
        }
    }

    // Looks the key up as given, then without a leading "server." prefix; blank
    // values count as missing.
    private static String lookup(I18nModule module, String language, String key) {
        String value = module.getMessage(language, key);
        if (value == null && key.startsWith("server.")) {
            // "server.a.b" is also tried as "a.b".
            value = module.getMessage(language, key.substring("server.".length()));
        }
        return value != null && !value.isBlank() ? value : null;
    }
}
