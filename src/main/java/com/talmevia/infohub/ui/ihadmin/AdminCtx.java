package com.talmevia.infohub.ui.ihadmin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.admin.Change;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.admin.Issue;
import com.talmevia.infohub.admin.JumpTarget;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Bundle of dependencies handed to a tab on every call, so a tab holds no reference to the shell.
 */
public interface AdminCtx {

    InfoHubPlugin plugin();

    Player player();

    PlayerRef playerRef();

    Ref<EntityStore> ref();

    Store<EntityStore> store();

    /** The shared draft. */
    InfoDraft draft();

    /** What would be written if the admin hit apply now. */
    List<Change> changes();

    /** Validation findings over the working set. */
    List<Issue> issues();

    void status(String text, Tone tone);

    /** Looks up a string in the admin's language. */
    String t(String key, Object... args);

    /**
     * The admin's own language code, which t() uses; content is edited in contentLanguages(),
     * whose default is serverLanguage().
     */
    String language();

    /** Default content language. */
    String serverLanguage();

    /** Content languages. */
    List<String> contentLanguages();

    /** Display name for a language code. */
    String languageName(String code);

    /** Switches to another tab within the shell. */
    void openTab(String tab, String arg);

    /**
     * CheckTab only offers a jump when the target's tab passes AdminTabs.isTab, so targets from
     * there always name a known tab.
     */
    void jump(JumpTarget target);

    /** The id of the currently open tab. */
    String currentTab();

    /** Whether the in-world item picker is available. */
    boolean hasItemPicker();

    /** Opens the item picker and passes the chosen id to {@code onPicked}. */
    boolean pickItem(String title, String subtitle, String current, Consumer<String> onPicked);

    /**
     * okAction is an action string, the same kind that Bind puts under AdminEvent.KEY_ACTION.
     */
    void confirm(String text, String okAction);

    void confirm(String title, String text, String okLabel, String okAction, boolean danger);

    void openModal(String modal);

    void closeModal();

    /** The modal that is open, or {@code null} when none. */
    String modalDocument();

    boolean mayAdmin();

    boolean mayConsole();

    boolean mayWrite();

    /**
     * Reports whether a job is in progress; runAsync's boolean result tells whether a new job was
     * actually launched.
     */
    boolean busy();

    /**
     * Runs a blocking job off the world thread and applies the continuation back on it. Returns whether the
     * job was launched.
     */
    <T> boolean runAsync(String key, Function<Executor, CompletableFuture<T>> task,
            Consumer<T> whenDone);

    /** Re-derive the draft-dependent status line on the next flush. */
    void scheduleSoft();

    void refresh();

    /** Opens the Info Hub book viewing {@code path}. */
    void viewInBook(String path);
}
