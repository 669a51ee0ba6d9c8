/*
 * Holds the rules section: display settings plus categories that each carry their own rules, all
 * as public mutable fields. createDefault builds two English categories with five rules in total.
 * Every translatable field has a German overlay keyed by field name, so Localized.text can resolve
 * it per player. Rule falls back to description for its short and full text, and countTotalRules
 * sums the rules across categories.
 */
package com.talmevia.infohub.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RulesConfig {

    public SettingsConfig settings = new SettingsConfig();
    public List<RuleCategory> categories = new ArrayList<>();

    public static class SettingsConfig {
        public boolean showRuleNumbers = true;
        public int itemsPerPage = 5;
    }

    public static class RuleCategory {
        public String id;
        public String name;
        public String icon;
        public String description;
        public String permission;
        /**
         * Categories built by createDefault use 1 and 2. A category loaded without a priority
         * keeps 99.
         */
        public int priority = 99;
        /**
         * Starts as an empty list rather than null, though a loaded config may still hold null,
         * which countTotalRules tolerates.
         */
        public List<Rule> rules = new ArrayList<>();

        /** Per-field translations for name/description. See {@link Localized}. */
        public Map<String, Map<String, String>> i18n;
    }

    public static class Rule {
        public String id;
        public String title;
        public String shortText;
        public String fullText;
        public String description;
        public String consequence;
        /**
         * Used when a loaded rule omits severity. The built-in rules use the strings medium, high
         * and critical.
         */
        public String severity = "medium";
        public String icon;

        /** Per-field translations for title/shortText/fullText. See {@link Localized}. */
        public Map<String, Map<String, String>> i18n;

        /**
         * An empty shortText falls back to description, but a whitespace-only one does not,
         * because only isEmpty is checked. With shortText "" and description "Be nice" the result
         * is "Be nice"; when both are null it is null.
         */
        public String getShortText() {
            return shortText != null && !shortText.isEmpty() ? shortText : description;
        }

        /**
         * Same fallback rule as getShortText, applied to fullText.
         */
        public String getFullText() {
            return fullText != null && !fullText.isEmpty() ? fullText : description;
        }
    }

    public static RulesConfig createDefault() {
        RulesConfig config = new RulesConfig();

        // Plain texts are English; every translatable field carries a de-DE
        // overlay, other players see the plain fallback.
        RuleCategory general = category("general", "General Rules", "Deco_Scroll", "Basic server rules", 1,
                Localized.de("name", "Allgemeine Regeln", "description", "Grundlegende Server-Regeln"));
        // Overlay keys must equal the field names later passed to Localized.text, here title,
        // shortText and fullText. A misspelled key silently yields the English text, because the
        // lookup then finds no value.
        general.rules.add(rule("respect", "Be respectful",
                "Treat other players with respect.",
                "Treat every player and the team with respect. Insults, discrimination and bullying are not tolerated and lead to sanctions.",
                "high", "Food_Bread",
                Localized.de("title", "Respektvoller Umgang",
                        "shortText", "Behandle andere Spieler mit Respekt.",
                        "fullText", "Behandle alle Spieler und das Team mit Respekt. Beleidigungen, Diskriminierung und Mobbing werden nicht toleriert und f\u00fchren zu Sanktionen.")));
        general.rules.add(rule("no_cheating", "No cheating",
                "Hacks and cheats are forbidden.",
                "Using hacks, cheats, exploits or unfair modifications is strictly forbidden. This includes fly hacks, speed hacks, X-ray and similar tools.",
                "critical", "Weapon_Sword_Iron",
                Localized.de("title", "Kein Cheating",
                        "shortText", "Hacks und Cheats sind verboten.",
                        "fullText", "Die Verwendung von Hacks, Cheats, Exploits oder unfairen Modifikationen ist strengstens untersagt. Dazu geh\u00f6ren Fly-Hacks, Speed-Hacks, X-Ray und \u00c4hnliches.")));
        general.rules.add(rule("no_spam", "No spam",
                "Do not spam the chat.",
                "Repeated or pointless messages in the chat are not allowed. This includes excessive capital letters and advertising.",
                "medium", "Deco_Scroll",
                Localized.de("title", "Kein Spam",
                        "shortText", "Spam im Chat ist verboten.",
                        "fullText", "Wiederholte oder sinnlose Nachrichten im Chat sind untersagt. Dazu geh\u00f6ren auch \u00fcberm\u00e4\u00dfige Gro\u00dfschreibung und Werbung.")));
        config.categories.add(general);

        RuleCategory building = category("building", "Building Rules", "Tool_Pickaxe_Iron", "Rules for building", 2,
                Localized.de("name", "Bau-Regeln", "description", "Regeln f\u00fcr das Bauen"));
        building.rules.add(rule("no_griefing", "No griefing",
                "Do not destroy other players' builds.",
                "Deliberately destroying or damaging other players' builds is forbidden. Violations can lead to a permanent ban.",
                "critical", "Tool_Hatchet_Iron",
                Localized.de("title", "Kein Griefing",
                        "shortText", "Zerst\u00f6re keine Bauwerke anderer.",
                        "fullText", "Das absichtliche Zerst\u00f6ren oder Besch\u00e4digen von Bauwerken anderer Spieler ist verboten. Bei Verst\u00f6\u00dfen droht ein permanenter Ausschluss.")));
        building.rules.add(rule("claim_rules", "Claim distance",
                "Keep your distance from other claims.",
                "Build at least 50 blocks away from other claims and respect the borders of other players.",
                "medium", "Deco_Map",
                Localized.de("title", "Claim-Abstand",
                        "shortText", "Halte Abstand zu anderen Claims.",
                        "fullText", "Baue mindestens 50 Bl\u00f6cke entfernt von anderen Claims und respektiere die Grenzen anderer Spieler.")));
        config.categories.add(building);

        return config;
    }

    /**
     * The returned category starts with the empty rule list from its field initializer, so callers
     * add rules straight to category.rules.
     */
    private static RuleCategory category(String id, String name, String icon, String description,
                                         int priority, Map<String, Map<String, String>> i18n) {
        RuleCategory category = new RuleCategory();
        category.id = id;
        category.name = name;  // plain fallback (English)
        category.icon = icon;
        category.description = description;  // plain fallback
        category.priority = priority;
        category.i18n = i18n;  // de-DE overlay; non-German players see the plain fallback
        return category;
    }

    /**
     * Leaves description unset, so getShortText and getFullText return the given texts as long as
     * those are non-empty.
     */
    private static Rule rule(String id, String title, String shortText, String fullText, String severity,
                             String icon, Map<String, Map<String, String>> i18n) {
        Rule rule = new Rule();
        rule.id = id;
        rule.title = title;  // plain fallback
        rule.shortText = shortText;  // plain fallback
        rule.fullText = fullText;  // plain fallback
        rule.severity = severity;
        rule.icon = icon;
        rule.i18n = i18n;  // de-DE overlay
        return rule;
    }

    /**
     * A null category list or a null rule list counts as zero. The default config yields 3 + 2 =
     * 5.
     */
    public int countTotalRules() {
        if (categories == null) return 0;
        return categories.stream()
                .mapToInt(c -> c.rules != null ? c.rules.size() : 0)
                .sum();
    }
}
