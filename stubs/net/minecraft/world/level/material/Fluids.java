// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: only what the mod calls.
package net.minecraft.world.level.material;

/** The fluids. */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid();

    private Fluids() {}
}
