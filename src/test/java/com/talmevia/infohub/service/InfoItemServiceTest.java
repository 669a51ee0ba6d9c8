/*
 * Exercises InfoItemService.giveInfoItem on a player entity built in a fresh world. Before each
 * test, the item asset is registered and a config is loaded from a temporary folder. A plugin
 * subclass supplies that config and a player data service, and the player's entity is stored with
 * its reference set. Each give is joined and its GiveResult checked, along with the hotbar slot
 * used and the player's received-book flag.
 */
package com.talmevia.infohub.service;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.service.InfoItemService.GiveResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The info item give rules, run on a stand-in player's world thread. */
class InfoItemServiceTest {

    @TempDir
    Path dir;

    private InfoHubConfig config;
    private PlayerDataService data;
    private InfoItemService items;
    private Player player;

    @BeforeEach
    void setUp() {
        // Registers the item id the service gives, so a stack of it can be made.
        Item.getAssetMap().putAsset("InfoHub_Book", new Item("InfoHub_Book", new JsonObject()));
        config = new InfoHubConfig(dir);
        config.load();
        data = new PlayerDataService(dir);
        // The overrides hand the service this test's config and data service, so changes made here
        // reach it.
        InfoHubPlugin plugin = new InfoHubPlugin(new JavaPluginInit(new PluginManifest(new JsonObject()), dir)) {
            @Override
            public InfoHubConfig getPluginConfig() {
                return config;
            }

            @Override
            public PlayerDataService getPlayerDataService() {
                return data;
            }
        };
        items = new InfoItemService(plugin);

        World world = new World("test");
        PlayerRef ref = new PlayerRef(UUID.randomUUID(), "alice", "en-US", Set.of(), Set.of(), new PacketHandler(null));
        // The player gets an empty inventory, so each test decides which slots are taken.
        player = new Player(ref, world, new Inventory());
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(Player.getComponentType(), player);
        // The player component is stored as an entity, and the ref points at it so the service can
        // find the player.
        ref.setReference(world.getEntityStore().getStore().addEntity(holder));
        // Creates the player's data record that the received flag is read from.
        data.load(ref.getUuid(), "alice");
    }

    private GiveResult give() {
        // The service returns a future, and join waits for the give to finish.
        return items.giveInfoItem(player).join();
    }

    private static void fill(ItemContainer container) {
        // Fills every slot up to the container's capacity, so no slot is left free.
        for (short s = 0; s < container.getCapacity(); s++) {
            container.addItemStackToSlot(s, new ItemStack("Rock_Stone", 100));
        }
    }

    @Test
    void givesIntoConfiguredSlotThenReportsAlreadyHave() {
        assertEquals(GiveResult.GIVEN, give());
        // With default settings the book lands in hotbar slot 8.
        assertEquals("InfoHub_Book", player.getInventory().getHotbar().getItemStack((short) 8).getItemId());
        // A successful give sets the player's received flag.
        assertTrue(data.get(player.getUuid()).hasReceivedInfoBook());
        // A player who already received the book is not given another.
        assertEquals(GiveResult.ALREADY_HAVE, give());
    }

    @Test
    void takenSlotFallsBackToFirstFreeSlot() {
        // With slot 8 taken, the book goes to slot 0, the first free slot.
        player.getInventory().getHotbar().addItemStackToSlot((short) 8, new ItemStack("Rock_Stone", 1));
        assertEquals(GiveResult.GIVEN, give());
        assertEquals("InfoHub_Book", player.getInventory().getHotbar().getItemStack((short) 0).getItemId());
    }

    @Test
    void fullInventoryAndDisabledFeatureGiveNothing() {
        fill(player.getInventory().getHotbar());
        // The hotbar and storage are both full, so there is nowhere to put the book.
        fill(player.getInventory().getStorage());
        assertEquals(GiveResult.INVENTORY_FULL, give());
        // A failed give does not set the received flag, so a later give can still succeed.
        assertFalse(data.get(player.getUuid()).hasReceivedInfoBook());

        config.getMainConfig().infoItem.enabled = false;
        // With the feature off, the result is DISABLED even while the inventory is full.
        assertEquals(GiveResult.DISABLED, give());
    }
}
