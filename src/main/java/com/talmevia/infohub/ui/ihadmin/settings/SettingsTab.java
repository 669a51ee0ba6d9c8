package com.talmevia.infohub.ui.ihadmin.settings;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.admin.ContentSet;
import com.talmevia.infohub.admin.Issue;
import com.talmevia.infohub.admin.JumpTarget;
import com.talmevia.infohub.admin.Kind;
import com.talmevia.infohub.admin.Severity;
import com.talmevia.infohub.ui.book.BookModel;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.AdminTab;
import com.talmevia.infohub.ui.ihadmin.Bind;
import com.talmevia.infohub.ui.ihadmin.IhUi;
import com.talmevia.infohub.ui.ihadmin.SetUi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntConsumer;

/// Shared plumbing of the settings editors: the subtab bar (one page row per
/// subtab, only the active one visible), the deferred number input (a rejected
/// value stays as the visible typed text + an input error), the raw-error key
/// scheme and the widget helpers.
public abstract class SettingsTab implements AdminTab {

    /**
     * Head layout sizes. The description gets HEAD_WIDTH minus the pill widths minus HEAD_GAP.
     */
    private static final int HEAD_WIDTH = 962;
    private static final int HEAD_GAP = 6;
    private static final int SUB_MIN = 110;

    /// Deferred raw input per key — the last invalid text typed; shown until a
    /// commit succeeds, then cleared.
    protected final Map<String, String> raw = new HashMap<>();
    /// Key of the section to highlight after a jump.
    protected String focus;
    /// Active subtab index.
    protected int sub;
    /// Start time of the draft the raw inputs belong to; a new draft resets them.
    private long draftStarted = -1;

    protected abstract String prefix();

    protected abstract String document();

    /// Subtab label keys; empty = no subtab bar.
    protected List<String> subs() {
        return List.of();
    }

    /// The subtab showing [key], or -1.
    protected int subOf(String key) {
        // With the default of -1, locate always fails, so open and focus leave sub and focus
        // unchanged.
        return -1;
    }

    /// Tab actions the base does not handle; false = unknown action.
    protected abstract boolean act(String action, String value, AdminCtx c);

    @Override
    public void open(String arg, AdminCtx c) {
        locate(arg);
    }

    @Override
    public void focus(JumpTarget target, AdminCtx c) {
        if (target == null) return;
        // Try the object id first, then the field.
        if (!locate(target.objectId()) && target.field() != null) locate(target.field());
    }

    /// Opens the subtab showing [key] and focuses it; false = unknown key.
    protected boolean locate(String key) {
        if (key == null) return false;
        int s = subOf(key);
        if (s < 0) return false;
        // The subtab and the highlight are set together, so a jump both switches page and marks
        // the section.
        sub = s;
        focus = key;
        return true;
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", document());
    }

    @Override
    public void leave(AdminCtx c) {
        focus = null;
    }

    @Override
    public final boolean handle(String action, String value, AdminCtx c) {
        if (action == null) return false;
        // Runs before any branch, so raw inputs left over from an earlier draft never reach act or
        // a subtab switch.
        syncDraft(c);
        if (action.startsWith("sub:")) {
            int s = parse(action.substring(4));
            // Out-of-range indexes are ignored but still count as handled. Switching subtabs drops
            // the jump highlight.
            if (s >= 0 && s < subs().size()) { sub = s; focus = null; }
            return true;
        }
        return act(action, value, c);
    }

    /// The Draft's working snapshot, synced first.
    protected ContentSet work(AdminCtx c) {
        syncDraft(c);
        return c.draft().working();
    }

    protected ContentSet saved(AdminCtx c) {
        return c.draft().base();
    }

    protected static void edited(AdminCtx c) {
        c.draft().markEdited();
    }

    /// Resets the deferred raw inputs when [AdminCtx] opened a new draft —
    /// before any handling/rendering reads them.
    private void syncDraft(AdminCtx c) {
        // draftStarted begins at -1, so the first sync always clears, which does nothing while raw
        // is empty.
        long started = c.draft().startedAt();
        if (started != draftStarted) {
            clearAllRaw(c);
            draftStarted = started;
        }
    }

    /// Number input: a valid value is applied, an invalid one STAYS as the
    /// typed raw text with an input error until a valid value is committed.
    protected void number(AdminCtx c, String key, String text, int min, int max,
                          String group, String field, String labelKey, IntConsumer set) {
        // Only the trimmed text is parsed; the raw map keeps the text exactly as typed.
        String t = text == null ? "" : text.trim();
        Integer v = parseInt(t);
        // For example, with min 1 and max 64, both "0" and "abc" are kept as raw text with an
        // error, and set is not called.
        if (v == null || v < min || v > max) {
            raw.put(key, text == null ? "" : text);
            c.draft().setInputError(inputKey(key), new Issue(Severity.ERROR,
                    "ihadmin.set.err.number", new Object[] { c.t(labelKey), min, max },
                    JumpTarget.settings(group, field), Kind.SETTINGS, group, true));
            return;
        }
        // Apply first, then drop the raw text and its error, then mark the draft edited.
        set.accept(v);
        clearRaw(c, key);
        edited(c);
    }

    /// The range error while [key] holds a deferred invalid entry, else null.
    protected String numberError(AdminCtx c, String key, int min, int max) {
        if (!raw.containsKey(key)) return null;
        return c.t("ihadmin.set.err.range", min, max);
    }

    /// What the input shows: the deferred raw text, or the committed value.
    protected String numberText(String key, int value) {
        return raw.containsKey(key) ? raw.get(key) : String.valueOf(value);
    }

    protected void clearRaw(AdminCtx c, String key) {
        // The input error is cleared only if a raw entry existed for this key.
        if (raw.remove(key) != null) c.draft().setInputError(inputKey(key), null);
    }

    protected void clearAllRaw(AdminCtx c) {
        // The errors are removed while the keys are still known; the map is cleared after.
        for (String key : raw.keySet()) c.draft().setInputError(inputKey(key), null);
        raw.clear();
    }

    private String inputKey(String key) {
        // The tab id is part of the key, so the same key used in two tabs gets separate errors.
        return "settings:" + id() + ":" + key;
    }

    /// Fills the head (title, subtab pills sized to their label + page row
    /// visibility) and the description (truncated to the width the pills
    /// leave free).
    protected void head(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c) {
        String p = "#" + prefix();
        ui.set(p + "Title.Text", c.t("ihadmin.set." + id() + ".title"));
        List<String> s = subs();
        int pills = 0;
        for (int i = 0; i < s.size(); i++) {
            String label = c.t(s.get(i));
            IhUi.slot(ui, p + "Sub" + i, label, i == sub, SUB_MIN);
            // Each pill adds 4 units of spacing. For example, three pills measuring 110 each take
            // 342, leaving 962 - 342 - 6 = 614 for the description.
            pills += IhUi.pillWidth(label, SUB_MIN) + 4;
            Bind.click(ev, p + "Sub" + i + " #P", Bind.action(id(), "sub:" + i));
            ui.set(p + "Pg" + i + ".Visible", i == sub);
        }
        // The description is truncated to fit the remaining width, measured at text size 12.
        ui.set(p + "Desc.Text", BookModel.fitWidth(c.t("ihadmin.set." + id() + ".desc"),
                HEAD_WIDTH - pills - HEAD_GAP, t -> BookModel.textWidth(t, 12)));
    }

    /// A section: title, focus highlight and an optional "new" chip.
    protected void section(UICommandBuilder ui, AdminCtx c, String name, String titleKey,
                           String key, boolean neu) {
        SetUi.section(ui, "#" + prefix() + "Sec" + name, c.t(titleKey),
                key != null && key.equals(focus),
                neu ? c.t("ihadmin.chip.new") : null);
    }

    /// On/off toggle; marked as changed when [on] differs from [savedOn].
    protected void toggle(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String sel,
                          String key, boolean on, boolean savedOn, String titleKey, String subKey) {
        SetUi.toggle(ui, ev, sel, on, c.t(titleKey), subKey != null ? c.t(subKey) : "",
                on != savedOn, Bind.action(id(), "tg:" + key));
    }

    /// Link pill row (lang-label); [verb] null = no action.
    protected void link(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                        String sel, String labelKey, String verb) {
        SetUi.link(ui, ev, sel, c.t(labelKey), verb != null ? Bind.action(id(), verb) : null);
    }

    /// The severest non-info issue on [objectId]/[field] (errors win) as a
    /// ready line, or null.
    protected static String issueText(AdminCtx c, String objectId, String field) {
        Issue found = null;
        for (Issue i : c.issues()) {
            JumpTarget t = i.target();
            if (t != null && i.severity() != Severity.INFO && Objects.equals(t.objectId(), objectId)
                    && Objects.equals(t.field(), field)
                    && (found == null || i.severity() == Severity.ERROR && found.severity() != Severity.ERROR)) {
                found = i;
            }
        }
        return found != null ? c.t(found.key(), found.args()) : null;
    }

    /// Value diverges from its draft baseline.
    protected static boolean changed(Object now, Object before) {
        return !Objects.equals(now, before);
    }

    // --- shared coercion --------------------------------------------------

    /// Comma-separated list → trimmed distinct items.
    protected static List<String> csv(String text) {
        if (text == null || text.isBlank()) return List.of();
        List<String> out = new java.util.ArrayList<>();
        // Input order is kept. Duplicates are detected case-sensitively after trimming.
        for (String s : text.split(",")) {
            String t = s.trim();
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        return out;
    }

    protected static String csv(List<String> list) {
        return list == null || list.isEmpty() ? "" : String.join(", ", list);
    }

    protected static int parse(String s) {
        Integer v = parseInt(s);
        // -1 stands for unparsable text, so callers must treat every negative result as invalid.
        return v == null ? -1 : v;
    }

    protected static Integer parseInt(String s) {
        if (s == null) return null;
        // Surrounding whitespace is ignored. Values outside the int range throw
        // NumberFormatException and come back as null.
        try { return Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return null; }
    }
}
