// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;

/** Turns JSON into a value. */
public interface Codec<T> {

    Codec<String> STRING = new Codec<>() {
        @Override public String decode(JsonElement json) {
            return json == null || json.isJsonNull() ? null : json.getAsString();
        }
    };

    T decode(JsonElement json);
}
