/*
 * Collects everything the admin global search can find and hands it to `GlobalSearch.search` along
 * with the query. `candidates` walks the draft's content in a fixed order: news, rule categories
 * with their rules, FAQ categories with their questions, pages, quick-access tiles, ranks,
 * members, links, command categories and custom commands. It turns each item into a hit keyed
 * `kind:id`, with a localised title, a translated subtitle and extra searchable text. Settings
 * entries are then added as SETTING hits. The content pass and the settings pass are guarded
 * separately, so a failure in one still lets the other contribute.
 */
package com.talmevia.infohub.ui.ihadmin;

import com.talmevia.infohub.admin.DraftItem;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.admin.JumpTarget;
import com.talmevia.infohub.admin.Kind;
import com.talmevia.infohub.admin.Texts;
import com.talmevia.infohub.config.CommandsConfig;
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.config.TeamConfig;
import com.talmevia.infohub.ui.ihadmin.settings.SettingsSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Builds the global search index out of the draft's content and the settings entries.
 */
final class ShellSearch {

    private static final Logger LOGGER = Logger.getLogger("InfoHub Admin");

    private ShellSearch() {}

    static List<GlobalSearch.Result> hits(AdminCtx c, String query) {
        // An inactive query returns an empty list without reading the draft or the settings.
        if (!GlobalSearch.active(query)) return List.of();
        List<GlobalSearch.Hit> all = new ArrayList<>();
        // `candidates` appends straight into `all`. If it throws partway through, the hits added
        // before the failure are kept.
        try {
            candidates(c, all);
        } catch (RuntimeException e) {
            // Settings stay searchable even when the content can't be read.
            LOGGER.fine("Info Hub admin search: content unavailable: " + e);
        }
        try {
            for (SettingsSearch.Entry s : SettingsSearch.entries()) {
                // A setting's key joins its tab and section with `|`. Its subtitle is the
                // translated nav name of its tab, it has no icon, and its jump target comes from
                // `SettingsSearch.target`.
                all.add(new GlobalSearch.Hit(GlobalSearch.Group.SETTING,
                        s.tab() + "|" + s.section(),
                        c.t(s.labelKey()), c.t("ihadmin.nav." + s.tab()), null,
                        c.t(s.hintKey()), SettingsSearch.target(s)));
            }
        } catch (RuntimeException e) {
            LOGGER.fine("Info Hub admin search: settings unavailable: " + e);
        }
        return GlobalSearch.search(query, all);
    }

    private static void candidates(AdminCtx c, List<GlobalSearch.Hit> out) {
        InfoDraft d = c.draft();
        String lang = c.language();
        String server = c.serverLanguage();

        // A null parent selects the top-level items of a kind.
        for (DraftItem it : d.items(Kind.NEWS, null)) {
            ServerInfoConfig.Announcement n = it.as(ServerInfoConfig.Announcement.class);
            out.add(hit(GlobalSearch.Group.NEWS, it, tr(n.i18n, "title", n.title, lang, server),
                    c.t("ihadmin.search.news_sub", IhUi.nz(n.type), IhUi.nz(n.date)), null, n.text));
        }

        // Each category is added before its own rules, and each rule's subtitle carries the
        // category's localised name.
        for (DraftItem cat : d.items(Kind.RULE_CAT, null)) {
            RulesConfig.RuleCategory rc = cat.as(RulesConfig.RuleCategory.class);
            String catName = tr(rc.i18n, "name", rc.name, lang, server);
            out.add(hit(GlobalSearch.Group.RULE, cat, catName,
                    c.t("ihadmin.search.rule_cat_sub", rc.rules.size()), null, rc.description));
            for (DraftItem it : d.items(Kind.RULE, cat.id())) {
                RulesConfig.Rule r = it.as(RulesConfig.Rule.class);
                out.add(hit(GlobalSearch.Group.RULE, it, tr(r.i18n, "title", r.title, lang, server),
                        c.t("ihadmin.search.rule_sub", catName), null,
                        join(r.shortText, r.fullText, r.consequence)));
            }
        }

        for (DraftItem cat : d.items(Kind.FAQ_CAT, null)) {
            FaqConfig.FaqCategory fc = cat.as(FaqConfig.FaqCategory.class);
            String catName = tr(fc.i18n, "name", fc.name, lang, server);
            out.add(hit(GlobalSearch.Group.FAQ, cat, catName,
                    c.t("ihadmin.search.faq_cat_sub", fc.questions.size()), null, null));
            for (DraftItem it : d.items(Kind.FAQ, cat.id())) {
                FaqConfig.FaqEntry q = it.as(FaqConfig.FaqEntry.class);
                out.add(hit(GlobalSearch.Group.FAQ, it, tr(q.i18n, "question", q.question, lang, server),
                        c.t("ihadmin.search.faq_sub", catName), null,
                        join(q.answer, q.tags != null ? String.join(" ", q.tags) : null)));
            }
        }

        for (DraftItem it : d.items(Kind.PAGE, null)) {
            CustomPagesConfig.CustomPage p = it.as(CustomPagesConfig.CustomPage.class);
            // The subtitle shows the page's command with a leading slash, for example "vote"
            // becomes "/vote". A null or blank command falls back to the item id.
            String cmd = p.command != null && !p.command.isBlank() ? "/" + p.command : it.id();
            out.add(hit(GlobalSearch.Group.PAGE, it, tr(p.i18n, "title", p.title, lang, server),
                    c.t("ihadmin.search.page_sub", cmd), null, join(p.content, p.command)));
        }

        // Tile heads are fetched per side, with "L" before "R". Each head's tiles are fetched by
        // the head's id, and the head's localised title becomes the tiles' subtitle.
        for (String side : new String[]{"L", "R"}) {
            for (DraftItem head : d.items(Kind.TILE_HEAD, side)) {
                QuickAccessConfig.QuickAccessCategory h = head.as(QuickAccessConfig.QuickAccessCategory.class);
                String headName = tr(h.i18n, "title", h.title, lang, server);
                for (DraftItem it : d.items(Kind.TILE, head.id())) {
                    QuickAccessConfig.QuickAccessButton b = it.as(QuickAccessConfig.QuickAccessButton.class);
                    out.add(hit(GlobalSearch.Group.TILE, it, tr(b.i18n, "label", b.label, lang, server),
                            c.t("ihadmin.search.tile_sub", headName), b.icon,
                            join(b.command, b.text)));
                }
            }
        }

        for (DraftItem it : d.items(Kind.RANK, null)) {
            TeamConfig.RankDefinition r = it.as(TeamConfig.RankDefinition.class);
            out.add(hit(GlobalSearch.Group.TEAM, it, tr(r.i18n, "name", r.name, lang, server),
                    c.t("ihadmin.search.rank_sub"), null, null));
        }
        for (DraftItem it : d.items(Kind.MEMBER, null)) {
            TeamConfig.TeamMember m = it.as(TeamConfig.TeamMember.class);
            // A member's name is used as it is, without translation. Their uuid, rank and group
            // become the searchable text.
            out.add(hit(GlobalSearch.Group.TEAM, it, IhUi.nz(m.name),
                    c.t("ihadmin.search.member_sub", IhUi.nz(m.role)), null,
                    join(m.uuid, m.rank, m.group)));
        }

        for (DraftItem it : d.items(Kind.LINK, null)) {
            ServerInfoConfig.LinkDefinition l = it.as(ServerInfoConfig.LinkDefinition.class);
            out.add(hit(GlobalSearch.Group.SERVER, it, tr(l.i18n, "name", l.name, lang, server),
                    IhUi.nz(l.url), null, null));
        }

        for (DraftItem it : d.items(Kind.CMD_CAT, null)) {
            CommandsConfig.CategoryDefinition cc = it.as(CommandsConfig.CategoryDefinition.class);
            out.add(hit(GlobalSearch.Group.COMMAND, it, tr(cc.i18n, "name", cc.name, lang, server),
                    c.t("ihadmin.search.cmd_cat_sub", cc.commands != null ? cc.commands.size() : 0),
                    null, cc.commands != null ? String.join(" ", cc.commands) : null));
        }
        for (DraftItem it : d.items(Kind.CUSTOM_CMD, null)) {
            CommandsConfig.CustomCommandDefinition cc = it.as(CommandsConfig.CustomCommandDefinition.class);
            // A custom command is titled with a leading slash, for example "spawn" becomes
            // "/spawn".
            out.add(hit(GlobalSearch.Group.COMMAND, it, "/" + IhUi.nz(cc.name),
                    c.t("ihadmin.search.custom_cmd_sub"), null, join(cc.description, cc.usage)));
        }
    }

    private static GlobalSearch.Hit hit(GlobalSearch.Group g, DraftItem it, String name,
                                        String sub, String icon, String text) {
        // A null or blank display name falls back to the item id, so every hit has a title.
        String n = name != null && !name.isBlank() ? name : it.id();
        // The key is the kind and id joined by a colon. The jump target leads to that same kind
        // and id, with null as its third argument.
        return new GlobalSearch.Hit(g, it.kind() + ":" + it.id(), n, sub, icon, text,
                JumpTarget.of(it.kind(), it.id(), null));
    }

    /** A single field of an object's i18n map, in the admin language. */
    private static String tr(Map<String, Map<String, String>> i18n, String field,
                             String plain, String lang, String server) {
        // A null plain value is passed on as an empty string.
        return Texts.shown(i18n, field, plain == null ? "" : plain, lang, server);
    }

    /**
     * Joins the non-null, non-blank parts with single spaces. For example, ("a", null, " ", "b")
     * gives "a b", and all-null input gives "".
     */
    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.isBlank()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(p);
        }
        return sb.toString();
    }
}
