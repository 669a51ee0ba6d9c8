// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.codec;

/** A codec bound to one key of a JSON object. */
public class KeyedCodec<T> {

    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getChildCodec() {
        return codec;
    }
}
