// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** Turns a value into JSON and back. */
public interface Codec<T> {

    Codec<String> STRING = new Codec<>() {
        @Override public String decode(JsonElement json) {
            return json == null || json.isJsonNull() ? null : json.getAsString();
        }
        @Override public JsonElement encode(String value) {
            return new JsonPrimitive(value);
        }
    };

    T decode(JsonElement json);

    JsonElement encode(T value);
}
