// Stand-in for Minecraft's net.minecraft.world.level.levelgen.GenerationStep: only the steps the mod uses, in the game's order.
package net.minecraft.world.level.levelgen;

/** Generation steps. */
public final class GenerationStep {
    private GenerationStep() {}

    /** The steps at which placed features run, in order. */
    public enum Decoration {
        RAW_GENERATION,
        LAKES,
        TOP_LAYER_MODIFICATION
    }
}
