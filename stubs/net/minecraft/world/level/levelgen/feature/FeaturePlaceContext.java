// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.FeaturePlaceContext: only what the mod calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;

/** Where a feature is placed: the level, the origin (the chunk's lowest corner) and the config. */
public record FeaturePlaceContext<FC>(WorldGenLevel level, BlockPos origin, FC config) {}
