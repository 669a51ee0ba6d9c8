package com.talmevia.infohub.banner;

import com.hypixel.hytale.server.core.asset.common.CommonAsset;
import com.hypixel.hytale.server.core.asset.common.CommonAssetModule;
import com.hypixel.hytale.server.core.io.PacketHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * A PNG image sent to a single player as a client asset (the banner, avatars). The asset name
 * carries a hash of the content, so a changed image never comes from the client's cache.
 */
public class BannerDynamicImage extends CommonAsset {

    /** Folder the images are sent to, below the client's UI/Custom. */
    private static final String ASSET_DIR = "UI/Custom/InfoHub/Dynamic/";

    private final byte[] bytes;

    public BannerDynamicImage(byte[] pngBytes) {
        super(ASSET_DIR + hash(pngBytes) + ".png", pngBytes);
        this.bytes = pngBytes;
    }

    /** Asset path, e.g. {@code UI/Custom/InfoHub/Dynamic/<hash>.png}. */
    public String getPath() {
        return getName();
    }

    @Override
    protected CompletableFuture<byte[]> getBlob0() {
        return CompletableFuture.completedFuture(bytes);
    }

    /** Sends the image to one player's connection. */
    public static void sendToPlayer(PacketHandler handler, BannerDynamicImage image) {
        CommonAssetModule assets = CommonAssetModule.get();
        if (assets == null) {
            throw new IllegalStateException("CommonAssetModule not available");
        }
        assets.sendAssetsToPlayer(handler, List.of(image), false);
    }

    private static String hash(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
