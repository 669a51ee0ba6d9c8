package com.talmevia.infohub;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.admin.AdminSaveLock;
import com.talmevia.infohub.admin.InfoDraftRegistry;
import com.talmevia.infohub.banner.BannerService;
import com.talmevia.infohub.book.BookService;
import com.talmevia.infohub.book.NewsView;
import com.talmevia.infohub.commands.CustomPageCommand;
import com.talmevia.infohub.commands.InfoHubAdminCommand;
import com.talmevia.infohub.commands.InfoHubCommand;
import com.talmevia.infohub.commands.InfoItemCommand;
import com.talmevia.infohub.commands.SectionCommand;
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.data.PlayerInfoData;
import com.talmevia.infohub.i18n.PluginI18n;
import com.talmevia.infohub.image.DynamicImageService;
import com.talmevia.infohub.interaction.OpenInfoHubInteraction;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.service.BookTargets;
import com.talmevia.infohub.service.CommandDiscoveryService;
import com.talmevia.infohub.service.CommandExecutionService;
import com.talmevia.infohub.service.GlobalSearchService;
import com.talmevia.infohub.service.InfoItemService;
import com.talmevia.infohub.service.JoinMessageService;
import com.talmevia.infohub.service.PermissionService;
import com.talmevia.infohub.service.PlayerDataService;
import com.talmevia.infohub.service.ServerStateService;
import com.talmevia.infohub.ui.InfoScreens;
import com.talmevia.infohub.uikit.KsUiKit;
import com.talmevia.infohub.util.InfoHubDebug;
import com.talmevia.infohub.webeditor.CoreBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * KyuubiSoft Info Hub - main plugin class.
 *
 * <p>Sets up the configuration, localization, services and commands of the
 * in-game info book and runs the player join flow. Uses {@link KsLang} for
 * localization, {@link KsUiKit} for the UI kit and {@link CoreBridge} for the
 * optional Core integrations.</p>
 */
public class InfoHubPlugin extends JavaPlugin {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    /**
     * Delay between the player becoming ready and the join screen opening.
     */
    private static final long JOIN_OPEN_DELAY_MS = 1_500L;

    private static InfoHubPlugin instance;
    // Set once the first world join has touched a PlayerRef's permissions.
    private static volatile boolean permissionsInitialized = false;

    private InfoHubConfig config;
    private PluginI18n i18n;
    private CommandDiscoveryService commandDiscoveryService;
    private JoinMessageService joinMessageService;
    private PermissionService permissionService;
    private CommandExecutionService commandExecutionService;
    private GlobalSearchService globalSearchService;
    private PlayerDataService playerDataService;
    private InfoItemService infoItemService;
    private BannerService bannerService;
    private DynamicImageService dynamicImageService;
    private ServerStateService serverStateService;
    private BookService bookService;

    private ScheduledExecutorService tasks;

    private final Map<UUID, Player> onlinePlayers = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerRef> playerRefs = new ConcurrentHashMap<>();
    /** Players whose first-ever data record was created during this session. */
    private final Set<UUID> firstJoins = ConcurrentHashMap.newKeySet();
    /** Players whose post-ready join flow already ran this session. */
    private final Set<UUID> joinFlowDone = ConcurrentHashMap.newKeySet();

    public InfoHubPlugin(JavaPluginInit init) {
        super(init);
        instance = this;
    }

    public static InfoHubPlugin getInstance() {
        return instance;
    }

    @Override
    protected void setup() {
        LOGGER.info("Setting up KyuubiSoft Info Hub...");

        KsLang.init(this, "infohub", "Info Hub");

        // Register the KS UI kit before any page loads an asset
        try {
            // Throwable is caught so a broken UI kit only logs a warning and setup continues.
            KsUiKit.register(LOGGER);
        } catch (Throwable t) {
            LOGGER.warning("KS UI kit: " + t.getMessage());
        }

        // Configuration
        config = new InfoHubConfig(getDataDirectory());
        // Must load before i18n reads the language and before services are built from the config.
        config.load();

        // Localization (plugin-owned; player language resolved at runtime)
        i18n = new PluginI18n();
        i18n.load(config.getLanguage(), config.getDataFolder());

        // The interaction lets an item open the info hub
        getCodecRegistry(Interaction.CODEC).register(
                "open_infohub", OpenInfoHubInteraction.class, OpenInfoHubInteraction.CODEC);
        if (InfoHubDebug.isEnabled()) LOGGER.info("Registered custom interaction: open_infohub");

        // Scheduler shared by the services below
        tasks = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "InfoHub-Tasks");
            // A daemon thread, so pending delayed tasks never keep the JVM alive.
            t.setDaemon(true);
            return t;
        });

        // Services
        permissionService = new PermissionService(config);
        commandDiscoveryService = new CommandDiscoveryService(config);
        joinMessageService = new JoinMessageService(config);
        // These two need the discovery and permission services constructed just above.
        commandExecutionService = new CommandExecutionService(config, commandDiscoveryService, permissionService);
        globalSearchService = new GlobalSearchService(config, commandDiscoveryService, permissionService);

        // Data stores
        playerDataService = new PlayerDataService(config.getDataFolder());
        // This service receives the plugin while bannerService, dynamicImageService and
        // bookService are still null, so their getters return null until setup reaches them.
        infoItemService = new InfoItemService(this);

        serverStateService = new ServerStateService(config.getDataFolder());
        // State is loaded before it is seeded and its rules are synced.
        serverStateService.load();
        // Everyone already known to us is not "new today"
        Set<UUID> known = new HashSet<>(playerDataService.recordIds());
        // Anyone with a stored data record or a join-message history is seeded as known, so only
        // genuinely new UUIDs count as new.
        known.addAll(joinMessageService.getSeenPlayers());
        serverStateService.seedKnownPlayers(known);
        serverStateService.syncRules(config.getRulesConfig());

        bannerService = new BannerService(getDataDirectory());
        bannerService.load();

        dynamicImageService = new DynamicImageService();
        dynamicImageService.setAvatarCacheDir(getDataDirectory().resolve("avatar-cache"));

        // Built last, after every other service field is assigned.
        bookService = new BookService(this);

        // Commands
        getCommandRegistry().registerCommand(new InfoHubCommand(this));
        getCommandRegistry().registerCommand(new InfoHubAdminCommand(this));
        getCommandRegistry().registerCommand(new InfoItemCommand(this));
        registerSectionCommands();
        registerCustomPageCommands();

        LOGGER.info("KyuubiSoft Info Hub setup complete");
    }

    @Override
    protected void start() {
        LOGGER.info("Starting KyuubiSoft Info Hub...");

        // Register event listeners
        getEventRegistry().register(PlayerConnectEvent.class, this::onPlayerConnect);
        getEventRegistry().register(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
        getEventRegistry().registerGlobal(PlayerReadyEvent.class, this::onPlayerReady);

        // Touch a PlayerRef once on the first world join so the first
        // permission evaluation happens there instead of on the first
        // ks.info.* check.
        getEventRegistry().registerGlobal(AddPlayerToWorldEvent.class, event -> {
            if (permissionsInitialized) return;
            try {
                PlayerRef playerRef = event.getHolder().getComponent(PlayerRef.getComponentType());
                if (playerRef != null) {
                    // The flag is set before the check runs, so a throwing check is never retried.
                    // A join without a PlayerRef leaves it false, and the next join tries again.
                    // Two simultaneous joins may both run the check.
                    permissionsInitialized = true;
                    for (String node : new String[]{"ks.info.user.use"}) {
                        try { playerRef.hasPermission(node, true); } catch (Exception ignored) {}
                    }
                }
            } catch (Exception ignored) {}
        });

        // Refresh the command catalog
        try {
            // A failure here only logs a warning; start continues.
            commandDiscoveryService.refresh();
        } catch (Exception e) {
            LOGGER.warning("Initial command discovery failed, will retry on first access: " + e.getMessage());
        }

        registerCoreIntegrations();

        LOGGER.info("KyuubiSoft Info Hub started");
    }

    /**
     * Registers InfoHub with KyuubiSoft Core when Core is present. Strictly
     * reflective so InfoHub boots without Core.
     */
    private void registerCoreIntegrations() {
        try {
            // Passing false to Class.forName only probes whether Core is present; it does not run
            // Core's static initializers.
            Class.forName("com.kyuubisoft.core.registry.ModMenuRegistry", false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            LOGGER.info("Core integrations skipped (kyuubisoft:core not installed)");
            return;
        }
        try {
            // CoreIntegrations is loaded by name, so this class has no direct link to it and still
            // loads when Core is absent.
            Class<?> c = Class.forName("com.talmevia.infohub.webeditor.CoreIntegrations", true, getClass().getClassLoader());
            c.getMethod("register", InfoHubPlugin.class).invoke(null, this);
            if (InfoHubDebug.isEnabled()) LOGGER.info("Registered with Core Admin Menu");
        } catch (Throwable t) {
            // The exception thrown inside register() arrives wrapped, so the cause is logged
            // instead.
            Throwable cause = (t instanceof InvocationTargetException && t.getCause() != null) ? t.getCause() : t;
            LOGGER.warning("Failed to register Core integrations: " + cause);
        }
    }

    @Override
    protected void shutdown() {
        LOGGER.info("Shutting down KyuubiSoft Info Hub...");
        // Detach the Core integrations
        CoreBridge.unregisterCoreIntegrations();
        // Drop the live draft context before the services below shut down
        InfoDraftRegistry.setContext(null);

        // Every field is null-checked, because shutdown can follow a setup that failed partway.
        if (tasks != null) {
            // shutdownNow discards pending banner, join-screen and news-hint tasks.
            tasks.shutdownNow();
        }
        if (joinMessageService != null) {
            joinMessageService.shutdown();
        }
        if (infoItemService != null) {
            infoItemService.shutdown();
        }
        if (playerDataService != null) {
            playerDataService.shutdown();
        }
        if (serverStateService != null) {
            serverStateService.shutdown();
        }
        if (dynamicImageService != null) {
            dynamicImageService.shutdown();
        }

        onlinePlayers.clear();
        playerRefs.clear();
        firstJoins.clear();
        joinFlowDone.clear();

        LOGGER.info("KyuubiSoft Info Hub shutdown complete");
    }

    // ==================== Event Handlers ====================

    /** Registers the player for the session and loads their persistent record.
     * The book itself opens later, once the player entity is ready. */
    private void onPlayerConnect(PlayerConnectEvent event) {
        try {
            PlayerRef playerRef = event.getPlayerRef();
            Player player = event.getHolder().getComponent(Player.getComponentType());
            UUID playerId = playerRef.getUuid();

            // A null Player leaves the player unregistered, so the ready flow ignores them too.
            if (player == null) return;

            // This holds the connect-time Player, which onPlayerReady later replaces.
            onlinePlayers.put(playerId, player);
            playerRefs.put(playerId, playerRef);

            // First-join marker MUST be captured before anything records the
            // player as known - otherwise isFirstJoin is already false here.
            boolean knownBefore = joinMessageService.getSeenPlayers().contains(playerId);
            // load() may create the record, which is why knownBefore is read first.
            PlayerDataService.Loaded loaded =
                    playerDataService.load(playerId, playerRef.getUsername());
            // A first join needs both a newly created data record and a UUID the join message
            // service has never seen. A record lost while the player is still in the seen list
            // therefore does not count as a first join.
            if (loaded.created() && !knownBefore) {
                firstJoins.add(playerId);
            }

            // Server status / population statistics
            serverStateService.onJoin(playerId, onlinePlayers.size());

            // Send the server banner after a short delay
            if (bannerService.hasBanner() && config.getMainConfig().banner.enabled) {
                // Runs on the tasks thread three seconds after connect, and send failures are
                // ignored.
                tasks.schedule(() -> {
                    try {
                        bannerService.sendToPlayer(playerRef);
                    } catch (Exception ignored) {
                    }
                }, 3, TimeUnit.SECONDS);
            }

            // The book opens after the join message, once the entity exists.
            joinMessageService.onPlayerJoin(playerRef, playerId);

            // Hand the info item to the player
            infoItemService.onPlayerJoin(playerId, loaded.data());

        } catch (Exception e) {
            // An exception ends the rest of the join flow for this player, though entries already
            // put in the maps stay.
            LOGGER.warning("Error handling player connect: " + e.getMessage());
        }
    }

    /** Runs the book part of the join flow once the entity exists: the rule
     * check when acknowledgement is required, the regular book opening only
     * on the player's first join, and the news hint. */
    private void onPlayerReady(PlayerReadyEvent event) {
        try {
            Player player = event.getPlayer();
            Ref<EntityStore> entityRef = event.getPlayerRef();
            if (player == null || entityRef == null || !entityRef.isValid()) return;
            UUID playerId = player.getUuid();
            // Only players accepted by onPlayerConnect go on. A ready event for an unknown UUID,
            // or for a connect that returned early on a null Player, is ignored.
            if (playerId == null || !onlinePlayers.containsKey(playerId)) return;

            // Bind this session's entity reference to the player object.
            onlinePlayers.put(playerId, player);

            // Exactly once per session, even if the event re-fires.
            if (!joinFlowDone.add(playerId)) return;

            PlayerInfoData data = playerDataService.get(playerId);
            // remove() consumes the first-join marker, so the hub can auto-open at most once per
            // created record.
            boolean firstJoin = firstJoins.remove(playerId);
            // Any ready player is marked onboarded, whether or not the hub actually opens.
            if (data != null && !data.isOnboarded()) {
                data.setOnboarded(true);
                playerDataService.saveAsync(playerId);
            }

            InfoHubConfig.MainConfig main = config.getMainConfig();
            PlayerRef cachedRef = playerRefs.get(playerId);
            // A missing rules, onboarding or news section counts as disabled.
            boolean askRules = main.rules != null && main.rules.requireAcknowledgement;
            boolean openHub = firstJoin && main.onboarding != null && main.onboarding.openHubOnFirstJoin;
            boolean newsHint = main.news != null && main.news.joinHint;

            if (askRules || openHub) {
                // Open the hub / rule check on the world thread after a short
                // delay. This only runs when there is something to show.
                Store<EntityStore> store = entityRef.getStore();
                World world =
                        store.getExternalData().getWorld();
                // The open runs on the world thread via world.execute, since it reads the entity
                // store; the tasks thread only supplies the 1500 ms delay. The world is captured
                // now, while the event's store is still current.
                tasks.schedule(() -> world.execute(() ->
                        openJoinScreen(player, entityRef, store, askRules, openHub)),
                        JOIN_OPEN_DELAY_MS, TimeUnit.MILLISECONDS);
            }

            // News teaser - a quiet in-chat hint after the join message.
            if (newsHint && cachedRef != null) {
                // The hint follows the join message by one second. For example, delaySeconds 3
                // gives 4 s, while a negative value or a missing joinMessage section gives 1 s.
                int delay = Math.max(0, main.joinMessage != null ? main.joinMessage.delaySeconds : 0) + 1;
                tasks.schedule(() -> sendNewsHint(cachedRef), delay, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            // Logged at fine level, so a failed ready flow is silent at default log levels.
            LOGGER.fine("PlayerReady handling failed: " + e.getMessage());
        }
    }

    /**
     * Runs on the world thread where the player's entity now exists.
     *
     * Rule check requested and acknowledgement still required: show only the
     * rule confirm screen. Otherwise, if requested, open the normal book.
     */
    private void openJoinScreen(Player player, Ref<EntityStore> entityRef, Store<EntityStore> store,
                                boolean askRules, boolean openHub) {
        try {
            // The player may have left during the delay.
            if (!entityRef.isValid()) return;
            PlayerRef playerRef = store.getComponent(entityRef, PlayerRef.getComponentType());
            if (playerRef == null) return;
            if (!playerRef.hasPermission("ks.info.user.use", true)) return;

            // Acknowledgement is re-evaluated when the screen opens, not at ready time. When
            // askRules is false, the short-circuit means rules() is never called.
            boolean needsConfirm = askRules && bookService.rules(playerRef).ackRequired();
            if (needsConfirm) {
                InfoScreens.openRulesConfirm(player, playerRef, entityRef, store);
            } else if (openHub) {
                // No acknowledgement pending (or none is required).
                InfoScreens.openBook(player, playerRef, entityRef, store, "start");
            }
        } catch (Exception e) {
            LOGGER.warning("Could not open the Info Hub on join: " + e.getMessage());
        }
    }

    /** In-chat news teaser after the join message - no auto-opening book. */
    private void sendNewsHint(PlayerRef playerRef) {
        try {
            // Runs on the tasks thread after the delay, so the player may already be gone.
            if (!playerRef.isValid() || !playerRef.hasPermission("ks.info.user.use", true)) return;
            long unread = bookService.news(playerRef).stream().filter(NewsView::unread).count();
            // Nothing is sent when no news item is unread.
            if (unread <= 0) return;
            // When the command section or its name is null, the hint falls back to "ksinfo". With
            // 2 unread items the arguments are 2 and "/ksinfo".
            String command = config.getMainConfig().command != null && config.getMainConfig().command.name != null
                    ? config.getMainConfig().command.name : "ksinfo";
            playerRef.sendMessage(Message.raw("").insert(Message.raw("• ").color("#C9A45C"))
                    .insert(Message.raw(translateFor(playerRef, "infohub.msg.news_hint", unread, "/" + command))
                            .color("#E9D3A0")));
        } catch (Exception e) {
            LOGGER.fine("News hint not sent: " + e.getMessage());
        }
    }

    /** Unloads the player record and drops every per-session reference. */
    private void onPlayerDisconnect(PlayerDisconnectEvent event) {
        try {
            PlayerRef playerRef = event.getPlayerRef();
            UUID playerId = playerRef.getUuid();

            // Clearing every per-session entry lets a reconnect run the ready flow again and be
            // judged for first join afresh.
            onlinePlayers.remove(playerId);
            playerRefs.remove(playerId);
            firstJoins.remove(playerId);
            // Without this line, a player's next session would skip the entire ready flow.
            joinFlowDone.remove(playerId);

            joinMessageService.onPlayerDisconnect(playerId);
            // Drop any half-written admin draft so the session never leaks state
            InfoDraftRegistry.purge(playerId);
            playerDataService.unload(playerId);
            bannerService.cleanupPlayer(playerId);
            dynamicImageService.cleanupPlayer(playerId);
        } catch (Exception e) {
            LOGGER.warning("Error handling player disconnect: " + e.getMessage());
        }
    }

    // ==================== Section / Command Registration ====================

    /** Registers every enabled section that configures its own slash command. */
    private void registerSectionCommands() {
        InfoHubConfig.MainConfig mainConfig = config.getMainConfig();
        if (mainConfig == null || mainConfig.sections == null) return;

        for (Map.Entry<String, InfoHubConfig.SectionConfig> entry : mainConfig.sections.entrySet()) {
            String sectionId = entry.getKey();
            InfoHubConfig.SectionConfig sectionConfig = entry.getValue();

            if (sectionConfig == null || !sectionConfig.enabled) continue;
            if (sectionConfig.command == null || sectionConfig.command.isBlank()) continue;

            // The command opens exactly one existing section; unknown
            // sections are rejected with a warning.
            if (BookTargets.sectionTarget(sectionId) == null) {
                LOGGER.warning("Unknown section '" + sectionId + "' - command /"
                        + sectionConfig.command + " not registered");
                continue;
            }
            // isReservedName trims on its own, so the untrimmed name can be checked here.
            if (isReservedName(sectionConfig.command)) {
                LOGGER.warning("Section command /" + sectionConfig.command + " skipped: the vanilla command always wins");
                continue;
            }

            String commandName = sectionConfig.command.trim();
            String description = "Opens the " + sectionId + " section";
            try {
                SectionCommand cmd = new SectionCommand(this, commandName, sectionId, description,
                        withoutReserved(sectionConfig.commandAliases));
                getCommandRegistry().registerCommand(cmd);
                if (InfoHubDebug.isEnabled()) LOGGER.info("Registered section command: /" + commandName + " -> " + sectionId);
            } catch (Exception e) {
                LOGGER.warning("Failed to register section command /" + commandName + ": " + e.getMessage());
            }
        }
    }

    /** Registers every configured custom page as its own slash command. */
    private void registerCustomPageCommands() {
        CustomPagesConfig customPagesConfig = config.getCustomPagesConfig();
        if (customPagesConfig == null || customPagesConfig.pages == null || customPagesConfig.pages.isEmpty()) return;

        for (CustomPagesConfig.CustomPage page : customPagesConfig.pages) {
            // A page without an id or command is skipped without a warning.
            if (page == null || page.id == null || page.command == null || page.command.isBlank()) continue;
            if (isReservedName(page.command)) {
                LOGGER.warning("Custom page command /" + page.command + " skipped: the vanilla command always wins");
                continue;
            }
            try {
                CustomPageCommand cmd = new CustomPageCommand(this, page.id,
                        page.command.trim(), withoutReserved(page.commandAliases));
                getCommandRegistry().registerCommand(cmd);
                if (InfoHubDebug.isEnabled()) LOGGER.info("Registered custom page command: /" + page.command + " -> " + page.id);
            } catch (Exception e) {
                LOGGER.warning("Failed to register custom page command /" + page.command + ": " + e.getMessage());
            }
        }
    }

    /** The vanilla /help command always wins, so "help" is reserved
     * (case-insensitive, surrounding blanks ignored). */
    public static boolean isReservedName(String name) {
        // Uses Locale.ROOT so lowercasing does not vary with the server locale. For example, "
        // HELP " is reserved and null is not.
        return name != null && "help".equals(name.trim().toLowerCase(Locale.ROOT));
    }

    /** Drops every blank or reserved alias and trims the rest. */
    public static List<String> withoutReserved(List<String> aliases) {
        // A null list yields an empty list.
        if (aliases == null) return List.of();
        // Order and duplicates are kept, and the returned list is unmodifiable. For example, [" h
        // ", "", "Help", null] becomes ["h"].
        return aliases.stream()
                .filter(a -> a != null && !a.isBlank() && !isReservedName(a))
                .map(String::trim)
                .toList();
    }

    // ==================== Reload ====================

    /**
     * Reloads the configuration and plugin-owned services under the admin
     * save lock: config, language pack, server state rules, the banner and
     * the command discovery catalog. Commands are not re-registered.
     */
    public void reload() {
        // The reload runs through AdminSaveLock, and exceptions from it reach the caller uncaught.
        AdminSaveLock.run(this::reloadLocked);
    }

    /**
     * synchronized serializes overlapping reloads on this instance.
     */
    private synchronized void reloadLocked() {
        LOGGER.info("Reloading KyuubiSoft Info Hub...");

        // Config and language first, so everything below picks up new values
        config.reload();
        // Read after config.reload(), so a changed language setting takes effect.
        i18n.load(config.getLanguage(), config.getDataFolder());

        // Commands registered in setup stay as they were; changes to section or custom page
        // commands need a restart.
        serverStateService.syncRules(config.getRulesConfig());
        bannerService.reload();

        // Only the command discovery catalog is refreshed.
        commandDiscoveryService.refresh();

        LOGGER.info("KyuubiSoft Info Hub reloaded");
    }

    // ==================== Getters ====================

    public InfoHubConfig getPluginConfig() {
        return config;
    }

    public PluginI18n getI18n() { return i18n; }

    public CommandDiscoveryService getCommandDiscoveryService() {
        return commandDiscoveryService;
    }

    public JoinMessageService getJoinMessageService() {
        return joinMessageService;
    }

    public PermissionService getPermissionService() {
        return permissionService;
    }

    public CommandExecutionService getCommandExecutionService() {
        return commandExecutionService;
    }

    public GlobalSearchService getGlobalSearchService() { return globalSearchService; }

    public DynamicImageService getDynamicImageService() {
        return dynamicImageService;
    }

    public InfoItemService getInfoItemService() {
        return infoItemService;
    }

    public PlayerDataService getPlayerDataService() {
        return playerDataService;
    }

    public ServerStateService getServerStateService() {
        return serverStateService;
    }

    public BannerService getBannerService() {
        return bannerService;
    }

    public BookService getBookService() {
        return bookService;
    }

    /** The live entity for this player, or null after their disconnect. */
    public Player getOnlinePlayer(UUID playerId) {
        return onlinePlayers.get(playerId);
    }

    /** The long-lived identity reference - valid from connect to disconnect. */
    public PlayerRef getPlayerRef(UUID playerId) {
        return playerRefs.get(playerId);
    }

    public Map<UUID, Player> getOnlinePlayers() {
        // Returns the live concurrent map rather than a copy; iteration reflects concurrent joins
        // and leaves.
        return onlinePlayers;
    }

    /** Translates a server-wide string (default language). */
    public String translate(String key) {
        return i18n.get(key);
    }

    public String translate(String key, Object... args) {
        return i18n.get(key, args);
    }

    public String translateFor(PlayerRef playerRef, String key, Object... args) {
        // A null playerRef falls back to the configured server language.
        return translateIn(playerRef != null ? KsLang.getPlayerLanguage(playerRef) : config.getLanguage(), key, args);
    }

    public String translateIn(String language, String key, Object... args) {
        String template = i18n.getForLanguage(language != null ? language : config.getLanguage(), key);
        // A missing or empty translation shows the key itself, still formatted with args.
        if (template == null || template.isEmpty()) {
            template = key;
        }
        return PluginI18n.format(template, args);
    }
}
