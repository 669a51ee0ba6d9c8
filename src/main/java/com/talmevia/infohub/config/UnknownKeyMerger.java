package com.talmevia.infohub.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Carries keys that the config classes do not model from the raw on-disk config into a
 * same-shaped tree that went through the codec passes, so they are not lost on the next
 * save.
 *
 * <p>The codec tree is authoritative throughout: whatever it holds is written, so its
 * null stripping is honoured. The raw tree only contributes keys the target class has
 * no field for. Arrays are aligned element by element: by element {@code id} when the
 * typed element carries one, otherwise position-paired when both arrays have the same
 * size and the raw element has no id.
 */
public final class UnknownKeyMerger {

    /**
     * Per-class field lookup. It is a plain HashMap, so it is only touched inside the synchronized
     * fields() method.
     */
    private static final Map<Class<?>, Map<String, Field>> FIELD_CACHE = new HashMap<>();

    private UnknownKeyMerger() {
    }

    /**
     * @param type generic type of the value (field or container element) — decides
     *             whether an object is a record to carry unknowns through or a map whose
     *             keys are data
     * @param raw  the value from the file on disk, or null when absent
     * @param typed the codec tree's value; authoritative
     * @return the typed tree plus raw-only keys, or null if the codec tree dropped the value
     */
    public static JsonElement merge(Type type, JsonElement raw, JsonElement typed) {
        // A null here means the codec pass dropped the value. Object and map callers then omit the
        // key, and array callers write a JSON null so later indexes keep their positions.
        if (typed == null || typed.isJsonNull()) {
            return null;
        }

        Class<?> clazz = rawClass(type);

        // The raw side pairs only if it is also an array. Otherwise every typed element merges
        // against nothing.
        if (typed.isJsonArray()) {
            Type element = elementType(type);
            return mergeArray(element,
                raw != null && raw.isJsonArray() ? raw.getAsJsonArray() : null,
                typed.getAsJsonArray());
        }
        // For primitives the typed value wins outright, even when the raw file held something
        // different.
        if (!typed.isJsonObject()) {
            return typed;
        }

        JsonObject typedObj = typed.getAsJsonObject();
        JsonObject rawObj = raw != null && raw.isJsonObject() ? raw.getAsJsonObject() : null;

        if (clazz != null && Map.class.isAssignableFrom(clazz)) {
            // Map entries are data, not schema: only the typed entries are kept, each
            // merged with its raw counterpart.
            Type valueType = typeArgument(type, 1);
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : typedObj.entrySet()) {
                // A raw Map type has no type arguments, so valueType is null. Each value then
                // takes the untyped path and is only null-stripped.
                JsonElement value = merge(valueType,
                    rawObj != null ? rawObj.get(entry.getKey()) : null, entry.getValue());
                if (value != null) {
                    out.add(entry.getKey(), value);
                }
            }
            return out;
        }

        // Any concrete class other than Object or a JsonElement is treated as a record. A null
        // clazz (type variable, wildcard, key with no field) falls through to stripNulls.
        if (clazz != null && clazz != Object.class && !JsonElement.class.isAssignableFrom(clazz)) {
            return mergeObject(clazz, rawObj, typedObj);
        }

        // Untyped container (plain Object, raw JsonElement): no schema to tell unknown
        // keys apart, so the codec tree is used as-is with nulls stripped.
        return stripNulls(typed);
    }

    private static JsonObject mergeObject(Class<?> clazz, JsonObject rawObj, JsonObject typedObj) {
        Map<String, Field> fields = fields(clazz);
        JsonObject out = new JsonObject();

        for (Map.Entry<String, JsonElement> e : typedObj.entrySet()) {
            Field field = fields.get(e.getKey());
            // A typed key with no matching field gets a null type, so its value is merged untyped.
            Type fieldType = field != null ? field.getGenericType() : null;
            JsonElement merged = merge(fieldType,
                rawObj != null ? rawObj.get(e.getKey()) : null, e.getValue());
            if (merged != null) {
                out.add(e.getKey(), merged);
            }
        }

        // Raw-only keys are appended after all typed keys, in raw order, so the output keeps the
        // typed key order first.
        if (rawObj != null) {
            for (Map.Entry<String, JsonElement> e : rawObj.entrySet()) {
                // A modelled field that the codec tree dropped was dropped deliberately;
                // only keys with no field of ours may ride through.
                if (fields.containsKey(e.getKey()) || out.has(e.getKey())) {
                    continue;
                }
                // The raw value is added as is, with no recursion and no null stripping.
                out.add(e.getKey(), e.getValue());
            }
        }

        return out;
    }

    private static JsonArray mergeArray(Type elementType, JsonArray raw, JsonArray typed) {
        JsonArray out = new JsonArray();
        // Each raw index can pair at most once. For example, if two typed elements share id "a",
        // only the first gets the raw "a" and the second merges against nothing.
        Set<Integer> usedRaw = new HashSet<>();

        for (int i = 0; i < typed.size(); i++) {
            JsonElement element = typed.get(i);
            JsonElement match = raw != null ? findMatch(raw, element, i, typed.size(), usedRaw) : null;
            JsonElement merged = merge(elementType, match, element);
            // Keeps a slot for a dropped element so later elements stay at their indexes.
            out.add(merged != null ? merged : JsonNull.INSTANCE);
        }
        return out;
    }

    /**
     * Rules: a typed element with an id pairs only with an unused raw element of the same id, and
     * never by position. Otherwise it pairs with the same index, subject to the checks below.
     */
    private static JsonElement findMatch(JsonArray raw, JsonElement element, int index, int typedSize, Set<Integer> used) {
        String id = idOf(element);
        if (id != null) {
            for (int j = 0; j < raw.size(); j++) {
                if (used.contains(j)) {
                    continue;
                }
                if (id.equals(idOf(raw.get(j)))) {
                    used.add(j);
                    return raw.get(j);
                }
            }
            return null;
        }

        // Position-pairing needs both sides to mean the same thing by the index. A
        // resized array (or a match already claimed) turns that index into a guess.
        if (raw.size() != typedSize || index >= raw.size() || used.contains(index)) {
            return null;
        }
        // A raw element that carries its own id is a different element.
        if (idOf(raw.get(index)) != null) {
            return null;
        }
        used.add(index);
        return raw.get(index);
    }

    private static String idOf(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonElement id = element.getAsJsonObject().get("id");
        // Numbers and booleans count by their string form. An empty string, a non-primitive or a
        // missing member means no id.
        return id != null && id.isJsonPrimitive() && !id.getAsString().isEmpty()
            ? id.getAsString()
            : null;
    }

    /** Copies the element with null object members removed; nulls inside arrays are kept. */
    private static JsonElement stripNulls(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                JsonElement value = stripNulls(e.getValue());
                if (value != null) {
                    out.add(e.getKey(), value);
                }
            }
            return out;
        }
        if (element.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : element.getAsJsonArray()) {
                JsonElement value = stripNulls(e);
                out.add(value != null ? value : JsonNull.INSTANCE);
            }
            return out;
        }
        return element;
    }

    /**
     * Synchronized because FIELD_CACHE is a plain HashMap and computeIfAbsent on it is not
     * thread-safe.
     */
    private static synchronized Map<String, Field> fields(Class<?> clazz) {
        return FIELD_CACHE.computeIfAbsent(clazz, c -> {
            Map<String, Field> map = new HashMap<>();
            // Walks up to, but not including, Object. putIfAbsent makes a subclass field shadow a
            // same-named superclass field.
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    // Skipped fields are not part of the saved shape, so raw keys with these names
                    // ride through as unknown keys.
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                        continue;
                    }
                    // Only names and generic types are read, so no accessibility change is needed.
                    map.putIfAbsent(f.getName(), f);
                }
            }
            return map;
        });
    }

    /**
     * Type variables, wildcards and generic array types give null, which callers treat as untyped.
     */
    private static Class<?> rawClass(Type type) {
        if (type instanceof Class<?> c) {
            return c;
        }
        if (type instanceof ParameterizedType p && p.getRawType() instanceof Class<?> c) {
            return c;
        }
        return null;
    }

    /**
     * A null result means array elements are merged untyped.
     */
    private static Type elementType(Type type) {
        Class<?> clazz = rawClass(type);
        if (clazz != null && clazz.isArray()) {
            return clazz.getComponentType();
        }
        if (clazz != null && Collection.class.isAssignableFrom(clazz)) {
            return typeArgument(type, 0);
        }
        return null;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType p && p.getActualTypeArguments().length > index) {
            return p.getActualTypeArguments()[index];
        }
        return null;
    }
}
