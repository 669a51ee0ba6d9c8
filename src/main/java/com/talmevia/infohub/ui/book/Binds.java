/*
 * Buffers event bindings as records and later replays them onto a UIEventBuilder. Each binding
 * carries an Action value plus any extra key-value pairs.
 */
package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects a frame's event bindings so a shared handler can install them in one place.
 */
public final class Binds {

    private record Binding(CustomUIEventBindingType type, String selector, String action,
            Map<String, String> values) {}

    private final List<Binding> bindings = new ArrayList<>();

    /**
     * Shorthand for an Activating binding with no extra values.
     */
    public void on(String selector, String action) {
        bindings.add(new Binding(CustomUIEventBindingType.Activating, selector, action, Map.of()));
    }

    public void with(CustomUIEventBindingType type, String selector, String action,
            Map<String, String> values) {
        // Copying into a LinkedHashMap keeps the caller's iteration order and detaches the stored
        // values from later changes to the caller's map.
        bindings.add(new Binding(type, selector, action, new LinkedHashMap<>(values)));
    }

    /** Installs every collected binding on the event builder, in registration order. */
    public void apply(UIEventBuilder events) {
        // The list is never cleared, so a second call to apply adds every binding again.
        for (Binding b : bindings) {
            EventData data = EventData.of("Action", b.action());
            for (Map.Entry<String, String> v : b.values().entrySet()) {
                // Example: with(type, "#Row", "open", {Id=7}) yields event data Action=open
                // followed by Id=7.
                data = data.append(v.getKey(), v.getValue());
            }
            events.addEventBinding(b.type(), b.selector(), data, false);
        }
    }

    public int size() {
        return bindings.size();
    }
}
