/*
 * Holds FAQ categories and their question entries as public mutable fields, and builds a
 * three-category default set. createDefault makes each category with the private category helper,
 * adds entries to that category's questions list through the entry helper, and then appends the
 * category to the config. countTotalEntries walks the same structure and sums the entry counts,
 * counting a null categories list or a null questions list as zero. The i18n maps carry German
 * copies of name, description, question and answer, passed as field-name and text pairs.
 */
package com.talmevia.infohub.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FaqConfig {

    public SettingsConfig settings = new SettingsConfig();
    public List<FaqCategory> categories = new ArrayList<>();

    /**
     * Returns new objects on each call. The categories come in the order getting_started, economy,
     * technical, with priorities 1 to 3 and 2, 1 and 1 entries, so countTotalEntries on the result
     * gives 4.
     */
    public static FaqConfig createDefault() {
        FaqConfig config = new FaqConfig();

        FaqCategory gettingStarted = category(
            "getting_started",
            "Getting Started",
            "Deco_Map",
            "Help for new players",
            1,
            Localized.de(
                "name", "Erste Schritte",
                "description", "Hilfe für neue Spieler"
            )
        );

        // Each entry's tag list mixes English and German words, for example "start" beside
        // "anfang".
        gettingStarted.questions.add(entry(
            "how_to_start",
            "How do I get started?",
            "Welcome to the server! Use /spawn to get to the starting point. There you find a tutorial that explains the basics.",
            List.of("start", "new", "spawn", "anfang", "neu"),
            Localized.de(
                "question", "Wie fange ich an?",
                "answer", "Willkommen auf dem Server! Nutze /spawn, um zum Startpunkt zu gelangen. Dort findest du ein Tutorial, das dir die Grundlagen erklärt."
            )
        ));

        gettingStarted.questions.add(entry(
            "how_to_claim",
            "How do I protect my land?",
            "Use /claim to claim a plot. You earn free claim blocks through playtime. With /trust <player> you can give others access.",
            List.of("claim", "protect", "land", "schutz", "grundstück"),
            Localized.de(
                "question", "Wie schütze ich mein Grundstück?",
                "answer", "Nutze /claim, um ein Grundstück zu beanspruchen. Du erhältst kostenlose Claim-Blöcke durch Spielzeit. Mit /trust <Spieler> kannst du anderen Zugriff geben."
            )
        ));

        // The config list holds a reference to the category object, so adding the category before
        // its questions would give the same final result.
        config.categories.add(gettingStarted);

        FaqCategory economy = category(
            "economy",
            "Economy",
            "Ore_Gold",
            "Money & trading",
            2,
            Localized.de(
                "name", "Wirtschaft",
                "description", "Fragen zu Geld & Handel"
            )
        );

        economy.questions.add(entry(
            "how_to_earn_money",
            "How do I earn money?",
            "There are several ways: sell items to other players or in a shop, complete quests and farm resources.",
            List.of("money", "earn", "shop", "geld", "verdienen"),
            Localized.de(
                "question", "Wie verdiene ich Geld?",
                "answer", "Es gibt mehrere Wege: Verkaufe Items an andere Spieler oder in einem Shop, schließe Quests ab und farme Ressourcen."
            )
        ));

        config.categories.add(economy);

        FaqCategory technical = category(
            "technical",
            "Technical",
            "Ore_Prisma",
            "Technical questions",
            3,
            Localized.de(
                "name", "Technisches",
                "description", "Technische Fragen"
            )
        );

        technical.questions.add(entry(
            "lag_issues",
            "I am lagging - what can I do?",
            "1. Check your internet connection\n2. Reduce your view distance\n3. Close other programs\n4. If the problem persists, contact the team.",
            List.of("lag", "performance", "slow", "langsam"),
            Localized.de(
                "question", "Ich habe Lag - was kann ich tun?",
                "answer", "1. Prüfe deine Internetverbindung\n2. Reduziere deine Sichtweite\n3. Schließe andere Programme\n4. Bei anhaltenden Problemen kontaktiere das Team."
            )
        ));

        config.categories.add(technical);

        return config;
    }

    /**
     * Sets every FaqCategory field except permission and questions. permission stays null, and
     * questions keeps its empty mutable list, which createDefault then fills.
     */
    private static FaqCategory category(String id, String name, String icon, String description, int priority,
                                        Map<String, Map<String, String>> i18n) {
        FaqCategory category = new FaqCategory();
        category.id = id;
        category.name = name;
        category.icon = icon;
        category.description = description;
        category.priority = priority;
        category.i18n = i18n;
        return category;
    }

    /**
     * Leaves relatedLinks as the empty list from FaqEntry's initialiser.
     */
    private static FaqEntry entry(String id, String question, String answer, List<String> tags,
                                  Map<String, Map<String, String>> i18n) {
        FaqEntry entry = new FaqEntry();
        entry.id = id;
        entry.question = question;
        entry.answer = answer;
        // Callers pass List.of results, which are unmodifiable. Copying into an ArrayList lets
        // later code add or remove tags on the entry.
        entry.tags = new ArrayList<>(tags);
        entry.i18n = i18n;
        return entry;
    }

    /**
     * Example: for the default config the stream sums 2 + 1 + 1 = 4. A category whose questions
     * was set to null adds 0 instead of failing on size().
     */
    public int countTotalEntries() {
        if (categories == null) return 0;
        return categories.stream()
            .mapToInt(c -> c.questions != null ? c.questions.size() : 0)
            .sum();
    }

    /**
     * These defaults apply whenever a FaqConfig is constructed, including by createDefault, which
     * does not change them.
     */
    public static class SettingsConfig {
        public boolean showCategories = true;
        public boolean expandFirstAnswer = false;
        public int itemsPerPage = 5;
    }

    public static class FaqCategory {
        public String id;
        public String name;
        public String icon;
        public String description;
        public String permission;
        /**
         * An unset priority is 99, higher than the 1 to 3 given to the default categories.
         */
        public int priority = 99;
        public List<FaqEntry> questions = new ArrayList<>();
        public Map<String, Map<String, String>> i18n;
    }

    public static class FaqEntry {
        public String id;
        public String question;
        public String answer;
        /**
         * Starts as an empty mutable list, so entries made without the entry helper can still take
         * tags through add.
         */
        public List<String> tags = new ArrayList<>();
        public List<RelatedLink> relatedLinks = new ArrayList<>();
        public Map<String, Map<String, String>> i18n;
    }

    public static class RelatedLink {
        public String label;
        /**
         * Every RelatedLink field starts null; the default FAQ entries have no related links.
         */
        public String url;
        public String action;
        public Map<String, Map<String, String>> i18n;
    }
    
    /**
     * Adds no fields or methods, so it holds exactly FaqEntry's data. The questions lists are
     * typed as FaqEntry, and the entry helper builds plain FaqEntry objects, not this subtype.
     */
    public static class FaqQuestion extends FaqEntry {
    }
}
