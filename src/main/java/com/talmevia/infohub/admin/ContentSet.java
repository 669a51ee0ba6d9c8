package com.talmevia.infohub.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.talmevia.infohub.config.CommandsConfig;
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.config.TeamConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;

/**
 * One complete set of the InfoHub JSON files, read from disk or assembled
 * from a draft, in a single pass: every file is hashed for the save protocol,
 * parsed once into its raw JsonElement tree (for three-way merges), and bound
 * to its typed POJO (for validation and rendering).
 *
 * Loaded POJOs come from Gson, whose deserialization bypasses field
 * initializers — every field the hub relies on is therefore defaulted by
 * {@link #normalize()} right after parsing.
 *
 * Pure data and wiring: no messages, players or plugin state.
 */
public final class ContentSet {

    // === Types ===

    public enum FileState {
        /** Parsed and bound to its POJO. */
        OK,
        /** File absent on disk; the POJO holds the defaults it would be saved with. */
        MISSING,
        /** Present but unreadable, not valid JSON or an empty document; the POJO holds the defaults. */
        BROKEN
    }

    /**
     * Per-file read state for the save protocol. {@code hash} is the SHA-256 of
     * the exact file bytes (empty for missing or unreadable files), {@code raw}
     * the parsed tree (null unless OK), {@code error} the failure message (BROKEN only).
     */
    public record FileInfo(FileState state, String hash, JsonElement raw, String error) {
        /**
         * Shared instance. Its empty hash equals that of an unreadable file, so the two differ
         * only by state.
         */
        static final FileInfo MISSING = new FileInfo(FileState.MISSING, "", null, null);
    }

    // === Constants ===

    /** serializeNulls + disableHtmlEscaping, so written files never lose null
     *  fields (key = null) and never mangle &lt;/&gt;. */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    // === State ===

    private final EnumMap<FileId, Object> values = new EnumMap<>(FileId.class);
    private final EnumMap<FileId, FileInfo> infos = new EnumMap<>(FileId.class);

    /**
     * Only the factories create instances, and each fills every FileId.
     */
    private ContentSet() {}

    // === Loading ===

    /**
     * Reads all files from the data folder in one pass.
     */
    public static ContentSet load(Path dataFolder) {
        ContentSet set = new ContentSet();
        // Every FileId gets both a value and an info entry, so the accessors never meet a missing
        // key.
        for (FileId f : FileId.values()) {
            set.read(dataFolder.resolve(f.path()), f);
        }
        // Runs only after every file is read, because main and server info are normalized together
        // and need both POJOs.
        set.normalize();
        return set;
    }

    /**
     * An in-memory set built from the given values (any subset; missing files
     * get their defaults) used to open a draft without touching disk.
     */
    public static ContentSet of(Map<FileId, Object> values) {
        ContentSet set = new ContentSet();
        for (FileId f : FileId.values()) {
            // A null map is treated as empty, so every file falls back to its default.
            Object v = values != null ? values.get(f) : null;
            // Deep copy so draft editing can never alias the caller's objects.
            set.values.put(f, deepCopy(v != null ? v : f.newDefault(), f.type()));
            // Marked OK but with an empty hash and no raw tree, since nothing here came from disk.
            set.infos.put(f, new FileInfo(FileState.OK, "", null, null));
        }
        set.normalize();
        return set;
    }

    private void read(Path file, FileId f) {
        if (!Files.isRegularFile(file)) {
            // The default goes through the same Gson round trip as loaded content.
            values.put(f, deepCopy(f.newDefault(), f.type()));
            infos.put(f, FileInfo.MISSING);
            return;
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            // Unreadable right now: treat like a broken file, but without a hash.
            values.put(f, deepCopy(f.newDefault(), f.type()));
            // Unlike a parse failure, this BROKEN state has an empty hash, the same value a
            // missing file carries.
            infos.put(f, new FileInfo(FileState.BROKEN, "", null, "read: " + e.getMessage()));
            return;
        }

        // Hashed before the BOM is stripped, so the hash always matches the exact bytes on disk,
        // and a file that later fails to parse still carries it.
        String hash = sha256(bytes);
        // A UTF-8 BOM would make a healthy file parse as broken; strip it.
        String content = new String(bytes, StandardCharsets.UTF_8);
        if (!content.isEmpty() && content.charAt(0) == '\uFEFF') {
            content = content.substring(1);
        }
        try {
            com.google.gson.JsonElement raw = JsonParser.parseString(content);
            // An empty or whitespace-only document parses to JsonNull, as does a bare null
            // literal. Both skip binding and end up BROKEN as "file is empty" instead of loading
            // as null.
            Object value = (raw == null || raw.isJsonNull()) ? null : GSON.fromJson(raw, f.type());
            if (value == null) {
                throw new IllegalStateException("file is empty");
            }
            values.put(f, value);
            infos.put(f, new FileInfo(FileState.OK, hash, raw, null));
        } catch (RuntimeException e) {
            values.put(f, deepCopy(f.newDefault(), f.type()));
            // Uses String.valueOf because exception messages may be null.
            infos.put(f, new FileInfo(FileState.BROKEN, hash, null, String.valueOf(e.getMessage())));
        }
    }

    // === Accessors ===

    public InfoHubConfig.MainConfig main() { return (InfoHubConfig.MainConfig) values.get(FileId.MAIN); }
    public CommandsConfig commands() { return (CommandsConfig) values.get(FileId.COMMANDS); }
    public RulesConfig rules() { return (RulesConfig) values.get(FileId.RULES); }
    public FaqConfig faq() { return (FaqConfig) values.get(FileId.FAQ); }
    public ServerInfoConfig serverInfo() { return (ServerInfoConfig) values.get(FileId.SERVERINFO); }
    public TeamConfig team() { return (TeamConfig) values.get(FileId.TEAM); }
    public QuickAccessConfig quickAccess() { return (QuickAccessConfig) values.get(FileId.QUICKACCESS); }
    public CustomPagesConfig pages() { return (CustomPagesConfig) values.get(FileId.PAGES); }

    public Object get(FileId f) { return values.get(f); }
    public FileInfo info(FileId f) { return infos.get(f); }
    public FileState state(FileId f) { return infos.get(f).state(); }

    /** An independent deep copy. */
    public ContentSet copy() {
        ContentSet c = new ContentSet();
        for (FileId f : FileId.values()) {
            c.values.put(f, deepCopy(values.get(f), f.type()));
            c.infos.put(f, infos.get(f)); // FileInfo is immutable
        }
        return c;
    }

    // === Mutation (draft editing) ===

    /**
     * Replaces one file's POJO. {@link #normalize()} applies cheap structural
     * fixups (null slots in ordered lists, missing settings blocks), so the
     * content is fully defaulted after the edit.
     */
    void put(FileId f, Object value) {
        // Stores a copy, so later changes to the caller's object do not reach this set. Normalize
        // runs over every file, which is harmless since it is idempotent.
        values.put(f, deepCopy(value, f.type()));
        normalize();
    }

    /**
     * Like {@link #put(FileId, Object)} but also replaces the file's read info.
     */
    void put(FileId f, Object value, FileInfo info) {
        values.put(f, deepCopy(value, f.type()));
        infos.put(f, info);
        normalize();
    }

    /** The file's current state as a raw JSON tree (merge base/target input). */
    com.google.gson.JsonElement tree(FileId f) {
        // Built from the normalized POJO, not the file's raw tree. Null fields therefore appear as
        // JSON nulls, and defaulted fields are included.
        return GSON.toJsonTree(values.get(f), f.type());
    }

    /** True if the two sets hold identical content for the file. */
    boolean sameContent(FileId f, ContentSet other) {
        // Uses structural JsonElement equality, so distinct POJOs with the same field values
        // compare equal.
        return tree(f).equals(other.tree(f));
    }

    // === Helpers ===

    /** Deep copy through GSON; null in, null out. */
    @SuppressWarnings("unchecked")
    static <T> T deepCopy(Object value, Class<T> type) {
        if (value == null) return null;
        // The round trip goes through a tree. Fields Gson skips, such as transient ones, are not
        // carried over.
        return GSON.fromJson(GSON.toJsonTree(value, type), type);
    }

    static String sha256(byte[] bytes) {
        try {
            // Lowercase hex: 64 characters for the 32-byte digest.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every JRE is required to provide SHA-256.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /**
     * Defaults every field the hub code relies on and drops null list slots.
     * Idempotent; never touches user-authored semantics.
     */
    private void normalize() {
        InfoHubConfig.MainConfig main = main();
        ServerInfoConfig si = serverInfo();
        // Skipped unless both files have a value.
        if (main != null && si != null) {
            InfoHubConfig.normalize(main, si);
        }
        if (main != null && main.bookLinks != null) {
            // Null slots from hand-written files are dropped at load.
            main.bookLinks.removeIf(Objects::isNull);
        }

        CommandsConfig cmd = commands();
        if (cmd != null) {
            if (cmd.settings == null) cmd.settings = new CommandsConfig.SettingsConfig();
            if (cmd.execution == null) cmd.execution = new CommandsConfig.ExecutionConfig();
            if (cmd.categories == null) cmd.categories = new ArrayList<>();
            cmd.categories.removeIf(Objects::isNull);
            if (cmd.pluginMappings == null) cmd.pluginMappings = new HashMap<>();
            if (cmd.uncategorized == null) cmd.uncategorized = new CommandsConfig.UncategorizedConfig();
            if (cmd.customCommands == null) cmd.customCommands = new ArrayList<>();
            cmd.customCommands.removeIf(Objects::isNull);
        }

        RulesConfig rules = rules();
        if (rules != null) {
            if (rules.settings == null) rules.settings = new RulesConfig.SettingsConfig();
            if (rules.categories == null) rules.categories = new ArrayList<>();
            rules.categories.removeIf(Objects::isNull);
            // Safe to dereference: the list is non-null and its null slots are gone.
            for (RulesConfig.RuleCategory c : rules.categories) {
                if (c.rules == null) c.rules = new ArrayList<>();
                c.rules.removeIf(Objects::isNull);
            }
        }

        FaqConfig faq = faq();
        if (faq != null) {
            if (faq.settings == null) faq.settings = new FaqConfig.SettingsConfig();
            if (faq.categories == null) faq.categories = new ArrayList<>();
            faq.categories.removeIf(Objects::isNull);
            for (FaqConfig.FaqCategory c : faq.categories) {
                if (c.questions == null) c.questions = new ArrayList<>();
                c.questions.removeIf(Objects::isNull);
            }
        }

        if (si != null) {
            si.links.removeIf(Objects::isNull);
            si.announcements.removeIf(Objects::isNull);
            if (si.stats.customStats == null) si.stats.customStats = new ArrayList<>();
            si.stats.customStats.removeIf(Objects::isNull);
        }

        TeamConfig team = team();
        if (team != null) {
            if (team.settings == null) team.settings = new TeamConfig.SettingsConfig();
            if (team.ranks == null) team.ranks = new ArrayList<>();
            team.ranks.removeIf(Objects::isNull);
            if (team.members == null) team.members = new ArrayList<>();
            team.members.removeIf(Objects::isNull);
        }

        QuickAccessConfig qa = quickAccess();
        if (qa != null) {
            for (QuickAccessConfig.QuickAccessSidebarConfig side :
                    new QuickAccessConfig.QuickAccessSidebarConfig[]{qa.left, qa.right}) {
                if (side == null) continue;
                if (side.categories == null) side.categories = new ArrayList<>();
                side.categories.removeIf(Objects::isNull);
                for (QuickAccessConfig.QuickAccessCategory c : side.categories) {
                    if (c.buttons == null) c.buttons = new ArrayList<>();
                    c.buttons.removeIf(Objects::isNull);
                }
            }
        }

        CustomPagesConfig pages = pages();
        if (pages != null) {
            if (pages.pages == null) pages.pages = new ArrayList<>();
            pages.pages.removeIf(Objects::isNull);
            for (CustomPagesConfig.CustomPage p : pages.pages) {
                if (p.entries == null) p.entries = new ArrayList<>();
                p.entries.removeIf(Objects::isNull);
                if (p.gridItems == null) p.gridItems = new ArrayList<>();
                p.gridItems.removeIf(Objects::isNull);
                if (p.commandAliases == null) p.commandAliases = new ArrayList<>();
                // A page without a type is shown as a text page.
                if (p.type == null) p.type = CustomPagesConfig.PageType.TEXT;
            }
        }
    }
}
