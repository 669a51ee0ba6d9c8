/*
 * Keeps an editable copy of each of the eight plugin configurations for the admin panel, separate
 * from the live objects the plugin uses. loadWorkingCopy deep-copies every live config through a
 * Gson round trip, fills any missing nested objects with defaults, and records a JSON snapshot of
 * each copy. Edits made through the getters land in these copies. hasUnsavedChanges compares their
 * current JSON with the snapshots, and discardChanges copies the live configs again.
 * saveAllChanges writes every copy to its file, reloads the plugin, then reloads the copies so the
 * snapshots match what was saved. The getters load on first use.
 */
package com.talmevia.infohub.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.CommandsConfig;
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.config.TeamConfig;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Manages working copies of all configuration files for the admin panel.
 */
public class InfoHubAdminConfigService {

    private static final Logger LOGGER = Logger.getLogger("InfoHub Admin");
    /**
     * A single pretty-printing instance is used for copying, snapshots, change checks and file
     * output, so unchanged data always serializes to the same string and compares equal.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final InfoHubPlugin plugin;
    /**
     * Live configuration captured at construction; every load reads through this reference.
     */
    private final InfoHubConfig config;

    // Working copies of all configs
    private InfoHubConfig.MainConfig workingMainConfig;
    private CommandsConfig workingCommandsConfig;
    private RulesConfig workingRulesConfig;
    private FaqConfig workingFaqConfig;
    private ServerInfoConfig workingServerInfoConfig;
    private TeamConfig workingTeamConfig;
    private CustomPagesConfig workingCustomPagesConfig;
    private QuickAccessConfig workingQuickAccessConfig;

    // Snapshots for change detection
    private String snapshotMainJson;
    /**
     * Each snapshot is the JSON of its working copy right after loading. It is taken after
     * ensureNotNull, so defaults filled in there do not count as unsaved edits, but they are still
     * written on the next save.
     */
    private String snapshotCommandsJson;
    private String snapshotRulesJson;
    private String snapshotFaqJson;
    private String snapshotServerInfoJson;
    private String snapshotTeamJson;
    private String snapshotCustomPagesJson;
    private String snapshotQuickAccessJson;

    /**
     * Creates the admin config service.
     *
     * @param plugin       The plugin instance.
     */
    public InfoHubAdminConfigService(InfoHubPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getPluginConfig();
    }

    /**
     * Loads working copies of all configuration files.
     */
    public void loadWorkingCopy() {
        // Deep copy each config using JSON serialization
        workingMainConfig = deepCopy(config.getMainConfig(), InfoHubConfig.MainConfig.class);
        // Replaces all eight copies at once, so pending edits in any of them are lost. A null live
        // config stays null here and is replaced with a default in ensureNotNull.
        workingCommandsConfig = deepCopy(config.getCommandsConfig(), CommandsConfig.class);
        workingRulesConfig = deepCopy(config.getRulesConfig(), RulesConfig.class);
        workingFaqConfig = deepCopy(config.getFaqConfig(), FaqConfig.class);
        workingServerInfoConfig = deepCopy(config.getServerInfoConfig(), ServerInfoConfig.class);
        workingTeamConfig = deepCopy(config.getTeamConfig(), TeamConfig.class);
        workingCustomPagesConfig = deepCopy(config.getCustomPagesConfig(), CustomPagesConfig.class);
        workingQuickAccessConfig = deepCopy(config.getQuickAccessConfig(), QuickAccessConfig.class);

        // Ensure nested objects are initialized
        ensureNotNull();

        // Take snapshots for change detection
        takeSnapshots();
    }

    /**
     * Saves all changes to disk.
     */
    public void saveAllChanges() {
        try {
            // Paths are relative to the data folder, and missing subfolders are created by
            // saveJsonFile. Files are written one by one in this order. saveJsonFile throws on the
            // first failure, which jumps to the catch below: earlier files stay written, later
            // ones are not, and neither reload runs.
            Path dataFolder = config.getDataFolder();

            // Save main config
            saveJsonFile(dataFolder.resolve("config.json"), workingMainConfig);

            // Save commands config
            saveJsonFile(dataFolder.resolve("commands/categories.json"), workingCommandsConfig);

            // Save rules config
            saveJsonFile(dataFolder.resolve("rules/rules.json"), workingRulesConfig);

            // Save FAQ config
            saveJsonFile(dataFolder.resolve("faq/faq.json"), workingFaqConfig);

            // Save server info config
            saveJsonFile(dataFolder.resolve("serverinfo/serverinfo.json"), workingServerInfoConfig);

            // Save team config
            saveJsonFile(dataFolder.resolve("team/team.json"), workingTeamConfig);

            // Save custom pages config
            saveJsonFile(dataFolder.resolve("custom/pages.json"), workingCustomPagesConfig);

            // Save quick access config
            saveJsonFile(dataFolder.resolve("quickaccess/quickaccess.json"), workingQuickAccessConfig);

            // Reload the plugin to apply changes
            plugin.reload();

            // Reload working copy to match saved state
            loadWorkingCopy();

            // Reached only when every file was saved and both reloads finished. The copies were
            // reloaded after plugin.reload, so they and their snapshots reflect the freshly loaded
            // live config and hasUnsavedChanges is false until the next edit.
            LOGGER.info("Admin panel: All changes saved successfully");
        } catch (Exception e) {
            // Failures are logged and not rethrown. The working copies keep their edits, so
            // hasUnsavedChanges still reports them.
            LOGGER.severe("Admin panel: Failed to save changes: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Discards all unsaved changes by copying the current plugin configuration again.
     */
    public void discardChanges() {
        // Copies from the live objects rather than from disk, so it restores whatever the plugin
        // currently holds.
        loadWorkingCopy();
    }

    /**
     * Checks if there are any unsaved changes.
     *
     * @return True if changes exist.
     */
    public boolean hasUnsavedChanges() {
        // Re-serializes each copy and compares it with its snapshot, stopping at the first
        // difference. Only the resulting JSON matters, so an edit changed back to its original
        // value counts as no change. Before any load the snapshots are null and Gson renders a
        // null copy as "null", so the result is true.
        return !GSON.toJson(workingMainConfig).equals(snapshotMainJson)
            || !GSON.toJson(workingCommandsConfig).equals(snapshotCommandsJson)
            || !GSON.toJson(workingRulesConfig).equals(snapshotRulesJson)
            || !GSON.toJson(workingFaqConfig).equals(snapshotFaqJson)
            || !GSON.toJson(workingServerInfoConfig).equals(snapshotServerInfoJson)
            || !GSON.toJson(workingTeamConfig).equals(snapshotTeamJson)
            || !GSON.toJson(workingCustomPagesConfig).equals(snapshotCustomPagesJson)
            || !GSON.toJson(workingQuickAccessConfig).equals(snapshotQuickAccessJson);
    }

    // --- Getters ---

    public InfoHubConfig.MainConfig getMainConfig() {
        // After loadWorkingCopy no copy is null, so this branch runs only before the first load. A
        // load triggered here replaces all eight copies, not just this one; the other getters
        // follow the same pattern.
        if (workingMainConfig == null) {
            loadWorkingCopy();
        }
        // The working copy itself is returned, so callers edit it in place, and those edits are
        // what hasUnsavedChanges detects and saveAllChanges writes.
        return workingMainConfig;
    }

    public CommandsConfig getCommandsConfig() {
        if (workingCommandsConfig == null) {
            loadWorkingCopy();
        }
        return workingCommandsConfig;
    }

    public RulesConfig getRulesConfig() {
        if (workingRulesConfig == null) {
            loadWorkingCopy();
        }
        return workingRulesConfig;
    }

    public FaqConfig getFaqConfig() {
        if (workingFaqConfig == null) {
            loadWorkingCopy();
        }
        return workingFaqConfig;
    }

    public ServerInfoConfig getServerInfoConfig() {
        if (workingServerInfoConfig == null) {
            loadWorkingCopy();
        }
        return workingServerInfoConfig;
    }

    public TeamConfig getTeamConfig() {
        if (workingTeamConfig == null) {
            loadWorkingCopy();
        }
        return workingTeamConfig;
    }

    public CustomPagesConfig getCustomPagesConfig() {
        if (workingCustomPagesConfig == null) {
            loadWorkingCopy();
        }
        return workingCustomPagesConfig;
    }

    public QuickAccessConfig getQuickAccessConfig() {
        if (workingQuickAccessConfig == null) {
            loadWorkingCopy();
        }
        return workingQuickAccessConfig;
    }

    // --- Internal Methods ---

    private <T> T deepCopy(T original, Class<T> clazz) {
        // Round-trips through JSON so the copy shares no objects with the live config. Only what
        // Gson serializes survives; transient fields are not carried over.
        if (original == null) return null;
        String json = GSON.toJson(original);
        return GSON.fromJson(json, clazz);
    }

    private void takeSnapshots() {
        snapshotMainJson = GSON.toJson(workingMainConfig);
        snapshotCommandsJson = GSON.toJson(workingCommandsConfig);
        snapshotRulesJson = GSON.toJson(workingRulesConfig);
        snapshotFaqJson = GSON.toJson(workingFaqConfig);
        snapshotServerInfoJson = GSON.toJson(workingServerInfoConfig);
        snapshotTeamJson = GSON.toJson(workingTeamConfig);
        snapshotCustomPagesJson = GSON.toJson(workingCustomPagesConfig);
        snapshotQuickAccessJson = GSON.toJson(workingQuickAccessConfig);
    }

    private void ensureNotNull() {
        // A whole missing config gets createDefault, while a single missing section gets a plain
        // constructor instance. Each level is checked separately, so a config missing one section
        // keeps its other values.
        if (workingMainConfig == null) workingMainConfig = InfoHubConfig.MainConfig.createDefault();
        if (workingMainConfig.command == null) workingMainConfig.command = new InfoHubConfig.CommandConfig();
        if (workingMainConfig.joinMessage == null) workingMainConfig.joinMessage = new InfoHubConfig.JoinMessageConfig();
        if (workingMainConfig.infoItem == null) workingMainConfig.infoItem = new InfoHubConfig.InfoItemConfig();
        if (workingMainConfig.globalSearch == null) workingMainConfig.globalSearch = new InfoHubConfig.GlobalSearchConfig();
        // Checked after its parent is ensured, so the dereference cannot fail.
        if (workingMainConfig.globalSearch.searchIn == null) workingMainConfig.globalSearch.searchIn = new InfoHubConfig.SearchInConfig();
        if (workingMainConfig.display == null) workingMainConfig.display = new InfoHubConfig.DisplayConfig();
        if (workingMainConfig.permissions == null) workingMainConfig.permissions = new InfoHubConfig.PermissionsConfig();
        if (workingMainConfig.sections == null) workingMainConfig.sections = new HashMap<>();

        if (workingCommandsConfig == null) workingCommandsConfig = CommandsConfig.createDefault();
        if (workingCommandsConfig.settings == null) workingCommandsConfig.settings = new CommandsConfig.SettingsConfig();
        if (workingCommandsConfig.execution == null) workingCommandsConfig.execution = new CommandsConfig.ExecutionConfig();
        if (workingCommandsConfig.categories == null) workingCommandsConfig.categories = new ArrayList<>();
        if (workingCommandsConfig.pluginMappings == null) workingCommandsConfig.pluginMappings = new HashMap<>();
        if (workingCommandsConfig.customCommands == null) workingCommandsConfig.customCommands = new ArrayList<>();

        if (workingRulesConfig == null) workingRulesConfig = RulesConfig.createDefault();
        if (workingRulesConfig.settings == null) workingRulesConfig.settings = new RulesConfig.SettingsConfig();
        if (workingRulesConfig.categories == null) workingRulesConfig.categories = new ArrayList<>();

        if (workingFaqConfig == null) workingFaqConfig = FaqConfig.createDefault();
        if (workingFaqConfig.settings == null) workingFaqConfig.settings = new FaqConfig.SettingsConfig();
        if (workingFaqConfig.categories == null) workingFaqConfig.categories = new ArrayList<>();

        if (workingServerInfoConfig == null) workingServerInfoConfig = ServerInfoConfig.createDefault();
        if (workingServerInfoConfig.server == null) workingServerInfoConfig.server = new ServerInfoConfig.ServerConfig();
        if (workingServerInfoConfig.stats == null) workingServerInfoConfig.stats = new ServerInfoConfig.StatsConfig();
        if (workingServerInfoConfig.links == null) workingServerInfoConfig.links = new ArrayList<>();
        if (workingServerInfoConfig.announcements == null) workingServerInfoConfig.announcements = new ArrayList<>();

        if (workingTeamConfig == null) workingTeamConfig = TeamConfig.createDefault();
        if (workingTeamConfig.settings == null) workingTeamConfig.settings = new TeamConfig.SettingsConfig();
        if (workingTeamConfig.ranks == null) workingTeamConfig.ranks = new ArrayList<>();
        if (workingTeamConfig.members == null) workingTeamConfig.members = new ArrayList<>();

        if (workingCustomPagesConfig == null) workingCustomPagesConfig = CustomPagesConfig.createDefault();
        if (workingCustomPagesConfig.pages == null) workingCustomPagesConfig.pages = new ArrayList<>();

        if (workingQuickAccessConfig == null) workingQuickAccessConfig = QuickAccessConfig.createDefault();
        // A new sidebar gets its list set directly; the check after the block covers a sidebar
        // that was loaded without one.
        if (workingQuickAccessConfig.left == null) {
            workingQuickAccessConfig.left = new QuickAccessConfig.QuickAccessSidebarConfig();
            workingQuickAccessConfig.left.categories = new ArrayList<>();
        }
        if (workingQuickAccessConfig.left.categories == null) workingQuickAccessConfig.left.categories = new ArrayList<>();
        if (workingQuickAccessConfig.right == null) {
            workingQuickAccessConfig.right = new QuickAccessConfig.QuickAccessSidebarConfig();
            workingQuickAccessConfig.right.categories = new ArrayList<>();
        }
        if (workingQuickAccessConfig.right.categories == null) workingQuickAccessConfig.right.categories = new ArrayList<>();
    }

    /**
     * Creates any missing parent folders, then writes pretty-printed UTF-8 JSON, replacing any
     * existing content. The try-with-resources closes the writer even if serialization fails.
     */
    private void saveJsonFile(Path filePath, Object data) {
        try {
            Files.createDirectories(filePath.getParent());
            try (Writer writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            LOGGER.severe("Failed to save " + filePath + ": " + e.getMessage());
            // Rethrown as unchecked so saveAllChanges stops at the first failed file instead of
            // writing the rest.
            throw new RuntimeException("Failed to save " + filePath, e);
        }
    }
}
