/*
 * Runs the Forge mod start as a client, then checks what it left behind. The start must register
 * the engine density function type and three features. It must add each placed feature to biomes
 * at its step, give both world presets a TerrainForgedPresetEditor and write the standard config
 * file. A server-started listener must place a spawn. Before the start, the test clears the
 * registry entries and the editor map, points FML's paths at a temporary folder and sets the
 * client side. It then constructs the mod and posts the editor registration event to the context's
 * mod bus group. The spawn check fires the started event for a standard world whose settings carry
 * a spawn.
 */
package net.dalmetia.terrainforged.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.dalmetia.terrainforged.mc.GeneratorSettingsUtil;
import net.dalmetia.terrainforged.mc.TerrainForgedMod;
import net.dalmetia.terrainforged.mc.client.TerrainForgedPresetEditor;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterPresetEditorsEvent;
import net.minecraftforge.common.world.ForgeBiomeModifiers;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Forge start as the loader runs it, on a client. */
class TerrainForgedForgeTest {
    /**
     * Feature names, in the order their registered values are compared to ERODE, DECORATE_SNOW and
     * STREAMS.
     */
    private static final List<String> FEATURES = List.of("erode", "decorate_snow", "streams");

    /**
     * A fresh game folder for each test; the config and world folders are created under it.
     */
    @TempDir
    Path game;

    @Test
    void clientStartRegistersAddsToBiomesAddsEditorsWritesConfigAndHooksSpawn() throws Exception {
        // Unbind what an earlier test may have registered: the start must register it again.
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, TerrainForgedMod.id("engine"), null);
        // Binding each id to null clears what a previous test left, so only this start can make
        // the lookups below pass.
        for (String f : FEATURES)
            Registry.register(BuiltInRegistries.FEATURE, TerrainForgedMod.id(f), null);
        // With the map emptied, both editor lookups below can only find what this start registers.
        PresetEditor.EDITORS.clear();
        // Set before the mod is constructed, so the config file is written under the temporary
        // folder.
        FMLPaths.loadAbsolutePaths(game);
        // The test runs as a client; the editor assertions depend on the start seeing the client
        // side.
        FMLEnvironment.dist = Dist.CLIENT;
        // The start listens on this context. The editor event is posted to its mod bus group.
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();

        // Constructing the mod is the start itself; the instance is not kept.
        new TerrainForgedForge(context);
        // Post the editor registration event the way the client does, after the mod is
        // constructed.
        RegisterPresetEditorsEvent.getBus(context.getModBusGroup()).post(new RegisterPresetEditorsEvent());

        assertSame(TerrainForgedMod.DENSITY_FUNCTION_CODEC, BuiltInRegistries.DENSITY_FUNCTION_TYPE.getValue(TerrainForgedMod.id("engine")));
        assertEquals(List.of(TerrainForgedMod.ERODE, TerrainForgedMod.DECORATE_SNOW, TerrainForgedMod.STREAMS),
                FEATURES.stream().map(f -> BuiltInRegistries.FEATURE.getValue(TerrainForgedMod.id(f))).toList());
        // Compared as sets, so the order in which the biome modifiers come back does not matter.
        assertEquals(Set.of("RAW_GENERATION terrainforged:erode", "TOP_LAYER_MODIFICATION terrainforged:decorate_snow",
                "LAKES terrainforged:streams"), Set.copyOf(ForgeBiomeModifiers.apply()));
        // Both the standard and the tall preset must map to a TerrainForgedPresetEditor.
        assertInstanceOf(TerrainForgedPresetEditor.class, PresetEditor.EDITORS.get(Optional.of(TerrainForgedPresetEditor.STANDARD)));
        assertInstanceOf(TerrainForgedPresetEditor.class, PresetEditor.EDITORS.get(Optional.of(TerrainForgedPresetEditor.TALL)));
        assertTrue(Files.exists(game.resolve("config/terrainforged.json")));

        // A world whose settings carry a spawn: the server start places it.
        RegistryAccess access = RegistryAccess.load();
        ChunkGenerator g = access.lookupOrThrow(Registries.WORLD_PRESET).getOrThrow(TerrainForgedPresetEditor.STANDARD)
                .value().createWorldDimensions().overworld();
        // Put settings that carry a spawn at 100, 100 into the standard generator, so the listener
        // has a spawn to place.
        g = GeneratorSettingsUtil.withSettings(g, GeneratorSettingsUtil.findEngineFunction(g).settings().withSpawn(100, 100));
        MinecraftServer server = new MinecraftServer(game.resolve("world"), access, new WorldOptions(2024), new WorldDimensions(g));
        // Posting on the server-started bus reaches the listener the start registered. The marker
        // file then shows the spawn was placed.
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
        assertTrue(Files.exists(game.resolve("world/terrainforged_spawn_placed.txt")));
    }
}
