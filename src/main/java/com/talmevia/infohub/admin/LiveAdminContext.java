package com.talmevia.infohub.admin;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.commands.CustomPageCommand;
import com.talmevia.infohub.commands.InfoHubCommand;
import com.talmevia.infohub.commands.SectionCommand;
import com.talmevia.infohub.config.RulesConfig;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Adapter from a live plugin to {@link AdminContext}. Reads data folder and
 * language from the plugin config on each call, and hands out a
 * {@link ValidationEnv} that checks real engine state.
 *
 * <p>Immutable.
 */
final class LiveAdminContext implements AdminContext {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    private final InfoHubPlugin plugin;

    LiveAdminContext(InfoHubPlugin plugin) { this.plugin = plugin; }

    /**
     * Read on every call, so a changed config shows without building a new context.
     */
    @Override public Path dataFolder() { return plugin.getPluginConfig().getDataFolder(); }
    @Override public String serverLanguage() { return plugin.getPluginConfig().getLanguage(); }

    /** Validation env reading live engine registries at each check. */
    @Override public ValidationEnv env() { return new LiveEnv(plugin); }

    /** Reloads the running plugin. */
    @Override public void reloadLive() { plugin.reload(); }

    /** Hands accepted rule corrections to the plugin's server state service. */
    @Override public void acceptRuleCorrections(RulesConfig rules, Set<String> ruleKeys) {
        plugin.getServerStateService().acceptRuleCorrections(rules, ruleKeys);
    }

    /**
     * Holds only the plugin, so every check queries engine state at the moment it runs.
     */
    private record LiveEnv(InfoHubPlugin plugin) implements ValidationEnv {

        // An unavailable or empty item store counts as "exists", so checks do not
        // report every item missing before assets are loaded.
        @Override public boolean itemExists(String itemId) {
            try {
                DefaultAssetMap<String, Item> map = Item.getAssetMap();
                if (map == null || map.getAssetMap().isEmpty()) return true; // store not ready — defer
                // Once the store has entries, an unknown id is reported missing.
                return map.getAsset(itemId) != null; // unknown id → false (strict)
            } catch (RuntimeException | LinkageError e) {
                // Registry not usable: defer the verdict.
                return true;
            }
        }

        @Override public boolean pluginLoaded(String pluginId) {
            try {
                PluginManager pm = PluginManager.get();
                return pm != null && pm.getPlugin(PluginIdentifier.fromString(pluginId)) != null;
            } catch (RuntimeException e) {
                // Unlike itemExists(), any failure here counts as not loaded.
                return false;
            }
        }

        // Names of every registered command not owned by this plugin.
        @Override public Set<String> foreignCommands() {
            Set<String> out = new HashSet<>();
            for (AbstractCommand cmd : commands()) {
                // The owner is compared by reference to this plugin instance.
                if (cmd.getOwner() == plugin) continue; // ours
                names(cmd, out);
            }
            return out;
        }

        // Names of this plugin's hub, section and custom page commands.
        @Override public Set<String> registeredCommands() {
            Set<String> out = new HashSet<>();
            for (AbstractCommand cmd : commands()) {
                if (cmd.getOwner() != plugin) continue;
                // Other commands this plugin owns land in neither set, so they count as neither
                // foreign nor registered.
                if (!(cmd instanceof InfoHubCommand || cmd instanceof SectionCommand
                        || cmd instanceof CustomPageCommand)) continue;
                names(cmd, out);
            }
            return out;
        }

        // A registry that cannot be read is treated as empty.
        private static Iterable<AbstractCommand> commands() {
            try {
                Map<String, AbstractCommand> reg = CommandManager.get().getCommandRegistration();
                // Drop null entries: one would NPE `names()`.
                return reg != null
                        ? reg.values().stream().filter(Objects::nonNull).toList() : List.of();
            } catch (RuntimeException e) {
                LOGGER.fine("Command registry not readable: " + e.getMessage());
                return List.of();
            }
        }

        private static void names(AbstractCommand cmd, Set<String> out) {
            // Names and aliases are stored lower-cased with Locale.ROOT; null names and aliases
            // are skipped.
            if (cmd.getName() != null) out.add(cmd.getName().toLowerCase(Locale.ROOT));
            if (cmd.getAliases() != null) {
                for (String a : cmd.getAliases()) if (a != null) out.add(a.toLowerCase(Locale.ROOT));
            }
        }
    }
}
