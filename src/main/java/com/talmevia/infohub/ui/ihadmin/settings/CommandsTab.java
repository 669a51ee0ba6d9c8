/*
 * Backs the commands page of the settings editor, which has four sub-sections chosen by `sub`:
 * categories, display options, the execution limiter and custom commands. User events reach act as
 * action strings. act offers each one in turn to the list picker, the language chips and the eight
 * list editors, and then tries the category, custom-command, grouping and single-field actions;
 * every real change is written into the draft's working config and followed by edited. render
 * redraws only the active sub-section and compares working values with the saved config to mark
 * changed fields. Selected ids and row signatures persist between renders, so mount clears the
 * signatures to force a full rebuild.
 */
package com.talmevia.infohub.ui.ihadmin.settings;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.admin.Change;
import com.talmevia.infohub.admin.DraftItem;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.admin.JumpTarget;
import com.talmevia.infohub.admin.Kind;
import com.talmevia.infohub.admin.Outcome;
import com.talmevia.infohub.admin.Texts;
import com.talmevia.infohub.config.CommandsConfig;
import com.talmevia.infohub.service.CommandDiscoveryService;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Bind;
import com.talmevia.infohub.ui.ihadmin.IhUi;
import com.talmevia.infohub.ui.ihadmin.LangChips;
import com.talmevia.infohub.ui.ihadmin.SetUi;
import com.talmevia.infohub.ui.ihadmin.Tone;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Commands &mdash; how the command browser is organised: the categories (the
 * dominant section), then how it's displayed, the execution limiter, and the
 * custom (virtual) commands.
 */
public final class CommandsTab extends SettingsTab {

    /**
     * DOC is the page document that document() hands to the base class. ROW is the template that
     * list appends once for each category or custom-command row.
     */
    static final String DOC = "Pages/InfoHub/Admin/IhCommands.ui";
    static final String ROW = "Pages/InfoHub/Admin/IhCommandsRow.ui";
    /**
     * Jump keys that subOf maps to sub-sections 0 and 3. locate also uses CATEGORIES to tell the
     * section key itself apart from a category id.
     */
    static final String CATEGORIES = "categories";
    static final String CUSTOM = "custom";

    /**
     * Translation keys for the sub-section tabs. Their order is the index used by subOf, focus and
     * the switch in render, so reordering them means changing those three together.
     */
    private static final List<String> SUBS = List.of(
            "ihadmin.set.commands.sub.categories",
            "ihadmin.set.commands.sub.display",
            "ihadmin.set.commands.sub.exec",
            "ihadmin.set.commands.sub.custom");
    /**
     * The "grp:<i>" action indexes this list, and renderDisplay builds slots #CmGroup0 to
     * #CmGroup3 in the same order. "auto" is shown when groupBy is unset and is used as the hint
     * fallback.
     */
    private static final List<String> GROUP_BY = List.of("auto", "category", "plugin", "none");

    /** Row caps for the command and plugin list editors. */
    private static final int MAX_COMMANDS = 200;
    /**
     * MAX_PLUGINS also caps the hidden-prefix editor, not only the plugin lists.
     */
    private static final int MAX_PLUGINS = 50;

    /** Category-button metrics: fitted to the label, but never under this minimum width. */
    private static final int CAT_BUTTON_MIN = 56;
    /**
     * Extra width added to the measured label before the minimum is applied in catButton.
     */
    private static final int CAT_BUTTON_PAD = 14;

    /**
     * Chip state shared by the category-name field and the uncategorized "Other" name field. It is
     * cleared whenever the selection or page changes, so a chosen language never carries over to
     * another item.
     */
    private final LangChips langs = new LangChips();

    /**
     * catCmds and catPlugins edit the selected category's own lists. The other six edit global
     * display settings and the execution allow and block lists. The first argument is the editor's
     * action namespace and the second its UI selector.
     */
    private final ListEditor catCmds = new ListEditor("cmd", "#CmCmd", true, MAX_COMMANDS);
    private final ListEditor catPlugins = new ListEditor("plg", "#CmPlg", false, MAX_PLUGINS);
    private final ListEditor hidden = new ListEditor("hid", "#CmHid", true, MAX_COMMANDS);
    private final ListEditor prefixes = new ListEditor("pre", "#CmPre", true, MAX_PLUGINS);
    private final ListEditor allowed = new ListEditor("allow", "#CmAllow", false, MAX_PLUGINS);
    private final ListEditor blocked = new ListEditor("block", "#CmBlock", false, MAX_PLUGINS);
    private final ListEditor exBlocked = new ListEditor("exblock", "#CmExBlock", true, MAX_COMMANDS);
    private final ListEditor exAllowed = new ListEditor("exallow", "#CmExAllow", true, MAX_COMMANDS);
    /**
     * listAction offers each action to these editors in this order, and the first one that claims
     * it wins. mount resets all of them together.
     */
    private final List<ListEditor> editors = List.of(catCmds, catPlugins, hidden, prefixes,
            allowed, blocked, exBlocked, exAllowed);
    /**
     * A single picker overlay serves every list editor. openPicker fills it for the editor that
     * asked, and act gives it the first claim on each action.
     */
    private final ListPick picker = new ListPick();

    /**
     * The selection may point at a category that has since been removed. renderCategories clears
     * it in that case and then defaults to the first category.
     */
    private String selCat;       // selected category id
    private String selCustom;    // selected custom command id
    /**
     * Holds the id text while the user types. render shows it instead of selCat until Enter sends
     * "catid" or the selection changes.
     */
    private String typedId;      // in-progress id being typed
    /**
     * shownCats and shownCustom hold the comma-joined row ids that list last built; null forces a
     * rebuild. shownCatOptions plays the same role for the custom-command category dropdown.
     */
    private String shownCats;
    private String shownCustom;
    private String shownCatOptions; // signature of the built category dropdown, incl. the current value
    /**
     * Row ids in display order, with deleted items prefixed "-". A "sel:<i>" action indexes into
     * these, so they must match the rows as last rendered.
     */
    private final List<String> catRows = new ArrayList<>();
    private final List<String> customRows = new ArrayList<>();

    /**
     * Every Bind.action here is built with this id, which routes the page's events back to this
     * tab.
     */
    @Override public String id() { return "commands"; }
    @Override protected String prefix() { return "Cm"; }
    @Override protected String document() { return DOC; }
    @Override protected List<String> subs() { return SUBS; }

    @Override
    protected int subOf(String key) {
        // Maps a jump key to a sub-section. For example, "commands.execution" gives 2, "#greet"
        // gives 3, and an unlisted key such as a category id "tools" gives 0.
        return switch (key) {
            case CATEGORIES -> 0;
            case "commands.settings", "commands.uncategorized", "commands.pluginMappings" -> 1;
            case "commands.execution" -> 2;
            case CUSTOM -> 3;
            default -> key.startsWith("#") ? 3 : 0; // a custom command jump
        };
    }

    @Override
    protected boolean locate(String key) {
        // The selection changes only when the base class accepts the key. `sub` here is whatever
        // that call left it as.
        if (!super.locate(key)) return false;
        // A "#" key names a custom command. Any other key that arrives on the categories
        // sub-section, other than the section key itself, is taken as a category id.
        if (key.startsWith("#")) selCustom = key;
        else if (sub == 0 && !CATEGORIES.equals(key)) selCat = key;
        // Drops pending id text and chip state so they cannot apply to the newly located item.
        typedId = null;
        langs.clear();
        return true;
    }

    @Override
    public void focus(JumpTarget target, AdminCtx c) {
        // Custom-command and category targets select their object and field directly. Every other
        // kind is left to the base class.
        if (target == null) return;
        if (target.kind() == Kind.CUSTOM_CMD) {
            sub = 3;
            selCustom = target.objectId();
            focus = target.field();
            return;
        }
        if (target.kind() == Kind.CMD_CAT) {
            sub = 0;
            selCat = target.objectId();
            focus = target.field();
            return;
        }
        super.focus(target, c);
    }

    @Override
    public String navCount(AdminCtx c) {
        // Counts the categories in the working config rather than the saved one, so unsaved
        // additions show at once. For example, three categories give "3".
        return String.valueOf(c.draft().working().commands().categories.size());
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        super.mount(ui, c);
        // A freshly mounted document has no rows or dropdown yet, so nulling the signatures makes
        // the next render build them instead of only updating them.
        shownCats = shownCustom = shownCatOptions = null;
        for (ListEditor e : editors) e.reset();
    }

    @Override
    public void leave(AdminCtx c) {
        // Pending id text and chip selection do not survive leaving the tab.
        super.leave(c);
        langs.clear();
        typedId = null;
    }

    @Override
    protected boolean act(String action, String value, AdminCtx c) {
        // The order of the checks matters. Picker and chip events must be consumed before the
        // generic handlers see them, and list-editor actions are tried before the "cat:", "cu:"
        // and "grp:" prefixes.
        InfoDraft d = c.draft();
        CommandsConfig cfg = work(c).commands();
        if (picker.handle(action, value, c)) return true;

        // A non-null result means the chip consumed the event. Only a drop changes data, by
        // removing that language's "name" entry from the item's i18n map. Other chip acts just
        // change the view and return true without calling edited.
        LangChips.Act chip = langs.handle(action);
        if (chip != null) {
            if (chip.drop()) {
                if ("catname".equals(chip.key())) {
                    var cat = cat(d);
                    if (cat != null) cat.i18n = LangChips.withoutField(cat.i18n, "name");
                } else if ("other".equals(chip.key())) {
                    cfg.uncategorized.i18n = LangChips.withoutField(cfg.uncategorized.i18n, "name");
                }
                edited(c);
            }
            return true;
        }
        if (listAction(action, value, c, d, cfg)) return true;
        if (action.startsWith("cat:")) return catAction(action.substring(4), c, d);
        if (action.startsWith("cu:")) return customAction(action.substring(3), c, d);
        if (action.startsWith("grp:")) {
            // Rejects an out-of-range index. For example, "grp:2" sets groupBy to "plugin", while
            // "grp:7" returns false and leaves the config unchanged.
            int i = parse(action.substring(4));
            if (i < 0 || i >= GROUP_BY.size()) return false;
            cfg.settings.groupBy = GROUP_BY.get(i);
            edited(c);
            return true;
        }

        // Looked up once per action. Either may be null, and the handlers that need a category
        // return false in that case.
        var cat = cat(d);
        var cu = custom(d);
        switch (action) {
            // Typing only records the text. The rename happens when Enter sends "catid".
            case "in:catid" -> typedId = value;
            case "catid" -> rename(c, d, value);
            case "in:catname" -> {
                if (cat == null) return false;
                // langs.apply sends the value either to the base name or into the i18n map,
                // depending on which language chip is active.
                langs.apply(catNameField(c, d), value, s -> cat.name = s, m -> cat.i18n = m);
                edited(c);
            }
            case "in:catperm" -> {
                if (cat == null) return false;
                // A blank permission is stored as null rather than as an empty string.
                cat.permission = blankToNull(value);
                edited(c);
            }
            case "tg:default" -> {
                // The toggles flip the working value on each click, so two clicks restore the
                // original value.
                cfg.settings.showDefaultCommands = !cfg.settings.showDefaultCommands;
                edited(c);
            }
            case "tg:modsonly" -> {
                cfg.settings.showModCommandsOnly = !cfg.settings.showModCommandsOnly;
                edited(c);
            }
            case "in:other" -> {
                langs.apply(otherField(c), value, s -> cfg.uncategorized.name = s,
                        m -> cfg.uncategorized.i18n = m);
                edited(c);
            }
            case "tg:exec" -> {
                cfg.execution.enabled = !cfg.execution.enabled;
                edited(c);
            }
            // A name is normalized by BookTab.commandName. The description is kept as "" rather
            // than null, unlike the other text fields, which use blankToNull.
            case "in:cuname" -> customEdit(c, cu, x -> x.name = BookTab.commandName(value));
            case "in:cudesc" -> customEdit(c, cu, x -> x.description = value == null ? "" : value);
            case "in:cuusage" -> customEdit(c, cu, x -> x.usage = blankToNull(value));
            // Aliases are parsed from the typed text and stored in a new, mutable ArrayList.
            case "in:cualias" -> customEdit(c, cu, x -> x.aliases = new ArrayList<>(BookTab.commandList(value)));
            case "in:cuperm" -> customEdit(c, cu, x -> x.permission = blankToNull(value));
            case "in:cuplugin" -> customEdit(c, cu, x -> x.plugin = blankToNull(value));
            case "in:cucat" -> customEdit(c, cu, x -> x.category = blankToNull(value));
            case "tg:cuexec" -> customEdit(c, cu, x -> x.executable = !x.executable);
            // Unknown actions return false so the caller can try elsewhere. Every matched case,
            // including a custom edit with nothing selected, returns true.
            default -> { return false; }
        }
        return true;
    }

    /** Apply one edit to the selected custom command, if there is one. */
    private static void customEdit(AdminCtx c, CommandsConfig.CustomCommandDefinition cu,
                                    Consumer<CommandsConfig.CustomCommandDefinition> edit) {
        // With no custom command selected the edit is dropped, and edited is not called.
        if (cu == null) return;
        edit.accept(cu);
        edited(c);
    }

    /**
     * Finds the one editor that claims the action. Category editors are skipped when no category
     * is selected, so their actions fall through and act returns false.
     */
    private boolean listAction(String action, String value, AdminCtx c, InfoDraft d, CommandsConfig cfg) {
        var cat = cat(d);
        for (ListEditor e : editors) {
            List<String> current = current(e, cfg, cat);
            if (current == null && (e == catCmds || e == catPlugins)) continue; // no category
            // The supplied runnable lets an editor open the shared picker for itself.
            List<String> out = e.handle(action, value, current, () -> openPicker(c, e));
            if (out == null) continue; // not this editor's action
            // Stores the result only when it differs from the current list, so a no-op edit does
            // not mark the draft dirty.
            if (!Objects.equals(out, current)) {
                set(e, cfg, cat, out);
                edited(c);
            }
            // Claimed actions return true even when nothing changed.
            return true;
        }
        return false;
    }

    /**
     * Returns null only for the two category editors when no category is selected. Every other
     * missing list reads as an empty list.
     */
    private List<String> current(ListEditor e, CommandsConfig cfg, CommandsConfig.CategoryDefinition cat) {
        if (e == catCmds) return cat != null ? nzList(cat.commands) : null;
        if (e == catPlugins) return cat != null ? nzList(cat.plugins) : null;
        if (e == hidden) return nzList(cfg.settings.hiddenCommands);
        if (e == prefixes) return nzList(cfg.settings.hiddenPrefixes);
        if (e == allowed) return nzList(cfg.settings.allowedPlugins);
        if (e == blocked) return nzList(cfg.settings.blockedPlugins);
        if (e == exBlocked) return nzList(cfg.execution.blockedCommands);
        // Falls through to exAllowed, the only editor left.
        return nzList(cfg.execution.allowedCommands);
    }

    private void set(ListEditor e, CommandsConfig cfg, CommandsConfig.CategoryDefinition cat, List<String> v) {
        // Copies the result into a new ArrayList, so the config holds its own mutable list that is
        // separate from the editor's output.
        List<String> list = new ArrayList<>(v);
        if (e == catCmds && cat != null) cat.commands = list;
        else if (e == catPlugins && cat != null) cat.plugins = list;
        else if (e == hidden) cfg.settings.hiddenCommands = list;
        else if (e == prefixes) cfg.settings.hiddenPrefixes = list;
        else if (e == allowed) cfg.settings.allowedPlugins = list;
        else if (e == blocked) cfg.settings.blockedPlugins = list;
        else if (e == exBlocked) cfg.execution.blockedCommands = list;
        else if (e == exAllowed) cfg.execution.allowedCommands = list;
    }

    private void openPicker(AdminCtx c, ListEditor e) {
        // The three plugin editors are offered plugin owners; all the others are offered
        // registered commands.
        boolean plugins = e == catPlugins || e == allowed || e == blocked;
        List<ListPick.Opt> opts = plugins ? pluginOptions() : commandOptions();
        InfoDraft d = c.draft();
        CommandsConfig cfg = work(c).commands();
        // The picker receives the list's current contents along with the options.
        picker.open(c,
                c.t(plugins ? "ihadmin.set.pick.plugins" : "ihadmin.set.pick.commands"),
                c.t(plugins ? "ihadmin.set.pick.plugins_sub" : "ihadmin.set.pick.commands_sub", opts.size()),
                opts, current(e, cfg, cat(d)),
                value -> {
                    // Re-read live state: the selection may have changed since the picker opened.
                    CommandsConfig now = work(c).commands();
                    // Looks up the category again inside the callback, because the selected
                    // category may be different by the time a value is picked.
                    var cat = cat(c.draft());
                    List<String> list = current(e, now, cat);
                    // If the category is gone, the pick is ignored.
                    if (list == null) return;
                    e.picked(list, value, out -> {
                        set(e, now, cat, out);
                        // After storing the new list, the picker is told the updated contents
                        // before edited is called.
                        picker.taken(out);
                        edited(c);
                    });
                });
    }

    private boolean catAction(String verb, AdminCtx c, InfoDraft d) {
        // Example: with catRows ["tools", "-old"], "sel:1" reverts the deleted "old" in the draft,
        // marks an edit and selects "old". "sel:0" only selects "tools".
        if (verb.startsWith("sel:")) {
            int i = parse(verb.substring(4));
            if (i < 0 || i >= catRows.size()) return false;
            String row = catRows.get(i);
            if (row.startsWith("-")) {
                d.revertObject(Kind.CMD_CAT, row.substring(1));
                edited(c);
                selCat = row.substring(1);
            } else selCat = row;
            // Any selection change drops pending id text, chip state and field focus.
            typedId = null;
            langs.clear();
            focus = null;
            return true;
        }
        switch (verb) {
            // On success the new category becomes the selection, and a gold status reports the
            // outcome.
            case "new" -> outcome(c, d.create(Kind.CMD_CAT, null), id -> selCat = id);
            case "dup" -> {
                // Duplicating with no category selected does nothing, but the action still counts
                // as handled.
                if (cat(d) != null) outcome(c, d.duplicate(Kind.CMD_CAT, selCat), id -> selCat = id);
            }
            case "del" -> {
                if (cat(d) == null) return false;
                // The reference count picks the warning text: one that names how many places use
                // the category, or a plain question. The confirmation button sends "cat:delok".
                int refs = d.references(Kind.CMD_CAT, selCat).size();
                c.confirm(c.t("ihadmin.set.commands.del.title"),
                        refs > 0 ? c.t("ihadmin.set.commands.del.ask_refs", d.label(Kind.CMD_CAT, selCat), refs)
                                : c.t("ihadmin.set.commands.del.ask", d.label(Kind.CMD_CAT, selCat)),
                        c.t("ihadmin.set.commands.del.ok"), Bind.action(id(), "cat:delok"), true);
            }
            case "delok" -> {
                // Checked again because the selection can change while the confirmation is open.
                if (cat(d) == null) return false;
                outcome(c, d.delete(Kind.CMD_CAT, selCat, true), id -> selCat = null);
            }
            case "up", "down" -> {
                if (cat(d) == null) return false;
                // "up" moves the category by -1 and "down" by +1. A refused move, for example at
                // the top of the list, shows a muted status rather than an error.
                Outcome o = d.move(Kind.CMD_CAT, selCat, "up".equals(verb) ? -1 : 1);
                if (o.ok()) edited(c);
                else c.status(c.t(o.key(), o.args()), Tone.MUTED);
            }
            default -> { return false; }
        }
        // Shared tail for every verb the switch accepted.
        typedId = null;
        langs.clear();
        return true;
    }

    private void rename(AdminCtx c, InfoDraft d, String value) {
        if (cat(d) == null) return;
        // The new id is trimmed and lower-cased, so "  Tools " becomes "tools". An empty or
        // unchanged id just discards the pending text.
        String next = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (next.isEmpty() || next.equals(selCat)) { typedId = null; return; }
        Outcome o = d.rename(Kind.CMD_CAT, selCat, next, true);
        if (o.ok()) {
            // Prefers the id the outcome reports over the typed one, since the draft may settle on
            // a different id.
            selCat = o.objectId() != null ? o.objectId() : next;
            typedId = null;
            edited(c);
            c.status(c.t(o.key(), o.args()), Tone.GOLD);
        } else c.status(c.t(o.key(), o.args()), Tone.BAD);
    }

    private boolean customAction(String verb, AdminCtx c, InfoDraft d) {
        // Same selection and restore logic as catAction, but for custom commands. There is no
        // typed id or chip state to reset here.
        if (verb.startsWith("sel:")) {
            int i = parse(verb.substring(4));
            if (i < 0 || i >= customRows.size()) return false;
            String row = customRows.get(i);
            if (row.startsWith("-")) {
                d.revertObject(Kind.CUSTOM_CMD, row.substring(1));
                edited(c);
                selCustom = row.substring(1);
            } else selCustom = row;
            focus = null;
            return true;
        }
        switch (verb) {
            case "new" -> outcome(c, d.create(Kind.CUSTOM_CMD, null), id -> selCustom = id);
            case "dup" -> {
                if (custom(d) != null) outcome(c, d.duplicate(Kind.CUSTOM_CMD, selCustom), id -> selCustom = id);
            }
            case "del" -> {
                // Custom commands get no reference count and no move actions.
                if (custom(d) == null) return false;
                c.confirm(c.t("ihadmin.set.commands.cu.del.title"),
                        c.t("ihadmin.set.commands.cu.del.ask", d.label(Kind.CUSTOM_CMD, selCustom)),
                        c.t("ihadmin.set.commands.del.ok"), Bind.action(id(), "cu:delok"), true);
            }
            case "delok" -> {
                if (custom(d) == null) return false;
                // Passes false where category deletion passes true.
                outcome(c, d.delete(Kind.CUSTOM_CMD, selCustom, false), id -> selCustom = null);
            }
            default -> { return false; }
        }
        return true;
    }

    private static void outcome(AdminCtx c, Outcome o, Consumer<String> onOk) {
        if (o.ok()) {
            // The callback receives the outcome's object id, which is the new id for create or
            // duplicate and is ignored for delete.
            onOk.accept(o.objectId());
            edited(c);
            c.status(c.t(o.key(), o.args()), Tone.GOLD);
        } else c.status(c.t(o.key(), o.args()), Tone.BAD);
    }

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        InfoDraft d = c.draft();
        CommandsConfig cfg = work(c).commands();
        // The saved config is the baseline for every changed marker drawn below.
        CommandsConfig before = saved(c).commands();
        head(ui, ev, c);
        switch (sub) {
            case 0 -> renderCategories(ui, ev, c, d, push);
            case 1 -> renderDisplay(ui, ev, c, cfg, before, push);
            case 2 -> renderExec(ui, ev, c, cfg, before, push);
            // Index 3 and any unexpected value both render the custom-command section.
            default -> renderCustom(ui, ev, c, d, push);
        }
        // The picker is rendered after the section, on every sub-section, because it is shared by
        // editors across the page.
        picker.render(ui, ev, c, id());
    }

    /**
     * A category action button sized to its localized label: its width is
     * fitted to the rendered text, floored at {@link #CAT_BUTTON_MIN}. The
     * height stays constant.
     */
    private static void catButton(UICommandBuilder ui, UIEventBuilder ev,
                                   String sel, String label, String action) {
        // Measure the label as caps-height text.
        int width = Math.max(CAT_BUTTON_MIN, IhUi.capsWidth(label, 8, 2f) + CAT_BUTTON_PAD);
        // Example: with the measured label plus 14 at 40, the button stays 56 wide; with the label
        // at 60, it grows to 74. The height is always 26.
        SetUi.link(ui, ev, sel, label, action, width, 26);
    }

    // ---- 1. Categories — list + detail, the dominant section ----------------

    private void renderCategories(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                                   InfoDraft d, boolean push) {
        var items = d.items(Kind.CMD_CAT, null);
        // Drops a selection that no longer exists and then selects the first category, so after a
        // delete the form shows a neighbour rather than nothing.
        if (selCat != null && d.find(Kind.CMD_CAT, selCat) == null) selCat = null;
        if (selCat == null && !items.isEmpty()) selCat = items.get(0).id();
        // Deleted categories are passed along so that they appear as restorable rows after the
        // live ones.
        list(ui, ev, c, "#CmCats", "cat", items, d.deleted(Kind.CMD_CAT, null), catRows, selCat, true);
        ui.set("#CmCatsNone.Visible", items.isEmpty());
        if (items.isEmpty()) ui.set("#CmCatsNone.Text", c.t("ihadmin.set.commands.cats_none"));
        ui.set("#CmCatsNote.Text", c.t("ihadmin.set.commands.cats_note"));

        // Category buttons are sized to their localized labels, with a minimum width.
        catButton(ui, ev, "#CmCatNew", c.t("ihadmin.set.list.new"), Bind.action(id(), "cat:new"));
        boolean has = selCat != null;
        // Duplicate and delete get a null action when nothing is selected.
        catButton(ui, ev, "#CmCatDup", c.t("ihadmin.set.list.duplicate"), has ? Bind.action(id(), "cat:dup") : null);
        catButton(ui, ev, "#CmCatDel", c.t("ihadmin.set.list.delete"), has ? Bind.action(id(), "cat:del") : null);
        // Up and down are always bound; catAction rejects them when no category is selected.
        Bind.click(ev, "#CmCatUp", Bind.action(id(), "cat:up"));
        Bind.click(ev, "#CmCatDown", Bind.action(id(), "cat:down"));

        var cat = cat(d);
        ui.set("#CmCatForm.Visible", cat != null);
        ui.set("#CmCatEmpty.Visible", cat == null);
        if (cat == null) {
            ui.set("#CmCatEmpty.Text", c.t("ihadmin.set.commands.pick_one"));
            return;
        }
        // The saved copy of the category, or null for one added in this draft. A null copy marks
        // every field as changed.
        var was = (CommandsConfig.CategoryDefinition) d.saved(Kind.CMD_CAT, selCat);
        String lang = c.language();
        // The header uses the name as shown in the viewer's language, falling back through the
        // server language, cut to 40 characters.
        ui.set("#CmCatHead.Text", IhUi.ellipsis(Texts.shown(cat.i18n, "name", nz(cat.name), lang, c.serverLanguage()), 40));
        stateChip(ui, c, "#CmCatState", d.state(Kind.CMD_CAT, selCat));

        // Shows the in-progress text while the user is typing, otherwise the real id.
        String idText = typedId != null ? typedId : selCat;
        SetUi.field(ui, ev, "#CmCatId", c.t("ihadmin.set.commands.cat.id"), c.t("ihadmin.set.commands.cat.id_enter"),
                idText, "", false, issueText(c, selCat, "id"), push, Bind.action(id(), "in:catid"));
        // Enter in the id field commits the rename through "catid".
        Bind.enter(ev, "#CmCatId #In", Bind.action(id(), "catid"));
        ui.set("#CmCatIdNote.Text", c.t("ihadmin.set.commands.cat.id_note"));

        var nameField = catNameField(c, d);
        LangChips.View v = langs.view(c, nameField, c.t("ihadmin.set.commands.cat.name_ph"));
        // When a translation chip is active, the field's subtitle names that language and the
        // value comes from the chip view.
        SetUi.field(ui, ev, "#CmCatName", c.t("ihadmin.set.commands.cat.name"),
                v.base() ? null : c.languageName(v.lang()), v.value(), v.placeholder(),
                was == null || changed(nz(cat.name), nz(was.name)) || changed(cat.i18n, was.i18n),
                issueText(c, selCat, "name"), push, Bind.action(id(), "in:catname"));
        langs.render(ui, ev, c, "#CmCatNameLang", id(), nameField);
        ui.set("#CmCatNameHint.Text", LangChips.hint(c, v));

        SetUi.field(ui, ev, "#CmCatPerm", c.t("ihadmin.set.commands.cat.perm"),
                c.t("ihadmin.set.commands.cat.perm_note"), cat.permission,
                c.t("ihadmin.set.commands.cat.perm_ph"),
                was == null || changed(nz(cat.permission), nz(was.permission)),
                issueText(c, selCat, "permission"), push, Bind.action(id(), "in:catperm"));

        // A null saved list tells the editor that the category is new.
        catCmds.render(ui, ev, c, id(), c.t("ihadmin.set.commands.cat.commands"), nzList(cat.commands),
                was != null ? nzList(was.commands) : null, c.t("ihadmin.set.commands.cmd_ph"), true, push);
        catPlugins.render(ui, ev, c, id(), c.t("ihadmin.set.commands.cat.plugins"), nzList(cat.plugins),
                was != null ? nzList(was.plugins) : null, c.t("ihadmin.set.commands.plugin_ph"), true, push);
        ui.set("#CmPlgNote.Text", c.t("ihadmin.set.commands.cat.plugins_note"));
    }

    // ---- 2. Display ---------------------------------------------------------

    private void renderDisplay(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, CommandsConfig cfg,
                               CommandsConfig before, boolean push) {
        section(ui, c, "View", "ihadmin.set.commands.sec.view", "commands.settings", false);
        ui.set("#CmGroupLab.Text", c.t("ihadmin.set.commands.group"));
        // An unset groupBy is shown with "auto" selected.
        String group = cfg.settings.groupBy != null ? cfg.settings.groupBy : "auto";
        for (int i = 0; i < GROUP_BY.size(); i++) {
            IhUi.slot(ui, "#CmGroup" + i, c.t("ihadmin.set.commands.group." + GROUP_BY.get(i)),
                    GROUP_BY.get(i).equals(group), 80);
            Bind.click(ev, "#CmGroup" + i + " #P", Bind.action(id(), "grp:" + i));
        }
        ui.set("#CmGroupCd.Visible", !Objects.equals(cfg.settings.groupBy, before.settings.groupBy));
        // The hint key follows the chosen mode. For example, "plugin" gives
        // "...group.hint_plugin", while an unrecognized stored value falls back to "hint_auto".
        ui.set("#CmGroupHint.Text", c.t("ihadmin.set.commands.group.hint_"
                + (GROUP_BY.contains(group) ? group : "auto")));

        toggle(ui, ev, c, "#CmShowDefault", "default", cfg.settings.showDefaultCommands,
                before.settings.showDefaultCommands, "ihadmin.set.commands.default",
                "ihadmin.set.commands.default_sub");
        toggle(ui, ev, c, "#CmModsOnly", "modsonly", cfg.settings.showModCommandsOnly,
                before.settings.showModCommandsOnly, "ihadmin.set.commands.modsonly",
                "ihadmin.set.commands.modsonly_sub");

        section(ui, c, "Other", "ihadmin.set.commands.sec.other", "commands.uncategorized", false);
        LangChips.Field other = otherField(c);
        // The literal "Other" is the placeholder passed to the chip view.
        LangChips.View v = langs.view(c, other, "Other");
        SetUi.field(ui, ev, "#CmOther", c.t("ihadmin.set.commands.other"),
                v.base() ? null : c.languageName(v.lang()), v.value(), v.placeholder(),
                changed(nz(cfg.uncategorized.name), nz(before.uncategorized.name))
                        || changed(cfg.uncategorized.i18n, before.uncategorized.i18n),
                issueText(c, "commands.uncategorized", "name"), push, Bind.action(id(), "in:other"));
        langs.render(ui, ev, c, "#CmOtherLang", id(), other);
        ui.set("#CmOtherHint.Text", v.base() ? c.t("ihadmin.set.commands.other_hint") : LangChips.hint(c, v));

        section(ui, c, "Hidden", "ihadmin.set.commands.sec.hidden", "hidden", true);
        hidden.render(ui, ev, c, id(), c.t("ihadmin.set.commands.hidden"),
                nzList(cfg.settings.hiddenCommands), nzList(before.settings.hiddenCommands),
                c.t("ihadmin.set.commands.cmd_ph"), true, push);
        prefixes.render(ui, ev, c, id(), c.t("ihadmin.set.commands.prefixes"),
                nzList(cfg.settings.hiddenPrefixes), nzList(before.settings.hiddenPrefixes),
                c.t("ihadmin.set.commands.prefix_ph"), false, push);

        section(ui, c, "Plugins", "ihadmin.set.commands.sec.plugins", "plugins", false);
        allowed.render(ui, ev, c, id(), c.t("ihadmin.set.commands.allowed"),
                nzList(cfg.settings.allowedPlugins), nzList(before.settings.allowedPlugins),
                c.t("ihadmin.set.commands.plugin_ph"), true, push);
        blocked.render(ui, ev, c, id(), c.t("ihadmin.set.commands.blocked"),
                nzList(cfg.settings.blockedPlugins), nzList(before.settings.blockedPlugins),
                c.t("ihadmin.set.commands.plugin_ph"), true, push);
        ui.set("#CmPluginsNote.Text", c.t("ihadmin.set.commands.plugins_note"));
    }

    // ---- 3. Execution -------------------------------------------------------

    private void renderExec(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, CommandsConfig cfg,
                            CommandsConfig before, boolean push) {
        section(ui, c, "Exec", "ihadmin.set.commands.sec.exec", "commands.execution", false);
        toggle(ui, ev, c, "#CmExec", "exec", cfg.execution.enabled, before.execution.enabled,
                "ihadmin.set.commands.exec", "ihadmin.set.commands.exec_sub");
        ui.set("#CmExecNote.Text", c.t("ihadmin.set.commands.exec_note"));
        // The filter-bypass permission, shown read-only.
        String bypass = Objects.toString(work(c).main().permissions.bypassCommandFilter, "");
        ui.set("#CmExecBypass.Text", c.t("ihadmin.set.commands.exec_bypass", bypass));

        // Passes null where the other sections pass a jump key.
        section(ui, c, "ExecLists", "ihadmin.set.commands.sec.exec_lists", null, false);
        exBlocked.render(ui, ev, c, id(), c.t("ihadmin.set.commands.ex_blocked"),
                nzList(cfg.execution.blockedCommands), nzList(before.execution.blockedCommands),
                c.t("ihadmin.set.commands.cmd_ph"), true, push);
        exAllowed.render(ui, ev, c, id(), c.t("ihadmin.set.commands.ex_allowed"),
                nzList(cfg.execution.allowedCommands), nzList(before.execution.allowedCommands),
                c.t("ihadmin.set.commands.cmd_ph"), true, push);
        ui.set("#CmExListsNote.Text", c.t("ihadmin.set.commands.ex_note"));
    }

    // ---- 4. Custom commands -------------------------------------------------

    private void renderCustom(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, InfoDraft d, boolean push) {
        var items = d.items(Kind.CUSTOM_CMD, null);
        // Same stale-selection cleanup and first-item default as the categories list.
        if (selCustom != null && d.find(Kind.CUSTOM_CMD, selCustom) == null) selCustom = null;
        if (selCustom == null && !items.isEmpty()) selCustom = items.get(0).id();
        list(ui, ev, c, "#CmCustom", "cu", items, d.deleted(Kind.CUSTOM_CMD, null), customRows, selCustom, false);
        ui.set("#CmCustomNone.Visible", items.isEmpty());
        if (items.isEmpty()) ui.set("#CmCustomNone.Text", c.t("ihadmin.set.commands.cu.none"));
        ui.set("#CmCustomNote.Text", c.t("ihadmin.set.commands.cu.note"));

        SetUi.link(ui, ev, "#CmCuNew", c.t("ihadmin.set.list.new"), Bind.action(id(), "cu:new"));
        boolean has = selCustom != null;
        SetUi.link(ui, ev, "#CmCuDup", c.t("ihadmin.set.list.duplicate"), has ? Bind.action(id(), "cu:dup") : null);
        SetUi.link(ui, ev, "#CmCuDel", c.t("ihadmin.set.list.delete"), has ? Bind.action(id(), "cu:del") : null);

        var cu = custom(d);
        ui.set("#CmCuForm.Visible", cu != null);
        ui.set("#CmCuEmpty.Visible", cu == null);
        if (cu == null) {
            ui.set("#CmCuEmpty.Text", c.t("ihadmin.set.commands.cu.pick_one"));
            return;
        }
        var was = (CommandsConfig.CustomCommandDefinition) d.saved(Kind.CUSTOM_CMD, selCustom);
        // The header shows the command with a leading slash, cut to 40 characters.
        ui.set("#CmCuHead.Text", "/" + IhUi.ellipsis(nz(cu.name), 40));
        stateChip(ui, c, "#CmCuState", d.state(Kind.CUSTOM_CMD, selCustom));

        // The selected id is captured in sid so every issue lookup below uses the same id.
        var sid = selCustom;
        SetUi.field(ui, ev, "#CmCuName", c.t("ihadmin.set.commands.cu.name"), null, cu.name, "mycommand",
                was == null || changed(nz(cu.name), nz(was.name)), issueText(c, sid, "name"),
                push, Bind.action(id(), "in:cuname"));
        SetUi.field(ui, ev, "#CmCuDescr", c.t("ihadmin.set.commands.cu.desc"), null, cu.description, "",
                was == null || changed(nz(cu.description), nz(was.description)), issueText(c, sid, "description"),
                push, Bind.action(id(), "in:cudesc"));
        SetUi.field(ui, ev, "#CmCuUsage", c.t("ihadmin.set.commands.cu.usage"), null, cu.usage, "/mycommand <player>",
                was == null || changed(nz(cu.usage), nz(was.usage)), issueText(c, sid, "usage"),
                push, Bind.action(id(), "in:cuusage"));
        SetUi.field(ui, ev, "#CmCuAlias", c.t("ihadmin.set.commands.cu.alias"), null, csv(cu.aliases),
                c.t("ihadmin.set.book.section.alias_ph"),
                was == null || changed(csv(cu.aliases), csv(was.aliases)), issueText(c, sid, "aliases"),
                push, Bind.action(id(), "in:cualias"));
        SetUi.field(ui, ev, "#CmCuPerm", c.t("ihadmin.set.commands.cu.perm"), null, cu.permission, "",
                was == null || changed(nz(cu.permission), nz(was.permission)), issueText(c, sid, "permission"),
                push, Bind.action(id(), "in:cuperm"));
        SetUi.field(ui, ev, "#CmCuPlugin", c.t("ihadmin.set.commands.cu.plugin"), null, cu.plugin, "",
                was == null || changed(nz(cu.plugin), nz(was.plugin)), issueText(c, sid, "plugin"),
                push, Bind.action(id(), "in:cuplugin"));

        // Category — a dropdown picking from the live categories (or "none").
        ui.set("#CmCuCatLab.Text", c.t("ihadmin.set.commands.cu.category"));
        // The changed marker is set by hand here because the dropdown is not built through
        // SetUi.field.
        ui.set("#CmCuCatCd.Visible", was == null || changed(nz(cu.category), nz(was.category)));
        catDropdown(ui, c, d, cu.category, push);
        Bind.input(ev, "#CmCuCat", Bind.action(id(), "in:cucat"));

        SetUi.toggle(ui, ev, "#CmCuExec", cu.executable, c.t("ihadmin.set.commands.cu.exec"),
                c.t("ihadmin.set.commands.cu.exec_sub"),
                was == null || cu.executable != was.executable, Bind.action(id(), "tg:cuexec"));
    }

    /**
     * The custom command's category dropdown: "none", then every configured
     * category. A value that matches no option is kept selectable.
     */
    private void catDropdown(UICommandBuilder ui, AdminCtx c, InfoDraft d, String value, boolean push) {
        // Example: with a category "tools" named "Tools", the options are none ("") and "Tools
        // (tools)". If the stored value is "legacy", which matches no category, an "unknown"
        // option for "legacy" is appended.
        List<IhUi.Option> opts = new ArrayList<>();
        opts.add(new IhUi.Option("", c.t("ihadmin.set.commands.cu.category_none")));
        String lang = c.language();
        for (DraftItem it : d.items(Kind.CMD_CAT, null)) {
            var cat = it.as(CommandsConfig.CategoryDefinition.class);
            opts.add(new IhUi.Option(it.id(),
                    Texts.shown(cat.i18n, "name", nz(cat.name), lang, c.serverLanguage()) + " (" + it.id() + ")"));
        }
        // A null category maps to "", which matches the "none" option.
        String v = value == null ? "" : value;
        boolean hasValue = false;
        for (var opt : opts) hasValue |= opt.value().equals(v);
        // Keep a value with no matching option selectable rather than blank.
        if (!hasValue) opts.add(new IhUi.Option(v, c.t("ihadmin.set.commands.cu.category_unknown", v)));
        // Rebuild when the value or any option's id/label changed.
        StringBuilder sig = new StringBuilder(v).append('|');
        for (var opt : opts) sig.append(opt.value()).append('=').append(opt.label()).append(';');
        var next = sig.toString();
        // `push` forces a rebuild even when the signature is unchanged.
        if (push || !next.equals(shownCatOptions)) {
            IhUi.dropdown(ui, "#CmCuCat", opts, v);
            // Recorded only after a build, so an unchanged dropdown is left as it is.
            shownCatOptions = next;
        }
    }

    // ---- shared list block (categories / custom commands) -------------------

    /**
     * A selectable list panel of {@link #ROW} instances: live items first, then
     * deleted ones (restorable). Rows are rebuilt only when the row ids change;
     * their content is set in place every render.
     */
    private void list(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String sel, String prefix,
                      List<DraftItem> items, List<DraftItem> deleted, List<String> rows, String selected,
                      boolean categories) {
        // The row ids are rebuilt on every call, so catRows and customRows always match the
        // indices bound below.
        rows.clear();
        for (var it : items) rows.add(it.id());
        for (var it : deleted) rows.add("-" + it.id());
        String sig = String.join(",", rows);
        String shown = categories ? shownCats : shownCustom;
        // Rows are cleared and re-appended only when the id sequence changes. Otherwise the
        // existing rows are reused and only their contents are set.
        if (!sig.equals(shown)) {
            ui.clear(sel);
            for (int i = 0; i < rows.size(); i++) ui.append(sel, ROW);
            if (categories) shownCats = sig; else shownCustom = sig;
        }
        String lang = c.language();
        for (int i = 0; i < rows.size(); i++) {
            // Indices past the live items point into the deleted list. For example, with 3 live
            // and 2 deleted items, row 4 is deleted.get(1).
            boolean gone = i >= items.size();
            var it = gone ? deleted.get(i - items.size()) : items.get(i);
            String r = sel + "[" + i + "] ";
            String name, sub;
            if (categories) {
                var cat = it.as(CommandsConfig.CategoryDefinition.class);
                name = Texts.shown(cat.i18n, "name", nz(cat.name), lang, c.serverLanguage());
                // The category subtitle shows its command count, plugin count and id.
                sub = c.t("ihadmin.set.commands.cat.sub", nzList(cat.commands).size(), nzList(cat.plugins).size(), it.id());
            } else {
                var cu = it.as(CommandsConfig.CustomCommandDefinition.class);
                name = "/" + nz(cu.name);
                sub = cu.category == null || cu.category.isBlank() ? c.t("ihadmin.set.commands.cu.category_none") : cu.category;
            }
            // Deleted rows always show the restore hint instead of their details.
            if (gone) sub = c.t("ihadmin.set.list.deleted_restore");
            boolean on = !gone && it.id().equals(selected);
            // A blank name falls back to the id, so no row shows as empty.
            ui.set(r + "#CoName.Text", IhUi.ellipsis(name.isBlank() ? it.id() : name, 34));
            // Deleted rows are grey, the selected row is gold and the others are light.
            ui.set(r + "#CoName.Style.TextColor", gone ? "#938f86ff" : on ? "#e9d3a0ff" : "#eef0f4ff");
            ui.set(r + "#CoSub.Text", IhUi.ellipsis(sub, 44));
            ui.set(r + "#CoSel.Visible", on);
            ui.set(r + "#CoBar.Visible", on);
            // The new marker shows for any live item that has a draft state.
            ui.set(r + "#CoNew.Visible", !gone && it.state() != null);
            ui.set(r + "#CoGone.Visible", gone);
            // Clicking sends "cat:sel:<i>" or "cu:sel:<i>", which catAction or customAction
            // resolve through the same rows list.
            Bind.click(ev, r + "#CoBtn", Bind.action(id(), prefix + ":sel:" + i));
        }
    }

    /** Chip showing whether the item is new or changed; blank when untouched. */
    private static void stateChip(UICommandBuilder ui, AdminCtx c, String sel, Change.Op state) {
        // An untouched item still gets a chip, drawn blank, so the slot keeps its styling.
        if (state == null) { SetUi.chip(ui, sel, "", "#938f86ff", "#2a3240ff"); return; }
        boolean added = state == Change.Op.ADDED;
        SetUi.chip(ui, sel, c.t(added ? "ihadmin.chip.new_object" : "ihadmin.chip.changed"),
                "#e9d3a0ff", added ? "#c9a45cff" : "#8a7444ff");
    }

    // ---- helpers -------------------------------------------------------------

    private CommandsConfig.CategoryDefinition cat(InfoDraft d) {
        // Returns null when nothing is selected or the id no longer resolves in the draft.
        return selCat == null ? null : d.find(Kind.CMD_CAT, selCat, CommandsConfig.CategoryDefinition.class);
    }

    private CommandsConfig.CustomCommandDefinition custom(InfoDraft d) {
        return selCustom == null ? null : d.find(Kind.CUSTOM_CMD, selCustom, CommandsConfig.CustomCommandDefinition.class);
    }

    /**
     * Builds the chip field from the current name and i18n map and their saved counterparts. A
     * missing category gives "" and null, and a new one gives null saved values.
     */
    private LangChips.Field catNameField(AdminCtx c, InfoDraft d) {
        var cat = cat(d);
        var was = selCat != null ? (CommandsConfig.CategoryDefinition) d.saved(Kind.CMD_CAT, selCat) : null;
        return new LangChips.Field("catname", "name",
                cat != null ? cat.name : "", cat != null ? cat.i18n : null,
                was != null ? was.name : null, was != null ? was.i18n : null);
    }

    /**
     * The uncategorized entry is read from both the working and saved configs, with no null checks
     * on either.
     */
    private LangChips.Field otherField(AdminCtx c) {
        var now = work(c).commands().uncategorized;
        var was = saved(c).commands().uncategorized;
        return new LangChips.Field("other", "name", now.name, now.i18n, was.name, was.i18n);
    }

    /** Registered commands, sorted by name, for the picker. */
    private static List<ListPick.Opt> commandOptions() {
        // Names are lower-cased and sorted by a TreeMap. If two entries lower-case to the same
        // name, putIfAbsent keeps the first. The subtitle joins the owner's display name and the
        // description with " · ".
        List<ListPick.Opt> out = new ArrayList<>();
        try {
            Map<String, AbstractCommand> all = CommandManager.get().getCommandRegistration();
            TreeMap<String, ListPick.Opt> sorted = new TreeMap<>();
            for (var cmd : all.values()) {
                if (cmd == null || cmd.getName() == null) continue;
                String name = cmd.getName().toLowerCase(Locale.ROOT);
                String owner = owner(cmd);
                String desc = cmd.getDescription() != null ? cmd.getDescription() : "";
                String sub = CommandDiscoveryService.prettyPluginName(owner)
                        + (desc.isEmpty() ? "" : " \u00b7 " + desc);
                sorted.putIfAbsent(name, new ListPick.Opt(name, "/" + name, sub));
            }
            out.addAll(sorted.values());
        } catch (RuntimeException ignored) {
            // Registry unavailable — offer what was collected so far.
        }
        return out;
    }

    private static List<ListPick.Opt> pluginOptions() {
        // Counts the registered commands per owner. For example, an owner with three commands
        // becomes one option whose subtitle ends in " · 3". Commands with no owner or a blank
        // owner are skipped.
        TreeMap<String, Integer> owners = new TreeMap<>();
        try {
            for (var cmd : CommandManager.get().getCommandRegistration().values()) {
                String owner = cmd != null ? owner(cmd) : null;
                if (owner == null || owner.isBlank()) continue;
                owners.merge(owner, 1, Integer::sum);
            }
        } catch (RuntimeException ignored) {
            // Registry unavailable — offer the owners counted so far.
        }
        List<ListPick.Opt> out = new ArrayList<>();
        for (var e : owners.entrySet()) {
            out.add(new ListPick.Opt(e.getKey(), e.getKey(),
                    CommandDiscoveryService.prettyPluginName(e.getKey()) + " \u00b7 " + e.getValue()));
        }
        return out;
    }

    /**
     * Returns null when the command has no owner or when reading the owner throws.
     */
    private static String owner(AbstractCommand cmd) {
        try {
            return cmd.getOwner() != null ? cmd.getOwner().getName() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns an empty immutable list for null.
     */
    private static List<String> nzList(List<String> l) {
        return l != null ? l : List.of();
    }

    /** Trimmed value, or null for blank — custom-command fields clear to null. */
    private static String blankToNull(String s) {
        // For example, "  admin.use " becomes "admin.use", while "" or "   " becomes null.
        return s == null || s.isBlank() ? null : s.trim();
    }

    /**
     * Maps null to "" so comparisons and display need no null checks.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
