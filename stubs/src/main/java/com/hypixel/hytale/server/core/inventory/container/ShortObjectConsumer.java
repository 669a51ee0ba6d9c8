// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.inventory.container;

/** Receives a slot index and what it holds. */
@FunctionalInterface
public interface ShortObjectConsumer<T> {
    void accept(short slot, T value);
}
