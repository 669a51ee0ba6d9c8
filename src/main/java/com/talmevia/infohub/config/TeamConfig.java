/*
 * Describes the team page: display settings, rank definitions and team members, all as public
 * mutable fields. createDefault seeds five ranks with priority values 1 to 5 and German overlays
 * on some of their fields. It adds no members, so countMembers on a fresh default returns 0.
 */
package com.talmevia.infohub.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TeamConfig {

    public SettingsConfig settings = new SettingsConfig();
    public List<RankDefinition> ranks = new ArrayList<>();
    public List<TeamMember> members = new ArrayList<>();
    public String description;

    /**
     * These top-level flags sit beside settings.showOnlineStatus. Both default to true and are
     * separate fields, so setting one does not change the other.
     */
    public boolean showOnlineStatus = true;
    public boolean showContactInfo = true;
    public boolean showAvatars = true;

    public static class SettingsConfig {
        public boolean showOnlineStatus = true;
        public boolean groupByRank = true;
        public int itemsPerPage = 8;
    }

    public static class RankDefinition {
        public String id;
        public String name;
        public String icon;
        /**
         * White applies to any loaded rank that omits a color.
         */
        public String color = "#FFFFFF";
        public int priority = 99;
        public String description;

        /** Per-field translations for name/description. See {@link Localized}. */
        public Map<String, Map<String, String>> i18n;
    }

    /**
     * Adds no fields of its own, and createDefault builds plain RankDefinition objects rather than
     * this type.
     */
    public static class TeamRank extends RankDefinition {
    }

    public static class TeamMember {
        public String uuid;
        public String name;
        /**
         * A plain string; nothing in this class ties it to a RankDefinition id.
         */
        public String rank;
        public String role;
        public String icon;
        public String joinedAt;
        public String description;
        public String contact;
        public String group;

        /** Per-field translations. See {@link Localized}. */
        public Map<String, Map<String, String>> i18n;
    }

    public static TeamConfig createDefault() {
        TeamConfig config = new TeamConfig();

        // German overlay for name/description on the ranks; non-German players
        // see the plain English fallback.
        config.ranks.add(rank("owner", "Owner", "Ore_Gold", "#FF5555", 1,
                "Server owner", Localized.de("name", "Inhaber", "description", "Server-Inhaber")));
        // Only description is overlaid, so German players still see the name Administrator.
        config.ranks.add(rank("admin", "Administrator", "Weapon_Sword_Iron", "#FF5555", 2,
                "Server administration", Localized.de("description", "Server-Verwaltung")));
        config.ranks.add(rank("moderator", "Moderator", "Weapon_Longsword_Iron", "#55FF55", 3,
                "Chat & player moderation", Localized.de("description", "Chat- & Spieler-Moderation")));
        config.ranks.add(rank("helper", "Helper", "Deco_Scroll", "#55FFFF", 4,
                "Player support", Localized.de("name", "Helfer", "description", "Spieler-Unterst\u00fctzung")));
        config.ranks.add(rank("builder", "Builder", "Tool_Pickaxe_Iron", "#FFAA00", 5,
                "Build team", Localized.de("description", "Server-Bauteam")));

        return config;
    }

    /**
     * Sets every field from the arguments, so the field default for color never applies to the
     * built-in ranks.
     */
    private static RankDefinition rank(String id, String name, String icon, String color, int priority,
                                       String description,
                                       Map<String, Map<String, String>> i18n) {
        RankDefinition rank = new RankDefinition();
        rank.id = id;
        rank.name = name;  // plain fallback
        rank.icon = icon;
        rank.color = color;
        rank.priority = priority;
        rank.description = description;  // plain fallback
        rank.i18n = i18n;  // German overlay when given
        return rank;
    }

    /**
     * A null members list counts as zero.
     */
    public int countMembers() {
        return members != null ? members.size() : 0;
    }
}
