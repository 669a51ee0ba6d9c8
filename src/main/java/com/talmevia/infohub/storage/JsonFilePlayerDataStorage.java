package com.talmevia.infohub.storage;

import com.talmevia.infohub.config.JsonStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Stores each player record as one JSON file: {@code <base>/<table>/<uuid>.json}.
 * Writes are atomic (.tmp + rename) and serialized per player, so two writers of the
 * same record never share the .tmp file.
 */
public class JsonFilePlayerDataStorage implements PlayerDataStorage {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    private final Path baseDir;
    private final Map<UUID, Object> locks = new ConcurrentHashMap<>();

    public JsonFilePlayerDataStorage(Path dataFolder) {
        this.baseDir = dataFolder;
    }

    /** Folder holding one sub-folder per table. */
    public Path getBaseDir() {
        return baseDir;
    }

    private Path file(String tableName, UUID uuid) {
        return baseDir.resolve(tableName).resolve(uuid + ".json");
    }

    private Object lock(UUID uuid) {
        return locks.computeIfAbsent(uuid, k -> new Object());
    }

    @Override
    public String loadJson(String tableName, UUID uuid) {
        Path file = file(tableName, uuid);
        synchronized (lock(uuid)) {
            if (!Files.exists(file)) return null;
            try {
                return Files.readString(file, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public void saveJson(String tableName, UUID uuid, String json, String playerName) {
        synchronized (lock(uuid)) {
            try {
                JsonStore.writeAtomic(file(tableName, uuid), json);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public void delete(String tableName, UUID uuid) {
        synchronized (lock(uuid)) {
            try {
                Files.deleteIfExists(file(tableName, uuid));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public boolean exists(String tableName, UUID uuid) {
        return Files.exists(file(tableName, uuid));
    }

    @Override
    public void ensureTableExists(String tableName) {
        try {
            Files.createDirectories(baseDir.resolve(tableName));
        } catch (IOException e) {
            LOGGER.warning("Failed to create player data folder " + tableName + ": " + e.getMessage());
        }
    }

    @Override
    public void shutdown() {
        // nothing held open
    }

    @Override
    public String getTypeName() {
        return "json";
    }
}
