// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player's entity is being added to a world. */
public class AddPlayerToWorldEvent {

    private final Holder<EntityStore> holder;
    private final World world;

    public AddPlayerToWorldEvent(Holder<EntityStore> holder, World world) {
        this.holder = holder;
        this.world = world;
    }

    public Holder<EntityStore> getHolder() {
        return holder;
    }

    public World getWorld() {
        return world;
    }
}
