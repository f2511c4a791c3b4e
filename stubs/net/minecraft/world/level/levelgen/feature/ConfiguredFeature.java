// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.ConfiguredFeature: only what the data loader and the generator call.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;

/** A feature with its config. */
public record ConfiguredFeature<FC, F extends Feature<FC>>(F feature, FC config) {
    public boolean place(WorldGenLevel level, BlockPos origin) {
        return feature.place(new FeaturePlaceContext<>(level, origin, config));
    }
}
