package net.dalmetia.terrainforged.engine.rtf.settings;

import java.util.Map;

import net.dalmetia.terrainforged.engine.config.TerrainSettings;

/** The figures of a preset by setting; a setting it does not name keeps its default. */
public record Preset(Map<TerrainSettings.Key, Double> values) {
}
