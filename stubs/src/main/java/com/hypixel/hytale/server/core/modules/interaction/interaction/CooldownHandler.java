// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

/** Tracks interaction cooldowns (none in the stand-in). */
public class CooldownHandler {
}
