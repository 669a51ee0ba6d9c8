package com.talmevia.infohub.admin;

/**
 * A place the admin hub can take the author: the tab that holds an object, its id,
 * and — when a validation finding is about one particular setting rather than the
 * whole record — the path of that setting inside the object.
 *
 * <p>{@link #settings} resolves the tab a setting lives on from its group id.
 */
public record JumpTarget(String tab, String objectId, String field, Kind kind) {

    // Tab ids of the hub.
    public static final String TAB_NEWS = "news", TAB_RULES = "rules", TAB_FAQ = "faq",
            TAB_PAGES = "pages", TAB_TILES = "tiles", TAB_TEAM = "team", TAB_SERVER = "server",
            TAB_COMMANDS = "commands", TAB_BOOK = "book", TAB_JOIN = "join",
            TAB_GENERAL = "general", TAB_CHECK = "check";

    /** A target with no kind. */
    public JumpTarget(String tab, String objectId, String field) {
        // Targets built this way carry a null kind, so readers of kind must allow null.
        this(tab, objectId, field, null);
    }

    /** A data object's target — the kind supplies the tab. */
    public static JumpTarget of(Kind kind, String id, String field) {
        // The tab comes from tabOf(), so a SETTINGS id resolves its tab per id.
        return new JumpTarget(kind.tabOf(id), id, field, kind);
    }

    /** A setting target — one group of the Settings tab. */
    public static JumpTarget settings(String settingsId, String field) {
        return new JumpTarget(Ids.settingsTab(settingsId), settingsId, field, Kind.SETTINGS);
    }

    /** A file-level target (a validation finding not bound to one setting):
     *  the General tab, carrying the path of the file. */
    public static JumpTarget file(FileId file) {
        // objectId holds the file path here, not an object id; field and kind are null.
        return new JumpTarget(TAB_GENERAL, file.path(), null, null);
    }
}
