package com.talmevia.infohub.admin;

import com.talmevia.infohub.config.TeamConfig;

/**
 * Rules deriving one field from another, kept in one place.
 */
public final class ContentRules {

	private ContentRules() {
	}

	/**
	 * Is a team's online status actually shown? Both the team-level switch and,
	 * where present, the settings switch must be on.
	 */
	public static boolean onlineStatusShown(TeamConfig team) {
		// Missing settings count as on, so the team-level switch alone decides.
		return team.showOnlineStatus && (team.settings == null || team.settings.showOnlineStatus);
	}

	/**
	 * Toggle the whole concept. Sets the settings switch, creating the settings
	 * block if needed; turning it on also turns the team-level switch on.
	 */
	public static void setOnlineStatusShown(TeamConfig team, boolean shown) {
		if (team.settings == null) {
			team.settings = new TeamConfig.SettingsConfig();
		}
		team.settings.showOnlineStatus = shown;
		// Turning it off clears only the settings switch; that is enough to hide status, since
		// both switches must be on.
		if (shown) {
			team.showOnlineStatus = true;
		}
	}
}
