// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.common.plugin;

/** A plugin's "Group:Name" identifier. */
public record PluginIdentifier(String group, String name) {

    public static PluginIdentifier fromString(String id) {
        int i = id.indexOf(':');
        return i < 0 ? new PluginIdentifier("", id) : new PluginIdentifier(id.substring(0, i), id.substring(i + 1));
    }

    @Override
    public String toString() {
        return group + ":" + name;
    }
}
