// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.component;

/** A reference to an entity in a store; invalid once the entity is removed. */
public class Ref<S> {

    private final Store<S> store;
    private volatile boolean valid = true;

    Ref(Store<S> store) {
        this.store = store;
    }

    public Store<S> getStore() {
        return store;
    }

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }
}
