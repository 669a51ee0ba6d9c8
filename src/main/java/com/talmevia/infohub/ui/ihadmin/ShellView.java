/*
 * Draws the admin window's surrounding shell from the controller `c` and the per-viewer
 * `ShellState`. `render` calls header, nav rail, search popup, footer, change list and overlays in
 * that order. It fetches the change list once and hands the same list to the footer, the change
 * list and the overlays. `ShellState` is read and also written: it holds the signatures of the hit
 * rows and change rows already on screen, so later renders re-append rows only when that content
 * differs. It also holds a one-shot flag that pushes the search text into the box once.
 */
package com.talmevia.infohub.ui.ihadmin;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.admin.Change;
import com.talmevia.infohub.admin.ContentSet;
import com.talmevia.infohub.admin.Issue;
import com.talmevia.infohub.admin.RuleImpact;
import com.talmevia.infohub.admin.Severity;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.ui.book.BookModel;
import com.talmevia.infohub.ui.book.Ui;

import java.util.List;

/** Builds the chrome around the focused tab: header, nav rail, global
 *  search popup, draft footer with Discard/Save/Check, the change list
 *  popup, and the confirm / close / rule-save overlays. Draws what
 *  {@link ShellState} says. */
final class ShellView {

    /** Status dots ({@code #IhStatusDot<name>}), index-aligned
     *  with {@link Tone}. */
    private static final String[] DOTS = {"Gold", "Ok", "Warn", "Bad", "Muted", "Info"};

    private ShellView() {}

    /** @param pushSearch also push the search box's placeholder and any
     *                    pending search text. */
    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminShell c, ShellState st,
                       AdminTab tab, boolean pushSearch) {
        header(ui, ev, c);
        nav(ui, ev, c, tab);
        search(ui, ev, c, st, pushSearch);
        // Fetched once so the footer label, the change-list rows and the close prompt all count
        // the same list within one render pass.
        List<Change> changes = c.changes();
        footer(ui, ev, c, st, changes);
        changeList(ui, ev, c, st, changes);
        overlay(ui, ev, c, st, changes);
    }

    // ---- الرأس ----

    private static void header(UICommandBuilder ui, UIEventBuilder ev, AdminShell c) {
        // Counts come from the draft's working set, so the subtitle reflects unsaved edits rather
        // than the last saved content.
        ContentSet w = c.draft().working();
        ui.set("#IhTitle.Text", c.t("ihadmin.title"));
        // Rules and FAQ questions are summed across all categories; two categories with 3 and 4
        // rules give 7.
        int rules = 0;
        for (RulesConfig.RuleCategory cat : w.rules().categories) rules += cat.rules.size();
        int faq = 0;
        for (FaqConfig.FaqCategory cat : w.faq().categories) faq += cat.questions.size();
        ui.set("#IhSubtitle.Text", c.t("ihadmin.subtitle",
                w.serverInfo().announcements.size(), rules, faq, w.pages().pages.size(),
                c.languageName(c.serverLanguage())));
        // The right rail shows the access level this viewer has.
        ui.set("#IhAccessLabel.Text", c.t("ihadmin.access"));
        // View-only viewers get a translated label; everyone else sees the permission name written
        // out literally.
        ui.set("#IhAccessPerm.Text", c.viewOnly() ? c.t("ihadmin.access_view") : "ks.info.admin");
        // The locked-console notice and its spacer show only when this viewer may not use the
        // console.
        boolean console = c.mayConsole();
        ui.set("#IhConsole.Visible", !console);
        ui.set("#IhConsoleGap.Visible", !console);
        ui.set("#IhConsoleLabel.Text", c.t("ihadmin.console_locked"));
        Bind.click(ev, "#IhBack", "ih:back");
        Bind.click(ev, "#IhClose", "ih:close");
    }

    /** Sets every rail row's text/badge/active highlight. */
    private static void nav(UICommandBuilder ui, UIEventBuilder ev, AdminShell c, AdminTab tab) {
        // Group headings only get their text.
        for (String[] g : AdminNav.GROUPS) ui.set(g[0] + ".Text", c.t(g[1]));
        // Prefer the tab being rendered; fall back to the current tab.
        String lit = tab != null ? tab.navId() : c.currentTab();
        for (AdminNav.Item item : AdminNav.ITEMS) {
            String s = item.selector();
            // If `lit` is null, `equals` returns false for every item, so no row is highlighted.
            boolean on = item.id().equals(lit);
            // An active row shows its On, Bar and DiaOn parts and hides the plain Dia marker; an
            // inactive row shows the reverse.
            ui.set(s + "On.Visible", on);
            ui.set(s + "Bar.Visible", on);
            ui.set(s + "Dia.Visible", !on);
            ui.set(s + "DiaOn.Visible", on);
            ui.set(s + "Label.Text", c.t(item.labelKey()));
            ui.set(s + "Label.Style.TextColor", on ? "#e9d3a0ff" : "#c9c4baff");
            String count = navCount(c, item);
            ui.set(s + "Count.Text", count);
            // Badges reserve extra room to the right of the label.
            IhUi.fill(ui, s + "Label", 28, count.isEmpty() ? 8 : 14 + countWidth(count));
            Bind.click(ev, s, "ih:nav:" + item.id());
        }
        ui.set("#IhNavNote.Text", c.t("ihadmin.nav.note"));
    }

    /**
     * Approximates badge text width at 6.6 units per character, rounded: "12" gives 13 and "123"
     * gives round(19.8) = 20.
     */
    private static int countWidth(String count) {
        return Math.round(count.length() * 6.6f);
    }

    /**
     * Any RuntimeException from looking up the tab or computing its count becomes an empty badge,
     * so one bad tab cannot stop the whole rail from rendering; an unknown id also gives "".
     */
    private static String navCount(AdminShell c, AdminNav.Item item) {
        try {
            AdminTab t = c.tab(item.id());
            return t != null ? t.navCount(c) : "";
        } catch (RuntimeException malformed) {
            return "";
        }
    }

    // ---- شريط البحث العالمي ----

    private static final int SEARCH_TOP = 148;
    private static final int SEARCH_WIDTH = 380;

    private static void search(UICommandBuilder ui, UIEventBuilder ev, AdminShell c,
                               ShellState st, boolean pushSearch) {
        // The placeholder is written only when the caller asks for it.
        if (pushSearch) ui.set("#IhSearch.PlaceholderText", c.t("ihadmin.search.placeholder"));
        // The pending query is written into the box only if the caller asks and the state has text
        // waiting. Clearing the flag makes this a one-time push, so later renders don't overwrite
        // what the operator types.
        if (pushSearch && st.pushSearch) {
            ui.set("#IhSearch.Value", st.searchQuery);
            st.pushSearch = false;
        }
        Bind.input(ev, "#IhSearch", "ih:in:search");

        // When the query isn't active the popup hides and returns early, leaving `shownHits` and
        // the rows already appended untouched.
        boolean open = GlobalSearch.active(st.searchQuery);
        ui.set("#IhSearchLayer.Visible", open);
        if (!open) return;

        // Only rebuild the hit rows when the result set actually changed.
        String sig = signature(st.hits);
        boolean rebuild = !sig.equals(st.shownHits);
        if (rebuild) ui.clear("#IhHits");
        // `row` indexes every child of `#IhHits`, group heads included, to build selectors; `hit`
        // counts only hit rows for the event payload. `height` starts at 10, adds 24 per head and
        // 36 per hit; one group with two hits gives 10 + 24 + 72 = 106.
        int row = 0;
        int height = 10;
        int hit = 0;
        for (GlobalSearch.Result g : st.hits) {
            // Rows are appended only on rebuild, but the counters advance either way so the
            // selectors still point at rows appended by an earlier render.
            if (rebuild) {
                ui.append("#IhHits", "Pages/InfoHub/Admin/IhWindowHitHead.ui");
                ui.set("#IhHits[" + row + "] #IhHitHead.Text", c.t(g.group().key()));
            }
            row++;
            height += 24;
            for (GlobalSearch.Hit h : g.hits()) {
                String p = "#IhHits[" + row + "] ";
                if (rebuild) {
                    ui.append("#IhHits", "Pages/InfoHub/Admin/IhWindowHit.ui");
                    hitRow(ui, p, h);
                }
                // The event carries the flat hit index across all groups.
                Bind.click(ev, p + "#IhHitBtn", "ih:hit:" + hit);
                row++;
                hit++;
                height += 36;
            }
        }
        st.shownHits = sig;

        boolean none = st.hits.isEmpty();
        ui.set("#IhHitsNone.Visible", none);
        // With no results the "none" line adds 36, so an empty search yields a height of 46.
        if (none) {
            ui.set("#IhHitsNone.Text", c.t("ihadmin.search.none", st.searchQuery.trim()));
            height += 36;
        }
        layer(ui, "#IhSearchLayer", SEARCH_TOP, SEARCH_WIDTH, height);
    }

    private static void hitRow(UICommandBuilder ui, String p, GlobalSearch.Hit h) {
        // A null name falls back to the id; the name is cut to 48 characters and the subtitle to
        // 60.
        ui.set(p + "#IhHitName.Text", IhUi.ellipsis(h.name() != null ? h.name() : h.id(), 48));
        ui.set(p + "#IhHitSub.Text", IhUi.ellipsis(IhUi.nz(h.sub()), 60));
        // Icon, else a team member's initial, else a glyph tile.
        boolean icon = Ui.icon(ui, p + "#IhHitIcon", h.icon());
        // The initial is used only for team hits that have no icon; every other iconless hit shows
        // the glyph tile.
        boolean ini = !icon && h.group() == GlobalSearch.Group.TEAM;
        ui.set(p + "#IhHitIni.Visible", ini);
        if (ini) ui.set(p + "#IhHitIni.Text", IhUi.initial(h.name()));
        ui.set(p + "#IhHitDia.Visible", !icon && !ini);
    }

    /**
     * Only group, id and name feed the signature; for example, one team hit gives "TEAM[a|Ann,]".
     * Rows are rebuilt whenever any of these differ.
     */
    private static String signature(List<GlobalSearch.Result> groups) {
        StringBuilder sb = new StringBuilder();
        for (GlobalSearch.Result g : groups) {
            sb.append(g.group()).append('[');
            for (GlobalSearch.Hit h : g.hits()) sb.append(h.id()).append('|').append(h.name()).append(',');
            sb.append(']');
        }
        return sb.toString();
    }

    // ---- شريط السفلي ----

    /** Bottom edge of the change-list popup. */
    private static final int CHANGES_BOTTOM = 810;
    /**
     * `CHANGE_TEXT` is the text width of a row, and `CHANGE_GO` is the width the "show" button
     * takes out of it when present.
     */
    private static final int CHANGES_WIDTH = 520;
    private static final int CHANGE_TEXT = 474;
    private static final int CHANGE_GO = 92;
    private static final int MAX_CHANGE_ROWS = 12;

    private static void footer(UICommandBuilder ui, UIEventBuilder ev, AdminShell c,
                               ShellState st, List<Change> changes) {
        // `n` counts file changes, while `dirty` is true for any change at all, option toggles
        // included.
        int n = ShellText.fileChanges(changes);
        boolean dirty = !changes.isEmpty();
        boolean viewOnly = c.viewOnly();

        ui.set("#IhChgDot.Visible", dirty);
        ui.set("#IhChgDotOff.Visible", !dirty);
        ui.set("#IhChgArrow.Visible", dirty);
        String label;
        // Label priority: view-only with nothing pending, then a count of file changes (singular
        // key for exactly 1), then option-only changes counted by total size, else "no draft".
        if (viewOnly && !dirty) label = c.t("ihadmin.footer.view_only");
        else if (n > 0) label = c.t(n == 1 ? "ihadmin.footer.draft_one" : "ihadmin.footer.draft", n);
        else if (dirty) label = c.t("ihadmin.footer.options", changes.size());
        else label = c.t("ihadmin.footer.no_draft");
        ui.set("#IhChgLabel.Text", label);
        ui.set("#IhChgLabel.Style.TextColor", dirty ? "#e9d3a0ff" : "#938f86ff");

        boolean busy = c.busy();
        // Discard and Save are enabled and bound only with pending changes, edit rights and no
        // save running. The change-list toggle is bound even when the draft is clean.
        boolean can = dirty && !viewOnly && !busy;
        IhUi.button(ui, "#IhDiscard", c.t("ihadmin.footer.discard"), can);
        IhUi.button(ui, "#IhSave", c.t(busy ? "ihadmin.footer.saving" : "ihadmin.footer.save"), can);
        Bind.click(ev, "#IhChg", "ih:changes");
        if (can) {
            Bind.click(ev, "#IhDiscard", "ih:discard");
            Bind.click(ev, "#IhSave", "ih:save");
        }

        List<Issue> issues = c.issues();
        int errors = 0;
        int warnings = 0;
        int blocking = 0;
        // Error and warning are counted exclusively by severity, while `blocking` is counted
        // independently of severity.
        for (Issue i : issues) {
            if (i.severity() == Severity.ERROR) errors++;
            else if (i.severity() == Severity.WARNING) warnings++;
            if (i.blocking()) blocking++;
        }
        // The check button reports errors first, then warnings, then its plain label.
        ui.set("#IhCheck.Text", errors > 0 ? c.t("ihadmin.footer.check_err", errors)
                : warnings > 0 ? c.t("ihadmin.footer.check_warn", warnings)
                : c.t("ihadmin.footer.check"));
        Bind.click(ev, "#IhCheck", "ih:check");

        // Whatever happened most recently owns the line — a stale
        // status isn't shown once the operator keeps editing.
        if (st.status != null && st.statusAt >= c.draft().lastEditAt()) {
            status(ui, st.status, st.statusTone);
        } else if (viewOnly) {
            status(ui, c.t("ihadmin.status.view_only"), Tone.INFO);
        } else if (blocking > 0) {
            status(ui, c.t("ihadmin.status.blocked", blocking), Tone.BAD);
        } else if (dirty && st.lastSave != null) {
            status(ui, c.t("ihadmin.status.last_saved", AdminShell.time(st.lastSave)), Tone.MUTED);
        } else if (dirty) {
            status(ui, c.t("ihadmin.status.draft"), Tone.MUTED);
        } else {
            status(ui, c.t("ihadmin.status.clean"), Tone.OK);
        }
    }

    /** Writes the footer message and lights the matching status dot. */
    static void status(UICommandBuilder ui, String text, Tone tone) {
        // A null tone falls back to MUTED and null text to "".
        Tone t = tone != null ? tone : Tone.MUTED;
        ui.set("#IhStatus.Text", text != null ? text : "");
        ui.set("#IhStatus.Style.TextColor", t.color());
        // Exactly one dot is visible, the one whose index equals the tone's ordinal, so `DOTS`
        // must stay in `Tone` declaration order.
        for (int i = 0; i < DOTS.length; i++) {
            ui.set("#IhStatusDot" + DOTS[i] + ".Visible", i == t.ordinal());
        }
    }

    // ---- قائمة التغيير ----

    private static void changeList(UICommandBuilder ui, UIEventBuilder ev, AdminShell c,
                                   ShellState st, List<Change> changes) {
        ui.set("#IhChgLayer.Visible", st.changesOpen);
        // Closing resets the signature to null, so the next opening always rebuilds the rows.
        if (!st.changesOpen) {
            st.shownChanges = null;
            return;
        }
        ui.set("#IhChgHead.Text", c.t("ihadmin.changes.head"));
        ui.set("#IhChgNote.Text", c.t("ihadmin.changes.note"));
        // At most 12 rows are drawn; with 15 changes, 12 are shown and 3 are reported as "more".
        int shown = Math.min(MAX_CHANGE_ROWS, changes.size());

        StringBuilder sig = new StringBuilder();
        // Rows are recreated only when the hash codes of the shown changes differ from the
        // previous render.
        for (int i = 0; i < shown; i++) sig.append(changes.get(i).hashCode()).append(',');
        boolean rebuild = !sig.toString().equals(st.shownChanges);
        if (rebuild) ui.clear("#IhChgRows");

        for (int i = 0; i < shown; i++) {
            Change ch = changes.get(i);
            String p = "#IhChgRows[" + i + "] ";
            if (rebuild) {
                ui.append("#IhChgRows", "Pages/InfoHub/Admin/IhWindowChgRow.ui");
                // A row with a target loses room for its button: 474 − 92 = 382.
                int room = CHANGE_TEXT - (ch.target() != null ? CHANGE_GO : 0);
                // The line is first cut to 78 characters, then trimmed to fit `room` using text
                // measured at size 12.
                ui.set(p + "#IhChgText.Text", BookModel.fitWidth(
                        IhUi.ellipsis(ShellText.changeLine(c, ch), 78), room,
                        s -> BookModel.textWidth(s, 12)));
                ui.set(p + "#IhChgGoLabel.Text", c.t("ihadmin.changes.show"));
                ui.set(p + "#IhChgGo.Visible", ch.target() != null);
                // File changes show the state dot; option toggles
                // show their own marker instead.
                boolean option = ch.op() == Change.Op.OPTION;
                ui.set(p + "#IhChgRowDot.Visible", !option);
                ui.set(p + "#IhChgRowOpt.Visible", option);
            }
            // The click is rebound on every render; the payload is the index into `changes`.
            if (ch.target() != null) Bind.click(ev, p + "#IhChgGo", "ih:chg:" + i);
        }
        st.shownChanges = sig.toString();

        boolean none = changes.isEmpty();
        ui.set("#IhChgNone.Visible", none);
        if (none) ui.set("#IhChgNone.Text", c.t("ihadmin.changes.none"));
        int more = changes.size() - shown;
        ui.set("#IhChgMore.Visible", more > 0);
        if (more > 0) ui.set("#IhChgMore.Text", c.t("ihadmin.changes.more", more));
        // The popup grows upward from its bottom edge at 810. With 15 changes the height is 44 +
        // 12·32 + 26 = 454 and the top is 356; an empty list gives 74 and a top of 736.
        int height = 44 + shown * 32 + (none ? 30 : 0)
                + (more > 0 ? 26 : 0);
        layer(ui, "#IhChgLayer", CHANGES_BOTTOM - height, CHANGES_WIDTH, height);
    }

    // ---- التراكبات: تأكيد / إغلاق / حفظ القواعد ----

    private static void overlay(UICommandBuilder ui, UIEventBuilder ev, AdminShell c,
                                ShellState st, List<Change> changes) {
        // `st.overlay` holds a single value, so at most one window is visible; the dimming
        // container shows whenever any one is.
        boolean confirm = st.overlay == AdminShell.Overlay.CONFIRM;
        boolean close = st.overlay == AdminShell.Overlay.CLOSE;
        boolean rules = st.overlay == AdminShell.Overlay.RULES;
        ui.set("#IhOverlay.Visible", confirm || close || rules);
        ui.set("#IhConfirmWin.Visible", confirm);
        ui.set("#IhCloseWin.Visible", close);
        ui.set("#IhRulesWin.Visible", rules);

        if (confirm) {
            ui.set("#IhConfirmTitle.Text", IhUi.nz(st.confirmTitle));
            ui.set("#IhConfirmText.Text", IhUi.nz(st.confirmText));
            ui.set("#IhConfirmNo.Text", c.t("ihadmin.confirm.cancel"));
            // A danger action uses a separate button element; only one
            // of the two is visible and bound.
            String ok = st.confirmOk != null ? st.confirmOk : c.t("ihadmin.confirm.ok");
            ui.set("#IhConfirmOk.Text", ok);
            ui.set("#IhConfirmOkDanger.Text", ok);
            ui.set("#IhConfirmOk.Visible", !st.confirmDanger);
            ui.set("#IhConfirmOkDanger.Visible", st.confirmDanger);
            Bind.click(ev, "#IhConfirmNo", "ih:confirm:cancel");
            Bind.click(ev, st.confirmDanger ? "#IhConfirmOkDanger" : "#IhConfirmOk", "ih:confirm:ok");
        }
        if (close) {
            int files = ShellText.fileChanges(changes);
            // The prompt counts file changes, or all changes when there are none; two option-only
            // changes give `n` = 2.
            int n = files > 0 ? files : changes.size();
            ui.set("#IhCloseTitle.Text", c.t("ihadmin.close.title"));
            ui.set("#IhCloseText.Text", c.t(n == 1 ? "ihadmin.close.text_one" : "ihadmin.close.text",
                    n, ShellText.changedObjects(c, changes)));
            ui.set("#IhCloseHint.Text", c.t("ihadmin.close.hint"));
            ui.set("#IhCloseKeep.Text", c.t("ihadmin.close.keep"));
            ui.set("#IhCloseDiscard.Text", c.t("ihadmin.close.discard"));
            ui.set("#IhCloseSave.Text", c.t("ihadmin.close.save"));
            Bind.click(ev, "#IhCloseKeep", "ih:closeask:keep");
            Bind.click(ev, "#IhCloseDiscard", "ih:closeask:discard");
            Bind.click(ev, "#IhCloseSave", "ih:closeask:save");
        }
        if (rules) {
            // Rule-save prompt: the option marks the save as a
            // correction only, and the save label follows it.
            RuleImpact impact = c.draft().ruleImpact();
            // `n` is the number of changed rules in the draft's rule impact, and it picks the
            // singular text when it equals 1.
            int n = impact.changed().size();
            ui.set("#IhRulesTitle.Text", c.t("ihadmin.rulesave.title"));
            ui.set("#IhRulesText.Text", c.t(n == 1 ? "ihadmin.rulesave.text_one" : "ihadmin.rulesave.text", n));
            // The toggle reflects the current correction-only flag and emits "ih:rules:opt" when
            // clicked.
            SetUi.toggle(ui, ev, "#IhRulesOpt", impact.correctionOnly(),
                    c.t("ihadmin.rulesave.option"), c.t("ihadmin.rulesave.option_sub"), false, "ih:rules:opt");
            // New or removed rules get their own hint.
            boolean newOrGone = !impact.added().isEmpty() || !impact.removed().isEmpty();
            ui.set("#IhRulesHint.Text", c.t(newOrGone ? "ihadmin.rulesave.hint_new" : "ihadmin.rulesave.hint"));
            ui.set("#IhRulesCancel.Text", c.t("ihadmin.confirm.cancel"));
            // The save button's label switches to the correction wording while the option is on.
            ui.set("#IhRulesSave.Text", c.t(impact.correctionOnly()
                    ? "ihadmin.rulesave.save_correction" : "ihadmin.rulesave.save"));
            Bind.click(ev, "#IhRulesCancel", "ih:rules:cancel");
            Bind.click(ev, "#IhRulesSave", "ih:rules:save");
        }
    }

    /** Left edge of the popup layers. */
    private static final int LAYER_LEFT = 22;

    /** Positions an absolutely-anchored popup layer whose height
     *  follows live data (search hits, change list). */
    private static void layer(UICommandBuilder ui, String id, int top, int width, int height) {
        // A new anchor is built on each call; only `top`, `width` and `height` vary, and the left
        // edge stays fixed at 22.
        Anchor a = new Anchor();
        a.setLeft(Value.of(LAYER_LEFT));
        a.setTop(Value.of(top));
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }
}
