// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.asset.common;

import java.util.concurrent.CompletableFuture;

/** An asset the client downloads: a name (its path) and the bytes behind it. */
public abstract class CommonAsset {

    private final String name;

    protected CommonAsset(String name, byte[] bytes) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public CompletableFuture<byte[]> getBlob() {
        return getBlob0();
    }

    protected abstract CompletableFuture<byte[]> getBlob0();
}
