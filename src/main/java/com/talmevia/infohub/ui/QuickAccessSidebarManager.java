/*
 * Ties one plugin and one player together so callers can build the quick access sidebars and run
 * sidebar actions without passing the player each time. The build and execute calls forward to
 * SidebarHelper. The width and enabled queries look up the quick access config through the plugin
 * on every call instead of holding a copy of it.
 */
package com.talmevia.infohub.ui;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.QuickAccessConfig;

/**
 * Per-player wrapper around {@link SidebarHelper} for building the quick access sidebars.
 */
public class QuickAccessSidebarManager {

    private final InfoHubPlugin plugin;
    private final Player player;

    public QuickAccessSidebarManager(InfoHubPlugin plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    public void buildSidebars(UICommandBuilder ui, UIEventBuilder events) {
        SidebarHelper.buildQuickAccessSidebars(plugin, ui, events, player);
    }

    public void buildSingleSidebar(UICommandBuilder ui, UIEventBuilder events,
                                   QuickAccessConfig.QuickAccessSidebarConfig sidebarConfig,
                                   String sidebarSelector, String spacerSelector, String prefix) {
        SidebarHelper.buildSidebar(plugin, ui, events, sidebarConfig, sidebarSelector, spacerSelector, prefix, player);
    }

    /**
     * Null or empty commands are dropped here, so SidebarHelper.executeQuickAction only receives
     * non-empty text from this path.
     */
    public void executeCommand(String command) {
        if (command == null || command.isEmpty()) return;
        SidebarHelper.executeQuickAction(player, command);
    }

    /**
     * Falls back to 260 when the quick access config or its left section is absent; for example, a
     * config with only a right section gives 260 here but its configured width from
     * getRightSidebarWidth.
     */
    public int getLeftSidebarWidth() {
        QuickAccessConfig config = plugin.getPluginConfig().getQuickAccessConfig();
        return config != null && config.left != null ? config.left.width : 260;
    }

    public int getRightSidebarWidth() {
        QuickAccessConfig config = plugin.getPluginConfig().getQuickAccessConfig();
        return config != null && config.right != null ? config.right.width : 260;
    }

    /**
     * A missing config counts as disabled; otherwise the config's own isLeftEnabled decides.
     */
    public boolean isLeftEnabled() {
        QuickAccessConfig config = plugin.getPluginConfig().getQuickAccessConfig();
        return config != null && config.isLeftEnabled();
    }

    public boolean isRightEnabled() {
        QuickAccessConfig config = plugin.getPluginConfig().getQuickAccessConfig();
        return config != null && config.isRightEnabled();
    }

    /**
     * A null config gives false, so callers can test this before building any sidebar.
     */
    public boolean hasAnySidebar() {
        QuickAccessConfig config = plugin.getPluginConfig().getQuickAccessConfig();
        return config != null && config.hasAnySidebar();
    }
}
