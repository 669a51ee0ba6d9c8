// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The registered commands. A typed line is resolved by name or alias (case-insensitive), then
 * down its sub-commands; the deepest command's permission gate is asked, its required arguments
 * are taken in order (the last one takes the rest of the line), and it runs.
 */
public class CommandManager {

    private static final CommandManager INSTANCE = new CommandManager();

    private final Map<String, AbstractCommand> registration = new LinkedHashMap<>();

    public static CommandManager get() {
        return INSTANCE;
    }

    public Map<String, AbstractCommand> getCommandRegistration() {
        return registration;
    }

    public synchronized void register(AbstractCommand command, CommandOwner owner) {
        command.setOwner(owner);
        registration.put(command.getName().toLowerCase(), command);
    }

    public synchronized void unregisterAll(CommandOwner owner) {
        registration.values().removeIf(c -> c.getOwner() == owner);
    }

    private AbstractCommand find(String token) {
        String t = token.toLowerCase();
        AbstractCommand c = registration.get(t);
        if (c != null) return c;
        for (AbstractCommand cmd : registration.values()) {
            if (cmd.getAliases().contains(t)) return cmd;
        }
        return null;
    }

    public CompletableFuture<Void> handleCommand(CommandSender sender, String commandLine) {
        String line = commandLine.trim();
        if (line.startsWith("/")) line = line.substring(1);
        List<String> tokens = new ArrayList<>(Arrays.asList(line.split("\\s+")));
        if (line.isEmpty() || tokens.isEmpty()) return CompletableFuture.completedFuture(null);
        AbstractCommand cmd = find(tokens.remove(0));
        if (cmd == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + line.split("\\s+")[0]).color("#FF5555"));
            return CompletableFuture.completedFuture(null);
        }
        while (!tokens.isEmpty()) {
            AbstractCommand sub = cmd.getSubCommands().get(tokens.get(0).toLowerCase());
            if (sub == null) break;
            tokens.remove(0);
            cmd = sub;
        }
        if (!cmd.hasPermission(sender)) {
            sender.sendMessage(Message.raw("You do not have permission to use this command.").color("#FF5555"));
            return CompletableFuture.completedFuture(null);
        }
        Map<Argument, String> values = new HashMap<>();
        List<String> positional = tokens;
        List<RequiredArg<?>> required = cmd.getRequiredArguments();
        if (positional.size() < required.size()) {
            sender.sendMessage(Message.raw("Missing argument <" + required.get(positional.size()).getName()
                    + ">: " + usage(cmd)).color("#FF5555"));
            return CompletableFuture.completedFuture(null);
        }
        if (positional.size() > required.size() && !cmd.allowsExtraArguments()) {
            if (required.isEmpty()) {
                sender.sendMessage(Message.raw("Too many arguments: " + usage(cmd)).color("#FF5555"));
                return CompletableFuture.completedFuture(null);
            }
            // The last required argument takes the rest of the line.
            int last = required.size() - 1;
            positional.set(last, String.join(" ", positional.subList(last, positional.size())));
        }
        for (int i = 0; i < required.size(); i++) {
            values.put(required.get(i), positional.get(i));
        }
        try {
            CompletableFuture<Void> f = cmd.execute(new CommandContext(sender, commandLine.trim().replaceFirst("^/", ""), values));
            return f != null ? f : CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            sender.sendMessage(Message.raw("An error occurred running the command: " + e).color("#FF5555"));
            return CompletableFuture.failedFuture(e);
        }
    }

    private static String usage(AbstractCommand cmd) {
        StringBuilder sb = new StringBuilder("/" + cmd.getName());
        for (RequiredArg<?> a : cmd.getRequiredArguments()) sb.append(" <").append(a.getName()).append('>');
        return sb.toString();
    }
}
