/*
 * Checks PluginI18n lookups: the base file is copied out, custom overrides win, and a missing key
 * returns the key itself. Inside KsLang.run, lookups follow the player's language first, then the
 * server language, then English. Outside run, the server language is used. A last test covers
 * positional {n} formatting.
 */
package com.talmevia.infohub.i18n;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.infohub.kslang.KsLang;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class PluginI18nTest {

    @TempDir
    Path dir;

    @Test
    void baseIsCopiedAndCustomOverridesWin() throws Exception {
        Path loc = Files.createDirectories(dir.resolve("localization"));
        // The custom file overrides one key. Its "_note" key is not loaded as a text, as the check
        // below shows.
        Files.writeString(loc.resolve("custom_en-US.json"), "{\"infohub.book.online\":\"Here now\",\"_note\":\"x\"}");
        PluginI18n i18n = new PluginI18n();
        i18n.load("en-US", dir);
        // Loading writes the base English file into the folder.
        assertTrue(Files.isRegularFile(loc.resolve("en-US.json")));
        assertEquals("Back", i18n.get("infohub.book.back"));
        assertEquals("Here now", i18n.get("infohub.book.online"));
        assertEquals("_note", i18n.get("_note"));
        // A missing key comes back as itself from get, but getForLanguage returns null for it.
        assertEquals("no.such.key", i18n.get("no.such.key"));
        assertNull(i18n.getForLanguage("de-DE", "no.such.key"));
    }

    @Test
    void followsThePlayerLanguageAndFallsBack() throws Exception {
        Path loc = Files.createDirectories(dir.resolve("localization"));
        Files.writeString(loc.resolve("custom_de-DE.json"), "{\"infohub.book.back\":\"Zurück\"}");
        Files.writeString(loc.resolve("custom_fr-FR.json"), "{\"infohub.book.back\":\"Retour\",\"infohub.book.online\":\"En ligne\"}");
        PluginI18n i18n = new PluginI18n();
        i18n.load("fr-FR", dir);
        // Outside run, lookups use the server language passed to load.
        assertEquals("Retour", i18n.get("infohub.book.back"));            // server language outside run
        PlayerRef de = new PlayerRef(UUID.randomUUID(), "p", "de-DE", Set.of(), Set.of(), null);
        // run makes the player's client language current for the lookups inside it.
        KsLang.run(de, () -> {
            assertEquals("Zurück", i18n.get("infohub.book.back"));
            assertEquals("En ligne", i18n.get("infohub.book.online"));    // then the server language
            assertEquals("Loading...", i18n.get("infohub.book.loading")); // then English
        });
    }

    @Test
    void formatFillsPositionalSlots() {
        // {0} may appear more than once, and each occurrence gets the same argument.
        assertEquals("Page 2 of 5, 2", PluginI18n.format("Page {0} of {1}, {0}", 2, 5));
        // Placeholders with no argument are left as written.
        assertEquals("{0} left", PluginI18n.format("{0} left"));
        assertEquals("", PluginI18n.format(null));
    }
}
