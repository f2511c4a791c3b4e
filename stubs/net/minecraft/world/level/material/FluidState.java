// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only what the mod calls.
package net.minecraft.world.level.material;

/** The fluid in a block. */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean is(Fluid fluid) { return type == fluid; }
}
