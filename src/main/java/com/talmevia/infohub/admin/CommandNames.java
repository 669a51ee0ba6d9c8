package com.talmevia.infohub.admin;

import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.service.BookTargets;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Normalised command names and aliases of a content set, compared as a set:
 * registration changes only when the set of names does.
 */
final class CommandNames {

	/** A command name together with where it came from. */
	record Source(Kind kind, String id, String field) {
	}

	private CommandNames() {
	}

	/** Every wanted command name of a set, normalised, mapped to its first source. */
	static Map<String, Source> wanted(ContentSet s) {
		// Insertion order with putIfAbsent: the first source of a name wins. Order is main
		// command, its aliases, then sections, then pages.
		Map<String, Source> out = new LinkedHashMap<>();
		InfoHubConfig.CommandConfig main = s.main().command;
		if (main != null) {
			add(out, main.name, new Source(Kind.SETTINGS, "command", "name"));
			for (String a : InfoHubPlugin.withoutReserved(main.aliases)) {
				add(out, a, new Source(Kind.SETTINGS, "command", "aliases"));
			}
		}
		for (Map.Entry<String, InfoHubConfig.SectionConfig> e : s.main().sections.entrySet()) {
			InfoHubConfig.SectionConfig sc = e.getValue();
			// A section adds no names when it is disabled, has no command, has no book target, or
			// uses a reserved name.
			if (sc == null || !sc.enabled || blank(sc.command) || BookTargets.sectionTarget(e.getKey()) == null
				|| InfoHubPlugin.isReservedName(sc.command)) {
				continue;
			}
			add(out, sc.command, new Source(Kind.SECTION, e.getKey(), "command"));
			for (String a : InfoHubPlugin.withoutReserved(sc.commandAliases)) {
				add(out, a, new Source(Kind.SECTION, e.getKey(), "commandAliases"));
			}
		}
		for (CustomPagesConfig.CustomPage p : s.pages().pages) {
			if (p.id == null || blank(p.command) || InfoHubPlugin.isReservedName(p.command)) {
				continue;
			}
			add(out, p.command, new Source(Kind.PAGE, p.id, "command"));
			for (String a : InfoHubPlugin.withoutReserved(p.commandAliases)) {
				add(out, a, new Source(Kind.PAGE, p.id, "commandAliases"));
			}
		}
		return out;
	}

	/** Did the set of command names change between two sets? */
	static boolean differ(ContentSet a, ContentSet b) {
		// Only the names are compared. Moving a name to another source, or changing only its case,
		// does not count as a difference.
		return !wanted(a).keySet().equals(wanted(b).keySet());
	}

	/** Stripped, without a leading slash, lowercase — so {@code X} and {@code x} collide. */
	static String norm(String name) {
		if (name == null) {
			return "";
		}
		// " /Help " becomes "help"; a null name becomes "".
		String n = name.strip();
		if (n.startsWith("/")) {
			n = n.substring(1);
		}
		return n.toLowerCase(Locale.ROOT);
	}

	private static void add(Map<String, Source> out, String name, Source source) {
		String n = norm(name);
		// Names that normalise to "", such as "/" alone, are dropped.
		if (!n.isEmpty()) {
			out.putIfAbsent(n, source);
		}
	}

	private static boolean blank(String s) {
		return s == null || s.isBlank();
	}

	static List<String> names(ContentSet s) {
		// The copy keeps the first-seen order of wanted.
		return List.copyOf(wanted(s).keySet());
	}
}
