// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.event.EventRegistry;

import java.nio.file.Path;

/** A plugin: the server constructs it with its init, then calls setup(), start() and, at the end, shutdown(). */
public abstract class JavaPlugin extends PluginBase {

    private final JavaPluginInit init;
    private final CommandRegistry commandRegistry = new CommandRegistry(this);
    private final EventRegistry eventRegistry = new EventRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    @Override
    public String getName() {
        return init.getManifest().getName();
    }

    public Path getDataDirectory() {
        return init.getDataDirectory();
    }

    public PluginManifest getManifest() {
        return init.getManifest();
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    protected EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    protected <T> CodecMapCodec<T> getCodecRegistry(CodecMapCodec<T> codec) {
        return codec;
    }
}
