/*
 * Assembles the table of named worldtype presets that the rest of the program can offer by name.
 * The default settings come first. Five legacy presets follow, each converted from its preset
 * object by RtfTerrain.fromPreset. Last are two variants built from the defaults by overriding a
 * few keys.
 */
package net.dalmetia.terrainforged.engine.config;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dalmetia.terrainforged.engine.rtf.settings.Presets;
import net.dalmetia.terrainforged.engine.terrain.RtfTerrain;

/** The built-in worldtype presets, including the legacy presets. */
public final class BuiltInPresets {

    /** Name of the default preset. */
    public static final String DEFAULT = "TerrainForged";

    private BuiltInPresets() {
    }

    /**
     * Each call builds a new map, so callers may change it freely. LinkedHashMap keeps insertion
     * order, so anything that lists the names shows the default preset first.
     */
    public static Map<String, TerrainSettings> all() {
        Map<String, TerrainSettings> out = new LinkedHashMap<>();
        out.put(DEFAULT, TerrainSettings.defaults());
        // The legacy presets.
        out.put("ReTerraForged", RtfTerrain.fromPreset(Presets.makeLegacyDefault()));
        out.put("Beautiful", RtfTerrain.fromPreset(Presets.makeLegacyBeautiful()));
        out.put("Huge Biomes", RtfTerrain.fromPreset(Presets.makeLegacyHugeBiomes()));
        out.put("Lite", RtfTerrain.fromPreset(Presets.makeLegacyLite()));
        out.put("Vanilla-ish", RtfTerrain.fromPreset(Presets.makeLegacyVanillaish()));

        // TerrainSettings is immutable and each with() returns a new instance. Both the
        // Archipelago and Alpine chains therefore start from untouched defaults and do not leak
        // into each other.
        TerrainSettings d = TerrainSettings.defaults();
        // Values passed to with() still go through the constructor's clamping and rounding. For
        // example, RIVER_COUNT 5.0 stays 5 because it lies inside 0..30.
        out.put("Archipelago", d
                .with(TerrainSettings.Key.CONTINENT_SCALE, 1400.0)
                .with(TerrainSettings.Key.CONTINENT_SKIPPING, 0.55)
                .with(TerrainSettings.Key.CONTINENT_SIZE_VARIANCE, 0.6)
                .with(TerrainSettings.Key.RIVER_COUNT, 5.0));
        out.put("Alpine", d
                .with(TerrainSettings.Key.MOUNTAINS_WEIGHT, 6.0)
                .with(TerrainSettings.Key.TORRIDONIAN_WEIGHT, 3.0)
                .with(TerrainSettings.Key.HILLS_WEIGHT, 3.0)
                .with(TerrainSettings.Key.PLAINS_WEIGHT, 1.0)
                .with(TerrainSettings.Key.STEPPE_WEIGHT, 0.5)
                .with(TerrainSettings.Key.REGION_SIZE, 1000.0)
                .with(TerrainSettings.Key.TEMPERATURE_BIAS, -0.15));
        return out;
    }
}
