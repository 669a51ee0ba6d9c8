package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.infohub.book.NavView;
import com.talmevia.infohub.book.NewsView;
import com.talmevia.infohub.book.PageLink;
import com.talmevia.infohub.book.StartView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Assembles one frame on top of the shell: statics, the left nav column, the header, and the
 * active {@link BookModel.Tab Tab}'s pane, then the breadcrumb row, then the {@link ModalPane}
 * (topmost).
 */
public final class BookView {
    /** How long the cached online count stays fresh. */
    private static final long ONLINE_TTL_MS = 5_000L;

    /** Tab → its shell nav item id. PAGE, SEARCH and TILES have none. */
    private static final Map<BookModel.Tab, String> NAV_IDS = Map.of(
            BookModel.Tab.START, "#NavStart",
            BookModel.Tab.NEWS, "#NavNews",
            BookModel.Tab.RULES, "#NavRules",
            BookModel.Tab.FAQ, "#NavFaq",
            BookModel.Tab.COMMANDS, "#NavCmds",
            BookModel.Tab.TEAM, "#NavTeam",
            BookModel.Tab.SERVER, "#NavServer");

    /** Tab order down the nav column. */
    private static final List<BookModel.Tab> NAV_ORDER = List.of(
            BookModel.Tab.START, BookModel.Tab.NEWS, BookModel.Tab.RULES, BookModel.Tab.FAQ,
            BookModel.Tab.COMMANDS, BookModel.Tab.TEAM, BookModel.Tab.SERVER);

    private final BookContext ctx;

    public BookView(BookContext ctx) {
        this.ctx = ctx;
    }

    /** Paint the whole frame and register its event bindings. */
    public void render(UICommandBuilder ui, Binds binds) {
        // The frame mutates this state as it goes: tab, status, pushQuery and the online cache.
        BookState st = ctx.state();

        // The News tab fetches + marks-seen here, BEFORE the nav pass: a card seen this frame
        // stops counting as unread next frame.
        List<NewsView> news = null;
        int unreadBefore = 0;
        if (st.tab == BookModel.Tab.NEWS) {
            news = ctx.service().news(ctx.playerRef());
            // Mark-seen covers only the unread cards the current filter shows.
            List<String> seen = new ArrayList<>();
            for (NewsView n : NewsPane.shown(news, st.newsFilter)) {
                if (n.unread()) seen.add(n.id());
            }
            // Counted over all cards regardless of filter, and from flags read before
            // markNewsSeen.
            for (NewsView n : news) if (n.unread()) unreadBefore++;
            // The service is only called when the shown filter has unread cards.
            if (!seen.isEmpty()) ctx.service().markNewsSeen(ctx.uuid(), seen);
        }

        // Fetched after the News block, so it comes after any mark-seen above.
        NavView nav = ctx.service().nav(ctx.playerRef());
        ctx.nav(nav);

        // A tab that is no longer allowed (or search switched off) cannot stay open.
        if (!allowed(st.tab, nav) || (st.tab == BookModel.Tab.SEARCH && !ctx.service().searchEnabled())) {
            // The reset happens before anything is painted, so modes, nav highlight and header all
            // see START.
            st.tab = BookModel.Tab.START;
            st.status(BookText.t("status.unavailable"), false);
        }

        // Order matters. modes and navColumn read st.tab after the reset above.
        statics(ui, binds);
        navColumn(ui, binds, nav);
        modes(ui);

        switch (st.tab) {
            case START -> new StartPane(ctx).render(ui, binds);
            case NEWS -> new NewsPane(ctx).render(ui, binds, news, unreadBefore);
            case RULES -> new RulesPane(ctx).render(ui, binds);
            case FAQ -> new FaqPane(ctx).render(ui, binds);
            case COMMANDS -> new CommandsPane(ctx).render(ui, binds);
            case TEAM -> new TeamPane(ctx).render(ui);
            case SERVER -> new ServerPane(ctx).render(ui, binds);
            case PAGE -> {
                if (!new PagePane(ctx).render(ui, binds)) {
                    // The page could not be rendered: fall back to the start tab.
                    st.tab = BookModel.Tab.START;
                    st.status(BookText.t("status.unavailable"), false);
                    // Mode groups and nav highlight were painted with PAGE active and are
                    // repainted for START.
                    modes(ui);
                    navColumn(ui, new Binds(), nav); // already-decided bindings stay registered
                    new StartPane(ctx).render(ui, binds);
                }
            }
            case SEARCH -> new SearchPane(ctx).render(ui, binds);
            case TILES -> new TilesPane(ctx).render(ui, binds);
            default -> { }
        }

        // The header runs after the panes so it shows any status set by them or by a fallback
        // above.
        header(ui);
        // Also after the panes, so it sees the final tab. START hides the row.
        crumbs(ui, binds);
        new ModalPane(ctx).render(ui, binds); // last, so it draws on top
    }

    /** START, SEARCH, TILES and PAGE are always allowed; other tabs need their section visible. */
    public static boolean allowed(BookModel.Tab tab, NavView nav) {
        // Only the seven nav tabs are checked against the visible sections.
        if (tab != BookModel.Tab.START && tab != BookModel.Tab.SEARCH && tab != BookModel.Tab.TILES
                && tab != BookModel.Tab.PAGE) {
            return BookModel.sectionVisible(tab, nav.sections());
        }
        return true;
    }

    // -- statics ---------------------------------------------------------------------------------------

    private void statics(UICommandBuilder ui, Binds binds) {
        BookState st = ctx.state();
        ui.set("#Title.Text", Spans.plain(ctx.service().hubTitle(ctx.playerRef())));
        ui.set("#OnlineLabel.Text", BookText.t("online"));

        // Search is optional: hide the box and its button while it is switched off.
        boolean search = ctx.service().searchEnabled();
        ui.set("#SearchInput.Visible", search);
        ui.set("#SearchBtn.Visible", search);
        ui.set("#SearchGap.Visible", search);
        if (search) {
            ui.set("#SearchInput.PlaceholderText", BookText.t("search.placeholder"));
            // Echo a sent query back into the box at most once — see pushQuery.
            if (st.pushQuery) ui.set("#SearchInput.Value", st.query);
        }
        // Cleared even while search is off, so a pending echo cannot overwrite the box once search
        // is switched back on.
        st.pushQuery = false;
        ui.set("#BackLabel.Text", BookText.t("back"));
        ui.set("#NavFoot.Text", BookText.t("nav.foot"));
        ui.set("#NavPagesHeadLabel.Text", BookText.t("nav.pages"));

        binds.on("#CloseBtn", "close");
        if (search) {
            // Button activation and input validation send the same "search" event, with the box
            // value under @Query.
            binds.with(CustomUIEventBindingType.Activating, "#SearchBtn", "search", Map.of("@Query", "#SearchInput.Value"));
            binds.with(CustomUIEventBindingType.Validating, "#SearchInput", "search", Map.of("@Query", "#SearchInput.Value"));
        }
    }

    // -- header: subtitle · status pill · online -------------------------------------------------------

    private void header(UICommandBuilder ui) {
        BookState st = ctx.state();
        ui.set("#Subtitle.Text", ctx.subtitle());

        boolean status = st.status != null && !st.status.isBlank();
        ui.set("#Status.Visible", status);
        if (status) {
            // Cut to 64 characters to fit the header pill.
            ui.set("#StatusLabel.Text", BookModel.truncate(st.status, 64));
            ui.set("#StatusLabel.Style.TextColor", st.statusOk ? "#43c98bff" : "#f18da0ff");
            ui.set("#StatusDotOk.Visible", st.statusOk);
            ui.set("#StatusDotBad.Visible", !st.statusOk);
        }

        int[] online = online();
        // With max 50 and 12 online this shows "12 / 50". With max 0 or less it shows just "12".
        ui.set("#OnlineValue.Text", online[1] > 0 ? (online[0] + " / " + online[1]) : String.valueOf(online[0]));
    }

    /** Online/max counts, refreshed at most every {@link #ONLINE_TTL_MS}; otherwise the cached values. */
    private int[] online() {
        BookState st = ctx.state();
        long now = System.currentTimeMillis();
        // An onlineAt of 0 is always stale, so the first call fetches.
        if (now - st.onlineAt > ONLINE_TTL_MS) {
            StartView sv = ctx.service().start(ctx.playerRef());
            st.online = sv.online();
            st.max = sv.max();
            st.onlineAt = now;
        }
        return new int[]{st.online, st.max};
    }

    // -- nav column ------------------------------------------------------------------------------------

    private void navColumn(UICommandBuilder ui, Binds binds, NavView nav) {
        BookState st = ctx.state();
        for (BookModel.Tab tab : NAV_ORDER) {
            String id = NAV_IDS.get(tab);
            // Hidden tabs get no label, pill or event binding.
            boolean visible = allowed(tab, nav);
            ui.set(id + ".Visible", visible);
            if (!visible) continue;

            String count = switch (tab) {
                // A zero count leaves the pill empty rather than showing "0".
                case NEWS -> nav.unreadNews() > 0 ? String.valueOf(nav.unreadNews()) : "";
                case RULES -> nav.ruleCount() > 0 ? String.valueOf(nav.ruleCount()) : "";
                case FAQ -> nav.faqCount() > 0 ? String.valueOf(nav.faqCount()) : "";
                case COMMANDS -> nav.commandCount() > 0 ? String.valueOf(nav.commandCount()) : "";
                // Team shows how many members are online as its pill count.
                case TEAM -> nav.teamTotal() > 0 && nav.teamOnline() >= 0 ? BookText.t("nav.online", nav.teamOnline()) : "";
                default -> "";
            };
            // News gets a dot while anything is unread, Rules while rulesDue is set, and other
            // tabs never.
            boolean dot = (tab == BookModel.Tab.NEWS && nav.unreadNews() > 0) || (tab == BookModel.Tab.RULES && nav.rulesDue());
            item(ui, id, BookText.t("nav." + tab.name().toLowerCase(Locale.ROOT)), st.tab == tab, count, dot);
            binds.on(id, "nav:" + tab.name().toLowerCase(Locale.ROOT));
        }

        // The hub's published pages fill up to 10 fixed nav slots.
        List<PageLink> pages = nav.pages() != null ? nav.pages() : List.of();
        ui.set("#NavPagesHead.Visible", !pages.isEmpty());
        // Slots past the page count are hidden. Pages beyond NAV_PAGE_SLOTS get no slot.
        for (int i = 0; i < BookModel.NAV_PAGE_SLOTS; i++) {
            String id = "#NavPage" + i;
            boolean visible = i < pages.size();
            ui.set(id + ".Visible", visible);
            if (visible) {
                PageLink p = pages.get(i);
                // Spans are stripped and the title is cut to 22 characters to fit a nav slot.
                item(ui, id, BookModel.truncate(Spans.plain(p.title()), 22),
                        st.tab == BookModel.Tab.PAGE && p.id().equals(st.pageId), "", false);
                // The page id travels in the event name.
                binds.on(id, "go:page:" + p.id());
            }
        }
    }

    /** One nav item: on-band bar + label colour, unread dot, count pill. */
    private static void item(UICommandBuilder ui, String id, String label, boolean on, String count, boolean dot) {
        ui.set(id + "Label.Text", label);
        ui.set(id + "Label.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
        ui.set(id + "On.Visible", on);
        ui.set(id + "Bar.Visible", on);
        ui.set(id + "Dot.Visible", dot);
        ui.set(id + "Count.Text", count);
    }

    // -- mode switch -----------------------------------------------------------------------------------

    /** Only the active tab's mode group is visible. */
    private void modes(UICommandBuilder ui) {
        BookModel.Tab tab = ctx.state().tab;
        ui.set("#StartMode.Visible", tab == BookModel.Tab.START);
        ui.set("#NewsMode.Visible", tab == BookModel.Tab.NEWS);
        ui.set("#RulesMode.Visible", tab == BookModel.Tab.RULES);
        ui.set("#FaqMode.Visible", tab == BookModel.Tab.FAQ);
        ui.set("#CmdMode.Visible", tab == BookModel.Tab.COMMANDS);
        ui.set("#TeamMode.Visible", tab == BookModel.Tab.TEAM);
        ui.set("#ServerMode.Visible", tab == BookModel.Tab.SERVER);
        ui.set("#PageMode.Visible", tab == BookModel.Tab.PAGE);
        ui.set("#SearchMode.Visible", tab == BookModel.Tab.SEARCH);
        ui.set("#TilesMode.Visible", tab == BookModel.Tab.TILES);
    }

    // -- breadcrumbs: [←] Hub › Parent › Child ---------------------------------------------------------

    private void crumbs(UICommandBuilder ui, Binds binds) {
        // START is the hub root and has no breadcrumb row.
        boolean show = ctx.state().tab != BookModel.Tab.START;
        ui.set("#Crumbs.Visible", show);
        ui.set("#CrumbGap.Visible", show);
        if (!show) return;

        binds.on("#BackBtn", "back");

        // Hub › crumbs…; only the first 3 parts have slots, anything beyond is not shown.
        List<String> parts = new ArrayList<>();
        parts.add(Spans.plain(ctx.service().hubTitle(ctx.playerRef())));
        for (String c : ctx.crumbs()) parts.add(BookModel.truncate(c, 40));
        for (int i = 0; i < 3; i++) {
            boolean visible = i < parts.size();
            ui.set("#Crumb" + i + ".Visible", visible);
            if (i > 0) {
                // Separator i-1 sits before crumb i and shows only with it. With two parts,
                // Crumb0, Sep0 and Crumb1 show, while Sep1 and Crumb2 are hidden.
                ui.set("#CrumbSep" + (i - 1) + ".Visible", visible);
                if (visible) ui.set("#CrumbSep" + (i - 1) + ".Text", "›");
            }
            if (visible) {
                ui.set("#Crumb" + i + ".Text", parts.get(i));
                // The last shown crumb is highlighted; the ones before it recede.
                ui.set("#Crumb" + i + ".Style.TextColor", i == parts.size() - 1 ? "#e9d3a0ff" : "#938f86ff");
            }
        }
    }
}
