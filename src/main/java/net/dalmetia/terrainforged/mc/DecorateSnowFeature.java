package net.dalmetia.terrainforged.mc;

import net.dalmetia.terrainforged.engine.worldgen.ColumnSample;
import net.dalmetia.terrainforged.engine.worldgen.SurfaceDecorator;
import net.dalmetia.terrainforged.engine.worldgen.TerrainEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Shapes the snow the game lays on cold surfaces, as a placed feature at top layer modification:
 * where the {@link SurfaceDecorator} says snow erodes, it is removed, steep faces show rock and other
 * ground its snowless state; elsewhere (with smooth snow on) the layer count follows the terrain
 * height's fraction.
 */
public final class DecorateSnowFeature extends Feature<NoneFeatureConfiguration> {

  public DecorateSnowFeature() {
    super(NoneFeatureConfiguration.CODEC);
  }

  private static final int UPDATE_CLIENTS = 2; // place but don't cascade neighbour updates

  @Override
  public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
    WorldGenLevel level = ctx.level();
    TerrainEngine engine = Engines.of(level.getLevel());
    // No engine for this level, or snow decoration turned off: nothing is placed and false is
    // returned.
    if (engine == null || !engine.decorateSnow()) return false;
    SurfaceDecorator decorator = engine.surfaceDecorator();
    // Round the origin down to its chunk corner so the loop covers exactly that chunk's 16×16
    // columns; the arithmetic shift also rounds negatives down, e.g. -5 becomes -16, not 0.
    final int x0 = (ctx.origin().getX() >> 4) << 4;
    final int z0 = (ctx.origin().getZ() >> 4) << 4;
    final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    boolean changed = false;
    for (int dz = 0; dz < 16; dz++) {
      for (int dx = 0; dx < 16; dx++) {
        int x = x0 + dx;
        int z = z0 + dz;
        // WORLD_SURFACE_WG gives the first free block above the top, so one below it is the top
        // block, where a snow layer would sit.
        pos.set(x, level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1, z);
        BlockState snow = level.getBlockState(pos);
        // Only columns already topped with snow are touched; the game's own snow pass has placed
        // it before this step.
        if (!snow.is(Blocks.SNOW)) continue;
        ColumnSample c = engine.sample(x, z);
        if (decorator.snowErodes(c, x, z)) {
          changed |= level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_CLIENTS);
          // Step down to the block the snow rested on, so the ground can lose its snowy look.
          pos.move(0, -1, 0);
          if (decorator.snowyMaterial(c, x, z) == SurfaceDecorator.Material.ROCK) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), UPDATE_CLIENTS);
          } else if (level.getBlockState(pos).hasProperty(SnowyDirtBlock.SNOWY)) {
            level.setBlock(pos, level.getBlockState(pos).setValue(SnowyDirtBlock.SNOWY, false), UPDATE_CLIENTS);
          }
        } else if (engine.smoothSnow()) {
          int layers = decorator.snowLayers(c);
          // A snow layer block holds 1 to 8 layers, so a count of zero or less leaves the block
          // unchanged.
          if (layers > 0) {
            changed |= level.setBlock(pos, snow.setValue(SnowLayerBlock.LAYERS, layers), UPDATE_CLIENTS);
          }
        }
      }
    }
    return changed;
  }
}
