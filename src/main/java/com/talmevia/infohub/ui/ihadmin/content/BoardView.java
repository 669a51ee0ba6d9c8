package com.talmevia.infohub.ui.ihadmin.content;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.admin.Change;
import com.talmevia.infohub.ui.book.BookModel;
import com.talmevia.infohub.ui.book.Ui;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Bind;
import com.talmevia.infohub.ui.ihadmin.IhUi;
import com.talmevia.infohub.ui.ihadmin.Tone;

import java.util.List;

/**
 * The shared board layout every content tab assembles from: header, the action
 * card, the search and filters, the tree list, and the record form header.
 */
final class BoardView {

    /** Capped header draw slots matching the .ui assets. */
    static final int HEADER_BUTTONS = 3;

    /** Header draw command for one content-tab command. */
    record HeadBtn(String verb, String label) {
    }

    /** Forget the appended row layout so the next fill rebuilds the list. */
    void reset() {
        // A null signature never equals a computed one, not even the empty page's "", so the next
        // rows() call always clears and re-appends.
        rowsSig = null;
    }

    /**
     * Paint the header: title/subtitle on the left, the pill buttons on the
     * right. There are {@link #HEADER_BUTTONS} fixed slots; unused ones are
     * hidden.
     */
    void header(UICommandBuilder ui, UIEventBuilder ev, String tab, String title, String sub,
                List<HeadBtn> buttons) {
        ui.set("#LbTitle.Text", title);
        ui.set("#LbSub.Text", sub == null ? "" : sub);
        // All three slots are written every time, so a slot left over from an earlier, longer list
        // is hidden. Buttons past the third are never drawn.
        for (int i = 0; i < HEADER_BUTTONS; i++) {
            boolean show = i < buttons.size();
            ui.set("#LbBtn" + i + ".Visible", show);
            // The gap follows the button so a hidden one never leaves a hole.
            if (i > 0) {
                // Slot 0 has no gap of its own, so only slots 1 and 2 carry one.
                ui.set("#LbBtn" + i + "Gap.Visible", show);
            }
            if (show) {
                HeadBtn b = buttons.get(i);
                ui.set("#LbBtn" + i + ".Text", b.label());
                // The pill is never narrower than 130, even when pillWidth measures the label as
                // shorter.
                Ui.sizeTop(ui, "#LbBtn" + i, Math.max(130, IhUi.pillWidth(b.label(), 130)), 32, 2);
                // The event key is "tab:hb:verb". The handler sees the verb, not the slot index.
                Bind.click(ev, "#LbBtn" + i, tab + ":hb:" + b.verb());
            }
        }
    }

    /**
     * Paint the action card, or hide it when there is none. Returns the height
     * the card takes including its gap, 0 when hidden.
     */
    int card(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String tab, Card card) {
        boolean show = card != null;
        ui.set("#LbCard.Visible", show);
        ui.set("#LbCardGap.Visible", show);
        if (!show) {
            return 0;
        }
        IhUi.height(ui, "#LbCard", card.height());
        // All MAX_TOGGLES slots are visited so that unused ones are hidden rather than left stale.
        for (int i = 0; i < Card.MAX_TOGGLES; i++) {
            String t = "#LbT" + i;
            boolean on = i < card.toggles.size();
            ui.set(t + ".Visible", on);
            if (!on) {
                continue;
            }
            Card.Toggle tg = card.toggles.get(i);
            ui.set(t + "On.Visible", tg.on());
            ui.set(t + "Off.Visible", !tg.on());
            ui.set(t + "Title.Text", tg.title());
            // A toggle without an action is drawn dimmed.
            ui.set(t + "Title.Style.TextColor", tg.run() == null ? "#938f86ff" : "#eef0f4ff");
            ui.set(t + "Sub.Text", tg.sub() == null ? "" : tg.sub());
            ui.set(t + "New.Visible", tg.isNew());
            if (tg.isNew()) {
                ui.set(t + "NewLabel.Text", c.t("ihadmin.content.new"));
            }
            ui.set(t + "Chg.Visible", tg.changed());
            if (tg.run() != null) {
                // The key carries the slot index ("t0".."t3"), so the handler must resolve it
                // against the same toggles order.
                Bind.click(ev, t, tab + ":cd:t" + i);
            }
        }
        // A blank note counts as none. This is the same test Card.height() uses, so height and
        // visibility agree.
        boolean note = card.note != null && !card.note.isBlank();
        ui.set("#LbNote.Visible", note);
        if (note) {
            // note(text, null) clears the tone, so null falls back to WARN here.
            Tone tone = card.noteTone != null ? card.noteTone : Tone.WARN;
            ui.set("#LbNoteWarn.Visible", tone == Tone.WARN || tone == Tone.GOLD);
            ui.set("#LbNoteErr.Visible", tone == Tone.BAD);
            ui.set("#LbNoteInfo.Visible", tone == Tone.INFO || tone == Tone.OK || tone == Tone.MUTED);
            ui.set("#LbNoteText.Text", card.note);
            // MUTED uses a fixed lighter grey instead of its own tone color.
            ui.set("#LbNoteText.Style.TextColor", tone == Tone.MUTED ? "#c9c4baff" : tone.color());
        }
        Card.Toggle hl = card.highlight;
        ui.set("#LbSw.Visible", hl != null);
        if (hl != null) {
            ui.set("#LbSwOn.Visible", hl.on());
            ui.set("#LbSwOff.Visible", !hl.on());
            ui.set("#LbSwTitle.Text", hl.title());
            ui.set("#LbSwSub.Text", hl.sub() == null ? "" : hl.sub());
            ui.set("#LbSwNew.Visible", hl.isNew());
            if (hl.isNew()) {
                ui.set("#LbSwNewLabel.Text", c.t("ihadmin.content.new"));
            }
            if (hl.run() != null) {
                Bind.click(ev, "#LbSw", tab + ":cd:sw");
            }
        }
        // The 10 covers the gap below the card. For example, toggles plus a note give 16 + 44 + 26
        // = 86, so this returns 96.
        return card.height() + 10;
    }

    /** Horizontal space the filter pills wrap into, in the list's column. */
    static final int LIST_WIDTH = 340;

    /** Most filter pills shown. */
    static final int FILTERS = 5;

    /** One filter choice. */
    record Filter(String id, String label) {
    }

    private static final int FILTER_MIN = 48;
    private static final int FILTER_ROW2 = 28;

    /**
     * Fill the filter row into its slots and set the search placeholder.
     * Returns the extra height taken by a second filter line, 0 when there is
     * only one.
     */
    int filters(UICommandBuilder ui, UIEventBuilder ev, String tab, List<Filter> filters,
                String current, String query, String placeholder, boolean push) {
        // With push false the field's current value is left as typed. Only the placeholder and
        // binding are refreshed.
        if (push) {
            ui.set("#LbSearch.Value", query == null ? "" : query);
        }
        ui.set("#LbSearch.PlaceholderText", placeholder);
        Bind.input(ev, "#LbSearch", tab + ":in:search");
        // Filters past FILTERS are dropped, not wrapped onto a third line.
        int n = Math.min(FILTERS, filters.size());
        int[] widths = new int[n];
        for (int i = 0; i < n; i++) {
            // Each pill gets 4 extra for spacing. A label never yields less than FILTER_MIN.
            widths[i] = IhUi.pillWidth(filters.get(i).label(), FILTER_MIN) + 4;
        }
        int[] rows = com.talmevia.infohub.ui.book.BookModel.packRows(
                widths, LIST_WIDTH, LIST_WIDTH);
        for (int i = 0; i < n; i++) {
            // A pill wider than the whole row still has to be shown: on row
            // one, at its own size, rather than dropped.
            if (rows[i] < 0) {
                rows[i] = 1;
            }
        }
        // used spans two lines of FILTERS slots, so every slot index returned must be below 10. A
        // negative slot means the filter has no place and is skipped.
        int[] slots = com.talmevia.infohub.ui.book.BookModel.slots(rows, FILTERS);
        // A slot claimed by no filter stays hidden instead of showing a stale
        // label.
        boolean[] used = new boolean[FILTERS * 2];
        for (int i = 0; i < n; i++) {
            if (slots[i] < 0) {
                continue;
            }
            String slot = "#LbF" + slots[i];
            used[slots[i]] = true;
            Filter f = filters.get(i);
            // A filter is marked active only when its id equals current; a null current marks
            // none.
            IhUi.slot(ui, slot, f.label(), f.id().equals(current), FILTER_MIN);
            // The click is bound to the inner #P element of the slot.
            Bind.click(ev, slot + " #P", tab + ":flt:" + f.id());
        }
        for (int s = 0; s < used.length; s++) {
            if (!used[s]) {
                ui.set("#LbF" + s + ".Visible", false);
            }
        }
        boolean second = com.talmevia.infohub.ui.book.BookModel.rowsUsed(rows) > 1;
        // With no filters the whole filter row is hidden.
        ui.set("#LbFilters.Visible", n > 0);
        ui.set("#LbFilters2.Visible", second);
        return second ? FILTER_ROW2 : 0;
    }

    /** Head/row pattern of the rows last appended to the list. */
    private String rowsSig;

    /**
     * Fill the tree into its container.
     *
     * <p>Heads and rows use different templates, so the list is cleared and
     * re-appended only when the head/row pattern of the page changes;
     * otherwise the present children are updated in place.
     */
    void rows(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String tab, List<Row> page,
              Sel selected, ContentTab.Marks marks, int pageIndex, int pageCount, int total,
              String empty) {
        // For example, a head followed by two rows gives "hrr".
        StringBuilder sig = new StringBuilder();
        for (Row r : page) {
            sig.append(r.head() ? 'h' : 'r');
        }
        String s = sig.toString();
        if (!s.equals(rowsSig)) {
            // Clearing before appending keeps child index i equal to page index i, which the
            // "#LbRows[i]" selectors below rely on.
            ui.clear("#LbRows");
            for (Row r : page) {
                ui.append("#LbRows", r.head()
                        ? "Pages/InfoHub/Admin/IhListHead.ui"
                        : "Pages/InfoHub/Admin/IhListRow.ui");
            }
            rowsSig = s;
        }
        for (int i = 0; i < page.size(); i++) {
            Row r = page.get(i);
            String p = "#LbRows[" + i + "]";
            if (r.head()) {
                head(ui, ev, c, tab, p, r, selected, marks);
            } else {
                row(ui, ev, c, tab, p, r, selected, marks);
            }
        }
        ui.set("#LbEmpty.Visible", page.isEmpty());
        if (page.isEmpty()) {
            ui.set("#LbEmpty.Text", empty);
        }
        // pageIndex is zero-based. A pageCount of 0 still shows "/ 1".
        ui.set("#LbPage.Text", (pageIndex + 1) + " / " + Math.max(1, pageCount));
        ui.set("#LbCount.Text", c.t("ihadmin.content.list.count", total));
        Bind.click(ev, "#LbPrev", tab + ":pg:prev");
        Bind.click(ev, "#LbNext", tab + ":pg:next");
    }

    private static void head(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String tab,
                             String p, Row r, Sel selected, ContentTab.Marks marks) {
        // A row with no sel is never shown as selected.
        boolean sel = r.sel() != null && r.sel().equals(selected);
        ui.set(p + " #HSel.Visible", sel);
        ui.set(p + " #HDim.Visible", r.state() == Change.Op.REMOVED);
        // An invalid swatch color yields null and hides the box instead of painting it.
        String sw = r.swatch() != null ? Checks.swatch(r.swatch()) : null;
        ui.set(p + " #HSwatchBox.Visible", sw != null);
        if (sw != null) {
            IhUi.color(ui, p + " #HSwatch", sw);
        }
        ui.set(p + " #HName.Text", IhUi.ellipsis(r.name(), 30));
        ui.set(p + " #HCount.Text", r.count() == null ? "" : r.count());
        boolean chip = r.chipA() != null && !r.chipA().isEmpty();
        ContentUi.chip(ui, p + " #HChip", r.chipA(),
                r.chipAColor() != null ? r.chipAColor() : "#938f86ff", "#2a3240ff");
        ui.set(p + " #HChipGap.Visible", chip);
        ContentUi.chip(ui, p + " #HState", ContentUi.stateText(c, r.state()), ContentUi.stateTone(r.state()));
        // Error or warning dot from the tab's marks.
        Tone mark = r.sel() != null ? marks.of(r.sel()) : null;
        ui.set(p + " #HErr.Visible", mark == Tone.BAD);
        ui.set(p + " #HWarn.Visible", mark == Tone.WARN);
        if (r.sel() != null) {
            Bind.click(ev, p + " #HBtn", tab + ":sel:" + r.sel().token());
        }
        ui.set(p + " #HAdd.Visible", r.add() != null);
        if (r.add() != null) {
            Bind.click(ev, p + " #HAdd", tab + ":add:" + r.add().token());
        }
    }

    private static void row(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String tab,
                            String p, Row r, Sel selected, ContentTab.Marks marks) {
        boolean sel = r.sel() != null && r.sel().equals(selected);
        ui.set(p + " #RSel.Visible", sel);
        ui.set(p + " #RDim.Visible", r.state() == Change.Op.REMOVED);
        // The indent grows 14 per level from a base of 1, e.g. depth 2 gives 29.
        int indent = 1 + r.depth() * 14;
        IhUi.width(ui, p + " #RIndent", indent);
        String sw = r.swatch() != null ? Checks.swatch(r.swatch()) : null;
        ui.set(p + " #RSwatchBox.Visible", sw != null);
        if (sw != null) {
            IhUi.color(ui, p + " #RSwatch", sw);
        }
        String icon = Ui.validItem(r.icon());
        ui.set(p + " #RIconBox.Visible", icon != null);
        if (icon != null) {
            ui.set(p + " #RIcon.ItemId", icon);
        }
        boolean num = r.number() != null && !r.number().isEmpty();
        ui.set(p + " #RNum.Visible", num);
        if (num) {
            ui.set(p + " #RNum.Text", r.number());
        }
        // Width left for the text after the indent, every present leading
        // element, and the reserved state chip + its gap; ListModel decides
        // what gives way.
        int fixed = indent
                + (sw != null ? 16 : 0)
                + (icon != null ? 26 : 0)
                + (num ? 24 : 0)
                + 4 + 14;
        String state = ContentUi.stateText(c, r.state());
        ListModel.RowFit fit = ListModel.fitRow(fixed,
                ContentUi.chipWidth(r.chipA()), ContentUi.chipWidth(r.chipB()),
                ContentUi.chipWidth(state));
        // Capping at 34 characters happens before the pixel fit. A null or blank name shows a
        // dash.
        String name = IhUi.ellipsis(r.name() == null || r.name().isBlank() ? "–" : r.name(), 34);
        ui.set(p + " #RName.Text", com.talmevia.infohub.ui.book.BookModel.fitWidth(
                name, fit.nameWidth(), t -> com.talmevia.infohub.ui.book.BookModel.boldWidth(t, 12)));
        String sub = IhUi.ellipsis(r.sub() == null ? "" : r.sub(), 46);
        ui.set(p + " #RSub.Text", com.talmevia.infohub.ui.book.BookModel.fitWidth(
                sub, fit.nameWidth(), t -> com.talmevia.infohub.ui.book.BookModel.textWidth(t, 10)));
        // Chips the fit has no room for are hidden; the state chip is always
        // shown.
        String chipA = fit.chipA() ? r.chipA() : null;
        ContentUi.chip(ui, p + " #RChipA", chipA,
                r.chipAColor() != null ? r.chipAColor() : "#938f86ff", "#2a3240ff");
        ui.set(p + " #RChipAGap.Visible", chipA != null);
        String chipB = fit.chipB() ? r.chipB() : null;
        ContentUi.chip(ui, p + " #RChipB", chipB,
                r.chipBColor() != null ? r.chipBColor() : "#938f86ff", "#2a3240ff");
        ui.set(p + " #RChipBGap.Visible", chipB != null);
        ContentUi.chip(ui, p + " #RState", state, ContentUi.stateTone(r.state()));
        Tone mark = r.sel() != null ? marks.of(r.sel()) : null;
        ui.set(p + " #RErr.Visible", mark == Tone.BAD);
        ui.set(p + " #RWarn.Visible", mark == Tone.WARN);
        if (r.sel() != null) {
            Bind.click(ev, p + " #RBtn", tab + ":sel:" + r.sel().token());
        }
    }

    // --- form header --------------------------------------------------------

    /** Widths used to fit the name beside the header actions. */
    private static final int HEAD_WIDTH = 582;
    private static final int POS_WIDTH = 132;
    private static final int DUP_MIN = 110;
    private static final int DEL_MIN = 96;

    /**
     * Paint the record header: type marker, state chip, position stepper,
     * actions and identity line, or the empty text when there is no form.
     */
    void formHead(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String tab, Form form,
                  String empty) {
        boolean show = form != null;
        ui.set("#FmPane.Visible", show);
        ui.set("#FmEmpty.Visible", !show);
        if (!show) {
            ui.set("#FmEmpty.Text", empty);
            return;
        }
        ui.set("#FmKind.Text", form.kind);
        ContentUi.chip(ui, "#FmState", ContentUi.stateText(c, form.state),
                ContentUi.stateTone(form.state));
        ui.set("#FmRight.Text", form.right);
        // pos counts from 1. The stepper appears only when there are at least two records and this
        // one is not deleted.
        boolean pos = form.pos > 0 && form.count > 1 && !form.deleted;
        ui.set("#FmPosBox.Visible", pos);
        if (pos) {
            ui.set("#FmPos.Text", form.pos + " / " + form.count);
            Bind.click(ev, "#FmUp", tab + ":fm:up");
            Bind.click(ev, "#FmDown", tab + ":fm:down");
        }
        // Width taken by the visible stepper and buttons; the name gets what
        // is left. Buttons are measured so a localized label is not clipped.
        int used = pos ? POS_WIDTH : 0;
        boolean dup = form.canDuplicate && !form.deleted;
        ui.set("#FmDup.Visible", dup);
        ui.set("#FmDupGap.Visible", dup);
        if (dup) {
            String label = c.t("ihadmin.content.duplicate");
            int w = IhUi.buttonWidth(label, DUP_MIN);
            ui.set("#FmDupLabel.Text", label);
            IhUi.size(ui, "#FmDup", w, 28);
            Bind.click(ev, "#FmDup", tab + ":fm:dup");
            // The 8 is the gap shown with the duplicate button. Delete has no gap after it.
            used += w + 8;
        }
        // A deleted record shows Restore in the delete slot.
        boolean del = form.deleted || form.canDelete;
        ui.set("#FmDel.Visible", del);
        if (del) {
            String label = c.t(form.deleted
                    ? "ihadmin.content.restore" : "ihadmin.content.delete");
            int w = IhUi.buttonWidth(label, DEL_MIN);
            ui.set("#FmDel.Text", label);
            IhUi.size(ui, "#FmDel", w, 28);
            Bind.click(ev, "#FmDel", tab + (form.deleted
                    ? ":fm:restore" : ":fm:del"));
            used += w;
        }
        String name = IhUi.ellipsis(form.name.isBlank() ? "–" : form.name, 48);
        ui.set("#FmName.Text", com.talmevia.infohub.ui.book.BookModel.fitWidth(
                name, HEAD_WIDTH - used - 4,
                t -> com.talmevia.infohub.ui.book.BookModel.boldWidth(t, 13)));
        ui.set("#FmId.Text", form.id);
        boolean ren = form.canRename && !form.deleted;
        ui.set("#FmRename.Visible", ren);
        if (ren) {
            ui.set("#FmRenameLabel.Text", c.t("ihadmin.content.rename"));
            Bind.click(ev, "#FmRename", tab + ":fm:ren");
        }
        // The view button is hidden for deleted records and for records in the ADDED state.
        boolean view = form.viewTarget != null && !form.deleted
                && form.state != Change.Op.ADDED;
        ui.set("#FmView.Visible", view);
        if (view) {
            // With pending edits the label says that the saved version opens.
            ui.set("#FmViewLabel.Text", c.t(c.draft().hasChanges()
                    ? "ihadmin.content.view.saved" : "ihadmin.content.view"));
            Bind.click(ev, "#FmView", tab + ":fm:view");
        }
    }
}
