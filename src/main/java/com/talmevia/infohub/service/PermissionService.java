/*
 * Answers access questions for a command sender by combining the section settings and permission
 * node names from the InfoHub main config with the sender's own permission check.
 */
package com.talmevia.infohub.service;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.talmevia.infohub.config.InfoHubConfig;

public class PermissionService {

    private final InfoHubConfig config;

    public PermissionService(InfoHubConfig config) {
        this.config = config;
    }

    public boolean canAccessSection(CommandSender player, String sectionId) {
        // The main config is fetched on every call rather than held, and an unknown section id or
        // a disabled section denies access before any permission is consulted.
        InfoHubConfig.SectionConfig section = config.getMainConfig().sections.get(sectionId);
        if (section == null) return false;
        if (!section.enabled) return false;
        // A null or empty permission leaves an enabled section open to every sender.
        if (section.permission == null || section.permission.isEmpty()) return true;
        return player.hasPermission(section.permission);
    }

    public boolean canAccessCategory(CommandSender player, String permission) {
        if (permission == null || permission.isEmpty()) return true;
        return player.hasPermission(permission);
    }

    public boolean canReload(CommandSender player) {
        // The admin node name comes from the config, not a fixed string.
        String permission = config.getMainConfig().permissions.adminReload;
        return player.hasPermission(permission);
    }

    public boolean canBypassCommandFilter(CommandSender player) {
        String permission = config.getMainConfig().permissions.bypassCommandFilter;
        return player.hasPermission(permission);
    }
}
