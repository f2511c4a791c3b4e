// Stand-in for Minecraft's net.minecraft.world.level.levelgen.DensityFunction: only what the mod and the generator call.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** A value at each block position, as used by the noise router. */
public interface DensityFunction {
    double compute(FunctionContext ctx);

    /** This function with {@code visitor} applied to it and to every function and noise inside it. */
    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    /** A function with no functions inside it. */
    interface SimpleFunction extends DensityFunction {
        @Override
        default DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }
    }

    interface FunctionContext {
        int blockX();
        int blockY();
        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {}

    interface Visitor {
        DensityFunction apply(DensityFunction function);

        default NoiseHolder visitNoise(NoiseHolder noise) {
            return noise;
        }
    }

    /** A noise by its key; {@code noise} is null until a {@link RandomState} wires it. */
    record NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData, NormalNoise noise) {
        public static final Codec<NoiseHolder> CODEC = Codec.STRING.xmap(
                id -> new NoiseHolder(Holder.Reference.createStandAlone(ResourceKey.create(Registries.NOISE, Identifier.parse(id))), null),
                holder -> holder.noiseData().unwrapKey().orElseThrow().identifier().toString());
    }
}
