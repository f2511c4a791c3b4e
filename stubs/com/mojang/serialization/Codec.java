// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec: only what the mod calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Decodes values from and encodes them to Gson JSON. */
public interface Codec<A> {

    Codec<Integer> INT = number(Number::intValue);
    Codec<Double> DOUBLE = number(Number::doubleValue);
    Codec<String> STRING = of(in -> in.isJsonPrimitive() && in.getAsJsonPrimitive().isString()
                    ? DataResult.success(in.getAsString()) : DataResult.error(() -> "Not a string: " + in),
            s -> DataResult.success(new JsonPrimitive(s)));

    /**
     * Unlike DataFixerUpper's Codec, whose parse and encodeStart take a DynamicOps naming the data
     * format, this stub reads and writes Gson JSON only, so every codec here is tied to that one
     * format.
     */
    DataResult<A> parse(JsonElement input);

    DataResult<JsonElement> encodeStart(A value);

    /** A JSON object whose keys are decoded by {@code keyCodec} from JSON strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return of(in -> {
            if (!in.isJsonObject()) return DataResult.error(() -> "Not a map: " + in);
            Map<K, V> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : in.getAsJsonObject().entrySet()) {
                DataResult<K> k = keyCodec.parse(new JsonPrimitive(e.getKey()));
                DataResult<V> v = valueCodec.parse(e.getValue());
                if (k.isError() || v.isError())
                    return DataResult.error(() -> e.getKey() + ": " + (k.isError() ? k : v).errorMessage().get());
                map.put(k.getOrThrow(), v.getOrThrow());
            }
            return DataResult.success(map);
        }, map -> {
            JsonObject out = new JsonObject();
            for (Map.Entry<K, V> e : map.entrySet()) {
                DataResult<JsonElement> k = keyCodec.encodeStart(e.getKey());
                DataResult<JsonElement> v = valueCodec.encodeStart(e.getValue());
                if (k.isError() || v.isError()) return k.isError() ? k : v;
                out.add(k.getOrThrow().getAsString(), v.getOrThrow());
            }
            return DataResult.success(out);
        });
    }

    /** Decodes to a value that may fail to convert. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return of(in -> parse(in).flatMap(a -> to.apply(a).map(s -> s)), s -> encodeStart(from.apply(s)));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(in -> parse(in).map(to), s -> encodeStart(from.apply(s)));
    }

    /** This codec as the field {@code name} of a JSON object. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public DataResult<A> decode(JsonObject input) {
                JsonElement e = input.get(name);
                if (e == null) return DataResult.error(() -> "No key " + name + " in " + input);
                DataResult<A> r = self.parse(e);
                return r.isError() ? DataResult.error(() -> name + ": " + r.errorMessage().get()) : r;
            }

            public DataResult<JsonObject> encode(A value, JsonObject into) {
                return self.encodeStart(value).map(e -> {
                    into.add(name, e);
                    return into;
                });
            }
        };
    }

    default Codec<List<A>> listOf() {
        return of(in -> {
            if (!in.isJsonArray()) return DataResult.error(() -> "Not a list: " + in);
            List<A> list = new ArrayList<>();
            for (JsonElement e : in.getAsJsonArray()) {
                DataResult<A> r = parse(e);
                if (r.isError()) return DataResult.error(() -> r.errorMessage().get());
                list.add(r.getOrThrow());
            }
            return DataResult.success(list);
        }, list -> {
            JsonArray out = new JsonArray();
            for (A a : list) {
                DataResult<JsonElement> r = encodeStart(a);
                if (r.isError()) return r;
                out.add(r.getOrThrow());
            }
            return DataResult.success(out);
        });
    }

    /** Decodes anything to {@code value}, encodes to an empty object. */
    static <A> Codec<A> unit(A value) {
        return of(in -> DataResult.success(value), a -> DataResult.success(new JsonObject()));
    }

    private static <A> Codec<A> of(Function<JsonElement, DataResult<A>> decoder, Function<A, DataResult<? extends JsonElement>> encoder) {
        return new Codec<>() {
            public DataResult<A> parse(JsonElement input) {
                return decoder.apply(input);
            }

            public DataResult<JsonElement> encodeStart(A value) {
                return encoder.apply(value).map(e -> e);
            }
        };
    }

    private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
        return of(in -> in.isJsonPrimitive() && in.getAsJsonPrimitive().isNumber()
                        ? DataResult.success(convert.apply(in.getAsNumber())) : DataResult.error(() -> "Not a number: " + in),
                n -> DataResult.success(new JsonPrimitive(n)));
    }
}
