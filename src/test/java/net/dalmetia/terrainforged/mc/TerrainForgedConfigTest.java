/*
 * Checks how the config folder is handled. The standard and tall profile files are loaded,
 * clamped, and regenerated when a generated file holds older defaults. User presets are saved
 * under cleaned names, then listed, loaded without their spawn and deleted. The settings codec
 * either reads a from_config number as a profile or decodes a plain key map. Before each test,
 * TerrainForgedMod is pointed at a fresh temporary folder, which every later load, save and
 * ensureDefaults call uses. Inside a test, each file write sets up what the next load or
 * ensureDefaults call must find, so the steps must stay in this order.
 */
package net.dalmetia.terrainforged.mc;

import static net.dalmetia.terrainforged.mc.TerrainForgedConfig.Profile.STANDARD;
import static net.dalmetia.terrainforged.mc.TerrainForgedConfig.Profile.TALL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.dalmetia.terrainforged.engine.config.TerrainSettings;
import net.dalmetia.terrainforged.engine.config.TerrainSettings.Key;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config folder: profile files, stale defaults, user presets, and the settings codec that reads them. */
class TerrainForgedConfigTest {
    private static final TerrainSettings DEFAULTS = TerrainSettings.defaults();

    @TempDir
    Path dir;

    /**
     * Runs before every test, so all config calls in it read and write that test's own folder.
     */
    @BeforeEach
    void init() {
        TerrainForgedMod.init(() -> dir);
    }

    @Test
    void profileFilesAreWrittenClampedAndRenewedWhenStale() throws Exception {
        // With no files written yet, each profile loads its built-in defaults.
        assertEquals(DEFAULTS, TerrainForgedConfig.load(STANDARD));
        assertEquals(TerrainForgedConfig.tallDefaults(), TerrainForgedConfig.load(TALL));

        // Out of range is clamped; unknown keys and values that are not numbers leave the defaults.
        Path standard = dir.resolve("terrainforged.json");
        // A sea level of 9999 is out of range and is clamped to 400. The unknown key is ignored,
        // and the string height leaves the default height in place.
        Files.writeString(standard, "{\"world.sea_level\": 9999, \"no.such.key\": 1, \"world.terrain_height\": \"high\"}");
        TerrainSettings read = TerrainForgedConfig.load(STANDARD);
        assertEquals(400, read.seaLevel());
        // Only the sea level differs from the defaults.
        assertEquals(DEFAULTS.with(Key.SEA_LEVEL, 400), read);
        // A file that is not valid JSON falls back to all the defaults.
        Files.writeString(standard, "{not json");
        assertEquals(DEFAULTS, TerrainForgedConfig.load(STANDARD));

        // A generated file of older defaults is kept as .old and written anew; a file the user wrote is left alone.
        Path tall = dir.resolve("terrainforged-tall.json");
        // A generated file with a readme and defaults version 1; ensureDefaults must treat it as
        // stale.
        String stale = "{\"_readme\": \"Delete this file to regenerate defaults.\", \"_defaults_version\": 1, \"world.sea_level\": 80}";
        Files.writeString(tall, stale);
        // This file has no generated markers, so it counts as the user's own and must survive
        // ensureDefaults unchanged.
        Files.writeString(standard, "{\"world.sea_level\": 80}");
        TerrainForgedConfig.ensureDefaults();
        // The stale text is kept word for word in .old, and the tall file is rewritten with the
        // current tall defaults.
        assertEquals(stale, Files.readString(dir.resolve("terrainforged-tall.json.old")));
        assertEquals(TerrainForgedConfig.tallDefaults(), TerrainForgedConfig.load(TALL));
        assertEquals(80, TerrainForgedConfig.load(STANDARD).seaLevel());

        // Saved from the screen: read back, and kept by the next start.
        assertTrue(TerrainForgedConfig.save(TALL, TerrainForgedConfig.tallDefaults().with(Key.SEA_LEVEL, 100)));
        TerrainForgedConfig.ensureDefaults();
        assertEquals(100, TerrainForgedConfig.load(TALL).seaLevel());
        // The hand-written standard file was never moved aside, so it has no .old copy.
        assertFalse(Files.exists(dir.resolve("terrainforged.json.old")));
    }

    @Test
    void userPresetsAreSavedListedLoadedAndDeletedUnderCleanNames() {
        // Cleaning trims the spaces and drops <, >, ! and /, turning "  Alps <v2>!/ " into "Alps
        // v2".
        assertEquals("Alps v2", TerrainForgedConfig.sanitizePresetName("  Alps <v2>!/ "));
        // Names are cut to their first 40 characters.
        assertEquals("x".repeat(40), TerrainForgedConfig.sanitizePresetName("x".repeat(50)));
        // A name with nothing left after cleaning cannot be saved, and the call returns false.
        assertFalse(TerrainForgedConfig.saveUserPreset("?*/", DEFAULTS));

        TerrainSettings alps = DEFAULTS.with(Key.TERRAIN_HEIGHT, 600).withSpawn(5, 5);
        // This preset is stored as "Alps v2", the name that listing, loading and deleting use from
        // here on.
        assertTrue(TerrainForgedConfig.saveUserPreset("Alps <v2>", alps));
        assertTrue(TerrainForgedConfig.saveUserPreset("beach", DEFAULTS));
        assertEquals(List.of("Alps v2", "beach"), TerrainForgedConfig.listUserPresets());
        assertEquals(alps.withoutSpawn(), TerrainForgedConfig.loadUserPreset("Alps v2")); // presets never carry the spawn
        // Loading a preset that does not exist gives null.
        assertNull(TerrainForgedConfig.loadUserPreset("missing"));
        assertTrue(TerrainForgedConfig.deleteUserPreset("Alps v2"));
        // The second delete reports false because the preset is already gone.
        assertFalse(TerrainForgedConfig.deleteUserPreset("Alps v2"));
        assertEquals(List.of("beach"), TerrainForgedConfig.listUserPresets());
    }

    @Test
    void settingsCodecResolvesProfilesFromTheConfigAndReadsPlainMaps() {
        // Writes sea level 100 into the tall file, so decoding from_config 2 must read that file.
        assertTrue(TerrainForgedConfig.save(TALL, TerrainForgedConfig.tallDefaults().with(Key.SEA_LEVEL, 100)));
        assertEquals(100, decode("{\"from_config\": 2}").seaLevel());
        // from_config 1 selects the standard profile. No standard file exists here, so the
        // defaults come back.
        assertEquals(DEFAULTS, decode("{\"from_config\": 1}"));

        // Encoding and then parsing world settings, spawn included, must give back equal settings.
        TerrainSettings world = DEFAULTS.with(Key.STREAM_CHANCE, 0.5).withSpawn(10, -20);
        JsonElement json = SettingsCodec.CODEC.encodeStart(world).getOrThrow();
        assertEquals(world, SettingsCodec.CODEC.parse(json).getOrThrow());
        // The codec reports a non-numeric value as an error. The profile loader instead keeps the
        // default for such a value.
        assertTrue(SettingsCodec.CODEC.parse(JsonParser.parseString("{\"world.sea_level\": \"high\"}")).isError());
    }

    /**
     * Parses the JSON text through the codec and throws if the codec reports an error.
     */
    private static TerrainSettings decode(String json) {
        return SettingsCodec.CODEC.parse(JsonParser.parseString(json)).getOrThrow();
    }
}
