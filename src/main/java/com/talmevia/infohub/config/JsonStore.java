package com.talmevia.infohub.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Safe JSON file handling used for every Info Hub file: missing files are created
 * with defaults, corrupt files are NEVER overwritten (a backup copy is created and
 * an error is logged), saves are atomic (write to .tmp + rename), and unknown keys
 * are preserved across save/load via {@link UnknownKeyMerger}.
 */
public final class JsonStore {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    /** Pretty printing, HTML escaping disabled. */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /** Same, but explicit nulls are kept. */
    private static final Gson GSON_NULLS = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .create();

    /**
     * Stamps are to the second. Two different corrupt copies taken within one second replace each
     * other.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private JsonStore() {
    }

    /**
     * @param failed true when the file exists but could not be read or parsed; the value
     *               then holds defaults only in memory and the disk file is left
     *               untouched - callers must not write it.
     */
    public record Loaded<T>(T value, JsonElement raw, boolean created, boolean failed) {
    }

    /**
     * Loads one file: missing files are created from {@code defaults} (UTF-8), valid
     * files are parsed, corrupt files are copied to a backup and left untouched.
     */
    public static <T> Loaded<T> load(Path file, Class<T> type, Supplier<T> defaults) {
        if (!Files.exists(file)) {
            T value = defaults.get();
            // The result of the write is not checked. The defaults are returned as created even
            // when the file could not be written, and raw stays null.
            write(file, value, type, null);
            return new Loaded<>(value, null, true, false);
        }
        String content;
        try {
            content = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.severe("[InfoHub] Could not read " + file + " (" + e.getMessage()
                    + ") - running with defaults in memory, the file is left untouched");
            // A read error leaves the file in place without a backup copy, since its bytes could
            // not be read.
            return new Loaded<>(defaults.get(), null, false, true);
        }
        // Files.readString keeps a leading UTF-8 byte order mark. It is dropped here so it is not
        // handed to the parser and the file is not treated as corrupt.
        if (!content.isEmpty() && content.charAt(0) == '\uFEFF') {
            content = content.substring(1);
        }
        try {
            JsonElement raw = JsonParser.parseString(content);
            // An empty file, or one holding only null, ends up here as a null value. It then takes
            // the corrupt-file path with a backup, as does a type mismatch thrown by fromJson.
            T value = raw == null || raw.isJsonNull() ? null : GSON.fromJson(raw, type);
            if (value == null) {
                throw new IllegalStateException("file is empty");
            }
            return new Loaded<>(value, raw, false, false);
        } catch (Exception e) {
            Path backup = backupCorrupt(file);
            LOGGER.severe("[InfoHub] " + file.getFileName() + " is not valid JSON ("
                    + e.getMessage() + "). The file is kept as it is"
                    + (backup != null ? " (copy: " + backup.getFileName() + ")" : "")
                    + "; Info Hub runs with the default content for it until the file is fixed and reloaded.");
            return new Loaded<>(defaults.get(), null, false, true);
        }
    }

    /**
     * Atomically writes one file (write to .tmp, then rename). Unknown keys from
     * {@code rawTree} are merged in and preserved. Returns the tree that was written
     * (needed for the next save), or null when writing failed.
     */
    public static JsonElement write(Path file, Object value, Class<?> type, JsonElement rawTree) {
        // Any exception, including one from the merge, is logged and turned into a null return.
        // Callers treat null as "not saved".
        try {
            JsonElement typed = GSON_NULLS.toJsonTree(value);
            JsonElement merged = UnknownKeyMerger.merge(type, rawTree, typed);
            writeAtomic(file, GSON.toJson(merged));
            return merged;
        } catch (Exception e) {
            LOGGER.warning("[InfoHub] Failed to save " + file + ": " + e.getMessage());
            return null;
        }
    }

    /** Builds the merged JSON tree of a config value without writing it. */
    public static JsonElement tree(Object value, Class<?> type, JsonElement rawTree) {
        return UnknownKeyMerger.merge(type, rawTree, GSON_NULLS.toJsonTree(value));
    }

    /** Writes to a .tmp sibling, then moves it over the file (atomically where supported). */
    public static void writeAtomic(Path file, String json) throws IOException {
        Path dir = file.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
        // Example: "config.json" is written as "config.json.tmp" in the same folder. Keeping it in
        // the same folder keeps the move on one file system.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, json, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Fallback for file systems without atomic moves: the replace still happens, but not
            // as one step.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // Unlike load(), this does no BOM stripping, makes no backup, and lets parse errors
        // propagate.
        return GSON.fromJson(json, type);
    }

    /**
     * Copies a corrupt file to a same-directory backup so the content survives repeated
     * startups. Returns the existing backup when an identical copy is already present,
     * creates {@code <name>.corrupt-<timestamp>} otherwise; null when the backup itself failed.
     */
    static Path backupCorrupt(Path file) {
        try {
            byte[] bytes = Files.readAllBytes(file);
            Path dir = file.toAbsolutePath().getParent();
            String namePrefix = file.getFileName() + ".corrupt-";
            // An exact byte comparison with earlier backups means restarts with the same broken
            // file reuse one copy instead of adding another each time.
            try (Stream<Path> siblings = Files.list(dir)) {
                for (Path sibling : (Iterable<Path>) siblings::iterator) {
                    if (sibling.getFileName().toString().startsWith(namePrefix)
                            && Arrays.equals(Files.readAllBytes(sibling), bytes)) {
                        return sibling;
                    }
                }
            }
            Path backup = file.resolveSibling(namePrefix + LocalDateTime.now().format(STAMP));
            Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
            return backup;
        } catch (IOException e) {
            LOGGER.warning("[InfoHub] Could not back up " + file + ": " + e.getMessage());
            return null;
        }
    }
}
