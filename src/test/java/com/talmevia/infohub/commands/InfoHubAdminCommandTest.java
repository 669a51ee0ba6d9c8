/*
 * Starts a TestServer in a temporary folder, joins a player holding ks.info.admin, and runs the
 * reload command twice. The first reload must pick up a rules title edited on disk and serve it
 * through the book service. The second must name the FAQ file that no longer parses and leave its
 * text as it was.
 */
package com.talmevia.infohub.commands;

import com.talmevia.infohub.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** /ksinfoadmin reload typed by an admin: files edited on disk go live, broken ones are named and kept. */
class InfoHubAdminCommandTest {

    @TempDir
    Path dir;

    @Test
    void reloadTakesEditsAndNamesBrokenFiles() throws Exception {
        TestServer server = new TestServer(dir);
        try {
            TestServer.Client bob = server.join("bob", "ks.info.admin");
            Path rules = dir.resolve("rules/rules.json");
            // Edits the rules file straight on disk, as an admin would outside the game.
            Files.writeString(rules, Files.readString(rules).replace("Be respectful", "Edited"));
            server.command(bob, "/ksinfoadmin reload");
            assertTrue(bob.chat.contains("Info Hub reloaded."));
            assertEquals("Edited", server.plugin.getBookService().rules(bob.ref).categories().get(0).rules().get(0).title());

            Path faq = dir.resolve("faq/faq.json");
            // The file is left as truncated JSON so the reload cannot parse it.
            Files.writeString(faq, "{\"broken\":");
            // Clearing chat makes the next check see only the second reload's output.
            bob.chat.clear();
            server.command(bob, "/ksinfoadmin reload");
            assertTrue(bob.chat.contains("These files are not valid JSON and were left untouched: faq/faq.json"), bob.chat.toString());
            assertEquals("{\"broken\":", Files.readString(faq));
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            server.stop();
        }
    }
}
