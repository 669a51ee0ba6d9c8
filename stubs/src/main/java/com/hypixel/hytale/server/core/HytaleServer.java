// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core;

import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** The server: its config, boot time and the shared scheduler. */
public class HytaleServer {

    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "HytaleServer-Scheduler");
        t.setDaemon(true);
        return t;
    });

    private static final HytaleServer INSTANCE = new HytaleServer();

    private final Instant boot = Instant.now();
    private final Config config = new Config();

    public static HytaleServer get() {
        return INSTANCE;
    }

    public Config getConfig() {
        return config;
    }

    public Instant getBoot() {
        return boot;
    }

    /** The server's settings. */
    public static class Config {
        public int getMaxPlayers() {
            return 100;
        }
    }
}
