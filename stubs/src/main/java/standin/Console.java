// Stand-in of the Hytale server for Info Hub: a console that loads the plugin and plays its players.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Does the server's part for the plugin: loads it from manifest.json with a data folder, calls
 * setup() and start(), then reads lines until "stop" (see {@link #HELP}). It prints what players
 * see: chat, each page's UI commands and event bindings, assets sent, and a "ui error" line for a
 * document that is not among the resources or an element id no appended document declares.
 */
public final class Console {

    static final String HELP = """
            join NAME [lang=xx-XX] [NODE ...] [-NODE ...]   a player joins holding (or denied) permission nodes
            leave NAME                                      the player leaves
            cmd NAME /command args                          the player types a command
            console /command args                           the console types a command
            click NAME SELECTOR                             the player clicks an element (its Activating binding)
            type NAME SELECTOR TEXT                         the player types TEXT into an input (ValueChanged)
            enter NAME SELECTOR                             the player presses enter in an input (Validating)
            use NAME [SLOT]                                 the player uses the item in hand (or in hotbar SLOT)
            inv NAME                                        shows the player's inventory
            close NAME                                      the player dismisses the open page
            quiet | verbose                                 hide / show the set commands of pages
            wait MS                                         lets scheduled work run for MS milliseconds
            core ...                                        drives KyuubiSoft Core (see 'core help')
            stop                                            shuts the plugin down and ends""";

    private static final Pattern DECLARED = Pattern.compile("#([A-Za-z_][A-Za-z0-9_]*)\\s*\\{");
    private static final Pattern SELECTOR_ID = Pattern.compile("#([A-Za-z_][A-Za-z0-9_]*)");

    private final World world = new World("default");
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> documentIds = new ConcurrentHashMap<>();
    /** Inventories are the world's: a player who leaves and joins again finds theirs. */
    private final Map<UUID, Inventory> inventories = new ConcurrentHashMap<>();
    private volatile boolean verbose = true;
    private JavaPlugin plugin;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: stubs/console DATA_DIR");
            System.exit(2);
        }
        new Console().run(Paths.get(args[0]));
    }

    private void run(Path dataDir) throws Exception {
        Files.createDirectories(dataDir);
        loadItems();
        ServerCommands.register();
        try {
            Class.forName("com.kyuubisoft.core.registry.ModMenuRegistry");
            PluginManager.get().addPlugin("KyuubiSoft:Core", new PluginBase() {
                @Override public String getName() {
                    return "Core";
                }
            });
        } catch (ClassNotFoundException e) {
            print("[server] KyuubiSoft Core is not present");
        }
        JsonObject manifest = JsonParser.parseString(resource("manifest.json")).getAsJsonObject();
        print("[server] loading " + manifest.get("Name").getAsString() + " " + manifest.get("Version").getAsString()
                + " (" + manifest.get("Main").getAsString() + ") with data folder " + dataDir.toAbsolutePath());
        try {
            plugin = PluginManager.get().load(manifest, dataDir);
        } catch (Throwable t) {
            Throwable cause = t instanceof java.lang.reflect.InvocationTargetException && t.getCause() != null ? t.getCause() : t;
            print("[server] the plugin did not start: " + cause);
            cause.printStackTrace(System.out);
            System.exit(1);
        }
        drainWorld();
        print("[server] ready; type 'help' for the lines it takes");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            print("> " + line);
            try {
                if (!handle(line)) break;
            } catch (Exception e) {
                print("[server] " + e);
            }
            drainWorld();
        }
        stop();
    }

    private boolean handle(String line) throws Exception {
        String[] w = line.split("\\s+");
        String rest2 = w.length > 2 ? line.split("\\s+", 3)[2] : "";
        switch (w[0]) {
            case "help" -> print(HELP);
            case "join" -> join(w[1], Arrays.copyOfRange(w, 2, w.length));
            case "leave" -> leave(w[1]);
            case "cmd" -> command(client(w[1]).playerRef, rest2);
            case "console" -> command(ConsoleSender.INSTANCE, line.split("\\s+", 2)[1]);
            case "click" -> client(w[1]).fire(CustomUIEventBindingType.Activating, rest2);
            case "enter" -> client(w[1]).fire(CustomUIEventBindingType.Validating, rest2);
            case "type" -> type(client(w[1]), Arrays.copyOfRange(w, 2, w.length), rest2);
            case "use" -> use(client(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : -1);
            case "inv" -> inventory(client(w[1]));
            case "close" -> {
                Client c = client(w[1]);
                world.execute(() -> c.player.getPageManager().dismiss(c.ref, c.ref.getStore()));
            }
            case "quiet" -> verbose = false;
            case "verbose" -> verbose = true;
            case "wait" -> {
                Thread.sleep(Long.parseLong(w[1]));
                drainWorld();
            }
            case "core" -> core(line);
            case "stop" -> {
                return false;
            }
            default -> print("[server] unknown line; type 'help'");
        }
        return true;
    }

    private void stop() {
        print("[server] stopping");
        for (String name : List.copyOf(clients.keySet())) {
            leave(name);
        }
        if (plugin != null) {
            PluginManager.get().shutdown(plugin);
        }
        drainWorld();
        EventRegistry.clear();
        print("[server] stopped");
        System.exit(0);
    }

    private void core(String line) throws Exception {
        Class<?> c;
        try {
            c = Class.forName("standin.CoreConsole");
        } catch (ClassNotFoundException e) {
            print("[server] KyuubiSoft Core is not present");
            return;
        }
        c.getMethod("handle", String.class, Console.class).invoke(null, line, this);
    }

    // ---- players ----

    private void join(String name, String[] options) {
        if (clients.containsKey(name.toLowerCase())) {
            print("[server] " + name + " is already online");
            return;
        }
        String language = "en-US";
        Set<String> granted = new HashSet<>();
        Set<String> denied = new HashSet<>();
        for (String o : options) {
            if (o.startsWith("lang=")) language = o.substring(5);
            else if (o.startsWith("-")) denied.add(o.substring(1));
            else granted.add(o);
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Client client = new Client(name);
        PlayerRef playerRef = new PlayerRef(uuid, name, language, granted, denied, new PacketHandler(client));
        Player player = new Player(playerRef, world, inventories.computeIfAbsent(uuid, k -> new Inventory()));
        client.playerRef = playerRef;
        client.player = player;
        clients.put(name.toLowerCase(), client);
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(Player.getComponentType(), player);
        holder.addComponent(PlayerRef.getComponentType(), playerRef);
        print("[server] " + name + " connects (" + uuid + ", " + language + ")");
        Universe.get().addPlayer(playerRef);
        EventRegistry.dispatch(new PlayerConnectEvent(playerRef, holder));
        world.execute(() -> {
            EventRegistry.dispatch(new AddPlayerToWorldEvent(holder, world));
            Ref<EntityStore> ref = world.getEntityStore().getStore().addEntity(holder);
            playerRef.setReference(ref);
            client.ref = ref;
            EventRegistry.dispatch(new PlayerReadyEvent(player, ref));
        });
    }

    private void leave(String name) {
        Client c = clients.remove(name.toLowerCase());
        if (c == null) {
            print("[server] " + name + " is not online");
            return;
        }
        print("[server] " + c.name + " leaves");
        world.execute(() -> {
            c.player.remove();
            if (c.ref != null) world.getEntityStore().getStore().removeEntity(c.ref);
        });
        drainWorld();
        Universe.get().removePlayer(c.playerRef.getUuid());
        c.playerRef.invalidate();
        EventRegistry.dispatch(new PlayerDisconnectEvent(c.playerRef));
    }

    private void command(CommandSender sender, String line) {
        try {
            CommandManager.get().handleCommand(sender, line).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            print("[server] command failed: " + e);
        }
    }

    private void type(Client c, String[] words, String all) {
        StringBuilder sel = new StringBuilder();
        int i = 0;
        while (i < words.length && words[i].startsWith("#")) {
            sel.append(sel.length() > 0 ? " " : "").append(words[i++]);
        }
        String text = String.join(" ", Arrays.copyOfRange(words, i, words.length));
        c.values.put(sel + ".Value", text);
        c.fire(CustomUIEventBindingType.ValueChanged, sel.toString());
    }

    private void use(Client c, int slot) {
        if (slot >= 0) c.player.getInventory().setActiveHotbarSlot((byte) slot);
        ItemStack stack = c.player.getInventory().getItemInHand();
        if (stack == null || stack.isEmpty()) {
            print("[use " + c.name + "] nothing in hand (hotbar slot " + c.player.getInventory().getActiveHotbarSlot() + ")");
            return;
        }
        Item item = Item.getAssetMap().getAsset(stack.getItemId());
        List<JsonObject> found = new ArrayList<>();
        if (item != null) interactions(item.getDefinition(), found);
        if (found.isEmpty()) {
            print("[use " + c.name + "] " + stack.getItemId() + " has no interaction");
            return;
        }
        for (JsonObject json : found) {
            String type = json.get("Type").getAsString();
            var codec = Interaction.CODEC.getCodecFor(type);
            if (codec == null) {
                print("[use " + c.name + "] unknown interaction type " + type);
                continue;
            }
            Interaction interaction = codec.decode(json);
            world.execute(() -> {
                InteractionContext ctx = new InteractionContext(c.ref, new CommandBuffer<>(c.ref.getStore()));
                interaction.run(InteractionType.Secondary, ctx, new CooldownHandler());
                print("[use " + c.name + "] " + stack.getItemId() + ": " + type + " "
                        + (ctx.getState().state == InteractionState.Failed ? "failed" : "done"));
            });
        }
    }

    private static void interactions(JsonElement e, List<JsonObject> out) {
        if (e == null) return;
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("Type") && o.get("Type").isJsonPrimitive()) {
                out.add(o);
                return;
            }
            for (var en : o.entrySet()) interactions(en.getValue(), out);
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) interactions(x, out);
        }
    }

    private void inventory(Client c) {
        StringBuilder sb = new StringBuilder("[inv " + c.name + "] hotbar:");
        c.player.getInventory().getHotbar().forEach((s, item) -> sb.append(" ").append(s).append('=').append(item));
        sb.append(" | storage:");
        c.player.getInventory().getStorage().forEach((s, item) -> sb.append(" ").append(s).append('=').append(item));
        print(sb.toString());
    }

    // ---- what CoreConsole and others use ----

    public Client client(String name) {
        Client c = clients.get(name.toLowerCase());
        if (c == null) throw new IllegalArgumentException(name + " is not online");
        return c;
    }

    public Player player(String name) {
        return client(name).player;
    }

    public PlayerRef ref(String name) {
        return client(name).playerRef;
    }

    public Ref<EntityStore> entity(String name) {
        return client(name).ref;
    }

    public Store<EntityStore> store() {
        return world.getEntityStore().getStore();
    }

    public World world() {
        return world;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public void drainWorld() {
        for (int i = 0; i < 3; i++) {
            world.drain();
        }
    }

    public synchronized void print(String s) {
        System.out.println(s);
        System.out.flush();
    }

    // ---- resources ----

    private static String resource(String path) throws Exception {
        try (InputStream in = Console.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("resource " + path + " not found");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The item definitions (Server/Item/Items/<id>.json) of every asset pack on the class path. */
    private void loadItems() throws Exception {
        var urls = Console.class.getClassLoader().getResources("Server/Item/Items");
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if (!"file".equals(url.getProtocol())) continue;
            try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
                for (Path f : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                    String id = f.getFileName().toString().replaceFirst("\\.json$", "");
                    Item.getAssetMap().putAsset(id, new Item(id, JsonParser.parseString(Files.readString(f)).getAsJsonObject()));
                }
            }
        }
        for (String id : resource("standin/vanilla-items.txt").split("\\R")) {
            if (!id.isBlank() && !id.startsWith("#")) Item.getAssetMap().putAsset(id.strip(), new Item(id.strip(), new JsonObject()));
        }
        print("[server] " + Item.getAssetMap().getAssetMap().size() + " item definitions loaded");
    }

    /** The element ids a document declares, or null when it is not among the resources. */
    private Set<String> declaredIds(String documentPath) {
        return documentIds.computeIfAbsent(documentPath, p -> {
            try {
                Set<String> ids = new HashSet<>();
                Matcher m = DECLARED.matcher(resource("Common/UI/Custom/" + p));
                while (m.find()) ids.add(m.group(1));
                return ids;
            } catch (Exception e) {
                return Set.of("\0missing");
            }
        });
    }

    // ---- the game client of one player ----

    /** What one player's game client shows and sends back. */
    public final class Client implements PacketHandler.Client {
        final String name;
        PlayerRef playerRef;
        Player player;
        volatile Ref<EntityStore> ref;
        private CustomUIPage page;
        private final Set<String> declared = new HashSet<>();
        private final Map<String, UIEventBuilder.Binding> bindings = new LinkedHashMap<>();
        final Map<String, String> values = new ConcurrentHashMap<>();

        Client(String name) {
            this.name = name;
        }

        @Override
        public void chat(Message message) {
            print("[chat " + name + "] " + message.describe(playerRef.getLanguage()));
        }

        @Override
        public synchronized void page(CustomUIPage p, UICommandBuilder ui, UIEventBuilder events, boolean clear) {
            if (p != page || clear) {
                declared.clear();
                bindings.clear();
                values.clear();
            }
            print("[ui " + name + "] " + p.getClass().getSimpleName() + (p != page ? " opened" : clear ? " rebuilt" : " updated")
                    + " (" + ui.getCommands().size() + " commands, " + events.getBindings().size() + " bindings)");
            page = p;
            for (UICommandBuilder.Command c : ui.getCommands()) {
                switch (c.type()) {
                    case APPEND -> {
                        Set<String> ids = declaredIds((String) c.value());
                        if (ids.contains("\0missing")) {
                            print("ui error " + name + ": document " + c.value() + " is not among the plugin's resources");
                        } else {
                            declared.addAll(ids);
                        }
                        if (c.selector() != null) check(c.selector());
                        print("[ui " + name + "] append " + (c.selector() != null ? c.selector() + " <- " : "") + c.value());
                    }
                    case CLEAR -> {
                        check(c.selector());
                        print("[ui " + name + "] clear " + c.selector());
                    }
                    case SET -> {
                        check(c.selector());
                        if (c.value() instanceof String s) values.put(c.selector(), s);
                        if (verbose) {
                            Object v = c.value() instanceof Message m ? m.describe(playerRef.getLanguage())
                                    : c.value() instanceof String s ? '"' + s + '"' : c.value();
                            print("[ui " + name + "] set " + c.selector() + " = " + v);
                        }
                    }
                }
            }
            for (UIEventBuilder.Binding b : events.getBindings()) {
                check(b.selector());
                bindings.put(b.type() + " " + norm(b.selector()), b);
                if (verbose) print("[bind " + name + "] " + b.type() + " " + b.selector() + " " + b.data());
            }
        }

        private void check(String selector) {
            Matcher m = SELECTOR_ID.matcher(selector);
            while (m.find()) {
                if (!declared.contains(m.group(1))) {
                    print("ui error " + name + ": " + selector + " addresses #" + m.group(1)
                            + ", which no appended document declares");
                }
            }
        }

        @Override
        public synchronized void pageClosed(CustomUIPage p) {
            if (page == p) {
                page = null;
                declared.clear();
                bindings.clear();
            }
            print("[ui " + name + "] " + p.getClass().getSimpleName() + " closed");
        }

        @Override
        public void asset(String assetName, byte[] bytes) {
            print("[asset " + name + "] sent " + assetName + " (" + bytes.length + " bytes)");
        }

        void fire(CustomUIEventBindingType type, String selector) {
            UIEventBuilder.Binding b;
            CustomUIPage p;
            synchronized (this) {
                b = bindings.get(type + " " + norm(selector));
                p = page;
            }
            if (b == null || !(p instanceof InteractiveCustomUIPage<?> ip)) {
                print("[server] " + name + ": no " + type + " binding on " + selector + (p == null ? " (no page open)" : ""));
                return;
            }
            JsonObject data = new JsonObject();
            for (Map.Entry<String, String> e : b.data().getValues().entrySet()) {
                String v = e.getKey().startsWith("@") ? values.getOrDefault(norm(e.getValue()), "") : e.getValue();
                data.addProperty(e.getKey(), v);
            }
            print("[event " + name + "] " + type + " " + selector + " " + data);
            world.execute(() -> {
                if (player.getPageManager().getCustomPage() == ip) ip.receiveEvent(ref, ref.getStore(), data);
            });
        }
    }

    private static String norm(String selector) {
        return selector.trim().replaceAll("\\s+", " ");
    }
}
