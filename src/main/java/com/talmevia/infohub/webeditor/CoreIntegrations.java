package com.talmevia.infohub.webeditor;

import com.hypixel.hytale.server.core.Message;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.admin.InfoAdminAccess;
import com.talmevia.infohub.ui.InfoHubAdminPage;
import com.talmevia.infohub.ui.InfoScreens;
import com.kyuubisoft.core.api.CoreAPI;
import com.kyuubisoft.core.registry.ModMenuRegistry;

/**
 * Registers InfoHub into kyuubi-core's mod menu, language system, config and reload hooks and
 * NPC page openers.
 *
 * <p>Only use this when kyuubi-core is present (see {@link CoreBridge#isAvailable()}).
 */
public final class CoreIntegrations {

    /** Stable mod id: language-change routing + unregisterAll namespace. */
    static final String MOD_ID = "infohub";

    private CoreIntegrations() {
    }

    /** Registers the mod menu entry, config provider, reload handler and NPC hooks. */
    public static void register(InfoHubPlugin plugin) {
        // String.valueOf turns a null version into "null" instead of throwing.
        String version = String.valueOf(plugin.getManifest().getVersion());
        ModMenuRegistry.register(new ModMenuRegistry.ModMenuEntry(
                MOD_ID,
                "InfoHub Admin",
                "Rules, FAQ, Commands & Custom Pages",
                version,
                "hytale:book_icon",
                (player, pRef, ref, store) -> {
                    // A denied player gets no page.
                    if (InfoAdminAccess.denyView(pRef)) {
                        return;
                    }
                    InfoHubAdminPage page = new InfoHubAdminPage(plugin, player, pRef);
                    player.getPageManager().openCustomPage(ref, store, page);
                }));

        // Apply ingame language changes to the config and reload i18n
        ModMenuRegistry.addLanguageChangeListener(MOD_ID, newLang -> {
            // The config is updated before i18n reloads, keeping the stored language and the
            // loaded translations in step.
            plugin.getPluginConfig().setLanguage(newLang);
            plugin.getI18n().load(newLang, plugin.getPluginConfig().getDataFolder());
        });

        // Config provider that respects InfoHub's admin rights
        ModMenuRegistry.addConfigProvider(RightsAwareConfigProvider.create(plugin));

        // /core reload — reloads InfoHub
        ModMenuRegistry.addReloadHandler(MOD_ID, "InfoHub", () -> {
            plugin.reload();
            return "Config, i18n & commands reloaded";
        });

        // NPC interactions open the admin page and the info book directly
        CoreAPI.registerNpcPageOpener("showcase_infohub", (player, playerRef, ref, store) -> {
            if (InfoAdminAccess.denyView(playerRef)) {
                return;
            }
            InfoHubAdminPage page = new InfoHubAdminPage(plugin, player, playerRef);
            player.getPageManager().openCustomPage(ref, store, page);
        });
        CoreAPI.registerNpcPageOpener("showcase_infobook", (player, playerRef, ref, store) -> {
            // The book opener checks the user permission, not admin view access.
            if (!playerRef.hasPermission("ks.info.user.use", true)) {
                playerRef.sendMessage(
                        Message.raw(plugin.translateFor(playerRef, "message.no_permission")).color("#FF5555"));
                return;
            }
            InfoScreens.openBook(player, playerRef, ref, store, "start");
        });
    }

    /** Drops all of InfoHub's registry hooks. */
    public static void unregister() {
        // Removes the hooks registered under MOD_ID.
        ModMenuRegistry.unregisterAll(MOD_ID);
    }
}
