package com.talmevia.infohub.uikit;

import com.hypixel.hytale.server.core.asset.common.CommonAsset;
import com.hypixel.hytale.server.core.asset.common.CommonAssetModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * KyuubiSoft-wide UI texture kit. Registers the textures listed in {@code ks-ui-kit/kit.index}
 * as Hytale common assets.
 *
 * <p>Registration is guarded by a JVM-wide version property: a kit is only registered when its
 * version is newer than the one already registered in this JVM. The first line of
 * {@code kit.index} holds the version ({@code version=N}), the remaining lines the texture names.
 */
public final class KsUiKit {

    private static final String PACK = "KyuubiSoft:UiKit";
    private static final String RESOURCE_DIR = "ks-ui-kit/";
    private static final String VERSION_PROPERTY = "kyuubisoft.uikit.version";

    /** Asset directory the kit textures are registered under. */
    public static final String ASSET_DIR = "UI/Custom/KSPremium/";

    /** Relative path prefix of the kit. */
    public static final String JAVA_PATH = "KSPremium/";

    private KsUiKit() {
    }

    /**
     * Registers the kit textures. Safe to call from every KyuubiSoft plugin's setup; only a call
     * with a newer kit version than the one already registered in this JVM touches the
     * {@link CommonAssetModule}.
     *
     * @return the number of textures registered
     */
    public static int register(Logger logger) {
        List<String> index = readIndex();
        // An empty index, or one whose first line is not a version header, registers nothing and
        // leaves the JVM-wide version property untouched.
        if (index.isEmpty() || !index.get(0).startsWith("version=")) {
            logger.warning("[KS UI kit] " + RESOURCE_DIR + "kit.index missing - UI textures not registered");
            return 0;
        }
        // A non-numeric version parses to 0. Since an absent property also reads as 0 and the
        // check below is ">=", a version-0 kit is never registered.
        int version = parseVersion(index.get(0));

        CommonAssetModule assets = CommonAssetModule.get();
        if (assets == null) {
            logger.warning("[KS UI kit] CommonAssetModule not available - UI textures not registered");
            return 0;
        }

        // The lock is the JVM-wide Properties object, not a class-level lock. This keeps the
        // version check and the version write atomic for every caller in the JVM, whichever class
        // loader loaded this class.
        synchronized (System.getProperties()) {
            // An absent or non-integer property value reads as 0.
            int registered = Integer.getInteger(VERSION_PROPERTY, 0);
            if (registered >= version) {
                return 0; // this or a newer kit version is already registered in this JVM
            }
            int count = 0;
            // Skips the version header. Each remaining line is a name relative to both
            // RESOURCE_DIR and ASSET_DIR.
            for (String name : index.subList(1, index.size())) {
                byte[] bytes = readResource(RESOURCE_DIR + name);
                if (bytes == null) {
                    logger.warning("[KS UI kit] texture missing in jar: " + name);
                    // A missing texture is skipped, but the version is still recorded below. A
                    // later call with the same version will not retry it.
                    continue;
                }
                assets.addCommonAsset(PACK, new KitTexture(ASSET_DIR + name, bytes), false);
                count++;
            }
            // Recorded even when count is 0.
            System.setProperty(VERSION_PROPERTY, Integer.toString(version));
            logger.info("[KS UI kit] v" + version + " registered, " + count + " textures"
                    + (registered > 0 ? " (replaced v" + registered + ")" : ""));
            return count;
        }
    }

    private static List<String> readIndex() {
        List<String> lines = new ArrayList<>();
        InputStream in = KsUiKit.class.getClassLoader().getResourceAsStream(RESOURCE_DIR + "kit.index");
        if (in == null) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            // A partial read is discarded, so register() treats an unreadable index the same as a
            // missing one.
            lines.clear();
        }
        return lines;
    }

    private static int parseVersion(String line) {
        try {
            // The line is already trimmed by readIndex, so "version=3" gives 3 and "version=x"
            // gives 0.
            return Integer.parseInt(line.substring("version=".length()).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readResource(String path) {
        try (InputStream in = KsUiKit.class.getClassLoader().getResourceAsStream(path)) {
            return in != null ? in.readAllBytes() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Common asset backed by texture bytes already read from the jar. */
    private static final class KitTexture extends CommonAsset {

        private final byte[] bytes;

        KitTexture(String name, byte[] bytes) {
            // The same array is handed to the superclass and kept here for getBlob0.
            super(name, bytes);
            this.bytes = bytes;
        }

        @Override
        protected CompletableFuture<byte[]> getBlob0() {
            // Already in memory, so the future is completed immediately.
            return CompletableFuture.completedFuture(bytes);
        }
    }
}
