/*
 * Renders the search results pane. It asks the service for a SearchView for the current query,
 * resets a type filter that has no hits back to "all", draws the filter pills and then the hit
 * rows. Query, filter and the row-key cache live in the shared BookContext. The hit list is
 * cleared and rebuilt only when its row keys differ from those recorded last time, while button
 * bindings and header texts are set on every render.
 */
package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.infohub.book.SearchHit;
import com.talmevia.infohub.book.SearchView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Search results: a type filter row ("all" plus one pill per hit type that has
 * hits) over the hit rows. Each hit row opens its target.
 */
public final class SearchPane {

    /** One hit row (type chip, title, snippet, path). */
    private static final String ROW_UI = "Pages/InfoHub/InfoBookHit.ui";

    /**
     * Rows are addressed as "#ScList[i]", by index in the order they were appended.
     */
    private static final String LIST = "#ScList";

    private final BookContext ctx;

    public SearchPane(BookContext ctx) {
        this.ctx = ctx;
    }

    /** Pure: the hits a type filter shows ("all" or a hit type). */
    private static List<SearchHit> shown(SearchView sv, String filter) {
        // A null view or null hit list yields an empty list rather than null.
        List<SearchHit> out = new ArrayList<>();
        if (sv == null || sv.hits() == null) {
            return out;
        }
        for (SearchHit h : sv.hits()) {
            // "all" keeps every hit; any other filter keeps only hits whose type equals it
            // exactly.
            if ("all".equals(filter) || h.type().equals(filter)) {
                out.add(h);
            }
        }
        return out;
    }

    public void render(UICommandBuilder ui, Binds binds) {
        BookState st = ctx.state();
        // A null query is treated as "", which selects the empty-query texts below.
        String query = st.query == null ? "" : st.query;
        SearchView sv = ctx.service().search(ctx.playerRef(), query);
        List<SearchHit> all = sv.hits() != null ? sv.hits() : List.of();
        Map<String, Integer> counts = sv.counts() != null ? sv.counts() : Map.of();
        // A filter whose type has a zero or missing count falls back to "all". This writes to the
        // shared state, so later renders and the pills below see "all".
        if (!"all".equals(st.searchFilter) && counts.getOrDefault(st.searchFilter, 0) == 0) {
            st.searchFilter = "all";
        }

        // Called after the filter reset so that the highlighted pill matches the filter actually
        // used.
        pills(ui, binds, all.size(), counts);
        List<SearchHit> hits = shown(sv, st.searchFilter);
        List<String> keys = new ArrayList<>();
        for (SearchHit h : hits) {
            // The row key leaves out the path, so a hit whose path alone changes does not trigger
            // a rebuild.
            keys.add(h.type() + "|" + h.target() + "|" + h.title() + "|" + h.snippet());
        }
        // On change, every row template is appended first and the rows are filled by index
        // afterwards, and the new keys are recorded last.
        if (!ctx.sameRows(LIST, keys)) {
            ui.clear(LIST);
            for (int i = 0; i < hits.size(); i++) {
                ui.append(LIST, ROW_UI);
            }
            for (int i = 0; i < hits.size(); i++) {
                row(ui, LIST + "[" + i + "]", hits.get(i));
            }
            ctx.rows(LIST, keys);
        }
        // Bindings are added even when the rows were reused, so every shown row's button maps to
        // "go:" plus its target.
        for (int i = 0; i < hits.size(); i++) {
            binds.on(LIST + "[" + i + "] #HiBtn", "go:" + hits.get(i).target());
        }

        ui.set("#ScHead.Text", query.isEmpty() ? BookText.t("search.head_empty") : BookText.t("search.head", query));
        // The count and subtitle use all hits, not the filtered list.
        ui.set("#ScCount.Text", BookText.t(all.size() == 1 ? "search.count_one" : "search.count", all.size()));
        ui.set("#ScEmpty.Visible", hits.isEmpty());
        if (hits.isEmpty()) {
            int min = ctx.service().searchMinLength();
            // The empty text depends on the query. No query gives the prompt, a query shorter than
            // the service minimum gives the too-short hint, and any other query gives the
            // no-results text.
            ui.set("#ScEmpty.Text", query.isEmpty() ? BookText.t("search.prompt")
                    : query.length() < min ? BookText.t("search.too_short", min) : BookText.t("search.empty"));
        }
        ui.set("#ScNote.Text", BookText.t("search.note"));

        ctx.subtitle(BookText.t("sub.search", all.size()));
        ctx.crumbs(BookText.t("nav.search"), query.isEmpty() ? null : query);
    }

    private void pills(UICommandBuilder ui, Binds binds, int total, Map<String, Integer> counts) {
        String filter = ctx.state().searchFilter;
        Ui.pill(ui, "#ScP0", BookText.t("search.filter.all", total), "all".equals(filter));
        binds.on("#ScP0", "sfilter:all");
        for (int i = 0; i < BookModel.HIT_TYPES.size(); i++) {
            String type = BookModel.HIT_TYPES.get(i);
            String id = "#ScP" + (i + 1);
            int n = counts.getOrDefault(type, 0);
            ui.set(id + "Box.Visible", n > 0);
            if (n > 0) {
                Ui.pill(ui, id, BookText.t("search.filter." + type, n), type.equals(filter));
                binds.on(id, "sfilter:" + type);
            }
        }
    }

    private static void row(UICommandBuilder ui, String s, SearchHit h) {
        // hitColors gives two colours for the type chip, and both are passed to the chip in that
        // order.
        String[] c = BookModel.hitColors(h.type());
        Ui.chip(ui, s + " #HiType", BookText.t("search.type." + h.type()), c[0], c[1], 17, 1);
        ui.set(s + " #HiTitle.Text", BookModel.truncate(Spans.plain(h.title()), 60));
        ui.set(s + " #HiSnippet.Text", Spans.plain(h.snippet()));
        ui.set(s + " #HiPath.Text", Spans.plain(h.path()));
    }
}
