// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The entities of one world with their components; its external data is the world's entity store. */
public class Store<S> {

    private final S externalData;
    private final Map<Ref<S>, Map<ComponentType<S, ?>, Object>> entities = new ConcurrentHashMap<>();

    public Store(S externalData) {
        this.externalData = externalData;
    }

    public S getExternalData() {
        return externalData;
    }

    public Ref<S> addEntity(Holder<S> holder) {
        Ref<S> ref = new Ref<>(this);
        entities.put(ref, new ConcurrentHashMap<>(holder.components));
        return ref;
    }

    public void removeEntity(Ref<S> ref) {
        entities.remove(ref);
        ref.invalidate();
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        Map<ComponentType<S, ?>, Object> c = entities.get(ref);
        return c == null ? null : (T) c.get(type);
    }
}
