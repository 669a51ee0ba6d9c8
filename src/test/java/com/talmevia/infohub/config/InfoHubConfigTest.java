/*
 * Exercises InfoHubConfig loading and saving in a temporary folder. It covers default creation,
 * corrupt files that are backed up and refused on save, unknown JSON keys kept across a save, and
 * a one-time schema upgrade. NewsMigration's id and date repair and Localized's language fallback
 * are checked as well. Most tests write raw JSON first, call load, and then check both the
 * in-memory config and the text written back to disk.
 */
package com.talmevia.infohub.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class InfoHubConfigTest {

    @TempDir
    Path dir;

    /**
     * Parses the raw file so the tests can see keys that the config classes do not model.
     */
    private JsonObject json(String rel) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve(rel))).getAsJsonObject();
    }

    @Test
    void missingFilesAreWrittenFromDefaults() {
        InfoHubConfig config = new InfoHubConfig(dir);
        config.load();
        // With no files present, nothing fails and each file is written from its default.
        assertTrue(config.getFailedFiles().isEmpty());
        assertTrue(Files.isRegularFile(dir.resolve(InfoHubConfig.RULES_FILE)));
        assertEquals("en-US", config.getLanguage());
        assertEquals(InfoHubConfig.SCHEMA_VERSION, config.getMainConfig().schemaVersion);
    }

    @Test
    void corruptFileIsBackedUpAndNeverOverwritten() throws Exception {
        Files.createDirectories(dir.resolve("faq"));
        Files.writeString(dir.resolve(InfoHubConfig.FAQ_FILE), "{ broken");
        InfoHubConfig config = new InfoHubConfig(dir);
        config.load();

        // The failed set holds the file's relative path, and defaults stand in for it in memory.
        assertEquals(java.util.Set.of(InfoHubConfig.FAQ_FILE), config.getFailedFiles());
        assertNotNull(config.getFaqConfig(), "defaults are used in memory");
        // saveFile refuses a file that failed to load and returns false, so the broken text stays.
        assertFalse(config.saveFile(InfoHubConfig.FAQ_FILE, config.getFaqConfig()));
        assertEquals("{ broken", Files.readString(dir.resolve(InfoHubConfig.FAQ_FILE)));
        try (var files = Files.list(dir.resolve("faq"))) {
            // Load also leaves a copy named faq.json.corrupt- plus a suffix beside the original.
            assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("faq.json.corrupt-")));
        }
    }

    @Test
    void unknownKeysSurviveASave() throws Exception {
        // Current schema, with an unknown top-level object and an unknown key inside banner.
        Files.writeString(dir.resolve(InfoHubConfig.MAIN_FILE),
                "{\"schemaVersion\":3,\"language\":\"de-DE\",\"extra\":{\"keep\":1},\"banner\":{\"enabled\":false,\"tint\":\"x\"}}");
        InfoHubConfig config = new InfoHubConfig(dir);
        config.load();
        assertEquals("de-DE", config.getLanguage());
        config.getMainConfig().banner.enabled = true;
        assertTrue(config.saveFile(InfoHubConfig.MAIN_FILE, config.getMainConfig()));

        JsonObject saved = json(InfoHubConfig.MAIN_FILE);
        // Unknown keys survive at the top level and inside a known section, while the edited field
        // takes its new value.
        assertEquals(1, saved.getAsJsonObject("extra").get("keep").getAsInt());
        assertEquals("x", saved.getAsJsonObject("banner").get("tint").getAsString());
        assertTrue(saved.getAsJsonObject("banner").get("enabled").getAsBoolean());
    }

    @Test
    void oldSchemaIsUpgradedOnce() throws Exception {
        // No schemaVersion, so the file counts as old and is upgraded on load.
        Files.writeString(dir.resolve(InfoHubConfig.MAIN_FILE), "{\"banner\":{\"enabled\":false}}");
        Files.createDirectories(dir.resolve("localization"));
        // An old custom localization key is moved into the main config's per-language display
        // texts.
        Files.writeString(dir.resolve("localization/custom_de-DE.json"), "{\"infohub.hub_title\":\"Infobuch\"}");
        InfoHubConfig config = new InfoHubConfig(dir);
        config.load();

        JsonObject saved = json(InfoHubConfig.MAIN_FILE);
        assertEquals(InfoHubConfig.SCHEMA_VERSION, saved.get("schemaVersion").getAsInt());
        // The upgrade turns the banner on even though the old file had it off.
        assertTrue(saved.getAsJsonObject("banner").get("enabled").getAsBoolean());
        assertEquals("Infobuch", config.getMainConfig().display.i18n.get("de-DE").get("hubTitle"));

        // Once upgraded, the banner choice is the admin's again.
        config.getMainConfig().banner.enabled = false;
        config.saveFile(InfoHubConfig.MAIN_FILE, config.getMainConfig());
        // After the reload, the saved false holds, so the upgrade does not run a second time.
        config.reload();
        assertFalse(config.getMainConfig().banner.enabled);
    }

    @Test
    void newsGetUniqueIdsAndDatesOnce() {
        List<ServerInfoConfig.Announcement> news = new ArrayList<>();
        // A duplicate, a padded id, one containing a colon, and a missing one.
        for (String id : new String[]{"a", "a", " b ", "x:y", null}) {
            ServerInfoConfig.Announcement n = new ServerInfoConfig.Announcement();
            n.id = id;
            news.add(n);
        }
        LocalDate today = LocalDate.of(2026, 12, 10);
        // True means something was changed.
        assertTrue(NewsMigration.ensureIdsAndDates(news, today));
        assertEquals("a", news.get(0).id);
        // The second "a" gets a new id, so the first keeps its own.
        assertNotEquals("a", news.get(1).id);
        // Surrounding spaces are trimmed.
        assertEquals("b", news.get(2).id);
        // An id containing ":" is replaced with a generated one starting with "news-".
        assertTrue(news.get(3).id.startsWith("news-"));
        assertEquals(5, news.stream().map(n -> n.id).distinct().count());
        // Each announcement without a date gets the day passed in.
        assertTrue(news.stream().allMatch(n -> "2026-12-10".equals(n.date)));
        // A second pass finds nothing to fix and returns false.
        assertFalse(NewsMigration.ensureIdsAndDates(news, today));
    }

    @Test
    void localizedTextFallsBackByTagThenServerLanguageThenPlain() {
        Map<String, Map<String, String>> i18n = Map.of(
                "de-DE", Map.of("title", "Regeln"), "fr-FR", Map.of("title", " "));
        // "de-AT" has no entry, so the "de-DE" entry that shares its language is used.
        assertEquals("Regeln", Localized.text(i18n, "title", "Rules", "de-AT", "en-US"));
        // "es-ES" has no match, so the server language "de-DE" supplies the text.
        assertEquals("Regeln", Localized.text(i18n, "title", "Rules", "es-ES", "de-DE"));
        // A blank value counts as missing. The server language has no entry either, so the plain
        // text is used.
        assertEquals("Rules", Localized.text(i18n, "title", "Rules", "fr-FR", "en-US"));
        // A bare "de" tag finds the "de-DE" lines.
        assertEquals(List.of("Hallo"), Localized.lines(Map.of("de-DE", List.of("Hallo")), "de"));
    }
}
