// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: only what the mod and the host call.
package net.minecraft.world.level.levelgen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** A world's noise router wired for its seed: every noise made from the world seed and the noise's key. */
public final class RandomState {
    private final long seed;
    private final HolderGetter<NormalNoise.NoiseParameters> noises;
    private final Map<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise> made = new ConcurrentHashMap<>();
    private final NoiseRouter router;

    private RandomState(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        this.seed = seed;
        this.noises = noises;
        this.router = settings.noiseRouter().mapAll(new DensityFunction.Visitor() {
            public DensityFunction apply(DensityFunction function) {
                return function;
            }

            public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder holder) {
                return new DensityFunction.NoiseHolder(holder.noiseData(),
                        getOrCreateNoise(holder.noiseData().unwrapKey().orElseThrow()));
            }
        });
    }

    public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        return new RandomState(settings, noises, seed);
    }

    /** The noise for {@code key}: the same for the same world seed and key. */
    public NormalNoise getOrCreateNoise(ResourceKey<NormalNoise.NoiseParameters> key) {
        return made.computeIfAbsent(key, k -> NormalNoise.create(
                seed ^ k.identifier().toString().hashCode() * 0x9E3779B97F4A7C15L, noises.getOrThrow(k).value()));
    }

    public NoiseRouter router() {
        return router;
    }
}
