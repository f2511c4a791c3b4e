/*
 * Connects the two world presets to preset editors, each of which opens the settings screen for
 * the matching config profile. editors() builds a map with one editor per preset key, and
 * forPreset resolves a single key and returns null for any other key. Each editor holds only its
 * profile and hands it to TerrainForgedSettingsScreen.
 */
package net.dalmetia.terrainforged.mc.client;

import java.util.Map;

import net.dalmetia.terrainforged.mc.TerrainForgedConfig;
import net.dalmetia.terrainforged.mc.TerrainForgedMod;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public final class TerrainForgedPresetEditor implements PresetEditor {
    public static final ResourceKey<WorldPreset> STANDARD = ResourceKey.create(Registries.WORLD_PRESET, TerrainForgedMod.id("terrainforged"));
    public static final ResourceKey<WorldPreset> TALL = ResourceKey.create(Registries.WORLD_PRESET, TerrainForgedMod.id("terrainforged_tall"));

    private final TerrainForgedConfig.Profile profile;

    public TerrainForgedPresetEditor(TerrainForgedConfig.Profile profile) {
        this.profile = profile;
    }

    public static Map<ResourceKey<WorldPreset>, PresetEditor> editors() {
        // Map.of returns an unmodifiable map and throws on duplicate keys, so the two preset keys
        // must stay distinct.
        return Map.of(
            STANDARD, new TerrainForgedPresetEditor(TerrainForgedConfig.Profile.STANDARD),
            TALL, new TerrainForgedPresetEditor(TerrainForgedConfig.Profile.TALL)
        );
    }

    public static PresetEditor forPreset(ResourceKey<WorldPreset> key) {
        if (STANDARD.equals(key)) {
            return new TerrainForgedPresetEditor(TerrainForgedConfig.Profile.STANDARD);
        }
        if (TALL.equals(key)) {
            return new TerrainForgedPresetEditor(TerrainForgedConfig.Profile.TALL);
        }
        // A null key also ends here, since STANDARD.equals(null) and TALL.equals(null) are false.
        return null;
    }

    @Override
    public Screen createEditScreen(CreateWorldScreen parent, WorldCreationContext context) {
        // A new screen is built on each call, seeded with this editor's fixed profile.
        return new TerrainForgedSettingsScreen(parent, context, profile);
    }
}
