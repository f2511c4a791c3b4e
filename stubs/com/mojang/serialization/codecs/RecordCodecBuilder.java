// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder: only what the mod calls.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of a record of type {@code O} (or, once applied, the whole record), as a part of a map codec. */
@SuppressWarnings("unchecked")
public final class RecordCodecBuilder<O, F> {
    private final Function<JsonObject, DataResult<F>> decoder;
    private final BiFunction<O, JsonObject, DataResult<JsonObject>> encoder;

    private RecordCodecBuilder(Function<JsonObject, DataResult<F>> decoder, BiFunction<O, JsonObject, DataResult<JsonObject>> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    /** The field {@code codec}, read from a record by {@code getter}. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(codec::decode, (o, into) -> codec.encode(getter.apply(o), into));
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> b = builder.apply(new Instance<>());
        return new MapCodec<>() {
            public DataResult<O> decode(JsonObject input) {
                return b.decoder.apply(input);
            }

            public DataResult<JsonObject> encode(O value, JsonObject into) {
                return b.encoder.apply(value, into);
            }
        };
    }

    /** Decodes every field (the first error wins) and builds the result from their values. */
    private static <O, R> RecordCodecBuilder<O, R> combine(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], R> build) {
        return new RecordCodecBuilder<>(in -> {
            List<Object> values = new ArrayList<>();
            for (RecordCodecBuilder<O, ?> f : fields) {
                DataResult<?> r = f.decoder.apply(in);
                // Decoding stops at the first failing field and keeps only its message, whereas
                // DataFixerUpper's applicative combination goes on and joins the messages of every
                // failing field.
                if (r.isError()) return DataResult.error(() -> r.errorMessage().get());
                values.add(r.getOrThrow());
            }
            return DataResult.success(build.apply(values.toArray()));
        }, (o, into) -> {
            for (RecordCodecBuilder<O, ?> f : fields) {
                DataResult<JsonObject> r = f.encoder.apply(o, into);
                if (r.isError()) return r;
            }
            return DataResult.success(into);
        });
    }

    /** Groups the fields of a record of type {@code O}. */
    public static final class Instance<O> {
        /**
         * This stub can group only one to five fields; DataFixerUpper's Instance groups up to
         * sixteen.
         */
        public <A> P1<O, A> group(RecordCodecBuilder<O, A> a) {
            return new P1<>(List.of(a));
        }

        public <A, B> P2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
            return new P2<>(List.of(a, b));
        }

        public <A, B, C> P3<O, A, B, C> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
            return new P3<>(List.of(a, b, c));
        }

        public <A, B, C, D> P4<O, A, B, C, D> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                                                     RecordCodecBuilder<O, D> d) {
            return new P4<>(List.of(a, b, c, d));
        }

        public <A, B, C, D, E> P5<O, A, B, C, D, E> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                                                           RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
            return new P5<>(List.of(a, b, c, d, e));
        }
    }

    public static final class P1<O, A> {
        private final List<RecordCodecBuilder<O, ?>> fields;
        private P1(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }
        /**
         * The instance argument is ignored here; in DataFixerUpper it is the applicative that
         * combines the fields' results.
         */
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function<A, R> f) {
            return combine(fields, v -> f.apply((A) v[0]));
        }
    }

    public static final class P2<O, A, B> {
        private final List<RecordCodecBuilder<O, ?>> fields;
        private P2(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, BiFunction<A, B, R> f) {
            return combine(fields, v -> f.apply((A) v[0], (B) v[1]));
        }
    }

    public static final class P3<O, A, B, C> {
        private final List<RecordCodecBuilder<O, ?>> fields;
        private P3(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function3<A, B, C, R> f) {
            return combine(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2]));
        }
    }

    public static final class P4<O, A, B, C, D> {
        private final List<RecordCodecBuilder<O, ?>> fields;
        private P4(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function4<A, B, C, D, R> f) {
            return combine(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3]));
        }
    }

    public static final class P5<O, A, B, C, D, E> {
        private final List<RecordCodecBuilder<O, ?>> fields;
        private P5(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function5<A, B, C, D, E, R> f) {
            return combine(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4]));
        }
    }
}
