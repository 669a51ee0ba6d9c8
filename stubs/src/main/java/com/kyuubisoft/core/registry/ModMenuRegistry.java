// Stand-in of KyuubiSoft Core for the console: written from InfoHub's calls only, not the real Core.
package com.kyuubisoft.core.registry;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.kyuubisoft.core.api.PageOpener;
import com.kyuubisoft.core.webeditor.ModConfigProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Core's registry of mods: admin-menu entries, language listeners, web-editor config providers
 * and reload handlers, all keyed by mod id.
 */
public final class ModMenuRegistry {

    /** One entry in Core's admin menu. */
    public record ModMenuEntry(String modId, String name, String description, String version, String icon,
                               PageOpener opener) {
    }

    /** A `/core reload` handler. */
    public record ReloadHandler(String modId, String name, Supplier<String> handler) {
    }

    private record Listener(String modId, Consumer<String> listener) {
    }

    private static final Map<String, ModMenuEntry> ENTRIES = new LinkedHashMap<>();
    private static final List<Listener> LISTENERS = new ArrayList<>();
    private static final Map<String, ModConfigProvider> PROVIDERS = new LinkedHashMap<>();
    private static final List<ReloadHandler> RELOAD_HANDLERS = new ArrayList<>();

    private ModMenuRegistry() {
    }

    public static synchronized void register(ModMenuEntry entry) {
        ENTRIES.put(entry.modId(), entry);
    }

    public static synchronized void addLanguageChangeListener(String modId, Consumer<String> listener) {
        LISTENERS.add(new Listener(modId, listener));
    }

    public static synchronized void addConfigProvider(ModConfigProvider provider) {
        PROVIDERS.put(provider.getModId(), provider);
    }

    public static synchronized void addReloadHandler(String modId, String name, Supplier<String> handler) {
        RELOAD_HANDLERS.add(new ReloadHandler(modId, name, handler));
    }

    /** Removes everything registered here under the mod id. */
    public static synchronized void unregisterAll(String modId) {
        ENTRIES.remove(modId);
        LISTENERS.removeIf(l -> l.modId().equals(modId));
        PROVIDERS.remove(modId);
        RELOAD_HANDLERS.removeIf(h -> h.modId().equals(modId));
    }

    /** Core's admin menu, plainly: the registered entries as a chat list. */
    public static void openCoreAdmin(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                                     Store<EntityStore> store) {
        playerRef.sendMessage(Message.raw("Core Admin menu:").color("#FFAA00"));
        for (ModMenuEntry e : entries()) {
            playerRef.sendMessage(Message.raw(" - " + e.name() + " v" + e.version() + ": " + e.description()));
        }
    }

    /** Tells every mod's language listener about a language change. */
    public static void notifyLanguageChange(String language) {
        List<Listener> listeners;
        synchronized (ModMenuRegistry.class) {
            listeners = new ArrayList<>(LISTENERS);
        }
        for (Listener l : listeners) {
            l.listener().accept(language);
        }
    }

    // ---- lookups for the console ------------------------------------------------------

    public static synchronized List<ModMenuEntry> entries() {
        return new ArrayList<>(ENTRIES.values());
    }

    public static synchronized ModMenuEntry entry(String modId) {
        return ENTRIES.get(modId);
    }

    public static synchronized ModConfigProvider configProvider(String modId) {
        return PROVIDERS.get(modId);
    }

    public static synchronized List<ReloadHandler> reloadHandlers() {
        return new ArrayList<>(RELOAD_HANDLERS);
    }

    public static synchronized int languageListeners(String modId) {
        return (int) LISTENERS.stream().filter(l -> l.modId().equals(modId)).count();
    }

    /** Mod ids that still hold anything in the registry. */
    public static synchronized Set<String> modIds() {
        Set<String> ids = new HashSet<>(ENTRIES.keySet());
        ids.addAll(PROVIDERS.keySet());
        LISTENERS.forEach(l -> ids.add(l.modId()));
        RELOAD_HANDLERS.forEach(h -> ids.add(h.modId()));
        return ids;
    }
}
