// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature (freeze_top_layer): snow only.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Lays a snow layer on each solid surface of the chunk where the biome is cold enough to snow; grass under it turns snowy. */
public class SnowAndFreezeFeature extends Feature<NoneFeatureConfiguration> {
    public SnowAndFreezeFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = ctx.origin().getX() + dx, z = ctx.origin().getZ() + dz;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // The game also requires low light and a spot where snow can stand; this stub
                // checks neither.
                if (!level.getBlockState(pos.set(x, y - 1, z)).blocksMotion() || !level.getBlockState(pos.set(x, y, z)).isAir()
                        || !level.getBiome(pos).value().coldEnoughToSnow(pos, level.getSeaLevel())) continue;
                placed |= level.setBlock(pos, Blocks.SNOW.defaultBlockState(), 2);
                BlockState below = level.getBlockState(pos.set(x, y - 1, z));
                if (below.hasProperty(SnowyDirtBlock.SNOWY)) level.setBlock(pos, below.setValue(SnowyDirtBlock.SNOWY, true), 2);
            }
        }
        // The game's feature returns true every time.
        return placed;
    }
}
