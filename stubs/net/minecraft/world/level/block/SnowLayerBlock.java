// Stand-in for Minecraft's net.minecraft.world.level.block.SnowLayerBlock: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluids;

/** Snow, one to eight layers high. */
public class SnowLayerBlock extends Block {
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);

    public SnowLayerBlock() {
        super(false, Fluids.EMPTY, LAYERS, Set.of(BlockTags.SNOW, BlockTags.REPLACEABLE));
    }
}
