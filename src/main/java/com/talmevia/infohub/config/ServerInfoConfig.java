/*
 * Holds the server-wide info shown in the hub as public mutable fields with non-null defaults. It
 * covers the server block, a list of links, stats toggles with custom stats, and announcements.
 * createDefault fills an English sample with German overlays on selected fields. NewsMigration
 * later edits the announcement objects in place to give them ids and dates.
 */
package com.talmevia.infohub.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerInfoConfig {

    public ServerConfig server = new ServerConfig();
    public List<LinkDefinition> links = new ArrayList<>();
    public StatsConfig stats = new StatsConfig();
    public List<Announcement> announcements = new ArrayList<>();

    public static class ServerConfig {
        public String name = "My Server";
        public String version = "1.0.0";
        public String description = "Welcome to our Hytale server!";
        /**
         * tagline and address have no default and stay null unless createDefault or the loaded
         * config sets them.
         */
        public String tagline;
        public String address;

        /** Translations for description/tagline. See {@link Localized}. */
        public Map<String, Map<String, String>> i18n;
    }

    public static class LinkDefinition {
        public String id;
        public String name;
        public String icon;
        public String url;
        public String description;
        public boolean copyable = true;
        public int priority = 99;

        /** Translations for name/description. See {@link Localized}. */
        public Map<String, Map<String, String>> i18n;
    }

    public static class StatsConfig {
        public boolean showPlayerCount = true;
        public boolean showUptime = true;
        public boolean showVersion = true;
        public boolean showTotalPlayers = true;
        public List<CustomStat> customStats = new ArrayList<>();
    }

    public static class CustomStat {
        public String name;
        public String value;
        public String icon;

        /** Per-field translations. See {@link Localized}. */
        public Map<String, Map<String, String>> i18n;
    }

    public static class Announcement {
        /**
         * NewsMigration replaces a blank, duplicate or colon-containing id with a generated one
         * and trims surrounding whitespace from any other id.
         */
        public String id;
        public String title;
        public String text;
        public String type = "info";
        public int priority = 99;

        /**
         * Local date of the entry ({@code yyyy-MM-dd} when stamped by
         * {@link NewsMigration}). May be blank in loaded configs.
         */
        public String date;
        public String expiresAt;
        public boolean pinned;

        public String link; // optional link, e.g. section:rules
        public String linkLabel;
        public String permission;

        /** Translations for title/text. See {@link Localized}. */
        public Map<String, Map<String, String>> i18n;
    }

    public static ServerInfoConfig createDefault() {
        ServerInfoConfig config = new ServerInfoConfig();

        // German overlays for the translatable fields; non-German players see the
        // plain fallback text.
        config.server.tagline = "Welcome to our server";
        // The overlay covers only tagline and description, so name and version always show their
        // plain text.
        config.server.i18n = Localized.de(
                "tagline", "Willkommen auf unserem Server",
                "description", "Willkommen auf unserem Hytale-Server!");

        config.links.add(link("discord", "Discord", "Deco_Scroll",
                "https://discord.gg/example", "Join our Discord!", 1,
                Localized.de("description", "Tritt unserem Discord bei!")));
        config.links.add(link("website", "Website", "Deco_Map",
                "https://example.com", "Visit our website", 2,
                Localized.de("description", "Besuche unsere Website")));
        // Unlike the first two links, this overlay also renames the link, so German players see
        // Shop instead of Store.
        config.links.add(link("store", "Store", "Ore_Prisma",
                "https://store.example.com", "Support the server", 3,
                Localized.de("name", "Shop", "description", "Unterst\u00fctze den Server")));
        config.links.add(link("vote", "Vote", "Ore_Gold",
                "https://vote.example.com", "Vote for the server!", 4,
                Localized.de("name", "Abstimmen", "description", "Stimme f\u00fcr den Server ab!")));

        // The welcome entry has no date, so the first NewsMigration run stamps today's date on it.
        // Its id "welcome" is kept because it is non-blank and has no colon.
        Announcement welcome = new Announcement();
        welcome.id = "welcome";
        welcome.title = "Welcome to the new Info Hub";  // plain fallback (English)
        welcome.text = "Everything about the server in one book: news, rules, FAQ, "
                + "commands and the team. Open it any time with /ksinfo.";
        welcome.type = "info";
        welcome.pinned = true;
        welcome.link = "section:rules";
        welcome.i18n = Localized.de(
                "title", "Willkommen im neuen Info Hub",
                "text", "Alles \u00fcber den Server in einem Buch: Neuigkeiten, Regeln, FAQ, Befehle und das Team. \u00d6ffne es jederzeit mit /ksinfo.");
        config.announcements.add(welcome);

        return config;
    }

    /**
     * Copies each argument into the matching field one to one; copyable keeps its field default of
     * true.
     */
    private static LinkDefinition link(String id, String name, String icon, String url,
                                       String description, int priority,
                                       Map<String, Map<String, String>> i18n) {
        LinkDefinition link = new LinkDefinition();
        link.id = id;
        link.name = name;  // plain fallback
        link.icon = icon;
        link.url = url;
        link.description = description;  // plain fallback
        link.priority = priority;
        link.i18n = i18n;  // German overlay when given
        return link;
    }
}
