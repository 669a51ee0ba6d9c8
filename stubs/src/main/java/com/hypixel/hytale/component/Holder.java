// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.component;

import java.util.HashMap;
import java.util.Map;

/** The components of an entity before it is added to a store. */
public class Holder<S> {

    final Map<ComponentType<S, ?>, Object> components = new HashMap<>();

    public <T> void addComponent(ComponentType<S, T> type, T value) {
        components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<S, T> type) {
        return (T) components.get(type);
    }
}
