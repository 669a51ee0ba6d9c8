/*
 * Runs a modal picker for the settings screens. open stores the title, options, already-taken
 * values and a callback, then resets the search and page and opens the modal document. While this
 * overlay is open, render fills ten row slots from the search-filtered options for the current
 * page. handle feeds the search text and `sp:` actions back in and passes a picked option's value
 * to the callback. The query, page and one-shot search flag live on between renders, and close
 * clears the callback so isOpen becomes false.
 */
package com.talmevia.infohub.ui.ihadmin.settings;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Bind;
import com.talmevia.infohub.ui.ihadmin.IhUi;

import java.util.List;

final class ListPick {

    static final String DOC = "Pages/InfoHub/Admin/IhSettingsPick.ui";
    /**
     * Rows per page: render writes exactly this many `#SpRowN` slots, and `sp:pick:` indices count
     * from the start of the current page.
     */
    static final int PER_PAGE = 10;

    /**
     * All three fields are searched, and render calls `sub().isEmpty()`, so each must be non-null.
     */
    record Opt(String value, String name, String sub) {}

    private String title = "";
    private String sub = "";
    private List<Opt> options = List.of();
    private java.util.function.Consumer<String> onPick;
    private String query = "";
    private int page;
    /// One-shot: push the search field value on the next render (after opening).
    private boolean pushQuery;
    /// Values already in the list, shown highlighted with a marker.
    private List<String> taken = List.of();

    boolean isOpen(AdminCtx c) {
        // Both conditions must hold: a callback is set, and this overlay's document is the active
        // modal.
        return onPick != null && DOC.equals(c.modalDocument());
    }

    /// @param options value is what is stored/compared; name/sub are display.
    /// @param taken already-selected values, shown highlighted.
    void open(AdminCtx c, String title, String sub, List<Opt> options,
              List<String> taken, java.util.function.Consumer<String> onPick) {
        this.title = title;
        this.sub = sub;
        // List.copyOf gives an unmodifiable copy and rejects null elements, so neither options nor
        // taken may contain null.
        this.options = List.copyOf(options);
        this.taken = taken != null ? List.copyOf(taken) : List.of();
        this.onPick = onPick;
        this.query = "";
        this.page = 0;
        this.pushQuery = true;
        c.openModal(DOC);
    }

    void close(AdminCtx c) {
        onPick = null;
        c.closeModal();
    }

    void taken(List<String> values) { taken = values != null ? List.copyOf(values) : List.of(); }

    /// Routes a modal action (`sp:`-prefixed verbs, or the `in:sp:q` search
    /// field). Returns true when this overlay consumed it.
    boolean handle(String action, String value, AdminCtx c) {
        // A new query always returns to the first page; a null field value becomes empty, which
        // shows every option.
        if ("in:sp:q".equals(action)) { query = value == null ? "" : value; page = 0; return true; }
        if (!action.startsWith("sp:")) return false;
        String verb = action.substring(3);
        List<Opt> shown = filtered();
        // Ceiling division with a floor of one page: 23 matches give 3 pages, and 0 matches still
        // give 1.
        int pages = Math.max(1, (shown.size() + PER_PAGE - 1) / PER_PAGE);
        switch (verb) {
            case "close" -> close(c);
            case "prev" -> page = Math.max(0, page - 1);
            case "next" -> page = Math.min(pages - 1, page + 1);
            default -> {
                if (verb.startsWith("pick:")) {
                    // parse yields -1 for non-numeric text, which the range check rejects; row 3
                    // on page index 1 gives at = 13.
                    int i = SettingsTab.parse(verb.substring(5));
                    int at = page * PER_PAGE + i;
                    if (i >= 0 && i < PER_PAGE && at < shown.size() && onPick != null) {
                        onPick.accept(shown.get(at).value());
                    }
                }
            }
        }
        // Every `sp:` action counts as consumed, including unknown verbs and out-of-range picks; a
        // pick does not close the overlay here.
        return true;
    }

    /// Renders the overlay while it is open.
    void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String tabId) {
        if (!isOpen(c)) return;
        ui.set("#SpTitle.Text", title);
        ui.set("#SpSub.Text", sub);
        ui.set("#SpSearch.PlaceholderText", c.t("ihadmin.set.pick.search"));
        // Set the search value only on the first render after opening; later
        // renders keep what the user typed.
        if (pushQuery) {
            ui.set("#SpSearch.Value", query);
            pushQuery = false;
        }
        Bind.input(ev, "#SpSearch", Bind.action(tabId, "in:sp:q"));
        Bind.click(ev, "#SpClose", Bind.action(tabId, "sp:close"));

        List<Opt> shown = filtered();
        int pages = Math.max(1, (shown.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamps a page left over from a longer list, e.g. page 4 becomes page 0 once the query
        // narrows the matches to one page.
        page = Math.min(page, pages - 1);
        for (int i = 0; i < PER_PAGE; i++) {
            String r = "#SpRow" + i;
            int at = page * PER_PAGE + i;
            boolean show = at < shown.size();
            ui.set(r + ".Visible", show);
            if (show) {
                Opt o = shown.get(at);
                // Taken values match regardless of case.
                boolean in = containsIgnoreCase(taken, o.value());
                ui.set(r + "Name.Text", IhUi.ellipsis(o.name(), 56));
                ui.set(r + "Name.Style.TextColor", in ? "#e9d3a0ff" : "#eef0f4ff");
                // A taken row shows the translated taken marker, joined to any sub line by " · ".
                ui.set(r + "Sub.Text", in
                        ? c.t("ihadmin.set.pick.taken")
                                + (o.sub().isEmpty() ? "" : " · " + o.sub())
                        : o.sub());
                ui.set(r + "On.Visible", in);
                // The row stays clickable even when taken.
                Bind.click(ev, r, Bind.action(tabId, "sp:pick:" + i));
            }
        }
        ui.set("#SpNone.Visible", shown.isEmpty());
        if (shown.isEmpty()) ui.set("#SpNone.Text", c.t("ihadmin.set.pick.none"));
        ui.set("#SpPage.Text", c.t("ihadmin.set.pick.page", page + 1, pages, shown.size()));
        Bind.click(ev, "#SpPrev", Bind.action(tabId, "sp:prev"));
        Bind.click(ev, "#SpNext", Bind.action(tabId, "sp:next"));
    }

    private List<Opt> filtered() {
        String q = query.trim().toLowerCase(java.util.Locale.ROOT);
        // A blank query returns the options list itself rather than a copy.
        if (q.isEmpty()) return options;
        List<Opt> out = new java.util.ArrayList<>();
        for (Opt o : options) {
            // Match the value, the display name or the sub line.
            if (o.value().toLowerCase(java.util.Locale.ROOT).contains(q)
                    || o.name().toLowerCase(java.util.Locale.ROOT).contains(q)
                    || o.sub().toLowerCase(java.util.Locale.ROOT).contains(q)) out.add(o);
        }
        return out;
    }

    private static boolean containsIgnoreCase(List<String> list, String v) {
        // Null entries are skipped, so a null list element never matches.
        for (String s : list) if (s != null && s.equalsIgnoreCase(v)) return true;
        return false;
    }
}
