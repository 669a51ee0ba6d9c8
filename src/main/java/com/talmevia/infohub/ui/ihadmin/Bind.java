package com.talmevia.infohub.ui.ihadmin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

/**
 * Event binding helpers for the shell and its tabs.
 */
public final class Bind {

    private Bind() {}

    /** Builds a tab-scoped action name. */
    public static String action(String tabId, String verb) {
        // For example, action("check", "back") gives "check:back".
        return tabId + ":" + verb;
    }

    public static void click(UIEventBuilder ev, String selector, String action) {
        // Sends only the action; the event's value stays unset.
        ev.addEventBinding(CustomUIEventBindingType.Activating, selector,
                EventData.of(AdminEvent.KEY_ACTION, action), false);
    }

    /** Sends the field's value whenever it changes. */
    public static void input(UIEventBuilder ev, String selector, String action) {
        // Fires on every edit, and each event carries the field's value as it was at that moment.
        ev.addEventBinding(CustomUIEventBindingType.ValueChanged, selector,
                EventData.of(AdminEvent.KEY_ACTION, action)
                        .append(AdminEvent.KEY_VALUE, selector + ".Value"),
                false);
    }

    /** Sends the field's value when it is validated with Enter. */
    public static void enter(UIEventBuilder ev, String selector, String action) {
        // Fires only on Enter, so partial typing sends nothing.
        ev.addEventBinding(CustomUIEventBindingType.Validating, selector,
                EventData.of(AdminEvent.KEY_ACTION, action)
                        .append(AdminEvent.KEY_VALUE, selector + ".Value"),
                false);
    }
}
