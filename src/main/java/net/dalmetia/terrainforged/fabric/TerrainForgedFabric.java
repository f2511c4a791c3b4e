package net.dalmetia.terrainforged.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.dalmetia.terrainforged.mc.SpawnPlacer;
import net.dalmetia.terrainforged.mc.TerrainForgedMod;
import net.minecraft.class_2378;
import net.minecraft.class_2893;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** TerrainForged worldgen integration on Fabric. */
public final class TerrainForgedFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Hand the shared layer the config directory
        TerrainForgedMod.init(() -> FabricLoader.getInstance().getConfigDir());

        class_2378.method_10230(class_7923.field_41160, TerrainForgedMod.id("engine"),
                TerrainForgedMod.DENSITY_FUNCTION_CODEC);

        class_2378.method_10230(class_7923.field_41144, TerrainForgedMod.id("erode"), TerrainForgedMod.ERODE);
        class_2378.method_10230(class_7923.field_41144, TerrainForgedMod.id("decorate_snow"), TerrainForgedMod.DECORATE_SNOW);
        class_2378.method_10230(class_7923.field_41144, TerrainForgedMod.id("streams"), TerrainForgedMod.STREAMS);

        // Attach the placed features to every overworld biome
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(),
                class_2893.class_2895.field_13174, class_5321.method_29179(class_7924.field_41245, TerrainForgedMod.id("erode")));
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(),
                class_2893.class_2895.field_13179, class_5321.method_29179(class_7924.field_41245, TerrainForgedMod.id("decorate_snow")));
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(),
                class_2893.class_2895.field_25186, class_5321.method_29179(class_7924.field_41245, TerrainForgedMod.id("streams")));

        // Place the spawn once the server has started
        ServerLifecycleEvents.SERVER_STARTED.register(SpawnPlacer::onServerStarted);
    }
}
