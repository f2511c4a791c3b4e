/*
 * Registers the mod's world generation pieces with Fabric at startup: a density function codec,
 * three features, and biome modifications that add each feature's placed form to overworld biomes.
 * Each placed-feature key is built from the same id as its feature, so each placed feature is
 * looked up under the name its feature was registered with. A listener is also hooked so that
 * spawn placement runs once the server has started.
 */
package net.dalmetia.terrainforged.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.dalmetia.terrainforged.mc.SpawnPlacer;
import net.dalmetia.terrainforged.mc.TerrainForgedMod;
import net.minecraft.core.Registry;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;

/** TerrainForged worldgen integration on Fabric. */
public final class TerrainForgedFabric implements ModInitializer {

    /**
     * Init runs before any registration so the shared layer has its config source first; the
     * lambda only asks the loader for the directory when it is called.
     */
    @Override
    public void onInitialize() {
        // Hand the shared layer the config directory
        TerrainForgedMod.init(() -> FabricLoader.getInstance().getConfigDir());

        // Registering the codec under the mod's id lets density function data that names this type
        // be decoded.
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, TerrainForgedMod.id(TerrainForgedMod.DENSITY_FUNCTION_ID),
                TerrainForgedMod.DENSITY_FUNCTION_CODEC);

        // Each feature's id here is reused below as the key of its placed feature.
        Registry.register(BuiltInRegistries.FEATURE, TerrainForgedMod.id(TerrainForgedMod.ERODE_ID), TerrainForgedMod.ERODE);
        Registry.register(BuiltInRegistries.FEATURE, TerrainForgedMod.id(TerrainForgedMod.DECORATE_SNOW_ID), TerrainForgedMod.DECORATE_SNOW);
        Registry.register(BuiltInRegistries.FEATURE, TerrainForgedMod.id(TerrainForgedMod.STREAMS_ID), TerrainForgedMod.STREAMS);

        // Attach the placed features to every overworld biome
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(),
                GenerationStep.Decoration.RAW_GENERATION, ResourceKey.create(Registries.PLACED_FEATURE, TerrainForgedMod.id(TerrainForgedMod.ERODE_ID)));
        // The step decides when each feature runs within a chunk's decoration: erosion at
        // RAW_GENERATION, snow at TOP_LAYER_MODIFICATION and streams at LAKES.
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(),
                GenerationStep.Decoration.TOP_LAYER_MODIFICATION, ResourceKey.create(Registries.PLACED_FEATURE, TerrainForgedMod.id(TerrainForgedMod.DECORATE_SNOW_ID)));
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(),
                GenerationStep.Decoration.LAKES, ResourceKey.create(Registries.PLACED_FEATURE, TerrainForgedMod.id(TerrainForgedMod.STREAMS_ID)));

        // Place the spawn once the server has started
        ServerLifecycleEvents.SERVER_STARTED.register(SpawnPlacer::onServerStarted);
    }
}
