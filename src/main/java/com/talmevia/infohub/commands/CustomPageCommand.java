package com.talmevia.infohub.commands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.infohub.InfoHubPlugin;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Command that opens a specific custom page directly.
 *
 * <p>Visibility is checked at open time through {@link BookOpener}; players who may not open the
 * page get a "No Permission" message.</p>
 */
public class CustomPageCommand extends AbstractCommand {

    private final InfoHubPlugin plugin;
    private final String pageId;

    public CustomPageCommand(InfoHubPlugin plugin, String pageId, String commandName, List<String> aliases) {
        super(commandName, "Opens the " + pageId + " page", false);
        // No framework permission node is used. Access is decided at open time by BookOpener and
        // canOpen.
        requireNoPermission();
        this.plugin = plugin;
        this.pageId = pageId;

        if (aliases != null && !aliases.isEmpty()) addAliases(aliases.toArray(new String[0]));
    }

    @Nullable
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        return BookOpener.open(plugin, ctx, playerRef -> {
            // The target is "page:" plus the id as given, e.g. id "rules" gives "page:rules".
            String target = "page:" + pageId;
            // Returning null makes BookOpener send the no-permission message.
            return plugin.getBookService().canOpen(playerRef, target) ? target : null;
        });
    }
}
