package com.talmevia.infohub.admin;

import java.util.Set;

/**
 * Environment probes the admin dialog cannot answer itself (item registry, plugin manager,
 * command sets), so the plugin passes answers in.
 */
public interface ValidationEnv {

    boolean itemExists(String itemId);

    boolean pluginLoaded(String pluginId);

    /** Commands registered by other plugins. */
    Set<String> foreignCommands();

    /** Commands currently registered. */
    Set<String> registeredCommands();

    /** Item and plugin checks always pass; the command sets are empty. */
    static ValidationEnv permissive() {
        // Item and plugin checks always pass. Empty sets mean no command ever counts as registered
        // or foreign.
        return new ValidationEnv() {
            @Override public boolean itemExists(String itemId) { return true; }
            @Override public boolean pluginLoaded(String pluginId) { return true; }
            @Override public Set<String> foreignCommands() { return Set.of(); }
            @Override public Set<String> registeredCommands() { return Set.of(); }
        };
    }
}
