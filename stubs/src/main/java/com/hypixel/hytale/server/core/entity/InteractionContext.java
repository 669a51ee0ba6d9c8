// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** What an interaction runs with: the acting entity, a command buffer and its state. */
public class InteractionContext {

    /** The interaction's state as synced to the client. */
    public static class SyncData {
        public InteractionState state = InteractionState.Finished;
    }

    private final Ref<EntityStore> entity;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final SyncData state = new SyncData();

    public InteractionContext(Ref<EntityStore> entity, CommandBuffer<EntityStore> commandBuffer) {
        this.entity = entity;
        this.commandBuffer = commandBuffer;
    }

    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }

    public SyncData getState() {
        return state;
    }
}
