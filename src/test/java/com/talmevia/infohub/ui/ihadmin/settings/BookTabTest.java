/*
 * Drives the admin panel the way a player would: join with ks.info.admin, open the panel by
 * command, edit the book search limits and save. The test then checks that the values reached the
 * main config.
 */
package com.talmevia.infohub.ui.ihadmin.settings;

import com.talmevia.infohub.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The admin window's book settings, edited and saved as an admin does from /ksinfoadmin panel. */
class BookTabTest {

    @TempDir
    Path dir;

    @Test
    void searchLimitsAreStored() throws Exception {
        TestServer server = new TestServer(dir);
        try {
            // bob holds only the ks.info.admin permission.
            TestServer.Client bob = server.join("bob", "ks.info.admin");
            server.command(bob, "/ksinfoadmin panel");
            // The steps must run in this order: open the book section, type the two values into
            // their inputs, then save.
            server.event(bob, "ih:nav:book", null);
            server.event(bob, "book:in:smin", "5");
            server.event(bob, "book:in:smax", "40");
            server.event(bob, "ih:save", null);
            // The save completes asynchronously, so the test polls until the minimum length reads
            // 5. maxResults is saved in the same step, so it is then checked directly.
            assertTrue(TestServer.await(() -> server.plugin.getPluginConfig().getMainConfig().globalSearch.minQueryLength == 5));
            assertEquals(40, server.plugin.getPluginConfig().getMainConfig().globalSearch.maxResults);
        } finally {
            server.stop();
        }
    }
}
