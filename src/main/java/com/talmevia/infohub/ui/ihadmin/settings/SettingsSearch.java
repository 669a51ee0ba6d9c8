package com.talmevia.infohub.ui.ihadmin.settings;

import com.talmevia.infohub.admin.JumpTarget;

import java.util.List;

/// The static search index over the settings sections: which tab and group
/// each belongs to and which label keys describe it.
public final class SettingsSearch {

    /// tab: the setting category; section: the tab-internal section id;
    /// group: the jump group; labelKey/hintKey: lang keys of the entry.
    public record Entry(String tab, String section, String group, String labelKey, String hintKey) {}

    /**
     * One entry per section, kept in this order. entries() returns this same list.
     */
    private static final List<Entry> ENTRIES = List.of(
            e("book", "sections", "sections"),
            e("book", "display", "display"),
            e("book", "command", "command"),
            e("book", "banner", "banner"),
            e("book", "search", "search"),
            e("book", "links", "links"),
            e("join", "join", "join"),
            e("join", "infoItem", "infoItem"),
            e("join", "onboarding", "onboarding"),
            e("join", "newsOptions", "newsOptions"),
            e("general", "main", "main"),
            e("general", "permissions", "permissions"),
            e("general", "files", "files"),
            e("general", "backups", "backups"),
            e("commands", "categories", "categories"),
            e("commands", "commands.settings", "commands.settings"),
            e("commands", "commands.execution", "commands.execution"),
            e("commands", "custom", "custom")
    );

    private SettingsSearch() {}

    public static List<Entry> entries() {
        return ENTRIES;
    }

    /// The jump target of an entry: its tab and group.
    public static JumpTarget target(Entry e) {
        // No object id is given, so the jump opens only the tab and group.
        return new JumpTarget(e.tab(), e.group(), null);
    }

    /// Derives the label and hint keys from the section id.
    private static Entry e(String tab, String section, String group) {
        // Dots become underscores in the key. For example, "commands.settings" gives
        // "ihadmin.set.search.commands_settings" and a hint key ending in
        // "commands_settings.hint".
        String base = "ihadmin.set.search." + section.replace('.', '_');
        return new Entry(tab, section, group, base, base + ".hint");
    }
}
