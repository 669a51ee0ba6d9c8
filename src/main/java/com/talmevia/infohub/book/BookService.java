/*
 * Builds per-player view records for the book UI from the plugin's configuration, server state and
 * stored player data, and carries out the chat, command and link actions the book triggers. Most
 * public methods first check sectionVisible for their tab and return an empty view or a failure
 * result when it is hidden. Otherwise they build a BookCtx for the player and hand off to
 * ContentViews, CommandViews, TeamViews or SearchViews. canOpen is the shared navigation check:
 * news, FAQ, tile, jump and link resolution all pass through it, so targets inside hidden content
 * are dropped or refused. The class holds only the plugin reference and reads config through it on
 * every call.
 */
package com.talmevia.infohub.book;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.data.PlayerInfoData;
import com.talmevia.infohub.service.BookTargets;
import com.talmevia.infohub.service.NewsLogic;
import com.talmevia.infohub.service.QuickAccessLookup;
import com.talmevia.infohub.service.QuickActionService;
import com.talmevia.infohub.service.RulesState;
import com.talmevia.infohub.service.ServerStateService;
import com.talmevia.infohub.service.TileLogic;
import com.talmevia.infohub.util.IconUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Read model for the visual book. Each method gathers config and player data and returns a UI-ready view, gated by
 * section visibility: a hidden section yields an empty view and {@link #canOpen} rejects its targets. The only writes
 * are news-seen and rule acknowledgement, delegated to the player data service.
 */
public class BookService {

    /** Number of news entries previewed on the Start page. */
    public static final int START_NEWS = 3;

    /**
     * Number of tile cards previewed on the Start page; the remainder is reported as an overflow count.
     */
    public static final int START_TILES = 8;

    /**
     * The only field. Config, services and player data are all fetched through it on each call, so
     * nothing read here is cached by this class.
     */
    private final InfoHubPlugin plugin;

    public BookService(InfoHubPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds a new context on every call. playerRef may be null, and the null is passed into the
     * context unchanged.
     */
    private BookCtx ctx(PlayerRef playerRef) {
        return new BookCtx(plugin, playerRef);
    }

    /**
     * A null playerRef gives null data rather than a lookup, and the view helpers below receive
     * that null as-is.
     */
    private PlayerInfoData data(PlayerRef playerRef) {
        return playerRef != null ? plugin.getPlayerDataService().get(playerRef.getUuid()) : null;
    }

    // ------------------------------------------------------------------ gating

    /**
     * Whether a section is available to the player: its enabled toggle plus its permission. The Start page is always
     * visible; a section without a {@code SectionConfig} falls back to its default (News on, the rest off).
     */
    public boolean sectionVisible(PlayerRef playerRef, String tab) {
        if ("start".equals(tab)) {
            return true; // the landing page is ungated
        }
        // The sections map is keyed by BookTargets.configSectionId(tab), not by the tab name
        // itself. A null map is treated the same as a missing entry.
        InfoHubConfig.MainConfig main = plugin.getPluginConfig().getMainConfig();
        InfoHubConfig.SectionConfig section =
                main.sections != null ? main.sections.get(BookTargets.configSectionId(tab)) : null;
        // With no entry, "news" is visible and every other tab is hidden. For example, a config
        // without a "rules" entry hides Rules for everyone.
        if (section == null) {
            return "news".equals(tab); // default: News on, everything else opt-in
        }
        // A disabled section stays hidden even when the player holds its permission.
        if (!section.enabled) {
            return false;
        }
        // A null or blank permission admits anyone, including a null playerRef. A non-blank
        // permission needs a non-null ref that holds it, so null-player calls only see
        // unrestricted sections.
        return section.permission == null || section.permission.isBlank()
                || (playerRef != null && playerRef.hasPermission(section.permission));
    }

    /** Nav bar for the player: visible tabs plus the data the chrome badges display. */
    public NavView nav(PlayerRef playerRef) {
        BookCtx c = ctx(playerRef);
        List<String> sections = new ArrayList<>();
        // Visible tabs are collected in BookTargets.TABS order, so the nav bar keeps that order.
        for (String tab : BookTargets.TABS) {
            if (sectionVisible(playerRef, tab)) {
                sections.add(tab);
            }
        }
        PlayerInfoData data = data(playerRef);
        // Each badge helper is called only when its section is visible. A hidden section reports 0
        // instead.
        int unread = sections.contains("news") ? ContentViews.unreadNews(c, data) : 0;
        int rules = sections.contains("rules") ? ContentViews.ruleCount(c) : 0;
        int faq = sections.contains("faq") ? ContentViews.faqCount(c) : 0;
        int commands = sections.contains("commands") ? CommandViews.count(c) : 0;
        // TeamViews returns {online, total}. A hidden Team tab falls back to {0, 0} so the
        // indexing below stays valid.
        int[] team = sections.contains("team")
                ? TeamViews.onlineAndTotal(c) : new int[] {0, 0};
        // The short-circuit skips building a rules view when Rules is hidden. rules(playerRef)
        // also repeats the visibility check itself.
        boolean rulesDue = sections.contains("rules") && rules(playerRef).ackRequired();
        List<PageLink> pages = new ArrayList<>();
        // Custom page links come from ContentViews.listedPages and are not gated by any section
        // toggle here. Titles are localized with the configured title as the fallback.
        for (CustomPagesConfig.CustomPage p : ContentViews.listedPages(c)) {
            pages.add(new PageLink(p.id, c.loc(p.i18n, "title", p.title)));
        }
        return new NavView(sections, unread, rules, faq, commands, team[0], team[1], rulesDue, pages);
    }

    /** Configured book title, falling back to "Info Hub" when blank. */
    public String hubTitle(PlayerRef playerRef) {
        // The display block may be absent, in which case loc receives null for both the i18n block
        // and the fallback. A blank result becomes "Info Hub".
        InfoHubConfig.DisplayConfig display = plugin.getPluginConfig().getMainConfig().display;
        String title = ctx(playerRef).loc(display != null ? display.i18n : null, "hubTitle",
                display != null ? display.hubTitle : null);
        return title.isBlank() ? "Info Hub" : title;
    }

    // ------------------------------------------------------------------ start page

    /** Start-page dashboard: server info, news preview, and the tile preview with its overflow count. */
    public StartView start(PlayerRef playerRef) {
        BookCtx c = ctx(playerRef);
        // serverConfig never returns null, so the field reads below need no guard.
        ServerInfoConfig.ServerConfig server = serverConfig();
        List<NewsView> news = sectionVisible(playerRef, "news")
                ? news(playerRef) : List.of();
        // All tiles are collected so the overflow count can be worked out from the full size
        // before trimming.
        List<TileView> tiles = tiles(playerRef);
        String banner = null;
        InfoHubConfig.BannerConfig bannerConfig = plugin.getPluginConfig().getMainConfig().banner;
        // The banner is sent only when a player is present, the banner config is missing or
        // enabled, and the banner service reports a banner. A missing banner block therefore
        // counts as enabled.
        if (playerRef != null
                && (bannerConfig == null || bannerConfig.enabled)
                && plugin.getBannerService().hasBanner()) {
            String path = plugin.getBannerService().sendToPlayer(playerRef);
            // replace removes every "UI/Custom/" occurrence in the path, not only a leading one. A
            // null path leaves the banner null.
            banner = path != null ? path.replace("UI/Custom/", "") : null;
        }
        // Previews are trimmed here. With 11 tiles, the first 8 are shown and the overflow is 3.
        // With 5 tiles, all are shown and max(0, 5 - 8) gives 0. Trimmed lists are copied into new
        // ArrayLists rather than keeping subList views of the full lists.
        return new StartView(
                c.loc(server.i18n, "name", server.name),
                c.loc(server.i18n, "tagline", server.tagline),
                server.version != null ? server.version : "",
                banner,
                plugin.getServerStateService().onlinePlayers(),
                plugin.getServerStateService().maxPlayers(),
                news.size() > START_NEWS ? new ArrayList<>(news.subList(0, START_NEWS)) : news,
                tiles.size() > START_TILES ? new ArrayList<>(tiles.subList(0, START_TILES)) : tiles,
                Math.max(0, tiles.size() - START_TILES),
                books(c));
    }

    /**
     * Falls back to a freshly built ServerConfig when server-info config or its server block is
     * missing. Its individual fields can still be null and are handled where they are read.
     */
    private ServerInfoConfig.ServerConfig serverConfig() {
        ServerInfoConfig si = plugin.getPluginConfig().getServerInfoConfig();
        return si != null && si.server != null ? si.server : new ServerInfoConfig.ServerConfig();
    }

    // ------------------------------------------------------------------ news

    public List<NewsView> news(PlayerRef playerRef) {
        // A hidden News section returns an empty list before any context or data lookup.
        if (!sectionVisible(playerRef, "news")) {
            return List.of();
        }
        BookCtx c = ctx(playerRef);
        // canOpen and targetLabel are passed as functions, so ContentViews checks and labels each
        // news link against this player's gating.
        return ContentViews.news(c, data(playerRef),
                t -> canOpen(playerRef, t),
                t -> targetLabel(c, t));
    }

    /** Marks the given news ids as seen for the player and saves if anything changed. */
    public void markNewsSeen(UUID playerId, Collection<String> ids) {
        // Player data is looked up first. Nothing happens when there is no stored data or when ids
        // is null or empty.
        PlayerInfoData data = plugin.getPlayerDataService().get(playerId);
        if (data == null || ids == null || ids.isEmpty()) {
            return;
        }
        // Collects every configured announcement id, skipping null entries and null ids.
        Set<String> existing = new HashSet<>();
        ServerInfoConfig si = plugin.getPluginConfig().getServerInfoConfig();
        if (si != null && si.announcements != null) {
            for (ServerInfoConfig.Announcement a : si.announcements) {
                if (a != null && a.id != null) {
                    existing.add(a.id);
                }
            }
        }
        // Persist only ids that still match a configured announcement.
        List<String> valid = ids.stream().filter(existing::contains).toList();
        // The full set of configured ids goes along with the filtered ids. A save is queued only
        // when markNewsSeen returns true.
        if (data.markNewsSeen(valid, existing)) {
            plugin.getPlayerDataService().saveAsync(playerId);
        }
    }

    // ------------------------------------------------------------------ rules

    public RulesView rules(PlayerRef playerRef) {
        // A hidden Rules section returns a fixed empty RulesView without touching player data or
        // server state.
        if (!sectionVisible(playerRef, "rules")) {
            return new RulesView(false, false, 0L, false, List.of());
        }
        return ContentViews.rules(ctx(playerRef), data(playerRef),
                plugin.getServerStateService().state());
    }

    /** Acknowledges the current rule set for the player and saves. */
    public void acknowledgeRules(UUID playerId) {
        // The ref is looked up through the plugin first and then through the universe. It can stay
        // null, and ctx(null) is still built below.
        PlayerInfoData data = plugin.getPlayerDataService().get(playerId);
        PlayerRef ref = plugin.getPlayerRef(playerId);
        if (ref == null) {
            ref = onlineRef(playerId);
        }
        if (data == null) {
            return;
        }
        // The acknowledged version is computed from the rule keys ContentViews.visibleRuleKeys
        // returns for this context, plus server state. The ack is therefore tied to the rule set
        // as this player's context sees it.
        BookCtx c = ctx(ref);
        String version = RulesState.version(ContentViews.visibleRuleKeys(c),
                plugin.getServerStateService().state());
        // Stamps the ack with the current wall-clock time. Unlike markNewsSeen, the save is queued
        // every time.
        data.acknowledgeRules(version, System.currentTimeMillis());
        plugin.getPlayerDataService().saveAsync(playerId);
    }

    // ------------------------------------------------------------------ faq

    public FaqView faq(PlayerRef playerRef) {
        // A hidden FAQ section returns an empty FaqView. Otherwise canOpen is passed down so FAQ
        // links are checked per player.
        if (!sectionVisible(playerRef, "faq")) {
            return new FaqView(List.of());
        }
        return ContentViews.faq(ctx(playerRef), t -> canOpen(playerRef, t));
    }

    /** faq.yml's {@code expandFirstAnswer} toggle. */
    public boolean faqExpandFirst() {
        // A missing faq config or settings block reads as false.
        FaqConfig faq = plugin.getPluginConfig().getFaqConfig();
        return faq != null && faq.settings != null && faq.settings.expandFirstAnswer;
    }

    // ------------------------------------------------------------------ commands

    public CommandsView commands(Player player, PlayerRef playerRef) {
        // A hidden Commands section returns two empty lists.
        if (!sectionVisible(playerRef, "commands")) {
            return new CommandsView(List.of(), List.of());
        }
        return CommandViews.commands(ctx(playerRef));
    }

    public ActionResult runCommand(Player player, PlayerRef playerRef, String commandId, String subId,
                                   Map<String, String> params) {
        // The visibility check comes before any command lookup, so a hidden section fails with
        // no_access whatever commandId is sent.
        if (!sectionVisible(playerRef, "commands")) {
            return CommandViews.fail("infohub.book.no_access");
        }
        return CommandViews.run(ctx(playerRef), player, commandId, subId, params);
    }

    /**
     * Shows a command line to the player in chat, after a translated prefix, so it can be read and typed manually.
     */
    public void sendToChat(PlayerRef playerRef, String commandLine) {
        // Null input is ignored. So is a line that sanitizeValue reduces to an empty string.
        if (playerRef == null || commandLine == null) {
            return;
        }
        String line = QuickActionService.sanitizeValue(commandLine);
        if (line.isEmpty()) {
            return;
        }
        // Cap the chat line length.
        if (line.length() > 200) {
            // The 200-character cut happens before the slash is prepended, so the final line can
            // be 201 characters long.
            line = line.substring(0, 200);
        }
        if (!line.startsWith("/")) {
            // A leading slash is ensured, so "spawn" is shown as "/spawn" and "/spawn" stays as it
            // is.
            line = "/" + line;
        }
        BookCtx c = ctx(playerRef);
        // The message is an empty root with two inserted parts: a grey translated prefix followed
        // by a space, then the command in gold monospace.
        playerRef.sendMessage(Message.raw("")
                .insert(Message.raw(c.tr("infohub.book.chat.command_prefix") + " ").color("#9AA0AA"))
                .insert(Message.raw(line).color("#E9D3A0").monospace(true)));
    }

    // ------------------------------------------------------------------ team

    public TeamView team(PlayerRef playerRef) {
        // A hidden Team section returns an empty TeamView with zero counts.
        if (!sectionVisible(playerRef, "team")) {
            return new TeamView(List.of(), 0, 0);
        }
        return TeamViews.team(ctx(playerRef));
    }

    /** Requests team avatars for the player, calling {@code onReady} when they are available. */
    public void requestAvatars(PlayerRef playerRef, Runnable onReady) {
        // When the player is null or Team is hidden, nothing is requested and onReady is never
        // run.
        if (playerRef != null && sectionVisible(playerRef, "team")) {
            TeamViews.requestAvatars(ctx(playerRef), onReady);
        }
    }

    // ------------------------------------------------------------------ server

    public ServerView server(PlayerRef playerRef) {
        // The name, description and address are always returned. Only the stats and links lists
        // are gated by Server visibility.
        BookCtx c = ctx(playerRef);
        ServerInfoConfig si = plugin.getPluginConfig().getServerInfoConfig();
        ServerInfoConfig.ServerConfig server = serverConfig();
        List<StatView> stats = new ArrayList<>();
        List<LinkView> links = new ArrayList<>();
        if (sectionVisible(playerRef, "server")) {
            // A missing stats block falls back to a default StatsConfig, so its toggles decide
            // what is shown.
            ServerInfoConfig.StatsConfig sc = si != null && si.stats != null
                    ? si.stats : new ServerInfoConfig.StatsConfig();
            ServerStateService state = plugin.getServerStateService();
            if (sc.showPlayerCount) {
                int max = state.maxPlayers();
                // The value reads "12 / 50" when a positive max exists and "12" otherwise. The
                // translated record count is the sub text.
                stats.add(new StatView("online",
                        state.onlinePlayers() + (max > 0 ? " / " + max : ""),
                        c.tr("infohub.book.stat.record", state.recordOnline())));
            }
            if (sc.showUptime) {
                stats.add(new StatView("uptime", formatUptime(c, state.uptimeMillis()), null));
            }
            if (sc.showTotalPlayers) {
                stats.add(new StatView("total", String.valueOf(state.totalPlayers()), null));
            }
            // The version stat is added only when its toggle is on and the version is non-blank.
            if (sc.showVersion && server.version != null && !server.version.isBlank()) {
                stats.add(new StatView("version", server.version, null));
            }
            if (sc.customStats != null) {
                for (ServerInfoConfig.CustomStat cs : sc.customStats) {
                    // A custom stat needs a name. Its value and name are both localized, and a
                    // null value is handed to loc as the fallback.
                    if (cs != null && cs.name != null) {
                        stats.add(new StatView("custom", c.loc(cs.i18n, "value", cs.value),
                                c.loc(cs.i18n, "name", cs.name)));
                    }
                }
            }
            if (si != null && si.links != null) {
                // Only links with an id and a non-blank url are kept. They are sorted by ascending
                // priority, and the stable sort keeps config order for equal priorities.
                si.links.stream()
                        .filter(l -> l != null && l.id != null && l.url != null && !l.url.isBlank())
                        .sorted(Comparator.comparingInt(l -> l.priority))
                        .forEach(l -> links.add(new LinkView(l.id, c.loc(l.i18n, "name", l.name), l.url)));
            }
        }
        return new ServerView(
                c.loc(server.i18n, "name", server.name),
                c.loc(server.i18n, "description", server.description),
                server.address != null ? server.address : "",
                stats, links);
    }

    static String formatUptime(BookCtx c, long millis) {
        // Worked example: 93,784,000 ms is 1,563 minutes, which gives 1 day, 26 % 24 = 2 hours and
        // 3 minutes. That uses the days form with (1, 2), and the minutes are dropped. Also,
        // 5,400,000 ms gives 1 hour and 30 minutes, and anything under 60,000 ms gives 0 minutes.
        long minutes = millis / 60000L;
        long days = minutes / (60 * 24);
        long hours = (minutes / 60) % 24;
        long mins = minutes % 60;
        if (days > 0) {
            return c.tr("infohub.book.uptime.days", days, hours);
        }
        if (hours > 0) {
            return c.tr("infohub.book.uptime.hours", hours, mins);
        }
        return c.tr("infohub.book.uptime.minutes", mins);
    }

    /** Sends a configured server link to the player's chat. */
    public void sendLink(PlayerRef playerRef, String linkId) {
        ServerInfoConfig si = plugin.getPluginConfig().getServerInfoConfig();
        // Returns silently when any input or the link list is missing, or when the Server section
        // is hidden.
        if (playerRef == null || linkId == null || si == null || si.links == null
                || !sectionVisible(playerRef, "server")) {
            return;
        }
        BookCtx c = ctx(playerRef);
        for (ServerInfoConfig.LinkDefinition l : si.links) {
            // The first link with a matching id and a non-blank url is sent. Any later duplicates
            // are never reached.
            if (l != null && linkId.equals(l.id) && l.url != null && !l.url.isBlank()) {
                QuickActionService.sendLink(playerRef, c.loc(l.i18n, "name", l.name), l.url);
                return;
            }
        }
    }

    // ------------------------------------------------------------------ custom pages

    public PageView page(PlayerRef playerRef, String id, int page) {
        BookCtx c = ctx(playerRef);
        // findPage may return null, and that null goes straight into pageReachable. Pages are
        // gated only by pageReachable, not by sectionVisible.
        CustomPagesConfig.CustomPage p = ContentViews.findPage(c, id);
        if (!ContentViews.pageReachable(c, p)) {
            return null;
        }
        // The requested page index is passed through unchecked.
        return ContentViews.page(c, p, page);
    }

    // ------------------------------------------------------------------ search

    public SearchView search(PlayerRef playerRef, String query) {
        // Section visibility is passed as a predicate, so search results are filtered with this
        // player's gating.
        return SearchViews.search(ctx(playerRef), query,
                tab -> sectionVisible(playerRef, tab));
    }

    public boolean searchEnabled() {
        InfoHubConfig.GlobalSearchConfig gs = plugin.getPluginConfig().getMainConfig().globalSearch;
        // A missing globalSearch block means search is off.
        return gs != null && gs.enabled;
    }

    public int searchMinLength() {
        InfoHubConfig.GlobalSearchConfig gs = plugin.getPluginConfig().getMainConfig().globalSearch;
        // A configured minimum is raised to at least 1, so 0 becomes 1. With no globalSearch
        // block, the minimum is 2.
        return gs != null ? Math.max(1, gs.minQueryLength) : 2;
    }

    // ------------------------------------------------------------------ tiles

    /** All permitted + available tiles for the player: the Start preview takes the first {@link #START_TILES}. */
    public List<TileView> tiles(PlayerRef playerRef) {
        BookCtx c = ctx(playerRef);
        List<TileView> out = new ArrayList<>();
        // flatten is given canUse as a filter, so only buttons this player may use become tiles.
        for (TileLogic.Tile t : TileLogic.flatten(
                plugin.getPluginConfig().getQuickAccessConfig(),
                button -> QuickActionService.canUse(playerRef, button))) {
            QuickAccessConfig.QuickAccessButton b = t.button();
            String kind = TileLogic.kind(b.command);
            // Jump tiles pass a second check: the jump must parse to a target and canOpen must
            // allow it.
            if ("jump".equals(kind)) {
                String target = BookTargets.fromJump(b.command);
                if (target == null || !canOpen(playerRef, target)) {
                    continue; // unparsed or unreachable jump tile: hidden
                }
            }
            String label = c.loc(b.i18n, "label", b.label);
            // A blank localized label falls back to the trimmed command text.
            if (label.isBlank()) {
                label = b.command.trim();
            }
            // The button's own icon wins when non-blank. Otherwise the category icon is used, and
            // either one is normalized.
            String icon = IconUtils.normalize(b.icon != null && !b.icon.isBlank() ? b.icon : t.category().icon);
            out.add(new TileView(t.ref(), label, tileSub(c, b, kind), icon, kind));
        }
        return out;
    }

    private String tileSub(BookCtx c, QuickAccessConfig.QuickAccessButton b, String kind) {
        // The subtitle depends on the kind. A url tile gets a translated link caption, and a jump
        // tile gets "Info Hub › " plus its target label. Any other kind shows the trimmed command
        // with a leading slash, so "home" becomes "/home".
        return switch (kind) {
            case "url" -> c.tr("infohub.book.tile.link");
            case "jump" -> "Info Hub › " + targetLabel(c, BookTargets.fromJump(b.command));
            default -> {
                String cmd = b.command.trim();
                yield cmd.startsWith("/") ? cmd : "/" + cmd;
            }
        };
    }

    /**
     * Runs a configured tile: commands and links come from the configured template only, and internal jumps must pass
     * {@link #canOpen}. Request-supplied {@code params} only fill placeholders present in the template.
     */
    public ActionResult runTile(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store,
                                String tileRef, Map<String, String> params) {
        // Resolution takes the player into account. A null button, whether unknown or not allowed,
        // ends in the unavailable failure.
        QuickAccessConfig.QuickAccessButton button = QuickActionService.resolve(
                plugin.getPluginConfig().getQuickAccessConfig(), playerRef, tileRef);
        if (button == null) {
            return CommandViews.fail("infohub.book.tile.unavailable");
        }
        BookCtx c = ctx(playerRef);
        String kind = TileLogic.kind(button.command);
        return switch (kind) {
            // The jump is rechecked at run time rather than trusted from the tile list. On success
            // the result has no message and carries the target as its last field.
            case "jump" -> {
                String target = BookTargets.fromJump(button.command);
                if (target == null || !canOpen(playerRef, target)) {
                    yield CommandViews.fail("infohub.book.no_access");
                }
                yield new ActionResult(true, null, Map.of(), target);
            }
            case "url" -> {
                // The chat text falls back to the localized label when the localized text is
                // blank. The trimmed command is used as the url.
                String text = c.loc(button.i18n, "text", button.text);
                QuickActionService.sendLink(playerRef, text.isBlank()
                        ? c.loc(button.i18n, "label", button.label) : text, button.command.trim());
                yield new ActionResult(true, "infohub.book.link.sent", Map.of(), null);
            }
            case "params" -> {
                // A null result from substitute fails with needs_params. Parameter commands are
                // always dispatched with false for runAsConsole.
                String line = QuickActionService.substitute(button.command, params);
                if (line == null) {
                    yield CommandViews.fail("infohub.book.tile.needs_params");
                }
                QuickActionService.dispatch(player, playerRef, line, false);
                yield new ActionResult(true, "infohub.book.cmd.ran",
                        Map.of("command", "/" + QuickActionService.commandLine(line)), null);
            }
            default -> { // static command: the configured template is the whole action, params are inert
                // Only this branch passes button.runAsConsole, and params are not used in it.
                QuickActionService.dispatch(player, playerRef, button.command, button.runAsConsole);
                yield new ActionResult(true, "infohub.book.cmd.ran",
                        Map.of("command", "/" + QuickActionService.commandLine(button.command)), null);
            }
        };
    }

    /** The placeholder form to show before running a tile, or none when its command has no placeholders. */
    public ParamView[] tileParams(PlayerRef playerRef, String tileRef) {
        // This finds the button with QuickAccessLookup.find and then checks canUse, rather than
        // calling resolve.
        QuickAccessConfig.QuickAccessButton button = QuickAccessLookup.find(
                plugin.getPluginConfig().getQuickAccessConfig(), tileRef);
        // Returns an empty array when the button is missing, not allowed, or has no placeholders.
        if (button == null || !QuickActionService.canUse(playerRef, button)
                || !QuickActionService.hasPlaceholders(button.command)) {
            return new ParamView[0];
        }
        // Each placeholder name becomes a ParamView with true and null for its other two fields.
        return QuickActionService.placeholders(button.command).stream()
                .map(name -> new ParamView(name, true, null))
                .toArray(ParamView[]::new);
    }

    // ------------------------------------------------------------------ book links (start page)

    private List<BookLinkView> books(BookCtx c) {
        List<BookLinkView> out = new ArrayList<>();
        // Reads bookLinks through the context's config. A null list yields an empty result.
        List<InfoHubConfig.BookLink> links = c.cfg().getMainConfig().bookLinks;
        if (links == null) {
            return out;
        }
        for (InfoHubConfig.BookLink link : links) {
            if (bookLinkAvailable(link)) {
                // Only available links are listed, each with its command shown behind a slash.
                out.add(new BookLinkView(link.id, c.loc(link.i18n, "label", link.label),
                        "/" + QuickActionService.commandLine(link.command), IconUtils.normalize(link.icon)));
            }
        }
        return out;
    }

    private static boolean bookLinkAvailable(InfoHubConfig.BookLink link) {
        // A link needs to be enabled, have an id and have a non-blank command.
        if (link == null || !link.enabled || link.id == null
                || link.command == null || link.command.isBlank()) {
            return false;
        }
        // When a plugin name is given, the link counts only if the plugin manager finds that
        // plugin. Any exception from parsing the identifier or from the lookup makes the link
        // unavailable.
        if (link.plugin != null && !link.plugin.isBlank()) {
            try {
                PluginManager manager = PluginManager.get();
                return manager != null && manager.getPlugin(PluginIdentifier.fromString(link.plugin.trim())) != null;
            } catch (Exception ignored) {
                return false;
            }
        }
        return true;
    }

    /** Runs a configured book link by id; the id alone selects the command. */
    public ActionResult openBookLink(Player player, PlayerRef playerRef, String id) {
        // Matching is by id plus availability. If an earlier link with the same id is unavailable,
        // the loop keeps looking for a later one. The matched command is dispatched with false for
        // runAsConsole.
        List<InfoHubConfig.BookLink> links = plugin.getPluginConfig().getMainConfig().bookLinks;
        if (links != null) {
            for (InfoHubConfig.BookLink link : links) {
                if (link != null && id != null && id.equals(link.id) && bookLinkAvailable(link)) {
                    QuickActionService.dispatch(player, playerRef, link.command, false);
                    return new ActionResult(true, null, Map.of(), null);
                }
            }
        }
        return CommandViews.fail("infohub.book.book_link.unavailable");
    }

    // ------------------------------------------------------------------ navigation safety

    /**
     * The navigation gate used by the news, FAQ, tile and target resolvers. A target is openable only when it parses
     * and its section / category / rule / entry / command / page is currently visible to this player.
     */
    public boolean canOpen(PlayerRef playerRef, String target) {
        // A target that does not parse is never openable.
        BookTargets.Parsed parsed = BookTargets.parse(target);
        if (parsed == null) {
            return false;
        }
        BookCtx c = ctx(playerRef);
        // Each kind has its own rule. "tiles" is always allowed, and "search" follows only the
        // global toggle. "page" uses pageReachable instead of a section check. The item kinds need
        // both their section and an item that resolves inside the visible content. "cmd" also
        // needs its sub-command to resolve when one is given. Any other kind is refused.
        return switch (parsed.kind()) {
            case "tab" -> sectionVisible(playerRef, parsed.a());
            case "tiles" -> true;
            case "search" -> searchEnabled();
            case "news" -> sectionVisible(playerRef, "news")
                    && ContentViews.visibleNews(c).stream()
                            .anyMatch(e -> parsed.a().equals(e.announcement().id));
            case "rules" -> sectionVisible(playerRef, "rules")
                    && findRuleCategory(c, parsed.a()) != null;
            case "rule" -> sectionVisible(playerRef, "rules")
                    && findRule(c, parsed.a(), parsed.b()) != null;
            case "faq" -> sectionVisible(playerRef, "faq")
                    && findFaq(c, parsed.a()) != null;
            case "cmd" -> sectionVisible(playerRef, "commands")
                    && CommandViews.find(c, parsed.a()) != null
                    && (parsed.b() == null
                            || CommandViews.findSub(CommandViews.find(c, parsed.a()), parsed.b()) != null);
            case "page" -> ContentViews.pageReachable(c, ContentViews.findPage(c, parsed.a()));
            default -> false;
        };
    }

    /**
     * Only visible categories are searched, so a hidden category resolves to null. Ids are matched
     * against RulesState.categoryId(category, index).
     */
    private static ContentViews.RuleCat findRuleCategory(BookCtx c, String catId) {
        for (ContentViews.RuleCat rc : ContentViews.visibleRuleCategories(c)) {
            if (com.talmevia.infohub.service.RulesState
                    .categoryId(rc.category(), rc.index()).equals(catId)) {
                return rc;
            }
        }
        return null;
    }

    private static com.talmevia.infohub.config.RulesConfig.Rule findRule(BookCtx c, String catId, String ruleId) {
        ContentViews.RuleCat rc = findRuleCategory(c, catId);
        if (rc == null || rc.category().rules == null) {
            return null;
        }
        List<com.talmevia.infohub.config.RulesConfig.Rule> rules = rc.category().rules;
        // The index r counts null entries too, so each rule id keeps the position it has in the
        // configured list.
        for (int r = 0; r < rules.size(); r++) {
            if (rules.get(r) != null && com.talmevia.infohub.service.RulesState
                    .ruleId(rules.get(r), r).equals(ruleId)) {
                return rules.get(r);
            }
        }
        return null;
    }

    private static com.talmevia.infohub.config.FaqConfig.FaqEntry findFaq(BookCtx c, String id) {
        // Visible FAQ categories are searched in order, and the first entry whose faqEntryId
        // matches is returned. Categories with no question list are skipped.
        for (ContentViews.FaqCat fc : ContentViews.visibleFaqCategories(c)) {
            List<com.talmevia.infohub.config.FaqConfig.FaqEntry> list = fc.category().questions;
            if (list == null) {
                continue;
            }
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null && ContentViews
                        .faqEntryId(fc.category(), fc.index(), list.get(i), i).equals(id)) {
                    return list.get(i);
                }
            }
        }
        return null;
    }

    /** Human-readable target name for search hits and jump labels. */
    private String targetLabel(BookCtx c, String target) {
        // An unparsable target gets an empty label.
        BookTargets.Parsed parsed = BookTargets.parse(target);
        if (parsed == null) {
            return "";
        }
        // When an item no longer resolves, the label falls back to its section name. A "cmd"
        // target renders as "/name" or "/name sub". Unlisted kinds use the label of the first
        // parsed part.
        return switch (parsed.kind()) {
            case "news" -> ContentViews.sectionLabel(c, "news");
            case "rules" -> {
                ContentViews.RuleCat rc = findRuleCategory(c, parsed.a());
                yield rc != null ? c.loc(rc.category().i18n, "name", rc.category().name)
                        : ContentViews.sectionLabel(c, "rules");
            }
            case "rule" -> {
                com.talmevia.infohub.config.RulesConfig.Rule rule = findRule(c, parsed.a(), parsed.b());
                yield rule != null ? c.loc(rule.i18n, "title", rule.title)
                        : ContentViews.sectionLabel(c, "rules");
            }
            case "faq" -> {
                com.talmevia.infohub.config.FaqConfig.FaqEntry entry = findFaq(c, parsed.a());
                yield entry != null ? c.loc(entry.i18n, "question", entry.question)
                        : ContentViews.sectionLabel(c, "faq");
            }
            case "page" -> {
                CustomPagesConfig.CustomPage p = ContentViews.findPage(c, parsed.a());
                yield p != null ? c.loc(p.i18n, "title", p.title)
                        : ContentViews.sectionLabel(c, "page");
            }
            case "cmd" -> "/" + parsed.a() + (parsed.b() != null ? " " + parsed.b() : "");
            case "search" -> ContentViews.sectionLabel(c, "search");
            case "tiles" -> ContentViews.sectionLabel(c, "tiles");
            default -> ContentViews.sectionLabel(c, parsed.a());
        };
    }

    /** Looks up the player's ref in the universe. Null if offline or unavailable. */
    static PlayerRef onlineRef(UUID playerId) {
        // Any exception from the universe lookup is turned into null, the same as an offline
        // player.
        try {
            Universe universe = Universe.get();
            return universe != null ? universe.getPlayer(playerId) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves a jump or news link reference to a target the player can currently open via {@link #canOpen}, or null.
     */
    public String resolveTarget(PlayerRef playerRef, String value) {
        // Jump values go through BookTargets.fromJump and all others through NewsLogic.linkTarget.
        // The result is returned only when canOpen allows it.
        String target = BookTargets.isJump(value) ? BookTargets.fromJump(value) : NewsLogic.linkTarget(value);
        return target != null && canOpen(playerRef, target) ? target : null;
    }
}
