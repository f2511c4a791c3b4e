// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldCreationContext: only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.BiFunction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/** The settings of the world being created. */
public record WorldCreationContext(WorldOptions options, WorldDimensions selectedDimensions,
        RegistryAccess worldgenLoadContext) {

    /**
     * The game's context also carries data-pack and registry state; this one keeps only the
     * options, dimensions and worldgen load context.
     */
    public WorldCreationContext withDimensions(DimensionsUpdater updater) {
        return new WorldCreationContext(options, updater.apply(worldgenLoadContext, selectedDimensions), worldgenLoadContext);
    }

    public interface DimensionsUpdater extends BiFunction<RegistryAccess, WorldDimensions, WorldDimensions> {
    }
}
