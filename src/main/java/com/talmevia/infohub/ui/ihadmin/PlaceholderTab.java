/*
 * Appends a fixed UI document into #TabBody on mount, then on each render fills its single text
 * node with the translated placeholder string. It claims no actions, so handle always returns
 * false.
 */
package com.talmevia.infohub.ui.ihadmin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

/**
 * A tab that only shows a placeholder text and handles no actions.
 */
final class PlaceholderTab implements AdminTab {

    static final String DOC = "Pages/InfoHub/Admin/IhWindowPlaceholder.ui";

    private final String id;

    PlaceholderTab(String id) {
        this.id = id;
    }

    @Override public String id() { return id; }

    @Override public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
    }

    /**
     * The text is the same on every call, so push and the event builder go unused.
     */
    @Override public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        ui.set("#IhPhText.Text", c.t("ihadmin.placeholder"));
    }

    @Override public boolean handle(String action, String value, AdminCtx c) {
        return false;
    }
}
