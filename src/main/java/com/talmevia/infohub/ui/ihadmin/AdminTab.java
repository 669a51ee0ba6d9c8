package com.talmevia.infohub.ui.ihadmin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.admin.JumpTarget;

/**
 * One content area of the admin hub.
 */
public interface AdminTab {

    /** The tab's id. */
    String id();

    /** Sidebar key. Defaults to the tab id. */
    default String navId() {
        // Override this when the tab should highlight another tab's sidebar entry.
        return id();
    }

    /** Sidebar count badge, or {@code ""} for none. */
    default String navCount(AdminCtx ctx) {
        // The empty string, not null, means no badge.
        return "";
    }

    /** Optional argument carried by {@link AdminCtx#openTab}. */
    default void open(String arg, AdminCtx ctx) {}

    /** Descend into {@code target}. */
    default void focus(JumpTarget target, AdminCtx ctx) {}

    /** Build the tab's {@code #TabBody} subtree. */
    void mount(UICommandBuilder ui, AdminCtx ctx);

    /** Reflect draft state, wire this tab's events, and write the tab's own text. */
    void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx ctx, boolean structural);

    /** Handle an action this tab bound. */
    boolean handle(String action, String value, AdminCtx ctx);

    /** Called when the admin leaves for another tab or a descended view. */
    default void leave(AdminCtx ctx) {}
}
