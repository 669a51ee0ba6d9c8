package com.talmevia.infohub.i18n;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talmevia.infohub.config.JsonStore;
import com.talmevia.infohub.kslang.KsLang;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The plugin's text catalogs: flat JSON maps {@code key → text} per language.
 *
 * <p>The base catalog of a language ships in the jar at {@code /localization/<lang>.json}
 * and is written to {@code <data>/localization/<lang>.json} on every load; an admin's
 * {@code <data>/localization/custom_<lang>.json} wins over it. Lookups follow the language
 * {@link KsLang#run} bound to the thread, else the loaded (server) language, and fall back
 * through the server language and English to the key itself.</p>
 */
public class PluginI18n {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");
    private static final Gson GSON = new Gson();
    private static final Type STRING_MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();
    private static final String ENGLISH = "en-US";

    private volatile String language = ENGLISH;
    private volatile Map<String, Map<String, String>> catalogs = Map.of();
    private volatile String[] available = new String[0];

    public PluginI18n() {
    }

    /** (Re)loads every supported language's catalog; {@code language} becomes the server language. */
    public void load(String language, Path dataFolder) {
        Path folder = dataFolder.resolve("localization");
        Map<String, Map<String, String>> loaded = new HashMap<>();
        for (String lang : KsLang.getSupportedLanguages().keySet()) {
            Map<String, String> catalog = new LinkedHashMap<>();
            String base = readBundled(lang);
            if (base != null) {
                putAll(catalog, parse(base, lang + ".json"));
                try {
                    JsonStore.writeAtomic(folder.resolve(lang + ".json"), base);
                } catch (IOException e) {
                    LOGGER.warning("Could not write localization " + lang + ".json: " + e.getMessage());
                }
            }
            Path custom = folder.resolve("custom_" + lang + ".json");
            if (Files.isRegularFile(custom)) {
                try {
                    putAll(catalog, parse(Files.readString(custom, StandardCharsets.UTF_8), custom.getFileName().toString()));
                } catch (IOException e) {
                    LOGGER.warning("Could not read " + custom.getFileName() + ": " + e.getMessage());
                }
            }
            if (!catalog.isEmpty()) loaded.put(lang, catalog);
        }
        this.catalogs = loaded;
        this.available = KsLang.getSupportedLanguages().keySet().toArray(new String[0]);
        this.language = language != null ? language : ENGLISH;
    }

    /** The text of {@code key} in the current language, or the key itself. */
    public String get(String key) {
        String current = KsLang.getCurrentLanguage();
        String text = find(current != null ? current : language, key);
        return text != null ? text : key;
    }

    public String get(String key, Object... args) {
        return format(get(key), args);
    }

    /** The text of {@code key} in {@code language} (with fallbacks), or null when no catalog has it. */
    public String getForLanguage(String language, String key) {
        return find(language, key);
    }

    /** Positional {@code {0}}, {@code {1}}, … substitution. */
    public static String format(String template, Object... args) {
        if (template == null) return "";
        String out = template;
        for (int i = 0; i < args.length; i++) out = out.replace("{" + i + "}", String.valueOf(args[i]));
        return out;
    }

    /** The languages the catalogs answer in (a key a language lacks falls back to English). */
    public String[] getAvailableLanguages() {
        return available.clone();
    }

    private String find(String lang, String key) {
        Map<String, Map<String, String>> all = catalogs;
        for (String l : new String[]{lang, language, ENGLISH}) {
            Map<String, String> catalog = l != null ? all.get(l) : null;
            String text = catalog != null ? catalog.get(key) : null;
            if (text != null) return text;
        }
        return null;
    }

    private static String readBundled(String lang) {
        try (InputStream in = PluginI18n.class.getResourceAsStream("/localization/" + lang + ".json")) {
            return in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            LOGGER.warning("Could not read the bundled " + lang + ".json: " + e.getMessage());
            return null;
        }
    }

    private static Map<String, String> parse(String json, String name) {
        try {
            if (!json.isEmpty() && json.charAt(0) == '\uFEFF') json = json.substring(1);
            Map<String, String> map = GSON.fromJson(json, STRING_MAP_TYPE);
            return map != null ? map : Map.of();
        } catch (Exception e) {
            LOGGER.warning("Localization " + name + " is not a valid JSON map: " + e.getMessage());
            return Map.of();
        }
    }

    /** Copies the entries, leaving out {@code _}-prefixed metadata keys and null values. */
    private static void putAll(Map<String, String> target, Map<String, String> source) {
        for (Map.Entry<String, String> e : source.entrySet()) {
            if (e.getKey() != null && !e.getKey().startsWith("_") && e.getValue() != null) {
                target.put(e.getKey(), e.getValue());
            }
        }
    }
}
