// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/** An element's size and position. */
public class Anchor {

    private final Map<String, Value<Integer>> values = new LinkedHashMap<>();

    public void setWidth(Value<Integer> v) {
        values.put("Width", v);
    }

    public void setHeight(Value<Integer> v) {
        values.put("Height", v);
    }

    public void setTop(Value<Integer> v) {
        values.put("Top", v);
    }

    public void setLeft(Value<Integer> v) {
        values.put("Left", v);
    }

    public void setRight(Value<Integer> v) {
        values.put("Right", v);
    }

    public void setBottom(Value<Integer> v) {
        values.put("Bottom", v);
    }

    @Override
    public String toString() {
        return "Anchor" + values;
    }
}
