/*
 * Runs the Fabric entry point the way the loader does, then checks what it left behind. The engine
 * density function type and three features must be registered under the mod's ids. Each placed
 * feature must be added to biomes at its generation step. Both profile config files must exist in
 * the game directory, and a server-started listener must place a spawn. The test first clears the
 * registry entries and points the loader at a temporary folder, so every passing check can only
 * come from onInitialize. The spawn check builds a standard-preset world whose settings carry a
 * spawn, then fires the started event.
 */
package net.dalmetia.terrainforged.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.dalmetia.terrainforged.mc.GeneratorSettingsUtil;
import net.dalmetia.terrainforged.mc.TerrainForgedMod;
import net.dalmetia.terrainforged.mc.client.TerrainForgedPresetEditor;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications.Addition;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep.Decoration;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Fabric start as the loader runs it. */
class TerrainForgedFabricTest {
    /**
     * Feature names, in the order their registered values are compared to ERODE, DECORATE_SNOW and
     * STREAMS.
     */
    private static final List<String> FEATURES = List.of("erode", "decorate_snow", "streams");

    /**
     * A fresh folder for each test; the config files and the world folder are created under it.
     */
    @TempDir
    Path game;

    @Test
    void startRegistersAddsToBiomesWritesConfigAndHooksSpawn() {
        // Unbind what an earlier test may have registered: the start must register it again.
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, TerrainForgedMod.id("engine"), null);
        // Binding each id to null clears what a previous test left. The later lookups can then
        // only pass if onInitialize registers the features again.
        for (String f : FEATURES)
            Registry.register(BuiltInRegistries.FEATURE, TerrainForgedMod.id(f), null);
        // This must run before onInitialize, so the config files are written into the temporary
        // folder.
        FabricLoader.getInstance().setGameDir(game);

        new TerrainForgedFabric().onInitialize();

        // assertSame requires the exact codec instance, not just an equal one.
        assertSame(TerrainForgedMod.DENSITY_FUNCTION_CODEC, BuiltInRegistries.DENSITY_FUNCTION_TYPE.getValue(TerrainForgedMod.id("engine")));
        assertEquals(List.of(TerrainForgedMod.ERODE, TerrainForgedMod.DECORATE_SNOW, TerrainForgedMod.STREAMS),
                FEATURES.stream().map(f -> BuiltInRegistries.FEATURE.getValue(TerrainForgedMod.id(f))).toList());
        // The additions must match in this order: erode at raw generation, snow decoration at top
        // layer modification, streams at lakes.
        assertEquals(List.of(new Addition(Decoration.RAW_GENERATION, placed("erode")),
                new Addition(Decoration.TOP_LAYER_MODIFICATION, placed("decorate_snow")),
                new Addition(Decoration.LAKES, placed("streams"))), BiomeModifications.ADDITIONS);
        assertTrue(Files.exists(game.resolve("config/terrainforged.json")));
        assertTrue(Files.exists(game.resolve("config/terrainforged-tall.json")));

        // A world whose settings carry a spawn: the server start places it.
        RegistryAccess access = RegistryAccess.load();
        ChunkGenerator g = access.lookupOrThrow(Registries.WORLD_PRESET).getOrThrow(TerrainForgedPresetEditor.STANDARD)
                .value().createWorldDimensions().overworld();
        // Put settings that carry a spawn at 100, 100 into the generator, so the started listener
        // has a spawn to place.
        g = GeneratorSettingsUtil.withSettings(g, GeneratorSettingsUtil.findEngineFunction(g).settings().withSpawn(100, 100));
        MinecraftServer server = new MinecraftServer(game.resolve("world"), access, new WorldOptions(2024), new WorldDimensions(g));
        // Fire the started event through its invoker, which reaches whatever listener onInitialize
        // registered.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        // The marker file in the world folder is the sign that the spawn was placed.
        assertTrue(Files.exists(game.resolve("world/terrainforged_spawn_placed.txt")));
    }

    /**
     * The placed-feature key that uses the mod's id for the given name.
     */
    private static ResourceKey<PlacedFeature> placed(String name) {
        return ResourceKey.create(Registries.PLACED_FEATURE, TerrainForgedMod.id(name));
    }
}
