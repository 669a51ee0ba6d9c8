/*
 * Loads the plugin from manifest.json through PluginManager and plays players joining, leaving,
 * typing commands and sending page events by dispatching server events and running world tasks.
 * Every method that queues world work calls world.drain() before returning, so the test sees its
 * effects at once; work the plugin delays still needs await. A Client records chat as plain text
 * and the values the open page set, so tests can inspect what a player saw. join has to come
 * first, since leave, command and event all use the entity reference it stores. stop shuts the
 * plugin down and clears the EventRegistry so the next test starts with no listeners.
 */
package com.talmevia.infohub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The plugin as the server loads it (manifest.json, setup, start) on a data folder, and players
 * joining, typing commands and leaving the way the console plays them.
 */
public final class TestServer {

    public final InfoHubPlugin plugin;
    private final World world = new World("test");

    public TestServer(Path dataDir) throws Exception {
        try (InputStream in = TestServer.class.getResourceAsStream("/manifest.json")) {
            JsonObject manifest = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // The parsed manifest and the data folder go to PluginManager, whose result is cast to
            // the plugin type.
            plugin = (InfoHubPlugin) PluginManager.get().load(manifest, dataDir);
        }
    }

    /** One player's game client: the chat it got and the values the open page set. */
    public static final class Client implements PacketHandler.Client {
        /**
         * Concurrent collections let await poll chat and set from the test thread while they are
         * being filled.
         */
        public final List<String> chat = new CopyOnWriteArrayList<>();
        public final Map<String, Object> set = new ConcurrentHashMap<>();
        public PlayerRef ref;
        public Player player;

        /**
         * Rendered in en-US, so assertions match the English text.
         */
        public void chat(Message m) { chat.add(m.toPlain("en-US")); }
        public void page(CustomUIPage p, UICommandBuilder ui, UIEventBuilder e, boolean clear) {
            // A clearing page drops all earlier values, so set reflects only the current page, for
            // example losing an earlier #CfWin.Visible.
            if (clear) set.clear();
            for (UICommandBuilder.Command c : ui.getCommands()) {
                // Only SET commands are kept, and a later SET to the same selector replaces the
                // earlier value.
                if (c.type() == UICommandBuilder.Type.SET) set.put(c.selector(), c.value());
            }
        }
        public void pageClosed(CustomUIPage p) { }
        public void asset(String name, byte[] bytes) { }

        /**
         * JoinFlowTest treats a null result as no page open.
         */
        public CustomUIPage page() { return player.getPageManager().getCustomPage(); }
    }

    /** Connects the player with the given permission nodes and lets the world make them ready. */
    public Client join(String name, String... nodes) {
        Client c = new Client();
        // Derived from "OfflinePlayer:" plus the name, so joining twice as alice gives the same id
        // both times.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // The client reports en-US and holds the given nodes as its permissions.
        c.ref = new PlayerRef(uuid, name, "en-US", Set.of(nodes), Set.of(), new PacketHandler(c));
        c.player = new Player(c.ref, world, new Inventory());
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(Player.getComponentType(), c.player);
        holder.addComponent(PlayerRef.getComponentType(), c.ref);
        Universe.get().addPlayer(c.ref);
        EventRegistry.dispatch(new PlayerConnectEvent(c.ref, holder));
        // Adding to the world, creating the entity and the ready event run in one world task in
        // this order, so PlayerReadyEvent gets the reference setReference just stored.
        world.execute(() -> {
            EventRegistry.dispatch(new AddPlayerToWorldEvent(holder, world));
            c.ref.setReference(world.getEntityStore().getStore().addEntity(holder));
            EventRegistry.dispatch(new PlayerReadyEvent(c.player, c.ref.getReference()));
        });
        // Runs the queued task before join returns, so the player is ready then.
        world.drain();
        return c;
    }

    public void leave(Client c) {
        // Teardown mirrors join: the entity goes on the world thread first, then the universe
        // entry, the ref is invalidated, and the disconnect event comes last.
        world.execute(() -> {
            c.player.remove();
            world.getEntityStore().getStore().removeEntity(c.ref.getReference());
        });
        world.drain();
        Universe.get().removePlayer(c.ref.getUuid());
        c.ref.invalidate();
        EventRegistry.dispatch(new PlayerDisconnectEvent(c.ref));
    }

    public void command(Client c, String line) throws Exception {
        // Waits up to 20 seconds for the command's future, which throws TimeoutException past
        // that, then drains world work the command queued.
        CommandManager.get().handleCommand(c.ref, line).get(20, TimeUnit.SECONDS);
        world.drain();
    }

    /** The player's client sends an event of the open page: its action and, for an input, the value. */
    public void event(Client c, String action, String value) {
        JsonObject data = new JsonObject();
        data.addProperty("Action", action);
        // A null value sends only the Action, as a button press would.
        if (value != null) data.addProperty("@Val", value);
        // Assumes the open page is interactive; the event is delivered on the world thread.
        world.execute(() -> ((InteractiveCustomUIPage<?>) c.page())
                .receiveEvent(c.ref.getReference(), c.ref.getReference().getStore(), data));
        world.drain();
    }

    /** Waits up to five seconds for the condition. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 100 polls of 50 ms give the five seconds; the final check returns true as soon as the
        // condition holds and false after the limit.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        return condition.getAsBoolean();
    }

    public void stop() {
        PluginManager.get().shutdown(plugin);
        // Clearing the registry keeps listeners from one test's plugin out of the next test.
        EventRegistry.clear();
    }
}
