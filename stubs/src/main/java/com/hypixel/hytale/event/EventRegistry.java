// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Event listeners by event class; {@link #dispatch} hands an event to every listener of its class. */
public class EventRegistry {

    private static final Map<Class<?>, List<Consumer<Object>>> LISTENERS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> void register(Class<E> type, Consumer<E> handler) {
        LISTENERS.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) handler);
    }

    /** Listens to the event in every world (the stand-in has one world, so the same as register). */
    public <E> void registerGlobal(Class<E> type, Consumer<E> handler) {
        register(type, handler);
    }

    public static void dispatch(Object event) {
        for (Consumer<Object> l : LISTENERS.getOrDefault(event.getClass(), List.of())) {
            l.accept(event);
        }
    }

    public static void clear() {
        LISTENERS.clear();
    }
}
