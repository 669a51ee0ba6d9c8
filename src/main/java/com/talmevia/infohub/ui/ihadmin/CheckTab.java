/*
 * Shows the validation findings from the context, either all of them or only those in the draft,
 * grouped by severity with a jump button per row. open picks the scope and records the tab to
 * return to, and mount appends the page. render fills every row's text, but list rebuilds the row
 * layout only when the per-group row counts change. render stores each row's jump target by index
 * in targets, and handle resolves go:N against that list, so handle depends on the most recent
 * render.
 */
package com.talmevia.infohub.ui.ihadmin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.admin.FileId;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.admin.Issue;
import com.talmevia.infohub.admin.JumpTarget;
import com.talmevia.infohub.admin.Severity;
import com.talmevia.infohub.ui.book.BookModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The validation tab: lists findings grouped by severity, each with a jump to where it was found.
 */
public final class CheckTab implements AdminTab {

    /**
     * DOC is appended under #TabBody; HEAD and ROW are appended into #CkList, once per non-empty
     * group and once per row.
     */
    static final String DOC = "Pages/InfoHub/Admin/IhCheck.ui";
    static final String HEAD = "Pages/InfoHub/Admin/IhCheckHead.ui";
    static final String ROW = "Pages/InfoHub/Admin/IhCheckRow.ui";

    /** Rows shown per severity group before a "more" row. */
    private static final int MAX_ROWS = 40;
    /** Width budget of a row's sub-label, in pixels. */
    private static final int ROW_TEXT = 540;

    /** Number of lines in the "what was checked" list. */
    private static final int CHECK_LINES = 8;

    /** Whether only findings in the draft are shown. */
    private boolean draftScope = true;
    /** Where {@code Back} returns to: the last tab opened before this one. */
    private String backTab = AdminTabs.NEWS;
    /**
     * This is the argument reopened with backTab, and open resets it to null whenever it records a
     * new backTab.
     */
    private String backArg;
    /** Jump targets of the rendered rows, by index; rebuilt on every render. */
    private final List<JumpTarget> targets = new ArrayList<>();
    /** Row counts per group of the rendered list; the list is rebuilt only when this changes. */
    private String shownSignature;

    @Override
    public String id() {
        return AdminTabs.CHECK;
    }

    @Override
    public void open(String arg, AdminCtx c) {
        // The tab open before this one becomes the Back target; a null current tab, or reopening
        // from check itself, keeps the earlier target.
        String from = c.currentTab();
        if (from != null && !AdminTabs.CHECK.equals(from)) {
            backTab = from;
            backArg = null;
        }
        // "all" shows every finding; otherwise the draft scope is used when there are draft changes
        if ("all".equals(arg)) {
            draftScope = false;
        } else {
            // With no draft changes, draft scope would show nothing, so all findings are shown
            // instead.
            draftScope = c.draft().hasChanges();
        }
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
        // A freshly mounted page has an empty #CkList, so clearing the signature forces list to
        // build the rows on the next render.
        shownSignature = null;
    }

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean structural) {
        List<Issue> all = c.issues();
        int changes = ShellText.fileChanges(c.changes());
        // Draft scope drops findings outside the draft; all scope keeps every finding, in the
        // order c.issues() returns them.
        List<Issue> shown = new ArrayList<>();
        for (Issue i : all) {
            if (draftScope && !i.inDraft()) {
                continue;
            }
            shown.add(i);
        }

        ui.set("#CkTitle.Text", c.t("ihadmin.check.title"));
        // Picks one of three subtitles: draft scope with changes shows the change count, draft
        // scope without changes shows a no-draft text, and all scope shows the total number of
        // findings.
        ui.set("#CkSub.Text", draftScope
                ? (changes > 0 ? c.t("ihadmin.check.sub_draft", changes) : c.t("ihadmin.check.sub_nodraft"))
                : c.t("ihadmin.check.sub_all", all.size()));

        // Draft / all scope toggle.
        IhUi.slot(ui, "#CkScope0", c.t("ihadmin.check.scope_draft"), draftScope, 110);
        IhUi.slot(ui, "#CkScope1", c.t("ihadmin.check.scope_all"), !draftScope, 110);
        // The toggles send scope:draft and scope:all, and handle maps them back to draftScope by
        // their suffix.
        Bind.click(ev, "#CkScope0 #P", Bind.action(id(), "scope:draft"));
        Bind.click(ev, "#CkScope1 #P", Bind.action(id(), "scope:all"));

        Bind.click(ev, "#CkBack", Bind.action(id(), "back"));

        list(ui, ev, c, shown);

        // Blocking findings are counted over all findings, not just the shown ones, so the verdict
        // does not change with the scope toggle.
        int blocking = 0;
        for (Issue i : all) {
            if (i.blocking()) {
                blocking++;
            }
        }
        ui.set("#CkResSec.Text", c.t("ihadmin.check.result"));
        ui.set("#CkResOk.Visible", blocking == 0);
        ui.set("#CkResBad.Visible", blocking > 0);
        ui.set("#CkResTitle.Text", c.t(blocking > 0 ? "ihadmin.check.blocked" : "ihadmin.check.ok"));
        ui.set("#CkResTitle.Style.TextColor", blocking > 0 ? "#f18da0ff" : "#43c98bff");
        // Only blocking findings decide the result.
        ui.set("#CkResText.Text", blocking > 0 ? c.t("ihadmin.check.blocked_text", blocking)
                : (changes > 0 ? c.t("ihadmin.check.ok_text") : c.t("ihadmin.check.ok_nodraft")));

        ui.set("#CkWhatSec.Text", c.t("ihadmin.check.what"));
        // Fills #CkW0 through #CkW7 from the keys ihadmin.check.w0 to w7.
        for (int k = 0; k < CHECK_LINES; k++) {
            ui.set("#CkW" + k + ".Text", c.t("ihadmin.check.w" + k));
        }
        ui.set("#CkFoot.Text", c.t("ihadmin.check.foot"));
    }

    /**
     * Appends one HEAD child per non-empty group, followed by that group's rows. It then addresses
     * each child by its running index in #CkList, so the fill loop must walk the groups in the
     * same order as the rebuild.
     */
    private void list(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, List<Issue> shown) {
        // Group the findings by severity.
        Severity[] sevs = Severity.values();
        // Empty groups are kept so that groups.get(gi) stays aligned with sevs[gi].
        List<List<Issue>> groups = new ArrayList<>();
        for (Severity s : sevs) {
            List<Issue> g = new ArrayList<>();
            for (Issue i : shown) {
                if (i.severity() == s) {
                    g.add(i);
                }
            }
            groups.add(g);
        }

        // Only the row counts decide the layout.
        StringBuilder sig = new StringBuilder();
        for (List<Issue> g : groups) {
            sig.append(rows(g)).append(',');
        }
        // For example, counts of 3, 0 and 45 per severity in values() order give the signature
        // "3,0,41,". If the next render yields the same counts, only the text is reset; otherwise
        // #CkList is cleared and rebuilt.
        boolean rebuild = !sig.toString().equals(shownSignature);
        if (rebuild) {
            ui.clear("#CkList");
            for (List<Issue> g : groups) {
                if (g.isEmpty()) {
                    continue;
                }
                ui.append("#CkList", HEAD);
                for (int k = 0; k < rows(g); k++) {
                    ui.append("#CkList", ROW);
                }
            }
            shownSignature = sig.toString();
        }

        boolean none = shown.isEmpty();
        ui.set("#CkNone.Visible", none);
        // The empty-list text distinguishes draft scope with no changes at all from a scope that
        // simply has no findings.
        ui.set("#CkNoneText.Text", c.t(draftScope && c.changes().isEmpty()
                ? "ihadmin.check.none_nodraft" : "ihadmin.check.none"));

        // targets is refilled in the same order the go:N actions are bound, so index N names that
        // row's target.
        targets.clear();
        int child = 0;
        for (int gi = 0; gi < groups.size(); gi++) {
            List<Issue> g = groups.get(gi);
            if (g.isEmpty()) {
                continue;
            }
            Severity s = sevs[gi];
            // child counts the heads and rows in the order the rebuild appended them: each head
            // takes one index and each row one more.
            String h = "#CkList[" + (child++) + "]";
            String key = s.name().toLowerCase(Locale.ROOT);
            ui.set(h + " #ChErr.Visible", s == Severity.ERROR);
            ui.set(h + " #ChWarn.Visible", s == Severity.WARNING);
            ui.set(h + " #ChInfo.Visible", s == Severity.INFO);
            ui.set(h + " #ChLabel.Text", c.t("ihadmin.check.g_" + key));
            ui.set(h + " #ChLabel.Style.TextColor", color(s));
            ui.set(h + " #ChCount.Text", String.valueOf(g.size()));
            ui.set(h + " #ChHint.Text", c.t("ihadmin.check.h_" + key));

            // Each group shows at most MAX_ROWS rows; for example, 45 findings fill 40 rows, and
            // the extra row below reports 5 more.
            for (int k = 0; k < Math.min(MAX_ROWS, g.size()); k++) {
                Issue i = g.get(k);
                String r = "#CkList[" + (child++) + "]";
                ui.set(r + " #CrText.Text", IhUi.ellipsis(c.t(i.key(), i.args()), 150));
                // Errors carry a tag telling whether they block the draft or sit in saved content.
                boolean tag = s == Severity.ERROR;
                ui.set(r + " #CrTag.Visible", tag);
                int tagWidth = 0;
                if (tag) {
                    String t = c.t(i.inDraft() ? "ihadmin.check.tag_block" : "ihadmin.check.tag_saved");
                    IhUi.chip(ui, r + " #CrTag", t,
                            i.inDraft() ? "#f18da0ff" : "#938f86ff", i.inDraft() ? "#9a3346ff" : "#2a3240ff");
                    // The tag is at least 60 px wide, or the caps width of its text plus 14 px
                    // when that is wider.
                    tagWidth = Math.max(60, IhUi.capsWidth(t, 7, 1.0f) + 14);
                    IhUi.size(ui, r + " #CrTag", tagWidth, 15);
                }
                // Where the finding is, fitted into the room the tag leaves.
                int subRoom = ROW_TEXT - (tag ? tagWidth + 6 : 0);
                // The location text is first shortened by ellipsis at 70, then fitted to subRoom
                // using text widths measured at size 11.
                ui.set(r + " #CrSub.Text", BookModel.fitWidth(IhUi.ellipsis(where(c, i), 70),
                        subRoom, x -> BookModel.textWidth(x, 11)));

                // A jump is offered only when the target names a known tab; the target's index in
                // targets becomes the go: suffix.
                boolean go = i.target() != null && AdminTabs.isTab(i.target().tab());
                ui.set(r + " #CrGo.Visible", go);
                if (go) {
                    ui.set(r + " #CrGoLabel.Text", c.t("ihadmin.check.go"));
                    targets.add(i.target());
                    Bind.click(ev, r + " #CrGo", Bind.action(id(), "go:" + (targets.size() - 1)));
                }
            }
            // The overflow row reuses ROW's layout, so its tag and jump are hidden and its
            // sub-label is emptied.
            if (g.size() > MAX_ROWS) {
                String r = "#CkList[" + (child++) + "]";
                ui.set(r + " #CrText.Text", c.t("ihadmin.check.more", g.size() - MAX_ROWS));
                ui.set(r + " #CrSub.Text", "");
                ui.set(r + " #CrTag.Visible", false);
                ui.set(r + " #CrGo.Visible", false);
            }
        }
    }

    /** Rows a group occupies, including the "more" row past the cap. */
    private static int rows(List<Issue> g) {
        // For example, 12 findings take 12 rows, 40 take 40, and 41 take 41: forty findings plus
        // the more row.
        return Math.min(MAX_ROWS, g.size()) + (g.size() > MAX_ROWS ? 1 : 0);
    }

    private static String color(Severity s) {
        return switch (s) {
            case ERROR -> "#f18da0ff";
            case WARNING -> "#e0a23cff";
            case INFO -> "#7fb8f0ff";
        };
    }

    /**
     * Builds the location text from the kind name and object label, or from a file path when no
     * kind is set, then appends the field label, joining the parts with a middle dot.
     */
    private static String where(AdminCtx c, Issue i) {
        InfoDraft d = c.draft();
        StringBuilder sb = new StringBuilder();
        if (i.kind() != null) {
            sb.append(c.t(i.kind().nameKey()));
            String label = null;
            try {
                label = i.objectId() != null ? d.label(i.kind(), i.objectId()) : null;
            } catch (RuntimeException ignored) {
                // a failing label lookup falls back to the object id
            }
            // A blank label also falls back to the object id, and a blank or null id then adds
            // nothing.
            String name = label == null || label.isBlank() ? i.objectId() : label;
            if (name != null && !name.isBlank()) {
                sb.append(" · ").append(name);
            }
        } else if (i.objectId() != null) {
            // When FileId.ofPath returns null, the raw object id is shown instead.
            FileId f = FileId.ofPath(i.objectId());
            sb.append(c.t("ihadmin.check.file", f != null ? f.path() : i.objectId()));
        }
        JumpTarget t = i.target();
        if (t != null && t.field() != null && !t.field().isBlank()) {
            // A separator is added only when something comes before the field label, so a
            // field-only location has no leading dot.
            if (!sb.isEmpty()) {
                sb.append(" · ");
            }
            sb.append(ShellText.fieldLabel(c, t.field()));
        }
        return sb.toString();
    }

    @Override
    public boolean handle(String action, String value, AdminCtx c) {
        // A null action is left unhandled.
        if (action == null) {
            return false;
        }
        if (action.equals("back")) {
            c.openTab(backTab, backArg);
            return true;
        }
        if (action.startsWith("scope:")) {
            // Any scope: action ending in "draft" selects draft scope; every other suffix selects
            // all.
            draftScope = action.endsWith("draft");
            return true;
        }
        if (action.startsWith("go:")) {
            // A negative or too-large index, such as one sent after leave cleared targets, is
            // ignored, but the action still counts as handled.
            int i = AdminShell.parseInt(action.substring(3));
            if (i >= 0 && i < targets.size()) {
                c.jump(targets.get(i));
            }
            return true;
        }
        return false;
    }

    @Override
    public void leave(AdminCtx c) {
        // With targets cleared, go: actions that arrive after leaving do nothing until the next
        // render refills it.
        targets.clear();
    }
}
