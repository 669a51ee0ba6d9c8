/*
 * An instant interaction that, on its first run, looks up the interacting entity's Player
 * component, then the world and store, checks that the caller holds "ks.info.user.use", and opens
 * the book UI at its "start" page through InfoScreens. A missing component, world, store, plugin
 * or PlayerRef, a denied permission, or any exception sets the interaction state to Failed and
 * returns without opening a screen. The plugin singleton supplies the translated denial text.
 */
package com.talmevia.infohub.interaction;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.ui.InfoScreens;

import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Serializable interaction that opens the Info Hub book UI.
 * 
 * Checks the permission 'ks.info.user.use' before opening.
 */
public class OpenInfoHubInteraction extends SimpleInstantInteraction {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    /**
     * Adds no fields of its own: the builder reuses the parent codec and creates instances with
     * the no-arg constructor.
     */
    public static final BuilderCodec<OpenInfoHubInteraction> CODEC = 
        BuilderCodec.builder(OpenInfoHubInteraction.class, OpenInfoHubInteraction::new, SimpleInstantInteraction.CODEC).build();

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType, 
                           @Nonnull InteractionContext interactionContext, 
                           @Nonnull CooldownHandler cooldownHandler) {
        
        // Every component lookup below goes through this buffer, so nothing can proceed without
        // it.
        CommandBuffer<EntityStore> commandBuffer = interactionContext.getCommandBuffer();
        if (commandBuffer == null) {
            interactionContext.getState().state = InteractionState.Failed;
            return;
        }

        Ref<EntityStore> ref = interactionContext.getEntity();
        // The Player component comes from the command buffer, but the PlayerRef is read from the
        // store further down.
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        if (player == null) {
            interactionContext.getState().state = InteractionState.Failed;
            return;
        }

        // The store is needed for the PlayerRef lookup and by openBook, so both values must be
        // present.
        World world = commandBuffer.getExternalData().getWorld();
        Store<EntityStore> store = commandBuffer.getExternalData().getStore();
        
        if (world == null || store == null) {
            interactionContext.getState().state = InteractionState.Failed;
            return;
        }

        // Plugin or UI errors are caught here and turned into a Failed state instead of escaping
        // the interaction.
        try {
            InfoHubPlugin plugin = InfoHubPlugin.getInstance();
            if (plugin == null) {
                LOGGER.warning("InfoHubPlugin instance not available");
                interactionContext.getState().state = InteractionState.Failed;
                return;
            }

            // Get PlayerRef for permission check
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef == null) {
                LOGGER.warning("Could not get PlayerRef for player");
                interactionContext.getState().state = InteractionState.Failed;
                return;
            }

            // On denial the player gets the "message.no_permission" translation in red (#FF5555).
            if (!playerRef.hasPermission("ks.info.user.use", true)) {
                playerRef.sendMessage(
                    Message.raw(plugin.translateFor(playerRef, "message.no_permission")).color("#FF5555")
                );
                interactionContext.getState().state = InteractionState.Failed;
                return;
            }

            // Open the book UI at its start page.
            InfoScreens.openBook(player, playerRef, ref, store, "start");
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            LOGGER.warning("Error opening Info Hub: " + e.getMessage());
            interactionContext.getState().state = InteractionState.Failed;
        }
    }
}
