/*
 * Runs the plugin's join flow through a TestServer built on a fresh temporary data folder per
 * test. Before each test the main config is set so the join line has no delay, the info item comes
 * one second after joining, and the hub opens on a first join. Each test joins players with the
 * user permission and polls the fake client with TestServer.await, checking chat, the open page,
 * hotbar slot 8 and the values the page set.
 */
package com.talmevia.infohub;

import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.ui.InfoBookPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The join flow as players meet it: join lines, the info item, the book or rules check on a first join. */
class JoinFlowTest {

    @TempDir
    java.nio.file.Path dir;

    private TestServer server;
    private InfoHubConfig.MainConfig main;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer(dir);
        main = server.plugin.getPluginConfig().getMainConfig();
        main.joinMessage.delaySeconds = 0;
        main.joinMessage.message = List.of("&6Hi {player}, welcome to {server}!");
        main.infoItem.giveDelaySeconds = 1;
        main.onboarding.openHubOnFirstJoin = true;
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void firstJoinGetsLinesItemAndBookSecondJoinNoBook() throws Exception {
        TestServer.Client alice = server.join("alice", "ks.info.user.use");
        // The expected line fills {player} with the joining name and expects {server} to resolve
        // to My Server.
        assertTrue(TestServer.await(() -> alice.chat.contains("Hi alice, welcome to My Server!")));
        assertTrue(TestServer.await(() -> alice.page() instanceof InfoBookPage));
        // The item comes after the one-second give delay, so slot 8 is polled rather than read at
        // once.
        assertTrue(TestServer.await(() -> alice.player.getInventory().getHotbar().getItemStack((short) 8) != null));
        assertEquals("InfoHub_Book", alice.player.getInventory().getHotbar().getItemStack((short) 8).getItemId());
        // NotEquals TRUE passes whether the rules window was never set visible or was set false.
        assertNotEquals(Boolean.TRUE, alice.set.get("#CfWin.Visible"));

        server.leave(alice);
        // The same name yields the same UUID in TestServer.join, so the plugin sees a returning
        // player.
        TestServer.Client again = server.join("alice", "ks.info.user.use");
        assertTrue(TestServer.await(() -> again.chat.contains("Hi alice, welcome to My Server!")));
        Thread.sleep(2000); // past the delay the book would open after
        assertNull(again.page());
    }

    @Test
    void requiredAcknowledgementOpensTheRulesCheck() throws Exception {
        // Changed on the same config object before erin joins.
        main.rules.requireAcknowledgement = true;
        TestServer.Client erin = server.join("erin", "ks.info.user.use");
        assertTrue(TestServer.await(() -> Boolean.TRUE.equals(erin.set.get("#CfWin.Visible"))));
    }
}
