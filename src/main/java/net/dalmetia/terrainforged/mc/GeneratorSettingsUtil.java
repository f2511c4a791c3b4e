package net.dalmetia.terrainforged.mc;

import net.dalmetia.terrainforged.engine.config.TerrainSettings;
import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;

/**
 * Helper for working with the noise-router structure of {@link NoiseGeneratorSettings}.
 * The TerrainForged functions are embedded in the channels of the noise router; their
 * settings are changed by replacing the channel functions on the router.
 */
public final class GeneratorSettingsUtil {

    private GeneratorSettingsUtil() {}

    /** Returns the {@link EngineDensityFunction} embedded in the given generator, or {@code null} if none. */
    public static EngineDensityFunction findEngineFunction(ChunkGenerator generator) {
        if (!(generator instanceof NoiseBasedChunkGenerator noiseGen))
            return null;

        // A one-element array lets the lambda store the result.
        EngineDensityFunction[] found = new EngineDensityFunction[1];
        // The visitor returns every function unchanged and keeps the first engine function it
        // meets. The mapped router is discarded.
        noiseGen.generatorSettings().value().noiseRouter().mapAll(f -> {
            if (found[0] == null && f instanceof EngineDensityFunction e)
                found[0] = e;
            return f;
        });
        return found[0];
    }

    /**
     * Returns a copy of {@code generator} whose embedded {@link EngineDensityFunction} has
     * been re-paired with the given settings (re-fit to the world's {@code minY}/{@code maxY}).
     * Returns {@code null} if the generator is not TerrainForged-backed.
     */
    public static ChunkGenerator withSettings(ChunkGenerator generator, TerrainSettings settings) {
        EngineDensityFunction current = findEngineFunction(generator);
        if (!(generator instanceof NoiseBasedChunkGenerator noiseGen) || current == null)
            return null;

        // The generator's sea level is taken from the fitted settings, so it matches what the
        // engine function uses.
        final int seaLevel = settings.fitToWorld(current.minY(), current.maxY()).seaLevel();
        NoiseGeneratorSettings old = noiseGen.generatorSettings().value();

        // Every engine function in the router is replaced. Each is refit to its own height range
        // and left without an engine.
        DensityFunction.Visitor swap = f -> f instanceof EngineDensityFunction e
                ? e.withSettings(settings)
                : f;

        NoiseRouter router = old.noiseRouter().mapAll(swap);

        NoiseGeneratorSettings updated = new NoiseGeneratorSettings(
                old.noiseSettings(), old.defaultBlock(), old.defaultFluid(),
                router,
                old.surfaceRule(), old.spawnTarget(),
                seaLevel, old.disableMobGeneration(),
                old.aquifersEnabled(), old.oreVeinsEnabled(),
                old.useLegacyRandomSource()
        );

        // The new settings are held directly rather than registered, and the biome source is
        // reused.
        return new NoiseBasedChunkGenerator(noiseGen.getBiomeSource(), Holder.direct(updated));
    }
}
