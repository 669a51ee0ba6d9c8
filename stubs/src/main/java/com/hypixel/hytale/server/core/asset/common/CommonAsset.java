// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.asset.common;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

/** An asset the client downloads: a name (its path) and the bytes behind it. */
public abstract class CommonAsset {

    private final String name;
    private final String hash;

    protected CommonAsset(String name, byte[] bytes) {
        this.name = name;
        this.hash = sha256(bytes);
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    public String getHash() {
        return hash;
    }

    public CompletableFuture<byte[]> getBlob() {
        return getBlob0();
    }

    protected abstract CompletableFuture<byte[]> getBlob0();
}
