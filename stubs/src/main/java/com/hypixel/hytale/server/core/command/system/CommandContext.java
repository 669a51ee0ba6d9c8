// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;

import java.util.Map;

/** One command invocation: the sender, the typed line and the parsed arguments. */
public class CommandContext {

    private final CommandSender sender;
    private final String input;
    private final Map<Argument, String> values;

    CommandContext(CommandSender sender, String input, Map<Argument, String> values) {
        this.sender = sender;
        this.input = input;
        this.values = values;
    }

    public CommandSender sender() {
        return sender;
    }

    public String getInputString() {
        return input;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }

    /** The value typed for an argument. */
    public String get(Argument arg) {
        return values.get(arg);
    }
}
