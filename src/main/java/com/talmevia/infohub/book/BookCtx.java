/*
 * Holds a viewer's player reference and language, resolved at construction, so book code can fetch
 * config, localized fields and translations for that viewer and check permissions.
 */
package com.talmevia.infohub.book;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.config.Localized;
import com.talmevia.infohub.kslang.KsLang;

import java.util.Map;

/**
 * Per-viewer context; captures the viewer language once (player language,
 * else the server language).
 */
final class BookCtx {
	final InfoHubPlugin plugin;
	final PlayerRef ref;
	final String lang;
	final String serverLang;

	BookCtx(InfoHubPlugin plugin, PlayerRef ref) {
		this.plugin = plugin;
		this.ref = ref;
		// Without a player the viewer language falls back to the server language.
		this.lang = ref != null ? KsLang.getPlayerLanguage(ref) : plugin.getPluginConfig().getLanguage();
		this.serverLang = plugin.getPluginConfig().getLanguage();
	}

	InfoHubConfig cfg() {
		return plugin.getPluginConfig();
	}

	String loc(Map<String, Map<String, String>> i18n, String field, String plain) {
		String v = Localized.text(i18n, field, plain, lang, serverLang);
		// A missing text becomes an empty string, so callers never get null.
		return v != null ? v : "";
	}

	String tr(String key, Object... args) {
		return plugin.translateIn(lang, key, args);
	}

	boolean has(String permission) {
		// A null or blank permission always passes; otherwise a null viewer fails.
		return permission == null || permission.isBlank() || ref != null && ref.hasPermission(permission);
	}
}
