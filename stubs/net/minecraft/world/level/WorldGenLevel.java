// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel: only what the mod's features call.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;

/** The world as a feature sees it while a chunk is decorated. */
public interface WorldGenLevel {
    ServerLevel getLevel();

    int getMinY();

    /** The highest block y (inclusive). */
    int getMaxY();

    int getSeaLevel();

    /** The y just above the highest block that the heightmap type counts. */
    int getHeight(Heightmap.Types type, int x, int z);

    BlockState getBlockState(BlockPos pos);

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    void scheduleTick(BlockPos pos, Fluid fluid, int delay);

    Holder<Biome> getBiome(BlockPos pos);

    ChunkAccess getChunk(int chunkX, int chunkZ);
}
