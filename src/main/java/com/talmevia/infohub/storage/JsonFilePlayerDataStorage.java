/*
 * Persists each player record as a JSON string in its own file, with one folder per table under
 * the folder given to the constructor. A missing file loads as null, saves go through
 * JsonStore.writeAtomic, and read, write and delete failures surface as UncheckedIOException. A
 * failure to create a table folder is only logged, and shutdown has nothing to release.
 */
package com.talmevia.infohub.storage;

import com.talmevia.infohub.config.JsonStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Stores each player record as one JSON file: {@code <base>/<table>/<uuid>.json}.
 * Writes are atomic (.tmp + rename).
 */
public class JsonFilePlayerDataStorage implements PlayerDataStorage {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    private final Path baseDir;

    public JsonFilePlayerDataStorage(Path dataFolder) {
        this.baseDir = dataFolder;
    }

    /** Folder holding one sub-folder per table. */
    public Path getBaseDir() {
        return baseDir;
    }

    /**
     * The file name is the UUID's string form, so each player has exactly one file per table;
     * tableName is resolved as given.
     */
    private Path file(String tableName, UUID uuid) {
        return baseDir.resolve(tableName).resolve(uuid + ".json");
    }

    @Override
    public String loadJson(String tableName, UUID uuid) {
        Path file = file(tableName, uuid);
        // No file means no record, so callers get null rather than an empty string or an
        // exception.
        if (!Files.exists(file)) return null;
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void saveJson(String tableName, UUID uuid, String json, String playerName) {
        try {
            JsonStore.writeAtomic(file(tableName, uuid), json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void delete(String tableName, UUID uuid) {
        // deleteIfExists makes deleting an absent record a no-op instead of an error.
        try {
            Files.deleteIfExists(file(tableName, uuid));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean exists(String tableName, UUID uuid) {
        return Files.exists(file(tableName, uuid));
    }

    @Override
    public void ensureTableExists(String tableName) {
        try {
            // createDirectories also builds missing parents and does nothing when the folder
            // already exists, so repeated calls are harmless.
            Files.createDirectories(baseDir.resolve(tableName));
        } catch (IOException e) {
            // Only logged, not thrown, so startup continues and any later problem shows up when
            // that table is written.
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
