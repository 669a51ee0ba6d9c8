// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/** The player entity component: its world, inventory and custom UI pages. */
public class Player {

    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>("Player");

    private final PlayerRef playerRef;
    private final World world;
    private final Inventory inventory;
    private final PageManager pageManager;
    private volatile boolean removed;

    public Player(PlayerRef playerRef, World world, Inventory inventory) {
        this.playerRef = playerRef;
        this.world = world;
        this.inventory = inventory;
        this.pageManager = new PageManager(playerRef);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public World getWorld() {
        return world;
    }

    public UUID getUuid() {
        return playerRef.getUuid();
    }

    public Ref<EntityStore> getReference() {
        return playerRef.getReference();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public boolean wasRemoved() {
        return removed;
    }

    public void remove() {
        removed = true;
    }
}
