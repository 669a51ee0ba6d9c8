// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.io;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

/**
 * One player's connection. The stand-in hands everything the server sends to a {@link Client}
 * (the console's model of the game client).
 */
public class PacketHandler {

    /** What a connected game client does with what the server sends it. */
    public interface Client {
        void chat(Message message);

        void page(CustomUIPage page, UICommandBuilder commands, UIEventBuilder events, boolean clear);

        void pageClosed(CustomUIPage page);

        void asset(String name, byte[] bytes);
    }

    private final Client client;

    public PacketHandler(Client client) {
        this.client = client;
    }

    public Client getClient() {
        return client;
    }

    public void receiveAsset(String name, byte[] bytes) {
        client.asset(name, bytes);
    }
}
