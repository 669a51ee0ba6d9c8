package com.talmevia.infohub.webeditor;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.kyuubisoft.core.registry.ModMenuRegistry;
import com.kyuubisoft.core.settings.KsSettings;

/**
 * Bridge to the optional kyuubi-core mod.
 *
 * <p>All references to kyuubi-core classes live in the nested {@code Holder} class, which is only
 * touched after {@link #isAvailable()} returned true, so InfoHub still runs when kyuubi-core is
 * missing. Failures while calling into kyuubi-core are swallowed and reported as "not handled".
 */
public final class CoreBridge {

    /**
     * null until the first probe. The result is then cached for the lifetime of the class.
     */
    private static volatile Boolean available;

    private CoreBridge() {
    }

    /** Checks whether kyuubi-core's mod menu registry is present in this server. */
    public static boolean isAvailable() {
        // Read once into a local. Concurrent first calls may each probe, but they store the same
        // result.
        Boolean cached = available;
        if (cached == null) {
            boolean found;
            try {
                // initialize=false — only checks presence, the class is not initialized here
                Class.forName("com.kyuubisoft.core.registry.ModMenuRegistry",
                        false, CoreBridge.class.getClassLoader());
                found = true;
            } catch (Throwable ignored) {
                found = false;
            }
            cached = found;
            available = cached;
        }
        return cached.booleanValue();
    }

    /** Opens the CoreAdmin menu. */
    public static boolean openCoreAdmin(Player player,
                                        PlayerRef playerRef,
                                        Ref<EntityStore> ref,
                                        Store<EntityStore> store) {
        if (!isAvailable()) { // keeps the Holder class untouched without kyuubi-core
            return false;
        }
        try {
            Holder.openCoreAdmin(player, playerRef, ref, store);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // === Server configuration (KSSettings) ===================================================

    private static final String SETTINGS_COMMAND_PROPERTY = "kyuubisoft.settings.command";

    /**
     * Whether a KyuubiSoft settings page is available. Requires kyuubi-core present AND a
     * non-blank settings command published in the {@code kyuubisoft.settings.command} property.
     */
    public static boolean hasKsSettings() {
        // The property is read on every call, so a command published later is picked up. Only core
        // presence is cached.
        String command = System.getProperty(SETTINGS_COMMAND_PROPERTY);
        return isAvailable() && command != null && !command.isBlank();
    }

    /** Opens the given KyuubiSoft settings page. */
    public static boolean openKsSettings(Player player,
                                         PlayerRef playerRef,
                                         Ref<EntityStore> ref,
                                         Store<EntityStore> store,
                                         String page) {
        if (!hasKsSettings()) {
            return false;
        }
        try {
            Holder.openKsSettings(player, playerRef, ref, store, page);
            return true;
        } catch (LinkageError | RuntimeException ignored) {
            return false; // settings module missing or failed
        }
    }

    // === Language synchronization ============================================================

    /** Tells the mod manager about a server-wide language change. */
    public static void notifyLanguageChange(String language) {
        if (!isAvailable()) { // keeps the Holder class untouched without kyuubi-core
            return;
        }
        try {
            Holder.notifyLanguageChange(language);
        } catch (Throwable ignored) {
            // kyuubi-core call failed — language sync is skipped
        }
    }

    /** Removes InfoHub's kyuubi-core registrations. */
    public static void unregisterCoreIntegrations() {
        if (!isAvailable()) {
            return;
        }
        try {
            // CoreIntegrations links kyuubi-core classes, so it is reached only through Holder.
            Holder.unregisterCoreIntegrations();
        } catch (Throwable ignored) {
            // kyuubi-core call failed — nothing left to unregister
        }
    }

    /** The only class that links kyuubi-core; only call it after isAvailable() returned true. */
    private static final class Holder {

        static void unregisterCoreIntegrations() {
            CoreIntegrations.unregister();
        }

        static void openCoreAdmin(Player player,
                                  PlayerRef playerRef,
                                  Ref<EntityStore> ref,
                                  Store<EntityStore> store) {
            ModMenuRegistry.openCoreAdmin(player, playerRef, ref, store);
        }

        static void notifyLanguageChange(String language) {
            ModMenuRegistry.notifyLanguageChange(language);
        }

        static void openKsSettings(Player player,
                                   PlayerRef playerRef,
                                   Ref<EntityStore> ref,
                                   Store<EntityStore> store,
                                   String page) {
            KsSettings.open(player, playerRef, ref, store, page);
        }
    }
}
