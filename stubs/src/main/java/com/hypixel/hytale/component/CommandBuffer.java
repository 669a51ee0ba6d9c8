// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.component;

/** Deferred access to a store while a system or interaction runs. */
public class CommandBuffer<S> {

    private final Store<S> store;

    public CommandBuffer(Store<S> store) {
        this.store = store;
    }

    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        return store.getComponent(ref, type);
    }

    public S getExternalData() {
        return store.getExternalData();
    }
}
