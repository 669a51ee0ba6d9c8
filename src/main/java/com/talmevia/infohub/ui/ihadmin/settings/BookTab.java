/*
 * Provides the admin settings tab for the InfoHub book. It edits the working draft of the main
 * config and draws four sub-pages: sections, book display/command/banner, search, and links. `act`
 * turns bound UI action strings into edits on the draft and reports each edit through `edited`.
 * `render` picks a page from `sub` and compares the working config `m` with the saved config `s`,
 * so each field can show a changed marker or a restart chip. `mount` must run before rendering: it
 * resets the link-row cache and takes the banner-folder snapshot that `renderBook` reads. `leave`
 * clears the language-chip state.
 */
package com.talmevia.infohub.ui.ihadmin.settings;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Bind;
import com.talmevia.infohub.ui.ihadmin.LangChips;
import com.talmevia.infohub.ui.ihadmin.SetUi;

import java.nio.file.Files;
import java.util.List;

/**
 * InfoHub Book settings: sections (per-section toggle, permission, command, aliases) ·
 * hub title & category-description toggle · book command · banner ·
 * global search + SearchIn filter · book links.
 */
public final class BookTab extends SettingsTab {

    /**
     * `document()` returns this layout, and `renderLinks` appends `LINK_ROW` once for each book
     * link.
     */
    static final String DOC = "Pages/InfoHub/Admin/IhBook.ui";
    static final String LINK_ROW = "Pages/InfoHub/Admin/IhBookLink.ui";

    /**
     * These focus keys are passed to `section(...)` when rendering, and `subOf` matches `SECTIONS`
     * to choose the page.
     */
    static final String SECTIONS = "sections";
    static final String LINKS = "links";
    /** Keys of {@code MainConfig.sections}. */
    static final List<String> SECTION_KEYS =
            List.of("news", "rules", "faq", "commands", "team", "serverinfo");
    /**
     * The list order sets the `#BkIn<i>` row index in `renderSearch`. Each entry needs a case in
     * both `searchIn` and the `tg:in:` switch in `act`, or it renders as off and its toggle is
     * rejected.
     */
    static final List<String> SEARCH_IN =
            List.of("news", "rules", "faq", "commands", "pages", "team");

    /**
     * The order of these keys matches the page indices 0 to 3 used by `render` and `subOf`.
     */
    private static final List<String> SUBS = List.of(
            "ihadmin.set.book.sub.sections", "ihadmin.set.book.sub.book",
            "ihadmin.set.book.sub.search", "ihadmin.set.book.sub.links");

    /**
     * Sets both how many banner rows `renderBook` fills and how many files `bannerFiles` keeps.
     */
    private static final int BANNER_ROWS = 6;
    /** Banner file names listed in the banner hint. */
    private static final List<String> BANNER_NAMES =
            List.of("ServerBanner.png", "server_banner.png", "banner.png", "Banner.png");

    private final LangChips langs = new LangChips();
    /**
     * A value of -1 never equals a list size, so the first `renderLinks` after `mount` always
     * rebuilds the rows.
     */
    private int shownLinks = -1;
    /**
     * Holds `[name, size]` pairs, and stays empty until `mount` scans the folder.
     */
    private List<String[]> bannerFiles = List.of();

    @Override public String id() { return "book"; }

    @Override protected String prefix() { return "Bk"; }

    @Override protected String document() { return DOC; }

    @Override protected List<String> subs() { return SUBS; }

    /**
     * Maps a focus key to a page index. For example, "faq" gives 0 because it is a section key,
     * "banner" gives 1, and "links" falls through to 3.
     */
    @Override protected int subOf(String key) {
        return switch (key) {
            case SECTIONS -> 0;
            case "banner", "command", "display" -> 1;
            case "search" -> 2;
            default -> SECTION_KEYS.contains(key) ? 0 : 3;
        };
    }

    /**
     * Counts enabled sections in the working draft, using the `enabled` default for absent ones.
     * With no sections map at all, only news counts, which gives "1/6".
     */
    @Override public String navCount(AdminCtx c) {
        var m = c.draft().working().main();
        int on = 0;
        for (String key : SECTION_KEYS) {
            if (enabled(section(m, key), key)) on++;
        }
        return on + "/" + SECTION_KEYS.size();
    }

    @Override public void mount(UICommandBuilder ui, AdminCtx c) {
        super.mount(ui, c);
        // The link rows may have been cleared since the last visit, so the cache is reset to force
        // a rebuild.
        shownLinks = -1;
        // Scans the folder once per mount. Files added afterwards appear only after the tab is
        // mounted again.
        bannerFiles = bannerFiles(c.plugin());
    }

    @Override public void leave(AdminCtx c) {
        super.leave(c);
        // Drops the per-field language selection, so the tab reopens on base values.
        langs.clear();
    }

    // ---- input ----

    @Override protected boolean act(String action, String value, AdminCtx c) {
        // Returns true when the action was handled and false for anything unknown. The checks run
        // in order: language chips, then prefixed actions, then exact names.
        var m = work(c).main();

        // Chip actions are offered to `langs` first. A non-null result means the action was
        // consumed, and a drop chip also removes that field's translations.
        var chip = langs.handle(action);
        if (chip != null) {
            if (chip.drop()) dropTranslations(c, m, chip.key());
            return true;
        }

        if (action.startsWith("tg:s:")) {
            // `substring(5)` strips "tg:s:". An absent section is created in its default state and
            // then flipped, so a missing "rules" becomes enabled.
            var key = action.substring(5);
            if (!SECTION_KEYS.contains(key)) return false;
            var s = sectionForEdit(m, key);
            s.enabled = !s.enabled;
            edited(c);
            return true;
        }

        // The prefix also matches "in:smin". `sectionInput` finds no second colon in "smin" and
        // returns false, so the action falls through to the exact-name switch below.
        if (action.startsWith("in:s") && sectionInput(action, value, c, m)) return true;

        if (action.startsWith("tg:in:")) {
            // `substring(6)` strips "tg:in:", leaving the search-in flag name.
            var f = action.substring(6);
            var in = m.globalSearch.searchIn;
            switch (f) {
                case "news" -> in.news = !in.news;
                case "rules" -> in.rules = !in.rules;
                case "faq" -> in.faq = !in.faq;
                case "commands" -> in.commands = !in.commands;
                case "pages" -> in.pages = !in.pages;
                case "team" -> in.team = !in.team;
                default -> { return false; }
            }
            edited(c);
            return true;
        }

        if (action.startsWith("tg:link:")) {
            // `link` returns null for an index outside the list, so a stale row index is rejected
            // rather than throwing.
            var link = link(m, parse(action.substring(8)));
            if (link == null) return false;
            link.enabled = !link.enabled;
            edited(c);
            return true;
        }

        if (action.startsWith("in:link:")) {
            int idx = parse(action.substring(8));
            var link = link(m, idx);
            if (link == null) return false;
            // `LangChips` decides, for the field's current language, whether to use the base-label
            // setter or the translation-map setter.
            langs.apply(linkField(c, idx), value, t -> link.label = t, map -> link.i18n = map);
            edited(c);
            return true;
        }

        switch (action) {
            case "in:hub" -> {
                langs.apply(hubField(c), value, t -> m.display.hubTitle = t, map -> m.display.i18n = map);
                edited(c);
            }
            case "tg:desc" -> {
                m.display.showSectionDescriptions = !m.display.showSectionDescriptions;
                edited(c);
            }
            case "in:cmdname" -> {
                // Stores the bare lowercase first word, so "/KsInfo extra" is saved as "ksinfo".
                m.command.name = commandName(value);
                edited(c);
            }
            case "in:cmdalias" -> {
                // Each part is normalised with `commandName`, and empty results and duplicates are
                // dropped.
                m.command.aliases = commandList(value);
                edited(c);
            }
            case "in:cmddesc" -> {
                // A cleared field is stored as an empty string, never null.
                m.command.description = value == null ? "" : value;
                edited(c);
            }
            case "tg:banner" -> {
                m.banner.enabled = !m.banner.enabled;
                edited(c);
            }
            case "tg:search" -> {
                m.globalSearch.enabled = !m.globalSearch.enabled;
                edited(c);
            }
            // The bounds 1–50 here and 1–500 below must match the ones `renderSearch` passes to
            // `err`, so the error shown and the range accepted stay in step.
            case "in:smin" -> number(c, "smin", value, 1, 50, "search",
                    "minQueryLength", "ihadmin.set.book.search.min",
                    v -> m.globalSearch.minQueryLength = v);
            case "in:smax" -> number(c, "smax", value, 1, 500, "search",
                    "maxResults", "ihadmin.set.book.search.max",
                    v -> m.globalSearch.maxResults = v);
            default -> { return false; }
        }
        return true;
    }

    /** {@code in:<what>:<key>} + value: a section's permission / command word / extra aliases. */
    private boolean sectionInput(String action, String value, AdminCtx c, InfoHubConfig.MainConfig m) {
        // Strips "in:", so "in:scmd:faq" splits into what = "scmd" and key = "faq".
        var rest = action.substring(3);
        int colon = rest.indexOf(':');
        if (colon < 0) return false;
        var what = rest.substring(0, colon);
        var key = rest.substring(colon + 1);
        if (!SECTION_KEYS.contains(key)) return false;

        // This creates a missing section, which requires `m.sections` to be non-null.
        var s = sectionForEdit(m, key);
        switch (what) {
            // A blank permission clears it to null; otherwise it is stored trimmed.
            case "sperm" -> s.permission = blankToNull(value);
            // stored as the bare command word
            case "scmd" -> s.command = blankToNull(commandName(value));
            case "salias" -> {
                var list = commandList(value);
                // An empty alias list is stored as null rather than an empty list.
                s.commandAliases = list.isEmpty() ? null : list;
            }
            default -> { return false; }
        }
        edited(c);
        return true;
    }

    /** Remove the translations of one localisable field. */
    private void dropTranslations(AdminCtx c, InfoHubConfig.MainConfig m, String key) {
        // The key is the `Field` id built by `hubField` ("hub") or `linkField` ("link<i>"), so
        // "link3" addresses link index 3.
        if ("hub".equals(key)) {
            m.display.i18n = LangChips.withoutField(m.display.i18n, "hubTitle");
        } else if (key.startsWith("link")) {
            var link = link(m, parse(key.substring(4)));
            if (link != null) link.i18n = LangChips.withoutField(link.i18n, "label");
        }
        edited(c);
    }

    // ---- render ----

    @Override public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        var m = work(c).main();
        // `m` is the working draft and `s` is the saved config. Every changed marker below
        // compares these two.
        var s = saved(c).main();
        head(ui, ev, c);
        // Any `sub` value other than 0, 1 or 2 renders the links page.
        switch (sub) {
            case 0 -> renderSections(ui, ev, c, m, s, push);
            case 1 -> renderBook(ui, ev, c, m, s, push);
            case 2 -> renderSearch(ui, ev, c, m, s, push);
            default -> renderLinks(ui, ev, c, m, s, push);
        }
    }

    private void renderSections(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
            InfoHubConfig.MainConfig m, InfoHubConfig.MainConfig s, boolean push) {
        section(ui, c, "Sections", "ihadmin.set.book.sec.sections", SECTIONS, false);
        for (int i = 0; i < SECTION_KEYS.size(); i++) {
            var key = SECTION_KEYS.get(i);
            // Row ids `#BkS0` to `#BkS5` follow the order of `SECTION_KEYS`.
            var p = "#BkS" + i;
            var now = section(m, key);
            var was = section(s, key);
            boolean on = enabled(now, key);
            boolean wasOn = enabled(was, key);

            ui.set(p + "On.Visible", on);
            ui.set(p + "Off.Visible", !on);
            ui.set(p + "Name.Text", c.t("ihadmin.set.book.section." + key));
            // The focus colour takes priority over the on/off colours.
            ui.set(p + "Name.Style.TextColor", key.equals(focus) ? "#e9d3a0ff"
                    : on ? "#eef0f4ff" : "#938f86ff");

            var perm = now != null ? now.permission : null;
            var cmd = now != null ? now.command : null;
            var aliases = now != null ? now.commandAliases : null;
            // `nz` and `csv` normalise values before comparing, so null and "" count as unchanged.
            // The `Cd` marker shows if the enabled state or any of the three text fields differs
            // from the saved config.
            boolean permWas = changed(nz(perm), nz(was != null ? was.permission : null));
            boolean cmdWas = changed(nz(cmd), nz(was != null ? was.command : null));
            boolean aliasWas = changed(csv(aliases), csv(was != null ? was.commandAliases : null));
            ui.set(p + "Cd.Visible", on != wasOn || permWas || cmdWas || aliasWas);
            // a command change needs a restart; so does a visibility flip when a command is set
            boolean restart = cmdWas || aliasWas || (on != wasOn && !nz(cmd).isEmpty());
            SetUi.chip(ui, p + "Restart", restart ? c.t("ihadmin.chip.restart") : "", "#e0a23cff", "#6a4e1cff");

            Bind.click(ev, p + "Tg", Bind.action(id(), "tg:s:" + key));
            SetUi.field(ui, ev, p + "Perm", c.t("ihadmin.set.book.section.perm"),
                    c.t("ihadmin.set.book.section.perm_note"), perm, c.t("ihadmin.set.book.section.perm_ph"),
                    permWas, issueText(c, key, "permission"), push, Bind.action(id(), "in:sperm:" + key));
            // The command is shown with a leading "/", which "in:scmd" strips again on input.
            SetUi.field(ui, ev, p + "Cmd", c.t("ihadmin.set.book.section.cmd"), null,
                    cmd != null ? "/" + cmd : "", c.t("ihadmin.set.book.section.cmd_ph"),
                    cmdWas, issueText(c, key, "command"), push, Bind.action(id(), "in:scmd:" + key));
            SetUi.field(ui, ev, p + "Alias", c.t("ihadmin.set.book.section.alias"), null,
                    csv(aliases), c.t("ihadmin.set.book.section.alias_ph"),
                    aliasWas, issueText(c, key, "commandAliases"), push, Bind.action(id(), "in:salias:" + key));
        }
        ui.set("#BkSecNote.Text", c.t("ihadmin.set.book.sections.note"));
    }

    private void renderBook(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
            InfoHubConfig.MainConfig m, InfoHubConfig.MainConfig s, boolean push) {
        // ---- Display ----
        section(ui, c, "Display", "ihadmin.set.book.sec.display", "display", false);
        {
            var f = hubField(c);
            // The view carries the currently selected language's value, placeholder, and whether
            // it is the base value.
            var v = langs.view(c, f, c.t("ihadmin.set.book.hub_ph"));
            // The title counts as changed if either the base title or any translation differs.
            boolean was = changed(nz(m.display.hubTitle), nz(s.display.hubTitle))
                    || changed(m.display.i18n, s.display.i18n);
            SetUi.field(ui, ev, "#BkHub", c.t("ihadmin.set.book.hub"),
                    v.base() ? null : c.languageName(v.lang()), v.value(), v.placeholder(),
                    was, issueText(c, "display", "hubTitle"), push, Bind.action(id(), "in:hub"));
            langs.render(ui, ev, c, "#BkHubLang", id(), f);
            ui.set("#BkHubHint.Text", v.base() ? c.t("ihadmin.set.book.hub_hint") : LangChips.hint(c, v));
        }
        toggle(ui, ev, c, "#BkDescTg", "desc", m.display.showSectionDescriptions,
                s.display.showSectionDescriptions, "ihadmin.set.book.catdesc", "ihadmin.set.book.catdesc_sub");

        // ---- Command ----
        section(ui, c, "Command", "ihadmin.set.book.sec.command", "command", false);
        {
            boolean nameWas = changed(nz(m.command.name), nz(s.command.name));
            boolean aliasWas = changed(csv(m.command.aliases), csv(s.command.aliases));
            boolean descWas = changed(nz(m.command.description), nz(s.command.description));
            // When the name has changed, the restart chip text goes in the note slot. Otherwise
            // the note is null.
            SetUi.field(ui, ev, "#BkCmdName", c.t("ihadmin.set.book.cmd.name"),
                    nameWas ? c.t("ihadmin.chip.restart") : null, "/" + nz(m.command.name), "/ksinfo",
                    nameWas, issueText(c, "command", "name"), push, Bind.action(id(), "in:cmdname"));
            SetUi.field(ui, ev, "#BkCmdAlias", c.t("ihadmin.set.book.cmd.alias"),
                    aliasWas ? c.t("ihadmin.chip.restart") : null, csv(m.command.aliases),
                    c.t("ihadmin.set.book.section.alias_ph"), aliasWas,
                    issueText(c, "command", "aliases"), push, Bind.action(id(), "in:cmdalias"));
            SetUi.field(ui, ev, "#BkCmdDesc", c.t("ihadmin.set.book.cmd.desc"),
                    descWas ? c.t("ihadmin.chip.restart") : null, m.command.description,
                    c.t("ihadmin.set.book.cmd.desc_ph"), descWas,
                    issueText(c, "command", "description"), push, Bind.action(id(), "in:cmddesc"));
            ui.set("#BkCmdNote.Text", c.t("ihadmin.set.book.cmd.note"));
        }

        // ---- Banner ----
        section(ui, c, "Banner", "ihadmin.set.book.sec.banner", "banner", true);
        toggle(ui, ev, c, "#BkBannerTg", "banner", m.banner.enabled, s.banner.enabled,
                "ihadmin.set.book.banner", "ihadmin.set.book.banner_sub");

        ui.set("#BkBannerActLab.Text", c.t("ihadmin.set.book.banner.active"));
        // With no banner service, `active` is null and the default label is shown.
        var active = c.plugin().getBannerService() != null
                ? c.plugin().getBannerService().getActiveFileName() : null;
        ui.set("#BkBannerAct.Text", active != null ? active : c.t("ihadmin.set.book.banner.default"));

        ui.set("#BkBannerFilesLab.Text", c.t("ihadmin.set.book.banner.files", bannerFiles.size()));
        // Rows past the number of files are hidden. The `On` marker appears on the row whose file
        // name equals the active file.
        for (int i = 0; i < BANNER_ROWS; i++) {
            var p = "#BkBannerF" + i;
            boolean show = i < bannerFiles.size();
            ui.set(p + ".Visible", show);
            if (show) {
                var f = bannerFiles.get(i);
                ui.set(p + "Name.Text", f[0]);
                ui.set(p + "Size.Text", f[1]);
                ui.set(p + "On.Visible", f[0].equals(active));
            }
        }
        ui.set("#BkBannerHint.Text", c.t("ihadmin.set.book.banner.hint", String.join(", ", BANNER_NAMES)));
    }

    private void renderSearch(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
            InfoHubConfig.MainConfig m, InfoHubConfig.MainConfig s, boolean push) {
        section(ui, c, "Search", "ihadmin.set.book.sec.search", "search", false);
        toggle(ui, ev, c, "#BkSearchTg", "search", m.globalSearch.enabled,
                s.globalSearch.enabled, "ihadmin.set.book.search", "ihadmin.set.book.search_sub");
        SetUi.num(ui, ev, "#BkSearchMin", c.t("ihadmin.set.book.search.min"),
                numberText("smin", m.globalSearch.minQueryLength), c.t("ihadmin.set.unit.chars"),
                m.globalSearch.minQueryLength != s.globalSearch.minQueryLength,
                err(c, "smin", 1, 50, "minQueryLength"), push, Bind.action(id(), "in:smin"));
        SetUi.num(ui, ev, "#BkSearchMax", c.t("ihadmin.set.book.search.max"),
                numberText("smax", m.globalSearch.maxResults), c.t("ihadmin.set.unit.hits"),
                m.globalSearch.maxResults != s.globalSearch.maxResults,
                err(c, "smax", 1, 500, "maxResults"), push, Bind.action(id(), "in:smax"));
        ui.set("#BkSearchHint.Text", c.t("ihadmin.set.book.search.hint"));

        section(ui, c, "SearchIn", "ihadmin.set.book.sec.search_in", "searchIn", true);
        for (int i = 0; i < SEARCH_IN.size(); i++) {
            var f = SEARCH_IN.get(i);
            // The keys passed to `toggle` line up with `act`'s "tg:desc", "tg:banner", "tg:search"
            // and "tg:in:<field>" cases.
            toggle(ui, ev, c, "#BkIn" + i, "in:" + f, searchIn(m, f), searchIn(s, f),
                    "ihadmin.set.book.in." + f, "ihadmin.set.book.in." + f + "_sub");
        }
    }

    private String err(AdminCtx c, String key, int min, int max, String field) {
        // An error from the typed text takes priority over a config-validation issue on the same
        // field.
        var typed = numberError(c, key, min, max);
        return typed != null ? typed : issueText(c, "search", field);
    }

    private void renderLinks(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
            InfoHubConfig.MainConfig m, InfoHubConfig.MainConfig s, boolean push) {
        section(ui, c, "Links", "ihadmin.set.book.sec.links", LINKS, true);
        ui.set("#BkLinksHint.Text", c.t("ihadmin.set.book.links.hint"));

        var links = m.bookLinks;
        // Rows are rebuilt only when the count changes. In that case `push` is forced on so the
        // new rows receive their values and bindings.
        if (links.size() != shownLinks) {
            ui.clear("#BkLinks");
            for (int i = 0; i < links.size(); i++) ui.append("#BkLinks", LINK_ROW);
            shownLinks = links.size();
            push = true;
        }
        ui.set("#BkLinksNone.Visible", links.isEmpty());
        if (links.isEmpty()) ui.set("#BkLinksNone.Text", c.t("ihadmin.set.book.links.none"));

        for (int i = 0; i < links.size(); i++) {
            var link = links.get(i);
            // The saved link is found by id, not index. A link not yet saved gives null.
            var was = savedLink(s, link.id);
            var r = "#BkLinks[" + i + "] ";

            ui.set(r + "#LkOn.Visible", link.enabled);
            ui.set(r + "#LkOff.Visible", !link.enabled);
            Bind.click(ev, r + "#LkTg", Bind.action(id(), "tg:link:" + i));

            var f = linkField(c, i);
            var v = langs.view(c, f, link.id);
            // A null `was` makes `labelWas` true, and the short-circuit on the next line then
            // never reads `was.enabled`.
            boolean labelWas = was == null
                    || changed(nz(link.label), nz(was.label))
                    || changed(link.i18n, was.i18n);
            boolean wasAny = labelWas || link.enabled != was.enabled;
            SetUi.field(ui, ev, r + "#LkLabel", c.t("ihadmin.set.book.links.label"),
                    v.base() ? null : c.languageName(v.lang()), v.value(), v.placeholder(),
                    labelWas, issueText(c, link.id, "label"), push, Bind.action(id(), "in:link:" + i));
            langs.render(ui, ev, c, r + "#LkLang", id(), f);
            ui.set(r + "#LkCmd.Text", nz(link.command));

            // whether the link's required plugin is loaded is checked live
            boolean loaded = pluginLoaded(link.plugin);
            // `pluginLoaded` also returns true for a blank id, so `always` is needed to tell "no
            // requirement" apart from "loaded".
            boolean always = link.plugin == null || link.plugin.isBlank();
            SetUi.chip(ui, r + "#LkPlugin",
                    c.t(always ? "ihadmin.set.book.links.always"
                            : loaded ? "ihadmin.set.book.links.loaded" : "ihadmin.set.book.links.missing"),
                    !loaded && !always ? "#938f86ff" : "#43c98bff",
                    !loaded && !always ? "#2a3240ff" : "#24513cff");
            // The plugin id is shown only for links that require one.
            ui.set(r + "#LkPluginId.Text", always ? "" : link.plugin);
            ui.set(r + "#LkCd.Visible", wasAny);
        }
    }

    // ---- Helpers ----

    private LangChips.Field hubField(AdminCtx c) {
        var m = work(c).main();
        var s = saved(c).main();
        // Pairs the working and saved title and translations under the id "hub", which
        // `dropTranslations` matches.
        return new LangChips.Field("hub", "hubTitle",
                m.display.hubTitle, m.display.i18n, s.display.hubTitle, s.display.i18n);
    }

    private LangChips.Field linkField(AdminCtx c, int i) {
        // For an out-of-range index, this gives an empty label and null translation maps with no
        // saved counterpart.
        var link = link(work(c).main(), i);
        var was = link != null ? savedLink(saved(c).main(), link.id) : null;
        return new LangChips.Field("link" + i, "label",
                link != null ? link.label : "", link != null ? link.i18n : null,
                was != null ? was.label : null, was != null ? was.i18n : null);
    }

    private static InfoHubConfig.BookLink link(InfoHubConfig.MainConfig m, int i) {
        // Returns null for a negative index or one past the end.
        return i >= 0 && i < m.bookLinks.size() ? m.bookLinks.get(i) : null;
    }

    private static InfoHubConfig.BookLink savedLink(InfoHubConfig.MainConfig s, String id) {
        // Skips null entries and returns the first link whose id matches.
        if (id == null) return null;
        for (var l : s.bookLinks) if (l != null && id.equals(l.id)) return l;
        return null;
    }

    static InfoHubConfig.SectionConfig section(InfoHubConfig.MainConfig m, String key) {
        // Returns null both when there is no sections map and when the key is absent.
        return m.sections != null ? m.sections.get(key) : null;
    }

    /** Absent section: news on, the rest off. */
    static boolean enabled(InfoHubConfig.SectionConfig s, String key) {
        return s != null ? s.enabled : "news".equals(key);
    }

    private static InfoHubConfig.SectionConfig sectionForEdit(InfoHubConfig.MainConfig m, String key) {
        // A newly created section starts with the default enabled state, so creating it alone does
        // not change what `enabled` reports.
        var s = section(m, key);
        if (s == null) {
            s = new InfoHubConfig.SectionConfig(null, 0, null, enabled(null, key));
            m.sections.put(key, s);
        }
        return s;
    }

    private static boolean searchIn(InfoHubConfig.MainConfig m, String key) {
        // An unknown key reads as false.
        var in = m.globalSearch.searchIn;
        return switch (key) {
            case "news" -> in.news;
            case "rules" -> in.rules;
            case "faq" -> in.faq;
            case "commands" -> in.commands;
            case "pages" -> in.pages;
            case "team" -> in.team;
            default -> false;
        };
    }

    /** Normalise a typed command to its first word, without leading "/" and lowercase. */
    static String commandName(String typed) {
        // For example, "  //Help me " is trimmed, loses every leading slash, is cut at the space,
        // and becomes "help".
        if (typed == null) return "";
        var s = typed.trim();
        while (s.startsWith("/")) s = s.substring(1);
        int space = s.indexOf(' ');
        if (space >= 0) s = s.substring(0, space);
        return s.toLowerCase(java.util.Locale.ROOT);
    }

    static List<String> commandList(String typed) {
        var out = new java.util.ArrayList<String>();
        for (var part : csv(typed)) {
            var name = commandName(part);
            if (!name.isEmpty() && !out.contains(name)) out.add(name);
        }
        return out;
    }

    private static boolean pluginLoaded(String id) {
        // No restriction → show as always rendered.
        if (id == null || id.isBlank()) return true;
        try {
            var manager = PluginManager.get();
            return manager != null && manager.getPlugin(PluginIdentifier.fromString(id.trim())) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** {@code [filename, "NN KB"]} for the first images in the banner folder. */
    private static List<String[]> bannerFiles(InfoHubPlugin plugin) {
        // A missing folder or a listing failure yields an empty list, or whatever was collected so
        // far.
        var out = new java.util.ArrayList<String[]>();
        try {
            var dir = plugin.getDataDirectory().resolve("banner");
            if (!Files.isDirectory(dir)) return out;
            try (var stream = Files.list(dir)) {
                stream.filter(p -> {
                            var n = p.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
                            // Matches the extension without regard to case, so "Banner.PNG" is
                            // included.
                            return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg");
                        })
                        .sorted()
                        .limit(BANNER_ROWS)
                        .forEach(p -> {
                            long kb = 0;
                            try {
                                // The size is floored at 1 KB, so 300 bytes shows as "1 KB" and
                                // 2560 bytes as "2 KB". A size that cannot be read stays at 0.
                                kb = Math.max(1, Files.size(p) / 1024);
                            } catch (Exception ignored) {
                            }
                            out.add(new String[] {p.getFileName().toString(), kb + " KB"});
                        });
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static String blankToNull(String s) {
        // Turns "  x " into "x", and turns null or whitespace into null.
        return s == null || s.isBlank() ? null : s.trim();
    }

    private static String nz(String s) {
        // Maps null to "", so that comparisons and display never see null.
        return s == null ? "" : s;
    }
}
