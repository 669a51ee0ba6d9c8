package com.talmevia.infohub.service;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.Universe;
import com.talmevia.infohub.config.JsonStore;
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.data.ServerState;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * The {@code state/server_state.json} store: the all-time player record and the
 * rule change hashes.
 *
 * <p>Persists through a single writer thread that saves the in-memory state, so
 * the join path never touches the file.
 */
public class ServerStateService {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    private final Path file;
    /**
     * Used as the uptime start when the server's boot time cannot be read.
     */
    private final long pluginStart = System.currentTimeMillis();

    /** Every UUID ever seen this run, seeded with known players and grown on join. */
    private final Set<UUID> knownPlayers = ConcurrentHashMap.newKeySet();

    /**
     * One thread keeps writes in submission order. As a daemon thread, it does not keep the JVM
     * alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "InfoHub-ServerState");
        t.setDaemon(true);
        return t;
    });

    private ServerState state = new ServerState();
    /** The loaded JSON, kept so re-serialisation leaves fields unknown to this model untouched. */
    private JsonElement raw;
    /** False after a load failure: never overwrite a file that did not load. */
    private boolean writable = true;

    public ServerStateService(Path dataFolder) {
        this.file = dataFolder.resolve("state").resolve("server_state.json");
    }

    public synchronized void load() {
        JsonStore.Loaded<ServerState> loaded = JsonStore.load(file, ServerState.class, ServerState::new);
        state = loaded.value();
        raw = loaded.raw();
        // After a failed load, the state holds defaults and every save is skipped.
        writable = !loaded.failed();
        // trackingSince of 0 means the file or the field was absent.
        if (state.trackingSince == 0L) {
            // First run: record when tracking started.
            state.trackingSince = System.currentTimeMillis();
            saveAsync();
        }
    }

    /** Seeds the known-player set with previously seen players. */
    public void seedKnownPlayers(Collection<UUID> ids) {
        knownPlayers.addAll(ids);
    }

    /** Keeps the per-rule change hashes in step with the current rules and saves if they moved. */
    public synchronized void syncRules(RulesConfig rules) {
        if (RulesState.sync(rules, state, System.currentTimeMillis())) saveAsync();
    }

    /** Records the present text of the given rules as corrections and saves if anything changed. */
    public synchronized void acceptRuleCorrections(RulesConfig rules, Set<String> ruleKeys) {
        if (RulesState.acceptCorrections(rules, state, ruleKeys)) {
            LOGGER.info("[InfoHub] Rule corrections without re-acknowledgement: " + String.join(", ", ruleKeys));
            saveAsync();
        }
    }

    /** The persisted state. */
    public synchronized ServerState state() {
        return state;
    }

    /** Records one join: a first sighting grows the player count, a new current max is persisted. */
    public void onJoin(UUID playerId, int onlineNow) {
        knownPlayers.add(playerId);

        // The online count is read outside the monitor; the record is compared and
        // updated under it.
        int online = Math.max(onlineNow, onlinePlayers());
        synchronized (this) {
            if (online > state.recordOnline) {
                state.recordOnline = online;
                state.recordOnlineAt = System.currentTimeMillis();
                saveAsync();
            }
        }
    }

    /** Players who have ever joined (seeded set, grown live). */
    public int totalPlayers() {
        return knownPlayers.size();
    }

    /** All-time record for concurrent players, never below the current online count. */
    public synchronized int recordOnline() {
        return Math.max(state.recordOnline, onlinePlayers());
    }

    public int onlinePlayers() {
        try {
            Universe universe = Universe.get();
            return universe != null ? universe.getPlayerCount() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Configured slot count, {@code 0} when it cannot be read. */
    public int maxPlayers() {
        try {
            HytaleServer server = HytaleServer.get();
            return server != null && server.getConfig() != null ? Math.max(0, server.getConfig().getMaxPlayers()) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Time since the server process started, fallback to plugin load. */
    public long uptimeMillis() {
        long start = pluginStart;
        try {
            HytaleServer server = HytaleServer.get();
            if (server != null && server.getBoot() != null) {
                start = server.getBoot().toEpochMilli();
            }
        } catch (Exception ignored) {
        }
        return Math.max(0L, System.currentTimeMillis() - start);
    }

    /** Serialises on the caller's thread, writes on the executor, so the join path stays off the disk. */
    private void saveAsync() {
        if (!writable) return; // do not overwrite a file that did not load
        String json;
        synchronized (this) {
            // Merges the state onto the previously loaded tree so unknown fields survive. The
            // result becomes the new base, and serialising under the lock gives a consistent
            // snapshot.
            JsonElement tree = JsonStore.tree(state, ServerState.class, raw);
            raw = tree;
            json = JsonStore.toJson(tree);
        }
        try {
            writer.execute(() -> write(json));
        } catch (Exception e) {
            // If the executor rejects the task (for example after shutdown), the write happens on
            // the caller's thread so the save is not lost.
            write(json);
        }
    }

    private void write(String json) {
        try {
            JsonStore.writeAtomic(file, json);
        } catch (Exception e) {
            // A failed write is only logged. The state stays in memory, and the next save writes
            // the whole file again.
            LOGGER.warning("[InfoHub] Failed to save " + file + ": " + e.getMessage());
        }
    }

    /** Drains the writer on plugin teardown, flushing the final state. */
    public void shutdown() {
        writer.shutdown();
        try {
            // Waits at most 3 seconds; because the writer is a daemon thread, writes still pending
            // after that may not reach the file.
            writer.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
