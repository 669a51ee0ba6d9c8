package com.talmevia.infohub.image;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.infohub.banner.BannerDynamicImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Player images for the team tab. An avatar is a PNG in the avatar cache folder named after
 * the member ({@code <name>.png}, any case); it is sent to each viewer once, off the world
 * thread, the same way as the banner. No image is downloaded.
 */
public class DynamicImageService {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "InfoHub-Images");
        t.setDaemon(true);
        return t;
    });

    /** viewer -> lower-cased member name -> asset path already sent to that viewer. */
    private final Map<UUID, Map<String, String>> sent = new ConcurrentHashMap<>();
    private volatile Path avatarCacheDir;

    public void setAvatarCacheDir(Path dir) {
        this.avatarCacheDir = dir;
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOGGER.warning("Failed to create avatar cache folder " + dir + ": " + e.getMessage());
        }
    }

    /**
     * Sends the viewer the avatars of the named members that are in the cache folder and not
     * sent yet, in the background; {@code onReady} runs once something new was sent.
     */
    public void ensureAvatars(PlayerRef viewer, List<String> memberNames, Runnable onReady) {
        if (viewer == null || memberNames == null || memberNames.isEmpty()) return;
        List<String> names = List.copyOf(memberNames);
        try {
            executor.execute(() -> {
                if (!viewer.isValid()) return;
                Map<String, String> paths = sent.computeIfAbsent(viewer.getUuid(), k -> new ConcurrentHashMap<>());
                boolean added = false;
                for (String name : names) {
                    if (paths.containsKey(name.toLowerCase(Locale.ROOT))) continue;
                    if (sendAvatar(viewer, name) != null) added = true;
                }
                if (added && onReady != null) onReady.run();
            });
        } catch (RejectedExecutionException e) {
            // shut down
        }
    }

    /**
     * Sends the viewer the member's cached avatar (unless already sent) in the background, then
     * hands {@code callback} its asset path, or null when the cache folder has none. The image is
     * per member, so the page's {@code slot} needs no image of its own.
     */
    public void loadPlayerAvatarToSlotAsync(PlayerRef viewer, String name, int slot, Consumer<String> callback) {
        if (viewer == null || name == null) return;
        try {
            executor.execute(() -> {
                if (viewer.isValid()) callback.accept(sendAvatar(viewer, name));
            });
        } catch (RejectedExecutionException e) {
            // shut down
        }
    }

    /** Asset path of the member's avatar for this viewer, sent now if not sent yet; null when there is none. */
    private String sendAvatar(PlayerRef viewer, String name) {
        Map<String, String> paths = sent.computeIfAbsent(viewer.getUuid(), k -> new ConcurrentHashMap<>());
        String key = name.toLowerCase(Locale.ROOT);
        String path = paths.get(key);
        if (path != null) return path;
        try {
            byte[] bytes = readAvatar(name);
            if (bytes == null) return null;
            BannerDynamicImage image = new BannerDynamicImage(bytes);
            BannerDynamicImage.sendToPlayer(viewer.getPacketHandler(), image);
            paths.put(key, image.getPath());
            return image.getPath();
        } catch (Exception e) {
            LOGGER.warning("Failed to send avatar of " + name + ": " + e.getMessage());
            return null;
        }
    }

    /** Asset path of the member's avatar for this viewer, or null until it was sent. */
    public String avatarPath(UUID viewerId, String memberName) {
        Map<String, String> paths = viewerId != null ? sent.get(viewerId) : null;
        return paths != null && memberName != null ? paths.get(memberName.toLowerCase(Locale.ROOT)) : null;
    }

    public void cleanupPlayer(UUID playerId) {
        sent.remove(playerId);
    }

    public void shutdown() {
        executor.shutdownNow();
        sent.clear();
    }

    /** Bytes of {@code <name>.png} in the cache folder (name matched ignoring case), or null. */
    private byte[] readAvatar(String name) throws IOException {
        Path dir = avatarCacheDir;
        if (dir == null || !Files.isDirectory(dir)) return null;
        String fileName = name + ".png";
        try (Stream<Path> files = Files.list(dir)) {
            Path file = files.filter(p -> p.getFileName().toString().equalsIgnoreCase(fileName))
                    .filter(Files::isRegularFile)
                    .findFirst().orElse(null);
            return file != null ? Files.readAllBytes(file) : null;
        }
    }
}
