/*
 * Loads the Info Hub's eight JSON configuration files from a data folder into typed objects, fills
 * in null sub-objects, applies one-time upgrades, and writes changed files back. load() reads
 * every file through JsonStore, records which files could not be parsed, patches the results in
 * memory, publishes them through volatile fields, and only then saves the files it marked dirty.
 * The raw JSON tree of each file is kept so a later saveFile() can merge unknown keys back in. A
 * file that failed to parse is never written until a later load reads it cleanly.
 */
package com.talmevia.infohub.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Loads and holds all configuration files.
 *
 * <p>Every file is its own POJO ({@link JsonStore}); unknown keys are preserved on
 * save, missing files are created with defaults, and corrupt files are backed up and
 * left untouched on disk.
 */
public class InfoHubConfig {

    /**
     * Same logger name as JsonStore's, so messages from both classes end up in one log.
     */
    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    /** Schema version this build writes. Files with an older version get migrated once. */
    public static final int SCHEMA_VERSION = 3;

    /**
     * Each name is a path relative to the data folder; it is also the key in rawTrees and
     * failedFiles and a case label in configFor() and typeFor(), so a new file must be added in
     * all three places.
     */
    public static final String MAIN_FILE = "config.json";
    public static final String COMMANDS_FILE = "commands/categories.json";
    public static final String RULES_FILE = "rules/rules.json";
    public static final String FAQ_FILE = "faq/faq.json";
    public static final String SERVERINFO_FILE = "serverinfo/serverinfo.json";
    public static final String TEAM_FILE = "team/team.json";
    public static final String QUICKACCESS_FILE = "quickaccess/quickaccess.json";
    public static final String CUSTOM_PAGES_FILE = "custom/pages.json";

    /** Languages that may carry the legacy "infohub.hub_title" key in custom_<lang>.json. */
    private static final String[] LEGACY_TITLE_LANGUAGES = {
            "en-US", "de-DE", "fr-FR", "es-ES", "pt-BR", "ru-RU", "pl-PL", "tr-TR", "it-IT"};

    private final Path dataFolder;

    /**
     * Volatile because load() swaps in whole new objects while the getters read without the lock;
     * readers see either the old set or the new one per field.
     */
    private volatile MainConfig mainConfig;
    private volatile CommandsConfig commandsConfig;
    private volatile RulesConfig rulesConfig;
    private volatile FaqConfig faqConfig;
    private volatile ServerInfoConfig serverInfoConfig;
    private volatile TeamConfig teamConfig;
    private volatile QuickAccessConfig quickAccessConfig;
    private volatile CustomPagesConfig customPagesConfig;

    /** Parsed JSON trees from the last load/save, kept so unknown keys survive saving. */
    private final Map<String, JsonElement> rawTrees = new ConcurrentHashMap<>();
    /** Files whose on-disk content is not valid JSON; they are never overwritten. */
    private final Set<String> failedFiles = ConcurrentHashMap.newKeySet();
    /**
     * Wall-clock milliseconds of the last load, set after the new objects are published but before
     * dirty files are written.
     */
    private volatile long loadedAt;

    public InfoHubConfig(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    public synchronized void load() {
        try {
            // The folder list matches the directories of the file constants, plus localization,
            // which migrateLegacyHubTitle() reads.
            for (String dir : new String[]{"commands", "rules", "faq", "serverinfo", "team",
                    "quickaccess", "localization", "custom"}) {
                Files.createDirectories(dataFolder.resolve(dir));
            }
        } catch (Exception e) {
            // Loading goes on anyway; writing a missing file then fails inside JsonStore and the
            // defaults stay in memory only.
            LOGGER.severe("[InfoHub] Could not create the data folders: " + e.getMessage());
        }

        // Cleared first so the set reflects only this load: a file repaired on disk since the last
        // load becomes writable again.
        failedFiles.clear();
        MainConfig main = loadFile(MAIN_FILE, MainConfig.class, MainConfig::createDefault);
        CommandsConfig commands = loadFile(COMMANDS_FILE, CommandsConfig.class, CommandsConfig::createDefault);
        RulesConfig rules = loadFile(RULES_FILE, RulesConfig.class, RulesConfig::createDefault);
        FaqConfig faq = loadFile(FAQ_FILE, FaqConfig.class, FaqConfig::createDefault);
        ServerInfoConfig serverInfo = loadFile(SERVERINFO_FILE, ServerInfoConfig.class, ServerInfoConfig::createDefault);
        TeamConfig team = loadFile(TEAM_FILE, TeamConfig.class, TeamConfig::createDefault);
        QuickAccessConfig quickAccess = loadFile(QUICKACCESS_FILE, QuickAccessConfig.class, QuickAccessConfig::createDefault);
        CustomPagesConfig customPages = loadFile(CUSTOM_PAGES_FILE, CustomPagesConfig.class, CustomPagesConfig::createDefault);

        // Must run before the fixes below, which read serverInfo.announcements and main.display
        // without null checks.
        normalize(main, serverInfo);

        // Files changed by the in-memory fixes below are written back after loading.
        Set<String> dirty = new HashSet<>();
        // When the helper reports that it changed the list, the server info file is queued for
        // rewriting.
        if (NewsMigration.ensureIdsAndDates(serverInfo.announcements, LocalDate.now())) {
            dirty.add(SERVERINFO_FILE);
        }
        if (quickAccess.ensureDefaults()) {
            dirty.add(QUICKACCESS_FILE);
        }

        // Worked case: a main file written before schemas has no schemaVersion key, so the int
        // stays 0 and 0 < 3 triggers the upgrade. A freshly created file already carries 3. A
        // corrupt main file is skipped explicitly, though its defaults also carry 3.
        boolean upgrade = main.schemaVersion < SCHEMA_VERSION && !failedFiles.contains(MAIN_FILE);
        if (upgrade) {
            LOGGER.info("[InfoHub] Upgrading the config files to schema " + SCHEMA_VERSION
                    + " (adds the new optional settings, unknown keys are kept)");
            // Runs before schemaVersion is raised, so it happens only on the load that performs
            // the upgrade.
            migrateLegacyHubTitle(main);
            // Upgraded installs get the banner explicitly enabled.
            main.banner.enabled = true;
            main.schemaVersion = SCHEMA_VERSION;
            dirty.add(MAIN_FILE);
            // The upgrade rewrites these two files as well, so they are saved in the current
            // format even when nothing in them changed.
            dirty.add(SERVERINFO_FILE);
            dirty.add(QUICKACCESS_FILE);
        }

        // Publishing has to come before the save loop, because configFor() reads these fields
        // rather than the local variables.
        this.mainConfig = main;
        this.commandsConfig = commands;
        this.rulesConfig = rules;
        this.faqConfig = faq;
        this.serverInfoConfig = serverInfo;
        this.teamConfig = team;
        this.quickAccessConfig = quickAccess;
        this.customPagesConfig = customPages;
        this.loadedAt = System.currentTimeMillis();

        for (String file : dirty) {
            // A file that failed to parse keeps its content on disk even when a fix above marked
            // it dirty; saveFile() would refuse it anyway.
            if (!failedFiles.contains(file)) {
                saveFile(file, configFor(file));
            }
        }

        if (failedFiles.isEmpty()) {
            LOGGER.info("InfoHub configuration loaded successfully");
        } else {
            LOGGER.severe("[InfoHub] Loaded with defaults for: " + String.join(", ", failedFiles));
        }
    }

    /**
     * Goes through the synchronized load(), so two concurrent reloads run one after the other.
     */
    public void reload() {
        load();
    }

    /**
     * Keeps rawTrees in step with what is on disk. A failed file drops its tree so an older tree
     * is not merged into a later save. A freshly created file has no raw tree, so its next save
     * merges against nothing.
     */
    private <T> T loadFile(String name, Class<T> type, Supplier<T> defaults) {
        JsonStore.Loaded<T> loaded = JsonStore.load(dataFolder.resolve(name), type, defaults);
        if (loaded.failed()) {
            failedFiles.add(name);
            rawTrees.remove(name);
        } else if (loaded.raw() != null) {
            rawTrees.put(name, loaded.raw());
        } else {
            rawTrees.remove(name);
        }
        return loaded.value();
    }

    /**
     * Persist one config file under its data-folder-relative path (e.g. {@link #MAIN_FILE}).
     * Unknown JSON keys are preserved. Files that failed to load are never written.
     */
    public synchronized boolean saveFile(String name, Object value) {
        // Names outside the known constants have no type and are rejected with false.
        Class<?> type = typeFor(name);
        if (type == null || value == null) {
            return false;
        }
        // Callers that edited the in-memory defaults of a broken file get false here rather than
        // overwriting the user's file.
        if (failedFiles.contains(name)) {
            LOGGER.warning("[InfoHub] Not writing " + name
                    + ": the file on disk is not valid JSON (fix it, then reload)");
            return false;
        }
        // The previous tree supplies the unknown keys to keep. A null result means the write
        // failed, and the old tree stays in place.
        JsonElement written = JsonStore.write(dataFolder.resolve(name), value, type, rawTrees.get(name));
        if (written == null) {
            return false;
        }
        // The merged tree becomes the base for the next save of this file, so unknown keys keep
        // surviving repeated saves.
        rawTrees.put(name, written);
        failedFiles.remove(name);
        return true;
    }

    /** Files whose on-disk content is not valid JSON and is left untouched. */
    public Set<String> getFailedFiles() {
        // Returns an immutable snapshot, so callers cannot change the live set and do not see
        // later loads.
        return Set.copyOf(failedFiles);
    }

    public long getLoadedAt() {
        return loadedAt;
    }

    /**
     * Returns the object currently published for a file name, or null for an unknown name. The
     * save loop in load() relies on it returning the freshly assigned fields.
     */
    private Object configFor(String name) {
        return switch (name) {
            case MAIN_FILE -> mainConfig;
            case COMMANDS_FILE -> commandsConfig;
            case RULES_FILE -> rulesConfig;
            case FAQ_FILE -> faqConfig;
            case SERVERINFO_FILE -> serverInfoConfig;
            case TEAM_FILE -> teamConfig;
            case QUICKACCESS_FILE -> quickAccessConfig;
            case CUSTOM_PAGES_FILE -> customPagesConfig;
            default -> null;
        };
    }

    /**
     * Must list the same names as configFor(). The class returned here is what JsonStore uses to
     * tell known keys from unknown ones when merging.
     */
    private static Class<?> typeFor(String name) {
        return switch (name) {
            case MAIN_FILE -> MainConfig.class;
            case COMMANDS_FILE -> CommandsConfig.class;
            case RULES_FILE -> RulesConfig.class;
            case FAQ_FILE -> FaqConfig.class;
            case SERVERINFO_FILE -> ServerInfoConfig.class;
            case TEAM_FILE -> TeamConfig.class;
            case QUICKACCESS_FILE -> QuickAccessConfig.class;
            case CUSTOM_PAGES_FILE -> CustomPagesConfig.class;
            default -> null;
        };
    }

    /**
     * Makes sure lists and option objects are never null after GSON deserialization
     * (a JSON {@code null} overrides the field initializers).
     */
    public static void normalize(MainConfig main, ServerInfoConfig serverInfo) {
        // Only null fields are replaced; values that are present, even odd ones, are kept.
        if (main.command == null) main.command = new CommandConfig();
        if (main.joinMessage == null) main.joinMessage = new JoinMessageConfig();
        if (main.infoItem == null) main.infoItem = new InfoItemConfig();
        if (main.globalSearch == null) main.globalSearch = new GlobalSearchConfig();
        // Checked after globalSearch so the nested object exists before its own field is read.
        if (main.globalSearch.searchIn == null) main.globalSearch.searchIn = new SearchInConfig();
        // Missing sections become an empty map, not the default section set.
        if (main.sections == null) main.sections = new HashMap<>();
        if (main.display == null) main.display = new DisplayConfig();
        if (main.permissions == null) main.permissions = new PermissionsConfig();
        if (main.banner == null) main.banner = new BannerConfig();
        if (main.rules == null) main.rules = new RulesOptions();
        if (main.onboarding == null) main.onboarding = new OnboardingOptions();
        if (main.news == null) main.news = new NewsOptions();
        // An explicit JSON null here gives an empty list, so the default book links are not
        // restored.
        if (main.bookLinks == null) main.bookLinks = new ArrayList<>();

        if (serverInfo.server == null) serverInfo.server = new ServerInfoConfig.ServerConfig();
        if (serverInfo.stats == null) serverInfo.stats = new ServerInfoConfig.StatsConfig();
        if (serverInfo.links == null) serverInfo.links = new ArrayList<>();
        if (serverInfo.announcements == null) serverInfo.announcements = new ArrayList<>();
    }

    /**
     * Upgrade step: copies a non-blank legacy {@code infohub.hub_title} from
     * {@code localization/custom_<lang>.json} to {@code display.i18n.<lang>.hubTitle},
     * unless a title is already set there.
     */
    private void migrateLegacyHubTitle(MainConfig main) {
        // main.display is non-null here because normalize() ran earlier in load().
        Path loc = dataFolder.resolve("localization");
        for (String lang : LEGACY_TITLE_LANGUAGES) {
            Path file = loc.resolve("custom_" + lang + ".json");
            // Each language file is optional; missing ones are simply skipped.
            if (!Files.isRegularFile(file)) continue;
            try {
                JsonElement tree = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                if (!tree.isJsonObject()) continue;
                JsonObject obj = tree.getAsJsonObject();

                JsonElement title = obj.get("infohub.hub_title");
                // Worked case: custom_de-DE.json containing {"infohub.hub_title": "Hub"} gives
                // display.i18n["de-DE"]["hubTitle"] = "Hub". A blank string, an object, or a
                // missing key leaves i18n unchanged.
                if (title == null || !title.isJsonPrimitive() || title.getAsString().isBlank()) continue;

                // i18n is optional and not filled by normalize(), so it is created on first use,
                // with insertion-ordered maps.
                if (main.display.i18n == null) main.display.i18n = new LinkedHashMap<>();
                main.display.i18n.computeIfAbsent(lang, k -> new LinkedHashMap<>())
                        .putIfAbsent("hubTitle", title.getAsString());
            } catch (Exception e) {
                // A failure in one language file is logged at a low level, and the loop continues
                // with the next language.
                LOGGER.fine("Legacy hub title of " + file.getFileName() + " not migrated: " + e.getMessage());
            }
        }
    }

    public Path getDataFolder() { return dataFolder; }
    public MainConfig getMainConfig() { return mainConfig; }
    public CommandsConfig getCommandsConfig() { return commandsConfig; }
    public RulesConfig getRulesConfig() { return rulesConfig; }
    public FaqConfig getFaqConfig() { return faqConfig; }
    public ServerInfoConfig getServerInfoConfig() { return serverInfoConfig; }
    public TeamConfig getTeamConfig() { return teamConfig; }
    public QuickAccessConfig getQuickAccessConfig() { return quickAccessConfig; }
    public CustomPagesConfig getCustomPagesConfig() { return customPagesConfig; }

    /**
     * Falls back to "en-US" both before the first load and when the file holds an explicit null
     * language.
     */
    public String getLanguage() {
        return mainConfig != null && mainConfig.language != null ? mainConfig.language : "en-US";
    }

    /**
     * Changes the in-memory value only; it reaches disk after saveFile(MAIN_FILE,
     * getMainConfig()). Calls made before the first load are ignored.
     */
    public void setLanguage(String language) {
        if (mainConfig != null) {
            mainConfig.language = language;
        }
    }

    // --- main config -----------------------------------------------------------------------

    public static class MainConfig {
        /** Schema version of the files; 0 = pre-schema (upgraded on load). */
        public int schemaVersion;
        /**
         * These initializers act as defaults for keys absent from the file; a key present as null
         * overrides them, which is why normalize() exists.
         */
        public String language = "en-US";
        public CommandConfig command = new CommandConfig();
        public JoinMessageConfig joinMessage = new JoinMessageConfig();
        public InfoItemConfig infoItem = new InfoItemConfig();
        public GlobalSearchConfig globalSearch = new GlobalSearchConfig();
        public Map<String, SectionConfig> sections = new HashMap<>();
        public DisplayConfig display = new DisplayConfig();
        public PermissionsConfig permissions = new PermissionsConfig();
        public BannerConfig banner = new BannerConfig();
        public RulesOptions rules = new RulesOptions();
        public OnboardingOptions onboarding = new OnboardingOptions();
        public NewsOptions news = new NewsOptions();
        /**
         * defaults() builds a new list on every call, so no two MainConfig instances share their
         * links.
         */
        public List<BookLink> bookLinks = BookLink.defaults();

        /**
         * Unlike a plain new MainConfig(), which has schemaVersion 0, a default config carries the
         * current schema, so a newly created file is never upgraded.
         */
        public static MainConfig createDefault() {
            MainConfig config = new MainConfig();
            config.schemaVersion = SCHEMA_VERSION;
            // Arguments follow the six-parameter SectionConfig constructor: icon, priority,
            // permission (null here), enabled, command, and icon color. The news and serverinfo
            // entries have no command.
            config.sections.put("news", new SectionConfig("Ore_Prisma", 0, null, true, null, "#2a1a3a"));
            config.sections.put("commands", new SectionConfig("Tool_Pickaxe_Iron", 1, null, true, "commands", "#1a2d4a"));
            config.sections.put("rules", new SectionConfig("Weapon_Sword_Iron", 2, null, true, "rules", "#3a1a1a"));
            config.sections.put("faq", new SectionConfig("Ore_Gold", 3, null, true, "faq", "#3a2d1a"));
            config.sections.put("serverinfo", new SectionConfig("Ore_Prisma", 4, null, true, null, "#2a1a3a"));
            config.sections.put("team", new SectionConfig("Weapon_Longsword_Iron", 5, null, true, "team", "#1a3a2a"));
            return config;
        }
    }

    public static class CommandConfig {
        public String name = "ksinfo";
        /**
         * List.of gives unmodifiable defaults, so code must replace these lists rather than add to
         * them. Lists read from a file are whatever GSON builds.
         */
        public List<String> aliases = List.of("hub", "hilfe", "menu");
        public String description = "Opens the Info Hub";
    }

    public static class JoinMessageConfig {
        public boolean enabled = true;
        public int delaySeconds = 2;
        public List<String> message = List.of(
                "",
                "&8------------------------------------------------",
                "  &6Welcome to {server}!",
                "",
                "  &7Want more info like available commands?",
                "  &7Use &e/ksinfo &7to open the Info Hub!",
                "&8------------------------------------------------",
                "");
        public boolean showOnlyOnFirstJoin = false;
        public int cooldownMinutes = 0;
        /** Optional per-language join lines, keyed by language code. */
        public Map<String, List<String>> i18n;

        /**
         * Resolved join lines for a player language, with the server language as
         * fallback; falls back to {@link #message}. Never null.
         */
        public List<String> linesFor(String playerLang, String serverLang) {
            // A null result from Localized.lines is treated as "no lines for this language".
            List<String> lines = Localized.lines(i18n, playerLang);
            // Worked case: player "de-DE" and server "en-US" try de-DE first, then en-US. A player
            // whose language equals the server's, ignoring case, gets a single lookup.
            if (lines == null && serverLang != null && !serverLang.equalsIgnoreCase(playerLang)) {
                lines = Localized.lines(i18n, serverLang);
            }
            // A null message, for example an explicit JSON null, gives an empty list, so callers
            // never receive null.
            return lines != null ? lines : (message != null ? message : List.of());
        }
    }

    public static class InfoItemConfig {
        public boolean enabled = true;
        public String itemId = "InfoHub_Book";
        public boolean giveOnFirstJoin = true;
        public boolean giveOnEveryJoin = false;
        public int hotbarSlot = 8;
        public int giveDelaySeconds = 3;
    }

    public static class GlobalSearchConfig {
        public boolean enabled = true;
        public int minQueryLength = 2;
        public int maxResults = 20;
        public SearchInConfig searchIn = new SearchInConfig();
    }

    public static class SearchInConfig {
        public boolean commands = true;
        public boolean faq = true;
        public boolean rules = true;
        public boolean team = false;
        public boolean news = true;
        public boolean pages = true;
    }

    public static class SectionConfig {
        public String icon;
        public int priority;
        public String permission;
        public boolean enabled;
        public String command;
        /** Optional aliases of {@code command}. */
        public List<String> commandAliases;
        public String iconColor;

        /**
         * No-arg constructor used when deserializing. Fields the file omits stay at their Java
         * defaults: null, 0, and false, so a section is disabled unless enabled is set.
         */
        public SectionConfig() {
        }

        public SectionConfig(String icon, int priority, String permission, boolean enabled) {
            this.icon = icon;
            this.priority = priority;
            this.permission = permission;
            this.enabled = enabled;
        }

        /**
         * Constructors chain upward; each sets one more field, and the rest stay null.
         */
        public SectionConfig(String icon, int priority, String permission, boolean enabled, String command) {
            this(icon, priority, permission, enabled);
            this.command = command;
        }

        public SectionConfig(String icon, int priority, String permission, boolean enabled, String command, String iconColor) {
            this(icon, priority, permission, enabled, command);
            this.iconColor = iconColor;
        }
    }

    public static class BannerConfig {
        /** Show the Info Hub banner. Enabled by default. */
        public boolean enabled = true;
        public int height = 120;
    }

    public static class DisplayConfig {
        public String hubTitle = "Info Hub";
        public int itemsPerPage = 6;
        public int columns = 1;
        public boolean showSectionDescriptions = true;
        /** Optional per-language display overrides (e.g. a localized hubTitle): i18n.<lang>.hubTitle. */
        public Map<String, Map<String, String>> i18n;
    }

    public static class PermissionsConfig {
        public String adminReload = "infohub.admin.reload";
        public String bypassCommandFilter = "infohub.bypass.commandfilter";
    }

    public static class RulesOptions {
        /** Whether players must acknowledge the rules. Off by default. */
        public boolean requireAcknowledgement = false;
    }

    public static class OnboardingOptions {
        /** Whether the hub opens for first-time players. Off by default. */
        public boolean openHubOnFirstJoin = false;
    }

    public static class NewsOptions {
        /** Whether a news hint is shown on join. Off by default. */
        public boolean joinHint = false;
    }

    public static class BookLink {
        public String id;
        public String label;
        public String icon;
        /** Command run by the link. */
        public String command;
        public String plugin;
        public boolean enabled = true;
        /** Optional per-language label overrides: i18n.<lang>.label. */
        public Map<String, Map<String, String>> i18n;

        /**
         * Needed for deserialization. A link read from a file is enabled unless it says otherwise.
         */
        public BookLink() {
        }

        /**
         * Package-private; only defaults() builds links this way.
         */
        BookLink(String id, String label, String icon, String command, String plugin,
                 Map<String, Map<String, String>> i18n) {
            this.id = id;
            this.label = label;
            this.icon = icon;
            this.command = command;
            this.plugin = plugin;
            this.i18n = i18n;
        }

        /**
         * Three of the six links get an override map from Localized.de, and the other three have a
         * null i18n.
         */
        static List<BookLink> defaults() {
            List<BookLink> links = new ArrayList<>();
            links.add(new BookLink("achievements", "Achievements", "Ore_Gold", "/ksachievements",
                    "kyuubisoft:achievements", Localized.de("label", "Erfolge")));
            links.add(new BookLink("questbook", "Quest Book", "Deco_Book_Pile_Small", "/ksquest",
                    "kyuubisoft:questbook", Localized.de("label", "Questbuch")));
            links.add(new BookLink("seasonpass", "Season Pass", "Ingredient_Crystal_Purple", "/ksseasonpass open",
                    "kyuubisoft:seasonpass", null));
            links.add(new BookLink("pets", "Pets", "Ingredient_Bolt_Wool", "/kspet",
                    "kyuubisoft:pets", null));
            links.add(new BookLink("bank", "Bank", "Furniture_Ancient_Chest_Small", "/ksbank",
                    "kyuubisoft:bank", null));
            links.add(new BookLink("shops", "Shops", "Food_Bread", "/ksshop browse",
                    "kyuubisoft:shops", Localized.de("label", "Läden")));
            return links;
        }
    }
}
