// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only what the mod and the generator call.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;

/** A block with the value of its property; one instance per state, made by the block. */
public final class BlockState {
    private final Block block;
    private final int value;

    public BlockState(Block block, int value) {
        this.block = block;
        this.value = value;
    }

    public Block getBlock() { return block; }
    public boolean is(Block block) { return this.block == block; }
    public boolean is(TagKey<Block> tag) { return block.is(tag); }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean blocksMotion() { return block.solid(); }
    public FluidState getFluidState() { return block.fluid().defaultFluidState(); }

    public Integer getValue(IntegerProperty property) {
        block.state(property, value); // throws when the block has no such property
        return value;
    }

    public BlockState setValue(IntegerProperty property, Integer value) {
        return block.state(property, value);
    }

    public boolean hasProperty(BooleanProperty property) { return block.has(property.values()); }
    public Boolean getValue(BooleanProperty property) { return getValue(property.values()) == 1; }
    public BlockState setValue(BooleanProperty property, Boolean value) { return setValue(property.values(), value ? 1 : 0); }

    @Override
    public String toString() {
        // Shows only the raw value, and nothing at 0; Minecraft shows every property as
        // name=value, false too.
        return block + (value == 0 ? "" : "[" + value + "]");
    }
}
