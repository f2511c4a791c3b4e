// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPreset: only what the mod and the host call (the overworld).
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;

/** A world type offered on the create-world screen. */
public record WorldPreset(ChunkGenerator overworld) {
    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(overworld);
    }
}
