/*
 * Runs the book's global search. search strips and truncates the query and checks the enabled flag
 * and minimum length. It then lets one collector per content kind score its items with
 * SearchRanker and append hits to a shared list. Each collector keeps a hit only for a positive
 * score and stamps it with its insertion position, so the final sort by descending score keeps
 * collector order on ties. Hits are capped at maxResults, and counts is tallied only from the hits
 * that made the cut. Each hit's path is the localized section title, optionally followed by a
 * sub-label joined with ›.
 */
package com.talmevia.infohub.book;

import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.service.NewsLogic;
import com.talmevia.infohub.service.PageMarkup;
import com.talmevia.infohub.service.RulesState;
import com.talmevia.infohub.service.SearchRanker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Globale Suche über Regeln, FAQ, Befehle, News, eigene Seiten und Teammitglieder. Jede Art wird gegen ihren
 * {@code searchIn}-Schalter und (außer eigenen Seiten) gegen ihre Sichtbarkeit geprüft; {@code counts} wird
 * für alle Arten geliefert.
 */
final class SearchViews {
    /** Reihenfolge der Arten. */
    static final List<String> TYPES = List.of("rule", "faq", "command", "news", "page", "team");

    private SearchViews() {}

    /** Interner Treffer mit Score + Einsetz-Index (stabile Reihung bei Score-Gleichstand). */
    private record Scored(SearchHit hit, int score, int order) {}

    /**
     * Returns no hits, with every count at zero, when the search config is missing or disabled or
     * the query is too short; the returned query is the stripped, truncated form in every case.
     */
    static SearchView search(BookCtx c, String rawQuery, Predicate<String> sectionVisible) {
        InfoHubConfig.GlobalSearchConfig cfg = c.cfg().getMainConfig().globalSearch;
        // A null query becomes empty, which then always fails the length check below because the
        // minimum is at least 1.
        String query = rawQuery == null ? "" : rawQuery.strip();
        // Caps the query at 64 characters, so a 100-character input keeps only its first 64 for
        // both scoring and the echoed query.
        if (query.length() > 64) query = query.substring(0, 64);

        // Pre-seeding every kind with 0 in TYPES order makes counts list all six kinds in a fixed
        // order, including kinds that are switched off or have no hits.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String t : TYPES) counts.put(t, 0);
        // Math.max makes a minQueryLength of 0 or below act as 1, so an empty query never
        // searches.
        if (cfg == null || !cfg.enabled || query.length() < Math.max(1, cfg.minQueryLength)) {
            return new SearchView(query, List.of(), counts);
        }

        // The query is split into words once, and every collector reuses those words for scoring
        // and snippets.
        List<String> words = SearchRanker.words(query);
        // A missing searchIn block falls back to a fresh SearchInConfig, so its default switches
        // apply.
        InfoHubConfig.SearchInConfig in = cfg.searchIn != null ? cfg.searchIn : new InfoHubConfig.SearchInConfig();

        List<Scored> found = new ArrayList<>();
        // A kind is searched only when its switch is on and the caller's predicate reports its
        // section as visible; the call order here is also the tie order after sorting.
        if (in.rules && sectionVisible.test("rules")) rules(c, words, found);
        if (in.faq && sectionVisible.test("faq")) faq(c, words, found);
        if (in.commands && sectionVisible.test("commands")) commands(c, words, found);
        if (in.news && sectionVisible.test("news")) news(c, words, found);
        if (in.pages) pages(c, words, found);          // eigene Seiten: nur ihr eigener Art-Schalter
        if (in.team && sectionVisible.test("team")) team(c, words, found);

        // bester Score zuerst; stabile Einsetz-Reihung bei Gleichstand
        found.sort(Comparator.comparingInt((Scored s1) -> -s1.score()).thenComparingInt(Scored::order));
        // A non-positive maxResults falls back to 20; for example, maxResults 0 with 35 matches
        // returns the 20 best.
        int max = cfg.maxResults > 0 ? cfg.maxResults : 20;

        List<SearchHit> hits = new ArrayList<>();
        // counts grows only for hits that are kept, so with a cap of 20 and 30 rule matches,
        // counts for rule is 20, not 30.
        for (Scored s : found) {
            if (hits.size() >= max) break;
            hits.add(s.hit());
            counts.merge(s.hit().type(), 1, Integer::sum);
        }
        return new SearchView(query, hits, counts);
    }

    /**
     * Discards items whose score is 0 or below and stamps each kept hit with its position in
     * found, which breaks score ties in search.
     */
    private static void add(List<Scored> found, int score, SearchHit hit) {
        if (score > 0) found.add(new Scored(hit, score, found.size()));
    }

    /**
     * Looks up the localized section title for tab; a null or blank sub gives the title alone,
     * otherwise a section titled Rules with sub General gives Rules › General.
     */
    private static String path(BookCtx c, String tab, String sub) {
        String sec = c.tr("infohub.book.section." + tab);
        return sub == null || sub.isBlank() ? sec : sec + " › " + sub;
    }

    /**
     * Scores each rule in the visible categories by its localized title, the category name as the
     * only keyword, and a body built from short text, full text and consequence; the target token
     * joins the category and rule ids derived by RulesState from the config positions.
     */
    private static void rules(BookCtx c, List<String> words, List<Scored> found) {
        for (ContentViews.RuleCat rc : ContentViews.visibleRuleCategories(c)) {
            RulesConfig.RuleCategory cat = rc.category();
            String catName = c.loc(cat.i18n, "name", cat.name);
            // A null rule list is treated as empty.
            List<RulesConfig.Rule> list = cat.rules != null ? cat.rules : List.of();
            for (int r = 0; r < list.size(); r++) {
                RulesConfig.Rule rule = list.get(r);
                // Null rules are skipped, but r still advances, so later rules keep their config
                // position for ruleId.
                if (rule == null) continue;
                String title = c.loc(rule.i18n, "title", rule.title);
                // The three parts are joined with spaces, and this same body is the source for the
                // snippet.
                String body = c.loc(rule.i18n, "shortText", rule.getShortText()) + " "
                        + c.loc(rule.i18n, "fullText", rule.getFullText()) + " "
                        + c.loc(rule.i18n, "consequence", rule.consequence);
                int score = SearchRanker.score(words, title, List.of(catName), body);
                add(found, score, new SearchHit("rule", title, SearchRanker.snippet(body, words),
                        path(c, "rules", catName), "rule:" + RulesState.categoryId(cat, rc.index()) + ":" + RulesState.ruleId(rule, r)));
            }
        }
    }

    /**
     * Scores each FAQ entry by its localized question as title, its tags as keywords and its
     * answer as body; the snippet comes from the answer, and a skipped null entry still uses up
     * its index for faqEntryId.
     */
    private static void faq(BookCtx c, List<String> words, List<Scored> found) {
        for (ContentViews.FaqCat fc : ContentViews.visibleFaqCategories(c)) {
            FaqConfig.FaqCategory cat = fc.category();
            String catName = c.loc(cat.i18n, "name", cat.name);
            List<FaqConfig.FaqEntry> list = cat.questions != null ? cat.questions : List.of();
            for (int i = 0; i < list.size(); i++) {
                FaqConfig.FaqEntry e = list.get(i);
                if (e == null) continue;
                String question = c.loc(e.i18n, "question", e.question);
                String answer = c.loc(e.i18n, "answer", e.answer);
                int score = SearchRanker.score(words, question, e.tags, answer);
                add(found, score, new SearchHit("faq", question, SearchRanker.snippet(answer, words),
                        path(c, "faq", catName), "faq:" + ContentViews.faqEntryId(cat, fc.index(), e, i)));
            }
        }
    }

    /**
     * Every command from CommandViews is a candidate; the hit title gets a leading slash, and the
     * command's category becomes the path sub-label.
     */
    private static void commands(BookCtx c, List<String> words, List<Scored> found) {
        for (CommandView cmd : CommandViews.commands(c).commands()) {
            // ist die Beschreibung ein i18n-Schlüssel, nur über Namen/Aliase suchen, nicht über den Schlüssel.
            int score = SearchRanker.score(words, cmd.name(), cmd.aliases(), cmd.descIsKey() ? "" : cmd.desc());
            // snippet = kurze Zeile; bei einem Schlüssel bliebe sonst der rohe i18n-Schlüssel sichtbar.
            add(found, score, new SearchHit("command", "/" + cmd.name(),
                    cmd.descIsKey() ? "" : cmd.shortDesc(), path(c, "commands", cmd.category()), "cmd:" + cmd.id()));
        }
    }

    /**
     * Scores each visible news entry by localized title and text, with no keywords; sub is null,
     * so the path is just the news section title.
     */
    private static void news(BookCtx c, List<String> words, List<Scored> found) {
        for (NewsLogic.Entry e : ContentViews.visibleNews(c)) {
            ServerInfoConfig.Announcement a = e.announcement();
            String title = c.loc(a.i18n, "title", a.title), text = c.loc(a.i18n, "text", a.text);
            int score = SearchRanker.score(words, title, List.of(), text);
            add(found, score, new SearchHit("news", title, SearchRanker.snippet(text, words),
                    path(c, "news", null), "news:" + a.id));
        }
    }

    /**
     * Text pages give one hit for the whole page; all other page types give one hit per matching
     * block, each targeted at the sub-page that holds the block.
     */
    private static void pages(BookCtx c, List<String> words, List<Scored> found) {
        for (CustomPagesConfig.CustomPage page : ContentViews.listedPages(c)) {
            String title = c.loc(page.i18n, "title", page.title);
            // A page with no type is handled as a TEXT page.
            CustomPagesConfig.PageType type = page.type != null ? page.type : CustomPagesConfig.PageType.TEXT;
            if (type == CustomPagesConfig.PageType.TEXT) {       // eine Text-Seite: führt zur Seite selbst
                String content = c.loc(page.i18n, "content", page.content);
                int score = SearchRanker.score(words, title, List.of(), content);
                add(found, score, new SearchHit("page", title, SearchRanker.snippet(content, words),
                        path(c, "page", title), "page:" + page.id));
                continue;
            }
            // Inhaltsseite → jeder passende Block, auf seine Unterseite verlinkt
            List<PageBlock> blocks = ContentViews.allBlocks(c, page);
            // FAQ_STYLE pages use the qa page size and other non-text pages use the entry size;
            // pageOf turns a block index and this size into the sub-page number put into the
            // target.
            String kind = type == CustomPagesConfig.PageType.FAQ_STYLE ? "qa" : "entry";
            int size = PageMarkup.pageSize(kind);
            for (int i = 0; i < blocks.size(); i++) {
                PageBlock b = blocks.get(i);
                // The page title and, if set, the block subtitle are keywords, so a block also
                // matches on its page's title; a new list per block stops subtitles from piling up
                // across blocks.
                List<String> keywords = new ArrayList<>(List.of(title));
                if (b.subtitle() != null) keywords.add(b.subtitle());
                int score = SearchRanker.score(words, b.title(), keywords, b.text());
                // Titel = Block-Titel; der Seitentitel steht im Pfad
                add(found, score, new SearchHit("page", b.title(), SearchRanker.snippet(b.text(), words),
                        path(c, "page", title), "page:" + page.id + ":" + PageMarkup.pageOf(i, size)));
            }
        }
    }

    /**
     * Searches members as TeamViews.team groups them: name is the title, rank and group name are
     * keywords, and role is the body; the snippet falls back to the rank when the role is blank,
     * and every team hit targets the team tab as a whole.
     */
    private static void team(BookCtx c, List<String> words, List<Scored> found) {
        for (TeamGroupView g : TeamViews.team(c).groups()) {
            for (MemberView m : g.members()) {
                int score = SearchRanker.score(words, m.name(), List.of(m.rank(), g.name()), m.role());
                add(found, score, new SearchHit("team", m.name(),
                        m.role() == null || m.role().isBlank() ? m.rank() : m.role(), path(c, "team", g.name()), "team"));
            }
        }
    }
}
