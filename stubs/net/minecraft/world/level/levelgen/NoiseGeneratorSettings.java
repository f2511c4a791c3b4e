// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings: only what the mod and the generator call.
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A noise generator's settings; the surface rule and spawn target are kept as read, this generator does not use them. */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
                                     NoiseRouter noiseRouter, JsonElement surfaceRule, JsonElement spawnTarget,
                                     int seaLevel, boolean disableMobGeneration, boolean aquifersEnabled,
                                     boolean oreVeinsEnabled, boolean useLegacyRandomSource) {
    /** Settings with nothing in them. */
    public static NoiseGeneratorSettings dummy() {
        DensityFunction zero = DensityFunctions.constant(0);
        return new NoiseGeneratorSettings(new NoiseSettings(0, 0), Blocks.STONE.defaultBlockState(), Blocks.AIR.defaultBlockState(),
                new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero), JsonNull.INSTANCE, new JsonArray(),
                63, true, false, false, false);
    }
}
