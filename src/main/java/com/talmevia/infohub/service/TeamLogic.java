package com.talmevia.infohub.service;

import com.talmevia.infohub.config.TeamConfig;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Rules of the team view: who counts as online, and which rank colour is shown.
 */
public final class TeamLogic {

    private TeamLogic() {
    }

    /**
     * Whether a configured member is connected: by its UUID when one is set and parses, otherwise
     * (or additionally) by its name, compared case-insensitively.
     */
    public static boolean isOnline(TeamConfig.TeamMember member, Set<UUID> onlineIds,
                                   Set<String> onlineNamesLower) {
        if (member == null) return false;
        if (member.uuid != null && !member.uuid.isBlank()) {
            try {
                if (onlineIds.contains(UUID.fromString(member.uuid.trim()))) return true;
            } catch (IllegalArgumentException ignored) {
                // not a UUID: fall back to the name
            }
        }
        return member.name != null && onlineNamesLower.contains(member.name.trim().toLowerCase(Locale.ROOT));
    }

    /** The rank colour as {@code #RRGGBB[AA]} when it is one, otherwise {@code fallback}. */
    public static String liftColor(String color, String fallback) {
        if (color == null) return fallback;
        String hex = color.strip().startsWith("#") ? color.strip().substring(1) : color.strip();
        if (hex.length() != 6 && hex.length() != 8) return fallback;
        for (int i = 0; i < hex.length(); i++) {
            if (Character.digit(hex.charAt(i), 16) < 0) return fallback;
        }
        return "#" + hex;
    }
}
