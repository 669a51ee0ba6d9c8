/*
 * Join settings tab: act() turns UI actions into edits of the working main config or of the
 * draft's join lines for the selected language, then calls edited(c); render() redraws every
 * control from the working config, comparing it with the saved config to flag changes. Two pieces
 * of state live across calls: lang, the language whose lines are edited, and shownLines, a
 * signature of the line rows last built. mount() clears shownLines, so the first render after
 * mounting rebuilds the rows. The action strings that render() binds are the ones act() parses.
 */
package com.talmevia.infohub.ui.ihadmin.settings;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.ui.book.Ui;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Bind;
import com.talmevia.infohub.ui.ihadmin.IhUi;
import com.talmevia.infohub.ui.ihadmin.LangChips;
import com.talmevia.infohub.ui.ihadmin.SetUi;
import com.talmevia.infohub.util.MessageFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * ihadmin settings — join message, info item, onboarding and news hint.
 *
 * The join lines are edited for one language at a time: a language strip picks
 * the language, and the lines block shows and edits that language's own lines
 * (or offers to create them from the base lines).
 */
public final class JoinTab extends SettingsTab {

    static final String DOC = "Pages/InfoHub/Admin/IhJoin.ui";
    /**
     * Row document appended once per join line into #JnLines; its #JlNo, #JlIn, #JlUp, #JlDown and
     * #JlDel children are addressed by index in renderLines.
     */
    static final String LINE_ROW = "Pages/InfoHub/Admin/IhJoinLine.ui";
    /** Most lines that can be added in-game. */
    static final int MAX_LINES = 20;
    /** The preview shows at most this many lines. */
    private static final int PREVIEW_ROWS = 10;
    /** Default info item id. */
    private static final String DEFAULT_ITEM = "InfoHub_Book";

    /** Language the lines block is edited for; empty = the base language. */
    private String lang = "";
    /**
     * Signature "lang|count" of the rows last built, for example "de|3", or "|2" for the base
     * language; null forces the next render to rebuild the rows.
     */
    private String shownLines;

    @Override public String id() { return "join"; }
    @Override protected String prefix() { return "Jn"; }
    @Override protected String document() { return DOC; }

    @Override
    protected int subOf(String key) {
        // Every key of this tab maps to group 0; any other key gives -1.
        return switch (key) {
            // Everything lives in the one group.
            case "join", "infoItem", "onboarding", "newsOptions" -> 0;
            default -> -1;
        };
    }

    @Override
    public String navCount(AdminCtx c) {
        // The nav badge reflects the working config's join switch, so it reads on or off before
        // the draft is saved.
        return c.t(c.draft().working().main().joinMessage.enabled
                ? "ihadmin.set.on" : "ihadmin.set.off");
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        super.mount(ui, c);
        // Runs after super.mount, so the next render clears and re-appends the line rows instead
        // of trusting a signature from an earlier mount.
        shownLines = null;
    }

    // --- write path ---------------------------------------------------------

    @Override
    protected boolean act(String action, String value, AdminCtx c) {
        InfoHubConfig.MainConfig m = work(c).main();
        InfoDraft d = c.draft();

        // "jlang:" is 6 characters, so "jlang:de" passes "de" to LangChips.langOf; only the
        // selection changes, so edited is not called.
        if (action.startsWith("jlang:")) {
            lang = LangChips.langOf(action.substring(6));
            // Fall back to the base language when the chosen one is not a content language.
            if (!"".equals(lang) && !c.contentLanguages().contains(lang)) lang = "";
            return true;
        }
        // "in:line:" is 8 characters: "in:line:2" edits the third line; a null value is stored as
        // an empty string and an out-of-range index returns false.
        if (action.startsWith("in:line:")) {
            int i = parse(action.substring(8));
            List<String> lines = new ArrayList<>(lines(d));
            if (i < 0 || i >= lines.size()) return false;
            lines.set(i, value == null ? "" : value);
            d.setJoinLines(langKey(), lines);
            edited(c);
            return true;
        }
        // For the move and delete verbs the index follows the first colon, so "del:4" gives verb
        // "del" and index 4.
        if (action.startsWith("up:") || action.startsWith("down:") || action.startsWith("del:")) {
            int colon = action.indexOf(':');
            int i = parse(action.substring(colon + 1));
            List<String> lines = new ArrayList<>(lines(d));
            if (i < 0 || i >= lines.size()) return false;
            switch (action.substring(0, colon)) {
                // Remove-then-insert moves one line: [a, b, c] with "up:2" removes c and inserts
                // it at 1, giving [a, c, b]; moving the first line up or the last line down
                // returns false.
                case "up" -> { if (i == 0) return false; lines.add(i - 1, lines.remove(i)); }
                case "down" -> { if (i == lines.size() - 1) return false; lines.add(i + 1, lines.remove(i)); }
                // Any other verb reaching this switch is "del", the only remaining prefix.
                default -> lines.remove(i);
            }
            // The whole reordered copy is written back under langKey(), so null targets the base
            // lines.
            d.setJoinLines(langKey(), lines);
            edited(c);
            return true;
        }
        switch (action) {
            case "add" -> {
                List<String> lines = new ArrayList<>(lines(d));
                // At MAX_LINES the action still counts as handled (true) but adds nothing.
                if (lines.size() >= MAX_LINES) return true;
                lines.add("");
                d.setJoinLines(langKey(), lines);
                edited(c);
            }
            // No own block: make one as a copy of the base lines.
            case "own" -> {
                // A private block makes sense only for a non-base language, so on the base
                // language this returns false.
                if ("".equals(lang)) return false;
                List<String> base = d.joinLines(null);
                // An empty base yields one blank line, so the new block is non-empty and ownLines
                // reports it as the language's own.
                d.setJoinLines(lang, base.isEmpty() ? List.of("") : base);
                edited(c);
            }
            case "drop" -> {
                if ("".equals(lang)) return false;
                // Passing null for the language is how the draft is asked to drop that language's
                // block.
                d.setJoinLines(lang, null);
                edited(c);
            }
            case "tg:enabled" -> toggleEdit(c, () -> m.joinMessage.enabled = !m.joinMessage.enabled);
            case "tg:first" -> toggleEdit(c, () -> m.joinMessage.showOnlyOnFirstJoin = !m.joinMessage.showOnlyOnFirstJoin);
            // Delay accepts 0 to 3600 seconds; cooldown accepts 0 to 525600 minutes, which is 365
            // × 24 × 60, one year.
            case "in:delay" -> number(c, "delay", value, 0, 3600, "join", "delaySeconds",
                    "ihadmin.set.join.delay", v -> m.joinMessage.delaySeconds = v);
            case "in:cooldown" -> number(c, "cooldown", value, 0, 525600, "join", "cooldownMinutes",
                    "ihadmin.set.join.cooldown", v -> m.joinMessage.cooldownMinutes = v);
            case "tg:item" -> toggleEdit(c, () -> m.infoItem.enabled = !m.infoItem.enabled);
            case "in:item" -> {
                // The typed id is taken as is, only trimmed.
                m.infoItem.itemId = value == null ? "" : value.trim();
                edited(c);
            }
            // If pickItem returns false the action is unhandled; otherwise the callback later
            // re-reads work(c) instead of the m captured here, and a null id leaves the item
            // unchanged.
            case "pick" -> {
                if (!c.pickItem(c.t("ihadmin.set.join.item.pick_title"),
                        c.t("ihadmin.set.join.item.pick_sub"), m.infoItem.itemId,
                        id -> {
                            if (id == null) return;
                            work(c).main().infoItem.itemId = id;
                            edited(c);
                        })) return false;
            }
            case "tg:givefirst" -> toggleEdit(c, () -> m.infoItem.giveOnFirstJoin = !m.infoItem.giveOnFirstJoin);
            case "tg:giveevery" -> toggleEdit(c, () -> m.infoItem.giveOnEveryJoin = !m.infoItem.giveOnEveryJoin);
            case "in:itemdelay" -> number(c, "itemdelay", value, 0, 3600, "infoItem", "giveDelaySeconds",
                    "ihadmin.set.join.item.delay", v -> m.infoItem.giveDelaySeconds = v);
            case "tg:onboard" -> toggleEdit(c, () -> m.onboarding.openHubOnFirstJoin = !m.onboarding.openHubOnFirstJoin);
            case "tg:newshint" -> toggleEdit(c, () -> m.news.joinHint = !m.news.joinHint);
            // "slot:" is 5 characters; only 0 to 8 are accepted, matching the nine slot buttons
            // bound in renderItem, which are labelled 1 to 9.
            default -> {
                if (action.startsWith("slot:")) {
                    int s = parse(action.substring(5));
                    if (s < 0 || s > 8) return false;
                    m.infoItem.hotbarSlot = s;
                    edited(c);
                    return true;
                }
                return false;
            }
        }
        // Every case of the switch that did not return earlier ends here as handled, including
        // "add" at the limit.
        return true;
    }

    /** Flip a toggle and mark the draft as edited. */
    private static void toggleEdit(AdminCtx c, Runnable flip) {
        flip.run();
        edited(c);
    }

    /** Lines of the selected language as the draft resolves them. */
    private List<String> lines(InfoDraft d) {
        return d.joinLines(langKey());
    }

    /** The lang the editor works on, as the API keys it. */
    private String langKey() {
        // The base language is stored as "" in lang but handed to InfoDraft as null.
        return "".equals(lang) ? null : lang;
    }

    // --- read path ----------------------------------------------------------

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        InfoHubConfig.MainConfig m = work(c).main();
        InfoHubConfig.MainConfig s = saved(c).main();
        InfoDraft d = c.draft();
        head(ui, ev, c);

        // The selection dies with its language.
        if (!"".equals(lang) && !c.contentLanguages().contains(lang)) lang = "";

        section(ui, c, "Join", "ihadmin.set.join.sec.join", "join", false);
        toggle(ui, ev, c, "#JnEnabled", "enabled", m.joinMessage.enabled, s.joinMessage.enabled,
                "ihadmin.set.join.enabled", "ihadmin.set.join.enabled_sub");
        // err gives precedence to a parse error in the typed text over a config issue for the
        // field, and uses the same bounds as act.
        SetUi.num(ui, ev, "#JnDelay", c.t("ihadmin.set.join.delay"), numberText("delay", m.joinMessage.delaySeconds),
                c.t("ihadmin.set.unit.seconds"), m.joinMessage.delaySeconds != s.joinMessage.delaySeconds,
                err(c, "delay", 0, 3600, "join", "delaySeconds"), push, Bind.action(id(), "in:delay"));
        toggle(ui, ev, c, "#JnFirst", "first", m.joinMessage.showOnlyOnFirstJoin,
                s.joinMessage.showOnlyOnFirstJoin, "ihadmin.set.join.first", "ihadmin.set.join.first_sub");
        SetUi.num(ui, ev, "#JnCooldown", c.t("ihadmin.set.join.cooldown"),
                numberText("cooldown", m.joinMessage.cooldownMinutes),
                c.t("ihadmin.set.unit.minutes"), m.joinMessage.cooldownMinutes != s.joinMessage.cooldownMinutes,
                err(c, "cooldown", 0, 525600, "join", "cooldownMinutes"), push, Bind.action(id(), "in:cooldown"));

        // Lines, preview and item sections render in this order after the join toggles.
        renderLines(ui, ev, c, m, s, d, push);
        renderPreview(ui, c, m, d);
        renderItem(ui, ev, c, m, s, push);

        section(ui, c, "Onboard", "ihadmin.set.join.sec.onboarding", "onboarding", true);
        toggle(ui, ev, c, "#JnOnboard", "onboard", m.onboarding.openHubOnFirstJoin,
                s.onboarding.openHubOnFirstJoin, "ihadmin.set.join.onboard",
                "ihadmin.set.join.onboard_sub");

        section(ui, c, "News", "ihadmin.set.join.sec.news", "newsOptions", true);
        toggle(ui, ev, c, "#JnNewsHint", "newshint", m.news.joinHint,
                s.news.joinHint, "ihadmin.set.join.newshint", "ihadmin.set.join.newshint_sub");
    }

    private void renderLines(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, InfoHubConfig.MainConfig m,
                             InfoHubConfig.MainConfig s, InfoDraft d, boolean push) {
        section(ui, c, "Lines", "ihadmin.set.join.sec.lines", null, true);

        // Chips mark which languages carry their own non-empty block.
        LangChips.renderBar(ui, ev, c, "#JnLang", Bind.action(id(), "jlang:"), lang,
                l -> ownLines(m, l) ? LangChips.Status.TRANSLATED : LangChips.Status.MISSING, null);

        boolean base = "".equals(lang);
        // own holds only for a non-base language whose block is non-empty.
        boolean own = !base && ownLines(m, lang);
        String name = base ? "" : c.languageName(lang);
        // The hint picks one of three texts: base language, own lines, or falling back for the
        // named language.
        ui.set("#JnLangHint.Text", base
                ? c.t("ihadmin.set.join.lang.base")
                : own ? c.t("ihadmin.set.join.lang.own", name)
                : c.t("ihadmin.set.join.lang.fallback", name));
        // "Make own" gets an action only for a non-base language without its own block; "drop"
        // only when it has one; otherwise a null action is passed.
        SetUi.link(ui, ev, "#JnOwn", c.t("ihadmin.set.join.lang.make_own", name),
                !base && !own ? Bind.action(id(), "own") : null);
        SetUi.link(ui, ev, "#JnDrop", c.t("ihadmin.set.join.lang.drop", name),
                own ? Bind.action(id(), "drop") : null);

        // A language that falls back shows no editable rows, since editing would write to a block
        // that does not exist yet.
        List<String> lines = (base || own) ? d.joinLines(langKey()) : List.of();
        // Typing keeps the signature, so rows are not rebuilt; adding a line turns "de|3" into
        // "de|4" and forces a rebuild, as does switching language.
        String sig = lang + "|" + lines.size();
        boolean rebuild = !sig.equals(shownLines);
        if (rebuild) {
            ui.clear("#JnLines");
            for (int i = 0; i < lines.size(); i++) ui.append("#JnLines", LINE_ROW);
            shownLines = sig;
        }
        for (int i = 0; i < lines.size(); i++) {
            String r = "#JnLines[" + i + "] ";
            ui.set(r + "#JlNo.Text", String.valueOf(i + 1));
            // Input values are written only on push or rebuild; other renders leave the text in
            // the field as it is.
            if (push || rebuild) ui.set(r + "#JlIn.Value", lines.get(i));
            ui.set(r + "#JlIn.PlaceholderText", c.t("ihadmin.set.join.line_ph"));
            // Events are rebound for every row on every render, whether or not the rows were
            // rebuilt.
            Bind.input(ev, r + "#JlIn", Bind.action(id(), "in:line:" + i));
            Bind.click(ev, r + "#JlUp", Bind.action(id(), "up:" + i));
            Bind.click(ev, r + "#JlDown", Bind.action(id(), "down:" + i));
            Bind.click(ev, r + "#JlDel", Bind.action(id(), "del:" + i));
        }
        // Add is offered only where rows are shown and fewer than 20 lines exist.
        boolean canAdd = (base || own) && lines.size() < MAX_LINES;
        SetUi.link(ui, ev, "#JnAdd", c.t("ihadmin.set.join.add"),
                canAdd ? Bind.action(id(), "add") : null);

        // The changed marker compares the whole base message and the whole i18n map with the saved
        // config, so an edit in any language marks it, not only the selected one.
        boolean linesChanged = !Objects.equals(m.joinMessage.message, s.joinMessage.message)
                || !Objects.equals(m.joinMessage.i18n, s.joinMessage.i18n);
        // The note passes the line count and MAX_LINES to the text, for example 3 and 20; it stays
        // empty for a language that falls back.
        ui.set("#JnLinesNote.Text", (base || own) ? c.t("ihadmin.set.join.lines_count",
                lines.size(), MAX_LINES) + (linesChanged ? "  " + c.t("ihadmin.set.changed") : "") : "");
        ui.set("#JnCodes.Text", c.t("ihadmin.set.join.codes"));
    }

    private void renderPreview(UICommandBuilder ui, AdminCtx c, InfoHubConfig.MainConfig m, InfoDraft d) {
        section(ui, c, "Preview", "ihadmin.set.join.sec.preview", null, true);
        // The base language reads the draft's lines; any other language asks the working config's
        // linesFor with the server language, so a language that falls back still previews text.
        List<String> lines = "".equals(lang) ? d.joinLines(null) : m.joinMessage.linesFor(lang, c.serverLanguage());
        // A null username shows as "Player" and a null server name as an empty string.
        String player = c.playerRef().getUsername() != null ? c.playerRef().getUsername() : "Player";
        String server = work(c).serverInfo().server.name != null ? work(c).serverInfo().server.name : "";
        // At most ten rows, #JnPv0 to #JnPv9; with 13 lines, 10 are drawn and more is 3.
        for (int i = 0; i < PREVIEW_ROWS; i++) {
            String id = "#JnPv" + i;
            boolean show = i < lines.size();
            ui.set(id + ".Visible", show);
            if (show) ui.set(id + ".TextSpans", MessageFormatter.format(
                    placeholders(lines.get(i), player, server)));
        }
        // Say when there is more than is drawn.
        int more = lines.size() - PREVIEW_ROWS;
        ui.set("#JnPvMore.Visible", more > 0);
        if (more > 0) ui.set("#JnPvMore.Text", c.t("ihadmin.set.join.preview_more", more));
        // The notice shows when the message is off or there are no lines; when the message is off,
        // the off text wins over the empty text.
        boolean off = !m.joinMessage.enabled || lines.isEmpty();
        ui.set("#JnPvOff.Visible", off);
        if (off) ui.set("#JnPvOff.Text", c.t(!m.joinMessage.enabled
                ? "ihadmin.set.join.preview_off" : "ihadmin.set.join.preview_empty"));
        ui.set("#JnPvNote.Text", c.t("ihadmin.set.join.preview_note"));
    }

    private void renderItem(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                            InfoHubConfig.MainConfig m, InfoHubConfig.MainConfig s, boolean push) {
        InfoHubConfig.InfoItemConfig it = m.infoItem;
        InfoHubConfig.InfoItemConfig before = s.infoItem;
        section(ui, c, "Item", "ihadmin.set.join.sec.item", "infoItem", false);
        toggle(ui, ev, c, "#JnItem", "item", it.enabled, before.enabled,
                "ihadmin.set.join.item", "ihadmin.set.join.item_sub");

        Ui.icon(ui, "#JnItemIcon", it.itemId);
        // The hint appears only when the id equals DEFAULT_ITEM; DEFAULT_ITEM is also passed to
        // the field.
        SetUi.field(ui, ev, "#JnItemId", c.t("ihadmin.set.join.item.id"),
                DEFAULT_ITEM.equals(it.itemId) ? c.t("ihadmin.set.join.item.default") : null,
                it.itemId, DEFAULT_ITEM, !Objects.equals(it.itemId, before.itemId),
                issueText(c, "infoItem", "itemId"), push, Bind.action(id(), "in:item"));
        // No pick action where no item picker exists; the typed id still works.
        SetUi.link(ui, ev, "#JnItemPick", c.t("ihadmin.set.join.item.pick"),
                c.hasItemPicker() ? Bind.action(id(), "pick") : null);

        ui.set("#JnSlotLab.Text", c.t("ihadmin.set.join.item.slot"));
        // Nine buttons for indices 0 to 8 with labels 1 to 9; the one equal to hotbarSlot is
        // marked as selected.
        for (int i = 0; i < 9; i++) {
            IhUi.slot(ui, "#JnSlot" + i, String.valueOf(i + 1), it.hotbarSlot == i, 30);
            // Clicks are bound on each slot's #P child; the action carries the index, not the
            // label.
            Bind.click(ev, "#JnSlot" + i + " #P", Bind.action(id(), "slot:" + i));
        }
        // Changed marker for the hotbar slot.
        ui.set("#JnSlotCd.Visible", it.hotbarSlot != before.hotbarSlot);

        toggle(ui, ev, c, "#JnGiveFirst", "givefirst", it.giveOnFirstJoin, before.giveOnFirstJoin,
                "ihadmin.set.join.item.first", "ihadmin.set.join.item.first_sub");
        toggle(ui, ev, c, "#JnGiveEvery", "giveevery", it.giveOnEveryJoin, before.giveOnEveryJoin,
                "ihadmin.set.join.item.every", "ihadmin.set.join.item.every_sub");
        SetUi.num(ui, ev, "#JnItemDelay", c.t("ihadmin.set.join.item.delay"),
                numberText("itemdelay", it.giveDelaySeconds),
                c.t("ihadmin.set.unit.seconds"), it.giveDelaySeconds != before.giveDelaySeconds,
                err(c, "itemdelay", 0, 3600, "infoItem", "giveDelaySeconds"), push, Bind.action(id(), "in:itemdelay"));
    }

    /** Error for the typed number, or the config issue for the field when it parsed. */
    private String err(AdminCtx c, String key, int min, int max, String group, String field) {
        // A typed value that failed to parse reports that error; only when it parsed is the config
        // issue for group and field shown.
        String typed = numberError(c, key, min, max);
        return typed != null ? typed : issueText(c, group, field);
    }

    /** Whether a language carries its own non-empty block of lines. */
    static boolean ownLines(InfoHubConfig.MainConfig m, String lang) {
        // A null map or null language gives false, and an empty list counts as no block of its
        // own.
        if (m.joinMessage.i18n == null || lang == null) return false;
        List<String> l = m.joinMessage.i18n.get(lang);
        return l != null && !l.isEmpty();
    }

    /** Resolves the player and server placeholders of a join line for the preview. */
    static String placeholders(String line, String player, String server) {
        // A null line previews as empty. "Welcome {player} to {server}" with player "Alex" and
        // server "Hub" becomes "Welcome Alex to Hub"; {PLAYER} and SERVERNAME are replaced too.
        if (line == null) return "";
        return line.replace("{player}", player).replace("{PLAYER}", player)
                   .replace("{server}", server).replace("SERVERNAME", server);
    }
}
