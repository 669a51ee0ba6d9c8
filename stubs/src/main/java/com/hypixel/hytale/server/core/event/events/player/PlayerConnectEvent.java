// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player has connected; their entity is not in a world yet. */
public class PlayerConnectEvent {

    private final PlayerRef playerRef;
    private final Holder<EntityStore> holder;

    public PlayerConnectEvent(PlayerRef playerRef, Holder<EntityStore> holder) {
        this.playerRef = playerRef;
        this.holder = holder;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public Holder<EntityStore> getHolder() {
        return holder;
    }
}
