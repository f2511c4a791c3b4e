// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: only what the mod and the generator call.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** The blocks of one 16 x 16 column of the world; positions are taken modulo 16 across. */
public class ChunkAccess {
    private final ChunkPos pos;
    private final int minY, height;
    private final BlockState[] blocks;
    private final Runnable onChange;

    public ChunkAccess(ChunkPos pos, int minY, int height, Runnable onChange) {
        this.pos = pos;
        this.minY = minY;
        this.height = height;
        this.onChange = onChange;
        this.blocks = new BlockState[16 * 16 * height];
        Arrays.fill(blocks, Blocks.AIR.defaultBlockState());
    }

    public ChunkPos getPos() { return pos; }

    public BlockState getBlockState(BlockPos p) {
        int y = p.getY() - minY;
        return y < 0 || y >= height ? Blocks.AIR.defaultBlockState() : blocks[index(p.getX(), y, p.getZ())];
    }

    /** Sets a block; returns the previous state, or null when it is out of range or unchanged. */
    public BlockState setBlockState(BlockPos p, BlockState state, int flags) {
        int y = p.getY() - minY;
        if (y < 0 || y >= height) return null;
        int i = index(p.getX(), y, p.getZ());
        BlockState old = blocks[i];
        if (old == state) return null;
        blocks[i] = state;
        onChange.run();
        return old;
    }

    /** The y of the highest block that the type counts, found by scanning down ({@code minY - 1} for none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = height - 1; y >= 0; y--)
            if (type.isOpaque().test(blocks[index(x, y, z)])) return minY + y;
        return minY - 1;
    }

    private static int index(int x, int y, int z) {
        return y << 8 | (z & 15) << 4 | x & 15;
    }
}
