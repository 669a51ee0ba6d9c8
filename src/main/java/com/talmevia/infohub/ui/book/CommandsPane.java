/*
 * Renders the Commands page on each call by fetching the command view from the service, repairing
 * the filter and selection state in BookState to match it, then filling the category pills, the
 * command rows and the detail pane in that order. The state it writes back, such as cmdFilter,
 * cmdId, subId, clearParams and cmdPillPage, is shared with whatever handles the bound events. Row
 * lists are rebuilt only when their key list differs from the one last recorded through ctx.rows.
 * Otherwise only the selection markers and the event bindings are refreshed.
 */
package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.infohub.book.CommandView;
import com.talmevia.infohub.book.CommandsView;
import com.talmevia.infohub.book.ParamView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Commands page — category pill filter above a master/detail list: the list
 * carries command rows, the detail pane shows the selected command with its
 * subcommand rows. Picking a subcommand updates the detail pane. The detail
 * shows usage, the parameter fields, and offers "insert into chat" plus — for
 * runnable commands — "run now", whose answer shows on the page.
 */
public final class CommandsPane {

    /**
     * Template appended once per visible command row into LIST, and likewise SUB_UI per subcommand
     * row into SUBS.
     */
    public static final String ROW_UI = "Pages/InfoHub/InfoBookCmdRow.ui";
    public static final String SUB_UI = "Pages/InfoHub/InfoBookSubRow.ui";

    /**
     * Rows appended here are addressed by index as "#CmList[i]", so row i always matches element i
     * of the filtered list.
     */
    private static final String LIST = "#CmList";
    private static final String SUBS = "#CdSubs";
    /** Category pills per row. */
    private static final int PILLS_PER_ROW = 8;
    /** Gap kept between the pill row and the count label. */
    private static final int COUNT_GAP = 12;
    /** Pill name caps for the shared paging bin-pack. */
    private static final int[] NAME_CUTS = {18, 14, 10, 8};
    private static final int DETAIL_HEAD_WIDTH = 544;
    /**
     * Supplies the mutable page state, the service, the player and the row-key cache used to skip
     * rebuilds.
     */
    private final BookContext ctx;

    public CommandsPane(BookContext ctx) {
        this.ctx = ctx;
    }

    /** Pure: visible commands under the category filter; a null view or
     * command list gives an empty list. */
    public static List<CommandView> filtered(CommandsView cv, String filter) {
        // Keeps the service's order. A null filter keeps every command, and the match is an exact,
        // case-sensitive category comparison. For example, the filter "build" over the categories
        // build, admin, build yields two rows.
        List<CommandView> out = new ArrayList<>();
        if (cv == null || cv.commands() == null) {
            return out;
        }
        for (CommandView c : cv.commands()) {
            if (filter != null && !filter.equals(c.category())) {
                continue;
            }
            out.add(c);
        }
        return out;
    }

    /** Pure: find a command (or subcommand) by id within the list. */
    public static CommandView find(List<CommandView> list, String id) {
        if (id == null || list == null) {
            return null;
        }
        for (CommandView c : list) {
            // The id match ignores case and the first match wins, so a duplicate id later in the
            // list is never returned.
            if (id.equalsIgnoreCase(c.id())) {
                return c;
            }
        }
        return null;
    }

    /** Pure: parameter-field value bindings —
     * {@code #CdIn0..4} feed the detail's chat-insert and run bindings. */
    public static Map<String, String> fieldValues(String prefix) {
        Map<String, String> values = new LinkedHashMap<>();
        // Yields one entry per parameter slot. With the prefix "#CdIn", slot 0 maps "@P0" to
        // "#CdIn0.Value". LinkedHashMap keeps the slots in order.
        for (int i = 0; i < BookModel.PARAM_SLOTS; i++) {
            values.put("@P" + i, prefix + i + ".Value");
        }
        return values;
    }

    public void render(UICommandBuilder ui, Binds binds) {
        BookState st = ctx.state();
        // Fetched fresh on every render and dereferenced without a null check.
        CommandsView cv = ctx.service().commands(ctx.player(), ctx.playerRef());
        List<String> cats = cv.categories() != null ? cv.categories() : List.of();
        // A filter naming a category that is no longer offered falls back to showing all commands.
        if (st.cmdFilter != null && !cats.contains(st.cmdFilter)) {
            st.cmdFilter = null;
        }
        List<CommandView> list = filtered(cv, st.cmdFilter);
        // Counts every command regardless of the filter. It drives the subtitle, the wider count
        // width and the choice between the "none" and "empty" texts.
        int total = cv.commands() != null ? cv.commands().size() : 0;
        String countText = BookText.t(list.size() == 1 ? "cmd.count_one" : "cmd.count", list.size());
        // Reserve room for the wider of the filtered and the total count text.
        int countWidth = Math.max(BookModel.textWidth(countText, 11),
                BookModel.textWidth(BookText.t("cmd.count", total), 11));
        pills(ui, binds, cats, countWidth + COUNT_GAP);

        // If the stored id is not in the filtered list, for example after the filter changed, the
        // first row is selected, any subcommand is dropped and the parameter fields are flagged
        // for clearing. An empty list leaves the selection null.
        CommandView sel = find(list, st.cmdId);
        if (sel == null && !list.isEmpty()) {
            sel = list.get(0);
            st.subId = null;
            st.clearParams = true;
        }
        // Written back so that a stale id does not linger in the state.
        st.cmdId = sel != null ? sel.id() : null;
        // A subcommand is looked up only among the selected command's own subs, so a subId left
        // over from another command resolves to null and is cleared.
        CommandView sub = sel != null ? find(sel.subs(), st.subId) : null;
        if (sub == null) {
            st.subId = null;
        }

        rows(ui, binds, list, sel);
        ui.set("#CmCount.Text", countText);
        ui.set("#CmNote.Text", BookText.t("cmd.note"));
        ui.set("#CmEmpty.Visible", list.isEmpty());
        if (list.isEmpty()) {
            // "cmd.none" is used when the service has no commands at all, and "cmd.empty" when
            // commands exist but none are listed.
            ui.set("#CmEmpty.Text", BookText.t(total == 0 ? "cmd.none" : "cmd.empty"));
        }

        detail(ui, binds, sel, sub);
        ctx.subtitle(BookText.t("sub.commands", total));
        // The crumb shows the parent and subcommand path when drilled in, else the slashed command
        // name, else nothing.
        ctx.crumbs(BookText.t("nav.commands"), sub != null ? BookModel.subLine(sel.name(), sub.name())
                : sel != null ? BookModel.slash(sel.name()) : null);
    }

    // ----- category pills ------------------------------------------------

    private void pills(UICommandBuilder ui, Binds binds, List<String> cats, int countWidth) {
        BookState st = ctx.state();
        // With fewer than two categories no category pills are built.
        List<String> names = cats.size() > 1 ? cats : List.of();
        // Index into names, or -1 when showing all or when names is empty.
        int selected = st.cmdFilter == null ? -1 : names.indexOf(st.cmdFilter);
        // The count label takes the right end of the band.
        BookModel.CategoryPages pages = BookModel.categoryPages(BookText.t("cmd.all"), names,
                NAME_CUTS, PILLS_PER_ROW, BookModel.CONTENT_WIDTH - countWidth, BookModel.CONTENT_WIDTH);
        // Jump to the selection's page only when the selection changed, so a
        // page picked by hand survives other renders.
        if (!Objects.equals(st.cmdFilter, st.cmdPillsFor)) {
            st.cmdPillsFor = st.cmdFilter;
            if (selected >= 0) {
                st.cmdPillPage = pages.pageOf(selected);
            }
        }
        // Wraps the stored page into range. With 3 pages, 3 becomes 0 and -1 becomes 2. This needs
        // pages() to be above zero.
        st.cmdPillPage = Math.floorMod(st.cmdPillPage, pages.pages());
        int page = st.cmdPillPage;
        // ids[0] is the "all" pill, ids[1..count] are this page's category pills and ids[1+count]
        // is the page switch. A null entry gets no binding.
        String[] ids = Ui.categoryPills(ui, "#CmP", "#CmRow1", PILLS_PER_ROW, pages, page,
                st.cmdFilter == null, selected);
        if (ids[0] != null) {
            binds.on(ids[0], "cfilter:");
        }
        int first = pages.first(page);
        int count = pages.count(page);
        for (int i = 0; i < count; i++) {
            if (ids[1 + i] != null) {
                // Binds the absolute category index, not its name. On a page starting at 8, the
                // third pill sends "cfilter:10".
                binds.on(ids[1 + i], "cfilter:" + (first + i));
            }
        }
        if (pages.pages() > 1 && ids[1 + count] != null) {
            binds.on(ids[1 + count], "cpage");
        }
    }

    // ----- command list --------------------------------------------------

    private void rows(UICommandBuilder ui, Binds binds, List<CommandView> list, CommandView sel) {
        List<String> keys = new ArrayList<>();
        for (CommandView c : list) {
            // The key covers id, name and category, so a change in any of them forces a rebuild.
            keys.add(c.id() + "|" + c.name() + "|" + c.category());
        }
        if (!ctx.sameRows(LIST, keys)) {
            // All rows are cleared and appended before any are filled, because the indexed
            // selectors need the rows to exist.
            ui.clear(LIST);
            for (int i = 0; i < list.size(); i++) {
                ui.append(LIST, ROW_UI);
            }
            for (int i = 0; i < list.size(); i++) {
                CommandView c = list.get(i);
                String s = LIST + "[" + i + "]";
                ui.set(s + " #CrName.Text", BookModel.slash(c.name()));
                desc(ui, s + " #CrShort", c.shortDesc(), c.descIsKey(), "#938f86ff");
                // Category chip with its name capped.
                Ui.chip(ui, s + " #CrCat", BookModel.truncate(c.category(), 14), "#938f86ff", "#2a3240ff", 17, 17);
            }
            // Recorded only after building, so the next render can reuse these rows.
            ctx.rows(LIST, keys);
        }
        // Runs on every render, even when rows are reused, because the selection and the bindings
        // can change without the row keys changing.
        for (int i = 0; i < list.size(); i++) {
            ui.set(LIST + "[" + i + "] #CrSel.Visible", sel != null && list.get(i).id().equals(sel.id()));
            binds.on(LIST + "[" + i + "] #CrBtn", "cmd:" + list.get(i).id());
        }
    }

    // ----- detail pane ---------------------------------------------------

    private void detail(UICommandBuilder ui, Binds binds, CommandView cmd, CommandView sub) {
        BookState st = ctx.state();
        boolean has = cmd != null;
        ui.set("#CdEmpty.Visible", !has);
        ui.set("#CdScrollBox.Visible", has);
        ui.set("#CdActions.Visible", has);
        if (!has) {
            ui.set("#CdEmpty.Text", BookText.t("cmd.pick"));
            // With no selection, earlier run output is hidden along with the detail.
            ui.set("#CdRun.Visible", false);
            return;
        }

        // Usage, parameters, description and runnability come from the shown entry. Category,
        // aliases and the subcommand list always come from the parent.
        CommandView shown = sub != null ? sub : cmd;
        // Head line: name (selection path when drilled in) fitted beside the chips.
        String cat = BookModel.truncate(cmd.category(), 18);
        String allowed = BookText.t("cmd.allowed");
        // Room left for the name beside both chips. With chip widths of 80 and 70 this gives 532 -
        // 80 - 70 - 6 = 376, and fitWidth shortens the name by its bold width at size 20.
        int nameRoom = 532 - BookModel.chipWidth(cat) - BookModel.chipWidth(allowed) - 6;
        String name = sub != null ? BookModel.subLine(cmd.name(), sub.name()) : BookModel.slash(cmd.name());
        ui.set("#CdName.Text", BookModel.fitWidth(name, nameRoom, s -> BookModel.boldWidth(s, 20)));
        Ui.chip(ui, "#CdCat", cat, "#938f86ff", "#2a3240ff", 17, 7);
        Ui.chip(ui, "#CdAllowed", allowed, "#43c98bff", "#24513cff", 17, 7);

        // Descriptions: subcommand description replaces the parent's.
        boolean ownDesc = shown.desc() != null && !shown.desc().isBlank();
        // The key flag follows whichever description was picked, so a literal parent description
        // stays literal.
        desc(ui, "#CdDesc", ownDesc ? shown.desc() : cmd.desc(),
                ownDesc ? shown.descIsKey() : cmd.descIsKey(), "#c8ccd4ff");

        ui.set("#CdUsageHead.Text", BookText.t("cmd.usage"));
        // With no usage text, the slashed parent name is shown instead.
        String usage = (shown.usage() != null && !shown.usage().isBlank()) ? shown.usage()
                : BookModel.slash(cmd.name());
        ui.set("#CdUsage.Text", usage);

        // Aliases as one dot-joined line.
        List<String> aliases = cmd.aliases() != null ? cmd.aliases() : List.of();
        ui.set("#CdAliasRow.Visible", !aliases.isEmpty());
        if (!aliases.isEmpty()) {
            ui.set("#CdAliasHead.Text", BookText.t("cmd.aliases"));
            List<String> slashed = new ArrayList<>();
            for (String a : aliases) {
                slashed.add(BookModel.slash(a));
            }
            ui.set("#CdAliases.Text", String.join("   ·   ", slashed));
        }

        params(ui, shown.params() != null ? shown.params() : List.of());
        subs(ui, binds, cmd, sub);

        // Run output, tinted by the run's success or failure.
        boolean hasRun = st.runText != null && !st.runText.isBlank();
        ui.set("#CdRun.Visible", hasRun);
        if (hasRun) {
            String[] colors = Ui.statusColors(st.runOk);
            Ui.background(ui, "#CdRunLine", colors[0]);
            Ui.background(ui, "#CdRunFill", colors[1]);
            ui.set("#CdRunText.Style.TextColor", colors[2]);
            ui.set("#CdRunText.Text", st.runText);
            ui.set("#CdRunDotOk.Visible", st.runOk);
            ui.set("#CdRunDotBad.Visible", !st.runOk);
        }

        // True for a parent that has subcommands, cannot run itself and has no subcommand picked.
        // The note then asks the user to pick one. Otherwise it says the command can run, or that
        // it is chat-only.
        boolean needsSub = sub == null && cmd.subs() != null && !cmd.subs().isEmpty() && !cmd.runnable();
        boolean runnable = shown.runnable();
        ui.set("#CdNote.Text", !runnable && needsSub ? BookText.t("cmd.note.subs")
                : runnable ? BookText.t("cmd.note.run") : BookText.t("cmd.note.chat_only"));
        ui.set("#CdChatBtn.Text", BookText.t("cmd.to_chat"));
        ui.set("#CdRunBtn.Visible", runnable);
        ui.set("#CdRunOff.Visible", !runnable);
        ui.set("#CdRunBtn.Text", BookText.t("cmd.run"));
        ui.set("#CdRunOffLabel.Text", BookText.t("cmd.run"));

        Map<String, String> values = fieldValues("#CdIn");
        // The chat button is always bound, and both buttons carry the current values of every
        // parameter field.
        binds.with(CustomUIEventBindingType.Activating, "#CdChatBtn", "cmdchat", values);
        if (runnable) {
            binds.with(CustomUIEventBindingType.Activating, "#CdRunBtn", "cmdrun", values);
            // Validating a shown parameter field also runs the command.
            int count = Math.min(BookModel.PARAM_SLOTS, shown.params() != null ? shown.params().size() : 0);
            for (int i = 0; i < count; i++) {
                binds.with(CustomUIEventBindingType.Validating, "#CdIn" + i, "cmdrun", values);
            }
        }
    }

    // ----- parameters ----------------------------------------------------

    private void params(UICommandBuilder ui, List<ParamView> params) {
        BookState st = ctx.state();
        ui.set("#CdParamsBox.Visible", !params.isEmpty());
        if (!params.isEmpty()) {
            ui.set("#CdParamsHead.Text", BookText.t("cmd.params"));
        }
        // Loops over every slot, not just the used ones, so slots left over from a command with
        // more parameters get hidden.
        for (int i = 0; i < BookModel.PARAM_SLOTS; i++) {
            boolean visible = i < params.size();
            ui.set("#CdPar" + i + ".Visible", visible);
            // Empties every field once after the selection falls back. Resetting the flag at the
            // end lets later renders keep what the user typed.
            if (st.clearParams) {
                ui.set("#CdIn" + i + ".Value", "");
            }
            if (!visible) {
                continue;
            }
            ParamView p = params.get(i);
            ui.set("#CdPar" + i + "Name.Text", BookModel.truncate(p.name(), 20));
            ui.set("#CdPar" + i + "Hint.Text", hint(p));
        }
        st.clearParams = false;
    }

    /**
     * Shows only the required or optional label when there is no hint. Otherwise the label and
     * hint are joined and truncated to 28.
     */
    static String hint(ParamView p) {
        String req = BookText.t(p.required() ? "cmd.required" : "cmd.optional");
        if (p.hint() == null || p.hint().isBlank()) {
            return req;
        }
        return BookModel.truncate(req + " · " + p.hint(), 28);
    }

    // ----- subcommand rows -----------------------------------------------

    private void subs(UICommandBuilder ui, Binds binds, CommandView cmd, CommandView sub) {
        List<CommandView> subs = cmd.subs() != null ? cmd.subs() : List.of();
        ui.set("#CdSubsBox.Visible", !subs.isEmpty());
        if (subs.isEmpty()) {
            // Records an empty key list so a later command with subcommands rebuilds its rows.
            ctx.rows(SUBS, List.of());
            return;
        }
        ui.set("#CdSubsHead.Text", BookText.t("cmd.subs"));
        List<String> keys = new ArrayList<>();
        for (CommandView s : subs) {
            // The parent id is in the key because each row's name includes the parent's name, so
            // equal sub ids under another command must still rebuild.
            keys.add(cmd.id() + "|" + s.id() + "|" + s.name());
        }
        if (!ctx.sameRows(SUBS, keys)) {
            ui.clear(SUBS);
            for (int i = 0; i < subs.size(); i++) {
                ui.append(SUBS, SUB_UI);
            }
            for (int i = 0; i < subs.size(); i++) {
                CommandView s = subs.get(i);
                String id = SUBS + "[" + i + "]";
                ui.set(id + " #SrName.Text", BookModel.subLine(cmd.name(), s.name()));
                // Prefers the short description and falls back to the full one.
                desc(ui, id + " #SrDesc", s.shortDesc() != null && !s.shortDesc().isBlank()
                        ? s.shortDesc() : s.desc(), s.descIsKey(), "#938f86ff");
            }
            ctx.rows(SUBS, keys);
        }
        for (int i = 0; i < subs.size(); i++) {
            CommandView s = subs.get(i);
            // The selection marker compares ids with exact case, whereas find ignores case.
            ui.set(SUBS + "[" + i + "] #SrSel.Visible", sub != null && s.id().equals(sub.id()));
            binds.on(SUBS + "[" + i + "] #SrBtn", "sub:" + s.id());
        }
    }

    // ----- helpers ---------------------------------------------------------

    /** Set a description label: a key without spaces translates, anything
     * else is shown as literal text; blank clears the label. */
    static void desc(UICommandBuilder ui, String id, String text, boolean isKey, String color) {
        // Null or blank text clears the label.
        if (text == null || text.isBlank()) {
            ui.set(id + ".Text", "");
        } else if (isKey && !text.contains(" ")) {
            // Only text flagged as a key and containing no space is translated, after stripping
            // surrounding whitespace. Anything else is shown literally in the given color.
            ui.set(id + ".Text", Message.translation(text.strip()));
        } else {
            Ui.text(ui, id, text, color);
        }
    }
}
