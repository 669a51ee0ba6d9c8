package com.talmevia.infohub.service;

import com.talmevia.infohub.data.PlayerInfoData;
import com.talmevia.infohub.storage.JsonFilePlayerDataStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Manages per-player InfoHub data: an in-memory cache for loaded players and
 * JSON-on-disk records. Disk writes run on a single background writer thread.
 */
public class PlayerDataService {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    /**
     * Subdirectory of the data folder holding one "<uuid>.json" record per player, as recordIds
     * reads it.
     */
    static final String TABLE_NAME = "infohub_players";

    private final JsonFilePlayerDataStorage storage;
    private final Map<UUID, PlayerInfoData> cache = new ConcurrentHashMap<>();
    /**
     * One thread serialises all writes, so two saves of the same record never overlap. As a daemon
     * thread it does not hold the JVM open.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "InfoHub-PlayerData");
        t.setDaemon(true);
        return t;
    });

    public record Loaded(PlayerInfoData data, boolean created) {}

    public PlayerDataService(Path dataFolder) {
        this.storage = new JsonFilePlayerDataStorage(dataFolder);
        this.storage.ensureTableExists(TABLE_NAME);
    }

    /**
     * Loads a player's InfoHub record into the cache and stamps identity and,
     * if unset, the first-seen time. Returns the live instance and whether a
     * new record was created.
     */
    public Loaded load(UUID playerId, String username) {
        PlayerInfoData cached = cache.get(playerId);
        if (cached != null) {
            cached.setUsername(username);
            return new Loaded(cached, false);
        }

        PlayerInfoData data = null;
        // Checked before parsing, so a record that exists but fails to load is not reported as
        // created, even though an empty one replaces it in memory.
        boolean existed = storage.exists(TABLE_NAME, playerId);
        try {
            String json = storage.loadJson(TABLE_NAME, playerId);
            if (json != null) {
                data = PlayerInfoData.fromJson(json);
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to load InfoHub data for " + playerId + ": " + e.getMessage());
        }
        boolean created = data == null && !existed;
        if (data == null) {
            data = new PlayerInfoData();
        }

        data.setUuid(playerId.toString());
        data.setUsername(username);
        // Stamping identity from the caller does not by itself count as an unsaved change.
        data.clearDirty();
        if (data.getFirstSeenAt() == 0L) {
            data.setFirstSeenAt(System.currentTimeMillis());
        }

        // If another thread cached this player meanwhile, its instance wins. Every caller then
        // shares one live object, and only the winner can report created.
        PlayerInfoData raced = cache.putIfAbsent(playerId, data);
        return new Loaded(raced != null ? raced : data, created && raced == null);
    }

    public PlayerInfoData get(UUID playerId) {
        return playerId != null ? cache.get(playerId) : null;
    }

    /** Persists the cached record if it has unsaved changes, off the caller's thread. */
    public void saveAsync(UUID playerId) {
        PlayerInfoData data = cache.get(playerId);
        if (data == null || !data.isDirty()) return;
        try {
            writer.execute(() -> save(playerId, data));
        } catch (Exception e) {
            // The executor rejects tasks after shutdown. Saving on the caller's thread then keeps
            // the change from being lost.
            save(playerId, data);
        }
    }

    private void save(UUID playerId, PlayerInfoData data) {
        if (!data.isDirty()) return;
        try {
            // Cleared before writing, so edits made during the write mark the record dirty again
            // and are saved next time. A failed write restores the flag for a retry.
            data.clearDirty();
            storage.saveJson(TABLE_NAME, playerId, data.toJson(), data.getUsername());
        } catch (Exception e) {
            data.markDirty();
            LOGGER.warning("Failed to save InfoHub data for " + playerId + ": " + e.getMessage());
        }
    }

    /** Evicts a player from the cache, saving unsaved changes in the background. */
    public void unload(UUID playerId) {
        // Removed first, so get returns null at once while the background save still holds the
        // instance.
        PlayerInfoData data = cache.remove(playerId);
        if (data == null || !data.isDirty()) return;
        try {
            writer.execute(() -> save(playerId, data));
        } catch (Exception e) {
            save(playerId, data);
        }
    }

    /** All player IDs that have a stored InfoHub record on disk. */
    public Set<UUID> recordIds() {
        Set<UUID> ids = new HashSet<>();
        Path dir = storage.getBaseDir().resolve(TABLE_NAME);
        if (Files.isDirectory(dir)) {
            try (Stream<Path> stream = Files.list(dir)) {
                stream.forEach(p -> {
                    String name = p.getFileName().toString();
                    if (!name.endsWith(".json")) return;
                    try {
                        // Strips ".json" (5 chars) and keeps only names that parse as a UUID.
                        ids.add(UUID.fromString(name.substring(0, name.length() - 5)));
                    } catch (IllegalArgumentException ignored) {
                        // not a player id file
                    }
                });
            } catch (IOException e) {
                LOGGER.warning("Failed to list player records: " + e.getMessage());
            }
        }
        return ids;
    }

    public void shutdown() {
        // Flush anything still dirty in the cache before the writer stops.
        for (Map.Entry<UUID, PlayerInfoData> e : cache.entrySet()) {
            // Runs on the caller's thread; save skips records that are not dirty.
            save(e.getKey(), e.getValue());
        }
        cache.clear();
        writer.shutdown();
        try {
            // Queued writes get up to 5 seconds before the writer is interrupted.
            if (!writer.awaitTermination(5, TimeUnit.SECONDS)) {
                writer.shutdownNow();
            }
        } catch (InterruptedException e) {
            writer.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
