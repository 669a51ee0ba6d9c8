/*
 * Renders one page of a text leaf chosen by BookState.pageId and pageIndex. It returns false
 * without drawing anything when no id is set or the service returns no page. The stored page index
 * is replaced by the page number the service reports, floored at zero. Block rows are rebuilt only
 * when their key list changes, and the pager binds previous or next only when that neighbouring
 * page exists. Every block uses one template, and block shows only the section that matches its
 * kind.
 */
package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.infohub.book.PageBlock;
import com.talmevia.infohub.book.PageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The <b>generic page</b> renderer: a text leaf fetched from the service and
 * drawn block by block. One template covers every block kind (heading,
 * bullet, entry, question/answer and plain text).
 */
public final class PagePane {

    /** The page block template this pane appends. */
    public static final String BLOCK_UI = "Pages/InfoHub/InfoBookBlock.ui";

    private static final String LIST = "#PgBlocks";

    private final BookContext ctx;

    public PagePane(final BookContext ctx) {
        this.ctx = ctx;
    }

    public boolean render(final UICommandBuilder ui, final Binds b) {
        final BookState st = this.ctx.state();
        final PageView pv = st.pageId != null
                ? this.ctx.service().page(this.ctx.playerRef(), st.pageId, st.pageIndex) : null;
        if (pv == null) {
            return false;
        }
        // The service's page number wins over the requested index, so the pager and later page
        // turns start from the page actually drawn.
        st.pageIndex = Math.max(0, pv.page());
        final String title = Spans.plain(pv.title() == null ? "" : pv.title());
        ui.set("#PgTitle.Text", title);
        // A null type counts as "text"; the type is lowercased with Locale.ROOT before typeKey
        // maps it.
        final String type = pv.type() == null ? "text" : pv.type().toLowerCase(Locale.ROOT);
        Ui.chip(ui, "#PgType", BookText.t("page.type." + typeKey(type)), "#938f86ff", "#2a3240ff", 17, 3);
        ui.set("#PgCmd.Text", pv.command() != null && !pv.command().isBlank()
                ? BookModel.slash(pv.command()) : "");
        ui.set("#PgNote.Text", "");

        final List<PageBlock> blocks = pv.blocks() != null ? pv.blocks() : List.of();
        final List<String> keys = new ArrayList<>();
        // The first key holds id, page and page count, so turning to another page rebuilds the
        // rows even when its blocks match. A key looks like "rules#1#3".
        keys.add(pv.id() + "#" + pv.page() + "#" + pv.pageCount());
        for (final PageBlock bl : blocks) {
            // The key covers every field block reads, so any visible change to a block triggers a
            // rebuild.
            keys.add(bl.kind() + "|" + bl.title() + "|" + bl.text() + "|" + bl.color() + "|" + bl.subtitle());
        }
        if (!this.ctx.sameRows(LIST, keys)) {
            ui.clear(LIST);
            for (int i = 0; i < blocks.size(); i++) {
                ui.append(LIST, BLOCK_UI);
            }
            for (int i = 0; i < blocks.size(); i++) {
                // Only the block at index 0 is marked first, which hides the separator line on an
                // opening entry.
                block(ui, LIST + "[" + i + "]", blocks.get(i), i == 0);
            }
            this.ctx.rows("#PgBlocks", keys);
        }
        ui.set("#PgEmpty.Visible", blocks.isEmpty());
        if (blocks.isEmpty()) {
            ui.set("#PgEmpty.Text", BookText.t("page.empty"));
        }

        // Pager -- only for leaves with more than one page; the count is
        // clamped to at least one.
        final int count = Math.max(1, pv.pageCount());
        ui.set("#PgPager.Visible", count > 1);
        if (count > 1) {
            ui.set("#PgPageLabel.Text", BookText.t("page.page", st.pageIndex + 1, count));
            if (st.pageIndex > 0) {
                b.on("#PgPrev", "pg:prev");
            }
            if (st.pageIndex < count - 1) {
                b.on("#PgNext", "pg:next");
            }
        }

        this.ctx.subtitle(BookText.t("sub.page"));
        this.ctx.crumbs(title);
        return true;
    }

    /** The type label -- unknown types render as text. */
    static String typeKey(final String type) {
        // The input is expected to be already lowercased. "faq_style" and "faq" share one label,
        // and any other value falls back to "text".
        return switch (type) {
            case "list" -> "list";
            case "faq_style", "faq" -> "faq";
            case "grid" -> "grid";
            default -> "text";
        };
    }

    private static void block(final UICommandBuilder ui, final String s, final PageBlock bl,
                              final boolean first) {
        // A null kind and any unrecognized kind both take the default plain-text branch.
        final String kind = bl.kind() == null ? "text" : bl.kind();
        switch (kind) {
            case "heading" -> {
                ui.set(s + " #BkHead.Visible", true);
                ui.set(s + " #BkHeadLabel.Text", Spans.plain(bl.text()));
                // An explicit color is passed through BookModel.readable before use. Without one,
                // only headings titled "h1" get the fixed heading color; others keep the template
                // style.
                final String col = Spans.colorOf(bl.color());
                if (col != null) {
                    ui.set(s + " #BkHeadLabel.Style.TextColor", BookModel.readable(col));
                } else if ("h1".equals(bl.title())) {
                    ui.set(s + " #BkHeadLabel.Style.TextColor", "#e9d3a0ff");
                }
            }
            case "bullet" -> {
                ui.set(s + " #BkBullet.Visible", true);
                // The template holds several dot variants, and nearestDot picks which indexed one
                // to show for the block color.
                ui.set(s + " #BkDot" + BookModel.nearestDot(bl.color()) + ".Visible", true);
                Ui.text(ui, s + " #BkBulletText", bl.text(), "#c8ccd4ff");
            }
            case "entry" -> {
                ui.set(s + " #BkEntry.Visible", true);
                ui.set(s + " #BkEntryLine.Visible", !first);
                ui.set(s + " #BkEntryTitle.Text", Spans.plain(bl.title() == null ? "" : bl.title()));
                ui.set(s + " #BkEntrySub.Text", bl.subtitle() == null ? "" : Spans.plain(bl.subtitle()));
                // The entry body box is hidden when the text is null or blank, leaving only the
                // title and subtitle.
                final boolean text = bl.text() != null && !bl.text().isBlank();
                ui.set(s + " #BkEntryTextBox.Visible", text);
                if (text) {
                    Ui.text(ui, s + " #BkEntryText", bl.text(), "#c8ccd4ff");
                }
            }
            case "qa" -> {
                ui.set(s + " #BkQa.Visible", true);
                // A null question becomes an empty string before spans are stripped.
                ui.set(s + " #BkQ.Text", Spans.plain(bl.title() == null ? "" : bl.title()));
                Ui.text(ui, s + " #BkA", bl.text(), "#c8ccd4ff");
            }
            default -> {
                ui.set(s + " #BkText.Visible", true);
                Ui.text(ui, s + " #BkTextLabel", bl.text(), "#c8ccd4ff");
            }
        }
    }
}
