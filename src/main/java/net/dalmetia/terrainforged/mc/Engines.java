package net.dalmetia.terrainforged.mc;

import net.dalmetia.terrainforged.engine.worldgen.TerrainEngine;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.RandomState;

/** Resolves the {@link TerrainEngine} paired with a dimension. */
public final class Engines {

    private Engines() {}

    /** The pipeline driving terrain for the given level, or {@code null} if it isn't a TerrainForged world. */
    public static TerrainEngine of(ServerLevel level) {
        return of(level.getChunkSource().randomState());
    }

    /** The pipeline driving terrain for this noise setup, or {@code null} if it isn't a TerrainForged world. */
    public static TerrainEngine of(RandomState rs) {
        // Only the preliminary surface level channel is checked. The result is also null when the
        // function there is not yet bound to an engine.
        EngineDensityFunction edf = EngineDensityFunction.unwrap(rs.router().preliminarySurfaceLevel());
        return edf == null ? null : edf.engine();
    }
}
