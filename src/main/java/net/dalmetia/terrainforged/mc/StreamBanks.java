package net.dalmetia.terrainforged.mc;

import net.dalmetia.terrainforged.engine.worldgen.StreamNetwork;
import net.dalmetia.terrainforged.engine.worldgen.TerrainEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Cleans the ground next to a stream channel: sand and sandstone on top get grass over it,
 * with the sand and sandstone directly below turned to dirt. Beaches, badlands and very hot
 * biomes keep their sand.
 */
final class StreamBanks {

    /** How far from stream water the ground is tidied. */
    static final int RADIUS = 6;

    private StreamBanks() {}

    /**
     * Tidies one chunk. The water levels are queried on a grid padded by {@link #RADIUS}
     * on every side, so the ring around each column stays inside the grid.
     */
    static void tidy(WorldGenLevel level, ChunkAccess chunk, TerrainEngine engine,
                     int chunkX, int chunkZ, int seaLevel) {
        StreamNetwork streams = engine.streams();
        if (!streams.enabled()) return;

        final int minX = chunkX << 4, minZ = chunkZ << 4;
        final int x0 = minX - RADIUS, z0 = minZ - RADIUS;
        // With RADIUS 6, n is 28: the 16-block chunk plus 6 on each side.
        final int n = 16 + RADIUS + RADIUS;

        // The grid is row-major by z, so the level for cell (gx, gz) is at gz * n + gx, as
        // nearStream reads it.
        final int[] lv = streams.waterLevels(x0, z0, n, n, null);
        boolean any = false;
        // The per-column scan is skipped when no stream water lies anywhere in the padded grid.
        for (int v : lv) if (v != StreamNetwork.NONE) { any = true; break; }
        if (!any) return;

        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                // The offset by RADIUS turns chunk coordinates into grid coordinates, so the ring
                // of ±6 around any column stays within indices 0 to 27.
                if (!nearStream(lv, n, lx + RADIUS, lz + RADIUS)) continue;

                final int x = minX + lx, z = minZ + lz;
                final int surface = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, lx, lz);
                // Ground at or just above sea level is left alone.
                if (surface <= seaLevel + 1) continue;

                m.set(x, surface, z);
                BlockState ground = chunk.getBlockState(m);
                boolean sandy = ground.is(Blocks.SAND) || ground.is(Blocks.SANDSTONE);
                if (!sandy) continue; // only sand and sandstone are changed

                // Ground under fluid keeps its sand.
                m.set(x, surface + 1, z);
                if (!chunk.getBlockState(m).getFluidState().isEmpty()) continue;

                // Beaches, badlands and very hot biomes keep their sand.
                Holder<Biome> biome = level.getBiome(m);
                if (biome.is(BiomeTags.IS_BEACH) || biome.is(BiomeTags.IS_BADLANDS)) continue;
                if (biome.value().getBaseTemperature() >= 1.9f) continue;

                m.set(x, surface, z);
                chunk.setBlockState(m, Blocks.GRASS_BLOCK.defaultBlockState(), 0);
                // Up to four blocks of sand or sandstone below the grass become dirt.
                for (int d = 1; d <= 4; d++) {
                    m.set(x, surface - d, z);
                    BlockState sub = chunk.getBlockState(m);
                    // The loop stops at the first other block, so sand further down stays.
                    if (!sub.is(Blocks.SAND) && !sub.is(Blocks.SANDSTONE)) break;
                    chunk.setBlockState(m, Blocks.DIRT.defaultBlockState(), 0);
                }
            }
        }
    }

    private static boolean nearStream(int[] lv, int n, int mx, int mz) {
        for (int dz = -RADIUS; dz <= RADIUS; dz++)
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                // The area is a disc, not a square: (6, 0) counts, but (5, 4) does not, since 41 >
                // 36.
                if (dx * dx + dz * dz > RADIUS * RADIUS) continue;
                if (lv[(mz + dz) * n + mx + dx] != StreamNetwork.NONE) return true;
            }
        return false;
    }
}
