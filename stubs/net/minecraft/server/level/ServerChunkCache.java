// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/** A level's generator and its noise wired for the world seed. */
public final class ServerChunkCache {
    private final ChunkGenerator generator;
    private final RandomState randomState;

    ServerChunkCache(ChunkGenerator generator, RandomState randomState) {
        this.generator = generator;
        this.randomState = randomState;
    }

    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
}
