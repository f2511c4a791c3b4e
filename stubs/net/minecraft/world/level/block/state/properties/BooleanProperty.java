// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

/** A block property that is false or true, held by its block as the values 0 and 1. */
public record BooleanProperty(IntegerProperty values) {
    public static BooleanProperty create(String name) {
        return new BooleanProperty(IntegerProperty.create(name, 0, 1));
    }
}
