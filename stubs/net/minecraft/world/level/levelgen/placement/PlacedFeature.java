// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature: without placement modifiers (once per chunk).
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** A configured feature placed once per chunk, at the chunk's origin. */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature) {
    public boolean place(WorldGenLevel level, BlockPos origin) {
        return feature.value().place(level, origin);
    }
}
