// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Codecs of one polymorphic type (e.g. interactions), looked up by their "Type" id. */
public class CodecMapCodec<T> {

    private final Map<String, BuilderCodec<? extends T>> codecs = new ConcurrentHashMap<>();

    public <C extends T> void register(String id, Class<C> type, BuilderCodec<C> codec) {
        codecs.put(id, codec);
    }

    public BuilderCodec<? extends T> getCodecFor(String id) {
        return codecs.get(id);
    }
}
