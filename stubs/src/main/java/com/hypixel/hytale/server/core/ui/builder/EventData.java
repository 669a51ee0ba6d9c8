// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

/** The key/value data an event binding sends back; a key starting with '@' names an element value to read. */
public class EventData {

    private final Map<String, String> values = new LinkedHashMap<>();

    public static EventData of(String key, String value) {
        return new EventData().append(key, value);
    }

    public EventData append(String key, String value) {
        values.put(key, value);
        return this;
    }

    public Map<String, String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
