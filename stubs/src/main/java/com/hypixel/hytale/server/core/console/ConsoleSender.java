// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.console;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;

/** The server console as a command sender: it holds every permission. */
public class ConsoleSender implements CommandSender {

    public static final ConsoleSender INSTANCE = new ConsoleSender();

    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public void sendMessage(Message message) {
        System.out.println("[console] " + message.describe("en-US"));
    }

    @Override
    public String getDisplayName() {
        return "Console";
    }
}
