/*
 * Builds the book's content tabs from configuration: rules, FAQ, news and custom pages, plus
 * counts of their entries. Rule and FAQ categories are filtered by the player's permission and
 * ordered by priority. Each keeps its config index, which breaks ties and feeds the stable ids.
 * The rules view derives a version from the visible rule keys and compares it with the player's
 * stored acknowledgement to flag changed rules and to decide whether acknowledgement is required.
 * FAQ entries and news items expose a link target only when the caller's canOpen predicate accepts
 * it. Custom pages are split into blocks and cut into pages through PageMarkup.
 */
package com.talmevia.infohub.book;

import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.data.PlayerInfoData;
import com.talmevia.infohub.data.ServerState;
import com.talmevia.infohub.service.BookTargets;
import com.talmevia.infohub.service.NewsLogic;
import com.talmevia.infohub.service.PageMarkup;
import com.talmevia.infohub.service.RulesState;
import com.talmevia.infohub.ui.book.BookModel;
import com.talmevia.infohub.util.IconUtils;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builders for the tabs that render configured content: rules, FAQ, news and custom pages.
 * Each one filters and resolves per call.
 */
final class ContentViews {

    /** A slash command mentioned in text, not preceded by a word character or slash. */
    private static final Pattern COMMAND_IN_TEXT = Pattern.compile("(?<![\\w/])/[a-z][a-z0-9_-]{1,31}");

    /** Maximum number of commands shown with one FAQ entry. */
    private static final int MAX_FAQ_COMMANDS = 4;

    private ContentViews() {}

    /** A category together with its original index in the config. */
    record RuleCat(RulesConfig.RuleCategory category, int index) {}

    /**
     * Keeps non-null categories the player has permission for, sorted by ascending priority with
     * config order breaking ties, e.g. priorities [5, 1, 5] at indexes 0, 1 and 2 give the order
     * 1, 0, 2.
     */
    static List<RuleCat> visibleRuleCategories(BookCtx c) {
        RulesConfig rules = c.cfg().getRulesConfig();
        List<RuleCat> out = new ArrayList<>();
        if (rules == null || rules.categories == null) return out;
        for (int i = 0; i < rules.categories.size(); i++) {
            RulesConfig.RuleCategory cat = rules.categories.get(i);
            if (cat != null && c.has(cat.permission)) out.add(new RuleCat(cat, i));
        }
        out.sort(Comparator.comparingInt((RuleCat r) -> r.category().priority)
                .thenComparingInt(RuleCat::index));
        return out;
    }

    /** Every visible rule, in display order, as a stable key. */
    static List<String> visibleRuleKeys(BookCtx c) {
        List<String> keys = new ArrayList<>();
        for (RuleCat rc : visibleRuleCategories(c)) {
            List<RulesConfig.Rule> list = rc.category().rules;
            if (list == null) continue;
            // r is the index in the raw list with null slots counted, so skipping a null does not
            // shift the keys of later rules.
            for (int r = 0; r < list.size(); r++) {
                if (list.get(r) != null) keys.add(RulesState.key(rc.category(), rc.index(), list.get(r), r));
            }
        }
        return keys;
    }

    /** Number of visible rules. */
    static int ruleCount(BookCtx c) {
        return visibleRuleKeys(c).size();
    }

    /**
     * Builds the rules tab. Numbers run across categories in display order and count only non-null
     * rules, e.g. two rules in the first category and one in the second are numbered 1, 2 and 3;
     * with numbering off every number is 0.
     */
    static RulesView rules(BookCtx c, PlayerInfoData data, ServerState state) {
        InfoHubConfig.MainConfig main = c.cfg().getMainConfig();
        RulesConfig rulesConfig = c.cfg().getRulesConfig();
        // Rule numbers default to on when no rules settings exist, and section descriptions
        // likewise default to shown.
        boolean numbers = rulesConfig == null || rulesConfig.settings == null
                || rulesConfig.settings.showRuleNumbers;
        boolean descriptions = main.display == null || main.display.showSectionDescriptions;

        // The version is derived from this player's visible rule keys and the server state.
        String version = RulesState.version(visibleRuleKeys(c), state);
        String ackHash = data != null ? data.getRulesAckHash() : null;
        long ackAt = data != null ? data.getRulesAckAt() : 0L;
        // "Changed since you read it" only means something once the player has read one.
        boolean acknowledged = ackHash != null && ackHash.equals(version);
        // Needs both a stored hash and a positive time; without an earlier acknowledgement no rule
        // is flagged as changed.
        boolean hadAck = ackHash != null && ackAt > 0;

        List<RuleCategoryView> categories = new ArrayList<>();
        int number = 0;
        for (RuleCat rc : visibleRuleCategories(c)) {
            RulesConfig.RuleCategory cat = rc.category();
            String catId = RulesState.categoryId(cat, rc.index());
            List<RuleView> ruleViews = new ArrayList<>();
            boolean catChanged = false;
            List<RulesConfig.Rule> list = cat.rules != null ? cat.rules : List.of();
            for (int r = 0; r < list.size(); r++) {
                RulesConfig.Rule rule = list.get(r);
                if (rule == null) continue;
                number++;
                String key = RulesState.key(cat, rc.index(), rule, r);
                // A rule is flagged when its recorded change time is later than the player's
                // acknowledgement time.
                boolean changed = hadAck && RulesState.changedAt(key, state) > ackAt;
                catChanged |= changed;

                String text = c.loc(rule.i18n, "fullText", rule.getFullText());
                // Falls back to the localized short text when the full text is blank.
                if (text.isBlank()) text = c.loc(rule.i18n, "shortText", rule.getShortText());
                ruleViews.add(new RuleView(
                        RulesState.ruleId(rule, r), numbers ? number : 0,
                        c.loc(rule.i18n, "title", rule.title), text,
                        severity(rule.severity), c.loc(rule.i18n, "consequence", rule.consequence),
                        changed));
            }
            categories.add(new RuleCategoryView(catId, c.loc(cat.i18n, "name", cat.name),
                    descriptions ? c.loc(cat.i18n, "description", cat.description) : "",
                    IconUtils.normalize(cat.icon), ruleViews, catChanged));
        }

        // Required only when the main config asks for it, the version is non-empty and the stored
        // hash differs from it.
        boolean required = main.rules != null && main.rules.requireAcknowledgement
                && !version.isEmpty() && !acknowledged;
        // The player acknowledged an earlier version. The acknowledgement time is reported only
        // while that acknowledgement still matches.
        boolean ackOutdated = hadAck && !acknowledged;
        return new RulesView(required, acknowledged, acknowledged ? ackAt : 0L, ackOutdated, categories);
    }

    /** Normalizes to a known severity level; anything else is shown as medium. */
    static String severity(String raw) {
        return BookModel.severityKey(raw);
    }

    /**
     * A FAQ category paired with its config index, as RuleCat does for rules.
     */
    record FaqCat(FaqConfig.FaqCategory category, int index) {}

    /**
     * Same filter and order as the rule categories: permitted non-null categories by priority,
     * then by config index.
     */
    static List<FaqCat> visibleFaqCategories(BookCtx c) {
        FaqConfig faq = c.cfg().getFaqConfig();
        List<FaqCat> out = new ArrayList<>();
        if (faq == null || faq.categories == null) return out;
        for (int i = 0; i < faq.categories.size(); i++) {
            FaqConfig.FaqCategory cat = faq.categories.get(i);
            if (cat != null && c.has(cat.permission)) out.add(new FaqCat(cat, i));
        }
        out.sort(Comparator.comparingInt((FaqCat f) -> f.category().priority)
                .thenComparingInt(FaqCat::index));
        return out;
    }

    static String faqCategoryId(FaqConfig.FaqCategory cat, int index) {
        // A missing or blank id falls back to "c" plus the config index, e.g. the third category
        // becomes "c2".
        return cat.id != null && !cat.id.isBlank() ? cat.id.trim() : "c" + index;
    }

    /**
     * The configured entry id, or a positional id when it is missing, blank or contains
     * {@code :}.
     */
    static String faqEntryId(FaqConfig.FaqCategory cat, int catIndex,
                             FaqConfig.FaqEntry entry, int index) {
        // e.g. entry 4 of a category without an id at config index 1 gets "c1-4".
        return entry.id != null && !entry.id.isBlank() && !entry.id.contains(":")
                ? entry.id.trim()
                : faqCategoryId(cat, catIndex) + "-" + index;
    }

    /** Number of questions in the visible categories. */
    static int faqCount(BookCtx c) {
        int n = 0;
        for (FaqCat fc : visibleFaqCategories(c)) {
            // Counts the raw list size with null slots included; faq() skips null slots when
            // rendering.
            if (fc.category().questions != null) n += fc.category().questions.size();
        }
        return n;
    }

    /**
     * Builds the FAQ tab. Each entry shows only the first related link whose target resolves and
     * that canOpen accepts.
     */
    static FaqView faq(BookCtx c, Predicate<String> canOpen) {
        List<FaqCategoryView> categories = new ArrayList<>();
        for (FaqCat fc : visibleFaqCategories(c)) {
            FaqConfig.FaqCategory cat = fc.category();
            List<FaqEntryView> entries = new ArrayList<>();
            List<FaqConfig.FaqEntry> list = cat.questions != null ? cat.questions : List.of();
            for (int i = 0; i < list.size(); i++) {
                FaqConfig.FaqEntry e = list.get(i);
                if (e == null) continue;

                String answer = c.loc(e.i18n, "answer", e.answer);
                // Commands are read from the localized answer, so mentions in the player's
                // language are found.
                List<String> commands = new ArrayList<>(faqCommands(e, answer));
                String relatedLabel = null;
                String relatedTarget = null;
                if (e.relatedLinks != null) {
                    for (FaqConfig.RelatedLink link : e.relatedLinks) {
                        String target = relatedTarget(link);
                        if (target != null && canOpen.test(target)) {
                            relatedTarget = target;
                            relatedLabel = c.loc(link.i18n, "label", link.label);
                            break;
                        }
                    }
                }
                entries.add(new FaqEntryView(faqEntryId(cat, fc.index(), e, i),
                        c.loc(e.i18n, "question", e.question), answer,
                        commands, relatedLabel, relatedTarget));
            }
            categories.add(new FaqCategoryView(faqCategoryId(cat, fc.index()),
                    c.loc(cat.i18n, "name", cat.name), entries));
        }
        return new FaqView(categories);
    }

    /**
     * Commands to show with a FAQ entry, taken from command-action related links and from
     * slash commands mentioned in the answer text, without duplicates.
     */
    static List<String> faqCommands(FaqConfig.FaqEntry e, String answer) {
        // An insertion-ordered set drops repeats and keeps link commands ahead of those found in
        // the text.
        LinkedHashSet<String> commands = new LinkedHashSet<>();
        if (e.relatedLinks != null) {
            for (FaqConfig.RelatedLink link : e.relatedLinks) {
                if (link == null || !"command".equalsIgnoreCase(link.action)) continue;
                if (link.url == null || link.url.isBlank()) continue;
                String cmd = link.url.trim();
                // e.g. a link url "spawn" becomes "/spawn".
                commands.add(cmd.startsWith("/") ? cmd : "/" + cmd);
            }
        }
        if (answer != null) {
            // The pattern needs a lower-case letter and then 1 to 31 of a-z, 0-9, _ or -, not
            // right after a word character or slash. So "/h", "a/home" and "//home" do not match,
            // while "use /home now" yields "/home".
            Matcher m = COMMAND_IN_TEXT.matcher(answer);
            while (m.find()) commands.add(m.group());
        }
        List<String> out = new ArrayList<>(commands);
        // Only the first four are kept, with link commands first.
        return out.size() > MAX_FAQ_COMMANDS ? out.subList(0, MAX_FAQ_COMMANDS) : out;
    }

    /** The book target of a related link; command and web links have none. */
    static String relatedTarget(FaqConfig.RelatedLink link) {
        if (link == null || link.url == null || link.url.isBlank()) return null;
        if ("command".equalsIgnoreCase(link.action)) return null;
        if (link.url.startsWith("http") || "url".equalsIgnoreCase(link.action)) return null;
        // Anything not excluded above is trimmed and passed to NewsLogic.linkTarget, which may
        // still return null.
        return NewsLogic.linkTarget(link.url.trim());
    }

    /** The announcements currently visible to the player. */
    static List<NewsLogic.Entry> visibleNews(BookCtx c) {
        ServerInfoConfig si = c.cfg().getServerInfoConfig();
        // Visibility is evaluated at the current time in the system default zone, with c::has as
        // the permission check.
        return NewsLogic.visible(si != null ? si.announcements : null, c::has,
                System.currentTimeMillis(), ZoneId.systemDefault());
    }

    /**
     * Builds the news tab. A target is kept only when canOpen accepts it, and its label falls back
     * to targetLabel when the localized link label is blank.
     */
    static List<NewsView> news(BookCtx c, PlayerInfoData data,
                               Predicate<String> canOpen,
                               Function<String, String> targetLabel) {
        List<NewsView> out = new ArrayList<>();
        for (NewsLogic.Entry e : visibleNews(c)) {
            ServerInfoConfig.Announcement a = e.announcement();
            String target = NewsLogic.linkTarget(a.link);
            if (target != null && !canOpen.test(target)) target = null;
            String label = null;
            if (target != null) {
                label = c.loc(a.i18n, "linkLabel", a.linkLabel);
                if (label.isBlank()) label = targetLabel.apply(target);
            }
            // Without player data, every entry counts as unread.
            boolean unread = data == null || !data.hasSeenNews(a.id);
            out.add(new NewsView(a.id, c.loc(a.i18n, "title", a.title),
                    c.loc(a.i18n, "text", a.text), NewsLogic.normalizeType(a.type),
                    e.dateMillis(), e.expiresAtMillis(), a.pinned, unread, label, target));
        }
        return out;
    }

    /** Number of visible announcements the player has not seen. */
    static int unreadNews(BookCtx c, PlayerInfoData data) {
        int n = 0;
        for (NewsLogic.Entry e : visibleNews(c)) {
            // Applies the same unread test as news().
            if (data == null || !data.hasSeenNews(e.announcement().id)) n++;
        }
        return n;
    }

    /**
     * Exact, case-sensitive id match; the first page with that id wins, and no permission is
     * checked here.
     */
    static CustomPagesConfig.CustomPage findPage(BookCtx c, String id) {
        CustomPagesConfig pages = c.cfg().getCustomPagesConfig();
        if (pages == null || pages.pages == null || id == null) return null;
        for (CustomPagesConfig.CustomPage p : pages.pages) {
            if (p != null && id.equals(p.id)) return p;
        }
        return null;
    }

    /**
     * Whether a page may be rendered at all: the player has its permission and it is either
     * listed in the hub or has a command of its own.
     */
    static boolean pageReachable(BookCtx c, CustomPagesConfig.CustomPage p) {
        if (p == null || !c.has(p.permission)) return false;
        return (p.showInHub && !p.hidden)
                || (p.command != null && !p.command.isBlank());
    }

    /**
     * The pages worth a topic button: listed in the hub, not hidden, and visible. Command-only
     * pages stay off this list.
     */
    static List<CustomPagesConfig.CustomPage> listedPages(BookCtx c) {
        CustomPagesConfig pages = c.cfg().getCustomPagesConfig();
        List<CustomPagesConfig.CustomPage> out = new ArrayList<>();
        if (pages == null || pages.pages == null) return out;
        for (CustomPagesConfig.CustomPage p : pages.pages) {
            // Pages without a usable id, or with ":" in it, are skipped.
            if (p == null || p.id == null || p.id.isBlank() || p.id.contains(":")) continue;
            if (p.showInHub && !p.hidden && c.has(p.permission)) out.add(p);
        }
        // Ascending priority; List.sort is stable, so equal priorities keep config order.
        out.sort(Comparator.comparingInt(p -> p.priority));
        return out;
    }

    /**
     * All blocks of a page with translations applied. Grid items carry their action as the
     * block content.
     */
    static List<PageBlock> allBlocks(BookCtx c, CustomPagesConfig.CustomPage page) {
        // A null type is treated as TEXT.
        CustomPagesConfig.PageType type = page.type != null ? page.type : CustomPagesConfig.PageType.TEXT;
        List<PageBlock> blocks = new ArrayList<>();
        switch (type) {
            case LIST, FAQ_STYLE -> {
                // LIST and FAQ_STYLE build the same block shape and differ only in kind.
                String kind = type == CustomPagesConfig.PageType.LIST ? "entry" : "qa";
                // break leaves the switch, so a page without entries yields an empty list.
                if (page.entries == null) break;
                for (CustomPagesConfig.ListEntry e : page.entries) {
                    if (e == null) continue;
                    blocks.add(new PageBlock(kind, c.loc(e.i18n, "content", e.content), null,
                            c.loc(e.i18n, "title", e.title), c.loc(e.i18n, "subtitle", e.subtitle)));
                }
            }
            case GRID -> {
                if (page.gridItems == null) break;
                for (CustomPagesConfig.GridItem g : page.gridItems) {
                    if (g == null) continue;
                    blocks.add(new PageBlock("entry", gridAction(g), null,
                            c.loc(g.i18n, "label", g.label), null));
                }
            }
            // TEXT and any other type are split into blocks from the localized content by
            // PageMarkup.
            default -> blocks.addAll(PageMarkup.textBlocks(c.loc(page.i18n, "content", page.content)));
        }
        return blocks;
    }

    /** The action value of a grid item; command actions get a leading slash. */
    private static String gridAction(CustomPagesConfig.GridItem g) {
        String value = g.actionValue != null ? g.actionValue.trim() : "";
        if (value.isEmpty()) return "";
        // e.g. a command action with value "spawn" becomes "/spawn"; other actions return the
        // trimmed value as is.
        return "command".equalsIgnoreCase(g.action) ? (value.startsWith("/") ? value : "/" + value) : value;
    }

    /** One page of a page, clamped so a shrunken page count can never point past the end. */
    static PageView page(BookCtx c, CustomPagesConfig.CustomPage page, int requested) {
        CustomPagesConfig.PageType type = page.type != null ? page.type : CustomPagesConfig.PageType.TEXT;
        List<PageBlock> blocks = allBlocks(c, page);
        // The kind picks the page size, and GRID pages use the entry size just as LIST pages do.
        String kind = switch (type) {
            case LIST, GRID -> "entry";
            case FAQ_STYLE -> "qa";
            default -> "text";
        };
        int size = PageMarkup.pageSize(kind);
        int pageCount = PageMarkup.pageCount(blocks.size(), size);
        // The requested index is clamped against the current page count before slicing.
        int current = PageMarkup.clampPage(requested, pageCount);
        // The page's own command, if it has one, shown with a leading slash.
        String command = page.command != null && !page.command.isBlank()
                ? "/" + page.command.trim() : null;
        return new PageView(page.id, c.loc(page.i18n, "title", page.title), type.name(),
                command, PageMarkup.slice(blocks, current, size), current, pageCount);
    }

    static String sectionLabel(BookCtx c, String tab) {
        // The key is built from the tab name, e.g. tab "rules" uses "infohub.book.section.rules".
        return c.tr("infohub.book.section." + tab);
    }

    /** The tab a target lives in, or "start" when it cannot be parsed. */
    static String targetTab(String target) {
        BookTargets.Parsed parsed = BookTargets.parse(target);
        return parsed != null ? BookTargets.tabOf(parsed) : "start";
    }

}
