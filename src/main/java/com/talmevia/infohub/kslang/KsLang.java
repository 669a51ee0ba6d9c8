package com.talmevia.infohub.kslang;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.infohub.config.JsonStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Player language selection for the plugin's texts.
 *
 * <p>A player's language is resolved in this order: the server default for everyone when
 * players may not choose; else the player's own choice ({@code /kslang}); else the server
 * default; else the language the game client reports. The choices and both settings live in
 * {@code <data>/kslang.json} and are written whenever a choice changes.</p>
 *
 * <p>{@link #run} binds a player's language to the current thread, so catalog lookups made
 * while building a page follow that player.</p>
 */
public final class KsLang {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    private static final String FILE_NAME = "kslang.json";
    private static final String FALLBACK = "en-US";

    /** Supported tags → native names, in display order. */
    private static final Map<String, String> SUPPORTED;
    static {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("en-US", "English");
        m.put("de-DE", "Deutsch");
        m.put("fr-FR", "Français");
        m.put("es-ES", "Español");
        m.put("pt-BR", "Português (Brasil)");
        m.put("ru-RU", "Русский");
        m.put("pl-PL", "Polski");
        m.put("tr-TR", "Türkçe");
        m.put("it-IT", "Italiano");
        SUPPORTED = Collections.unmodifiableMap(m);
    }

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    private static final Map<UUID, String> overrides = new ConcurrentHashMap<>();
    private static volatile boolean allowChoice = true;
    private static volatile String defaultLanguage;
    private static volatile Path file;

    /** The stored form of {@code kslang.json}. */
    private static final class Saved {
        boolean allowChoice = true;
        String defaultLanguage;
        Map<String, String> players = new LinkedHashMap<>();
    }

    private KsLang() {
    }

    /** Loads the stored choices from the plugin's data folder and registers {@code /kslang}. */
    public static void init(JavaPlugin plugin, String modId, String displayName) {
        load(plugin.getDataDirectory().resolve(FILE_NAME));
        plugin.getCommandRegistry().registerCommand(new KsLangCommand());
        LOGGER.info("KsLang ready for " + displayName + " (" + modId + "), "
                + overrides.size() + " stored choice(s)");
    }

    /** Reads {@code target} (written with the defaults when missing) and makes it the store. */
    static synchronized void load(Path target) {
        file = target;
        overrides.clear();
        Saved saved = new Saved();
        if (Files.exists(target)) {
            try {
                Saved read = GSON.fromJson(Files.readString(target, StandardCharsets.UTF_8), Saved.class);
                if (read != null) saved = read;
            } catch (Exception e) {
                LOGGER.warning("KsLang: could not read " + target + ": " + e.getMessage());
            }
        }
        allowChoice = saved.allowChoice;
        defaultLanguage = normalize(saved.defaultLanguage);
        if (saved.players != null) {
            for (Map.Entry<String, String> e : saved.players.entrySet()) {
                String tag = normalize(e.getValue());
                try {
                    if (tag != null) overrides.put(UUID.fromString(e.getKey()), tag);
                } catch (IllegalArgumentException badUuid) {
                    LOGGER.warning("KsLang: skipping invalid player id " + e.getKey());
                }
            }
        }
        if (!Files.exists(target)) save();
    }

    /** Runs {@code action} with the player's language as the current language of this thread. */
    public static void run(PlayerRef playerRef, Runnable action) {
        String previous = CURRENT.get();
        CURRENT.set(getPlayerLanguage(playerRef));
        try {
            action.run();
        } finally {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    /** The language bound by the enclosing {@link #run}, or null outside of it. */
    public static String getCurrentLanguage() {
        return CURRENT.get();
    }

    /** The player's language tag; never null. */
    public static String getPlayerLanguage(PlayerRef playerRef) {
        String fixed = defaultLanguage;
        if (!allowChoice) return fixed != null ? fixed : FALLBACK;
        String chosen = playerRef != null ? overrides.get(playerRef.getUuid()) : null;
        if (chosen != null) return chosen;
        if (fixed != null) return fixed;
        String detected = playerRef != null ? normalize(playerRef.getLanguage()) : null;
        return detected != null ? detected : FALLBACK;
    }

    /** Supported tags → native display names, in display order. */
    public static Map<String, String> getSupportedLanguages() {
        return SUPPORTED;
    }

    /** Tags → native display names of every language KsLang can name. */
    public static Map<String, String> getKnownLanguages() {
        return SUPPORTED;
    }

    public static boolean isChoiceAllowed() {
        return allowChoice;
    }

    /** The server default language, or null when none is set. */
    public static String getDefaultLanguage() {
        return defaultLanguage;
    }

    /** The player's own choice, or null when they follow the automatic language. */
    public static String getPlayerOverride(UUID playerId) {
        return overrides.get(playerId);
    }

    public static void setPlayerLanguage(UUID playerId, String tag) {
        overrides.put(playerId, tag);
        save();
    }

    public static void clearPlayerLanguage(UUID playerId) {
        overrides.remove(playerId);
        save();
    }

    /** Maps a tag such as {@code de-de}, {@code de_DE} or {@code de} to a supported tag, else null. */
    static String normalize(String tag) {
        if (tag == null || tag.isBlank()) return null;
        String t = tag.trim().replace('_', '-');
        String primary = t.split("-")[0];
        String byPrimary = null;
        for (String s : SUPPORTED.keySet()) {
            if (s.equalsIgnoreCase(t)) return s;
            if (byPrimary == null && s.substring(0, 2).equalsIgnoreCase(primary)) byPrimary = s;
        }
        return byPrimary;
    }

    private static synchronized void save() {
        Path target = file;
        if (target == null) return;
        Saved saved = new Saved();
        saved.allowChoice = allowChoice;
        saved.defaultLanguage = defaultLanguage;
        for (Map.Entry<UUID, String> e : overrides.entrySet()) {
            saved.players.put(e.getKey().toString(), e.getValue());
        }
        try {
            JsonStore.writeAtomic(target, GSON.toJson(saved));
        } catch (IOException e) {
            LOGGER.warning("KsLang: could not save " + target + ": " + e.getMessage());
        }
    }
}
