// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.MapCodec: only what the mod calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

/** A codec for some fields of a JSON object. */
public abstract class MapCodec<A> {

    public abstract DataResult<A> decode(JsonObject input);

    /** Adds the value's fields to {@code into}. */
    public abstract DataResult<JsonObject> encode(A value, JsonObject into);

    /** This codec as one for a whole JSON object. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public DataResult<A> parse(JsonElement input) {
                return input.isJsonObject() ? decode(input.getAsJsonObject())
                        : DataResult.error(() -> "Not a JSON object: " + input);
            }

            public DataResult<JsonElement> encodeStart(A value) {
                return self.encode(value, new JsonObject()).map(o -> o);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
