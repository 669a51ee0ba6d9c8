/*
 * Exercises DynamicImageService's avatar handling for a single viewer. An avatar already in the
 * cache folder is sent to that viewer as an asset and given a path under UI/Custom/. A name with
 * no cached file keeps a null path. Paths are tracked per viewer, and cleanupPlayer drops them.
 */
package com.talmevia.infohub.image;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class DynamicImageServiceTest {

    @TempDir
    Path dir;

    @Test
    void cachedAvatarIsSentAndFoundMissingOneStaysNull() throws Exception {
        Path cache = dir.resolve("avatar-cache");
        DynamicImageService images = new DynamicImageService();
        images.setAvatarCacheDir(cache);
        // setAvatarCacheDir must have created the folder for this write to work. The file's name
        // differs in case from the requested "alice", yet the test expects it to be found.
        Files.write(cache.resolve("Alice.png"), new byte[]{1, 2, 3});

        Map<String, byte[]> received = new ConcurrentHashMap<>();
        // Only asset pushes are recorded, keyed by the path the service sends them under.
        PacketHandler handler = new PacketHandler(new PacketHandler.Client() {
            public void chat(Message message) {}
            public void page(CustomUIPage page, UICommandBuilder c, UIEventBuilder e, boolean clear) {}
            public void pageClosed(CustomUIPage page) {}
            public void asset(String name, byte[] bytes) { received.put(name, bytes); }
        });
        UUID viewer = UUID.randomUUID();
        PlayerRef ref = new PlayerRef(viewer, "viewer", "en-US", Set.of(), Set.of(), handler);

        // No path exists before ensureAvatars has run for this viewer.
        assertNull(images.avatarPath(viewer, "alice"));
        CountDownLatch ready = new CountDownLatch(1);
        // The callback runs once the whole batch is handled, and the latch waits for it for at
        // most 5 seconds.
        images.ensureAvatars(ref, List.of("alice", "bob"), ready::countDown);
        assertTrue(ready.await(5, TimeUnit.SECONDS));

        String path = images.avatarPath(viewer, "alice");
        assertNotNull(path);
        assertTrue(path.startsWith("UI/Custom/"));
        // The bytes sent are exactly the cached file's bytes, under the returned path.
        assertArrayEquals(new byte[]{1, 2, 3}, received.get(path));
        // A name with no cached file still has no path after the batch completes.
        assertNull(images.avatarPath(viewer, "bob"));
        // Paths belong to one viewer, so another UUID sees none.
        assertNull(images.avatarPath(UUID.randomUUID(), "alice"));

        images.cleanupPlayer(viewer);
        assertNull(images.avatarPath(viewer, "alice"));
        // Stops the service's background work so the test does not leave threads behind.
        images.shutdown();
    }
}
