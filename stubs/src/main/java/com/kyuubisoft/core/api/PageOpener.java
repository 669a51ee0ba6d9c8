// Stand-in of KyuubiSoft Core for the console: written from InfoHub's calls only, not the real Core.
package com.kyuubisoft.core.api;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Opens a mod's page for a player (menu entries and NPC page openers). */
@FunctionalInterface
public interface PageOpener {

    void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store);
}
