// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldDimensions: only what the mod and the host call (the overworld).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The dimensions of a world being created. */
public record WorldDimensions(ChunkGenerator overworld) {
    /**
     * Ignores access; Minecraft uses it to look up the overworld dimension type.
     */
    public WorldDimensions replaceOverworldGenerator(RegistryAccess access, ChunkGenerator generator) {
        return new WorldDimensions(generator);
    }
}
