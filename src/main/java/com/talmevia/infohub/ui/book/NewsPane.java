/*
 * Renders the news page from a list the caller passes in: a row of filter pills, then the filtered
 * cards, with a deep-linked card moved to the top. Card rows are rebuilt only when the key list
 * stored under "#NwList" in the context differs from the new one. Link bindings, the empty
 * message, the note, the subtitle and the breadcrumbs are set on every render. The subtitle takes
 * its unread count from unreadBefore and does not count the list.
 */
package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.infohub.book.NewsView;

import java.util.ArrayList;
import java.util.List;

/**
 * The <b>news</b> page: a category filter row over the unread-aware cards.
 *
 * <p>The card rows are rebuilt only when their keys (id, read-state, title,
 * date) change.</p>
 */
public final class NewsPane {

    /** The news card template this pane appends. */
    public static final String CARD_UI = "Pages/InfoHub/InfoBookNewsCard.ui";

    private static final String LIST = "#NwList";

    private final BookContext ctx;

    public NewsPane(final BookContext ctx) {
        this.ctx = ctx;
    }

    /** The items a filter shows. */
    public static List<NewsView> shown(final List<NewsView> news, final String filter) {
        // The list is returned new and mutable because render reorders it. With filter "all" every
        // item is kept; otherwise only items whose type, normalized by BookModel.newsType, equals
        // the filter are kept. A null list gives an empty result.
        final List<NewsView> out = new ArrayList<>();
        if (news == null) {
            return out;
        }
        for (final NewsView n : news) {
            if (!"all".equals(filter) && !BookModel.newsType(n.type()).equals(filter)) {
                continue;
            }
            out.add(n);
        }
        return out;
    }

    public void render(final UICommandBuilder ui, final Binds b,
                       final List<NewsView> allNews, final int unreadBefore) {
        final BookState st = this.ctx.state();
        // A null list is treated as empty, so the pills and the "news.none" message still render.
        final List<NewsView> news = allNews != null ? allNews : List.of();

        this.pills(ui, b, news);

        final List<NewsView> shown = shown(news, st.newsFilter);
        // A deep-linked card (newsFocus) leads the list.
        shown.stream().filter(n -> n.id().equals(st.newsFocus)).findFirst()
                .ifPresent(n -> { shown.remove(n); shown.add(0, n); });
        // Each key joins id, unread flag, title and date with "|". Changes to text, pin, type,
        // expiry or link alone do not change a key and do not rebuild the rows.
        final List<String> keys = new ArrayList<>();
        for (final NewsView n : shown) {
            keys.add(n.id() + "|" + n.unread() + "|" + n.title() + "|" + n.dateMillis());
        }
        if (!this.ctx.sameRows("#NwList", keys)) {
            // All templates are appended first and then filled through the indexed selector
            // "#NwList[i]", matching the order of shown.
            ui.clear(LIST);
            for (int i = 0; i < shown.size(); i++) {
                ui.append(LIST, CARD_UI);
            }
            for (int i = 0; i < shown.size(); i++) {
                this.card(ui, LIST + "[" + i + "]", shown.get(i));
            }
            // The keys are stored only after a rebuild, so the next render compares against what
            // is actually drawn.
            this.ctx.rows("#NwList", keys);
        }
        // The link bindings are registered again on every render.
        for (int i = 0; i < shown.size(); i++) {
            final NewsView n = shown.get(i);
            if (n.linkTarget() != null && !n.linkTarget().isBlank()) {
                // Each card with a non-blank link target sends "go:" followed by that target.
                b.on(LIST + "[" + i + "] #NcMore", "go:" + n.linkTarget());
            }
        }
        ui.set("#NwEmpty.Visible", shown.isEmpty());
        if (shown.isEmpty()) {
            // "news.none" means there is no news at all; "news.empty" means the current filter
            // hides every item.
            ui.set("#NwEmpty.Text", BookText.t(news.isEmpty() ? "news.none" : "news.empty"));
        }
        ui.set("#NwNote.Text", BookText.t("news.note"));

        this.ctx.subtitle(unreadBefore > 0
                ? BookText.t("sub.news", unreadBefore) : BookText.t("sub.news_none"));
        this.ctx.crumbs(BookText.t("nav.news"));
    }

    private void pills(final UICommandBuilder ui, final Binds b, final List<NewsView> news) {
        final String filter = this.ctx.state().newsFilter;
        // The "all" pill always exists; the per-type ones only with news of that type.
        Ui.pill(ui, "#NwP0", BookText.t("news.filter.all"), "all".equals(filter));
        b.on("#NwP0", "nfilter:all");
        // Pill ids are offset by one because #NwP0 is the "all" pill. Each type is checked by
        // running shown once over the whole list.
        for (int i = 0; i < BookModel.NEWS_TYPES.size(); i++) {
            final String type = BookModel.NEWS_TYPES.get(i);
            final String id = "#NwP" + (i + 1);
            final boolean has = !shown(news, type).isEmpty();
            // A type with no items hides its pill box and gets no binding.
            ui.set(id + "Box.Visible", has);
            if (has) {
                Ui.pill(ui, id, BookText.t("news.filter." + type), type.equals(filter));
                b.on(id, "nfilter:" + type);
            }
        }
    }

    private void card(final UICommandBuilder ui, final String s, final NewsView n) {
        // Only unread cards get their background replaced. A change in read state changes the key
        // and rebuilds the card from a fresh template.
        if (n.unread()) {
            ui.setObject(s + " #NcCard.Background", Ui.slice("KSPremium/slot-hover.png", 7));
        }
        ui.set(s + " #NcDot.Visible", n.unread());
        ui.set(s + " #NcTitle.Text", Spans.plain(n.title() == null ? "" : n.title()));
        ui.set(s + " #NcPin.Visible", n.pinned());
        ui.set(s + " #NcPinGap.Visible", n.pinned());
        if (n.pinned()) {
            Ui.chip(ui, s + " #NcPin", BookText.t("news.pinned"), "#c9a45cff", "#6a5428ff", 17, 1);
        }
        final String[] c = BookModel.newsColors(n.type());
        Ui.chip(ui, s + " #NcType", BookText.t("news.type." + BookModel.newsType(n.type())), c[0], c[1], 17, 1);
        Ui.text(ui, s + " #NcText", n.text(), "#c8ccd4ff");
        ui.set(s + " #NcDate.Text", BookText.day(n.dateMillis()));
        // An expiry of zero or less hides the expiry line.
        final boolean expiry = n.expiresAtMillis() > 0;
        ui.set(s + " #NcExpiry.Visible", expiry);
        if (expiry) {
            ui.set(s + " #NcExpiry.Text", BookText.t("news.expires", BookText.date(n.expiresAtMillis())));
        }
        final boolean link = n.linkTarget() != null && !n.linkTarget().isBlank();
        ui.set(s + " #NcMore.Visible", link);
        if (link) {
            // A custom link label is used when it is non-blank, otherwise the default "more" text;
            // the arrow is appended in both cases.
            final String label = (n.linkLabel() != null && !n.linkLabel().isBlank()
                    ? n.linkLabel() : BookText.t("news.more")) + " ›";
            ui.set(s + " #NcMoreLabel.Text", label);
            // The width is the measured text at size 11 plus 12, capped at 320. A measured width
            // of 100 gives 112.
            Ui.size(ui, s + " #NcMore", Math.min(320, BookModel.textWidth(label, 11) + 12), 18);
        }
    }
}
