package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.infohub.book.FaqCategoryView;
import com.talmevia.infohub.book.FaqEntryView;
import com.talmevia.infohub.book.FaqView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * FAQ page: a row of category filter pills, then Q/A rows that expand inline.
 * When "expand first" is on, the first visible question starts open when the
 * category filter changes and no question is open yet. Category pills are
 * paged from the full category list.
 *
 * <p>Every FAQ item is one row ({@link #ROW_UI}) with a button, the question
 * and a category chip. Clicking the button toggles the entry's open state; an
 * open row shows its answer, its command chips and its related link.
 */
public final class FaqPane {

    /** One reusable FAQ row (question button + answer + commands + related). */
    public static final String ROW_UI = "Pages/InfoHub/InfoBookFaq.ui";

    private static final String LIST = "#FqList";
    /** Clickable command-chip slots per row. */
    private static final int CMD_SLOTS = 4;

    /** Category pills per row. */
    private static final int PILLS_PER_ROW = 8;
    /** Width reserved right of the pill band for the expand/collapse-all button. */
    private static final int EXPAND_ALL_WIDTH = 150;
    /** Pill name caps for the shared paging bin-pack. */
    private static final int[] NAME_CUTS = {22, 16, 12, 8};

    private final BookContext ctx;

    public FaqPane(BookContext ctx) {
        this.ctx = ctx;
    }

    /** One rendered FAQ row: the entry with its category. */
    public record Line(FaqCategoryView category, FaqEntryView entry) {}

    /** Flatten the filtered categories into rows (a null filter = all). */
    public static List<Line> lines(FaqView fv, String filter) {
        // Category order, then entry order, is kept. The filter compares category ids, and a
        // category without an entry list adds nothing.
        List<Line> out = new ArrayList<>();
        if (fv == null || fv.categories() == null) {
            return out;
        }
        for (FaqCategoryView c : fv.categories()) {
            if (filter != null && !filter.equals(c.id())) {
                continue;
            }
            if (c.entries() == null) {
                continue;
            }
            for (FaqEntryView e : c.entries()) {
                out.add(new Line(c, e));
            }
        }
        return out;
    }

    /** Find an entry by id across all categories. */
    public static FaqEntryView entry(FaqView fv, String id) {
        // Searches every category; the first match in order wins, and nothing found gives null.
        for (Line l : lines(fv, null)) {
            if (l.entry().id().equals(id)) {
                return l.entry();
            }
        }
        return null;
    }

    /** The id of the category an entry belongs to. */
    public static String categoryOf(FaqView fv, String entryId) {
        // An entry id present in two categories resolves to the first of them.
        for (Line l : lines(fv, null)) {
            if (l.entry().id().equals(entryId)) {
                return l.category().id();
            }
        }
        return null;
    }

    public void render(UICommandBuilder ui, Binds binds) {
        BookState st = ctx.state();
        FaqView fv = ctx.service().faq(ctx.playerRef());
        List<FaqCategoryView> cats = fv.categories() != null ? fv.categories() : List.of();
        // A filter whose category is gone falls back to all.
        if (st.faqFilter != null && cats.stream().noneMatch(c -> c.id().equals(st.faqFilter))) {
            st.faqFilter = null;
        }
        // Pills are built after the reset, so they never mark a vanished category as selected.
        pills(ui, binds, cats);

        List<Line> lines = lines(fv, st.faqFilter);
        // Auto-open only when the filter changes, not on every render.
        String autoKey = st.faqFilter == null ? "*" : st.faqFilter;
        // "*" marks the unfiltered view, so returning to all also counts as a change.
        if (!autoKey.equals(st.faqAutoFor)) {
            st.faqAutoFor = autoKey;
            // Only auto-open when no visible question is already open.
            boolean anyOpen = lines.stream().anyMatch(l -> st.faqOpen.contains(l.entry().id()));
            if (!lines.isEmpty() && !anyOpen && ctx.service().faqExpandFirst()) {
                // Opened ids stay in faqOpen across filter changes; only the first visible
                // question is added.
                st.faqOpen.add(lines.get(0).entry().id());
            }
        }

        List<String> keys = new ArrayList<>();
        for (Line l : lines) {
            // Only id and question decide a rebuild. Answers, chips and links are written only
            // when rows are rebuilt.
            keys.add(l.entry().id() + "|" + l.entry().question());
        }
        if (!ctx.sameRows(LIST, keys)) {
            ui.clear(LIST);
            for (int i = 0; i < lines.size(); i++) {
                ui.append(LIST, ROW_UI);
            }
            for (int i = 0; i < lines.size(); i++) {
                row(ui, LIST + "[" + i + "]", lines.get(i));
            }
            ctx.rows(LIST, keys);
        }
        // Starts true only when there are rows, so an empty list never reads as all open.
        boolean allOpen = !lines.isEmpty();
        for (int i = 0; i < lines.size(); i++) {
            FaqEntryView e = lines.get(i).entry();
            String s = LIST + "[" + i + "]";
            boolean open = st.faqOpen.contains(e.id());
            allOpen &= open;
            ui.set(s + " #FqAnswer.Visible", open);
            ui.set(s + " #FqOpened.Visible", open);
            ui.set(s + " #FqClosed.Visible", !open);
            ui.set(s + " #FqQ.Style.TextColor", open ? "#e9d3a0ff" : "#eef0f4ff");
            // Open state and bindings are reapplied on every render, even on reused rows.
            binds.on(s + " #FqBtn", "faq:" + e.id());
            // Clickable suggested-command chips.
            List<String> cmds = e.commands() != null ? e.commands() : List.of();
            for (int c = 0; c < Math.min(CMD_SLOTS, cmds.size()); c++) {
                // Only chips that show get a binding. The event carries the slot index and the
                // entry id.
                binds.on(s + " #FqC" + c, "faqcmd:" + c + ":" + e.id());
            }
            if (e.relatedTarget() != null && !e.relatedTarget().isBlank()) {
                binds.on(s + " #FqRelBtn", "go:" + e.relatedTarget());
            }
        }

        ui.set("#FqEmpty.Visible", lines.isEmpty());
        if (lines.isEmpty()) {
            ui.set("#FqEmpty.Text", BookText.t(cats.isEmpty() ? "faq.none" : "faq.empty"));
        }
        // Expand/collapse-all: collapses when every visible question is open,
        // otherwise opens them all.
        ui.set("#FqAllLabel.Text", BookText.t(allOpen ? "faq.collapse_all" : "faq.expand_all"));
        ui.set("#FqAllBtn.Visible", !lines.isEmpty());
        // Bound even when hidden, so the label and the action always agree.
        binds.on("#FqAllBtn", allOpen ? "faqall:close" : "faqall:open");
        ui.set("#FqNote.Text", BookText.t("faq.note"));

        // Counts questions in all categories, ignoring the filter.
        int total = lines(fv, null).size();
        ctx.subtitle(BookText.t("sub.faq", total, cats.size()));
        FaqCategoryView current = st.faqFilter == null ? null
                : cats.stream().filter(c -> c.id().equals(st.faqFilter)).findFirst().orElse(null);
        ctx.crumbs(BookText.t("nav.faq"),
                current != null ? Spans.plain(current.name()) : BookText.t("crumb.all_questions"));
    }

    // ----- category pills (paged) -----------------------------------------

    private void pills(UICommandBuilder ui, Binds binds, List<FaqCategoryView> cats) {
        BookState st = ctx.state();
        // A lone category gets no pill row.
        int n = cats.size() > 1 ? cats.size() : 0;
        List<String> names = new ArrayList<>(n);
        int selected = -1;
        for (int i = 0; i < n; i++) {
            names.add(Spans.plain(cats.get(i).name()));
            if (cats.get(i).id().equals(st.faqFilter)) {
                selected = i;
            }
        }
        BookModel.CategoryPages pages = BookModel.categoryPages(BookText.t("faq.all"), names,
                NAME_CUTS, PILLS_PER_ROW, BookModel.CONTENT_WIDTH - EXPAND_ALL_WIDTH, BookModel.CONTENT_WIDTH);
        // Jump to the selection's page only when the selection changed, so a
        // page picked by hand survives other renders.
        if (!Objects.equals(st.faqFilter, st.faqPillsFor)) {
            st.faqPillsFor = st.faqFilter;
            if (selected >= 0) {
                st.faqPillPage = pages.pageOf(selected);
            }
        }
        st.faqPillPage = Math.floorMod(st.faqPillPage, pages.pages());
        int page = st.faqPillPage;
        String[] ids = Ui.categoryPills(ui, "#FqP", "#FqRow1", PILLS_PER_ROW, pages, page,
                st.faqFilter == null, selected);
        if (ids[0] != null) {
            binds.on(ids[0], "ffilter:");
        }
        int first = pages.first(page);
        int count = pages.count(page);
        for (int i = 0; i < count; i++) {
            if (ids[1 + i] != null) {
                // Unlike the commands page, this event carries the category id of cats[first + i],
                // not its index.
                binds.on(ids[1 + i], "ffilter:" + cats.get(first + i).id());
            }
        }
        if (pages.pages() > 1 && ids[1 + count] != null) {
            binds.on(ids[1 + count], "fpage");
        }
    }

    /**
     * Writes the static row content; open state is set separately on every render.
     */
    private static void row(UICommandBuilder ui, String s, Line line) {
        FaqEntryView e = line.entry();
        ui.set(s + " #FqQ.Text", Spans.plain(e.question() == null ? "" : e.question()));
        // Category name capped so the chip leaves room for the question.
        String cat = BookModel.truncate(Spans.plain(line.category().name()), 20);
        Ui.chip(ui, s + " #FqCat", cat, "#938f86ff", "#2a3240ff", 17, 15);
        Ui.text(ui, s + " #FqA", e.answer(), "#c8ccd4ff");

        List<String> cmds = e.commands() != null ? e.commands() : List.of();
        ui.set(s + " #FqCmds.Visible", !cmds.isEmpty());
        if (!cmds.isEmpty()) {
            ui.set(s + " #FqCmdsHead.Text", BookText.t("faq.commands"));
            for (int c = 0; c < CMD_SLOTS; c++) {
                boolean visible = c < cmds.size();
                ui.set(s + " #FqC" + c + ".Visible", visible);
                // The gap before slot c shows only when slot c does.
                if (c > 0) {
                    // For example, with two commands C0Gap shows, while C1Gap and C2Gap hide.
                    ui.set(s + " #FqC" + (c - 1) + "Gap.Visible", visible);
                }
                if (!visible) {
                    continue;
                }
                String cmd = BookModel.truncate(cmds.get(c), 40);
                ui.set(s + " #FqC" + c + "Label.Text", cmd);
                // Chip width is the label width plus 18, so 60 gives 78.
                Ui.sizeTop(ui, s + " #FqC" + c, BookModel.textWidth(cmd, 11) + 18, 22, 10);
            }
        }
        // Related link: button width follows its label, capped.
        boolean rel = e.relatedTarget() != null && !e.relatedTarget().isBlank();
        ui.set(s + " #FqRel.Visible", rel);
        if (rel) {
            ui.set(s + " #FqRelHead.Text", BookText.t("faq.see_also"));
            String label = ((e.relatedLabel() != null && !e.relatedLabel().isBlank()) ? e.relatedLabel()
                    : BookText.t("faq.related")) + " ›";
            ui.set(s + " #FqRelLabel.Text", label);
            // Label width plus 10, so 120 gives 130, never above 400.
            Ui.sizeTop(ui, s + " #FqRelBtn", Math.min(400, BookModel.textWidth(label, 11) + 10), 18, 10);
        }
    }
}
