/*
 * Tests InfoHubConfigProvider and RightsAwareConfigProvider against a temporary plugin folder.
 * write seeds files, the provider exports or imports, and read parses what ended up on disk. The
 * checks cover the export order, language overrides winning over base texts, a whitelist of
 * importable paths, merging of config.json, and quick-access buttons that run as console only with
 * console rights.
 */
package com.talmevia.infohub.webeditor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.kyuubisoft.core.webeditor.EditorImportRights;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.InfoHubConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The web-editor provider as Core drives it: export, whitelisted import, texts and the console-tile guard. */
class InfoHubConfigProviderTest {

    @TempDir
    Path dir;

    /**
     * The anonymous subclass returns an InfoHubConfig rooted at the temp directory, so the
     * provider reads and writes only under dir.
     */
    private InfoHubPlugin plugin() {
        InfoHubConfig config = new InfoHubConfig(dir);
        return new InfoHubPlugin(new JavaPluginInit(new PluginManifest(new JsonObject()), dir)) {
            @Override
            public InfoHubConfig getPluginConfig() {
                return config;
            }
        };
    }

    private JsonObject read(String name) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve(name))).getAsJsonObject();
    }

    /**
     * Parent folders are created first, so nested paths like "localization/custom_en-US.json" can
     * be written.
     */
    private void write(String name, String json) throws Exception {
        Files.createDirectories(dir.resolve(name).getParent());
        Files.writeString(dir.resolve(name), json);
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /**
     * A quick-access config with one button whose runAsConsole flag is true.
     */
    private static final String CONSOLE_TILE = "{\"left\":{\"categories\":[{\"title\":\"Ops\",\"buttons\":["
            + "{\"label\":\"Op\",\"command\":\"/op add x\",\"runAsConsole\":true}]}]}}";

    @Test
    void exportsConfigFilesAndTextsWithOverridesWinning() throws Exception {
        write("config.json", "{\"language\":\"en-US\"}");
        write("faq/faq.json", "{\"categories\":[]}");
        write("localization/en-US.json", "{\"a\":\"base\",\"b\":\"base\"}");
        write("localization/custom_en-US.json", "{\"a\":\"mine\"}");
        InfoHubConfigProvider p = new InfoHubConfigProvider(plugin());

        // Only files that exist are exported, in the order config.json then faq/faq.json.
        // Localization files are not part of this export.
        assertEquals(List.of("config.json", "faq/faq.json"), List.copyOf(p.exportConfigs().keySet()));
        // The custom_en-US override replaces "a", while "b" keeps its base value.
        assertEquals(Map.of("a", "mine", "b", "base"), p.exportLocalization().get("en-US"));
    }

    @Test
    void importWritesOnlyWhitelistedFilesAndMergesConfigJson() throws Exception {
        write("config.json", "{\"language\":\"en-US\",\"custom\":{\"kept\":true}}");
        InfoHubConfigProvider p = new InfoHubConfigProvider(plugin());

        // config.json is merged rather than replaced: "language" becomes "de-DE" and the unrelated
        // "custom" object is kept.
        p.importConfig("config.json", json("{\"language\":\"de-DE\"}"));
        // A backslash path is treated as faq/faq.json.
        p.importConfig("faq\\faq.json", json("{\"categories\":[]}"));
        // A path that climbs out of dir is not written, and a JSON array for rules/rules.json is
        // refused.
        p.importConfig("../escape.json", json("{}"));
        p.importConfig("rules/rules.json", JsonParser.parseString("[1]"));

        assertEquals(json("{\"language\":\"de-DE\",\"custom\":{\"kept\":true}}"), read("config.json"));
        assertEquals(json("{\"categories\":[]}"), read("faq/faq.json"));
        assertFalse(Files.exists(dir.resolve("../escape.json")));
        assertFalse(Files.exists(dir.resolve("rules/rules.json")));
        // No ".tmp" file may be left beside the written file.
        assertFalse(Files.exists(dir.resolve("faq/faq.json.tmp")));
    }

    @Test
    void textImportKeepsOnlyOverridesOfKnownLanguages() throws Exception {
        write("localization/de-DE.json", "{\"a\":\"Basis\"}");
        write("localization/custom_de-DE.json", "{\"a\":\"alt\",\"b\":\"alt\"}");
        InfoHubConfigProvider p = new InfoHubConfigProvider(plugin());

        // Traced: "a" equals its base value, so it is dropped from the overrides, although the old
        // override was "alt". "b" is not in the import and keeps "alt". "c" is added, and "_meta"
        // is discarded.
        p.importLocalization("de-DE", Map.of("a", "Basis", "c", "neu", "_meta", "x"));
        // There is no localization/xx-XX.json base file, so no override file is created for that
        // language.
        p.importLocalization("xx-XX", Map.of("a", "b"));

        assertEquals(json("{\"b\":\"alt\",\"c\":\"neu\"}"), read("localization/custom_de-DE.json"));
        assertFalse(Files.exists(dir.resolve("localization/custom_xx-XX.json")));
    }

    @Test
    void consoleTilesNeedConsoleRights() throws Exception {
        RightsAwareConfigProvider p = new RightsAwareConfigProvider(plugin());

        // Without console rights the import still writes, but with one note, and the stored button
        // has runAsConsole turned off.
        List<String> notes = p.importConfig("quickaccess/quickaccess.json", json(CONSOLE_TILE),
                new EditorImportRights(false, "web"));
        assertEquals(1, notes.size());
        assertFalse(read("quickaccess/quickaccess.json").getAsJsonObject("left").getAsJsonArray("categories")
                .get(0).getAsJsonObject().getAsJsonArray("buttons").get(0).getAsJsonObject()
                .get("runAsConsole").getAsBoolean());

        // With console rights there are no notes and the file is stored exactly as sent.
        assertEquals(List.of(), p.importConfig("quickaccess/quickaccess.json", json(CONSOLE_TILE),
                new EditorImportRights(true, "admin")));
        assertEquals(json(CONSOLE_TILE), read("quickaccess/quickaccess.json"));

        // the plain two-argument import (older Cores) has no console rights either
        p.importConfig("quickaccess/quickaccess.json", json("{\"left\":{\"categories\":[]}}"));
        // The file on disk has a console button, so an import without console rights that would
        // remove it does not overwrite the file.
        assertEquals(json(CONSOLE_TILE), read("quickaccess/quickaccess.json"));
    }

    @Test
    void unreadableQuickAccessOnDiskRefusesImportWithoutConsoleRights() throws Exception {
        // The existing quick-access file is not valid JSON.
        write("quickaccess/quickaccess.json", "{broken");
        RightsAwareConfigProvider p = new RightsAwareConfigProvider(plugin());

        List<String> notes = p.importConfig("quickaccess/quickaccess.json", json(CONSOLE_TILE),
                new EditorImportRights(false, "web"));

        // Because the file on disk cannot be read, an import without console rights is refused
        // with one note and the broken file is left byte for byte.
        assertEquals(1, notes.size());
        assertEquals("{broken", Files.readString(dir.resolve("quickaccess/quickaccess.json")));
    }
}
