// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: terrain from the final density, a plain surface.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Chunks from a noise router. */
public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    /** The default block where the final density is positive, else the default fluid below sea level. */
    public void fillFromNoise(ChunkAccess chunk, RandomState state) {
        NoiseGeneratorSettings s = settings.value();
        DensityFunction density = state.router().finalDensity();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = s.noiseSettings().minY(), top = minY + s.noiseSettings().height();
        for (int x = chunk.getPos().getMinBlockX(), dx = 0; dx < 16; dx++) {
            for (int z = chunk.getPos().getMinBlockZ(), dz = 0; dz < 16; dz++) {
                for (int y = minY; y < top; y++) {
                    // Density is sampled at every block, and every non-solid spot below sea level
                    // gets the default fluid, with no aquifers as in the game.
                    BlockState b = density.compute(new DensityFunction.SinglePointContext(x + dx, y, z + dz)) > 0 ? s.defaultBlock()
                            : y < s.seaLevel() ? s.defaultFluid() : null;
                    if (b != null) chunk.setBlockState(pos.set(x + dx, y, z + dz), b, 0);
                }
            }
        }
    }

    /** The biome's top block on the ground (its under-block below water), then three blocks of its under-block. */
    public void buildSurface(ChunkAccess chunk, WorldGenLevel level) {
        BlockState ground = settings.value().defaultBlock();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunk.getPos().getMinBlockX() + dx, z = chunk.getPos().getMinBlockZ() + dz;
                int y = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, dx, dz);
                Biome biome = level.getBiome(pos.set(x, y, z)).value();
                boolean wet = !chunk.getBlockState(pos.set(x, y + 1, z)).getFluidState().isEmpty();
                // Instead of the game's surface rules, up to four default blocks from the top down
                // are replaced.
                for (int d = 0; d < 4 && chunk.getBlockState(pos.set(x, y - d, z)) == ground; d++)
                    chunk.setBlockState(pos, d == 0 && !wet ? biome.topMaterial() : biome.underMaterial(), 0);
            }
        }
    }
}
