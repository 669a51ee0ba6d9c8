/*
 * Moves the InfoHub JSON config files and localization maps between the plugin data folder and the
 * web editor. Exports read each known file into a map keyed by its relative path, and fold base
 * and custom_ localization files into one map per language. Config imports pass through
 * importGuarded, which holds AdminSaveLock. Inside it, importLocked checks quickaccess imports
 * made without console rights, then writeImport applies the whitelist and writes atomically,
 * merging config.json instead of replacing it. Localization imports store only the values that
 * differ from the base file.
 */
package com.talmevia.infohub.webeditor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.admin.AdminSaveLock;
import com.talmevia.infohub.admin.TileConsole;
import com.talmevia.infohub.config.JsonStore;
import com.kyuubisoft.core.webeditor.ModConfigProvider;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Provides config export/import and localization editing for InfoHub.
 * All config files are stored as raw JSON in the plugin data folder:
 * - config.json, commands/categories.json, rules/rules.json,
 *   faq/faq.json, serverinfo/serverinfo.json, team/team.json,
 *   quickaccess/quickaccess.json, custom/pages.json
 * - localization: <lang>.json (base) + custom_<lang>.json (overrides)
 */
public class InfoHubConfigProvider implements ModConfigProvider {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");
    /**
     * Pretty-printing Gson used both to write every file and to read localization files as flat
     * maps.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Localization files are read as flat String-to-String maps; readers catch any parse failure
     * and log it.
     */
    private static final Type STRING_MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();
    // Languages accepted by importLocalization
    private static final Set<String> LANGUAGES = Set.of(
            "en-US", "de-DE", "fr-FR", "es-ES", "pt-BR", "ru-RU", "pl-PL", "tr-TR", "it-IT");

    /**
     * Whitelist checked by writeImport, with forward-slash paths, so backslashes must be turned
     * into slashes before lookup. exportConfigs lists the same paths on its own, so a new file
     * must be added in both places.
     */
    private static final Set<String> CONFIG_FILES = Set.of(
            "config.json",
            "commands/categories.json",
            "rules/rules.json",
            "faq/faq.json",
            "serverinfo/serverinfo.json",
            "team/team.json",
            "quickaccess/quickaccess.json",
            "custom/pages.json"
    );

    /**
     * The data folder is looked up through this plugin on every call and is never cached here.
     */
    private final InfoHubPlugin plugin;

    public InfoHubConfigProvider(InfoHubPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getModId() {
        return "infohub";
    }

    @Override
    public Map<String, JsonElement> exportConfigs() {
        // Insertion order follows the read order below; a missing or unparsable file is simply
        // absent from the map, never mapped to null.
        Map<String, JsonElement> result = new LinkedHashMap<>();
        Path dataFolder = plugin.getPluginConfig().getDataFolder();

        readJsonFile(dataFolder.resolve("config.json"), "config.json", result);
        readJsonFile(dataFolder.resolve("commands").resolve("categories.json"), "commands/categories.json", result);
        readJsonFile(dataFolder.resolve("rules").resolve("rules.json"), "rules/rules.json", result);
        readJsonFile(dataFolder.resolve("faq").resolve("faq.json"), "faq/faq.json", result);
        readJsonFile(dataFolder.resolve("serverinfo").resolve("serverinfo.json"), "serverinfo/serverinfo.json", result);
        readJsonFile(dataFolder.resolve("team").resolve("team.json"), "team/team.json", result);
        readJsonFile(dataFolder.resolve("quickaccess").resolve("quickaccess.json"), "quickaccess/quickaccess.json", result);
        readJsonFile(dataFolder.resolve("custom").resolve("pages.json"), "custom/pages.json", result);

        return result;
    }

    @Override
    public Map<String, Map<String, String>> exportLocalization() {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        Path locFolder = plugin.getPluginConfig().getDataFolder().resolve("localization");

        // With no localization folder, the result is an empty map.
        if (!Files.isDirectory(locFolder)) {
            return result;
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(locFolder, "*.json")) {
            List<Path> files = new ArrayList<>();
            stream.forEach(files::add);
            // base files first, so the custom_<lang>.json overrides win whatever the listing order
            files.sort(Comparator.comparing(f -> f.getFileName().toString().startsWith("custom_")));
            for (Path file : files) {
                String fileName = file.getFileName().toString();
                // Example files are not exported as live languages
                if (fileName.endsWith(".example")) {
                    continue;
                }
                String lang;

                if (fileName.startsWith("custom_")) {
                    // custom_<lang>.json → merge into base translations
                    lang = fileName.substring("custom_".length(), fileName.length() - ".json".length());
                } else {
                    // For example "en-US.json" gives "en-US".
                    lang = fileName.substring(0, fileName.length() - ".json".length());
                }

                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    Map<String, String> translations = GSON.fromJson(reader, STRING_MAP_TYPE);
                    if (translations != null) {
                        // putAll overwrites per key: a custom value replaces the base value, and a
                        // key found only in the base keeps its base value.
                        result.computeIfAbsent(lang, k -> new LinkedHashMap<>()).putAll(translations);
                    }
                } catch (Exception e) {
                    // A broken file is skipped and the other files still export; a broken custom
                    // file leaves that language with its base values.
                    LOGGER.warning("Failed to read localization " + fileName + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            // A failed listing returns whatever was gathered before the failure.
            LOGGER.warning("Failed to list localization folder: " + e.getMessage());
        }

        return result;
    }

    @Override
    public void importConfig(String fileName, JsonElement data) {
        // Entry point for the plain ModConfigProvider contract: imports without console rights.
        // The rights-aware subclass routes the editor through importGuarded() with its rights.
        for (String note : importGuarded(fileName, data, false, "?")) {
            // The plain contract returns nothing, so guard notes are only logged; with mayConsole
            // false, a quickaccess import is always checked.
            LOGGER.warning("Web editor import: " + fileName + ": " + note);
        }
    }

    /**
     * Shared import gate — runs the import under {@link AdminSaveLock}.
     *
     * <p>Without {@code mayConsole}, a quickaccess import is passed through
     * {@link TileConsole#guardImport} against the file on disk before it is written.
     */
    protected List<String> importGuarded(String fileName, JsonElement data, boolean mayConsole,
                                         String actor) {
        // Runs the whole read-check-write sequence inside AdminSaveLock.call and returns the notes
        // from importLocked.
        return AdminSaveLock.call(() -> importLocked(fileName, data, mayConsole, actor));
    }

    private List<String> importLocked(String fileName, JsonElement data, boolean mayConsole,
                                      String actor) {
        // Backslashes become slashes so "quickaccess\\quickaccess.json" also matches; null becomes
        // "", which matches no known file.
        String name = fileName != null ? fileName.replace('\\', '/') : "";
        // Only a quickaccess object imported without console rights is checked; anything else goes
        // straight to writeImport, which rejects data that is not an object.
        if (!mayConsole && "quickaccess/quickaccess.json".equals(name)
                && data != null && data.isJsonObject()) {
            Path target = plugin.getPluginConfig().getDataFolder().resolve(name);
            JsonObject existing = null;
            // When no file exists, existing stays null and guardImport receives null as the
            // previous state.
            if (Files.exists(target)) {
                try (Reader reader = Files.newBufferedReader(target, StandardCharsets.UTF_8)) {
                    JsonElement tree = JsonParser.parseReader(reader);
                    // Valid JSON that is not an object counts as unreadable, just like a parse
                    // error.
                    existing = tree != null && tree.isJsonObject() ? tree.getAsJsonObject() : null;
                } catch (Exception e) {
                    existing = null;
                }
                // An existing file that cannot be read is not treated as "no file on disk":
                // its console tiles cannot be checked, so the whole save is refused.
                if (existing == null) {
                    LOGGER.warning("Web editor import of " + name + " by " + actor
                            + " refused: the file on disk is not readable, its console tiles cannot be kept");
                    return List.of("not imported: the file on disk is not valid JSON (console "
                            + "tiles could not be checked)");
                }
            }
            // The guarded tree from guardImport is written, not the submitted data.
            TileConsole.Guarded guarded = TileConsole.guardImport(data.getAsJsonObject(), existing);
            writeImport(fileName, guarded.file());
            if (!guarded.notes().isEmpty()) {
                LOGGER.warning("Web editor import of " + name + " by " + actor + ": "
                        + String.join("; ", guarded.notes()));
            }
            return guarded.notes();
        }
        writeImport(fileName, data);
        // An empty list means the import produced no notes.
        return List.of();
    }

    private void writeImport(String fileName, JsonElement data) {
        // Only whitelisted files are written, so a name like "..\\..\\etc\\passwd" never reaches
        // the filesystem.
        String name = fileName != null ? fileName.replace('\\', '/') : "";
        // Rejected when the name is not whitelisted, or the data is null or not a JSON object;
        // nothing is written.
        if (!CONFIG_FILES.contains(name) || data == null || !data.isJsonObject()) {
            LOGGER.warning("Web editor import rejected for '" + fileName
                    + "' (unknown file or not a JSON object)");
            return;
        }

        Path dataFolder = plugin.getPluginConfig().getDataFolder();
        Path targetFile = dataFolder.resolve(name).normalize();
        // belt & braces: even a future whitelist slip cannot write outside the data folder
        if (!targetFile.startsWith(dataFolder)) {
            // Returns without writing or logging when the normalized path leaves the data folder.
            return;
        }
        try {
            // config.json is merged key by key; every other whitelisted file is replaced as a
            // whole.
            if ("config.json".equals(name)) {
                mergeConfigJson(targetFile, data.getAsJsonObject());
            } else {
                // atomic replace: readers never meet a half-written file
                JsonStore.writeAtomic(targetFile, GSON.toJson(data));
            }
        } catch (IOException e) {
            // Write failures are only logged, so the notes list returned by importLocked does not
            // show them.
            LOGGER.warning("Failed to write config " + fileName + ": " + e.getMessage());
        }
    }

    /** Merges editor data into the existing config.json, preserving unknown keys. */
    private void mergeConfigJson(Path targetFile, JsonObject incoming) throws IOException {
        // A missing file, a parse error or a non-object root leaves this empty, and the merge then
        // writes only the incoming keys.
        JsonObject existing = new JsonObject();
        if (Files.exists(targetFile)) {
            try (Reader reader = Files.newBufferedReader(targetFile, StandardCharsets.UTF_8)) {
                existing = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                LOGGER.fine("Could not parse existing config.json for merge: " + e.getMessage());
            }
        }

        // The merge is shallow: existing {a:1,b:{x:1}} plus incoming {b:{y:2}} gives
        // {a:1,b:{y:2}}. Gson's JsonObject keeps insertion order, so existing keys keep their
        // place and new keys are added at the end.
        JsonObject merged = new JsonObject();
        // Existing values first, incoming values override them
        for (String key : existing.keySet()) {
            merged.add(key, existing.get(key));
        }
        for (String key : incoming.keySet()) {
            merged.add(key, incoming.get(key));
        }

        JsonStore.writeAtomic(targetFile, GSON.toJson(merged));
        LOGGER.info("Merged config.json: " + incoming.keySet().size() + " keys from editor, " + existing.keySet().size() + " existing keys");
    }

    @Override
    public void importLocalization(String language, Map<String, String> translations) {
        // Codes must match exactly, so "en-us" or "en" are rejected.
        if (language == null || !LANGUAGES.contains(language) || translations == null) {
            LOGGER.warning("Web editor localization import rejected for language '" + language + "'");
            return;
        }

        Path locFolder = plugin.getPluginConfig().getDataFolder().resolve("localization");
        Path targetFile = locFolder.resolve("custom_" + language + ".json");
        Path baseFile = locFolder.resolve(language + ".json");
        try {
            // custom_<lang>.json is an override layer on top of <lang>.json. Only keys whose
            // value differs from base are kept; a value equal to base removes the override.
            // Null keys/values and keys starting with "_" are skipped.
            Map<String, String> base = readMap(baseFile);
            // Starts from the current overrides, so keys absent from this import keep their
            // override.
            Map<String, String> merged = new LinkedHashMap<>(readMap(targetFile));
            for (Map.Entry<String, String> e : translations.entrySet()) {
                if (e.getKey() == null || e.getKey().startsWith("_") || e.getValue() == null) {
                    continue;
                }
                // With base greeting "Hello", importing "Hello" drops the override and importing
                // "Hi" stores it. A key missing from the base gives null here and is always
                // stored.
                if (e.getValue().equals(base.get(e.getKey()))) {
                    merged.remove(e.getKey());     // equals the shipped base → no override needed
                } else {
                    merged.put(e.getKey(), e.getValue());
                }
            }

            // The file is written even when no overrides are left, producing "{}".
            JsonStore.writeAtomic(targetFile, GSON.toJson(merged));
        } catch (IOException e) {
            LOGGER.warning("Failed to write localization for " + language + ": " + e.getMessage());
        }
    }

    @Override
    public String reload() {
        // Returns the same message whatever the reload did.
        plugin.reload();
        return "Config reloaded";
    }

    private static Map<String, String> readMap(Path file) {
        // Non-regular or missing files give an empty mutable map.
        if (!Files.isRegularFile(file)) {
            return new LinkedHashMap<>();
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Map<String, String> map = GSON.fromJson(reader, STRING_MAP_TYPE);
            // Gson returns null for an empty file, which is turned into an empty map.
            return map != null ? map : new LinkedHashMap<>();
        } catch (Exception e) {
            LOGGER.warning("Failed to read " + file.getFileName() + ": " + e.getMessage());
            // An unreadable file counts as empty, so importLocalization then rebuilds the
            // overrides from this import alone.
            return new LinkedHashMap<>();
        }
    }

    private void readJsonFile(Path file, String key, Map<String, JsonElement> target) {
        // A missing file leaves its key out of the export.
        if (!Files.exists(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // parseReader accepts any JSON value, so a non-object file is still exported as read.
            target.put(key, JsonParser.parseReader(reader));
        } catch (Exception e) {
            LOGGER.warning("Failed to read " + key + ": " + e.getMessage());
        }
    }
}
