package com.talmevia.infohub.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.book.ActionResult;
import com.talmevia.infohub.book.BookService;
import com.talmevia.infohub.book.CommandView;
import com.talmevia.infohub.book.CommandsView;
import com.talmevia.infohub.book.FaqEntryView;
import com.talmevia.infohub.book.FaqView;
import com.talmevia.infohub.book.ParamView;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.ui.book.Binds;
import com.talmevia.infohub.ui.book.BookContext;
import com.talmevia.infohub.ui.book.BookModel;
import com.talmevia.infohub.ui.book.BookState;
import com.talmevia.infohub.ui.book.BookText;
import com.talmevia.infohub.ui.book.BookView;
import com.talmevia.infohub.ui.book.CommandsPane;
import com.talmevia.infohub.ui.book.FaqPane;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The Info Hub stateful book page.
 *
 * <p>The page holds a small {@code BookState} — current tab plus per-tab
 * focus — and re-renders on demand via {@code sendUpdate(commands, events,
 * false)}. Event bindings are re-registered on every render.</p>
 *
 * <p>This class owns the page lifecycle, event dispatch and the server-side
 * actions; rendering itself is delegated to {@link BookView}. Every value read
 * off the client goes through {@link PageEventData}.</p>
 */
public class InfoBookPage extends InteractiveCustomUIPage<InfoBookPage.PageEventData> {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    /** Minimum gap between two avatar-driven team refreshes. */
    private static final long AVATAR_REFRESH_MS = 200L;

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    /** The whole navigation state the render reads. */
    private final BookState state = new BookState();
    /** Whatever the last render registered. */
    private Binds binds = new Binds();
    /** The entity store last seen by {@code build} or an event; used to resolve the world for deferred work. */
    private Store<EntityStore> lastStore;
    /** Set on dismissal; turns still-pending deferred work into a no-op. */
    private volatile boolean dismissed;
    /** Dedups avatar resolutions arriving in a burst into one refresh. */
    private final AtomicBoolean avatarRefreshPending = new AtomicBoolean();
    private volatile long lastAvatarRefresh;

    public InfoBookPage(InfoHubPlugin plugin, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
    }

    /** Set the opening target; an unparseable target opens the start page with a status. */
    public InfoBookPage withTarget(String target) {
        KsLang.run(playerRef, () -> {
            BookModel.Target t = BookModel.Target.parse(target);
            // The status is set after navigate(), which clears it.
            navigate(t != null ? t : BookModel.Target.START, false);
            if (t == null) state.status(BookText.t("status.unavailable"), false);
        });
        return this;
    }

    /** Open directly into the required-rules confirmation. */
    public InfoBookPage withRulesConfirm() {
        // Takes effect at the first build, since the render reads the modal from state.
        state.modal = BookState.Modal.CONFIRM;
        state.confirmChecked = false;
        return this;
    }

    /** The live service: {@link InfoHubPlugin#getBookService()}. */
    private BookService service() {
        return plugin.getBookService();
    }

    /** Whether this page instance is still the player's open custom page. */
    private boolean isActive() {
        // A failure while reading the page manager counts as not active, so deferred work is
        // skipped.
        try {
            return !dismissed && player.getPageManager().getCustomPage() == this;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // Remember the store so deferred work can resolve its world.
        lastStore = store;
        KsLang.run(playerRef, () -> {
            ui.append("Pages/InfoHub/InfoBook.ui");
            render(ui, events);
        });
    }

    /** Re-render the current state into the open page. */
    private void refresh() {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        render(ui, events);
        sendUpdate(ui, events, false);
    }

    /**
     * Render everything into the supplied builders — full build or dynamic
     * update, identical content. A failing render shows a failure status with
     * only the close and start bindings instead of throwing.
     */
    private void render(UICommandBuilder ui, UIEventBuilder events) {
        Binds next = new Binds();
        // Without a service only the close button is bound. handleDataEvent closes the page on any
        // action in this state.
        if (service() == null) {
            // No service available yet: show a localized loading stub.
            ui.set("#Subtitle.Text", BookText.t("loading"));
            next.on("#CloseBtn", "close");
        } else {
            try {
                new BookView(new BookContext(plugin, player, playerRef, service(), state))
                        .render(ui, next);
                requestAvatars();
            } catch (RuntimeException e) {
                LOGGER.severe("Info Hub book render failed (" + state.tab + ") for "
                        + playerRef.getUsername() + ": " + e);
                e.printStackTrace();
                ui.set("#Status.Visible", true);
                ui.set("#StatusLabel.Text", BookText.t("status.failed"));
                // Drops any bindings the failed view registered before throwing. Only close and
                // start stay wired.
                next = new Binds();
                next.on("#CloseBtn", "close");
                next.on("#NavStart", "nav:start");
            }
        }
        // Binds are replaced only after rendering finishes. A failed render swaps in its own
        // minimal set instead of the partial one.
        binds = next;
        binds.apply(events);
    }

    /** Kick off the avatar fetch for the team tab — once per visit. */
    private void requestAvatars() {
        if (state.tab != BookModel.Tab.TEAM || state.avatarsRequested) return;
        // Set before the request because the callback's refresh renders again and comes back here.
        // Without the flag, every refresh would start a new fetch in an endless loop. navigate()
        // resets it when the team tab is entered.
        state.avatarsRequested = true;    // Debounce: avatar callback → refresh → request.
        try {
            service().requestAvatars(playerRef, this::onAvatarsReady);
        } catch (RuntimeException e) {
            LOGGER.warning("Info Hub: avatar request failed for "
                    + playerRef.getUsername() + ": " + e.getMessage());
        }
    }

    /**
     * Avatars became available: schedule one re-render of the team tab, at most
     * once per {@value AVATAR_REFRESH_MS} ms.
     */
    private void onAvatarsReady() {
        if (dismissed) return;
        // Only the first avatar callback of a burst schedules work. The flag is cleared once the
        // refresh runs on the world thread, when scheduling fails, or when no world can be found.
        // Later callbacks in between are simply dropped.
        if (!avatarRefreshPending.compareAndSet(false, true)) return;
        // Delay is whatever remains of the gap since the last refresh. For example, a refresh 50
        // ms ago gives 200 - 50 = 150 ms. While lastAvatarRefresh is still 0, the elapsed time is
        // huge and the delay clamps to 0.
        long wait = Math.max(0,
                AVATAR_REFRESH_MS - (System.currentTimeMillis() - lastAvatarRefresh));
        try {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(this::runAvatarRefresh,
                    wait, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // A failed schedule releases the flag so a later callback can try again.
            avatarRefreshPending.set(false);
        }
    }

    /** The deferred avatar refresh, run on the world thread. */
    private void runAvatarRefresh() {
        Store<EntityStore> store = lastStore;
        // lastStore is null until build() or an event has run. Without a world, the refresh is
        // dropped.
        World world = store != null ? store.getExternalData().getWorld() : null;
        if (world == null) {
            avatarRefreshPending.set(false);
            return;
        }
        world.execute(() -> {
            // Cleared before the tab and active checks, so an early return below still lets the
            // next avatar callback schedule a refresh.
            avatarRefreshPending.set(false);
            // Checked again on the world thread because the tab or the open page may have changed
            // during the delay.
            if (state.tab != BookModel.Tab.TEAM || !isActive()) return; // The user moved on.
            // Stamped before refreshing, so a failed refresh still counts toward the minimum gap.
            lastAvatarRefresh = System.currentTimeMillis();
            KsLang.run(playerRef, () -> {
                try {
                    refresh();
                } catch (RuntimeException e) {
                    LOGGER.warning("Info Hub: team refresh failed: " + e.getMessage());
                }
            });
        });
    }

    /** Stop late callbacks: this page no longer owns the player's UI. */
    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Set before the superclass runs, so callbacks already queued see the dismissal and do
        // nothing.
        dismissed = true;
        super.onDismiss(ref, store);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData data) {
        // No exception escapes this method: a failed action is logged and
        // answered with an empty update.
        lastStore = store;
        KsLang.run(playerRef, () -> {
            try {
                String action = data.action;
                // A payload with no action still gets an empty update, so the client's interaction
                // is answered.
                if (action == null) { sendUpdate(new UICommandBuilder(), false); return; }
                if ("close".equals(action) || service() == null) { close(); return; }
                // Re-render only when the action asks for it and this page is still the open one.
                // An action may have closed or replaced the page.
                if (dispatch(action, data, ref, store) && isActive()) refresh();
            } catch (RuntimeException e) {
                LOGGER.severe("Info Hub book event failed: " + e.getMessage());
                e.printStackTrace();
                // Always answer the interaction.
                if (isActive()) sendUpdate(new UICommandBuilder(), false);
            }
        });
    }

    /**
     * Apply one action of the form {@code verb[:arg]}. Returns whether the page
     * should re-render. While a modal is open only its own verbs ({@code cf},
     * {@code pm}) are handled.
     */
    private boolean dispatch(String action, PageEventData data,
                             Ref<EntityStore> ref, Store<EntityStore> store) {
        // Split at the first colon only, so "faqcmd:2:id" gives verb "faqcmd" and arg "2:id". With
        // no colon the arg is "".
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);

        // Modal overlays capture input — except their own verbs.
        if (state.modal != BookState.Modal.NONE
                && !verb.equals("cf") && !verb.equals("pm")) {
            return true;
        }

        switch (verb) {
            // ── navigation ────────────────────────────────────────────────
            case "nav" -> navigate(navTarget(arg), true);
            case "go" -> {
                BookModel.Target t = BookModel.Target.parse(arg);
                if (t == null) { state.status(BookText.t("status.unavailable"), false); break; }
                navigate(t, true);
            }
            case "news" -> navigate(new BookModel.Target(BookModel.Tab.NEWS, arg, null), true);
            case "back" -> back();
            case "search" -> search(data.query);

            // ── news ──────────────────────────────────────────────────────
            case "nfilter" -> state.newsFilter = BookModel.NEWS_TYPES.contains(arg) ? arg : "all";

            // ── rules ─────────────────────────────────────────────────────
            case "rcat" -> { state.ruleCat = arg; state.ruleFocus = null; state.clearStatus(); }
            // Reopens the confirmation with the box unticked.
            case "ack" -> { state.modal = BookState.Modal.CONFIRM; state.confirmChecked = false; }

            // ── required-rules confirmation ────────────────────────────────
            case "cf" -> confirmAction(arg);

            // ── faq ───────────────────────────────────────────────────────
            case "ffilter" -> state.faqFilter = arg.isEmpty() ? null : arg;
            // Only ever increases here.
            case "fpage" -> state.faqPillPage++;
            case "faq" -> {
                // Toggle: an open entry closes. An entry opens only if it exists in the current
                // FAQ, which keeps unknown ids out of faqOpen.
                if (!state.faqOpen.remove(arg)
                        && FaqPane.entry(service().faq(playerRef), arg) != null) {
                    state.faqOpen.add(arg);
                }
            }
            case "faqall" -> faqAll("open".equals(arg));
            case "faqcmd" -> faqCommand(arg);

            // ── commands ──────────────────────────────────────────────────
            case "cfilter" -> commandFilter(arg);
            case "cpage" -> state.cmdPillPage++;
            case "cmd" -> selectCommand(arg, null);
            case "sub" -> {
                // Selecting the open subcommand again deselects it. Either way the typed parameter
                // values are cleared.
                state.subId = arg.equals(state.subId) ? null : arg; // Toggles.
                state.clearParams = true;
                state.runText = null;
            }
            case "cmdchat" -> commandToChat(data);
            case "cmdrun" -> runCommand(data);

            // ── cross-plugin tiles ────────────────────────────────────────
            case "tile" -> { return tile(arg, ref, store); }
            case "pm" -> { return paramsAction(arg, data, ref, store); }

            // ── links ─────────────────────────────────────────────────────
            case "book" -> openBook(arg);
            case "link" -> {
                service().sendLink(playerRef, arg);
                state.status(BookText.t("server.link_sent"), true);
            }

            // Clamped at 0 here. There is no upper bound in this method.
            case "pg" -> state.pageIndex = Math.max(0, state.pageIndex + ("next".equals(arg) ? 1 : -1));
            case "sfilter" -> state.searchFilter = BookModel.HIT_TYPES.contains(arg) ? arg : "all";
            default -> LOGGER.fine("Info Hub book: unknown action " + action);
        }
        return true;
    }

    /** The navigation rail's tab names mapped onto targets. */
    private static BookModel.Target navTarget(String tab) {
        return switch (tab) {
            case "news" -> new BookModel.Target(BookModel.Tab.NEWS, null, null);
            case "rules" -> new BookModel.Target(BookModel.Tab.RULES, null, null);
            case "faq" -> new BookModel.Target(BookModel.Tab.FAQ, null, null);
            case "commands" -> new BookModel.Target(BookModel.Tab.COMMANDS, null, null);
            case "team" -> new BookModel.Target(BookModel.Tab.TEAM, null, null);
            case "server" -> new BookModel.Target(BookModel.Tab.SERVER, null, null);
            case "tiles" -> new BookModel.Target(BookModel.Tab.TILES, null, null);
            default -> BookModel.Target.START;
        };
    }

    /**
     * Move to a target: optionally records the current location in history,
     * clears the transient status, and applies the target's focus fields.
     */
    private void navigate(BookModel.Target t, boolean push) {
        // The current location is recorded before any state changes, so it describes where the
        // player was.
        if (push) BookModel.push(state.history, current().raw());
        state.clearStatus();
        state.runText = null;
        state.tab = t.tab();
        switch (t.tab()) {
            case NEWS -> {
                state.newsFocus = t.a();
                if (t.a() != null) state.newsFilter = "all";
            }
            case RULES -> {
                if (t.a() != null) state.ruleCat = t.a();
                state.ruleFocus = t.b();
            }
            case FAQ -> { if (t.a() != null) focusFaq(t.a()); }
            case COMMANDS -> {
                if (t.a() != null) {
                    state.cmdFilter = null;
                    selectCommand(t.a(), t.b());
                }
            }
            case PAGE -> {
                // A PAGE target must carry a page id, since it is dereferenced here. The index
                // resets only when the page changes. An explicit index in b then overrides it.
                if (!t.a().equals(state.pageId)) state.pageIndex = 0;
                state.pageId = t.a();
                if (t.b() != null) state.pageIndex = t.pageIndex();
            }
            case SEARCH -> {
                // pushQuery is set for every search navigation. search() clears it right after
                // navigating, so only other routes here, such as back or a deep link, leave it
                // set.
                state.query = BookModel.cleanQuery(t.a());
                state.searchFilter = "all";
                state.pushQuery = true;
            }
            case TEAM -> state.avatarsRequested = false; // Revisits may re-fetch.
            default -> { /* Nothing to focus. */ }
        }
    }

    /** The current location as a target — so back can return exactly here. */
    private BookModel.Target current() {
        return switch (state.tab) {
            case NEWS -> new BookModel.Target(BookModel.Tab.NEWS, null, null);
            case RULES -> new BookModel.Target(BookModel.Tab.RULES, state.ruleCat, null);
            case FAQ -> new BookModel.Target(BookModel.Tab.FAQ, null, null);
            // The subcommand is only part of the location when a command is selected.
            case COMMANDS -> new BookModel.Target(BookModel.Tab.COMMANDS, state.cmdId,
                    state.cmdId != null ? state.subId : null);
            // The page index travels as a string in the second field, so back returns to the same
            // page of the book.
            case PAGE -> new BookModel.Target(BookModel.Tab.PAGE, state.pageId,
                    String.valueOf(state.pageIndex));
            case SEARCH -> new BookModel.Target(BookModel.Tab.SEARCH, state.query, null);
            case TEAM -> new BookModel.Target(BookModel.Tab.TEAM, null, null);
            case SERVER -> new BookModel.Target(BookModel.Tab.SERVER, null, null);
            case TILES -> new BookModel.Target(BookModel.Tab.TILES, null, null);
            default -> BookModel.Target.START;
        };
    }

    /** Go to the previous parseable history entry that differs from here, else to the start. */
    private void back() {
        // Entries are consumed as they are read. Entries equal to the current location and
        // unparseable ones are skipped and lost. If the history runs out, the page goes to the
        // start.
        String here = current().raw();
        while (!state.history.isEmpty()) {
            String prev = state.history.pollFirst();
            if (prev.equals(here)) continue; // Same location as the current one.
            BookModel.Target t = BookModel.Target.parse(prev);
            if (t != null) { navigate(t, false); return; }
        }
        navigate(BookModel.Target.START, false);
    }

    /** The global search: an empty or too short query stays on the page with a status. */
    private void search(String raw) {
        // Disabled search is a silent no-op. dispatch still re-renders.
        if (!service().searchEnabled()) return;
        String q = BookModel.cleanQuery(raw);
        if (q.isEmpty()) { state.status(BookText.t("search.prompt"), false); return; }
        int min = service().searchMinLength();
        if (q.length() < min) {
            state.status(BookText.t("search.too_short", min), false);
            return;
        }
        navigate(new BookModel.Target(BookModel.Tab.SEARCH, q, null), true);
        // Overrides the flag navigate() just set for this typed search.
        state.pushQuery = false;
    }

    /** A FAQ deep link: expand the entry and select its category. */
    private void focusFaq(String entryId) {
        FaqView fv = service().faq(playerRef);
        String cat = FaqPane.categoryOf(fv, entryId);
        if (cat == null) return;
        state.faqFilter = cat;
        state.faqOpen.add(entryId);
    }

    /** Expand or collapse the FAQ entries of the active category. */
    private void faqAll(boolean open) {
        FaqView fv = service().faq(playerRef);
        for (FaqPane.Line l : FaqPane.lines(fv, state.faqFilter)) {
            if (open) state.faqOpen.add(l.entry().id());
            else state.faqOpen.remove(l.entry().id());
        }
    }

    /** Send a FAQ entry's quick command ({@code index:entryId}) to the player's chat. */
    private void faqCommand(String arg) {
        int colon = arg.indexOf(':');
        // Rejects both a missing colon and an empty index part. For example, "1:entryId" gives
        // index 1.
        if (colon <= 0) return;
        int index;
        try { index = Integer.parseInt(arg.substring(0, colon)); }
        catch (NumberFormatException e) { return; }
        FaqEntryView e = FaqPane.entry(service().faq(playerRef), arg.substring(colon + 1));
        // Out-of-range or negative indexes and entries without commands are ignored without a
        // status.
        if (e == null || e.commands() == null
                || index < 0 || index >= e.commands().size()) return;
        String line = e.commands().get(index);
        service().sendToChat(playerRef, line);
        // Only the first 40 characters of the line are echoed in the status.
        state.status(BookText.t("cmd.in_chat", BookModel.truncate(line, 40)), true);
    }

    /** Category switcher: the argument is the category's index. */
    private void commandFilter(String arg) {
        state.runText = null;
        if (arg.isEmpty()) { state.cmdFilter = null; return; }
        CommandsView cv = service().commands(player, playerRef);
        try {
            int i = Integer.parseInt(arg);
            List<String> cats = cv.categories();
            // An out-of-range or non-numeric index falls back to null, meaning no category filter.
            state.cmdFilter = cats != null && i >= 0 && i < cats.size() ? cats.get(i) : null;
        } catch (NumberFormatException e) { state.cmdFilter = null; }
    }

    private void selectCommand(String id, String subId) {
        // A null subId counts as the same selection, so reselecting a command keeps its typed
        // values.
        if (id.equals(state.cmdId) && (subId == null || subId.equals(state.subId))) {
            // Reselecting the same command keeps typed values.
        } else {
            state.clearParams = true;
        }
        state.cmdId = id;
        state.subId = subId;
        state.runText = null;
    }

    /** Resolve the current selection: {@code {root, sub-or-null}}, or null if it vanished. */
    private CommandView[] selection() {
        CommandsView cv = service().commands(player, playerRef);
        CommandView cmd = CommandsPane.find(cv.commands(), state.cmdId);
        if (cmd == null) return null;
        // A subcommand that no longer exists resolves to null, and callers then fall back to the
        // root command.
        CommandView sub = state.subId != null ? CommandsPane.find(cmd.subs(), state.subId) : null;
        return new CommandView[] {cmd, sub};
    }

    /** Send the shown command's full line — root, or {@code root sub} for a subcommand — to chat. */
    private void commandToChat(PageEventData data) {
        CommandView[] sel = selection();
        if (sel == null) return;
        CommandView shown = sel[1] != null ? sel[1] : sel[0];
        String base = sel[1] != null
                ? BookModel.subLine(sel[0].name(), sel[1].name())
                : sel[0].name();
        String line = BookModel.commandLine(base, data.values(paramCount(shown)));
        service().sendToChat(playerRef, line);
        state.status(BookText.t("cmd.in_chat", BookModel.truncate(line, 40)), true);
    }

    /** Run the shown command server-side and show the localized outcome. */
    private void runCommand(PageEventData data) {
        CommandView[] sel = selection();
        if (sel == null) return;
        CommandView shown = sel[1] != null ? sel[1] : sel[0];
        if (!shown.runnable()) return;
        // A command with no param list is treated as having none. Values are still read per
        // paramCount().
        List<ParamView> params = shown.params() != null ? shown.params() : List.of();
        List<String> values = data.values(paramCount(shown));

        // Missing required params are reported as status, not exceptions.
        List<String> missing = missing(params, values);
        if (!missing.isEmpty()) {
            state.runText = BookText.message("infohub.book.cmd.missing_param",
                    Map.of("name", String.join(", ", missing)));
            state.runOk = false;
            return;
        }

        String base = sel[1] != null ? BookModel.subLine(sel[0].name(), sel[1].name()) : sel[0].name();
        ActionResult r = service().runCommand(
                player, playerRef, sel[0].id(), sel[1] != null ? sel[1].id() : null, byName(params, values));
        if (r == null) return;

        String text = BookText.message(r.messageKey(), r.args());
        // Precedence: the service's own message, then a generic success line built from the typed
        // values, then the generic failure text.
        state.runText = !text.isBlank()
                ? text
                : r.ok()
                ? BookText.message("infohub.book.cmd.ran", Map.of("command", BookModel.commandLine(base, values)))
                : BookText.t("status.failed");
        state.runOk = r.ok();
        if (r.openTarget() != null) jump(r.openTarget());
    }

    private static int paramCount(CommandView c) {
        // Never more than BookModel.PARAM_SLOTS, which is also the number of payload slots read.
        return Math.min(BookModel.PARAM_SLOTS, c.params() != null ? c.params().size() : 0);
    }

    private static List<String> missing(List<ParamView> params, List<String> values) {
        List<String> names = new ArrayList<>();
        List<Boolean> required = new ArrayList<>();
        // Params beyond the slot count are never checked for being required.
        for (ParamView p : params.subList(0, Math.min(BookModel.PARAM_SLOTS, params.size()))) {
            names.add(p.name());
            required.add(p.required());
        }
        return BookModel.missingRequired(names, required, values);
    }

    /** Argument map: param name → trimmed non-blank value. */
    private static Map<String, String> byName(List<ParamView> params, List<String> values) {
        Map<String, String> out = new LinkedHashMap<>();
        // Pairs names and values by position. Blank values are left out of the map entirely rather
        // than sent as empty strings.
        for (int i = 0; i < Math.min(params.size(), values.size()); i++) {
            String v = values.get(i);
            if (v != null && !v.isBlank()) out.put(params.get(i).name(), v.strip());
        }
        return out;
    }

    /** A cross-plugin tile: no params → run immediately server-side; params → the modal parameter form. */
    private boolean tile(String tileRef, Ref<EntityStore> entity, Store<EntityStore> store) {
        ParamView[] params = service().tileParams(playerRef, tileRef);
        // A tile with params opens the form instead of running. Its fields are cleared for the
        // next render.
        if (params != null && params.length > 0) {
            state.modal = BookState.Modal.PARAMS;
            state.paramsTile = tileRef;
            state.paramsError = null;
            state.clearModalFields = true;
            return true;
        }
        result(service().runTile(player, playerRef, entity, store, tileRef, Map.of()));
        return true;
    }

    /** The parameter form: cancel, or submit after checking required values. */
    private boolean paramsAction(String arg, PageEventData data,
                                 Ref<EntityStore> entity, Store<EntityStore> store) {
        // A stray "pm" action with no parameter form open does nothing.
        if (state.modal != BookState.Modal.PARAMS) return true;
        if ("cancel".equals(arg)) { state.modal = BookState.Modal.NONE; return true; }

        // The params are looked up again at submit time and matched to the slots by position.
        ParamView[] arr = service().tileParams(playerRef, state.paramsTile);
        List<ParamView> params = arr != null ? List.of(arr) : List.of();
        List<String> values = data.values(Math.min(BookModel.PARAM_SLOTS, params.size()));

        List<String> missing = missing(params, values);
        if (!missing.isEmpty()) {
            state.paramsError = BookText.t("params.missing", String.join(", ", missing));
            return true;
        }
        // The form closes before the run, so a failing run reports through the status rather than
        // the form's error line.
        state.modal = BookState.Modal.NONE;
        result(service().runTile(player, playerRef, entity, store, state.paramsTile,
                byName(params, values)));
        return true;
    }

    /** Open a linked book and show the outcome. */
    private void openBook(String id) {
        result(service().openBookLink(player, playerRef, id));
    }

    /** Show an action outcome as status, jumping to its open target if it has one. */
    private void result(ActionResult r) {
        if (r == null) return;
        String text = BookText.message(r.messageKey(), r.args());
        // Jump before setting the status, because navigate() clears the status. The other order
        // would wipe the outcome text.
        if (r.openTarget() != null) {
            jump(r.openTarget());
        }
        // A blank message on success shows no status at all. A blank message on failure falls back
        // to the generic failure text.
        state.status(!text.isBlank() ? text : r.ok() ? null : BookText.t("status.failed"), r.ok());
    }

    /** Navigate with history to a target string; unparseable targets are ignored. */
    private void jump(String target) {
        BookModel.Target t = BookModel.Target.parse(target);
        if (t != null) navigate(t, true);
    }

    /** The required-rules modal. */
    private void confirmAction(String arg) {
        // Confirmation verbs are ignored unless the confirmation modal is open.
        if (state.modal != BookState.Modal.CONFIRM) return;
        switch (arg) {
            case "check" -> state.confirmChecked = !state.confirmChecked;
            case "read" -> {
                state.modal = BookState.Modal.NONE;
                navigate(new BookModel.Target(BookModel.Tab.RULES, null, null), true);
            }
            case "ok" -> { // Only acknowledged once the checkbox is ticked.
                // "ok" with the box unticked leaves the modal open and records nothing.
                if (!state.confirmChecked) return;
                service().acknowledgeRules(playerRef.getUuid());
                state.modal = BookState.Modal.NONE;
                state.status(BookText.t("confirm.done"), true);
            }
            default -> { }
        }
    }

    // ── Event payload ─────────────────────────────────────────────────────

    /**
     * Event payload: the action string, the live search query, and up to five
     * parameter value slots.
     */
    public static class PageEventData {

        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(
                PageEventData.class, PageEventData::new)
                .addField(new KeyedCodec<>("Action", Codec.STRING),
                        (d, v) -> d.action = v, d -> d.action)
                .addField(new KeyedCodec<>("@Query", Codec.STRING),
                        (d, v) -> d.query = v, d -> d.query)
                .addField(new KeyedCodec<>("@P0", Codec.STRING),
                        (d, v) -> d.p0 = v, d -> d.p0)
                .addField(new KeyedCodec<>("@P1", Codec.STRING),
                        (d, v) -> d.p1 = v, d -> d.p1)
                .addField(new KeyedCodec<>("@P2", Codec.STRING),
                        (d, v) -> d.p2 = v, d -> d.p2)
                .addField(new KeyedCodec<>("@P3", Codec.STRING),
                        (d, v) -> d.p3 = v, d -> d.p3)
                .addField(new KeyedCodec<>("@P4", Codec.STRING),
                        (d, v) -> d.p4 = v, d -> d.p4)
                .build();

        /** Maximum length of a single parameter value. */
        private static final int VALUE_MAX = 64;

        private String action;
        private String query;
        private String p0, p1, p2, p3, p4;

        // The first {@code count} slots, each capped at VALUE_MAX; missing
        // slots default to empty.
        List<String> values(int count) {
            String[] all = {p0, p1, p2, p3, p4};
            List<String> out = new ArrayList<>();
            // At most five slots exist, whatever count is asked for. A count of 7 still yields 5
            // values.
            for (int i = 0; i < Math.min(count, all.length); i++) {
                String v = all[i];
                // For example, a 70-character value is cut to its first 64. A null slot becomes
                // "", so the list always has one entry per requested slot.
                if (v != null && v.length() > VALUE_MAX) v = v.substring(0, VALUE_MAX);
                out.add(v == null ? "" : v);
            }
            return out;
        }
    }
}
