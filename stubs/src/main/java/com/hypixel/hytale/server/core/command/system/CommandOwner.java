// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.command.system;

/** Who registered a command: a plugin or the server itself. */
public interface CommandOwner {

    String getName();
}
