package com.talmevia.infohub.commands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.InfoHubConfig;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The main command that opens the Info Hub on its start page.
 *
 * <p>The command name, description and aliases come from the main config's {@code command}
 * section and are fixed at construction.</p>
 */
public class InfoHubCommand extends AbstractCommand {

    private final InfoHubPlugin plugin;

    public InfoHubCommand(InfoHubPlugin plugin) {
        // Name and description are read once here, so a later config reload does not change the
        // registered command.
        super(getCommandName(plugin), getCommandDescription(plugin), false);
        requireNoPermission();
        this.plugin = plugin;
        // Reserved names are stripped from the configured aliases.
        List<String> aliases = InfoHubPlugin.withoutReserved(plugin.getPluginConfig().getMainConfig().command.aliases);
        if (!aliases.isEmpty()) {
            addAliases(aliases.toArray(new String[0]));
        }
    }

    /**
     * Command name from the main config.
     * <p>
     * Falls back to {@code "ksinfo"} when the setting is missing or blank or when the name is
     * reserved (see {@link InfoHubPlugin#isReservedName}).
     * </p>
     */
    private static String getCommandName(InfoHubPlugin plugin) {
        InfoHubConfig.MainConfig mainConfig = plugin.getPluginConfig().getMainConfig();
        if (mainConfig != null && mainConfig.command != null
            && mainConfig.command.name != null && !mainConfig.command.name.isBlank()
            && !InfoHubPlugin.isReservedName(mainConfig.command.name)) {
            // The accepted name is trimmed, e.g. " wiki " registers as "wiki".
            return mainConfig.command.name.trim();
        }
        return "ksinfo";
    }

    /**
     * Command description from the main config.
     */
    private static String getCommandDescription(InfoHubPlugin plugin) {
        InfoHubConfig.MainConfig mainConfig = plugin.getPluginConfig().getMainConfig();
        // Unlike the name, an empty or blank description is used as is.
        if (mainConfig != null && mainConfig.command != null && mainConfig.command.description != null) {
            return mainConfig.command.description;
        }
        return "Opens the KyuubiSoft Info Hub";
    }

    @Nullable
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        // The start target skips canOpen, so the base use permission is the only gate.
        return BookOpener.open(plugin, ctx, playerRef -> "start");
    }
}
