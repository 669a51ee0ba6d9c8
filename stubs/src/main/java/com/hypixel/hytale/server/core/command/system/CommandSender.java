// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

/** Whoever types a command: a player or the console. */
public interface CommandSender {

    boolean hasPermission(String node);

    void sendMessage(Message message);

    String getDisplayName();
}
