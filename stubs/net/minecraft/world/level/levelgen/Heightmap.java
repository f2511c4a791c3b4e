// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only what the mod calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/** Heightmaps: the highest block of a column that a type counts, found by scanning. */
public final class Heightmap {
    private Heightmap() {}

    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        MOTION_BLOCKING_NO_LEAVES(s -> s.blocksMotion() || !s.getFluidState().isEmpty());

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
