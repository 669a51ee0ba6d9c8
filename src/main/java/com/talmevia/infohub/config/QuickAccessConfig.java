/*
 * Defines the two quick-access sidebars, left and right, as public fields. Each sidebar is a
 * titled list of colored categories, and each category holds buttons. createDefault builds a
 * starter layout with English labels and German overlays made by Localized.de. ensureDefaults
 * repairs a loaded instance in place and reports whether it rewrote anything. The enabled checks
 * treat a missing sidebar as disabled.
 */
package com.talmevia.infohub.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuickAccessConfig {

    /**
     * Either sidebar may be null in a loaded config. ensureDefaults skips a null sidebar, and
     * isLeftEnabled/isRightEnabled report false for it.
     */
    public QuickAccessSidebarConfig left;
    public QuickAccessSidebarConfig right;

    public static QuickAccessConfig createDefault() {
        QuickAccessConfig config = new QuickAccessConfig();

        config.left = new QuickAccessSidebarConfig();
        config.left.enabled = true;
        config.left.width = 260;
        config.left.title = "Navigation";
        config.left.categories = new ArrayList<>();

        QuickAccessCategory travel = new QuickAccessCategory();
        travel.title = "Travel";
        travel.icon = "Tool_Map";
        travel.color = "#4a9eff";
        // Yields {"de-DE": {"title": "Reisen"}}. Through Localized's primary-subtag match, a
        // player whose language is de or de-AT also gets "Reisen", and everyone else sees the
        // plain "Travel".
        travel.i18n = Localized.de("title", "Reisen");
        travel.buttons = new ArrayList<>();
        travel.buttons.add(button("Spawn", "/spawn", "Deco_Map",
                Localized.de("label", "Zum Spawn")));
        travel.buttons.add(button("Home", "/home", "Furniture_Ancient_Chest_Small",
                Localized.de("label", "Nach Hause")));
        config.left.categories.add(travel);

        QuickAccessCategory guide = new QuickAccessCategory();
        guide.title = "Guide";
        guide.icon = "Deco_Scroll";
        guide.color = "#69db7c";
        guide.i18n = Localized.de("title", "Wegweiser");
        guide.buttons = new ArrayList<>();
        guide.buttons.add(button("Rules", "infohub:rules", "Deco_Scroll",
                Localized.de("label", "Regeln")));
        // A null overlay makes Localized.text fall straight through to the plain label.
        guide.buttons.add(button("FAQ", "infohub:faq", "Deco_Book_Pile_Small", null));
        config.left.categories.add(guide);

        config.right = new QuickAccessSidebarConfig();
        config.right.enabled = true;
        config.right.width = 260;
        config.right.title = "Quick Access";
        config.right.categories = new ArrayList<>();

        QuickAccessCategory community = new QuickAccessCategory();
        community.title = "Community";
        community.icon = "Ore_Gold";
        community.color = "#ffa94d";
        community.buttons = new ArrayList<>();
        // button() leaves text unset, so text and its overlay are assigned afterwards. The overlay
        // replaces the null passed here and holds only a text key, so the label stays
        // untranslated.
        QuickAccessButton discord = button("Discord", "https://discord.gg/example",
                "Deco_Scroll", null);
        discord.text = "Join our Discord";
        discord.i18n = Localized.de("text", "Tritt unserem Discord bei");  // text is English here
        community.buttons.add(discord);
        community.buttons.add(button("Website", "https://example.com", "Deco_Map", null));
        config.right.categories.add(community);

        QuickAccessCategory server = new QuickAccessCategory();
        server.title = "Server";
        server.icon = "Ore_Prisma";
        server.color = "#da77f2";
        server.buttons = new ArrayList<>();
        server.buttons.add(button("News", "infohub:news", "Ore_Prisma",
                Localized.de("label", "Neuigkeiten")));
        server.buttons.add(button("Team", "infohub:team", "Weapon_Longsword_Iron", null));
        config.right.categories.add(server);

        return config;
    }

    /**
     * Shared button builder: it fills label, command and icon and attaches the given overlay map
     * as is, without copying it.
     */
    private static QuickAccessButton button(String label, String command, String icon,
                                            Map<String, Map<String, String>> i18n) {
        QuickAccessButton button = new QuickAccessButton(label, command);
        button.icon = icon;
        button.i18n = i18n;  // null = no overlay
        return button;
    }

    /**
     * Fallback palette for categories that have no color, picked by category position and cycling
     * every ten entries.
     */
    private static final String[] DEFAULT_COLORS = {
        "#4a9eff", "#69db7c", "#ffa94d", "#da77f2", "#ff6b6b",
        "#748ffc", "#e599f7", "#63e6be", "#ffd43b", "#ff922b"
    };

    /**
     * Uses |= rather than ||, so the right sidebar is still repaired when the left one has already
     * reported a change.
     */
    public boolean ensureDefaults() {
        boolean changed = false;

        if (left != null) {
            changed |= ensureSidebarDefaults(left);
        }
        if (right != null) {
            changed |= ensureSidebarDefaults(right);
        }

        return changed;
    }

    private boolean ensureSidebarDefaults(QuickAccessSidebarConfig sidebar) {
        boolean changed = false;

        // Widths below 260 are raised to 260 and larger widths are kept, so 200 becomes 260 and
        // 320 stays 320.
        if (sidebar.width < 260) {
            sidebar.width = 260;
            changed = true;
        }

        if (sidebar.categories != null) {
            // The index counts null entries too, so a null category still takes a palette slot.
            // The category at index 11 gets DEFAULT_COLORS[11 % 10], the second color.
            for (int i = 0; i < sidebar.categories.size(); i++) {
                QuickAccessCategory cat = sidebar.categories.get(i);
                if (cat != null) {
                    if (cat.color == null || cat.color.isEmpty()) {
                        cat.color = DEFAULT_COLORS[i % DEFAULT_COLORS.length];
                        changed = true;
                    }
                    // Runs after the color fill, so an empty textColor copies the final color:
                    // either the configured one or the palette pick just assigned.
                    if (cat.textColor == null || cat.textColor.isEmpty()) {
                        cat.textColor = cat.color;
                        changed = true;
                    }
                }
            }
        }

        return changed;
    }

    public boolean isLeftEnabled() {
        return left != null && left.enabled;
    }

    public boolean isRightEnabled() {
        return right != null && right.enabled;
    }

    /**
     * True when at least one sidebar is both present and enabled.
     */
    public boolean hasAnySidebar() {
        return isLeftEnabled() || isRightEnabled();
    }

    public static class QuickAccessSidebarConfig {
        public boolean enabled = true;
        /**
         * Same value as the minimum that ensureSidebarDefaults enforces, so a newly built sidebar
         * never needs widening.
         */
        public int width = 260;
        public String title = "Quick Access";
        public List<QuickAccessCategory> categories = new ArrayList<>();
    }

    public static class QuickAccessCategory {
        public String title;
        public String icon;
        public String color;
        public String textColor;
        public List<QuickAccessButton> buttons = new ArrayList<>();
        /** Translations for title. See {@link Localized}. */
        public Map<String, Map<String, String>> i18n;

        public QuickAccessCategory() {}

        /**
         * Stores the given list reference directly. Passing null leaves buttons null, unlike the
         * no-arg constructor, which starts with an empty list.
         */
        public QuickAccessCategory(String title, String icon, List<QuickAccessButton> buttons) {
            this.title = title;
            this.icon = icon;
            this.buttons = buttons;
        }
    }

    public static class QuickAccessButton {
        public String label;
        public String command;
        public String text;
        public String permission;
        public boolean runAsConsole;

        public String icon;

        /** Translations for label/text. See {@link Localized}. */
        public Map<String, Map<String, String>> i18n;

        public QuickAccessButton() {}

        /**
         * Leaves text, icon, permission and the overlay null; runAsConsole stays false.
         */
        public QuickAccessButton(String label, String command) {
            this.label = label;
            this.command = command;
        }

        public QuickAccessButton(String label, String command, String text) {
            this.label = label;
            this.command = command;
            this.text = text;
        }
    }
}
