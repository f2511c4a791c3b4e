// Stand-in for Minecraft's net.minecraft.world.level.block.SnowyDirtBlock: only what the mod and the generator call.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluids;

/** Grass and the like: solid dirt that shows snow while snow lies on it. */
public class SnowyDirtBlock extends Block {
    public static final BooleanProperty SNOWY = BooleanProperty.create("snowy");

    public SnowyDirtBlock() {
        super(true, Fluids.EMPTY, SNOWY.values(), Set.of(BlockTags.DIRT));
    }
}
