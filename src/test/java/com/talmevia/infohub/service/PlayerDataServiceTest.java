/*
 * Checks that a player record created by PlayerDataService survives into a second service opened
 * on the same directory. The first service creates the record, the test changes its flags, seen
 * news and rules acknowledgement, then saves and shuts down. The second service must list the same
 * id and load every value back unchanged.
 */
package com.talmevia.infohub.service;

import com.talmevia.infohub.data.PlayerInfoData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class PlayerDataServiceTest {

    @TempDir
    Path dir;

    @Test
    void recordSurvivesRestart() {
        UUID id = UUID.randomUUID();
        PlayerDataService first = new PlayerDataService(dir);
        // On an empty directory, load has no file for this id, so it reports created as true.
        PlayerDataService.Loaded loaded = first.load(id, "alice");
        assertTrue(loaded.created());
        PlayerInfoData data = loaded.data();
        long firstSeen = data.getFirstSeenAt();
        data.setReceivedInfoBook(true);
        data.setOnboarded(true);
        data.markNewsSeen(List.of("news-1"), Set.of("news-1"));
        data.acknowledgeRules("h1", 42L);
        // The file check below runs right after shutdown, so the test relies on shutdown finishing
        // this asynchronous save before it returns.
        first.saveAsync(id);
        first.shutdown();

        // Each record is stored as "<uuid>.json" under the infohub_players folder.
        assertTrue(Files.isRegularFile(dir.resolve("infohub_players").resolve(id + ".json")));
        PlayerDataService second = new PlayerDataService(dir);
        assertEquals(Set.of(id), second.recordIds());
        PlayerDataService.Loaded again = second.load(id, "alice");
        // The record now exists on disk, so load reports created as false and keeps the saved
        // first-seen time instead of a new one.
        assertFalse(again.created());
        PlayerInfoData back = again.data();
        assertEquals("alice", back.getUsername());
        assertEquals(firstSeen, back.getFirstSeenAt());
        assertTrue(back.hasReceivedInfoBook());
        assertTrue(back.isOnboarded());
        assertTrue(back.hasSeenNews("news-1"));
        assertEquals("h1", back.getRulesAckHash());
        second.shutdown();
    }
}
