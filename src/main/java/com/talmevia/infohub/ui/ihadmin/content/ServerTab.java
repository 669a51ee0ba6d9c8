/*
 * Builds the admin content tab for server settings from the draft's serverInfo: its navigation
 * count, header subtitle, list rows and edit forms. rows lists two fixed settings rows (server
 * identity and stats options), then the draft's links and custom stats, each group followed by its
 * removed rows. resolve turns a selection argument into a Sel, and form dispatches on that Sel's
 * kind to one of four form builders. Each form reads the working config and hands setters that
 * assign fields of the working objects, while comparing against the base or saved copy to mark
 * changed fields.
 */
package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.admin.DraftItem;
import com.talmevia.infohub.admin.Ids;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.admin.Kind;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Tone;

import java.util.ArrayList;
import java.util.List;

/**
 * TAB — Serveur. Regroupe tout ce qui parle du serveur
 * ({@code ServerInfoConfig}).
 *
 * <ul>
 *   <li>Identité du serveur (nom, sous-titre, description, version,
 *       adresse) ;</li>
 *   <li>Options des statistiques ;</li>
 *   <li>Liens — éditables ;</li>
 *   <li>Statistiques personnalisées — éditables aussi.</li>
 * </ul>
 *
 * Un lien sans adresse est signalé « manquant », et une version vide
 * avertit quand l'affichage de la version est activé.
 */
public final class ServerTab extends ContentTab {

    static final String ID = "server";

    /**
     * Fixed selections for the two settings rows; their ids "server" and "stats" are the same ones
     * resolve accepts, form switches on, and d.state(Kind.SETTINGS, ...) is queried with.
     */
    private static final Sel SERVER = new Sel(Kind.SETTINGS, "server");
    private static final Sel STATS = new Sel(Kind.SETTINGS, "stats");

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String navCount(AdminCtx c) {
        // Le compte affiché dans la navigation est celui des liens.
        return String.valueOf(c.draft().working().serverInfo().links.size());
    }

    @Override
    protected String title(AdminCtx c) {
        return c.t("ihadmin.server.title");
    }

    @Override
    protected String sub(AdminCtx c) {
        ServerInfoConfig si = c.draft().working().serverInfo();
        // Arguments are the server name (or a dash when missing), the number of links and the
        // number of custom stats.
        return c.t("ihadmin.server.sub",
                or(si.server.name, "–"),
                si.links.size(),
                si.stats.customStats.size());
    }

    @Override
    protected List<BoardView.HeadBtn> buttons(AdminCtx c) {
        // Les deux créations du même onglet : un lien ET une stat.
        return List.of(
                new BoardView.HeadBtn("link", c.t("ihadmin.server.add_link")),
                new BoardView.HeadBtn("stat", c.t("ihadmin.server.add_stat")));
    }

    @Override
    protected Sel headButton(AdminCtx c, String verb) {
        // The verbs match the HeadBtn ids from buttons; any other verb yields null.
        if ("link".equals(verb)) {
            return create(c, Kind.LINK, null);
        }
        if ("stat".equals(verb)) {
            return create(c, Kind.STAT, null);
        }
        return null;
    }

    @Override
    protected Sel resolve(AdminCtx c, String arg) {
        // Checked in this order: null or blank selects the server row, the literals "server" and
        // "stats" select the settings rows, a leading "#" marks a custom stat, and anything else
        // is a link id, so "#2" resolves to a STAT and "wiki" to a LINK.
        if (arg == null || arg.isBlank()) return SERVER;
        if ("server".equals(arg)) return SERVER;
        if ("stats".equals(arg)) return STATS;
        if (arg.startsWith("#")) return new Sel(Kind.STAT, arg);
        return new Sel(Kind.LINK, arg);
    }

    @Override
    protected List<Row> rows(AdminCtx c, String filter) {
        InfoDraft d = c.draft();
        ServerInfoConfig si = d.working().serverInfo();
        List<Row> out = new ArrayList<>();

        // --- Serveur & statistiques ---------------------------------------
        out.add(Row.head(null, c.t("ihadmin.server.head.general"), ""));
        // The state lookups use the same SETTINGS ids as the SERVER and STATS selections, so the
        // row state matches the form's state.
        out.add(Row.item(SERVER, 0, c.t("ihadmin.server.row.server"),
                or(si.server.name, "–"))
                .state(d.state(Kind.SETTINGS, "server")));
        out.add(Row.item(STATS, 0, c.t("ihadmin.server.row.stats"),
                statsLine(c, si.stats))
                .state(d.state(Kind.SETTINGS, "stats")));

        // --- Liens ---------------------------------------------------------
        List<DraftItem> links = d.items(Kind.LINK, null);
        // The header count is the size of the draft's link items, taken before the loop below
        // skips any, so it can exceed the number of link rows shown.
        out.add(Row.head(null, c.t("ihadmin.server.head.links"),
                String.valueOf(links.size())).add(new Sel(Kind.LINK, "")));
        for (DraftItem l : links) {
            ServerInfoConfig.LinkDefinition link =
                    l.as(ServerInfoConfig.LinkDefinition.class);
            // Items that do not convert to a link definition or have no id get no row.
            if (link == null || l.id() == null) continue;
            // The label falls back to the id and the detail to the translated "no URL" text, so a
            // link with neither name nor URL still shows something.
            Row r = Row.item(new Sel(Kind.LINK, l.id()),
                    0, or(link.name, l.id()),
                    or(link.url, c.t("ihadmin.server.no_url")))
                    .icon(link.icon).state(l.state());
            // Un lien sans adresse valide est signalé.
            if (!Checks.url(link.url)) {
                r = r.chipA(c.t("ihadmin.server.chip.no_url"), "#e0a23cff");
            }
            out.add(r);
        }
        // Removed links come after the live ones, inside the same group.
        out.addAll(removedRows(c, Kind.LINK, null, 0));

        // --- Statistiques personnalisées -----------------------------------
        List<DraftItem> stats = d.items(Kind.STAT, null);
        out.add(Row.head(null, c.t("ihadmin.server.head.stats"),
                String.valueOf(stats.size())).add(new Sel(Kind.STAT, "")));
        // Unlike links, stats are skipped only when conversion fails; a null id is passed into the
        // Sel as is.
        for (DraftItem s : stats) {
            ServerInfoConfig.CustomStat st =
                    s.as(ServerInfoConfig.CustomStat.class);
            if (st == null) continue;
            out.add(Row.item(new Sel(Kind.STAT, s.id()), 0,
                    or(st.name, c.t("ihadmin.server.unnamed")),
                    or(st.value, "")).state(s.state()));
        }
        out.addAll(removedRows(c, Kind.STAT, null, 0));
        return out;
    }

    /** Le résumé des statistiques affiché sous la ligne « Statistiques ». */
    private static String statsLine(AdminCtx c, ServerInfoConfig.StatsConfig s) {
        // Counts the enabled built-in toggles out of four; with player count and uptime on and the
        // other two off, on is 2 and the text gets (2, 4, number of custom stats).
        int on = (s.showPlayerCount ? 1 : 0) + (s.showUptime ? 1 : 0)
                + (s.showVersion ? 1 : 0) + (s.showTotalPlayers ? 1 : 0);
        return c.t("ihadmin.server.stats_line", on, 4, s.customStats.size());
    }

    @Override
    protected Form form(AdminCtx c, Sel s) {
        return switch (s.kind()) {
            // A SETTINGS selection with any other id, like any kind not listed, gives no form.
            case SETTINGS -> "stats".equals(s.id()) ? stats(c)
                    : "server".equals(s.id()) ? server(c) : null;
            case LINK -> link(c, s);
            case STAT -> stat(c, s);
            default -> null;
        };
    }

    // ---------- Serveur & statistiques ----------

    private Form server(AdminCtx c) {
        InfoDraft d = c.draft();
        ServerInfoConfig.ServerConfig sc = d.working().serverInfo().server;
        // The base copy feeds both the changed flags and the base values handed to text(...), so
        // each field compares the working value against the last saved one.
        ServerInfoConfig.ServerConfig sv = d.base().serverInfo().server;
        Form f = new Form(c.t("ihadmin.server.kind.server"),
                or(sc.name, "–"))
                .state(d.state(Kind.SETTINGS, "server"))
                .id(c.t("ihadmin.server.file")).view("server");

        // Identité & présentation du serveur — tout dans une seule section
        // (nom, sous-titre, description, version et adresse).
        f.add(Field.section(c.t("ihadmin.server.sec.server")));
        // Each translatable field passes a getter and setter for its value and for the shared i18n
        // map, plus the base value and base map; changed is true when Checks.same finds the
        // working and base values differ.
        f.add(Field.text("name", c.t("ihadmin.server.f.name"),
                text("name", () -> sc.name, v -> sc.name = v,
                        () -> sc.i18n, m -> sc.i18n = m,
                        sv.name, sv.i18n))
                .max(60).placeholder(c.t("ihadmin.server.ph.name"))
                .changed(!Checks.same(sc.name, sv.name)));
        // Le sous-titre (tagline) et l'adresse sont signalés comme
        // nouveautés (markNew).
        f.add(Field.text("tagline", c.t("ihadmin.server.f.tagline"),
                text("tagline", () -> sc.tagline, v -> sc.tagline = v,
                        () -> sc.i18n, m -> sc.i18n = m,
                        sv.tagline, sv.i18n))
                .max(100).placeholder(c.t("ihadmin.server.ph.tagline"))
                .hint(c.t("ihadmin.server.f.tagline_hint"))
                .markNew()
                .changed(!Checks.same(sc.tagline, sv.tagline)));
        f.add(Field.text("description", c.t("ihadmin.server.f.description"),
                text("description", () -> sc.description,
                        v -> sc.description = v,
                        () -> sc.i18n, m -> sc.i18n = m,
                        sv.description, sv.i18n))
                .area(90).max(1500)
                .hint(c.t("ihadmin.content.markup_hint"))
                .changed(!Checks.same(sc.description, sv.description)));
        // Version & adresse sur une même rangée.
        Field version = Field.input("version",
                c.t("ihadmin.server.f.version"), sc.version,
                plain(v -> sc.version = v))
                .max(30).placeholder("1.0.0")
                .changed(!Checks.same(sc.version, sv.version));
        // Version and address are plain inputs with no i18n map, and Field.pair below places them
        // side by side.
        Field address = Field.input("address",
                c.t("ihadmin.server.f.address"), sc.address,
                plain(v -> sc.address = v))
                .max(80).placeholder(c.t("ihadmin.server.ph.address"))
                .markNew()
                .changed(!Checks.same(sc.address, sv.address));
        f.add(Field.pair(version, address));
        return f;
    }

    // ---------- Statistiques ----------

    private Form stats(AdminCtx c) {
        InfoDraft d = c.draft();
        ServerInfoConfig.StatsConfig st = d.working().serverInfo().stats;
        ServerInfoConfig.StatsConfig sv = d.base().serverInfo().stats;
        // « Version du serveur » dépend de server.version : on sait donc, ici,
        // s'il y aura quelque chose à afficher.
        boolean noVersion = d.working().serverInfo().server.version == null
                || d.working().serverInfo().server.version.isBlank();
        Form f = new Form(c.t("ihadmin.server.kind.stats"),
                c.t("ihadmin.server.row.stats"))
                .state(d.state(Kind.SETTINGS, "stats"))
                .id(c.t("ihadmin.server.file")).view("server");
        f.add(Field.section(c.t("ihadmin.server.sec.stats")));
        // Each toggle passes a callback that flips the working flag; changed compares the current
        // working flag with the base one.
        f.add(Field.toggle("showPlayerCount",
                c.t("ihadmin.server.f.players"),
                c.t("ihadmin.server.f.players_sub"),
                st.showPlayerCount, () -> st.showPlayerCount = !st.showPlayerCount)
                .changed(st.showPlayerCount != sv.showPlayerCount));
        f.add(Field.toggle("showUptime",
                c.t("ihadmin.server.f.uptime"),
                c.t("ihadmin.server.f.uptime_sub"),
                st.showUptime, () -> st.showUptime = !st.showUptime)
                .changed(st.showUptime != sv.showUptime));
        Field ver = Field.toggle("showVersion",
                c.t("ihadmin.server.f.show_version"),
                c.t("ihadmin.server.f.show_version_sub"),
                st.showVersion, () -> st.showVersion = !st.showVersion)
                .changed(st.showVersion != sv.showVersion);
        // The warning needs both the toggle on and a null or blank working version, so clearing
        // the version in the server form makes it appear the next time this form is built.
        if (st.showVersion && noVersion) {
            ver.msg(c.t("ihadmin.server.msg.no_version"), Tone.WARN);
        }
        f.add(ver);
        f.add(Field.toggle("showTotalPlayers",
                c.t("ihadmin.server.f.total"),
                c.t("ihadmin.server.f.total_sub"),
                st.showTotalPlayers,
                () -> st.showTotalPlayers = !st.showTotalPlayers)
                .markNew()
                .changed(st.showTotalPlayers != sv.showTotalPlayers));
        // Only reports how many custom stats exist; each one is edited through its own STAT form.
        f.add(Field.note("custom", Tone.INFO,
                c.t("ihadmin.server.msg.custom", st.customStats.size())));
        return f;
    }

    // ---------- Liens ----------

    private Form link(AdminCtx c, Sel s) {
        InfoDraft d = c.draft();
        // find gives null when the link is no longer in the draft, and the removed form is shown
        // instead.
        ServerInfoConfig.LinkDefinition l = d.find(Kind.LINK, s.id(),
                ServerInfoConfig.LinkDefinition.class);
        if (l == null) {
            return removed(c, s);
        }
        // saved may be null for a link that has never been saved, so every base value below is
        // guarded and changed(...) receives sv itself.
        ServerInfoConfig.LinkDefinition sv = (ServerInfoConfig.LinkDefinition)
                d.saved(Kind.LINK, s.id());
        List<DraftItem> links = d.items(Kind.LINK, null);
        // Position is the link's index in the draft's link list out of its size; link forms allow
        // rename, which stat forms do not offer.
        Form f = new Form(c.t("ihadmin.server.kind.link"),
                or(l.name, s.id()))
                .state(d.state(Kind.LINK, s.id()))
                .id(c.t("ihadmin.content.id_line", s.id()))
                .position(position(links, s.id()), links.size())
                .duplicate(true).delete(true).rename(true)
                .view("server");
        f.add(Field.section(c.t("ihadmin.server.sec.link")));
        f.add(Field.text("name", c.t("ihadmin.content.f.name"),
                text("name", () -> l.name, v -> l.name = v,
                        () -> l.i18n, m -> l.i18n = m,
                        sv != null ? sv.name : null,
                        sv != null ? sv.i18n : null))
                .max(60).placeholder(c.t("ihadmin.server.ph.link_name"))
                .changed(changed(sv, l.name, sv != null ? sv.name : null)));
        // L'adresse est le cœur du lien : manquante, invalide ou valide,
        // chaque cas a son message.
        Field url = Field.input("url", c.t("ihadmin.server.f.url"),
                l.url, plain(v -> l.url = v == null ? null : v.trim()))
                .max(200).placeholder("https://")
                .changed(changed(sv, l.url, sv != null ? sv.url : null));
        // The message is picked on the value at build time: null or blank gives BAD, a value
        // failing Checks.url gives WARN, and otherwise a muted hint. Because the setter above
        // trims, an input of only spaces becomes an empty string and lands in the first branch.
        if (l.url == null || l.url.isBlank()) {
            url.msg(c.t("ihadmin.server.msg.url_missing"), Tone.BAD);
        } else if (!Checks.url(l.url)) {
            url.msg(c.t("ihadmin.content.msg.url_bad"), Tone.WARN);
        } else {
            url.msg(c.t("ihadmin.server.msg.url_chat"), Tone.MUTED);
        }
        f.add(url);
        return f;
    }

    // ---------- Statistiques personnalisées ----------

    private Form stat(AdminCtx c, Sel s) {
        InfoDraft d = c.draft();
        ServerInfoConfig.CustomStat st = d.find(Kind.STAT, s.id(),
                ServerInfoConfig.CustomStat.class);
        if (st == null) {
            return removed(c, s);
        }
        // As with links, a stat that has never been saved has no saved copy, hence the null guards
        // on every base value.
        ServerInfoConfig.CustomStat sv = (ServerInfoConfig.CustomStat)
                d.saved(Kind.STAT, s.id());
        List<DraftItem> stats = d.items(Kind.STAT, null);
        // The id line shows the stat's one-based number: Ids.indexOf returning 0 shows 1.
        Form f = new Form(c.t("ihadmin.server.kind.stat"),
                or(st.name, c.t("ihadmin.server.unnamed")))
                .state(d.state(Kind.STAT, s.id()))
                .id(c.t("ihadmin.server.stat_line",
                        Ids.indexOf(Kind.STAT, s.id()) + 1))
                .position(position(stats, s.id()), stats.size())
                .duplicate(true).delete(true).view("server");
        f.add(Field.section(c.t("ihadmin.server.sec.stat")).markNew());
        Field name = Field.text("name", c.t("ihadmin.server.f.stat_name"),
                text("name", () -> st.name, v -> st.name = v,
                        () -> st.i18n, m -> st.i18n = m,
                         sv != null ? sv.name : null,
                         sv != null ? sv.i18n : null))
                .max(40).placeholder(c.t("ihadmin.server.ph.stat_name"))
                .changed(changed(sv, st.name, sv != null ? sv.name : null));
        // A missing name only warns; the value field below gets no check.
        if (st.name == null || st.name.isBlank()) {
            name.msg(c.t("ihadmin.server.msg.stat_name"), Tone.WARN);
        }
        f.add(name);
        // Name and value bind the same st.i18n map, just as the name field above does.
        f.add(Field.text("value", c.t("ihadmin.server.f.stat_value"),
                text("value", () -> st.value, v -> st.value = v,
                        () -> st.i18n, m -> st.i18n = m,
                         sv != null ? sv.value : null,
                         sv != null ? sv.i18n : null))
                .max(40).placeholder(c.t("ihadmin.server.ph.stat_value"))
                .changed(changed(sv, st.value, sv != null ? sv.value : null)));
        return f;
    }
}
