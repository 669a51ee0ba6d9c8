/*
 * Builds the admin tab for editing custom pages and their child items in the working draft. A
 * page's type decides its children: LIST and FAQ_STYLE pages hold PAGE_ENTRY children, GRID pages
 * hold GRID_ITEM children, and TEXT pages hold none. The inherited selection `sel` tells the
 * header buttons which page is in focus, and resolve() turns a text argument into that selection.
 * rows() lists the board, while form() hands each kind to its own builder. Each builder binds
 * fields to the draft object through setter lambdas and marks a field changed by comparing it with
 * the saved copy.
 */
package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.admin.DraftItem;
import com.talmevia.infohub.admin.Ids;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.admin.Kind;
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.Localized;
import com.talmevia.infohub.service.PageMarkup;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.LangChips;
import com.talmevia.infohub.ui.ihadmin.Tone;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Custom pages and their typed children ({@link Kind#PAGE_ENTRY} for list / FAQ-style,
 *  {@link Kind#GRID_ITEM} for grid). Content fields translate per chip. */
public final class PagesTab extends ContentTab {

    static final String ID = "pages";

    @Override public String id() { return ID; }
    /**
     * Counts every entry in the working page list, hidden or not; sub() separately counts only
     * those shown in the hub.
     */
    @Override public String navCount(AdminCtx c) { return String.valueOf(c.draft().working().pages().pages.size()); }
    @Override protected String title(AdminCtx c) { return c.t("ihadmin.pages.title"); }

    @Override protected String sub(AdminCtx c) {
        List<CustomPagesConfig.CustomPage> pages = c.draft().working().pages().pages;
        int listed = 0;
        // A page counts as listed only when it is non-null, has showInHub set and is not hidden,
        // the same rule rows() uses for the "nav" filter.
        for (CustomPagesConfig.CustomPage p : pages) if (p != null && p.showInHub && !p.hidden) listed++;
        return c.t("ihadmin.pages.sub", pages.size(), listed);
    }

    /** Always offers a new page; with a page selected, also the child kind its type takes. */
    @Override protected List<BoardView.HeadBtn> buttons(AdminCtx c) {
        // The verbs "page", "entry" and "grid" must match the strings headButton() checks. A TEXT
        // page, or no page-related selection, yields only the add-page button.
        List<BoardView.HeadBtn> out = new ArrayList<>();
        out.add(new BoardView.HeadBtn("page", c.t("ihadmin.pages.add")));
        CustomPagesConfig.CustomPage p = selectedPage(c);
        if (p != null) {
            CustomPagesConfig.PageType t = type(p);
            if (t == CustomPagesConfig.PageType.LIST || t == CustomPagesConfig.PageType.FAQ_STYLE)
                out.add(new BoardView.HeadBtn("entry", c.t("ihadmin.pages.add_entry")));
            if (t == CustomPagesConfig.PageType.GRID)
                out.add(new BoardView.HeadBtn("grid", c.t("ihadmin.pages.add_grid")));
        }
        return out;
    }

    @Override protected Sel headButton(AdminCtx c, String verb) {
        // New pages take no parent id. The child verbs need a page id from the current selection,
        // or they do nothing and return null.
        if ("page".equals(verb)) return create(c, Kind.PAGE, null);
        String pageId = selectedPageId();
        if (pageId == null) return null;
        // The page type is not checked here; only buttons() limits which child verb appears.
        if ("entry".equals(verb)) return create(c, Kind.PAGE_ENTRY, pageId);
        if ("grid".equals(verb)) return create(c, Kind.GRID_ITEM, pageId);
        return null;
    }

    private String selectedPageId() {
        if (sel == null) return null;
        // A selected page is its own id, and a selected entry or grid item resolves to its parent
        // page. So the child buttons stay available while a child is selected.
        return sel.kind() == Kind.PAGE ? sel.id()
                : (sel.kind() == Kind.PAGE_ENTRY || sel.kind() == Kind.GRID_ITEM) ? Ids.parentOf(sel.kind(), sel.id()) : null;
    }

    private CustomPagesConfig.CustomPage selectedPage(AdminCtx c) {
        String id = selectedPageId();
        // Null when nothing page-related is selected or when the id is no longer found among the
        // draft's pages.
        return id == null ? null : c.draft().find(Kind.PAGE, id, CustomPagesConfig.CustomPage.class);
    }

    static CustomPagesConfig.PageType type(CustomPagesConfig.CustomPage p) {
        // A page with no type is treated as TEXT everywhere in this tab.
        return p.type != null ? p.type : CustomPagesConfig.PageType.TEXT;
    }

    @Override protected List<BoardView.Filter> filters(AdminCtx c) {
        return List.of(
            new BoardView.Filter("all", c.t("ihadmin.content.filter.all")),
            new BoardView.Filter("nav", c.t("ihadmin.pages.filter.nav")),
            new BoardView.Filter("hidden", c.t("ihadmin.pages.filter.hidden")),
            new BoardView.Filter("changed", c.t("ihadmin.content.filter.changed")));
    }

    @Override protected Sel resolve(AdminCtx c, String arg) {
        if (arg == null || arg.isBlank()) return null;
        // The "page:" prefix, as produced by the forms' view() strings, is stripped only when no
        // page has the prefixed string as its literal id. For example, "page:rules" becomes
        // "rules" unless a page is actually named "page:rules".
        String a = arg.startsWith("page:") && c.draft().find(Kind.PAGE, arg) == null ? arg.substring(5) : arg;
        // An id containing '#' is a child id, and its parent is parsed with the PAGE_ENTRY rules.
        // The kind becomes GRID_ITEM only if that parent exists and is a GRID page; otherwise,
        // including a missing parent, it becomes PAGE_ENTRY.
        if (a.contains("#")) {
            String parent = Ids.parentOf(Kind.PAGE_ENTRY, a);
            CustomPagesConfig.CustomPage p = parent != null ? c.draft().find(Kind.PAGE, parent, CustomPagesConfig.CustomPage.class) : null;
            return new Sel(p != null && type(p) == CustomPagesConfig.PageType.GRID ? Kind.GRID_ITEM : Kind.PAGE_ENTRY, a);
        }
        return new Sel(Kind.PAGE, a);
    }

    @Override protected List<Row> rows(AdminCtx c, String filter) {
        InfoDraft d = c.draft();
        List<Row> out = new ArrayList<>();
        // Each page row is followed by its children at depth 1, then by its removed children.
        // Removed pages are appended after all pages.
        for (DraftItem item : d.items(Kind.PAGE, null)) {
            CustomPagesConfig.CustomPage p = item.as(CustomPagesConfig.CustomPage.class);
            if (item.id() == null) continue;
            boolean nav = p.showInHub && !p.hidden;
            Kind childKind = type(p) == CustomPagesConfig.PageType.GRID ? Kind.GRID_ITEM : Kind.PAGE_ENTRY;
            // Text pages have no children.
            List<DraftItem> children = type(p) == CustomPagesConfig.PageType.TEXT ? List.of()
                    : d.items(childKind, item.id());
            // A non-null state marks a changed item. So under "changed" a page is kept when it is
            // unchanged itself but any child has changed.
            boolean childChanged = children.stream().anyMatch(ch -> ch.state() != null);
            boolean keep = switch (filter) {
                case "nav" -> nav;
                case "hidden" -> !nav;
                case "changed" -> item.state() != null || childChanged;
                // Any filter name other than the three handled here keeps every page.
                default -> true;
            };
            if (!keep) continue;
            // A blank or missing command shows the page id alone. Otherwise the subtitle reads "/"
            // plus the Checks.commandName result, a middle dot, and the id.
            String command = p.command == null || p.command.isBlank() ? "" : "/" + Checks.commandName(p.command);
            Row r = Row.item(new Sel(Kind.PAGE, item.id()), 0, or(p.title, item.id()),
                    command.isEmpty() ? item.id() : command + "  \u00b7  " + item.id())
                .chipA(c.t("ihadmin.pages.type." + typeKey(type(p))), "#938f86ff")
                .icon(p.icon).state(item.state()).search(p.content);
            // The hidden chip takes precedence over the not-in-navigation chip, so a page gets at
            // most one of them.
            if (p.hidden) r = r.chipB(c.t("ihadmin.pages.chip.hidden"), "#e0a23cff");
            else if (!p.showInHub) r = r.chipB(c.t("ihadmin.pages.chip.not_nav"), "#938f86ff");
            out.add(r);
            for (DraftItem ch : children) {
                // Only the "changed" filter prunes children. Under "nav" or "hidden", every child
                // of a kept page is listed.
                if ("changed".equals(filter) && ch.state() == null) continue;
                out.add(childRow(c, ch, childKind));
            }
            // Removed children are listed under their page.
            if (type(p) != CustomPagesConfig.PageType.TEXT)
                out.addAll(removedRows(c, childKind, item.id(), 1));
        }
        // Removed pages appear only under "all" and "changed", since they have no nav state to
        // filter on.
        if ("all".equals(filter) || "changed".equals(filter))
            out.addAll(removedRows(c, Kind.PAGE, null, 0));
        return out;
    }

    private static Row childRow(AdminCtx c, DraftItem ch, Kind kind) {
        // Ids.indexOf is zero-based, so n is a 1-based display number: the child at index 2 gets
        // the fallback label for 3. Grid rows carry no search text, while entry rows search their
        // content.
        int n = Ids.indexOf(kind, ch.id()) + 1;
        if (kind == Kind.GRID_ITEM) {
            CustomPagesConfig.GridItem g = ch.as(CustomPagesConfig.GridItem.class);
            return Row.item(new Sel(kind, ch.id()), 1, or(g.label, c.t("ihadmin.pages.grid_n", n)),
                    or(g.actionValue, "")).state(ch.state());
        }
        CustomPagesConfig.ListEntry e = ch.as(CustomPagesConfig.ListEntry.class);
        return Row.item(new Sel(kind, ch.id()), 1, or(e.title, c.t("ihadmin.pages.entry_n", n)),
                or(e.subtitle, "")).state(ch.state()).search(e.content);
    }

    static String typeKey(CustomPagesConfig.PageType t) {
        // Gives the suffix for translation keys such as "ihadmin.pages.type.faq". TEXT and any
        // other value map to "text".
        return switch (t) {
            case LIST -> "list";
            case FAQ_STYLE -> "faq";
            case GRID -> "grid";
            default -> "text";
        };
    }

    @Override protected String deleteText(AdminCtx c, Sel s) {
        if (s.kind() == Kind.PAGE)
            return c.t("ihadmin.pages.del.page", c.draft().label(s.kind(), s.id()));
        // Grid items share the entry wording.
        return c.t("ihadmin.pages.del.entry", c.draft().label(s.kind(), s.id()));
    }

    @Override protected Form form(AdminCtx c, Sel s) {
        // Kinds this tab does not own produce no form.
        return switch (s.kind()) {
            case PAGE -> page(c, s);
            case PAGE_ENTRY -> entry(c, s);
            case GRID_ITEM -> grid(c, s);
            default -> null;
        };
    }

    /** @formatter:off */
    private Form page(AdminCtx c, Sel s) {
        InfoDraft d = c.draft();
        CustomPagesConfig.CustomPage p = d.find(Kind.PAGE, s.id(), CustomPagesConfig.CustomPage.class);
        // A selection whose page no longer exists in the draft shows the removed form instead.
        if (p == null) return removed(c, s);
        // sv is the saved copy. The type, alias and command flags are written to be false, and the
        // restart notice shown for a new command, when it is null.
        CustomPagesConfig.CustomPage sv = (CustomPagesConfig.CustomPage) d.saved(Kind.PAGE, s.id());
        List<DraftItem> pages = d.items(Kind.PAGE, null);
        CustomPagesConfig.PageType type = type(p);
        // The position is counted among all pages, and the view string uses the "page:" form that
        // resolve() accepts.
        Form f = new Form(c.t("ihadmin.pages.kind.page"), or(p.title, s.id())).state(d.state(Kind.PAGE, s.id()))
            .id(c.t("ihadmin.content.id_line", s.id()))
            .right(c.t("ihadmin.pages.type." + typeKey(type)))
            .position(position(pages, s.id()), pages.size()).duplicate(true).delete(true).rename(true)
            .view("page:" + s.id());

        f.add(Field.section(c.t("ihadmin.pages.sec.content")));
        // The text helper gets getters and setters for both the base value and the page's i18n
        // map, plus the saved values of each for comparison.
        f.add(Field.text("title", c.t("ihadmin.pages.f.title"), text("title", () -> p.title, v -> p.title = v,
                () -> p.i18n, m -> p.i18n = m, sv != null ? sv.title : null, sv != null ? sv.i18n : null)).max(80)
                .placeholder(c.t("ihadmin.pages.ph.title")).changed(changed(sv, p.title, sv != null ? sv.title : null)));
        List<Field.Opt> types = new ArrayList<>();
        for (CustomPagesConfig.PageType t : CustomPagesConfig.PageType.values())
            types.add(new Field.Opt(t.name(), c.t("ihadmin.pages.type." + typeKey(t))));
        // The options are keyed by PageType.name(), so valueOf on the chosen key always maps back
        // to a constant.
        f.add(Field.pills("type", c.t("ihadmin.pages.f.type"), types, type.name(), v -> p.type = CustomPagesConfig.PageType.valueOf(v))
                .hint(c.t("ihadmin.pages.f.type_hint")).changed(sv != null && type(sv) != type));
        // Only TEXT pages edit and preview a body. Other types instead show a child count and an
        // add-child button.
        f.add(Field.text("content", c.t("ihadmin.pages.f.content"), text("content", () -> p.content, v -> p.content = v,
                () -> p.i18n, m -> p.i18n = m, sv != null ? sv.content : null, sv != null ? sv.i18n : null)).area(150).max(8000)
                .placeholder(c.t("ihadmin.pages.ph.content")).hint(c.t("ihadmin.pages.f.content_hint"))
                .visible(type == CustomPagesConfig.PageType.TEXT).changed(changed(sv, p.content, sv != null ? sv.content : null)));
        f.add(Field.preview(c.t("ihadmin.pages.f.preview"), PageMarkup.textBlocks(previewText(c, p))).markNew()
                .hint(c.t("ihadmin.pages.f.preview_hint")).visible(type == CustomPagesConfig.PageType.TEXT));
        // For a non-TEXT page, list is false only on GRID, so the grid note and button appear only
        // there. A null child list counts as 0.
        boolean list = type == CustomPagesConfig.PageType.LIST || type == CustomPagesConfig.PageType.FAQ_STYLE;
        int entries = p.entries != null ? p.entries.size() : 0;
        int items = p.gridItems != null ? p.gridItems.size() : 0;
        f.add(Field.note("entries", Tone.INFO, list
                ? c.t("ihadmin.pages.msg.entries", entries) : c.t("ihadmin.pages.msg.grid", items))
                .visible(type != CustomPagesConfig.PageType.TEXT));
        f.add(Field.buttons("add", List.of(list
                ? new Field.Btn("entry", c.t("ihadmin.pages.add_entry"), () -> create(c, Kind.PAGE_ENTRY, s.id()))
                : new Field.Btn("grid", c.t("ihadmin.pages.add_grid"), () -> create(c, Kind.GRID_ITEM, s.id()))))
                .visible(type != CustomPagesConfig.PageType.TEXT));

        f.add(Field.section(c.t("ihadmin.pages.sec.command")));
        // Both command values are normalised through Checks.commandName before comparing, so
        // differences that normalise away are not flagged.
        boolean cmdChanged = sv != null && !Checks.same(Checks.commandName(p.command), Checks.commandName(sv.command));
        Field cmd = Field.input("command", c.t("ihadmin.pages.f.command"), p.command, plain(v -> p.command = v))
                .placeholder(c.t("ihadmin.pages.ph.command")).max(32).hint(c.t("ihadmin.pages.f.command_hint"))
                .changed(cmdChanged);
        // An invalid name shows an error and suppresses the restart notice. The restart notice
        // also appears for a new page that already has a command.
        if (p.command != null && !p.command.isBlank() && !Checks.validCommandName(p.command))
            cmd.msg(c.t("ihadmin.pages.msg.command_bad"), Tone.BAD);
        else if (cmdChanged || sv == null && p.command != null && !p.command.isBlank())
            cmd.msg(c.t("ihadmin.content.msg.restart"), Tone.INFO);
        f.add(cmd);
        List<String> aliases = Checks.cleanList(p.commandAliases);
        // The cleaned lists are compared through their string forms, so reordering aliases counts
        // as a change.
        boolean aliasChanged = sv != null && !String.valueOf(Checks.cleanList(sv.commandAliases)).equals(String.valueOf(Checks.cleanList(aliases)));
        // Both callbacks start from a copy of the cleaned list captured when the form was built.
        // An out-of-range index is ignored on removal.
        Field al = Field.chips("commandAliases", c.t("ihadmin.pages.f.aliases"), aliases, i -> {
            List<String> next = new ArrayList<>(aliases); if (i >= 0 && i < next.size()) next.remove((int) i); p.commandAliases = next;
        }, v -> {
            List<String> next = new ArrayList<>(aliases);
            // Comma-separated input is split and each part is normalised through commandName.
            // Parts that yield null are dropped, and the rest are lowercased with Locale.ROOT and
            // cleaned again.
            for (String part : v.split(",")) { String name = Checks.commandName(part); if (name != null) next.add(name.toLowerCase(Locale.ROOT)); }
            p.commandAliases = Checks.cleanList(next);
        }).placeholder(c.t("ihadmin.pages.ph.alias")).changed(aliasChanged);
        if (aliasChanged) al.msg(c.t("ihadmin.content.msg.restart"), Tone.INFO);
        f.add(al);

        f.add(Field.section(c.t("ihadmin.pages.sec.visibility")));
        f.add(Field.input("permission", c.t("ihadmin.content.f.permission"), p.permission, plain(v -> p.permission = v))
            .placeholder(c.t("ihadmin.content.ph.permission")).max(80)
            .changed(changed(sv, p.permission, sv != null ? sv.permission : null)));
        // Each toggle flips the page's current value rather than setting a value passed in.
        f.add(Field.toggle("showInHub", c.t("ihadmin.pages.f.nav"), c.t("ihadmin.pages.f.nav_sub"),
            p.showInHub, () -> p.showInHub = !p.showInHub).changed(changed(sv, p.showInHub, sv != null && sv.showInHub)));
        f.add(Field.toggle("hidden", c.t("ihadmin.pages.f.hidden"), c.t("ihadmin.pages.f.hidden_sub"),
            p.hidden, () -> p.hidden = !p.hidden).changed(changed(sv, p.hidden, sv != null && sv.hidden)));
        return f;
    }
    /** @formatter:on */

    /** The page body shown in the preview. In the draft language it is the text itself. In
     *  another language it is that language's own translation where one exists, otherwise
     *  the localized fallback of the text. */
    private String previewText(AdminCtx c, CustomPagesConfig.CustomPage p) {
        String lang = langs.selected("content");
        if ("".equals(lang)) return p.content;
        String own = LangChips.translation(p.i18n, "content", lang);
        // A null body is passed as an empty fallback, and the server language is supplied to
        // Localized.text alongside the chosen language.
        return own != null ? own : Localized.text(p.i18n, "content", p.content == null ? "" : p.content, lang, c.serverLanguage());
    }

    /** @formatter:off */
    private Form entry(AdminCtx c, Sel s) {
        InfoDraft d = c.draft();
        CustomPagesConfig.ListEntry e = d.find(Kind.PAGE_ENTRY, s.id(), CustomPagesConfig.ListEntry.class);
        if (e == null) return removed(c, s);
        CustomPagesConfig.ListEntry sv = (CustomPagesConfig.ListEntry) d.saved(Kind.PAGE_ENTRY, s.id());
        String pageId = Ids.parentOf(Kind.PAGE_ENTRY, s.id());
        CustomPagesConfig.CustomPage page = d.find(Kind.PAGE, pageId, CustomPagesConfig.CustomPage.class);
        // Q&A wording is used only when the parent page exists and is FAQ_STYLE. A missing parent
        // falls back to plain entry labels.
        boolean qa = page != null && type(page) == CustomPagesConfig.PageType.FAQ_STYLE;
        List<DraftItem> siblings = d.items(Kind.PAGE_ENTRY, pageId);
        // Same 1-based numbering as childRow(), so the form header and the board row show the same
        // number.
        int n = Ids.indexOf(Kind.PAGE_ENTRY, s.id()) + 1;
        Form f = new Form(c.t(qa ? "ihadmin.pages.kind.qa" : "ihadmin.pages.kind.entry"), or(e.title, c.t("ihadmin.pages.entry_n", n)))
            .state(d.state(Kind.PAGE_ENTRY, s.id()))
            .id(c.t("ihadmin.pages.entry_line", d.label(Kind.PAGE, pageId), n))
            .right(c.t("ihadmin.pages." + (qa ? "type.faq" : "type.list")))
            .position(position(siblings, s.id()), siblings.size()).duplicate(true).delete(true)
            .view("page:" + pageId);
        f.add(Field.section(c.t("ihadmin.pages.sec.entry")));
        f.add(Field.text("title", c.t(qa ? "ihadmin.pages.f.question" : "ihadmin.pages.f.entry_title"),
            text("title", () -> e.title, v -> e.title = v, () -> e.i18n, m -> e.i18n = m, sv != null ? sv.title : null, sv != null ? sv.i18n : null))
            .max(120).changed(changed(sv, e.title, sv != null ? sv.title : null)));
        f.add(Field.text("subtitle", c.t("ihadmin.pages.f.subtitle"),
            text("subtitle", () -> e.subtitle, v -> e.subtitle = v, () -> e.i18n, m -> e.i18n = m, sv != null ? sv.subtitle : null, sv != null ? sv.i18n : null))
            .max(80).placeholder(c.t("ihadmin.pages.ph.subtitle")).changed(changed(sv, e.subtitle, sv != null ? sv.subtitle : null)));
        f.add(Field.text("content", c.t(qa ? "ihadmin.pages.f.answer" : "ihadmin.pages.f.entry_text"),
            text("content", () -> e.content, v -> e.content = v, () -> e.i18n, m -> e.i18n = m, sv != null ? sv.content : null, sv != null ? sv.i18n : null))
            .area(120).max(4000).hint(c.t("ihadmin.content.markup_hint")).changed(changed(sv, e.content, sv != null ? sv.content : null)));
        List<String> tags = Checks.cleanList(e.tags);
        f.add(Field.chips("tags", c.t("ihadmin.pages.f.tags"), tags, i -> {
            // Removing the last tag stores null rather than an empty list.
            List<String> next = new ArrayList<>(tags); if (i >= 0 && i < next.size()) next.remove((int) i); e.tags = next.isEmpty() ? null : next;
        }, v -> {
            // Typed tags are split on commas, lowercased and cleaned together with the existing
            // tags. An empty result is stored as null.
            List<String> next = new ArrayList<>(tags); for (String part : v.split(",")) next.add(part.toLowerCase(Locale.ROOT));
            List<String> clean = Checks.cleanList(next); e.tags = clean.isEmpty() ? null : clean;
        }).placeholder(c.t("ihadmin.faq.ph.tag")).hint(c.t("ihadmin.pages.f.tags_hint"))
         .changed(sv != null && !String.valueOf(sv.tags).equals(String.valueOf(e.tags))));
        return f;
    }

    private Form grid(AdminCtx c, Sel s) {
        InfoDraft d = c.draft();
        CustomPagesConfig.GridItem g = d.find(Kind.GRID_ITEM, s.id(), CustomPagesConfig.GridItem.class);
        if (g == null) return removed(c, s);
        CustomPagesConfig.GridItem sv = (CustomPagesConfig.GridItem) d.saved(Kind.GRID_ITEM, s.id());
        String pageId = Ids.parentOf(Kind.GRID_ITEM, s.id());
        // Siblings are the grid items under the same parent page, and they give the position shown
        // in the header.
        List<DraftItem> siblings = d.items(Kind.GRID_ITEM, pageId);
        int n = Ids.indexOf(Kind.GRID_ITEM, s.id()) + 1;
        // Normalised to one of command / url / page.
        String action = gridAction(g.action);
        Form f = new Form(c.t("ihadmin.pages.kind.grid"), or(g.label, c.t("ihadmin.pages.grid_n", n)))
            .state(d.state(Kind.GRID_ITEM, s.id()))
            .id(c.t("ihadmin.pages.entry_line", d.label(Kind.PAGE, pageId), n))
            .right(c.t("ihadmin.pages.type.grid"))
            .position(position(siblings, s.id()), siblings.size()).duplicate(true).delete(true)
            .view("page:" + pageId);
        f.add(Field.section(c.t("ihadmin.pages.sec.grid")));
        f.add(Field.text("label", c.t("ihadmin.pages.f.grid_label"),
            text("label", () -> g.label, v -> g.label = v, () -> g.i18n, m -> g.i18n = m, sv != null ? sv.label : null, sv != null ? sv.i18n : null))
            .max(80).changed(changed(sv, g.label, sv != null ? sv.label : null)));
        f.add(Field.pills("action", c.t("ihadmin.pages.f.grid_action"), List.of(
                new Field.Opt("command", c.t("ihadmin.pages.grid.command")),
                new Field.Opt("url", c.t("ihadmin.pages.grid.url")),
                new Field.Opt("page", c.t("ihadmin.pages.grid.page"))),
            action, v -> g.action = v).changed(changed(sv, g.action, sv != null ? sv.action : null)));
        Field value = Field.input("actionValue", c.t("ihadmin.pages.f.grid_value"), g.actionValue, plain(v -> g.actionValue = v))
            .placeholder(c.t("ihadmin.pages.ph.grid_" + action)).max(200)
            .changed(changed(sv, g.actionValue, sv != null ? sv.actionValue : null));
        if ("page".equals(action)) {
            // For page actions, the side button opens a picker over the draft's pages. Picking
            // writes the chosen value and clearing sets actionValue to null.
            Field pick = Field.pick("actionValue", "", "", null,
                () -> PickSources.pages(c, c.t("ihadmin.pages.pick.page"), g.actionValue), v -> g.actionValue = v, () -> g.actionValue = null);
            value.side(c.t("ihadmin.content.pick.choose"), () -> openPicker(c, pick));
        }
        // A non-blank URL that fails Checks.url gets a warning. Otherwise the muted hint is added
        // only if the field has no message yet.
        if ("url".equals(action) && g.actionValue != null && !g.actionValue.isBlank() && !Checks.url(g.actionValue))
            value.msg(c.t("ihadmin.content.msg.url_bad"), Tone.WARN);
        else value.msgIfNone(c.t("ihadmin.pages.msg.grid_shown"), Tone.MUTED);
        f.add(value);
        return f;
    }
    /** @formatter:on */

    private static String gridAction(String action) {
        // Null defaults to "command". The rest is trimmed and lowercased, and anything starting
        // with "page", such as "Pages ", becomes "page". Only an exact "url" becomes "url"; every
        // other value, like "link", becomes "command".
        if (action == null) return "command";
        String a = action.trim().toLowerCase(Locale.ROOT);
        if (a.startsWith("page")) return "page";
        if ("url".equals(a)) return "url";
        return "command";
    }
}
