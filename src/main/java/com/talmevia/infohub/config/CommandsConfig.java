/*
 * Holds settings, categories, plugin mappings, a fallback for uncategorized commands and extra
 * custom command entries as public mutable fields. Every field starts with a default, so a newly
 * constructed instance can be read without null checks at the top level. createDefault builds on
 * this by adding three sample categories and leaves every other section at its field defaults.
 */
package com.talmevia.infohub.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandsConfig {

    public SettingsConfig settings = new SettingsConfig();
    public ExecutionConfig execution = new ExecutionConfig();
    public List<CategoryDefinition> categories = new ArrayList<>();
    public Map<String, String> pluginMappings = new HashMap<>();
    public UncategorizedConfig uncategorized = new UncategorizedConfig();
    public List<CustomCommandDefinition> customCommands = new ArrayList<>();

    /**
     * Builds new objects on every call, so callers may change the result freely. Only categories
     * gains content; settings, execution, pluginMappings, uncategorized and customCommands keep
     * what their initialisers give.
     */
    public static CommandsConfig createDefault() {
        CommandsConfig config = new CommandsConfig();

        CategoryDefinition admin = new CategoryDefinition();
        admin.id = "admin";
        admin.name = "Administration";
        admin.icon = "Tool_Hammer_Iron";
        admin.description = "Server administration";
        // The English text goes in the plain fields, and the i18n map is built from a field-name
        // and German-text pair.
        admin.i18n = Localized.de("description", "Server-Verwaltung");
        admin.permission = "infohub.category.admin";
        // List.of returns an unmodifiable list, so adding to or removing from this category's
        // commands throws UnsupportedOperationException; replace the whole list instead.
        admin.commands = List.of("ban", "kick", "mute", "op", "deop");
        // The three defaults use priorities 1, 2 and 3, which keeps them distinct from each other
        // and below the CategoryDefinition default of 99.
        admin.priority = 1;
        admin.color = "#FF5555";
        config.categories.add(admin);

        CategoryDefinition gameplay = new CategoryDefinition();
        gameplay.id = "gameplay";
        gameplay.name = "Gameplay";
        gameplay.icon = "Weapon_Sword_Iron";
        gameplay.description = "Gameplay commands";
        gameplay.i18n = Localized.de("description", "Spielbefehle");
        // The explicit null matches the field's default, so this category carries no permission
        // string, unlike admin.
        gameplay.permission = null;
        gameplay.commands = List.of("gamemode", "fly", "heal", "feed");
        gameplay.priority = 2;
        gameplay.color = "#55FF55";
        config.categories.add(gameplay);

        CategoryDefinition teleport = new CategoryDefinition();
        teleport.id = "teleport";
        teleport.name = "Teleportation";
        teleport.icon = "Tool_Map";
        teleport.description = "Warps & teleports";
        teleport.i18n = Localized.de("description", "Warps & Teleports");
        teleport.permission = null;
        teleport.commands = List.of("tp", "warp", "spawn", "home", "tpa");
        teleport.priority = 3;
        teleport.color = "#55FFFF";
        config.categories.add(teleport);

        return config;
    }

    public static class SettingsConfig {
        public String groupBy = "auto";
        public boolean showAliases = true;
        public boolean showPermissions = false;
        public int itemsPerPage = 6;
        public boolean showDefaultCommands = true;
        public boolean showModCommandsOnly = false;
        public List<String> hiddenCommands = new ArrayList<>();
        public List<String> hiddenPrefixes = new ArrayList<>();
        public List<String> allowedPlugins = new ArrayList<>();
        public List<String> blockedPlugins = new ArrayList<>();
    }

    public static class ExecutionConfig {
        public boolean enabled = false;
        public boolean requireConfirmation = true;
        /**
         * This default comes from List.of and is unmodifiable, unlike allowedCommands. To append
         * blocked commands, first swap in a mutable copy.
         */
        public List<String> blockedCommands = List.of("ban", "kick", "op", "deop", "stop", "restart");
        public List<String> allowedCommands = new ArrayList<>();
        public boolean parameterInputEnabled = true;
    }

    public static class CategoryDefinition {
        public String id;
        public String name;
        public String icon;
        public String description;
        public String permission;
        public List<String> commands = new ArrayList<>();
        public List<String> plugins = new ArrayList<>();
        /**
         * An unset priority falls back to 99, which is higher than the 1 to 3 set by
         * createDefault. The colour defaults to white in #RRGGBB form.
         */
        public int priority = 99;
        public String color = "#FFFFFF";
        /**
         * There is no initialiser here, so i18n stays null unless it is set. UncategorizedConfig,
         * by contrast, starts with a map.
         */
        public Map<String, Map<String, String>> i18n;
    }

    public static class UncategorizedConfig {
        public String name = "Other";
        public String icon = "Furniture_Ancient_Chest_Small";
        public String color = "#AAAAAA";
        /**
         * Starts with a German name entry, so the fallback category has a translation even when
         * none is configured.
         */
        public Map<String, Map<String, String>> i18n = Localized.de("name", "Sonstige");
    }

    public static class CustomCommandDefinition {
        public String name;
        public String description;
        public String usage;
        public List<String> aliases = new ArrayList<>();
        public String permission;
        public String category;
        public String plugin;
        /**
         * Of these fields, only aliases (empty list) and executable (true) start with values; the
         * rest start null.
         */
        public boolean executable = true;
    }
}
