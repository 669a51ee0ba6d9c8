// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandOwner;

/** A loaded plugin. */
public abstract class PluginBase implements CommandOwner {
}
