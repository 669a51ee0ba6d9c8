// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.assetstore.map;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The loaded assets of one type, by id. */
public class DefaultAssetMap<K, V> {

    private final Map<K, V> assets = Collections.synchronizedMap(new LinkedHashMap<>());

    public V getAsset(K key) {
        return assets.get(key);
    }

    public Map<K, V> getAssetMap() {
        return assets;
    }

    public void putAsset(K key, V value) {
        assets.put(key, value);
    }
}
