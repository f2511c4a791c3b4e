// Stand-in for Minecraft's net.minecraft.world.level.levelgen.DensityFunctions: only what the mod and the data loader call.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;

/** Density function kinds. */
public final class DensityFunctions {
    private DensityFunctions() {}

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    record Constant(double value) implements DensityFunction.SimpleFunction {
        /**
         * The game limits a constant's argument to between -1,000,000 and 1,000,000; this codec
         * accepts any double.
         */
        static final KeyDispatchDataCodec<Constant> CODEC = KeyDispatchDataCodec.of(Codec.DOUBLE.xmap(Constant::new, Constant::value).fieldOf("argument"));

        public double compute(FunctionContext ctx) { return value; }
        public double minValue() { return value; }
        public double maxValue() { return value; }
        public KeyDispatchDataCodec<Constant> codec() { return CODEC; }
    }

    /** A function kept by holder, as a registry reference in the data is. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        public double compute(FunctionContext ctx) { return function.value().compute(ctx); }
        public double minValue() { return function.value().minValue(); }
        public double maxValue() { return function.value().maxValue(); }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new HolderHolder(Holder.direct(function.value().mapAll(visitor))));
        }

        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            throw new UnsupportedOperationException("Calling .codec() on HolderHolder");
        }
    }
}
