// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.IntegerProperty: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

/** A block property with the values {@code min..max}. */
public record IntegerProperty(String name, int min, int max) {
    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }
}
