/*
 * Holds one banner image in memory and sends it to each player at most once, remembering the asset
 * path per player UUID. load looks in the data folder's banner subfolder for the first candidate
 * file over 200 bytes and passes it through normalizeBanner. If that gives no banner, it falls
 * back to the bundled PNG. When no candidate file is on disk, it writes the bundled PNG out as
 * ServerBanner.png. reload clears the bytes, the flag and the per-player cache before running load
 * again, so later sendToPlayer calls send the new image.
 */
package com.talmevia.infohub.banner;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class BannerService {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    // Larger banners are downscaled to fit within these dimensions
    private static final int MAX_BANNER_WIDTH = 1520;
    private static final int MAX_BANNER_HEIGHT = 240;

    private final Path imagesDir;
    private byte[] bannerBytes = null;
    private boolean hasBanner = false;
    /**
     * Player UUID to the asset path returned when the banner was sent to that player. reload
     * clears it, and cleanupPlayer removes one entry.
     */
    private final Map<UUID, String> sentToPlayers = new ConcurrentHashMap<>();
    // File name of the loaded custom banner, or null when the bundled default (or none) is in use
    private volatile String activeFileName;

    public BannerService(Path dataDirectory) {
        this.imagesDir = dataDirectory.resolve("banner");
    }

    public void load() {
        try {
            Files.createDirectories(imagesDir);
        } catch (IOException e) {
            // If the folder cannot be created, load stops here and leaves no banner, not even the
            // bundled default.
            return;
        }

        Path bannerFile = findBanner();
        // Reset before the search so a custom file that fails to load does not leave an old name
        // reported while the default is in use.
        activeFileName = null;
        if (bannerFile != null) {
            try {
                bannerBytes = normalizeBanner(Files.readAllBytes(bannerFile), bannerFile.toString());
                // normalizeBanner returns null for unreadable images, which leaves hasBanner false
                // and lets the bundled fallback below run.
                hasBanner = bannerBytes != null;
                if (hasBanner) {
                    activeFileName = bannerFile.getFileName().toString();
                    LOGGER.info("[InfoHub] Custom banner loaded: " + bannerFile + " (" + bannerBytes.length + " bytes)");
                }
            } catch (IOException e) {
                LOGGER.warning("[InfoHub] Failed to load banner: " + e.getMessage());
            }
        }

        // Embedded default
        if (!hasBanner) {
            try (InputStream stream = BannerService.class.getResourceAsStream("/defaults/server_banner.png")) {
                if (stream != null) {
                    bannerBytes = stream.readAllBytes();
                    // A resource of 200 bytes or less counts as absent, the same threshold
                    // findBanner applies to files on disk.
                    if (bannerBytes.length > 200) {
                        bannerBytes = normalizeBanner(bannerBytes, "bundled default");
                        hasBanner = bannerBytes != null;
                        if (hasBanner) {
                            LOGGER.info("[InfoHub] Default banner loaded from JAR (" + bannerBytes.length + " bytes)");
                        }
                    } else {
                        bannerBytes = null;
                    }
                }
            } catch (IOException e) {
                // silent
            }
        }

        // just copy the default To ServerBanner.png if not existing
        if (findBanner() == null) {
            // Files.copy without options throws if ServerBanner.png already exists, for example as
            // a file of 200 bytes or less that findBanner skipped; that exception is swallowed and
            // the file is left as it is.
            try (InputStream stream = BannerService.class.getResourceAsStream("/defaults/server_banner.png")) {
                if (stream != null) {
                    Files.copy(stream, imagesDir.resolve("ServerBanner.png"));
                    LOGGER.info("[InfoHub] Default banner copied to " + imagesDir.resolve("ServerBanner.png") + " — replace to customize");
                }
            } catch (IOException e) {
                // silent
            }
        }
    }

    /**
     * Downscales banners larger than the maximum size, keeping the aspect ratio.
     * Returns the original bytes when the image already fits, and null when the
     * bytes aren't a readable image or re-encoding fails.
     */
    static byte[] normalizeBanner(byte[] bytes, String source) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            LOGGER.warning("[InfoHub] Banner " + source + " is not a valid PNG — ignored");
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // An image that already fits is returned as its original bytes and is not re-encoded.
        if (w <= MAX_BANNER_WIDTH && h <= MAX_BANNER_HEIGHT) {
            return bytes;
        }
        // The smaller ratio decides, so both limits hold. A 2000x200 image gives min(0.76, 1.2) =
        // 0.76, which becomes 1520x152.
        double scale = Math.min(MAX_BANNER_WIDTH / (double) w, MAX_BANNER_HEIGHT / (double) h);
        // Math.max(1, ...) keeps a very thin image from rounding down to a zero dimension, which
        // BufferedImage rejects.
        int nw = Math.max(1, (int) Math.round(w * scale));
        int nh = Math.max(1, (int) Math.round(h * scale));
        BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(image, 0, 0, nw, nh, null);
        } finally {
            g.dispose();
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ImageIO.write(out, "png", buffer);
            LOGGER.warning("[InfoHub] Banner " + source + " is " + w + "x" + h
                    + " — downscaled to " + nw + "x" + nh
                    + " (max " + MAX_BANNER_WIDTH + "x" + MAX_BANNER_HEIGHT + ", keeps the client UI atlas within limits)");
            return buffer.toByteArray();
        } catch (IOException e) {
            LOGGER.warning("[InfoHub] Failed to re-encode banner " + source + ": " + e.getMessage());
            return null;
        }
    }

    public synchronized void reload() {
        // Cleared before load so a failed reload ends with no banner rather than the previous
        // bytes.
        bannerBytes = null;
        hasBanner = false;
        sentToPlayers.clear();
        load();
    }

    /**
     * Sends the banner to a player once and returns its asset path; later calls
     * return the cached path. Returns null when there is no banner or sending fails.
     */
    public String sendToPlayer(PlayerRef playerRef) {
        if (!hasBanner || bannerBytes == null || playerRef == null) return null;

        UUID playerId = playerRef.getUuid();
        String cached = sentToPlayers.get(playerId);
        // A cached path means the asset was already sent to this player, so nothing is resent.
        if (cached != null) return cached;

        try {
            BannerDynamicImage asset = new BannerDynamicImage(bannerBytes);
            BannerDynamicImage.sendToPlayer(playerRef.getPacketHandler(), asset);

            String assetPath = asset.getPath();
            // The path is recorded only after sending succeeds, so a failed send leaves no entry
            // and the next call tries again.
            sentToPlayers.put(playerId, assetPath);
            LOGGER.info("[InfoHub] Banner sent to " + playerRef.getUsername());
            return assetPath;
        } catch (Exception e) {
            LOGGER.warning("[InfoHub] Failed to send banner: " + e.getMessage());
            return null;
        }
    }

    public String getBannerAssetPath(UUID playerId) { return sentToPlayers.get(playerId); }
    public String getActiveFileName() { return activeFileName; }
    public boolean hasBanner() { return hasBanner; }

    public void cleanupPlayer(UUID playerId) { sentToPlayers.remove(playerId); }

    private Path findBanner() {
        // Names are checked in this order, and the first file over 200 bytes wins.
        String[] names = {"ServerBanner.png", "server_banner.png", "banner.png", "Banner.png"};
        for (String name : names) {
            Path file = imagesDir.resolve(name);
            if (Files.exists(file) && fileSize(file) > 200) return file;
        }
        return null;
    }

    private long fileSize(Path file) {
        // An unreadable size counts as 0, so findBanner treats that file as missing.
        try { return Files.size(file); } catch (IOException e) { return 0; }
    }
}
