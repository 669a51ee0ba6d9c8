/*
 * Starts a server and checks what Info Hub registers with KyuubiSoft Core: a mod-menu entry that
 * opens the admin page, NPC page openers for the book, and a reload handler that re-reads config
 * files from disk. After the server stops, the menu entry must be gone.
 */
package com.talmevia.infohub.webeditor;

import com.kyuubisoft.core.api.CoreAPI;
import com.kyuubisoft.core.registry.ModMenuRegistry;
import com.talmevia.infohub.TestServer;
import com.talmevia.infohub.ui.InfoBookPage;
import com.talmevia.infohub.ui.InfoHubAdminPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** What Info Hub registers with KyuubiSoft Core at start, used as Core uses it. */
class CoreIntegrationsTest {

    @TempDir
    Path dir;

    @Test
    void coreHoldsMenuEntryNpcOpenersAndReloadHandler() throws Exception {
        TestServer server = new TestServer(dir);
        try {
            TestServer.Client bob = server.join("bob", "ks.info.admin", "ks.info.user.use");
            // The menu entry's opener is called with the player, its ref, the entity reference and
            // that reference's store, and must leave the admin page open.
            ModMenuRegistry.entry("infohub").opener().open(bob.player, bob.ref, bob.ref.getReference(), bob.ref.getReference().getStore());
            assertInstanceOf(InfoHubAdminPage.class, bob.page());
            // The "showcase_infobook" NPC opener must open the info book page. "showcase_infohub"
            // only has to be registered.
            CoreAPI.npcPageOpener("showcase_infobook").open(bob.player, bob.ref, bob.ref.getReference(), bob.ref.getReference().getStore());
            assertInstanceOf(InfoBookPage.class, bob.page());
            assertNotNull(CoreAPI.npcPageOpener("showcase_infohub"));

            Path rules = dir.resolve("rules/rules.json");
            // The rules file is edited directly on disk, so only the reload handler can bring
            // "Edited on disk" into the book service.
            Files.writeString(rules, Files.readString(rules).replace("Be respectful", "Edited on disk"));
            ModMenuRegistry.ReloadHandler handler = ModMenuRegistry.reloadHandlers().stream()
                    .filter(h -> h.modId().equals("infohub")).findFirst().orElseThrow();
            // handler() returns a supplier, and get() runs the reload synchronously before the
            // next assertion.
            handler.handler().get();
            assertEquals("Edited on disk",
                    server.plugin.getBookService().rules(bob.ref).categories().get(0).rules().get(0).title());
        } finally {
            server.stop();
        }
        // Stopping the server removes the "infohub" menu entry from Core.
        assertNull(ModMenuRegistry.entry("infohub"));
    }
}
