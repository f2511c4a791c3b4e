// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource: only what the mod calls.
package net.minecraft.world.level.storage;

/** A path inside the world folder. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
