// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.command.system.CommandManager;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** The loaded plugins by identifier; loads a plugin from its manifest and runs its lifecycle. */
public class PluginManager {

    private static final PluginManager INSTANCE = new PluginManager();

    private final Map<String, PluginBase> plugins = new LinkedHashMap<>();

    public static PluginManager get() {
        return INSTANCE;
    }

    public PluginBase getPlugin(PluginIdentifier id) {
        return plugins.get(id.toString().toLowerCase());
    }

    /** Adds a plugin that is present without being loaded here (e.g. one the server ships). */
    public void addPlugin(String identifier, PluginBase plugin) {
        plugins.put(identifier.toLowerCase(), plugin);
    }

    /** Constructs the manifest's Main class with (JavaPluginInit), then runs setup() and start(). */
    public JavaPlugin load(JsonObject manifestJson, Path dataDirectory) throws Exception {
        PluginManifest manifest = new PluginManifest(manifestJson);
        Class<?> main = Class.forName(manifest.getMain());
        JavaPlugin plugin = (JavaPlugin) main.getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(manifest, dataDirectory));
        addPlugin(manifest.getGroup() + ":" + manifest.getName(), plugin);
        plugin.setup();
        plugin.start();
        return plugin;
    }

    public void shutdown(JavaPlugin plugin) {
        plugin.shutdown();
        CommandManager.get().unregisterAll(plugin);
        plugins.values().remove(plugin);
    }
}
