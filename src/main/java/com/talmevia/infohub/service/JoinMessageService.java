package com.talmevia.infohub.service;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.config.JsonStore;
import com.talmevia.infohub.kslang.KsLang;
import com.talmevia.infohub.util.MessageFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Service for sending join messages to players.
 * Supports first-join-only and cooldown features.
 */
public class JoinMessageService {
    private static final Logger LOGGER = Logger.getLogger("InfoHub");
    private static final String SEEN_PLAYERS_FILE = "seen_players.dat";

    private final InfoHubConfig config;
    private final ScheduledExecutorService scheduler;
    /**
     * Concurrent collections, because joins and the scheduler thread both read and write them.
     */
    private final Set<UUID> playersWhoSawMessage = ConcurrentHashMap.newKeySet();
    /**
     * Memory only: the cooldown survives disconnects but not restarts.
     */
    private final Map<UUID, Long> lastMessageTime = new ConcurrentHashMap<>();

    public JoinMessageService(InfoHubConfig config) {
        this.config = config;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "InfoHub-JoinMessage");
            t.setDaemon(true);
            return t;
        });

        // Load seen players from disk
        loadSeenPlayers();
    }

    /**
     * Called when a player joins. Schedules the join message.
     */
    public void onPlayerJoin(PlayerRef player, UUID playerId) {
        InfoHubConfig.JoinMessageConfig msgConfig = config.getMainConfig().joinMessage;

        // Check if join messages are enabled
        if (!msgConfig.enabled) {
            return;
        }

        // Check if player already saw the message (first-join-only)
        if (msgConfig.showOnlyOnFirstJoin && playersWhoSawMessage.contains(playerId)) {
            return;
        }

        // Check cooldown
        if (msgConfig.cooldownMinutes > 0) {
            Long lastTime = lastMessageTime.get(playerId);
            if (lastTime != null) {
                // Example: 5 minutes gives 5 * 60 * 1000 = 300000 ms.
                long cooldownMs = msgConfig.cooldownMinutes * 60 * 1000L;
                // The cooldown counts from the last message sent, not from the last join.
                if (System.currentTimeMillis() - lastTime < cooldownMs) {
                    return;
                }
            }
        }

        // Schedule the message with delay
        int delay = Math.max(0, msgConfig.delaySeconds);
        scheduler.schedule(() -> {
            sendJoinMessage(player, playerId);
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * Sends the join message to the player.
     */
    private void sendJoinMessage(PlayerRef player, UUID playerId) {
        try {
            // Config is read again at send time, so changes made during the delay take effect.
            InfoHubConfig.JoinMessageConfig msgConfig = config.getMainConfig().joinMessage;

            // Check if player is still connected
            if (!player.isValid()) {
                return;
            }

            // Resolve the join message for the player's language, with the server language as fallback.
            List<String> lines = msgConfig.linesFor(KsLang.getPlayerLanguage(player), config.getLanguage());

            // No lines for either language means nothing is sent and neither cooldown nor seen
            // state is updated.
            if (lines.isEmpty()) {
                return;
            }

            String playerName = player.getUsername() != null ? player.getUsername() : "Player";

            // An empty string when no server name is configured, so the placeholders are removed
            // rather than left in the text.
            String serverName = (config.getServerInfoConfig() != null && config.getServerInfoConfig().server != null
                    && config.getServerInfoConfig().server.name != null) ? config.getServerInfoConfig().server.name : "";
            // Replace placeholders and send each line
            for (String line : lines) {
                String processed = processLine(line, playerName, serverName);
                sendMessage(player, processed);
            }

            // Update cooldown timer
            lastMessageTime.put(playerId, System.currentTimeMillis());

            // Mark player as having seen message (for first-join-only) and persist
            if (playersWhoSawMessage.add(playerId)) {
                scheduler.execute(this::saveSeenPlayers);
            }

        } catch (Exception e) {
            LOGGER.warning("Failed to send join message: " + e.getMessage());
        }
    }

    /**
     * Replaces the placeholders in a message line.
     */
    private String processLine(String line, String playerName, String serverName) {
        if (line == null) return "";

        // Only these exact spellings are replaced; "{Player}" stays as it is, and the bare token
        // SERVERNAME is replaced as well.
        return line.replace("{player}", playerName)
                .replace("{PLAYER}", playerName)
                .replace("{server}", serverName)
                .replace("SERVERNAME", serverName);
    }

    /**
     * Sends a message formatted via MessageFormatter,
     * falling back to raw text if formatting fails.
     */
    private void sendMessage(PlayerRef player, String message) {
        try {
            Message formattedMessage = MessageFormatter.format(message);
            player.sendMessage(formattedMessage);
        } catch (Exception e) {
            // A formatting failure falls back to the unformatted text so the line is still
            // delivered.
            try {
                player.sendMessage(Message.raw(message));
            } catch (Exception ex) {
                LOGGER.warning("Failed to send message: " + ex.getMessage());
            }
        }
    }

    /**
     * Called when a player disconnects. Cooldown tracking is kept.
     */
    public void onPlayerDisconnect(UUID playerId) {
    }

    /**
     * Shuts down the service.
     */
    public void shutdown() {
        // Save seen players
        saveSeenPlayers();

        // The synchronous save runs first, so the set is written even if queued saves are
        // cancelled by shutdownNow.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }
    }

    // ==================== Persistence ====================

    /**
     * Loads the set of players who have already seen the join message.
     */
    private void loadSeenPlayers() {
        Path filePath = config.getDataFolder().resolve(SEEN_PLAYERS_FILE);
        if (!Files.exists(filePath)) {
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines are skipped and malformed UUIDs are dropped without a log entry.
                if (!line.isEmpty()) {
                    try {
                        playersWhoSawMessage.add(UUID.fromString(line));
                    } catch (IllegalArgumentException ignored) {
                        // Skip invalid UUIDs
                    }
                }
            }
            LOGGER.info("Loaded " + playersWhoSawMessage.size() + " players who have seen the welcome message");
        } catch (IOException e) {
            LOGGER.warning("Failed to load seen players: " + e.getMessage());
        }
    }

    /**
     * Saves the set of players who have seen the join message (atomic write).
     */
    private void saveSeenPlayers() {
        Path filePath = config.getDataFolder().resolve(SEEN_PLAYERS_FILE);

        try {
            // Each entry is a 36-character UUID plus a newline; 100 players gives an initial
            // capacity of 3700.
            StringBuilder sb = new StringBuilder(playersWhoSawMessage.size() * 37);
            for (UUID uuid : playersWhoSawMessage) {
                sb.append(uuid).append('\n');
            }
            JsonStore.writeAtomic(filePath, sb.toString());
        } catch (IOException e) {
            LOGGER.warning("Failed to save seen players: " + e.getMessage());
        }
    }

    /**
     * Returns a copy of the players who have seen the join message.
     */
    public Set<UUID> getSeenPlayers() {
        // An immutable snapshot; later joins do not change it.
        return Set.copyOf(playersWhoSawMessage);
    }
}
