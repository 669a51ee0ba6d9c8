package com.talmevia.infohub.admin;

import java.util.Locale;

/**
 * What an editable object IS — binds it to the file that backs it and the tab
 * that shows it.
 *
 * <p>{@link #SETTINGS} is special: its backing file and tab vary per object id and
 * are resolved via {@link #fileOf}/{@link #tabOf}.
 */
public enum Kind {
    /**
     * Several kinds share one file and tab. For example, RULE_CAT and RULE are both backed by
     * RULES and shown on "rules".
     */
    RULE_CAT(FileId.RULES, "rules"),
    RULE(FileId.RULES, "rules"),
    FAQ_CAT(FileId.FAQ, "faq"),
    FAQ(FileId.FAQ, "faq"),
    NEWS(FileId.SERVERINFO, "news"),
    PAGE(FileId.PAGES, "pages"),
    PAGE_ENTRY(FileId.PAGES, "pages"),
    GRID_ITEM(FileId.PAGES, "pages"),
    TILE_HEAD(FileId.QUICKACCESS, "tiles"),
    TILE(FileId.QUICKACCESS, "tiles"),
    RANK(FileId.TEAM, "team"),
    MEMBER(FileId.TEAM, "team"),
    LINK(FileId.SERVERINFO, "server"),
    STAT(FileId.SERVERINFO, "server"),
    BOOK_LINK(FileId.MAIN, "book"),
    CMD_CAT(FileId.COMMANDS, "commands"),
    CUSTOM_CMD(FileId.COMMANDS, "commands"),
    SECTION(FileId.MAIN, "book"),
    /**
     * Null file and tab: callers must go through fileOf/tabOf for this kind.
     */
    SETTINGS(null, null);

    private final FileId file;
    private final String tab;

    Kind(FileId file, String tab) {
        this.file = file;
        this.tab = tab;
    }

    /** The backing file, or {@code null} for {@link #SETTINGS}, which resolves per id. */
    public FileId file() { return file; }

    /** The tab to navigate to, or {@code null} for {@link #SETTINGS}, which resolves per id. */
    public String tab() { return tab; }

    /** The file backing {@code id} regardless of kind — per-id settings resolution
     *  for {@link #SETTINGS}, the fixed binding for everything else. */
    public FileId fileOf(String id) {
        // Every kind except SETTINGS ignores id.
        return this == SETTINGS ? Ids.settingsFile(id) : file;
    }

    /** The tab that owns {@code id} regardless of kind — per-id settings lookup
     *  for {@link #SETTINGS}, the fixed binding for everything else. */
    public String tabOf(String id) {
        return this == SETTINGS ? Ids.settingsTab(id) : tab;
    }

    /** The i18n key naming this kind in user-facing messages. */
    public String nameKey() {
        // Locale.ROOT keeps the key independent of the default locale. Example: CUSTOM_CMD gives
        // "ihadmin.kind.custom_cmd".
        return "ihadmin.kind." + name().toLowerCase(Locale.ROOT);
    }
}
