// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.AbstractOptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/** A command: name, aliases, permission gate, arguments and sub-commands. */
public abstract class AbstractCommand {

    private final String name;
    private final String description;
    private final Set<String> aliases = new LinkedHashSet<>();
    private final List<RequiredArg<?>> requiredArguments = new ArrayList<>();
    private final Map<String, AbstractOptionalArg<?, ?>> optionalArguments = new LinkedHashMap<>();
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    private String permission;
    private boolean allowsExtraArguments;
    CommandOwner owner;

    protected AbstractCommand(String name, String description, boolean requiresConfirmation) {
        this.name = name;
        this.description = description;
        this.permission = "hytale.command." + name;
    }

    protected AbstractCommand(String name, String description) {
        this(name, description, false);
    }

    protected abstract CompletableFuture<Void> execute(CommandContext ctx);

    protected void addAliases(String... names) {
        for (String a : names) {
            aliases.add(a.toLowerCase());
        }
    }

    protected void requireNoPermission() {
        permission = null;
    }

    protected void setAllowsExtraArguments(boolean allows) {
        allowsExtraArguments = allows;
    }

    public boolean allowsExtraArguments() {
        return allowsExtraArguments;
    }

    protected void addSubCommand(AbstractCommand sub) {
        sub.owner = owner;
        subCommands.put(sub.getName().toLowerCase(), sub);
    }

    protected <T> RequiredArg<T> withRequiredArg(String argName, String argDescription) {
        RequiredArg<T> arg = new RequiredArg<>(argName, argDescription);
        requiredArguments.add(arg);
        return arg;
    }

    public boolean hasPermission(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public String getPermission() {
        return permission;
    }

    public CommandOwner getOwner() {
        return owner;
    }

    public List<RequiredArg<?>> getRequiredArguments() {
        return requiredArguments;
    }

    public Map<String, AbstractOptionalArg<?, ?>> getOptionalArguments() {
        return optionalArguments;
    }

    public Map<String, AbstractCommand> getSubCommands() {
        return subCommands;
    }

    void setOwner(CommandOwner commandOwner) {
        owner = commandOwner;
        for (AbstractCommand sub : subCommands.values()) {
            sub.setOwner(commandOwner);
        }
    }
}
