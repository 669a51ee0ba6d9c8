package com.talmevia.infohub.ui.ihadmin.settings;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Bind;
import com.talmevia.infohub.ui.ihadmin.IhUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * A multi-value list editor: existing rows (text + remove) and an add field
 * (+ optional item-picker button).
 *
 * Action grammar: {@code le:<key>:add} · {@code le:<key>:pick} ·
 * {@code le:<key>:del:<i>}, and {@code in:le:<key>} for the add field.
 */
final class ListEditor {

    /** Row document for one list entry. */
    static final String ROW = "Pages/InfoHub/Admin/IhSettingsItem.ui";

    /** Dispatch key, also used to build actions. */
    final String key;
    /**
     * Selector prefix for the editor's parts: it is suffixed with "Head", "List" and "Add".
     */
    private final String sel;
    private final boolean lowerCase;
    private final int max;
    /**
     * Text last typed into the add field, used when an add action carries no value.
     */
    private String pending = "";
    /**
     * Set after a successful add; the add field is emptied on the next push render.
     */
    private boolean clearPending;
    /**
     * Newline-joined list that was last drawn; null forces a rebuild.
     */
    private String shown;

    ListEditor(String key, String sel, boolean lowerCase, int max) {
        this.key = key;
        this.sel = sel;
        this.lowerCase = lowerCase;
        this.max = max;
    }

    /** Forget the last drawn signature. */
    void reset() {
        shown = null;
    }

    /**
     * Handle one action under this editor's key. Returns the next list when the
     * action targeted this editor (possibly unchanged), or null when it does not.
     *
     * @param pick invoked for {@code :pick}; an editor without a picker passes null
     */
    List<String> handle(String action, String value, List<String> items, Runnable pick) {
        String typed = "in:le:" + key;
        // Typing only records the pending text and returns the list unchanged, so the action
        // counts as handled.
        if (action.equals(typed)) { pending = value == null ? "" : value; return items; }
        String prefix = "le:" + key + ":";
        // Null tells the caller that this action belongs to another editor.
        if (!action.startsWith(prefix)) return null;

        String verb = action.substring(prefix.length());
        // A null list is treated as empty, so the result is never null.
        List<String> out = new ArrayList<>(items != null ? items : List.of());
        if (verb.startsWith("del:")) {
            int i = SettingsTab.parse(verb.substring(4));
            // An out-of-range index still returns the unchanged copy.
            if (i >= 0 && i < out.size()) out.remove(i);
            return out;
        }
        switch (verb) {
            case "add" -> {
                // Use the last typed text when the action carries no value.
                if (value != null) pending = value;
                // The pending text and the field are cleared only when the value was added, so a
                // refused duplicate stays in the field.
                if (add(out, pending)) { pending = ""; clearPending = true; }
            }
            case "pick" -> { if (pick != null) pick.run(); }
            default -> { }
        }
        return out;
    }

    /** Append a value: in lower-case mode leading slashes are stripped;
     * blanks, case-insensitive duplicates and values past the limit are skipped. */
    boolean add(List<String> list, String text) {
        String t = normalize(text);
        if (t.isEmpty() || list.size() >= max) return false;
        // Duplicates are matched ignoring case, and null entries are skipped.
        for (String s : list) if (s != null && s.equalsIgnoreCase(t)) return false;
        list.add(t);
        return true;
    }

    String normalize(String text) {
        if (text == null) return "";
        String t = text.trim();
        while (lowerCase && t.startsWith("/")) t = t.substring(1);
        return lowerCase ? t.toLowerCase(Locale.ROOT) : t;
    }

    /**
     * Render the editor. {@code tabId} builds the add/del/pick/input actions;
     * {@code withPick} gates the picker button.
     */
    void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String tabId,
                String label, List<String> items, List<String> saved, String placeholder,
                boolean withPick, boolean push) {
        List<String> list = items != null ? items : List.of();
        ui.set(sel + "Head #Lab.Text", label);
        ui.set(sel + "Head #Cd.Visible", !Objects.equals(list, saved != null ? saved : List.of()));
        ui.set(sel + "Head #Count.Text", list.isEmpty() ? c.t("ihadmin.set.list.empty") : String.valueOf(list.size()));

        // Rebuild rows only when the list actually changed.
        String sig = String.join("\n", list);
        boolean rebuild = !sig.equals(shown);
        if (rebuild) {
            ui.clear(sel + "List");
            for (int i = 0; i < list.size(); i++) ui.append(sel + "List", ROW);
            shown = sig;
        }
        for (int i = 0; i < list.size(); i++) {
            String r = sel + "List[" + i + "] ";
            if (rebuild) ui.set(r + "#SiText.Text", IhUi.ellipsis(list.get(i), 60));
            Bind.click(ev, r + "#SiDel", Bind.action(tabId, "le:" + key + ":del:" + i));
        }

        // Add field.
        String add = sel + "Add";
        // The flag stays set until a push render, because only then is the field value sent.
        if (push && clearPending) { ui.set(add + " #In.Value", ""); clearPending = false; }
        ui.set(add + " #In.PlaceholderText", placeholder != null ? placeholder : "");
        Bind.input(ev, add + " #In", Bind.action(tabId, "in:le:" + key));
        Bind.enter(ev, add + " #In", Bind.action(tabId, "le:" + key + ":add"));
        // The add action stays bound when the list is full; add() refuses the value.
        boolean full = list.size() >= max;
        ui.set(add + " #AddLabel.Text", c.t(full ? "ihadmin.set.list.full" : "ihadmin.set.list.add"));
        Bind.click(ev, add + " #Add", Bind.action(tabId, "le:" + key + ":add"));
        ui.set(add + " #Pick.Visible", withPick);
        ui.set(add + " #PickGap.Visible", withPick);
        if (withPick) {
            ui.set(add + " #PickLabel.Text", c.t("ihadmin.set.list.pick"));
            Bind.click(ev, add + " #Pick", Bind.action(tabId, "le:" + key + ":pick"));
        }
    }

    /** Append a picked value and hand back the new list; duplicates are skipped. */
    void picked(List<String> current, String value, Consumer<List<String>> set) {
        List<String> out = new ArrayList<>(current != null ? current : List.of());
        // The setter is not called when nothing was added because the value was blank, a
        // duplicate, or the list was full.
        if (add(out, value)) set.accept(out);
    }
}
