// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

/** An item definition (Server/Item/Items/<id>.json of an asset pack). */
public class Item {

    private static final DefaultAssetMap<String, Item> ASSETS = new DefaultAssetMap<>();

    private final String id;
    private final JsonObject definition;

    public Item(String id, JsonObject definition) {
        this.id = id;
        this.definition = definition;
    }

    public static DefaultAssetMap<String, Item> getAssetMap() {
        return ASSETS;
    }

    public JsonObject getDefinition() {
        return definition;
    }
}
