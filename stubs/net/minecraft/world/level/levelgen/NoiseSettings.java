// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseSettings: only what the generator uses.
package net.minecraft.world.level.levelgen;

/** The height range that is generated. */
public record NoiseSettings(int minY, int height) {}
