// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

/** An interaction that completes on its first tick. */
public abstract class SimpleInstantInteraction extends Interaction {

    public static final BuilderCodec<SimpleInstantInteraction> CODEC =
            BuilderCodec.builder(SimpleInstantInteraction.class, () -> null).build();

    @Override
    public void run(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
        firstRun(type, context, cooldownHandler);
    }

    protected abstract void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);
}
