// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

/** An interaction an item runs; concrete kinds register their codec under a "Type" id. */
public abstract class Interaction {

    public static final CodecMapCodec<Interaction> CODEC = new CodecMapCodec<>();

    /** Runs the interaction once. */
    public abstract void run(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);
}
