// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A page whose client events are decoded through its codec and handed to {@link #handleDataEvent}. */
public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {

    private final BuilderCodec<T> eventCodec;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventCodec) {
        super(playerRef, lifetime);
        this.eventCodec = eventCodec;
    }

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    /** A client event arrives: its JSON data is decoded into the page's event-data class. */
    public void receiveEvent(Ref<EntityStore> ref, Store<EntityStore> store, JsonObject raw) {
        handleDataEvent(ref, store, eventCodec.decode(raw));
    }
}
