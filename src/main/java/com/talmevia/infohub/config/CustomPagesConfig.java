/*
 * Describes pages, each with one of four layouts, as public mutable fields with defaults.
 * createDefault returns two sample pages. One is a LIST page whose body lives in ListEntry items.
 * The other is a TEXT page whose body is a single markup string in content, with entries and
 * gridItems left empty. Each page, entry and grid item can carry an i18n map holding translated
 * copies of its text fields.
 */
package com.talmevia.infohub.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomPagesConfig {

    public List<CustomPage> pages = new ArrayList<>();

    /**
     * Builds fresh objects on each call. The pages are appended in the order changelog then
     * donate, with priorities 10 and 20.
     */
    public static CustomPagesConfig createDefault() {
        CustomPagesConfig config = new CustomPagesConfig();

        CustomPage changelog = new CustomPage();
        changelog.id = "changelog";
        changelog.title = "Server Changelog";
        changelog.icon = "Ore_Prisma";
        changelog.type = PageType.LIST;
        changelog.showInHub = true;
        // Only the changelog page sets a command; donate leaves command null and commandAliases
        // empty.
        changelog.command = "changelog";
        changelog.priority = 10;
        changelog.i18n = Localized.de("title", "Server-Changelog");

        ListEntry v120 = new ListEntry();
        v120.title = "v1.2.0 - Big Update";
        v120.subtitle = "2026-02-01";
        // The text mixes &-prefixed codes with \n line breaks, and blank lines separate groups.
        // The German copy below keeps the same codes and breaks.
        v120.content = "&aAdded:&r New spawn area with tutorial\n&aAdded:&r Custom enchantments\n\n&eChanged:&r Economy balancing\n\n&cFixed:&r Login issues";
        // The arguments are alternating field names and texts: two pairs here, one for title and
        // one for content.
        v120.i18n = Localized.de("title", "v1.2.0 - Großes Update",
                "content", "&aNeu:&r Neuer Spawn mit Tutorial\n&aNeu:&r Eigene Verzauberungen\n\n&eGeändert:&r Wirtschafts-Balancing\n\n&cBehoben:&r Login-Probleme");
        // entries is initialised on the page, so entries can be added without first creating the
        // list. The higher version is added first.
        changelog.entries.add(v120);

        ListEntry v110 = new ListEntry();
        v110.title = "v1.1.0 - Quality of Life";
        v110.subtitle = "2026-01-15";
        v110.content = "&aAdded:&r Daily rewards\n\n&eChanged:&r Shop prices\n\n&cFixed:&r Various minor bugs";
        v110.i18n = Localized.de("title", "v1.1.0 - Komfort",
                "content", "&aNeu:&r Tägliche Belohnungen\n\n&eGeändert:&r Shop-Preise\n\n&cBehoben:&r Diverse kleine Fehler");
        changelog.entries.add(v110);

        config.pages.add(changelog);

        CustomPage donate = new CustomPage();
        donate.id = "donate";
        donate.title = "Support Us";
        donate.icon = "Ore_Gold";
        donate.type = PageType.TEXT;
        donate.showInHub = true;
        donate.priority = 20;
        // Uses Markdown-style # and ## headings, dash bullets and ** emphasis inside one string,
        // with \n separating lines.
        donate.content = "# Thank you for supporting the server!\nYour support helps us to:\n- keep the server running 24/7\n- add new features and content\n\n## How to support\nVisit **store.example.com** - every supporter receives a special prefix.";
        donate.i18n = Localized.de("title", "Unterstütze uns",
                "content", "# Danke, dass du den Server unterstützt!\nDeine Unterstützung hilft uns:\n- den Server rund um die Uhr zu betreiben\n- neue Funktionen und Inhalte zu bauen\n\n## So kannst du helfen\nBesuche **store.example.com** - jeder Unterstützer erhält ein besonderes Präfix.");
        config.pages.add(donate);

        return config;
    }

    /**
     * The defaults use only TEXT and LIST; no sample page is built with FAQ_STYLE or GRID.
     */
    public enum PageType {
        TEXT,
        LIST,
        FAQ_STYLE,
        GRID
    }

    public static class CustomPage {
        public String id;
        public String title;
        public String icon;
        /**
         * A page built without any setup is a TEXT page with showInHub true, quickAccess and
         * hidden false, and priority 99.
         */
        public PageType type = PageType.TEXT;
        public boolean showInHub = true;
        public boolean quickAccess = false;
        public boolean hidden = false;
        public String command;
        public List<String> commandAliases = new ArrayList<>();
        public String permission;
        public int priority = 99;
        public String content;
        public List<ListEntry> entries = new ArrayList<>();
        public List<GridItem> gridItems = new ArrayList<>();
        public Map<String, Map<String, String>> i18n;
    }

    public static class ListEntry {
        public String title;
        public String subtitle;
        public String content;
        public String icon;
        /**
         * Unlike FaqEntry.tags, this has no initialiser, so it stays null unless set. The sample
         * entries set neither tags nor icon.
         */
        public List<String> tags;
        public Map<String, Map<String, String>> i18n;
    }

    public static class GridItem {
        /**
         * Every GridItem field starts null.
         */
        public String label;
        public String icon;
        public String action;
        public String actionValue;
        public Map<String, Map<String, String>> i18n;
    }
}
