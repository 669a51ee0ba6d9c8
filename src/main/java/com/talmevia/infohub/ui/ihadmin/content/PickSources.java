package com.talmevia.infohub.ui.ihadmin.content;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.talmevia.infohub.admin.DraftItem;
import com.talmevia.infohub.admin.Ids;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.admin.Kind;
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.config.TeamConfig;
import com.talmevia.infohub.service.BookTargets;
import com.talmevia.infohub.service.CommandDiscoveryService;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.IhUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The option sets the pickers open over — the draft's own ids for book targets, the running server's
 * roster, the live command list. Pure data capture; no UI — {@link PickerModal} renders it.
 */
final class PickSources {
    /** The book's root sections, for the top group. */
    static final List<String> SECTIONS = List.of("news", "rules", "faq", "commands", "team", "server", "tiles");

    private PickSources() {
    }

    /** Why a book target is being chosen — the option set differs. */
    enum Targets {
        /** A command link target — any book location. */
        LINK,
        /** A tile's target — the same list, plus the news items. */
        TILE
    }

    /** Every book location, built from the draft. */
    static PickSpec bookTargets(AdminCtx c, String title, String current, Targets mode) {
        // Group order sets the strip order after the implicit "all" slot. Four groups, five with
        // news, always fit the modal's seven slots.
        PickSpec spec = new PickSpec(title, c.t("ihadmin.content.pick.target_sub"))
                .group("section", c.t("ihadmin.content.pick.g.section"))
                .group("page", c.t("ihadmin.content.pick.g.page"))
                .group("rules", c.t("ihadmin.content.pick.g.rules"))
                .group("faq", c.t("ihadmin.content.pick.g.faq"));
        if (mode == Targets.TILE) {
            spec.group("news", c.t("ihadmin.content.pick.g.news"));
        }
        spec.current(current).clearable(true);
        for (String s : SECTIONS) {
            // The initial comes from the localised section name, so it follows the admin's
            // language.
            spec.add(PickSpec.Opt.of(s, sectionName(c, s), s, "section").initial(IhUi.initial(sectionName(c, s))));
        }
        InfoDraft d = c.draft();
        c.language();
        for (DraftItem p : d.items(Kind.PAGE, null)) {
            CustomPagesConfig.CustomPage page = p.as(CustomPagesConfig.CustomPage.class);
            // The stored target is "page:" + id, so blank ids and ids that carry a colon
            // themselves are not offered.
            if (page.id == null || page.id.isBlank() || page.id.contains(":")) continue;
            spec.add(PickSpec.Opt.of("page:" + page.id, shown(page.title, page.id), "page:" + page.id, "page")
                    .icon(page.icon));
        }
        for (DraftItem cat : d.items(Kind.RULE_CAT, null)) {
            RulesConfig.RuleCategory rc = cat.as(RulesConfig.RuleCategory.class);
            spec.add(PickSpec.Opt.of("rules:" + cat.id(), shown(rc.name, cat.id()), "rules:" + cat.id(), "rules")
                    .icon(rc.icon).chip(c.t("ihadmin.content.pick.chip.category")));
            for (DraftItem r : d.items(Kind.RULE, cat.id())) {
                RulesConfig.Rule rule = r.as(RulesConfig.Rule.class);
                String target = "rule:" + r.id();
                // Rule targets carry the full draft id. When the rule has no title, only its leaf
                // id is shown.
                spec.add(PickSpec.Opt.of(target, shown(rule.title, Ids.leafOf(Kind.RULE, r.id())), target, "rules"));
            }
        }
        for (DraftItem cat : d.items(Kind.FAQ_CAT, null)) {
            for (DraftItem q : d.items(Kind.FAQ, cat.id())) {
                FaqConfig.FaqEntry e = q.as(FaqConfig.FaqEntry.class);
                // FAQ targets carry only the leaf id, so two categories holding the same leaf
                // produce identical target values.
                String target = "faq:" + Ids.leafOf(Kind.FAQ, q.id());
                // An untitled question shows the whole target, e.g. "faq:<leaf>", rather than the
                // bare leaf.
                spec.add(PickSpec.Opt.of(target, shown(e.question, target), target, "faq"));
            }
        }
        if (mode == Targets.TILE) {
            for (DraftItem n : d.items(Kind.NEWS, null)) {
                ServerInfoConfig.Announcement a = n.as(ServerInfoConfig.Announcement.class);
                // News items without an id are skipped, because "news:" + null would store the
                // text "news:null".
                if (n.id() == null) continue;
                spec.add(PickSpec.Opt.of("news:" + n.id(), shown(a.title, n.id()), "news:" + n.id(), "news"));
            }
        }
        spec.empty(c.t("ihadmin.content.pick.none"));
        return spec;
    }

    /** A readable name for a stored book target — never the raw id. */
    static String targetName(AdminCtx c, String target) {
        // A null or blank target reads as an empty name, which means no target is set.
        if (target == null || target.isBlank()) return "";
        BookTargets.Parsed p = BookTargets.parse(target);
        // A target that does not parse is shown as stored.
        if (p == null) return target;
        InfoDraft d = c.draft();
        return switch (p.kind()) {
            case "tab" -> sectionName(c, p.a());
            case "tiles" -> sectionName(c, "tiles");
            // Each case builds a readable path from the section name and the item's draft label,
            // e.g. Rules › Chat.
            case "rules" -> sectionName(c, "rules") + " › " + d.label(Kind.RULE_CAT, p.a());
            case "rule" -> sectionName(c, "rules") + " › " + d.label(Kind.RULE, Ids.rule(p.a(), p.b()));
            case "faq" -> sectionName(c, "faq") + " › " + faqLabel(d, p.a());
            case "page" -> d.label(Kind.PAGE, p.a());
            case "news" -> sectionName(c, "news") + " › " + d.label(Kind.NEWS, p.a());
            // Command targets read as the slash command plus its optional argument, e.g. "/spawn"
            // or "/warp hub".
            case "cmd" -> "/" + p.a() + (p.b() != null ? " " + p.b() : "");
            case "search" -> sectionName(c, "search") + " › " + p.a();
            default -> target;
        };
    }

    /** Whether a book target still resolves in the draft — otherwise a link silently does nothing. */
    static boolean targetExists(AdminCtx c, String target) {
        // A null target counts as missing and is never passed to the existence check.
        return target != null && com.talmevia.infohub.admin.Targets.exists(c.draft().working(), target);
    }

    /** A question's text, found by its leaf id across all FAQ categories; the id itself when none matches. */
    private static String faqLabel(InfoDraft d, String questionId) {
        // Walks every category in draft order, and the first question with a matching leaf wins.
        for (DraftItem cat : d.items(Kind.FAQ_CAT, null)) {
            for (DraftItem q : d.items(Kind.FAQ, cat.id())) {
                if (questionId.equals(Ids.leafOf(Kind.FAQ, q.id()))) {
                    FaqConfig.FaqEntry e = q.as(FaqConfig.FaqEntry.class);
                    return shown(e.question, questionId);
                }
            }
        }
        return questionId;
    }

    /** A section's display name — reuses the book's own localised names so the admin and the book speak
     *  the same words. */
    static String sectionName(AdminCtx c, String tab) {
        // Builds the key from the tab id, e.g. "rules" becomes "infohub.book.section.rules".
        return c.t("infohub.book.section." + tab);
    }

    /** The rank choices — the draft's own ranks, with their colours for the swatch. */
    static PickSpec ranks(AdminCtx c, String title, String current) {
        PickSpec spec = new PickSpec(title, c.t("ihadmin.team.pick.rank_sub"))
                .current(current).clearable(true)
                .empty(c.t("ihadmin.team.pick.no_ranks"));
        for (DraftItem r : c.draft().items(Kind.RANK, null)) {
            TeamConfig.RankDefinition rank = r.as(TeamConfig.RankDefinition.class);
            // Ranks without an id cannot be stored, so they are left out.
            if (r.id() == null) continue;
            spec.add(PickSpec.Opt.of(r.id(), shown(rank.name, r.id()), r.id(), "").swatch(rank.color));
        }
        return spec;
    }

    /** The currently-online players — fed by the live server, so it is a snapshot taken at open. */
    static PickSpec players(AdminCtx c, String title) {
        PickSpec spec = new PickSpec(title, c.t("ihadmin.team.pick.player_sub"))
                .empty(c.t("ihadmin.team.pick.no_players"));
        try {
            Universe u = Universe.get();
            if (u != null) {
                // Sorting happens on this local list, not on the collection the universe returned.
                List<PlayerRef> online = new ArrayList<>(u.getPlayers());
                // String.valueOf turns a null username into "null", so the comparator never
                // throws.
                online.sort((a, b) -> String.valueOf(a.getUsername())
                        .compareToIgnoreCase(String.valueOf(b.getUsername())));
                for (PlayerRef p : online) {
                    String name = p.getUsername() != null ? p.getUsername() : "?";
                    // The value pairs the uuid with the name, e.g. "<uuid>|Steve". The secondary
                    // line shows the uuid, which tells apart players with the same name.
                    spec.add(PickSpec.Opt.of(p.getUuid() + "|" + name, name,
                            p.getUuid().toString(), "").initial(IhUi.initial(name)));
                }
            }
        } catch (RuntimeException ignored) {
            // No live universe — the list stays empty.
        }
        return spec;
    }

    /** The custom pages — a tile action's target. */
    static PickSpec pages(AdminCtx c, String title, String current) {
        PickSpec spec = new PickSpec(title, c.t("ihadmin.pages.pick.page_sub"))
                .current(current).clearable(true)
                .empty(c.t("ihadmin.content.pick.none"));
        for (DraftItem p : c.draft().items(Kind.PAGE, null)) {
            CustomPagesConfig.CustomPage page = p.as(CustomPagesConfig.CustomPage.class);
            if (page.id == null || page.id.isBlank()) continue;
            spec.add(PickSpec.Opt.of(page.id, shown(page.title, page.id), page.id, "")
                    .icon(page.icon));
        }
        return spec;
    }

    /** The server's commands — picked instead of typed. */
    static PickSpec commands(AdminCtx c, String title, String current) {
        PickSpec spec = new PickSpec(title, c.t("ihadmin.content.pick.command_sub"))
                .current(current)
                .empty(c.t("ihadmin.content.pick.no_commands"));
        try {
            CommandDiscoveryService discovery = c.plugin().getCommandDiscoveryService();
            if (discovery != null) {
                // Loading is forced before listing, so the first open is not empty.
                discovery.ensureLoaded();
                for (CommandDiscoveryService.CommandInfo cmd : discovery.getCommandsForPlayer(c.playerRef())) {
                    String owner = CommandDiscoveryService.prettyPluginName(cmd.getOwnerName());
                    spec.add(PickSpec.Opt.of(cmd.getName(), "/" + cmd.getName(),
                            owner == null ? "" : owner, "").initial("/"));
                }
            }
        } catch (RuntimeException ignored) {
            // Discovery not running — the picker opens empty rather than failing.
        }
        return spec;
    }

    /**
     * A null or blank text falls back, so no row ever shows an empty name.
     */
    private static String shown(String text, String fallback) {
        return text == null || text.isBlank() ? fallback : text;
    }

    static String norm(String s) {
        // Locale.ROOT keeps lower-casing the same whatever the server's default locale.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
