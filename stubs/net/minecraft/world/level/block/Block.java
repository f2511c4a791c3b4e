// Stand-in for Minecraft's net.minecraft.world.level.block.Block: only what the mod, the host and the generator call.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;

/** A kind of block: solid or not, the fluid it holds, its tags, and one state per value of its property (if any). */
public class Block {
    private final boolean solid;
    private final Fluid fluid;
    private final Set<TagKey<Block>> tags;
    private final IntegerProperty property;
    private final BlockState[] states;

    public Block(boolean solid, Fluid fluid, IntegerProperty property, Set<TagKey<Block>> tags) {
        this.solid = solid;
        this.fluid = fluid;
        this.tags = tags;
        this.property = property;
        this.states = new BlockState[property == null ? 1 : property.max() - property.min() + 1];
        for (int i = 0; i < states.length; i++)
            states[i] = new BlockState(this, property == null ? 0 : property.min() + i);
    }

    public BlockState defaultBlockState() {
        return states[0];
    }

    /** The state with {@code property} at {@code value}. */
    public BlockState state(IntegerProperty property, int value) {
        if (property != this.property || value < property.min() || value > property.max())
            throw new IllegalArgumentException(property + "=" + value + " is not a state of " + this);
        return states[value - property.min()];
    }

    public boolean has(IntegerProperty property) { return property == this.property; }
    public boolean solid() { return solid; }
    public Fluid fluid() { return fluid; }
    public boolean is(TagKey<Block> tag) { return tags.contains(tag); }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
