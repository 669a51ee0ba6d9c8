/*
 * Runs a case-insensitive substring search for a player across discovered commands, FAQ entries
 * and rules, and gathers the hits into a SearchResults object. search rejects null or short
 * queries, then lowercases and trims the query. It fills the results in a fixed order: commands,
 * then FAQ, then rules. Each section runs only while the shared total is below the configured
 * maximum, and FAQ or rule categories whose permission the sender lacks are skipped. Each list is
 * then sorted on its own so the closest matches come first. The cap is applied before sorting, so
 * it decides which hits are kept, not their order.
 */
package com.talmevia.infohub.service;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.config.RulesConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Service for searching across commands, FAQ entries, and rules.
 */
public class GlobalSearchService {

    /**
     * Live plugin configuration; minQueryLength, maxResults, the searchIn toggles and the FAQ and
     * rule data are read from it on every call, so config changes apply to the next search.
     */
    private final InfoHubConfig config;
    private final CommandDiscoveryService commandDiscovery;
    private final PermissionService permissionService;

    public GlobalSearchService(
            InfoHubConfig config,
            CommandDiscoveryService commandDiscovery,
            PermissionService permissionService
    ) {
        this.config = config;
        this.commandDiscovery = commandDiscovery;
        this.permissionService = permissionService;
    }

    /**
     * Search results container.
     */
    public static class SearchResults {
        /**
         * Holds the query exactly as passed to search, untrimmed and in its original case; sorting
         * uses the lowercased, trimmed form passed to sortByRelevance instead.
         */
        private final String query;
        private final List<CommandResult> commands;
        private final List<FaqResult> faqEntries;
        private final List<RuleResult> rules;

        public SearchResults(String query) {
            this.query = query;
            this.commands = new ArrayList<>();
            this.faqEntries = new ArrayList<>();
            this.rules = new ArrayList<>();
        }

        public void addCommand(CommandResult cmd) { commands.add(cmd); }
        public void addFaq(FaqResult faq) { faqEntries.add(faq); }
        public void addRule(RuleResult rule) { rules.add(rule); }

        /**
         * search uses this sum as the single counter for the maxResults cap, so commands added
         * first reduce the room left for FAQ and rule hits.
         */
        public int getTotalCount() {
            return commands.size() + faqEntries.size() + rules.size();
        }

        public String getQuery() { return query; }
        public List<CommandResult> getCommands() { return commands; }
        public List<FaqResult> getFaqEntries() { return faqEntries; }
        public List<RuleResult> getRules() { return rules; }
        public boolean isEmpty() { return getTotalCount() == 0; }

        /**
         * Sort all results by relevance (exact matches first).
         */
        public void sortByRelevance(String query) {
            // Boolean keys sort false before true, so negating each test puts matches first. For
            // the query "ban", a command named "ban" ranks before "banlist", which ranks before
            // "unban", and any remaining ties fall back to the case-sensitive name. Only the item
            // text is lowercased in the startsWith and contains tests, so they work because search
            // passes an already lowercased query.
            commands.sort(Comparator
                    .comparing((CommandResult c) -> !c.name.equalsIgnoreCase(query))
                    .thenComparing(c -> !c.name.toLowerCase().startsWith(query))
                    .thenComparing(c -> c.name)
            );

            // FAQ entries whose question contains the query come before those found only through
            // the answer or tags; ties are ordered by question text.
            faqEntries.sort(Comparator
                    .comparing((FaqResult f) -> !f.question.toLowerCase().contains(query))
                    .thenComparing(f -> f.question)
            );

            // Rules matched in the title come before those matched only through their short or
            // full text; ties are ordered by title.
            rules.sort(Comparator
                    .comparing((RuleResult r) -> !r.title.toLowerCase().contains(query))
                    .thenComparing(r -> r.title)
            );
        }
    }

    public static class CommandResult {
        public final String name;
        public final String description;
        public final String aliases;
        public final boolean hasSubCommands;

        public CommandResult(CommandDiscoveryService.CommandInfo cmd) {
            this.name = cmd.getName();
            this.description = cmd.getDescription();
            this.aliases = cmd.getAliasesString();
            this.hasSubCommands = cmd.hasSubCommands();
        }
    }

    public static class FaqResult {
        public final String id;
        public final String question;
        public final String answer;
        public final String categoryId;
        public final String categoryName;

        public FaqResult(FaqConfig.FaqEntry entry, FaqConfig.FaqCategory category) {
            // Null fields become empty strings, which keeps the question comparator in
            // sortByRelevance from meeting a null; the category itself must be non-null.
            this.id = entry.id != null ? entry.id : "";
            this.question = entry.question != null ? entry.question : "";
            this.answer = entry.answer != null ? entry.answer : "";
            this.categoryId = category.id != null ? category.id : "";
            this.categoryName = category.name != null ? category.name : "";
        }
    }

    public static class RuleResult {
        public final String id;
        public final String title;
        public final String shortText;
        public final String severity;
        public final String categoryId;
        public final String categoryName;

        public RuleResult(RulesConfig.Rule rule, RulesConfig.RuleCategory category) {
            this.id = rule.id != null ? rule.id : "";
            this.title = rule.title != null ? rule.title : "";
            this.shortText = rule.shortText != null ? rule.shortText : "";
            // A missing severity falls back to "low", while every other missing field becomes an
            // empty string.
            this.severity = rule.severity != null ? rule.severity : "low";
            this.categoryId = category.id != null ? category.id : "";
            this.categoryName = category.name != null ? category.name : "";
        }
    }

    /**
     * Search all content.
     */
    public SearchResults search(CommandSender player, String query) {
        SearchResults results = new SearchResults(query);

        // A null query, or one shorter than minQueryLength, returns empty results. Length is
        // measured before trimming: with a minimum of 3, the input "  a" passes this check and is
        // then searched as "a".
        if (query == null || query.length() < config.getMainConfig().globalSearch.minQueryLength) {
            return results;
        }

        String lowerQuery = query.toLowerCase().trim();
        int maxResults = config.getMainConfig().globalSearch.maxResults;
        InfoHubConfig.SearchInConfig searchIn = config.getMainConfig().globalSearch.searchIn;

        // Search commands
        if (searchIn.commands) {
            // ensureLoaded is called before every command search; searchCommands receives the
            // lowercased query together with the sender.
            commandDiscovery.ensureLoaded();
            List<CommandDiscoveryService.CommandInfo> commands = commandDiscovery.searchCommands(lowerQuery, player);
            for (CommandDiscoveryService.CommandInfo cmd : commands) {
                results.addCommand(new CommandResult(cmd));
                // The cap is checked after each add. With maxResults 5 and eight matching
                // commands, exactly five are kept, and the FAQ and rule sections below are
                // skipped.
                if (results.getTotalCount() >= maxResults) break;
            }
        }

        // Search FAQ
        if (searchIn.faq && results.getTotalCount() < maxResults) {
            // Runs only if commands left room under the cap.
            searchFaq(player, lowerQuery, results, maxResults);
        }

        // Search Rules
        if (searchIn.rules && results.getTotalCount() < maxResults) {
            searchRules(player, lowerQuery, results, maxResults);
        }

        // Sort by relevance
        results.sortByRelevance(lowerQuery);

        return results;
    }

    /**
     * Walks categories in config order. It skips null categories, null question lists, null
     * entries and any category whose permission the sender lacks; a category with no permission is
     * searched for every sender.
     */
    private void searchFaq(CommandSender player, String query, SearchResults results, int maxResults) {
        FaqConfig faqConfig = config.getFaqConfig();
        if (faqConfig == null || faqConfig.categories == null) return;

        for (FaqConfig.FaqCategory category : faqConfig.categories) {
            if (category == null || category.questions == null) continue;
            if (category.permission != null && !player.hasPermission(category.permission)) continue;

            for (FaqConfig.FaqEntry entry : category.questions) {
                if (entry == null) continue;

                if (matchesFaq(entry, query)) {
                    results.addFaq(new FaqResult(entry, category));
                    // Returning rather than breaking means a full cap also stops the scan of later
                    // categories.
                    if (results.getTotalCount() >= maxResults) return;
                }
            }
        }
    }

    /**
     * An entry matches if the query is a substring of its lowercased question, answer or any tag,
     * checked in that order and stopping at the first hit; null fields and tags are skipped. The
     * query must already be lowercase.
     */
    private boolean matchesFaq(FaqConfig.FaqEntry entry, String query) {
        // Check question
        if (entry.question != null && entry.question.toLowerCase().contains(query)) {
            return true;
        }

        // Check answer
        if (entry.answer != null && entry.answer.toLowerCase().contains(query)) {
            return true;
        }

        // Check tags
        if (entry.tags != null) {
            for (String tag : entry.tags) {
                if (tag != null && tag.toLowerCase().contains(query)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Mirrors searchFaq for rule categories, with the same null and permission skips and the same
     * early return once the shared total reaches maxResults.
     */
    private void searchRules(CommandSender player, String query, SearchResults results, int maxResults) {
        RulesConfig rulesConfig = config.getRulesConfig();
        if (rulesConfig == null || rulesConfig.categories == null) return;

        for (RulesConfig.RuleCategory category : rulesConfig.categories) {
            if (category == null || category.rules == null) continue;
            if (category.permission != null && !player.hasPermission(category.permission)) continue;

            for (RulesConfig.Rule rule : category.rules) {
                if (rule == null) continue;

                if (matchesRule(rule, query)) {
                    results.addRule(new RuleResult(rule, category));
                    if (results.getTotalCount() >= maxResults) return;
                }
            }
        }
    }

    /**
     * A rule matches on a lowercase substring of its title, short text or full text. fullText is
     * searched but not carried into RuleResult, so a hit may come from text the result does not
     * hold.
     */
    private boolean matchesRule(RulesConfig.Rule rule, String query) {
        // Check title
        if (rule.title != null && rule.title.toLowerCase().contains(query)) {
            return true;
        }

        // Check short text
        if (rule.shortText != null && rule.shortText.toLowerCase().contains(query)) {
            return true;
        }

        // Check full text
        if (rule.fullText != null && rule.fullText.toLowerCase().contains(query)) {
            return true;
        }

        return false;
    }
}
