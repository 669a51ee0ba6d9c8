/*
 * Groups the admin subcommands and applies layered access checks for them. The collection's
 * permission hook lets every non-player sender through and requires admin rights from players,
 * while each subcommand disables the framework check and tests its own rule inside its body. The
 * panel needs view rights, reload needs write rights or a configured legacy node, and banner
 * browsing needs admin rights; the last two also refuse showcase-blocked players. Messages are
 * translated into the player's language when the sender is a player, and into the default language
 * otherwise.
 */
package com.talmevia.infohub.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.admin.InfoAdminAccess;
import com.talmevia.infohub.ui.InfoHubAdminPage;
import com.talmevia.infohub.util.MessageFormatter;
import com.talmevia.infohub.util.ShowcaseCompat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Admin commands for Info Hub.
 *
 * <ul>
 *   <li><b>/ksinfoadmin panel</b> — opens the GUI admin panel.</li>
 *   <li><b>/ksinfoadmin reload</b> — reloads the Info Hub configuration.</li>
 *   <li><b>/ksinfoadmin browsebanners</b> — lists the banner files in the banner folder.</li>
 * </ul>
 */
public class InfoHubAdminCommand extends AbstractCommandCollection {

    /** Primary admin permission node. */
    public static final String ADMIN_PERMISSION = "ks.info.admin";

    /** Legacy admin node kept for compatibility with older setups. */
    public static final String LEGACY_ADMIN_PERMISSION = "infohub.admin";

    /**
     * Shared by the inner subcommand classes, which also reach the outer text and denied helpers.
     */
    private final InfoHubPlugin plugin;

    public InfoHubAdminCommand(InfoHubPlugin plugin) {
        super("ksinfoadmin", "Admin commands for Info Hub");
        requireNoPermission();
        this.plugin = plugin;
        // Each subcommand calls requireNoPermission in its constructor, so access depends entirely
        // on the checks written inside its execute body.
        addSubCommand(new PanelCommand());
        addSubCommand(new ReloadCommand());
        addSubCommand(new BrowseBannersCommand());
    }

    /**
     * Checks if a sender can run admin commands. For players the shared {@link InfoAdminAccess}
     * gate is used; other senders need {@link #ADMIN_PERMISSION} or {@link #LEGACY_ADMIN_PERMISSION}.
     */
    public static boolean isAdmin(CommandSender sender) {
        // A player is judged only by InfoAdminAccess.mayAdmin, even when it also holds one of the
        // permission nodes; a null sender is never an admin.
        if (sender instanceof PlayerRef pr) return InfoAdminAccess.mayAdmin(pr);
        return sender != null && (sender.hasPermission(ADMIN_PERMISSION) || sender.hasPermission(LEGACY_ADMIN_PERMISSION));
    }

    /**
     * The framework can call this for the whole collection, so console senders always pass, while
     * subcommands still run their own, sometimes looser, player checks.
     */
    @Override
    public boolean hasPermission(CommandSender sender) {
        // Non-player senders always pass; players need admin rights.
        if (!(sender instanceof PlayerRef)) return true;
        return isAdmin(sender);
    }

    /**
     * Example: a player sender gets the key in their own language through translateFor, while the
     * console gets the plugin's default translation of the same key and arguments.
     */
    private String text(CommandContext ctx, String key, Object... args) {
        return ctx.sender() instanceof PlayerRef pr ? plugin.translateFor(pr, key, args) : plugin.translate(key, args);
    }

    /**
     * The denial text always names ADMIN_PERMISSION, even when the failed check was a view or
     * write right.
     */
    private void denied(CommandContext ctx) {
        ctx.sendMessage(Message.raw(text(ctx, "admin.cmd.no_permission", ADMIN_PERMISSION)).color("#FF5555"));
    }

    /**
     * Opens the Info Hub admin panel GUI.
     */
    private class PanelCommand extends AbstractPlayerCommand {

        PanelCommand() {
            super("panel", "Opens the Info Hub admin panel");
            requireNoPermission();
        }

        @Override
        protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world) {
            // Opening the panel needs only view rights.
            if (!InfoAdminAccess.mayView(playerRef)) { denied(ctx); return; }

            // AbstractPlayerCommand supplies the store and reference, but the Player component can
            // still be absent, and without it there is no page manager to open the panel with.
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) {
                ctx.sendMessage(Message.raw(plugin.translateFor(playerRef, "message.invalid_player_ref")).color("#FF5555"));
                return;
            }
            try {
                // The "opening" notice is sent before the page is built, so if construction
                // throws, the player sees this notice followed by the error message.
                ctx.sendMessage(Message.raw(plugin.translateFor(playerRef, "admin.cmd.opening")).color("#FFAA00"));
                InfoHubAdminPage adminPage = new InfoHubAdminPage(plugin, player, playerRef);
                player.getPageManager().openCustomPage(ref, store, adminPage);
            } catch (Exception e) {
                ctx.sendMessage(Message.raw(plugin.translateFor(playerRef, "admin.cmd.error", e.getMessage())).color("#FF5555"));
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads Info Hub configuration.
     */
    private class ReloadCommand extends CommandBase {

        ReloadCommand() {
            super("reload", "Reload Info Hub configuration");
            requireNoPermission();
        }

        @Override
        protected void executeSync(CommandContext ctx) {
            // Players need write rights OR the configured legacy adminReload node.
            // Console senders remain allowed (not a PlayerRef).
            CommandSender sender = ctx.sender();
            if (sender instanceof PlayerRef pr) {
                // A config with no permissions section, or a blank adminReload value, disables the
                // legacy route, so only mayWrite can grant a player the reload.
                String legacy = plugin.getPluginConfig().getMainConfig().permissions != null
                        ? plugin.getPluginConfig().getMainConfig().permissions.adminReload : null;
                boolean allowed = InfoAdminAccess.mayWrite(pr)
                        || (legacy != null && !legacy.isBlank() && pr.hasPermission(legacy));
                // Even a player who is allowed in is refused while showcase-blocked; senders that
                // are not players skip this whole block.
                if (!allowed || com.talmevia.infohub.util.ShowcaseCompat.isShowcaseBlocked(pr)) { denied(ctx); return; }
            }

            try {
                plugin.reload();
                ctx.sendMessage(MessageFormatter.success(text(ctx, "message.reloaded")));

                // Check for broken files
                if (!plugin.getPluginConfig().getFailedFiles().isEmpty()) {
                    // The failed-files list is read after the reload, so it reports which files
                    // failed in the new load even though the reload itself succeeded.
                    ctx.sendMessage(MessageFormatter.error(text(ctx, "admin.cmd.reload_broken_files",
                        String.join(", ", plugin.getPluginConfig().getFailedFiles()))));
                }
            } catch (Exception e) {
                ctx.sendMessage(MessageFormatter.error(text(ctx, "message.reload_failed", e.getMessage())));
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the banner files in the banner folder, with sizes and the active one highlighted.
     */
    private class BrowseBannersCommand extends CommandBase {

        BrowseBannersCommand() {
            super("browsebanners", "List the banner files of the Info Hub");
            requireNoPermission();
        }

        @Override
        protected void executeSync(CommandContext ctx) {
            // Players need full admin rights here and must not be showcase-blocked; the console
            // always gets through.
            if (ctx.sender() instanceof PlayerRef pr && (!isAdmin(pr) || com.talmevia.infohub.util.ShowcaseCompat.isShowcaseBlocked(pr))) { denied(ctx); return; }
            Path dir = plugin.getDataDirectory().resolve("banner");
            List<Path> files = new ArrayList<>();
            // Any listing error, such as a missing banner folder, is swallowed and leaves the list
            // empty, which leads to the "none" message below.
            try (Stream<Path> stream = Files.list(dir)) {
                stream.filter(p -> {
                        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        // The name is lowercased with Locale.ROOT first, so "Logo.PNG" and
                        // "x.JPEG" both match.
                        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg");
                    })
                    .sorted()
                    .forEach(files::add);
            } catch (Exception ignore) {}

            if (files.isEmpty()) {
                ctx.sendMessage(Message.raw(text(ctx, "admin.cmd.banner.none", dir.toString())).color("#FFAA00"));
                return;
            }

            // The active name is compared by exact string equality; if it is null, no line is
            // highlighted.
            String active = plugin.getBannerService().getActiveFileName();
            ctx.sendMessage(Message.raw(text(ctx, "admin.cmd.banner.header", dir.toString())).color("#C9A45C"));
            for (Path file : files) {
                long kb = 0L;
                // Sizes are whole kilobytes with a floor of 1. For example, 300 bytes gives 0 and
                // becomes 1, 5000 bytes gives 4, and a file whose size can't be read shows 0.
                try { kb = Math.max(1L, Files.size(file) / 1024L); } catch (Exception ignore) {}
                String name = file.getFileName().toString();
                String line = " - " + name + " (" + kb + " KB)" + (name.equals(active) ? "  " + text(ctx, "admin.cmd.banner.active") : "");
                ctx.sendMessage(Message.raw(line).color(name.equals(active) ? "#55FF55" : "#AAAAAA"));
            }
            ctx.sendMessage(Message.raw(text(ctx, "admin.cmd.banner.hint")).color("#888888"));
        }
    }
}
