// Stand-in for Fabric API's net.fabricmc.fabric.api.biome.v1.BiomeModifications: only feature additions.
package net.fabricmc.fabric.api.biome.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Records the features added to biomes; the overworld's go into every registry access loaded afterwards. */
public final class BiomeModifications {
    public static final List<Addition> ADDITIONS = new ArrayList<>();

    private BiomeModifications() {}

    public record Addition(GenerationStep.Decoration step, ResourceKey<PlacedFeature> feature) {}

    public static void addFeature(Predicate<ResourceKey<Level>> selector, GenerationStep.Decoration step,
            ResourceKey<PlacedFeature> feature) {
        ADDITIONS.add(new Addition(step, feature));
        if (selector.test(Level.OVERWORLD)) // the only dimension with biomes here
            RegistryAccess.addFeature(step, feature);
    }
}
