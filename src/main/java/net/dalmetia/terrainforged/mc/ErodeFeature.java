package net.dalmetia.terrainforged.mc;

import net.dalmetia.terrainforged.engine.worldgen.ColumnSample;
import net.dalmetia.terrainforged.engine.worldgen.SurfaceDecorator;
import net.dalmetia.terrainforged.engine.worldgen.TerrainEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Decorates each chunk's surface from the engine's erosion data as a placed feature at raw
 * generation: the {@link SurfaceDecorator} picks exposed rock (stone), coarse ground (coarse dirt)
 * or scree (gravel) per column. Columns cold enough to carry snow are left to
 * {@link DecorateSnowFeature}.
 */
public final class ErodeFeature extends Feature<NoneFeatureConfiguration> {

  public ErodeFeature() {
    super(NoneFeatureConfiguration.CODEC);
  }

  private static final int UPDATE_CLIENTS = 2; // place but don't cascade neighbour updates

  @Override
  public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
    WorldGenLevel level = ctx.level();
    TerrainEngine engine = Engines.of(level.getLevel());
    if (engine == null || !engine.decorateErosion()) return false;
    SurfaceDecorator decorator = engine.surfaceDecorator();
    final int x0 = (ctx.origin().getX() >> 4) << 4;
    final int z0 = (ctx.origin().getZ() >> 4) << 4;
    final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    boolean changed = false;
    for (int dz = 0; dz < 16; dz++) {
      for (int dx = 0; dx < 16; dx++) {
        int x = x0 + dx;
        int z = z0 + dz;
        ColumnSample c = engine.sample(x, z);
        if (!decorator.applies(c)) continue;
        // the snow feature decides what lies under snow
        pos.set(x, level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z), z);
        if (level.getBiome(pos).value().coldEnoughToSnow(pos, level.getSeaLevel())) continue;
        pos.move(0, -1, 0);
        BlockState top = level.getBlockState(pos);
        if (!top.blocksMotion()) continue; // water, snow and the like stay
        BlockState to = switch (decorator.material(c, x, z)) {
          case ROCK -> Blocks.STONE.defaultBlockState();
          case GROUND -> Blocks.COARSE_DIRT.defaultBlockState();
          case KEEP -> decorator.scree(c, x, z) ? Blocks.GRAVEL.defaultBlockState() : top;
        };
        if (to != top) changed |= level.setBlock(pos, to, UPDATE_CLIENTS);
      }
    }
    return changed;
  }
}
