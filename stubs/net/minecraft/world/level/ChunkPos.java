// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: only what the generator calls.
package net.minecraft.world.level;

/** A chunk's column coordinates. */
public record ChunkPos(int x, int z) {
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
}
