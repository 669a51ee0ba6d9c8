package com.talmevia.infohub.ui.ihadmin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.admin.Change;
import com.talmevia.infohub.admin.CommitResult;
import com.talmevia.infohub.admin.InfoAdminAccess;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.admin.InfoDraftRegistry;
import com.talmevia.infohub.admin.Issue;
import com.talmevia.infohub.admin.JumpTarget;
import com.talmevia.infohub.admin.RuleImpact;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.ui.InfoScreens;
import com.talmevia.infohub.webeditor.CoreBridge;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The admin shell: one chrome -- top bar, side rail, search, status bar -- around
 * exactly one active {@link AdminTab}.
 *
 * <h2>Event routing</h2>
 * Every action arrives here namespaced: shell events carry {@code ih:...}, tab events
 * carry {@code <tabId>:...}. The shell handles the former and forwards the latter to
 * the active tab only. Two rules keep both sides safe:
 * <ul>
 *   <li>a tab event for a tab that is not the active one is dropped;</li>
 *   <li>tab rendering runs inside its own try/catch, so a broken tab degrades to one
 *       status line instead of dropping the unsaved draft.</li>
 * </ul>
 *
 * <h2>Front ends</h2>
 * The surface hosting the shell implements {@link Host}; everything else is front-end
 * agnostic. The shell closes ONLY through {@link Host#close()}.
 */
public final class AdminShell implements AdminCtx {

    /** Main shell document. */
    public static final String DOC = "Pages/InfoHub/Admin/IhWindow.ui";
    /** Where the active tab mounts its body. */
    public static final String BODY = "#TabBody";
    /** The single modal host. */
    public static final String MODAL_HOST = "#ModalHost";
    /** The item picker's own host. */
    static final String PICKER_HOST = "#IhPickerHost";

    /** Namespace of every shell action id. */
    static final String PREFIX = "ih:";

    private static final Logger LOGGER = Logger.getLogger("InfoHub Admin");
    /** Delay of a coalesced soft refresh. */
    private static final long SOFT_DELAY_MS = 250L;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    /** The surface that hosts the shell. */
    public interface Host {
        /** Ships a command batch. */
        void send(UICommandBuilder commands, UIEventBuilder events);

        /** Closes the surface. The ONLY close. */
        void close();

        /**
         * Whether the surface is still open. Deferred work (a soft-refresh timer, a
         * world-thread job) checks it before sending.
         */
        boolean isActive();
    }

    // Overlay identities the [modal] slot switches between.
    enum Overlay { NONE, CONFIRM, CLOSE, RULES }

    /** How the user asked to leave. */
    enum Leave { CLOSE, BACK }

    private final InfoHubPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private final Host host;
    private final InfoDraft draft;

    /** Lazily created, one per id, once actually opened. */
    private final Map<String, AdminTab> tabs = new HashMap<>();
    private final ItemPick itemPicker = new ItemPick();
    private final ShellState st = new ShellState();

    // Session references.
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;
    // Whether the first build already opened the initial tab.
    private boolean built;
    // Whether the next frame includes [body] and [modal] clears+mounts (see render()).
    private boolean mountBody = true;
    private boolean mountModal;
    // Pick callback for the item picker; run after it closes.
    private Consumer<String> pickerCallback;
    // Memos for changes()/issues(). They hold values only while a render pass is
    // being built; outside render() they are never read or written.
    private List<Change> cachedChanges;
    private List<Issue> cachedIssues;
    private boolean renderPass;
    // A coalesced soft refresh is already scheduled; further edits ride the same one
    // instead of stacking.
    private volatile boolean softPending;
    // Generation of the latest openTab. A tab's open() may re-enter the shell and open
    // ANOTHER tab; the inner (later) navigation then wins over the outer call.
    private int openGen;

    // Set once the admin answered the rule-version warning, so the save it
    // interrupted goes through.
    private boolean rulesAsked;

    // Non-null while an async request is in flight; holds its status key. While it is
    // set, handle() only accepts actions that move the view, type into search or
    // answer a pending dialog.
    private String busy;

    public AdminShell(InfoHubPlugin plugin, Player player, PlayerRef playerRef, Host host) {
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.host = host;
        // The shell never builds the draft; it borrows the player's registry entry.
        this.draft = InfoDraftRegistry.of(playerRef.getUuid());
    }

    /**
     * Pre-selects the tab and its tab-local argument. {@link #build} opens it on the
     * first build.
     */
    public void openOn(String tabId, String arg) {
        // An unknown id is ignored and the preset tab stays selected.
        if (AdminTabs.isTab(tabId)) {
            st.current = tabId;
            st.openArg = arg;
        }
    }

    /** Builds the shell into a command batch. */
    public void build(Ref<EntityStore> ref, Store<EntityStore> store,
                      UICommandBuilder ui, UIEventBuilder events) {
        this.ref = ref;
        this.store = store;
        // Refreshed on every build and event, so a changed console permission applies without
        // reopening.
        draft.setMayConsole(mayConsole());
        ui.append(DOC);
        itemPicker.mount(ui, PICKER_HOST);
        if (!built) {
            // Set before the initial open, so a throwing open() is not retried on the next build.
            built = true;
            AdminTab first = tab(st.current);
            if (first != null) first.open(st.openArg, this);
            // Surface a restored draft once, on the first build only.
            int restored = draft.changeCount();
            if (restored > 0) status(t("ihadmin.status.restored", restored), Tone.WARN);
            st.lastSave = ShellText.lastSave(draft);
        }
        // Paint the body and (if one is open) the modal slot from scratch.
        mountBody = true;
        // Only remount the modal slot when a modal is open; otherwise it stays as the cleared
        // document left it.
        mountModal = st.modalDoc != null;
        st.resetShown();
        render(ui, events, true);
        // A later redraw reuses the mounted body unless something sets mountBody again.
        mountBody = false;
    }

    /**
     * Renders one frame and sends it through the host. On a render failure the
     * shown-state is reset and the next frame remounts body and modal.
     */
    private void redraw(boolean push) {
        if (!host.isActive()) return; // see Host#isActive
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        try {
            render(ui, events, push);
        } catch (RuntimeException e) {
            st.resetShown();
            mountBody = true;
            mountModal = true;
            throw e;
        }
        host.send(ui, events);
        // Cleared only after a successful send. A failed frame keeps mountBody set so the remount
        // is retried.
        mountBody = false;
    }

    /** Composes one frame into the given batch. */
    private void render(UICommandBuilder ui, UIEventBuilder ev, boolean push) {
        // Memos are reset at the start and in finally, so changes()/issues() never serve values
        // computed before this pass.
        cachedChanges = null;
        cachedIssues = null;
        renderPass = true;
        try {
            AdminTab tab = tab(st.current);
            if (mountBody) {
                ui.clear(BODY);
                if (tab != null) tab.mount(ui, this);
            }
            if (mountModal) {
                ui.clear(MODAL_HOST);
                if (st.modalDoc != null) ui.append(MODAL_HOST, st.modalDoc);
                // Cleared right after mounting. A modal opened or closed by tab.render() sets it
                // again, which the check below detects.
                mountModal = false;
            }
            ShellView.render(ui, ev, this, st, tab, push);
            if (tab != null) {
                try {
                    tab.render(ui, ev, this, push);
                } catch (RuntimeException e) {
                    LOGGER.warning("Info Hub admin: tab " + tab.id()
                        + " failed to render: " + e);
                    e.printStackTrace();
                    ShellView.status(ui, t("ihadmin.status.tab_failed"), Tone.BAD);
                }
            }
            // The tab render may have opened or closed a modal during this pass.
            if (mountModal && st.modalDoc == null) {
                ui.clear(MODAL_HOST);
                mountModal = false;
            } else if (mountModal) {
                // A modal opened during this pass is mounted by a later soft refresh.
                scheduleSoft();
            }
            itemPicker.render(ui, ev, playerRef);
            ui.set("#IhPickLayer.Visible", itemPicker.isOpen());
        } finally {
            // The memos never outlive the pass.
            renderPass = false;
            cachedChanges = null;
            cachedIssues = null;
        }
    }

    /** Routes one shell or tab action. */
    public void handle(Ref<EntityStore> ref, Store<EntityStore> store, AdminEvent e) {
        this.ref = ref;
        this.store = store;
        // Any admin interaction is activity -- it is what keeps an open draft alive.
        InfoDraftRegistry.touch(playerRef.getUuid());
        // Access is re-checked on EVERY event rather than cached at open.
        if (!InfoAdminAccess.mayView(playerRef)) {
            InfoAdminAccess.sendNoPermission(playerRef);
            host.close();
            return;
        }
        // The console capability follows the player the same way the view gate does.
        draft.setMayConsole(mayConsole());
        String action = e.action();
        if (action == null || action.isEmpty()) return;

        // While busy, only view-moving actions, search input and cancel answers pass. Everything
        // else is refused.
        if (busy != null && !freeWhileBusy(action)) {
            // A refused button press is reported; keystrokes are dropped silently.
            if (!action.contains(":in:") && !action.startsWith(PREFIX + "in:")) {
                status(t("ihadmin.status.busy"), Tone.WARN);
                redraw(true);
            }
            return;
        }

        // Item picker first: while it is up, its actions go to it.
        if (itemPicker.owns(action)) {
            pickerEvent(action, e.pickerQuery());
            return;
        }

        if (action.startsWith(PREFIX)) {
            String verb = action.substring(PREFIX.length());
            // Strips "in:" and passes the field name, for example "search".
            if (verb.startsWith("in:")) {
                shellInput(verb.substring(3), e.value());
            } else if (shellAction(verb)) {
                redraw(true);
            }
            return;
        }

        // Tab action: forward only to the ACTIVE tab.
        routeToTab(action, e.value());
    }

    /** Shell actions that stay accepted while a request is pending. */
    private static final Set<String> FREE_WHILE_BUSY = Set.of(
        "nav", "hit", "check", "changes", "chg", "close", "back");

    private static boolean freeWhileBusy(String action) {
        if (!action.startsWith(PREFIX)) return false;
        String verb = action.substring(PREFIX.length());
        // Search typing and the cancelling answers of dialogs always go through.
        if (verb.equals("in:search") || verb.equals("closeask:keep")
            || verb.equals("confirm:cancel") || verb.equals("rules:cancel")) return true;
        int colon = verb.indexOf(':');
        // Matches on the verb before the first colon. For example, "ih:chg:3" checks "chg"
        // (accepted) and "ih:save" checks "save" (refused).
        return FREE_WHILE_BUSY.contains(colon < 0 ? verb : verb.substring(0, colon));
    }

    // ---- Routing -----------------------------------------------------------

    private void routeToTab(String action, String value) {
        int colon = action.indexOf(':');
        // A leading colon gives an empty tab id and is ignored like a missing colon.
        if (colon <= 0) return; // no namespace -- not addressed to a tab
        String tabId = action.substring(0, colon);
        String verb = action.substring(colon + 1);

        // Must be the CURRENT tab: a late event after navigation must not act in a
        // different tab.
        if (!tabId.equals(st.current)) return;
        AdminTab tab = tab(tabId);
        if (tab == null) return;

        // Input neither closes search nor redraws immediately; the soft refresh coalesces
        // keystrokes.
        if (verb.startsWith("in:")) {
            // Field input: the frame follows as a coalesced soft refresh.
            tab.handle(verb, value, this);
            scheduleSoft();
            return;
        }
        // A real action closes the search and the changes panel.
        st.closeSearch();
        st.changesOpen = false;
        // Redraws only when the tab reports that something changed.
        if (tab.handle(verb, value, this)) redraw(true);
    }

    private void shellInput(String field, String value) {
        if ("search".equals(field)) {
            st.searchQuery = value != null ? value : "";
            st.hits = ShellSearch.hits(this, st.searchQuery);
            // A soft refresh while typing, never a full redraw per keystroke.
            scheduleSoft();
        }
    }

    /** Runs a non-tab shell action. Returns whether to rebuild. */
    private boolean shellAction(String verb) {
        int colon = verb.indexOf(':');
        String what = colon < 0 ? verb : verb.substring(0, colon);
        String arg = colon < 0 ? "" : verb.substring(colon + 1);

        switch (what) {
            case "nav":
                st.closeSearch();
                st.changesOpen = false;
                // An unknown nav id still closes search and the panel and returns true, so the
                // view redraws.
                if (AdminNav.byId(arg) != null) openTab(arg, null);
                return true;
            case "hit":
                // The hit index refers to the flattened order of the current hits, which are read
                // before the search is closed.
                List<GlobalSearch.Hit> flat = GlobalSearch.flatten(st.hits);
                // parseInt returns -1 for null or non-numeric input; the bounds check then rejects
                // it.
                int i = parseInt(arg);
                st.closeSearch();
                if (i >= 0 && i < flat.size()) jump(flat.get(i).target());
                return true;
            case "check":
                st.changesOpen = false;
                // With unsaved changes the checker opens on the draft, otherwise on everything.
                openTab("check", draft.hasChanges() ? "draft" : "all");
                return true;
            case "save":
                save(false, false);
                return true;
            case "saveforce":
                // Save that overwrites conflicting changes.
                save(true, false);
                return true;
            case "discard":
                // Discard is never one stray click: it opens a confirm dialog, and only
                // the dialog's ok runs it.
                if (!draft.changes().isEmpty()) {
                    confirm(t("ihadmin.discard.title"),
                        t("ihadmin.discard.text", draft.changes().size()),
                        t("ihadmin.discard.ok"), PREFIX + "discardok", true);
                }
                return true;
            case "discardok":
                discard();
                return true;
            case "changes":
                st.changesOpen = !st.changesOpen;
                return true;
            case "chg":
                // Jump to the change's page, then close the panel.
                List<Change> list = draft.changes();
                int idx = parseInt(arg);
                st.changesOpen = false;
                // A change without a target only closes the panel.
                if (idx >= 0 && idx < list.size() && list.get(idx).target() != null) {
                    jump(list.get(idx).target());
                }
                return true;
            case "close":
                // leave() returns false when it exits, so no redraw is sent to a closing surface.
                return leave(Leave.CLOSE);
            case "back":
                return leave(Leave.BACK);
            case "closeask":
                return closeAsk(arg);
            case "confirm":
                return confirmed("ok".equals(arg));
            case "rules":
                return rulesAnswer(arg);
            default:
                LOGGER.fine("Info Hub admin: unknown shell action " + verb);
                return true;
        }
    }

    // ---- Item picker -------------------------------------------------------

    private void pickerEvent(String action, String query) {
        ItemPick.Result r = itemPicker.handle(action, query, playerRef);
        switch (r.kind()) {
            case SEARCH -> scheduleSoft(); // never a full redraw mid-typing
            case CHANGED -> redraw(true);
            case CLOSED -> {
                pickerCallback = null;
                redraw(true);
            }
            case PICKED, CLEARED -> {
                Consumer<String> cb = pickerCallback;
                pickerCallback = null;
                if (cb != null) {
                    try {
                        cb.accept(r.kind() == ItemPick.Kind.PICKED ? r.itemId() : null);
                    } catch (RuntimeException e) {
                        LOGGER.warning("Info Hub admin: item picker result failed: " + e);
                    }
                }
                redraw(true);
            }
            default -> { }
        }
    }

    // ---- Save / discard ----------------------------------------------------

    private void save(boolean overwriteCore, boolean leaveAfter) {
        // Also guarded here because save() is reached through confirm and rules answers, not only
        // the gated button path.
        if (busy != null) {
            status(t("ihadmin.status.busy"), Tone.WARN);
            return;
        }
        if (draft.changes().isEmpty()) {
            status(t("ihadmin.status.nothing"), Tone.MUTED);
            return;
        }
        if (!InfoAdminAccess.mayWrite(playerRef)) {
            status(t(InfoAdminAccess.isShowcaseVisitor(playerRef)
                ? "ihadmin.status.view_only" : "ihadmin.status.no_write"), Tone.BAD);
            return;
        }
        // A draft with blocking issues is never written: jump to the checker.
        int blocking = draft.blockingIssues().size();
        if (blocking > 0) {
            openTab("check", "draft");
            status(t("ihadmin.status.save_blocked", blocking), Tone.BAD);
            return;
        }
        // Rule changes that need acknowledgement interrupt the save once with the
        // rules overlay. Not shown for a forced save.
        RuleImpact impact = draft.ruleImpact();
        // Asked at most once per save: rulesAsked lets the resumed save through, and a forced save
        // skips the overlay.
        if (!overwriteCore && !rulesAsked && impact.ackRequired() && !impact.changed().isEmpty()) {
            st.overlay = Overlay.RULES;
            st.leaveAfterSave = leaveAfter;
            return;
        }
        // Reset before committing so the next save asks again.
        rulesAsked = false;
        // The commit runs asynchronously; the result is handled back on the world
        // thread.
        runAsync("ihadmin.status.saving",
            ex -> draft.commitAsync(playerRef, overwriteCore, ex),
            r -> committed(r, leaveAfter));
    }

    /** Presents a commit result. Its text is a {@code key+args} record resolved
     *  through the player's language. */
    private void committed(CommitResult r, boolean leaveAfter) {
        String text = t(r.key(), r.args());
        switch (r.status()) {
            case SAVED -> {
                st.lastSave = System.currentTimeMillis();
                String done = t("ihadmin.status.saved", time(st.lastSave), text);
                if (r.restartNeeded()) done += " " + t("ihadmin.status.restart");
                status(done, Tone.OK);
                reopenCurrent();
                // Leave only after the save really succeeded and the surface is still open. Other
                // results keep the shell open.
                if (leaveAfter && host.isActive()) exit();
            }
            case NOTHING_TO_SAVE -> status(text, Tone.MUTED);
            case BLOCKED -> {
                openTab("check", "draft");
                status(text, Tone.BAD);
            }
            case CONFLICT -> {
                status(text, Tone.BAD);
                // The ok action maps to saveforce, that is, save(true, false). Leave-after-save is
                // not carried over, and the rules overlay is skipped.
                confirm(t("ihadmin.conflict.title"),
                    text + " " + t("ihadmin.conflict.hint", conflictList(r.conflicts())),
                    t("ihadmin.conflict.ok"), PREFIX + "saveforce", true);
            }
            default -> status(text, Tone.BAD);
        }
    }

    /** Conflicting entries as a readable list, capped at four. */
    private static String conflictList(List<String> conflicts) {
        // Caps the list at four. For example, six names give the first four followed by " …".
        if (conflicts.size() <= 4) return String.join(", ", conflicts);
        return String.join(", ", conflicts.subList(0, 4)) + " …";
    }

    /** Answers the rule-version warning and continues the save it interrupted. */
    private boolean rulesAnswer(String arg) {
        switch (arg) {
            case "opt" -> {
                // Toggles the option and keeps the overlay up; nothing is saved yet.
                draft.setRuleCorrectionOnly(!draft.ruleCorrectionOnly());
                return true;
            }
            case "save" -> {
                st.overlay = Overlay.NONE;
                rulesAsked = true;
                // Read before it is cleared, so the resumed save keeps the original
                // close-after-save request.
                boolean leaving = st.leaveAfterSave;
                st.leaveAfterSave = false;
                save(false, leaving);
                return true;
            }
            default -> { // cancel -- nothing was written
                st.overlay = Overlay.NONE;
                st.leaveAfterSave = false;
                return true;
            }
        }
    }

    private void discard() {
        if (draft.changes().isEmpty()) return;
        draft.discard();
        status(t("ihadmin.status.discarded"), Tone.MUTED);
        reopenCurrent();
    }

    /** Reloads the current tab from the now-saved (or now-reverted) state. */
    private void reopenCurrent() {
        AdminTab tab = tab(st.current);
        // Nothing to reload when no tab is open.
        if (tab == null) return; // nothing opened yet, nothing to reload
        closeModal();
        // A plain open on the same tab, not openTab(): that would leave() the tab
        // first and bump the open generation.
        tab.open(st.openArg, this);
        // Force the next frame to remount the body.
        mountBody = true;
    }

    // ---- Close / leave -----------------------------------------------------

    private boolean leave(Leave how) {
        st.leave = how;
        // View-only keeps no draft: any staged edit is discarded and leaving is a
        // plain exit.
        if (viewOnly()) {
            // Leaving view-only drops the draft from the registry as well, so nothing survives
            // into a later session.
            draft.discard();
            InfoDraftRegistry.drop(playerRef.getUuid());
            return exit();
        }
        // Unsaved changes ask first; the CLOSE overlay answers through closeAsk().
        if (!draft.changes().isEmpty()) {
            st.overlay = Overlay.CLOSE;
            return true;
        }
        return exit();
    }

    private boolean closeAsk(String how) {
        switch (how) {
            case "keep" -> {
                // The draft survives; the page stays as it was.
                st.overlay = Overlay.NONE;
                return true;
            }
            case "discard" -> {
                st.overlay = Overlay.NONE;
                draft.discard();
                InfoDraftRegistry.drop(playerRef.getUuid());
                return exit();
            }
            case "save" -> {
                st.overlay = Overlay.NONE;
                // Leave only after a SUCCESSFUL save.
                save(false, true);
                return true;
            }
            default -> {
                return true;
            }
        }
    }

    /** Tears down the active tab and closes, by how the user asked to leave. */
    private boolean exit() {
        AdminTab tab = tab(st.current);
        if (tab != null) tab.leave(this);
        if (itemPicker.isOpen()) itemPicker.close();
        // BACK first tries the core admin screen. Only if that does not open does the surface
        // close.
        if (st.leave == Leave.BACK
            && CoreBridge.openCoreAdmin(player, playerRef, ref, store)) {
            return false;
        }
        host.close();
        return false;
    }

    // ---- Confirm dialogs ---------------------------------------------------

    private boolean confirmed(boolean ok) {
        // Captured before clearing, because the follow-up action may open a new confirm of its
        // own.
        String action = st.confirmAction;
        st.overlay = Overlay.NONE;
        st.confirmAction = null;
        if (ok && action != null) {
            // For example, "ih:discardok" or "ih:saveforce" is run as a shell action with the
            // prefix stripped.
            if (action.startsWith(PREFIX)) return shellAction(action.substring(PREFIX.length()));
            int colon = action.indexOf(':');
            // A tab action runs only if its tab is still current; otherwise the answer just closes
            // the dialog.
            if (colon > 0 && action.substring(0, colon).equals(st.current)) {
                AdminTab tab = tab(st.current);
                if (tab != null) tab.handle(action.substring(colon + 1), null, this);
                return true; // overlay already closed above
            }
        }
        return true;
    }

    // ---- Lifecycle / recovery ----------------------------------------------

    /**
     * Clears any stuck overlay and shown-state, then re-renders into the same
     * session -- the draft is intact, nothing is saved.
     */
    public void recover() {
        closeModal();
        st.overlay = Overlay.NONE;
        st.changesOpen = false;
        st.resetShown();
        mountBody = true;
        redraw(true);
    }

    /**
     * The surface went away without the player choosing to. The draft stays in the
     * registry.
     */
    public void dismissed() {
        AdminTab tab = tab(st.current);
        if (tab != null) tab.leave(this);
    }

    // ---- AdminCtx: state ---------------------------------------------------

    @Override
    public boolean busy() {
        return busy != null;
    }

    /**
     * Runs an async request behind the busy gate. {@code start} receives the world
     * executor and returns the future; its completion is delivered back on the world
     * thread, where {@code onDone} runs. Returns {@code false} -- and does nothing --
     * while another request is in flight or when the request could not start.
     */
    @Override
    public <T> boolean runAsync(String busyKey,
                                Function<Executor, CompletableFuture<T>> start,
                                Consumer<T> onDone) {
        if (busy != null) {
            status(t("ihadmin.status.busy"), Tone.WARN);
            return false;
        }
        // Resolved before busy is set, so a failure while looking up the world cannot leave busy
        // set.
        Executor world = worldExecutor();
        busy = busyKey;
        status(t(busyKey), Tone.GOLD);
        CompletableFuture<T> future;
        try {
            future = start.apply(world);
        } catch (RuntimeException e) {
            // A start that throws never produced a future, so nothing would ever clear busy; it is
            // cleared here instead.
            busy = null;
            LOGGER.log(Level.WARNING, "Info Hub admin: " + busyKey + " could not start", e);
            status(t("ihadmin.status.async_failed"), Tone.BAD);
            return false;
        }
        // The future may complete on any thread. The result is moved back through the world
        // executor and run under KsLang.run for this player before onDone sees it.
        future.whenComplete((result, error) -> world.execute(() -> KsLang.run(playerRef,
            () -> finishAsync(busyKey, result, error, onDone))));
        return true;
    }

    /**
     * The completion side of {@link #runAsync}, on the world thread. Clears the busy
     * state first, whatever follows.
     */
    private <T> void finishAsync(String busyKey, T result, Throwable error,
                                 Consumer<T> onDone) {
        // Cleared before onDone runs. onDone may start the next request (a conflict confirm leads
        // to saveforce and another runAsync), and a throwing onDone must not leave the shell stuck
        // busy.
        busy = null;
        if (error != null) {
            LOGGER.log(Level.WARNING, "Info Hub admin: " + busyKey + " failed", error);
            status(t("ihadmin.status.async_failed"), Tone.BAD);
        } else {
            try {
                onDone.accept(result);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Info Hub admin: result of " + busyKey
                    + " could not be shown", e);
            }
        }
        // The surface may have closed while the request ran; a redraw after that would send to a
        // closed host.
        if (!host.isActive()) return;
        try {
            redraw(true);
        } catch (RuntimeException e) {
            LOGGER.warning("Info Hub admin: redraw after " + busyKey + " failed: " + e);
        }
    }

    /**
     * An executor for the player's world thread: the ref's world while the ref is
     * valid, otherwise the player's world. Runs the task inline when no world is
     * reachable or the world refuses it.
     */
    private Executor worldExecutor() {
        Ref<EntityStore> r = ref;
        World found = null;
        try {
            found = (r != null && r.isValid())
                ? r.getStore().getExternalData().getWorld()
                : player.getWorld();
        } catch (RuntimeException e) {
            LOGGER.fine("Info Hub admin: no world for the save callback: " + e);
        }
        World world = found;
        // With no reachable world, or when world.execute refuses the task, the task runs inline on
        // the calling thread. The completion still runs; it is just not on the world thread.
        return task -> {
            if (world == null) {
                task.run();
                return;
            }
            try {
                world.execute(task);
            } catch (RuntimeException ex) {
                task.run();
            }
        };
    }

    /**
     * Redraws the window once, on the world thread, SOFT_DELAY_MS after this runs --
     * bursts collapse into a single redraw.
     */
    @Override
    public void scheduleSoft() {
        // softPending is written from the scheduler thread and the world thread, hence volatile.
        // Every exit path below resets it; a path that missed this would block all later soft
        // refreshes.
        if (softPending) return;
        softPending = true;
        // The ref is captured now. The timer checks this ref, not a ref set by a later handle() or
        // build().
        Ref<EntityStore> r = ref;
        try {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    if (r == null || !r.isValid()) {
                        softPending = false;
                        return;
                    }
                    // The redraw runs on the world thread. softPending stays set until
                    // then, so further edits coalesce into this one redraw.
                    r.getStore().getExternalData().getWorld()
                        .execute(() -> {
                            softPending = false;
                            if (r.isValid() && host.isActive()) {
                                KsLang.run(playerRef, () -> {
                                    try {
                                        // push=false marks this frame as a soft refresh rather
                                        // than an action-driven one.
                                        redraw(false);
                                    } catch (RuntimeException ex) {
                                        LOGGER.warning("Info Hub admin: deferred refresh failed: "
                                            + ex.getMessage());
                                    }
                                });
                            }
                        });
                } catch (RuntimeException e) {
                    // The world hop failed; nothing is pending any more.
                    softPending = false;
                    LOGGER.fine("Info Hub admin: refresh not scheduled: " + e.getMessage());
                }
            }, SOFT_DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            softPending = false; // the scheduler refused the task; nothing is pending
        }
    }

    @Override
    public void refresh() {
        redraw(true);
    }

    // ---- AdminCtx: refs ----------------------------------------------------

    @Override
    public InfoHubPlugin plugin() {
        return plugin;
    }

    @Override
    public Player player() {
        return player;
    }

    @Override
    public PlayerRef playerRef() {
        return playerRef;
    }

    @Override
    public Ref<EntityStore> ref() {
        return ref;
    }

    @Override
    public Store<EntityStore> store() {
        return store;
    }

    @Override
    public InfoDraft draft() {
        return draft;
    }

    @Override
    public List<Change> changes() {
        if (cachedChanges != null) return cachedChanges;
        List<Change> c = draft.changes();
        // Only inside a render pass: a memo read from an edit path would go stale the
        // instant that edit lands.
        if (renderPass) cachedChanges = c;
        return c;
    }

    @Override
    public List<Issue> issues() {
        if (cachedIssues != null) return cachedIssues;
        List<Issue> i = draft.validate();
        if (renderPass) cachedIssues = i;
        return i;
    }

    // ---- AdminCtx: status / i18n -------------------------------------------

    @Override
    public void status(String text, Tone tone) {
        st.status = text;
        st.statusTone = tone != null ? tone : Tone.MUTED;
        // Stamped with the draft's last edit time, not the current time.
        st.statusAt = draft.lastEditAt();
    }

    @Override
    public String t(String key, Object... args) {
        if (key == null) return "";
        // A null varargs array becomes an empty one before translate().
        return plugin.translate(key, args != null ? args : new Object[0]);
    }

    @Override
    public String language() {
        return KsLang.getPlayerLanguage(playerRef);
    }

    @Override
    public String serverLanguage() {
        return draft.serverLanguage();
    }

    @Override
    public List<String> contentLanguages() {
        // The languages the plugin's own bundles provide.
        return List.of(plugin.getI18n().getAvailableLanguages());
    }

    @Override
    public String languageName(String code) {
        if (code == null) return "";
        String name = KsLang.getKnownLanguages().get(code);
        // An unknown code is shown as the code itself.
        return name != null ? name : code;
    }

    // ---- AdminCtx: navigation ----------------------------------------------

    @Override
    public void openTab(String tabId, String arg) {
        AdminTab next = tab(tabId);
        if (next == null) return;
        AdminTab cur = tab(st.current);
        // Reopening the same tab does not leave() it first.
        if (cur != null && cur != next) cur.leave(this);
        closeModal();
        if (itemPicker.isOpen()) itemPicker.close();
        // A pending pick result would target the old tab, so it is dropped with the picker.
        pickerCallback = null;
        st.closeSearch();
        st.changesOpen = false;
        // The next frame remounts the body with the incoming tab's document.
        mountBody = true;
        // open() may re-enter the shell and open another tab; that later navigation
        // then owns the current tab.
        int gen = ++openGen;
        next.open(arg, this);
        // Guards against re-entry. If next.open() navigated again, openGen moved past gen and the
        // inner call has already set st.current and st.openArg; writing them here would point them
        // back at this tab.
        if (gen != openGen) return; // a later navigation owns current tab and status
        // Only AFTER the tab actually opened: a thrown open() must leave st.current on
        // the tab that is really mounted.
        st.current = tabId;
        st.openArg = arg;
    }

    @Override
    public void jump(JumpTarget target) {
        // A null target or one naming no known tab is ignored.
        if (target == null || !AdminTabs.isTab(target.tab())) return;
        openTab(target.tab(), target.objectId());
        // Focus runs after openTab(), on the tab's cached instance.
        AdminTab t = tab(target.tab());
        if (t != null) t.focus(target, this);
    }

    @Override
    public String currentTab() {
        return st.current;
    }

    @Override
    public boolean hasItemPicker() {
        return itemPicker.available();
    }

    @Override
    public boolean pickItem(String title, String subtitle, String current,
                            Consumer<String> onPicked) {
        // The callback is stored only after the picker actually opened, so a failed open leaves no
        // stale callback.
        if (!itemPicker.available()) return false;
        if (!itemPicker.open(title, subtitle, current, t("ihadmin.picker.clear"))) return false;
        pickerCallback = onPicked;
        return true;
    }

    // ---- AdminCtx: dialogs -------------------------------------------------

    @Override
    public void confirm(String text, String okAction) {
        confirm(t("ihadmin.confirm.title"), text,
            t("ihadmin.confirm.ok"), okAction, false);
    }

    @Override
    public void confirm(String title, String text, String okLabel, String okAction,
                        boolean danger) {
        st.overlay = Overlay.CONFIRM;
        st.confirmTitle = title;
        st.confirmText = text;
        st.confirmOk = okLabel;
        st.confirmAction = okAction;
        st.confirmDanger = danger;
    }

    @Override
    public void openModal(String document) {
        st.modalDoc = document;
        mountModal = true;
    }

    @Override
    public void closeModal() {
        // No-op without a modal, so the next frame does not clear the slot for nothing.
        if (st.modalDoc == null) return;
        st.modalDoc = null;
        mountModal = true;
    }

    @Override
    public String modalDocument() {
        return st.modalDoc;
    }

    // ---- AdminCtx: capabilities --------------------------------------------

    @Override
    public boolean mayAdmin() {
        return InfoAdminAccess.mayAdmin(playerRef);
    }

    @Override
    public boolean mayConsole() {
        return InfoAdminAccess.mayConsole(playerRef);
    }

    @Override
    public boolean mayWrite() {
        return InfoAdminAccess.mayWrite(playerRef);
    }

    /** A player without write access only views. */
    boolean viewOnly() {
        return !mayWrite();
    }

    @Override
    public void viewInBook(String target) {
        // Leaves the current tab and opens the in-game book at the target.
        if (ref == null || store == null) return;
        AdminTab tab = tab(st.current);
        if (tab != null) tab.leave(this);
        InfoScreens.openBook(player, playerRef, ref, store, target);
    }

    // ---- Tab cache ----------------------------------------------------------

    AdminTab tab(String id) {
        if (id == null) return null;
        // computeIfAbsent stores nothing when the function returns null, so an unknown id is
        // retried on each lookup. A known id whose creation failed stays cached as a
        // PlaceholderTab for the life of this shell.
        return tabs.computeIfAbsent(id, k -> {
            try {
                return AdminTabs.create(k);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warning("Info Hub admin: tab " + k + " could not be created: " + e);
                return AdminTabs.isTab(k) ? new PlaceholderTab(k) : null;
            }
        });
    }

    // ---- Small helpers -------------------------------------------------------

    static String time(long millis) {
        // Formats as HH:mm in the server's default zone. For example, a save at 14:05 local shows
        // "14:05".
        return TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /**
     * Returns -1 for null, empty or non-numeric input; callers treat it as out of range.
     */
    static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
