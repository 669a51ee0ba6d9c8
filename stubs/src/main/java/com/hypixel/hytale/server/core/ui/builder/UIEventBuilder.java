// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

/** The event bindings a page build or update installs. */
public class UIEventBuilder {

    public record Binding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {}

    private final List<Binding> bindings = new ArrayList<>();

    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.add(new Binding(type, selector, data, locksInterface));
    }

    public List<Binding> getBindings() {
        return bindings;
    }
}
