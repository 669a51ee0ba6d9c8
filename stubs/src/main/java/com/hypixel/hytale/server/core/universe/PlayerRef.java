// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;

/**
 * A connected player: identity, client language, connection and permissions. Permission nodes
 * are granted (held) or denied; "*" grants all. A node neither granted nor denied takes the
 * caller's default in {@link #hasPermission(String, boolean)} and counts as not held otherwise.
 */
public class PlayerRef implements CommandSender {

    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>("PlayerRef");

    private final UUID uuid;
    private final String username;
    private final String language;
    private final Set<String> granted;
    private final Set<String> denied;
    private final PacketHandler packetHandler;
    private volatile Ref<EntityStore> reference;
    private volatile boolean valid = true;

    public PlayerRef(UUID uuid, String username, String language, Set<String> granted, Set<String> denied,
                     PacketHandler packetHandler) {
        this.uuid = uuid;
        this.username = username;
        this.language = language;
        this.granted = granted;
        this.denied = denied;
        this.packetHandler = packetHandler;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    /** The language the game client reports, e.g. "en-US". */
    public String getLanguage() {
        return language;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        valid = false;
    }

    @Override
    public boolean hasPermission(String node) {
        return hasPermission(node, false);
    }

    public boolean hasPermission(String node, boolean defaultValue) {
        if (denied.contains(node)) return false;
        if (granted.contains(node) || granted.contains("*")) return true;
        return defaultValue;
    }

    @Override
    public void sendMessage(Message message) {
        packetHandler.getClient().chat(message);
    }

    @Override
    public String getDisplayName() {
        return username;
    }
}
