/*
 * Holds the state of one open picker (its spec, the destination selection and key, the search
 * text, the active group and the page) and turns it into UI commands and back into a chosen value.
 * open resets that state, render draws the title, group strip, one page of filtered rows and the
 * footer buttons, binding each to a "pm:" action, and handle applies those actions. Selecting or
 * clearing closes the picker and the modal, then passes the value to ContentTab.picked. Rows are
 * bound by option index, so a click maps back to the spec's option list rather than to the visible
 * row position.
 */
package com.talmevia.infohub.ui.ihadmin.content;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.ui.book.Ui;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Bind;
import com.talmevia.infohub.ui.ihadmin.IhUi;
import com.talmevia.infohub.ui.ihadmin.Tone;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The shared picker modal. Owns the open picker's rows, paging and filter state, and hands the
 * chosen value back to the content tab.
 */
final class PickerModal {
    /** Rows drawn at a time; the rest is paged. */
    static final int PER_PAGE = 10;
    /** The group strip's slot count; unused slots are hidden. */
    static final int GROUPS = 7;

    /**
     * A null spec means closed; handle treats any action arriving then as a request to close the
     * modal.
     */
    private PickSpec spec;
    /** Where the chosen value has to land. */
    private Sel at;
    /**
     * Passed through unchanged to ContentTab.picked together with at.
     */
    private String key;
    private String query = "";
    /**
     * An empty group is the "All" slot and applies no group filter.
     */
    private String group = "";
    /**
     * Zero-based; "next" may push it past the last page, and render passes it through
     * ListModel.clamp with the page count before drawing.
     */
    private int page;
    /** The row signature last rendered; rows are only rebuilt when it changes, so typing does not churn. */
    private String rowsSig;

    boolean isOpen() {
        return spec != null;
    }

    /** Opens {@code spec} over the content tab. {@code at}/{@code key} identify the field filled. */
    void open(PickSpec spec, Sel at, String key) {
        this.spec = spec;
        this.at = at;
        this.key = key;
        this.query = "";
        this.group = "";
        this.page = 0;
        // A null signature makes the first render rebuild the rows.
        this.rowsSig = null;
    }

    void close() {
        spec = null;
        at = null;
        key = null;
        // Query, group and page are left as they are; open resets them.
        rowsSig = null;
    }

    /** Forces the next merge to rebuild the rows (after a reopen on the same spec shape). */
    void reset() {
        rowsSig = null;
    }

    /** Live search as the admin types. */
    void query(String q) {
        this.query = q == null ? "" : q;
        // Returns to the first page because the hit count may have shrunk.
        this.page = 0;
    }

    /** Indices of options that match the current group + query. */
    static List<Integer> filter(PickSpec spec, String group, String query) {
        List<Integer> out = new ArrayList<>();
        // The query is trimmed and lowercased once and hit lowercases each field, so matching is a
        // case-insensitive substring test: " Spawn " matches the name "Spawn rules".
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < spec.options.size(); i++) {
            PickSpec.Opt o = spec.options.get(i);
            // Otherwise the option's group must equal the filter exactly, so options with an empty
            // group appear only under "All".
            if (group != null && !group.isEmpty() && !group.equals(o.group())) {
                continue;
            }
            if (q.isEmpty() || hit(o, q)) {
                out.add(i);
            }
        }
        return out;
    }

    private static boolean hit(PickSpec.Opt o, String q) {
        return (o.name() != null && o.name().toLowerCase(Locale.ROOT).contains(q))
                || (o.sub() != null && o.sub().toLowerCase(Locale.ROOT).contains(q))
                || (o.value() != null && o.value().toLowerCase(Locale.ROOT).contains(q));
    }

    void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String tab, boolean push) {
        ui.set("#PkTitle.Text", spec.title);
        ui.set("#PkSub.Text", spec.sub);
        if (push) {
            ui.set("#PkSearch.Value", query);
        }
        ui.set("#PkSearch.PlaceholderText", c.t("ihadmin.content.search"));
        Bind.input(ev, "#PkSearch", tab + ":in:pmq");

        boolean groups = !spec.groups.isEmpty();
        ui.set("#PkGroups.Visible", groups);
        ui.set("#PkGroupsGap.Visible", groups);
        for (int i = 0; i < GROUPS; i++) {
            String slot = "#PkG" + i;
            // Slot 0 is "All" and slots 1..n map to spec.groups[i-1], so with GROUPS at 7 only the
            // first six groups get a slot. With four groups, slots 0–4 show and 5–6 are hidden.
            if (groups && i <= spec.groups.size()) {
                String id = i == 0 ? "" : spec.groups.get(i - 1).id();
                String label = i == 0 ? c.t("ihadmin.content.filter.all") : spec.groups.get(i - 1).label();
                IhUi.slot(ui, slot, label, Objects.equals(group, id), 44);
                Bind.click(ev, slot + " #P", tab + ":pm:grp:" + i);
            } else {
                ui.set(slot + ".Visible", false);
            }
        }

        List<Integer> hits = filter(spec, group, query);
        // Ceiling division with a floor of one: 23 hits give (23+9)/10 = 3 pages, and 0 hits still
        // give 1.
        int pages = Math.max(1, (hits.size() + PER_PAGE - 1) / PER_PAGE);
        page = ListModel.clamp(page, pages);
        int from = page * PER_PAGE;
        int to = Math.min(hits.size(), from + PER_PAGE);

        // The signature is only this page's row count, so rows are re-appended only when the count
        // changes; their contents are rewritten on every render below.
        String sig = String.valueOf(to - from);
        if (!sig.equals(rowsSig)) {
            ui.clear("#PkRows");
            for (int i = from; i < to; i++) {
                ui.append("#PkRows", "Pages/InfoHub/Admin/IhFormPickRow.ui");
            }
            rowsSig = sig;
        }
        for (int i = from; i < to; i++) {
            // n indexes spec.options, and the sel binding carries it so handle can read the value
            // directly.
            int n = hits.get(i);
            PickSpec.Opt o = spec.options.get(n);
            String p = "#PkRows[" + (i - from) + "]";
            // A row is marked selected when its value equals spec.current; a null value is never
            // marked.
            ui.set(p + " #OSel.Visible", o.value() != null && o.value().equals(spec.current));
            // Icon → swatch → initial, precedence by what the row carries.
            String icon = Ui.validItem(o.icon());
            ui.set(p + " #OIconBox.Visible", icon != null);
            if (icon != null) {
                ui.set(p + " #OIcon.ItemId", icon);
            }
            // A swatch is used only when there is no valid icon, and a null from Checks.swatch
            // hides the box.
            String sw = icon == null && o.swatch() != null ? Checks.swatch(o.swatch()) : null;
            ui.set(p + " #OSwBox.Visible", sw != null);
            if (sw != null) {
                IhUi.color(ui, p + " #OSw", sw);
            }
            boolean init = icon == null && sw == null && o.initial() != null;
            ui.set(p + " #OInitBox.Visible", init);
            if (init) {
                ui.set(p + " #OInit.Text", o.initial());
            }
            ui.set(p + " #OName.Text", IhUi.ellipsis(o.name(), 54));
            ui.set(p + " #OSub.Text", IhUi.ellipsis(o.sub() == null ? "" : o.sub(), 70));
            ContentUi.chip(ui, p + " #OChip", o.chip(), Tone.MUTED);
            Bind.click(ev, p + " #OBtn", tab + ":pm:sel:" + n);
        }
        ui.set("#PkEmpty.Visible", hits.isEmpty());
        if (hits.isEmpty()) {
            // The spec's own empty text shows only when it has no options at all; when filtering
            // removes every hit, the generic "none" text is used.
            ui.set("#PkEmpty.Text", spec.options.isEmpty() && !spec.empty.isEmpty()
                    ? spec.empty : c.t("ihadmin.content.pick.none"));
        }

        // Shown one-based, for example "1 / 3".
        ui.set("#PkPage.Text", (page + 1) + " / " + pages);
        Bind.click(ev, "#PkPrev", tab + ":pm:prev");
        Bind.click(ev, "#PkNext", tab + ":pm:next");

        ui.set("#PkClear.Visible", spec.clearable);
        ui.set("#PkClearGap.Visible", spec.clearable);
        if (spec.clearable) {
            ui.set("#PkClear.Text", c.t("ihadmin.content.pick.clear"));
            Bind.click(ev, "#PkClear", tab + ":pm:clr");
        }
        ui.set("#PkCancel.Text", c.t("ihadmin.content.cancel"));
        Bind.click(ev, "#PkCancel", tab + ":pm:close");
        Bind.click(ev, "#PkClose", tab + ":pm:close");
    }

    /** Handles a {@code pm:} action. Returns false for a malformed one. */
    boolean handle(String arg, AdminCtx c, ContentTab tab) {
        if (spec == null) {
            c.closeModal();
            return true;
        }
        int colon = arg.indexOf(':');
        String verb = colon < 0 ? arg : arg.substring(0, colon);
        String rest = colon < 0 ? "" : arg.substring(colon + 1);
        switch (verb) {
            case "sel" -> {
                Integer n = Checks.number(rest);
                if (n == null || n < 0 || n >= spec.options.size()) return false;
                String value = spec.options.get(n).value();
                // at and key are copied before close clears them, because picked still needs them.
                Sel s = at;
                String k = key;
                close();
                c.closeModal();
                tab.picked(c, s, k, value);
            }
            case "grp" -> {
                Integer i = Checks.number(rest);
                // i may equal groups.size() because slot 0 is "All", which shifts the group
                // indices up by one.
                if (i == null || i < 0 || i > spec.groups.size()) return false;
                group = i == 0 ? "" : spec.groups.get(i - 1).id();
                page = 0;
            }
            case "prev" -> page = Math.max(0, page - 1);
            // Not bounded here; the next render clamps it.
            case "next" -> page++;
            case "clr" -> {
                if (!spec.clearable) return false;
                Sel s = at;
                String k = key;
                close();
                c.closeModal();
                // Clearing delivers a null value to the tab.
                tab.picked(c, s, k, null);
            }
            case "close" -> {
                close();
                c.closeModal();
            }
            default -> { return false; }
        }
        return true;
    }
}
