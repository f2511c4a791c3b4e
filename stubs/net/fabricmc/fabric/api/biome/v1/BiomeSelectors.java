// Stand-in for Fabric API's net.fabricmc.fabric.api.biome.v1.BiomeSelectors: only the overworld selector.
package net.fabricmc.fabric.api.biome.v1;

import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Selectors of biomes, here by the dimension they generate in. */
public final class BiomeSelectors {
    private BiomeSelectors() {}

    public static Predicate<ResourceKey<Level>> foundInOverworld() {
        // Compares a dimension key only, while Fabric API's selector tests a biome selection
        // context instead.
        return Level.OVERWORLD::equals;
    }
}
