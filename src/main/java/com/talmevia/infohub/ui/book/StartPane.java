/*
 * Fills the start page from one StartView fetched per render: banner, news preview, quick tiles
 * and book links, then the subtitle and breadcrumbs. The news and book sections write into fixed,
 * pre-declared element ids and hide any slot the view has no item for, so their element counts
 * never change. Clicks are registered on Binds as action strings such as "nav:news", "news:" plus
 * an id, or "book:" plus an id. The tile preview is handed to TilesPane.rows, which rebuilds rows
 * through BookContext. Null lists and strings from the view are treated as empty.
 */
package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.infohub.book.BookLinkView;
import com.talmevia.infohub.book.NewsView;
import com.talmevia.infohub.book.StartView;
import com.talmevia.infohub.book.TileView;

import java.util.List;

/** Start page: banner, news preview, quick tiles and book links. */
public final class StartPane {
    /**
     * Fixed news elements #StN0..#StN2; news items past the third are not rendered here.
     */
    private static final int NEWS_SLOTS = 3;
    /**
     * Fixed book link elements #StBk0..#StBk5; a seventh or later link is not rendered.
     */
    private static final int BOOK_SLOTS = 6;

    private final BookContext ctx;

    public StartPane(BookContext ctx) {
        this.ctx = ctx;
    }

    public void render(UICommandBuilder ui, Binds binds) {
        // Fetched once and passed to every section, so all sections render from the same view.
        StartView sv = ctx.service().start(ctx.playerRef());
        banner(ui, sv);
        news(ui, binds, sv);
        tiles(ui, binds, sv);
        books(ui, binds, sv);
        ctx.subtitle(BookText.t("sub.start", ctx.playerName()));
        // Called with no trail labels, unlike the team and tiles panes, which pass their own
        // title.
        ctx.crumbs();
    }

    private void banner(UICommandBuilder ui, StartView sv) {
        // Null for a null or blank path, so a missing banner falls back to a solid fill instead of
        // a texture.
        String path = Ui.assetPath(sv.bannerAssetPath());
        if (path != null) {
            ui.setObject("#StBannerImg.Background", Ui.texture(path));
        } else {
            Ui.background(ui, "#StBannerImg", "#0f141dff");
        }
        ui.set("#StName.Text", Spans.plain(nz(sv.serverName())));
        ui.set("#StTagline.Text", Spans.plain(nz(sv.tagline())));
        Ui.chip(ui, "#StOnlineChip", BookText.t("start.players_online", sv.online()),
                Ui.OK, Ui.OK_LINE, 22, 18);
        // Null or blank version hides the chip; Visible is written on both branches and the label
        // only when shown.
        boolean version = sv.version() != null && !sv.version().isBlank();
        ui.set("#StVersionChip.Visible", version);
        if (version) {
            Ui.chip(ui, "#StVersionChip", BookText.t("start.version", sv.version()),
                    Ui.MUTED, Ui.LINE, 22, 18);
        }
    }

    private void news(UICommandBuilder ui, Binds binds, StartView sv) {
        // When the nav sections exclude NEWS, the whole block is hidden and nothing inside it is
        // written or bound.
        boolean section = BookModel.sectionVisible(BookModel.Tab.NEWS, ctx.nav().sections());
        ui.set("#StNews.Visible", section);
        if (!section) {
            return;
        }
        ui.set("#StNewsHead.Text", BookText.t("start.news"));
        // The unread count comes from the nav state, not from the previewed items.
        int unread = ctx.nav().unreadNews();
        ui.set("#StUnreadChip.Visible", unread > 0);
        if (unread > 0) {
            Ui.chip(ui, "#StUnreadChip", BookText.t("start.unread", unread),
                    Ui.CHAMPAGNE, "#8a7444ff", 17, 0);
        }

        ui.set("#StNewsAllLabel.Text", BookText.t("start.see_all"));
        binds.on("#StNewsAll", "nav:news");

        // A null list becomes empty, so all three slots hide and the empty message shows.
        List<NewsView> news = sv.news() != null ? sv.news() : List.of();
        for (int i = 0; i < NEWS_SLOTS; i++) {
            String s = "#StN" + i;
            // With two news items, slots 0 and 1 are filled while slot 2 and its gap are hidden.
            boolean visible = i < news.size();
            ui.set(s + ".Visible", visible);
            ui.set(s + "Gap.Visible", visible);
            if (visible) {
                NewsView n = news.get(i);
                ui.set(s + "Dot.Visible", n.unread());
                ui.set(s + "Title.Text", Spans.plain(nz(n.title())));
                // Index 0 is passed as the chip's text color and index 1 as its line color.
                String[] colors = BookModel.newsColors(n.type());
                Ui.chip(ui, s + "Chip", BookText.t("news.type." + BookModel.newsType(n.type())),
                        colors[0], colors[1], 17, 0);
                ui.set(s + "Text.Text", Spans.plain(nz(n.text())));
                ui.set(s + "Date.Text", BookText.day(n.dateMillis()));
                // The whole slot element is the click target, bound to "news:" plus the item id.
                binds.on(s, "news:" + n.id());
            }
        }
        ui.set("#StNewsEmpty.Visible", news.isEmpty());
        if (news.isEmpty()) {
            ui.set("#StNewsEmpty.Text", BookText.t("start.news_empty"));
        }
    }

    private void tiles(UICommandBuilder ui, Binds binds, StartView sv) {
        ui.set("#StQuickHead.Text", BookText.t("start.quick"));
        ui.set("#StQuickNote.Text", BookText.t("start.quick_note"));

        List<TileView> tiles = sv.tiles() != null ? sv.tiles() : List.of();
        TilesPane.rows(ctx, ui, binds, "#StTiles", tiles);
        ui.set("#StTilesEmpty.Visible", tiles.isEmpty());
        if (tiles.isEmpty()) {
            ui.set("#StTilesEmpty.Text", BookText.t("start.quick_empty"));
        }

        // moreTiles counts tiles beyond the preview; the label shows the total, e.g. 4 previewed
        // plus 6 more gives 10.
        boolean more = sv.moreTiles() > 0;
        ui.set("#StTilesAll.Visible", more);
        if (more) {
            ui.set("#StTilesAllLabel.Text",
                    BookText.t("start.show_all", Integer.valueOf(tiles.size() + sv.moreTiles())));
            binds.on("#StTilesAll", "nav:tiles");
        }
    }

    private void books(UICommandBuilder ui, Binds binds, StartView sv) {
        List<BookLinkView> books = sv.books() != null ? sv.books() : List.of();
        // With no links, the section and its gap are both hidden and no slot is touched.
        boolean any = !books.isEmpty();
        ui.set("#StBooks.Visible", any);
        ui.set("#StBooksGap.Visible", any);
        if (!any) {
            return;
        }

        ui.set("#StBooksHead.Text", BookText.t("start.books"));
        for (int i = 0; i < BOOK_SLOTS; i++) {
            String s = "#StBk" + i;
            boolean visible = i < books.size();
            ui.set(s + ".Visible", visible);
            if (visible) {
                BookLinkView b = books.get(i);
                ui.set(s + "Label.Text", Spans.plain(nz(b.label())));
                ui.set(s + "Cmd.Text", nz(b.command()));
                // Ui.icon hides the icon for a null, blank or unknown item id.
                Ui.icon(ui, s + "Icon", b.iconItem());
                // The binding goes on the slot's Btn child, unlike news, where the slot itself is
                // bound.
                binds.on(s + "Btn", "book:" + b.id());
            }
        }
    }

    /**
     * Turns null into an empty string, so a missing view field shows as blank text.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
