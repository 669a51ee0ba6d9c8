/*
 * Covers KsLang's static language state. The order is the player's stored choice, then the server
 * default, then the client language mapped to a supported tag, with an allowChoice switch that
 * forces the default on everyone. Choices are written to the loaded file and read back on the next
 * load. run sets a current language that nests and is restored even when the body throws.
 */
package com.talmevia.infohub.kslang;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class KsLangTest {

    @TempDir
    Path dir;

    /** Leave the shared static state at its defaults (players may choose, no server default). */
    @AfterEach
    void reset() {
        // No test writes reset.json, so this load sees no file.
        KsLang.load(dir.resolve("reset.json"));
    }

    private static PlayerRef player(String clientLanguage) {
        return new PlayerRef(UUID.randomUUID(), "p", clientLanguage, Set.of(), Set.of(), null);
    }

    @Test
    void resolvesChoiceThenDefaultThenClient() throws Exception {
        Path file = dir.resolve("kslang.json");
        // The file does not exist yet, so there is no default and no stored choice.
        KsLang.load(file);
        PlayerRef p = player("fr");
        // A bare "fr" is mapped to "fr-FR".
        assertEquals("fr-FR", KsLang.getPlayerLanguage(p));               // client, by primary subtag
        // A client language that maps to nothing falls back to "en-US".
        assertEquals("en-US", KsLang.getPlayerLanguage(player("xx-YY"))); // unknown client language
        KsLang.setPlayerLanguage(p.getUuid(), "it-IT");
        assertEquals("it-IT", KsLang.getPlayerLanguage(p));

        // Reloading the same file still finds the choice, so setPlayerLanguage saved it there.
        KsLang.load(file);                                                // the choice survives a restart
        assertEquals("it-IT", KsLang.getPlayerOverride(p.getUuid()));

        // The rewritten file sets a default and keeps this player's choice.
        Files.writeString(file, "{\"allowChoice\":true,\"defaultLanguage\":\"pl-PL\",\"players\":{\""
                + p.getUuid() + "\":\"it-IT\"}}");
        KsLang.load(file);
        assertEquals("it-IT", KsLang.getPlayerLanguage(p));
        // With no choice stored, the default beats the client's "fr-FR".
        assertEquals("pl-PL", KsLang.getPlayerLanguage(player("fr-FR")));
        KsLang.clearPlayerLanguage(p.getUuid());
        // With the choice cleared, the default applies again.
        assertEquals("pl-PL", KsLang.getPlayerLanguage(p));

        // allowChoice false makes the default win even over a stored choice.
        Files.writeString(file, "{\"allowChoice\":false,\"defaultLanguage\":\"ru-RU\",\"players\":{\""
                + p.getUuid() + "\":\"it-IT\"}}");
        KsLang.load(file);
        assertFalse(KsLang.isChoiceAllowed());
        assertEquals("ru-RU", KsLang.getPlayerLanguage(p));               // forced for everyone
    }

    @Test
    void runNestsAndRestoresEvenOnException() {
        KsLang.load(dir.resolve("kslang.json"));
        PlayerRef de = player("de-DE");
        PlayerRef tr = player("tr-TR");
        // Outside any run there is no current language.
        assertNull(KsLang.getCurrentLanguage());
        KsLang.run(de, () -> {
            assertEquals("de-DE", KsLang.getCurrentLanguage());
            // The inner run throws, and the exception still reaches the caller.
            assertThrows(IllegalStateException.class, () -> KsLang.run(tr, () -> {
                assertEquals("tr-TR", KsLang.getCurrentLanguage());
                throw new IllegalStateException();
            }));
            // The outer player's language is back after the inner run failed.
            assertEquals("de-DE", KsLang.getCurrentLanguage());
        });
        // Once the outermost run ends, the current language is null again.
        assertNull(KsLang.getCurrentLanguage());
    }
}
