/*
 * Opens the book directly on one configured section through BookOpener. The section target is
 * worked out, and the player's right to open it is checked, each time the command runs, and a
 * refusal at either step becomes the shared no-permission message.
 */
package com.talmevia.infohub.commands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.service.BookTargets;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Command that opens the Info Hub on a specific section.
 *
 * <p>When the section cannot be opened by this player, the opener shows the no-permission
 * message instead.</p>
 */
public class SectionCommand extends AbstractCommand {

    private final InfoHubPlugin plugin;
    private final String sectionId;

    public SectionCommand(InfoHubPlugin plugin, String commandName, String sectionId,
                          String description, @Nullable List<String> aliases) {
        super(commandName, description, false);
        requireNoPermission();
        this.plugin = plugin;
        this.sectionId = sectionId;
        // A null or empty alias list leaves the command with only its configured name.
        if (aliases != null && !aliases.isEmpty()) {
            addAliases(aliases.toArray(new String[0]));
        }
    }

    @Nullable
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        return BookOpener.open(plugin, ctx, playerRef -> {
            String target = BookTargets.sectionTarget(sectionId);
            // A null target, or a bare "search:" with nothing after the prefix, is treated as
            // something that can't be opened, so canOpen is never asked about it.
            if (target == null || "search:".equals(target)) return null;
            return plugin.getBookService().canOpen(playerRef, target) ? target : null;
        });
    }
}
