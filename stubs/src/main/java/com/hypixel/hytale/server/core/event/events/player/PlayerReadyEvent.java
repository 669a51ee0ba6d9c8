// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player's entity exists in the world and the client is ready. */
public class PlayerReadyEvent {

    private final Player player;
    private final Ref<EntityStore> ref;

    public PlayerReadyEvent(Player player, Ref<EntityStore> ref) {
        this.player = player;
        this.ref = ref;
    }

    public Player getPlayer() {
        return player;
    }

    public Ref<EntityStore> getPlayerRef() {
        return ref;
    }
}
