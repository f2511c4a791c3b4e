// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only what the mod calls.
package net.minecraft.world.level.material;

/** A fluid with its one state. */
public class Fluid {
    private final FluidState state = new FluidState(this);

    public FluidState defaultFluidState() {
        return state;
    }
}
