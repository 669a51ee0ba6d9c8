// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.component;

/** Names one kind of component an entity can carry. */
public final class ComponentType<S, T> {

    private final String name;

    public ComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
