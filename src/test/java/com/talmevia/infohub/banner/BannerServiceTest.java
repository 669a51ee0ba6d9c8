/*
 * Checks how BannerService chooses a banner image from the banner folder and how normalizeBanner
 * resizes image bytes. With an empty folder, load copies in the default banner and reports no
 * custom file name. A real custom image is preferred over a tiny placeholder. Oversized images are
 * scaled down, and images that fit or do not decode come back unchanged or as null.
 */
package com.talmevia.infohub.banner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

class BannerServiceTest {

    @TempDir
    Path dir;

    /**
     * Encodes a blank RGB image of the given size as PNG bytes, so each test can pick exact
     * dimensions.
     */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    void defaultIsUsedAndCopiedWhenFolderIsEmpty() {
        BannerService banners = new BannerService(dir);
        banners.load();
        assertTrue(banners.hasBanner());
        assertNull(banners.getActiveFileName());
        // A null active name means the built-in default is in use, and a copy of it is written to
        // banner/ServerBanner.png.
        assertTrue(Files.isRegularFile(dir.resolve("banner/ServerBanner.png")));
    }

    @Test
    void customBannerWinsAndTinyFilesAreSkipped() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("banner"));
        Files.write(folder.resolve("ServerBanner.png"), new byte[100]); // <= 200 bytes: not a banner
        // A decodable PNG under another name becomes the active banner.
        Files.write(folder.resolve("banner.png"), png(600, 100));
        BannerService banners = new BannerService(dir);
        banners.load();
        assertTrue(banners.hasBanner());
        assertEquals("banner.png", banners.getActiveFileName());
    }

    @Test
    void largeBannerIsScaledToFitKeepingAspect() throws Exception {
        // 3040x240 comes back as 1520x120, so both sides are halved and the 3040/240 ratio is
        // kept.
        byte[] scaled = BannerService.normalizeBanner(png(3040, 240), "test");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(scaled));
        assertEquals(1520, image.getWidth());
        assertEquals(120, image.getHeight());

        byte[] small = png(800, 200);
        // Bytes that already fit are returned as the same array, not re-encoded.
        assertSame(small, BannerService.normalizeBanner(small, "test"));
        // 300 zero bytes are not an image, so normalization gives null.
        assertNull(BannerService.normalizeBanner(new byte[300], "test"));
    }
}
