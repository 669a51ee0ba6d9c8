package com.talmevia.infohub.ui.book;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The mutable UI state of one open book session: the navigation stack and the
 * per-view selections.
 */
public final class BookState {
    /** The open modal; at most one is shown at a time. */
    public enum Modal { NONE, CONFIRM, PARAMS }

    // Navigation.
    /** The active top-level tab. */
    public BookModel.Tab tab = BookModel.Tab.START;
    /** Previously visited target strings, most recent first. */
    public final Deque<String> history = new ArrayDeque<>();

    // News.
    /** Active news filter: "all" or a news type. */
    public String newsFilter = "all";
    /** Announcement id the news list scrolls to; null scrolls top. */
    public String newsFocus;

    // Rules.
    /** Selected rule category name. */
    public String ruleCat;
    /** Rule id the list scrolls to. */
    public String ruleFocus;

    // FAQ.
    /** Active FAQ category filter. */
    public String faqFilter;
    /** Expanded FAQ entry ids. */
    public final Set<String> faqOpen = new HashSet<>();
    /** The filter {@link #faqOpen} was auto-seeded for; null re-seeds. */
    public String faqAutoFor;
    /** Current category pill page for the FAQ view. */
    public int faqPillPage;
    /** Filter key for which {@link #faqPillPage} is valid. */
    public String faqPillsFor;

    // Commands.
    /** Active command category filter. */
    public String cmdFilter;
    /** Current category pill page for the command view. */
    public int cmdPillPage;
    /** Filter key for which {@link #cmdPillPage} is valid. */
    public String cmdPillsFor;
    /** Expanded command id. */
    public String cmdId;
    /** Selected sub-command id. */
    public String subId;
    /** True when param state must be cleared on the next render. */
    public boolean clearParams = true;

    // Page detail.
    /** Open page id. */
    public String pageId;
    /** Grid position the open page was opened from. */
    public int pageIndex;

    // Search.
    /** Current search query. */
    public String query = "";
    /** Search type filter: "all" or a hit type. */
    public String searchFilter = "all";
    /** Set when the query should be pushed to the client's search field. */
    public boolean pushQuery;

    /** Whether member avatars were already requested. */
    public boolean avatarsRequested;

    /** The open modal, if any. */
    public Modal modal = Modal.NONE;
    // Modal.
    /** Whether the confirmation checkbox is ticked. */
    public boolean confirmChecked;
    /** Target of the open PARAMS modal. */
    public String paramsTile;
    /** Last params-modal validation error. */
    public String paramsError;
    /** Set when modal field states must be cleared on the next modal build. */
    public boolean clearModalFields;

    // Send status line.
    /** Last send result, or null to hide the line. */
    public String status;
    /** Whether {@link #status} renders as success rather than error. */
    public boolean statusOk = true;

    // Server panel.
    /** Cached online player count. */
    public int online;
    /** Cached server capacity; 0 while unknown. */
    public int max;
    /** Epoch millis of the last online-count fetch, 0 before the first. */
    public long onlineAt;

    /** Last run result line, or null. */
    public String runText;
    /** Whether {@link #runText} renders as success or error. */
    public boolean runOk = true;

    /** Last-rendered data lists per pager key. */
    public final Map<String, List<String>> lists = new HashMap<>();

    /** Shows a send status. */
    public void status(String text, boolean ok) {
        // A non-null text makes the send status line visible. Both fields are set together, so a
        // new text never shows with the previous call's success flag.
        status = text;
        // The flag selects success rather than error styling for this text only; the next call
        // replaces it.
        statusOk = ok;
    }

    /** Clears the send status line. */
    public void clearStatus() {
        // Null hides the status line.
        status = null;
        // Resetting to true restores the field's initial value, so a cleared status matches a
        // freshly created BookState.
        statusOk = true;
    }
}
