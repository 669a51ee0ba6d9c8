// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.codec.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Decodes a JSON object into a fresh instance field by field. */
public class BuilderCodec<T> implements Codec<T> {

    private record Field<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter) {}

    private final Supplier<T> ctor;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> ctor, List<Field<T, ?>> fields) {
        this.ctor = ctor;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> ctor) {
        return new Builder<>(type, ctor, null);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> ctor, BuilderCodec<? super T> parent) {
        return new Builder<>(type, ctor, parent);
    }

    @Override
    public T decode(JsonElement json) {
        T value = ctor.get();
        JsonObject obj = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        for (Field<T, ?> f : fields) {
            read(f, obj, value);
        }
        return value;
    }

    private static <T, F> void read(Field<T, F> f, JsonObject obj, T value) {
        JsonElement e = obj.get(f.key().getKey());
        if (e != null && !e.isJsonNull()) {
            f.setter().accept(value, f.key().getChildCodec().decode(e));
        }
    }

    public static final class Builder<T> {
        private final Supplier<T> ctor;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        @SuppressWarnings("unchecked")
        private Builder(Class<T> type, Supplier<T> ctor, BuilderCodec<? super T> parent) {
            this.ctor = ctor;
            if (parent != null) {
                for (Field<? super T, ?> f : parent.fields) {
                    fields.add((Field<T, ?>) f);
                }
            }
        }

        public <F> Builder<T> addField(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            fields.add(new Field<>(key, setter));
            return this;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(ctor, List.copyOf(fields));
        }
    }
}
