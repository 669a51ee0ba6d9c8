// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;

/** A plugin's manifest.json. */
public class PluginManifest {

    private final JsonObject json;

    public PluginManifest(JsonObject json) {
        this.json = json;
    }

    private String field(String name) {
        return json.has(name) ? json.get(name).getAsString() : null;
    }

    public String getGroup() {
        return field("Group");
    }

    public String getName() {
        return field("Name");
    }

    public String getVersion() {
        return field("Version");
    }

    public String getMain() {
        return field("Main");
    }
}
