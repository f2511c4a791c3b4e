package net.dalmetia.terrainforged.mc;

import net.dalmetia.terrainforged.engine.worldgen.StreamCarver;
import net.dalmetia.terrainforged.engine.worldgen.StreamNetwork;
import net.dalmetia.terrainforged.engine.worldgen.TerrainEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.Fluids;

/**
 * Carves the engine's streams into each chunk as a placed feature. The {@link StreamCarver} plans
 * the chunk's columns; this feature turns shore columns of dirt/sand into gravel, clears the
 * channel, fills it with water, lays a bed, and schedules water ticks on sources and on stream
 * columns just outside the chunk.
 */
public final class StreamFeature extends Feature<NoneFeatureConfiguration> {

  public StreamFeature() {
    super(NoneFeatureConfiguration.CODEC);
  }

  private static final int UPDATE_CLIENTS = 2; // place but don't cascade neighbour updates

  @Override
  public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
    WorldGenLevel level = ctx.level();
    TerrainEngine engine = Engines.of(level.getLevel());
    if (engine == null || !engine.streams().enabled()) return false;
    // Round the origin down to the chunk's corner. The arithmetic shift floors negative values
    // too: x = -5 gives (-5 >> 4) << 4 = -16, and x = 37 gives 32.
    final int x0 = (ctx.origin().getX() >> 4) << 4;
    final int z0 = (ctx.origin().getZ() >> 4) << 4;
    // This runs before the plan is built, so the terrain probes below read the chunk after tidy
    // has changed it.
    StreamBanks.tidy(level, level.getChunk(x0 >> 4, z0 >> 4), engine, x0 >> 4, z0 >> 4, level.getSeaLevel());
    // This one mutable position is shared by the terrain probes and every loop below. A probe
    // leaves it wherever its scan stopped, so callers set it again before reading or writing.
    final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    final int minY = level.getMinY();
    final int maxY = level.getMaxY();
    StreamCarver.Terrain terrain = new StreamCarver.Terrain() {
      @Override public int surfaceTop(int x, int z) {
        // Start at the higher of the world-surface heightmap and the engine height + 8 (capped at
        // the world top), then walk down to the first non-air block.
        int start = Math.min(maxY, Math.max(
            level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1,
            (int) Math.floor(engine.sample(x, z).height) + 8));
        // Example: heightmap 70 gives 69, and engine height 64.3 gives 72. The scan starts at 72,
        // or at maxY if that is lower.
        pos.set(x, start, z);
        while (pos.getY() > minY && level.getBlockState(pos).isAir()) pos.move(0, -1, 0);
        return pos.getY();
      }

      // The first solid, dry block at or below the surface top — skipping water and any block
      // that doesn't block motion.
      @Override public int solidTop(int x, int z) {
        // surfaceTop moves pos, so it is reset to the returned height before this scan.
        int y = surfaceTop(x, z);
        pos.set(x, y, z);
        while (pos.getY() > minY) {
          BlockState s = level.getBlockState(pos);
          if (s.blocksMotion() && s.getFluidState().isEmpty()) break; // solid, dry, not fluid
          pos.move(0, -1, 0);
        }
        return pos.getY();
      }
    };
    StreamCarver.Plan plan = StreamCarver.plan(engine.streams(), x0, z0, 16, 16, terrain);
    // shore transitions need no carving, so they alone can make a chunk active
    if (!plan.any() && !anyShore(plan)) return false;

    // shore columns: a supported dirt/sand top becomes gravel, and a replaceable block above it
    // is cleared
    for (int dz = 0; dz < 16; dz++) {
      for (int dx = 0; dx < 16; dx++) {
        // The plan's arrays are row-major, 16 wide: index = dz * 16 + dx.
        if (!plan.shore[dz * 16 + dx]) continue;
        int x = x0 + dx;
        int z = z0 + dz;
        int y = terrain.solidTop(x, z);
        pos.set(x, y, z);
        BlockState top = level.getBlockState(pos);
        if (top.is(BlockTags.DIRT) || top.is(BlockTags.SAND)) {
          pos.set(x, y - 1, z);
          // Gravel falls, so an unsupported dirt or sand top stays as it is. The block above is
          // still cleared either way.
          boolean supported = level.getBlockState(pos).blocksMotion();
          pos.set(x, y, z);
          if (supported) level.setBlock(pos, Blocks.GRAVEL.defaultBlockState(), UPDATE_CLIENTS);
          pos.set(x, y + 1, z);
          if (level.getBlockState(pos).is(BlockTags.REPLACEABLE)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_CLIENTS);
          }
        }
      }
    }

    BlockState air = Blocks.AIR.defaultBlockState();
    BlockState water = Blocks.WATER.defaultBlockState();
    for (int dz = 0; dz < 16; dz++) {
      for (int dx = 0; dx < 16; dx++) {
        int i = dz * 16 + dx;
        int w = plan.water[i];
        if (w == StreamCarver.NONE) continue;
        int x = x0 + dx;
        int z = z0 + dz;
        boolean source = plan.source[i];
        // a source keeps its water-line block for water; other columns clear it too
        int airDown = source ? w + 1 : w;
        // clear the channel from the planned top down to the water line
        for (int y = plan.top[i]; y >= airDown; y--) {
          pos.set(x, y, z);
          if (!level.getBlockState(pos).isAir()) level.setBlock(pos, air, UPDATE_CLIENTS);
        }
        // Sources fill up to the water line; other columns fill only below it.
        if (source) {
          // The water loops stop above the bed, so the bed block is left for bed() to replace.
          for (int y = w; y > plan.bed[i]; y--) {
            pos.set(x, y, z);
            level.setBlock(pos, water, UPDATE_CLIENTS);
          }
        } else {
          for (int y = w - 1; y > plan.bed[i]; y--) {
            pos.set(x, y, z);
            level.setBlock(pos, water, UPDATE_CLIENTS);
          }
        }
        pos.set(x, plan.bed[i], z);
        // bed() reads the block as the carving left it.
        level.setBlock(pos, bed(level, pos), UPDATE_CLIENTS);
        // wake a source so its water starts flowing
        if (source) {
          pos.set(x, w, z);
          level.scheduleTick(pos, Fluids.WATER, 0);
        }
      }
    }

    // tick water in stream columns on the ring just outside this chunk, closing seams
    for (int d = -1; d <= 16; d++) {
      tickEdge(level, plan, pos, x0 + d, z0 - 1);
      tickEdge(level, plan, pos, x0 + d, z0 + 16);
      if (d >= 0 && d < 16) {
        tickEdge(level, plan, pos, x0 - 1, z0 + d);
        tickEdge(level, plan, pos, x0 + 16, z0 + d);
      }
    }
    // This is also reached when the plan only marked shore columns and carved nothing.
    return true;
  }

  private static boolean anyShore(StreamCarver.Plan plan) {
    for (boolean b : plan.shore) if (b) return true;
    return false;
  }

  /**
   * What to lay below water: the original bed block when it's supported, solid and not loose soil;
   * gravel for supported soil, sand, snow, clay or gravel; stone otherwise.
   */
  private static BlockState bed(WorldGenLevel level, BlockPos.MutableBlockPos pos) {
    BlockState current = level.getBlockState(pos);
    pos.move(0, -1, 0);
    boolean supported = level.getBlockState(pos).blocksMotion();
    pos.move(0, 1, 0);
    // Stone is laid when the block below can't hold it up, or when the bed position is air or
    // fluid.
    if (!supported || current.isAir() || !current.getFluidState().isEmpty()) {
      return Blocks.STONE.defaultBlockState(); // floating edge: never leave water in mid-air
    }
    if (current.is(BlockTags.DIRT) || current.is(BlockTags.SAND) || current.is(BlockTags.SNOW)
        || current.is(Blocks.CLAY) || current.is(Blocks.GRAVEL)) {
      return Blocks.GRAVEL.defaultBlockState(); // loose ground becomes a gravel bottom
    }
    return current; // keep the stone the carver exposed
  }

  private static void tickEdge(WorldGenLevel level, StreamCarver.Plan plan,
                               BlockPos.MutableBlockPos pos, int x, int z) {
    if (!plan.isStream(x, z)) return;
    int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
    // The search runs from two blocks above the surface down to two blocks below the deepest cut.
    // Only the first water block found is ticked.
    for (int y = top + 2; y >= top - StreamNetwork.MAX_CUT - 2; y--) {
      pos.set(x, y, z);
      if (level.getBlockState(pos).getFluidState().is(Fluids.WATER)) {
        level.scheduleTick(pos, Fluids.WATER, 0); // wake the existing column from both sides
        return;
      }
    }
  }
}
