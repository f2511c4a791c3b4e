package net.dalmetia.terrainforged.mc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.dalmetia.terrainforged.engine.config.TerrainSettings;
import net.dalmetia.terrainforged.engine.terrain.RtfTerrain;
import net.dalmetia.terrainforged.engine.worldgen.ColumnSample;
import net.dalmetia.terrainforged.engine.worldgen.TerrainEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Sets the world's spawn point to the place picked in the settings.
 *
 * <p>Runs when the server starts, once per world: a marker file in the world folder records
 * that the spawn has been placed.
 */
public final class SpawnPlacer {

    /** Written into the world folder after the first placement, so the spawn never moves on its own. */
    static final String MARKER = "terrainforged_spawn_placed.txt";

    /** How far the picked point may be slid to find dry land. Past this it lands wherever it lands. */
    static final int SEARCH_RADIUS = 128;

    /**
     * SEARCH_RADIUS is a multiple of this step, so the last ring lies exactly at the radius.
     */
    private static final int SEARCH_STEP = 8;

    private SpawnPlacer() {}

    public static void onServerStarted(MinecraftServer server) {
        try {
            // A runtime error leaves the vanilla spawn and writes no marker, so placement is tried
            // again on the next start.
            place(server);
        } catch (RuntimeException ex) {
            TerrainForgedMod.LOGGER.warn("Could not place the chosen spawn point; keeping the vanilla spawn", ex);
        }
    }

    private static void place(MinecraftServer server) {
        ServerLevel level = server.overworld();
        EngineDensityFunction f = GeneratorSettingsUtil.findEngineFunction(level.getChunkSource().getGenerator());
        // This is checked before the marker, so worlds without an engine function or without a
        // picked spawn never get a marker written.
        if (f == null || !f.settings().hasSpawn())
            return;

        Path marker = server.getWorldPath(LevelResource.ROOT).resolve(MARKER);
        if (Files.exists(marker))
            return; // already placed for this world

        TerrainEngine engine = Engines.of(level);
        TerrainSettings s = f.settings();
        // Without an engine the pick is used unchanged, with no dry-land search.
        int[] xz = engine != null
                ? findDryLand(engine, s.spawnX(), s.spawnZ(), s.seaLevel())
                : new int[] {s.spawnX(), s.spawnZ()};
        int x = xz[0], z = xz[1];

        // The shift by 4 rounds down, so negative coordinates map to the right chunk: x -1 is in
        // chunk -1.
        level.getChunk(x >> 4, z >> 4); // the heightmap is only valid once the chunk is generated
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

        server.setRespawnData(LevelData.RespawnData.of(level.dimension(), new BlockPos(x, y, z), 0f, 0f));
        TerrainForgedMod.LOGGER.info("World spawn set to the chosen point {}, {}, {} (picked {}, {})",
                x, y, z, s.spawnX(), s.spawnZ());

        try {
            Files.writeString(marker, "TerrainForged placed the world spawn at " + x + " " + y + " " + z
                    + ". Delete this file to place it again on the next start.\n", StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // Without the marker the spawn is placed again on the next start.
            TerrainForgedMod.LOGGER.warn("Could not write {}: {}", marker, ex.toString());
        }
    }

    /**
     * The nearest dry cell to the pick, ringing outwards in {@link #SEARCH_STEP} steps so the search
     * stays cheap. Dry means standing land: above the sea and off every kind of water. Falls back to
     * the pick unchanged, so an uninhabitable pick never leaves the world without a spawn.
     */
    static int[] findDryLand(TerrainEngine engine, int x, int z, int seaLevel) {
        if (isDry(engine.sample(x, z), seaLevel))
            return new int[] {x, z};

        // Rings lie at 8, 16, ... 128 blocks, and ring r has r cells on the 8-block grid. That
        // makes at most 1088 samples besides the centre.
        for (int r = SEARCH_STEP; r <= SEARCH_RADIUS; r += SEARCH_STEP) {
            int bestX = 0, bestZ = 0;
            long best = Long.MAX_VALUE;
            for (int dx = -r; dx <= r; dx += SEARCH_STEP)
                for (int dz = -r; dz <= r; dz += SEARCH_STEP) {
                    // Only the ring itself -- the square below is covered by the smaller rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r)
                        continue;
                    long d = (long) dx * dx + (long) dz * dz;
                    // Distance is checked before sampling, so cells no nearer than the best so far
                    // are never sampled. On a tie the first cell found stays.
                    if (d >= best || !isDry(engine.sample(x + dx, z + dz), seaLevel))
                        continue;
                    best = d;
                    bestX = x + dx;
                    bestZ = z + dz;
                }
            // Stop at the first ring that has anything, so the spawn is the land nearest the pick.
            if (best != Long.MAX_VALUE)
                return new int[] {bestX, bestZ};
        }
        return new int[] {x, z};
    }

    /** Land the player can stand on: the surface is above the sea and the column carries none of the water flags. */
    static boolean isDry(ColumnSample c, int seaLevel) {
        // With sea level 63, a surface must be at 64 or higher.
        return c.height >= seaLevel + 1
                && !c.is(RtfTerrain.RIVER)
                && !c.is(RtfTerrain.LAKE)
                && !c.is(RtfTerrain.OCEAN)
                && !c.is(RtfTerrain.WETLAND);
    }
}
