// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.universe;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The connected players. */
public class Universe {

    private static final Universe INSTANCE = new Universe();

    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    public static Universe get() {
        return INSTANCE;
    }

    public Collection<PlayerRef> getPlayers() {
        return List.copyOf(players.values());
    }

    public PlayerRef getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public int getPlayerCount() {
        return players.size();
    }

    public void addPlayer(PlayerRef ref) {
        players.put(ref.getUuid(), ref);
    }

    public void removePlayer(UUID uuid) {
        players.remove(uuid);
    }
}
