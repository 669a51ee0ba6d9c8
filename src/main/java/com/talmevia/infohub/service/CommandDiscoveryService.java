package com.talmevia.infohub.service;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.AbstractOptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.FlagArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.talmevia.infohub.config.CommandsConfig;
import com.talmevia.infohub.config.InfoHubConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Service to discover and categorize registered commands.
 * Provides automatic command discovery with category assignment.
 */
public class CommandDiscoveryService {
    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    private final InfoHubConfig config;
    /**
     * Keyed by the lowercased command name.
     */
    private final Map<String, CommandInfo> commandCache = new ConcurrentHashMap<>();
    /**
     * Category ID to the list of its commands, sorted by name.
     */
    private final Map<String, List<CommandInfo>> categoryCache = new ConcurrentHashMap<>();
    private long lastRefreshTime = 0;
    /**
     * Raw registry size at the last successful refresh, used only by ensureLoaded() for change
     * detection.
     */
    private int lastKnownCommandCount = 0;

    // Minimum time between auto-refresh checks (in milliseconds)
    private static final long MIN_REFRESH_INTERVAL_MS = 5000;

    public CommandDiscoveryService(InfoHubConfig config) {
        this.config = config;
    }

    /**
     * Ensures command discovery has been performed.
     * Call this when you need command data. Will auto-refresh if the command
     * registry has changed since the last refresh.
     */
    public void ensureLoaded() {
        // A value of 0 means no refresh has ever succeeded, because refresh() sets the timestamp
        // only at the end of its try block. After a failed refresh, every call here runs a full
        // refresh again.
        if (lastRefreshTime == 0) {
            refresh();
            return;
        }

        // Check if enough time has passed since last refresh
        long timeSinceRefresh = System.currentTimeMillis() - lastRefreshTime;
        if (timeSinceRefresh < MIN_REFRESH_INTERVAL_MS) {
            return;
        }

        // Check if command registry has changed
        try {
            Map<String, AbstractCommand> currentCommands = CommandManager.get().getCommandRegistration();
            // Only a change in the number of registered commands triggers a refresh. If one
            // command is swapped for another and the count stays the same, the change is seen only
            // after an explicit refresh().
            if (currentCommands != null && currentCommands.size() != lastKnownCommandCount) {
                LOGGER.info("Command registry changed (" + lastKnownCommandCount + " -> " + currentCommands.size()
                        + " commands), refreshing...");
                refresh();
            }
        } catch (Exception e) {
            // Silently ignore - don't spam logs for this check
        }
    }

    /**
     * Refresh command discovery. Call this after plugin reloads.
     */
    public synchronized void refresh() {
        commandCache.clear();
        categoryCache.clear();
        dynamicPluginCategories.clear();
        commandCategory.clear();

        try {
            // Get filter settings
            CommandsConfig cmdConfig = config.getCommandsConfig();
            CommandsConfig.SettingsConfig settings = cmdConfig != null ? cmdConfig.settings : null;

            // Discover registered commands
            Map<String, AbstractCommand> registeredCommands = CommandManager.get().getCommandRegistration();
            if (registeredCommands == null) {
                LOGGER.warning("CommandManager returned null command registration");
            } else {
                for (Map.Entry<String, AbstractCommand> entry : registeredCommands.entrySet()) {
                    AbstractCommand cmd = entry.getValue();
                    if (cmd == null)
                        continue;

                    // Owner and arguments are read before filtering, because the owner name
                    // decides whether the command is kept.
                    CommandInfo info = new CommandInfo(cmd);

                    // Check if command is from a blocked plugin
                    if (!isPluginAllowed(info.getOwnerName(), settings)) {
                        continue; // Skip blocked plugin commands
                    }

                    // Keys are lowercased, so two registered names that differ only in case
                    // collapse to one entry, and the later one in iteration order wins.
                    commandCache.put(info.getName().toLowerCase(), info);
                }
            }

            // Add custom commands from config (bypass plugin filtering)
            if (cmdConfig != null && cmdConfig.customCommands != null) {
                for (CommandsConfig.CustomCommandDefinition customCmd : cmdConfig.customCommands) {
                    if (customCmd.name != null && !customCmd.name.isEmpty()) {
                        CommandInfo customInfo = new CommandInfo(customCmd);
                        // Custom commands are added after discovered ones and use the same
                        // lowercased key, so a custom definition named like a registered command
                        // replaces it.
                        commandCache.put(customInfo.getName().toLowerCase(), customInfo);
                    }
                }
            }

            // Build category cache
            buildCategoryCache();
            lastRefreshTime = System.currentTimeMillis();
            // This counts the raw registry, before plugin filtering and without custom commands,
            // so ensureLoaded() compares it with currentCommands.size() on the same basis.
            lastKnownCommandCount = registeredCommands != null ? registeredCommands.size() : 0;

            LOGGER.info("Discovered " + commandCache.size() + " commands (from " + lastKnownCommandCount
                    + " registered)");

        } catch (Exception e) {
            LOGGER.severe("Failed to discover commands: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Checks if a plugin is allowed based on whitelist/blacklist settings.
     * - If allowedPlugins is not empty: only those plugins are allowed (whitelist
     * mode)
     * - If blockedPlugins is not empty: those plugins are blocked (blacklist mode)
     * - At runtime, blockedPlugins takes priority for explicitly blocked plugins
     */
    private boolean isPluginAllowed(String pluginName, CommandsConfig.SettingsConfig settings) {
        if (settings == null)
            return true;

        // Always show commands without a plugin owner
        if (pluginName == null)
            return true;

        String lowerPluginName = pluginName.toLowerCase();

        // Check if explicitly blocked (priority check)
        if (settings.blockedPlugins != null && !settings.blockedPlugins.isEmpty()) {
            // The blocked list is checked before the allowed list, so a plugin in both lists is
            // blocked. startsWith already covers the equals case. A short entry such as "anim"
            // also blocks "animfix" and "animation".
            for (String blocked : settings.blockedPlugins) {
                String lowerBlocked = blocked.toLowerCase();
                // Match exact name or if plugin name starts with blocked term (e.g. "animfix"
                // matches "animfix:animfix")
                if (lowerPluginName.equals(lowerBlocked) || lowerPluginName.startsWith(lowerBlocked)) {
                    return false; // Blocked (Priority)
                }
            }
        }

        // If whitelist is configured, ONLY allow listed plugins
        if (settings.allowedPlugins != null && !settings.allowedPlugins.isEmpty()) {
            // With a non-empty whitelist, anything that matches no entry is rejected. Owner-less
            // commands still pass, because the null check above returns first.
            for (String allowed : settings.allowedPlugins) {
                String lowerAllowed = allowed.toLowerCase();
                // Match exact or startsWith
                if (lowerPluginName.equals(lowerAllowed) || lowerPluginName.startsWith(lowerAllowed)) {
                    return true; // Explicitly allowed
                }
            }
            return false; // Not in whitelist -> Blocked
        }

        // Otherwise allow
        return true;
    }

    /**
     * Builds the internal map from Command Name -> Category ID.
     * Also collects all unique plugin owner for auto-category generation.
     */
    private void buildCategoryCache() {
        CommandsConfig cmdConfig = config.getCommandsConfig();
        if (cmdConfig == null)
            return;

        // Initialize specific categories
        Map<String, List<CommandInfo>> tempCategories = new HashMap<>();
        for (CommandsConfig.CategoryDefinition catDef : cmdConfig.categories) {
            tempCategories.put(catDef.id, new ArrayList<>());
        }

        // Always have uncategorized
        tempCategories.put("uncategorized", new ArrayList<>());

        // Dynamic "groupBy: plugin" support
        // If groupBy = "plugin", we create categories for commands that don't have
        // explicit categories
        if ("plugin".equals(cmdConfig.settings.groupBy)) {
            // Collect unique plugin owner
            Set<String> pluginNames = new HashSet<>();
            for (CommandInfo cmd : commandCache.values()) {
                String owner = cmd.getOwnerName();
                // Built-in owners never get a dynamic category. Their commands fall through to
                // "uncategorized" unless something configured claims them.
                if (owner != null && !owner.isEmpty() && !owner.equalsIgnoreCase("hytale")
                        && !owner.equalsIgnoreCase("server")) {
                    pluginNames.add(owner);
                }
            }

            // Create auto-categories for plugin (if not already defined in config)
            for (String pluginName : pluginNames) {
                // Use owner name as is, normalized to lowercase ID
                String normalizedName = pluginName.toLowerCase().replace(":", "_");
                // For example, owner "Example:MyPlugin" becomes "plugin_example_myplugin".
                // findCategoryForCommand builds the same string for groupBy "plugin", so both must
                // normalize the same way or commands miss the list created here.
                String pluginCategoryId = "plugin_" + normalizedName;

                // Check if a configured category already covers this plugin (by ID or plugin list)
                boolean hasExistingCategory = cmdConfig.categories.stream()
                        .anyMatch(cat -> cat.id.equalsIgnoreCase(pluginCategoryId) ||
                                cat.id.equalsIgnoreCase(pluginName) ||
                                cat.id.equalsIgnoreCase(normalizedName) ||
                                (cat.plugins != null && cat.plugins.stream()
                                        .anyMatch(p -> p.equalsIgnoreCase(pluginName)
                                                || p.equalsIgnoreCase(normalizedName))));

                // When a configured category already covers the plugin, no dynamic entry is made.
                // Its commands are then placed through the plugin list or ID match in
                // findCategoryForCommand.
                if (!hasExistingCategory) {
                    tempCategories.put(pluginCategoryId, new ArrayList<>());
                    // Register this as a dynamic category with a readable name
                    dynamicPluginCategories.put(pluginCategoryId, prettyPluginName(pluginName));
                }
            }
        }

        // Map commands to categories
        for (CommandInfo cmd : commandCache.values()) {
            String categoryId = findCategoryForCommand(cmd, cmdConfig);

            // Category IDs from a custom command's category or from pluginMappings may not be
            // predefined, so a list is created on demand. Such IDs are not configured or dynamic,
            // so getCategoriesForPlayer never lists them.
            tempCategories.computeIfAbsent(categoryId, k -> new ArrayList<>()).add(cmd);
            commandCategory.put(cmd.getName().toLowerCase(), categoryId);
        }

        // Sort commands by name
        for (List<CommandInfo> commands : tempCategories.values()) {
            commands.sort(Comparator.comparing(CommandInfo::getName));
        }

        // Every list is sorted before being published, so getCommandsInCategory can return them
        // without sorting again.
        categoryCache.putAll(tempCategories);
    }

    // Map to store auto-generated category name
    private final Map<String, String> dynamicPluginCategories = new ConcurrentHashMap<>();
    // Lowercase command name -> assigned category ID
    private final Map<String, String> commandCategory = new ConcurrentHashMap<>();

    /**
     * Returns the ID of the category that was assigned to the given command.
     * Uses the map built in {@link #buildCategoryCache()}.
     */
    public String getCategoryId(CommandInfo cmd) {
        // Commands not seen by the last refresh, or any lookup before the first one, fall back to
        // "uncategorized".
        return commandCategory.getOrDefault(cmd.getName().toLowerCase(), "uncategorized");
    }

    /**
     * Converts a plugin owner (e.g. "example:my_plugin") to a readable name
     * e.g. "My Plugin". Splits on ':' (package), '_' and '-', capitalizes the first letter
     * of each word.
     */
    public static String prettyPluginName(String owner) {
        // Only the text after the last ':' is used. For example, "example:my_plugin" gives "My
        // Plugin" and "a:b:c" gives "C". Letters after the first in each word keep their case.
        if (owner == null || owner.isBlank())
            return "";
        // Use only the part after ':' if present
        String name = owner.contains(":") ? owner.substring(owner.lastIndexOf(':') + 1) : owner;
        StringBuilder sb = new StringBuilder();
        for (String word : name.replace('_', ' ').replace('-', ' ').trim().split("\\s+")) {
            if (word.isEmpty())
                continue;
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        // If nothing remains to print, as with "tools:", the owner is returned unchanged.
        return sb.length() > 0 ? sb.toString() : owner;
    }

    /** Returns the auto-generated category name for a dynamic plugin category */
    public String getDynamicPluginCategoryName(String categoryId) {
        return dynamicPluginCategories.get(categoryId);
    }

    /**
     * Precedence runs from first to last: a custom command's own category, then explicit command
     * lists, then category plugin lists, then pluginMappings, then groupBy "plugin", then groupBy
     * "auto", then "uncategorized". The first match wins, and configured categories are scanned in
     * config order.
     */
    private String findCategoryForCommand(CommandInfo cmd, CommandsConfig cmdConfig) {
        String cmdName = cmd.getName().toLowerCase();
        String ownerName = cmd.getOwnerName();

        // 0. Custom commands - always use their assigned category
        if (cmd.isCustomCommand() && cmd.getAssignedCategory() != null) {
            return cmd.getAssignedCategory();
        }

        // 1. Direct command mapping via category definitions
        for (CommandsConfig.CategoryDefinition catDef : cmdConfig.categories) {
            if (catDef.commands != null) {
                for (String catCmd : catDef.commands) {
                    if (catCmd.equalsIgnoreCase(cmdName)) {
                        return catDef.id;
                    }
                }
            }
        }

        // 2. Plugin matching via category definitions
        if (ownerName != null) {
            for (CommandsConfig.CategoryDefinition catDef : cmdConfig.categories) {
                if (catDef.plugins != null) {
                    for (String plugin : catDef.plugins) {
                        if (plugin.equalsIgnoreCase(ownerName)) {
                            return catDef.id;
                        }
                    }
                }
            }
        }

        // 3. Plugin mapping overrides (config)
        if (ownerName != null && cmdConfig.pluginMappings != null) {
            // This is a plain map lookup, so unlike the other steps the owner name must match the
            // key's case exactly.
            String mappedCategory = cmdConfig.pluginMappings.get(ownerName);
            if (mappedCategory != null) {
                return mappedCategory;
            }
        }

        // 4. Group by plugin mode -> returns dynamic category id if no explicit category
        // exists
        if ("plugin".equals(cmdConfig.settings.groupBy) && ownerName != null
                && !ownerName.equalsIgnoreCase("hytale") && !ownerName.equalsIgnoreCase("server")) {
            // Normalize ownerName for matching (e.g. example:myplugin -> example_myplugin)
            String normalizedOwner = ownerName.toLowerCase().replace(":", "_");
            // First check for any existing category with this name or owner name
            for (CommandsConfig.CategoryDefinition catDef : cmdConfig.categories) {
                // In plugin mode, a configured category whose id or display name equals the owner
                // (raw or normalized) takes the command. Otherwise the command goes to the dynamic
                // "plugin_" ID even if no list was pre-built for it.
                if (ownerName.equalsIgnoreCase(catDef.id) || ownerName.equalsIgnoreCase(catDef.name)
                        || normalizedOwner.equalsIgnoreCase(catDef.id) || normalizedOwner.equalsIgnoreCase(catDef.name)) {
                    return catDef.id;
                }
            }
            // If no explicit category, return the dynamic category for this plugin
            return "plugin_" + normalizedOwner;
        }

        // 5. Auto mode - try to match by name
        if ("auto".equals(cmdConfig.settings.groupBy) && ownerName != null) {
            for (CommandsConfig.CategoryDefinition catDef : cmdConfig.categories) {
                if (ownerName.equalsIgnoreCase(catDef.id) || ownerName.equalsIgnoreCase(catDef.name)) {
                    return catDef.id;
                }
            }
        }

        return "uncategorized";
    }

    /**
     * Get all commands visible to a player, respecting permissions and config
     * settings.
     */
    public List<CommandInfo> getCommandsForPlayer(CommandSender player) {
        CommandsConfig cmdConfig = config.getCommandsConfig();
        CommandsConfig.SettingsConfig settings = cmdConfig != null ? cmdConfig.settings : null;

        return commandCache.values().stream()
                .filter(cmd -> cmd.hasPermission(player))
                .filter(cmd -> shouldShowCommand(cmd, settings))
                .sorted(Comparator.comparing(CommandInfo::getName))
                .collect(Collectors.toList());
    }

    /**
     * Get commands in a specific category visible to a player.
     */
    public List<CommandInfo> getCommandsInCategory(String categoryId, CommandSender player) {
        List<CommandInfo> categoryCommands = categoryCache.get(categoryId);
        if (categoryCommands == null) {
            return Collections.emptyList();
        }

        CommandsConfig cmdConfig = config.getCommandsConfig();
        CommandsConfig.SettingsConfig settings = cmdConfig != null ? cmdConfig.settings : null;

        return categoryCommands.stream()
                .filter(cmd -> cmd.hasPermission(player))
                .filter(cmd -> shouldShowCommand(cmd, settings))
                .collect(Collectors.toList());
    }

    /**
     * Check if command should be shown based on config settings.
     */
    private boolean shouldShowCommand(CommandInfo cmd, CommandsConfig.SettingsConfig settings) {
        if (settings == null)
            return true;

        // hiddenCommands is matched against the lowercased name with contains(), so only lowercase
        // entries in that list can match. Prefixes, by contrast, are lowercased before comparison.
        String cmdName = cmd.getName().toLowerCase();

        // Check hidden commands
        if (settings.hiddenCommands != null && settings.hiddenCommands.contains(cmdName)) {
            return false;
        }

        // Check hidden prefixes
        if (settings.hiddenPrefixes != null && !settings.hiddenPrefixes.isEmpty()) {
            for (String prefix : settings.hiddenPrefixes) {
                if (cmdName.startsWith(prefix.toLowerCase())) {
                    return false;
                }
            }
        }

        // Check if only mod commands should be shown
        if (settings.showModCommandsOnly) {
            // Commands with no owner are hidden here, even though isPluginAllowed always lets them
            // through discovery.
            String owner = cmd.getOwnerName();
            if (owner == null || owner.equalsIgnoreCase("hytale") || owner.equalsIgnoreCase("server")) {
                return false;
            }
        }

        // Check if default commands should be hidden
        if (!settings.showDefaultCommands) {
            // This hides the same set as showModCommandsOnly, namely no owner, "hytale" or
            // "server". Either setting alone is enough.
            String owner = cmd.getOwnerName();
            if (owner == null || owner.equalsIgnoreCase("hytale") || owner.equalsIgnoreCase("server")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get all categories with their command counts for a player.
     */
    public List<CategoryInfo> getCategoriesForPlayer(CommandSender player) {
        CommandsConfig cmdConfig = config.getCommandsConfig();
        if (cmdConfig == null)
            return Collections.emptyList();

        List<CategoryInfo> result = new ArrayList<>();

        // A category permission applies only to configured categories. Dynamic and uncategorized
        // entries are filtered only per command.
        for (CommandsConfig.CategoryDefinition catDef : cmdConfig.categories) {
            // Check category permission
            if (catDef.permission != null && !player.hasPermission(catDef.permission)) {
                continue;
            }

            List<CommandInfo> visibleCommands = getCommandsInCategory(catDef.id, player);
            if (!visibleCommands.isEmpty()) {
                result.add(new CategoryInfo(catDef, visibleCommands.size()));
            }
        }

        // Add dynamic plugin categories (when groupBy: plugin) with a visible name
        for (Map.Entry<String, String> entry : dynamicPluginCategories.entrySet()) {
            String categoryId = entry.getKey();
            String pluginName = entry.getValue();
            // Only add if the player can see at least one command inside this category
            List<CommandInfo> visibleCommands = getCommandsInCategory(categoryId, player);
            if (!visibleCommands.isEmpty()) {
                // Create a synthetic CategoryDefinition for easy icon/description handling
                CommandsConfig.CategoryDefinition pluginCatDef = new CommandsConfig.CategoryDefinition();
                pluginCatDef.id = categoryId;
                pluginCatDef.name = pluginName;
                pluginCatDef.icon = "Deco_Inkwell"; // use inkwell icon
                pluginCatDef.description = pluginName + " commands";
                pluginCatDef.color = "#88AAFF"; // default color
                // All dynamic plugin categories share priority 50. Their relative order therefore
                // follows the iteration order of dynamicPluginCategories, which is unspecified.
                pluginCatDef.priority = 50;
                result.add(new CategoryInfo(pluginCatDef, visibleCommands.size()));
            }
        }

        // Add uncategorized if it has visible commands
        List<CommandInfo> uncategorized = getCommandsInCategory("uncategorized", player);
        if (!uncategorized.isEmpty()) {
            CommandsConfig.CategoryDefinition uncatDef = new CommandsConfig.CategoryDefinition();
            uncatDef.id = "uncategorized";
            uncatDef.name = cmdConfig.uncategorized.name;
            uncatDef.icon = cmdConfig.uncategorized.icon;
            uncatDef.color = cmdConfig.uncategorized.color;

            // Carry over the translations of the uncategorized definition
            uncatDef.i18n = cmdConfig.uncategorized.i18n;

            // Priority 999 keeps uncategorized after typical configured priorities. List.sort is
            // stable, so ties keep insertion order: configured categories first, then dynamic ones
            // in map iteration order.
            uncatDef.priority = 999;
            result.add(new CategoryInfo(uncatDef, uncategorized.size()));
        }

        // Sort by priority
        result.sort(Comparator.comparingInt(c -> c.priority));

        return result;
    }

    /**
     * Search commands by name or description.
     */
    public List<CommandInfo> searchCommands(String query, CommandSender player) {
        // A null query or one shorter than 2 characters returns nothing rather than matching
        // almost every command.
        if (query == null || query.length() < 2) {
            return Collections.emptyList();
        }

        // The query is lowercased once here because matches() expects an already-lowercased query.
        String lowerQuery = query.toLowerCase();
        CommandsConfig cmdConfig = config.getCommandsConfig();
        CommandsConfig.SettingsConfig settings = cmdConfig != null ? cmdConfig.settings : null;

        // The sort key is false for names starting with the query, and false orders before true,
        // so prefix matches come first. The limit of 20 is applied after sorting, so prefix
        // matches fill the slots first.
        return commandCache.values().stream()
                .filter(cmd -> cmd.hasPermission(player))
                .filter(cmd -> shouldShowCommand(cmd, settings))
                .filter(cmd -> cmd.matches(lowerQuery))
                .sorted(Comparator.comparing(cmd -> !cmd.getName().toLowerCase().startsWith(lowerQuery))) // Exact
                                                                                                          // prefix
                                                                                                          // matches
                                                                                                          // first
                .limit(20) // Limit results
                .collect(Collectors.toList());
    }

    /**
     * Get a specific command by name.
     */
    public CommandInfo getCommand(String name) {
        // The lookup ignores case because keys are lowercased, but aliases are not searched. name
        // must be non-null.
        return commandCache.get(name.toLowerCase());
    }

    /**
     * Get the last refresh time.
     */
    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    /**
     * Information about a registered command.
     */
    public static class CommandInfo {
        private final AbstractCommand command;
        private final String name;
        private final String description;
        private final String usage;
        private final Set<String> aliases;
        private final String permission;
        private final String ownerName;
        private final Map<String, CommandInfo> subCommands;
        // Flags for custom commands
        private final boolean customCommand;
        private final String assignedCategory;
        private final boolean executable;
        private final List<ArgumentInfo> requiredArguments;
        private final List<ArgumentInfo> optionalArguments;

        public CommandInfo(AbstractCommand command) {
            this.command = command;
            this.name = command.getName();
            this.description = command.getDescription() != null ? command.getDescription() : "";
            this.aliases = command.getAliases() != null ? new HashSet<>(command.getAliases()) : new HashSet<>();
            this.permission = command.getPermission();
            this.customCommand = false;
            this.assignedCategory = null;
            this.executable = true;

            // Determine owner name
            String owner = null;
            try {
                if (command.getOwner() != null) {
                    owner = command.getOwner().getName();
                }
            } catch (Exception ignored) {
                // Fallback or ignore
            }
            this.ownerName = owner;

            // Parse arguments from command instance
            this.requiredArguments = new ArrayList<>();
            this.optionalArguments = new ArrayList<>();
            StringBuilder usageBuilder = new StringBuilder();

            // Each section has its own try block, so a failure in one getter does not lose the
            // others. Arguments added before an exception stay in the lists.
            try {
                List<RequiredArg<?>> args = command.getRequiredArguments();
                if (args != null) {
                    for (RequiredArg<?> arg : args) {
                        requiredArguments
                                .add(new ArgumentInfo(arg.getName(), arg.getDescription(), true));
                        usageBuilder.append("<").append(arg.getName()).append("> ");
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                Map<String, AbstractOptionalArg<?, ?>> optional = command.getOptionalArguments();
                if (optional != null) {
                    for (AbstractOptionalArg<?, ?> arg : optional.values()) {
                        if (arg == null) {
                            continue;
                        }

                        boolean flag = arg instanceof FlagArg;
                        optionalArguments.add(
                                new ArgumentInfo(arg.getName(), arg.getDescription(), false, flag));
                        usageBuilder.append(flag
                                ? "[--" + arg.getName() + "] "
                                : "[--" + arg.getName() + "=?] ");
                    }
                }
            } catch (Exception ignored) {
            }

            // For example, required "target" plus a flag "silent" and a valued option "amount"
            // give "<target> [--silent] [--amount=?]". Optional entries follow the iteration order
            // of the registry map.
            this.usage = usageBuilder.toString().trim();
            this.subCommands = new HashMap<>();

            // Discover subcommands
            try {
                Map<String, AbstractCommand> subs = command.getSubCommands();
                if (subs != null) {
                    for (Map.Entry<String, AbstractCommand> entry : subs.entrySet()) {
                        // Subcommands are wrapped recursively with this same constructor and keyed
                        // by the registry's own key, which is not lowercased.
                        subCommands.put(entry.getKey(), new CommandInfo(entry.getValue()));
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Creates a CommandInfo from a custom command definition (not auto-discovered).
         */
        public CommandInfo(CommandsConfig.CustomCommandDefinition customDef) {
            this.command = null; // No actual command reference
            this.name = customDef.name;
            this.description = customDef.description != null ? customDef.description : "";
            // Make usage available for UI
            this.usage = customDef.usage;
            this.aliases = customDef.aliases != null ? new HashSet<>(customDef.aliases) : new HashSet<>();
            this.permission = customDef.permission;
            this.ownerName = customDef.plugin;
            this.subCommands = new HashMap<>();
            this.customCommand = true;
            this.assignedCategory = customDef.category;

            // Parse usage to extract arguments (e.g. <name> <target> [reason])
            this.requiredArguments = new ArrayList<>();
            this.optionalArguments = new ArrayList<>();
            this.executable = customDef.executable;

            if (customDef.usage != null) {
                // "<player> [reason]" yields required "player" and optional "reason". A token
                // containing whitespace, such as "[two words]", or a nested bracket is not matched
                // and produces no argument.
                Matcher m = Pattern
                        .compile("<([^<>\\s]+)>|\\[([^\\[\\]\\s]+)\\]").matcher(customDef.usage);
                while (m.find()) {
                    if (m.group(1) != null) {
                        requiredArguments.add(new ArgumentInfo(m.group(1), null, true));
                    } else {
                        optionalArguments.add(new ArgumentInfo(m.group(2), null, false));
                    }
                }
            }
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Set<String> getAliases() {
            return aliases;
        }

        public String getPermission() {
            return permission;
        }

        public String getOwnerName() {
            return ownerName;
        }

        public Map<String, CommandInfo> getSubCommands() {
            return subCommands;
        }

        public boolean hasSubCommands() {
            return !subCommands.isEmpty();
        }

        public boolean isCustomCommand() {
            return customCommand;
        }

        public String getAssignedCategory() {
            return assignedCategory;
        }

        public boolean isExecutable() {
            return executable;
        }

        public String getUsage() {
            return usage;
        }

        public boolean hasPermission(CommandSender sender) {
            // Custom commands have no AbstractCommand, so this branch must come before command is
            // touched. A null or empty permission makes the command visible to everyone.
            if (customCommand) {
                // For custom commands, use simple permission check
                if (permission == null || permission.isEmpty()) {
                    return true;
                }
                return sender.hasPermission(permission);
            }
            // If the command's own check throws, the command is hidden from that sender.
            try {
                return command.hasPermission(sender);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * The query must already be lowercase. Only the stored values are lowercased here.
         */
        public boolean matches(String query) {
            // Check name
            if (name.toLowerCase().contains(query)) {
                return true;
            }
            // Check description
            if (description.toLowerCase().contains(query)) {
                return true;
            }
            // Check aliases
            for (String alias : aliases) {
                if (alias.toLowerCase().contains(query)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Aliases are held in a HashSet, so the joined order is unspecified.
         */
        public String getAliasesString() {
            if (aliases.isEmpty()) {
                return "";
            }
            return String.join(", ", aliases);
        }

        public List<ArgumentInfo> getRequiredArguments() {
            return requiredArguments;
        }

        public boolean hasRequiredArguments() {
            return requiredArguments != null && !requiredArguments.isEmpty();
        }

        public List<ArgumentInfo> getOptionalArguments() {
            return optionalArguments;
        }
    }

    // Argument Info
    public static class ArgumentInfo {
        public final String name;
        public final String description;
        public final boolean required;
        public final boolean flag;

        public ArgumentInfo(String name, String description, boolean required) {
            this(name, description, required, false);
        }

        public ArgumentInfo(String name, String description, boolean required, boolean flag) {
            this.name = name;
            this.description = description;
            this.required = required;
            this.flag = flag;
        }
    }

    /**
     * Information about a category for UI display.
     */
    public static class CategoryInfo {
        public final String id;
        public final String name;
        public final String icon;
        public final String description;
        public final String color;
        public final int priority;
        public final int commandCount;
        public final Map<String, Map<String, String>> i18n;

        public CategoryInfo(CommandsConfig.CategoryDefinition def, int commandCount) {
            // This is the same i18n map as the definition's, assigned directly rather than copied.
            this.i18n = def.i18n;
            this.id = def.id;
            this.name = def.name;
            this.icon = def.icon;
            this.description = def.description != null ? def.description : "";
            this.color = def.color;
            this.priority = def.priority;
            this.commandCount = commandCount;
        }
    }
}
