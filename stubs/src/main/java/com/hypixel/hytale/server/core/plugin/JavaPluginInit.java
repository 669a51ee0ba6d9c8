// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** What the server hands a plugin's constructor: its manifest and data folder. */
public class JavaPluginInit {

    private final PluginManifest manifest;
    private final Path dataDirectory;

    public JavaPluginInit(PluginManifest manifest, Path dataDirectory) {
        this.manifest = manifest;
        this.dataDirectory = dataDirectory;
    }

    public PluginManifest getManifest() {
        return manifest;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }
}
