package com.talmevia.infohub.ui.ihadmin;

import java.util.List;

/**
 * The mutable state of one open admin session.
 */
final class ShellState {

    /**
     * A session opens on the "news" tab.
     */
    String current = "news";
    String openArg;

    String searchQuery = "";
    List<GlobalSearch.Result> hits = List.of();
    /**
     * Set when the search field must be written again on the next push.
     */
    boolean pushSearch;
    /** The hits the rail currently shows. */
    String shownHits;
    /** The change log the panel currently shows. */
    String shownChanges;

    boolean changesOpen;
    AdminShell.Overlay overlay = AdminShell.Overlay.NONE;
    AdminShell.Leave leave = AdminShell.Leave.CLOSE;
    boolean leaveAfterSave;

    String confirmTitle;
    String confirmText;
    String confirmOk;
    String confirmAction;
    boolean confirmDanger;
    String modalDoc;
    String status;
    Tone statusTone = Tone.MUTED;
    long statusAt;
    Long lastSave;

    /** Drop the query without losing the fact that it was non-empty. */
    void closeSearch() {
        // The push is requested only when there was text to clear.
        if (!searchQuery.isEmpty()) pushSearch = true;
        searchQuery = "";
        hits = List.of();
    }

    /** Forget what the rail and the change log show, and push the search again. */
    void resetShown() {
        // With both cleared, nothing is recorded as shown anymore.
        shownHits = null;
        shownChanges = null;
        pushSearch = true;
    }
}
