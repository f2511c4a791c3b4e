/*
 * Tests the terrain generator through raw samples and eroded tiles. It checks flag rules and value
 * ranges over a wide grid, and that tiles built at shifted origins meet the cached ones without
 * steps. It also checks that output is the same across threads and call order, that tile lookups
 * reuse the cached instance, that every owned setting changes the output, and that legacy presets
 * import their figures. sampleRaw fills a reusable Sample in place, while tileAt returns cached
 * tiles. The shared engine T uses seed 42 and the default settings.
 */
package net.dalmetia.terrainforged.engine.terrain;

import static net.dalmetia.terrainforged.engine.config.TerrainSettings.Key.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import net.dalmetia.terrainforged.engine.config.BuiltInPresets;
import net.dalmetia.terrainforged.engine.config.TerrainSettings;
import net.dalmetia.terrainforged.engine.config.TerrainSettings.Key;
import net.dalmetia.terrainforged.engine.rtf.settings.Presets;

class RtfTerrainTest {

    static final TerrainSettings D = TerrainSettings.defaults();
    static final RtfTerrain T = new RtfTerrain(42, D);

    /** Water features sit under the sea level, wetlands at it, volcanoes above; no column takes 0x80. */
    @Test
    void flagsFollowTheirRules() {
        RtfTerrain.Sample s = new RtfTerrain.Sample();
        int seen = 0;
        // Covers 256 by 256 points 32 blocks apart. seen ORs every flag together, so the final
        // check needs each of the seven low bits somewhere in the grid.
        for (int z = -4096; z < 4096; z += 32) {
            for (int x = -4096; x < 4096; x += 32) {
                T.sampleRaw(x, z, s);
                int f = s.flags;
                double h = s.height - D.seaLevel();
                seen |= f;
                assertEquals(0, f & 0x80);
                if ((f & (1 | 2 | 64)) != 0) assertTrue(h < 0, "river, lake or ocean above the sea");
                if ((f & 1) != 0) assertTrue(s.riverMask > 0);
                if ((f & 4) != 0) assertTrue(Math.abs(h) <= 1, "wetland at " + h);
                if ((f & 8) != 0) assertTrue(h > 0);
                // Bit 16 may appear only with bit 8, and bit 32 never appears together with bit
                // 64.
                if ((f & 16) != 0) assertTrue((f & 8) != 0);
                if ((f & 32) != 0) assertEquals(0, f & 64);
                if (f == 0) assertTrue(h >= 0, "dry land under water");
                // Gradient must lie in [0, 1]; temperature, continentalness and weirdness must lie
                // in [-1, 1].
                assertTrue(s.gradient >= 0 && s.gradient <= 1 && Math.abs(s.temperature) <= 1
                        && Math.abs(s.continentalness) <= 1 && Math.abs(s.weirdness) <= 1);
            }
        }
        assertEquals(0x7F, seen);
    }

    /** A tile built at any origin matches the cached tiles it overlaps; where erosion left land alone they equal the raw field. */
    @Test
    void tilesMeetWithoutStepsAndMatchTheRawField() {
        // The window runs 128 blocks per axis from (x0 + 64, z0 + 64), here x from -1088 to -961.
        // The shifted tile starts there, so its columns are compared with whichever cached tiles
        // hold them.
        int x0 = -1152, z0 = -768, same = 0, eroded = 0;
        RtfTerrain.TileData shifted = T.buildTile(x0 + 64, z0 + 64);
        RtfTerrain.Sample s = new RtfTerrain.Sample();
        for (int z = z0 + 64; z < z0 + 192; z++) {
            for (int x = x0 + 64; x < x0 + 192; x++) {
                RtfTerrain.TileData t = T.tileAt(x, z);
                int i = t.index(x, z), j = shifted.index(x, z);
                assertEquals(t.height[i], shifted.height[j], 1e-4);
                assertEquals(t.gradient[i], shifted.gradient[j], 1e-4);
                assertEquals(t.sediment[i], shifted.sediment[j], 1e-2);
                // Only columns where 7x + z is an exact multiple of 13 are checked against raw
                // sampling; Java's % keeps the sign, so a negative multiple also gives 0.
                if ((x * 7 + z) % 13 != 0) continue;
                T.sampleRaw(x, z, s);
                assertEquals(s.flags, t.flags[i]);
                assertEquals(s.temperature, t.temperature[i]);
                // Counts columns whose tile height equals the raw height against those that
                // differ; both kinds must occur.
                if (s.height == t.height[i]) same++;
                else eroded++;
                // Columns with bit 1, 2, 4 or 64 must keep their raw height exactly.
                if ((s.flags & (1 | 2 | 4 | 64)) != 0) assertEquals(s.height, t.height[i]);
            }
        }
        assertTrue(same > 0 && eroded > 0);
        assertTrue(T.stats()[0] > 0 && T.stats()[2] >= 4);
    }

    /** The same seed and settings give the same terrain whatever the threads and call order. */
    @Test
    void deterministicAcrossThreads() throws Exception {
        // Two engines share seed 7 and the settings: a is sampled in order, and b in parallel in
        // reverse index order.
        RtfTerrain a = new RtfTerrain(7, D), b = new RtfTerrain(7, D);
        float[] first = new float[4096], second = new float[4096];
        RtfTerrain.Sample s = new RtfTerrain.Sample();
        for (int k = 0; k < first.length; k++) {
            // Point k sits at (37k mod 6000, 91k mod 6000); e.g. k = 1 gives (37, 91), the point
            // the seed-8 check reuses.
            a.sampleRaw(k * 37 % 6000, k * 91 % 6000, s);
            // Height, flags and moisture are summed into one float per point as a fingerprint.
            first[k] = s.height + s.flags + s.moisture;
        }
        IntStream.range(0, second.length).parallel().map(k -> second.length - 1 - k).forEach(k -> {
            RtfTerrain.Sample r = new RtfTerrain.Sample();
            b.sampleRaw(k * 37 % 6000, k * 91 % 6000, r);
            second[k] = r.height + r.flags + r.moisture;
        });
        assertArrayEquals(first, second);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<RtfTerrain.TileData>> tiles = new ArrayList<>();
        // Eight concurrent tileAt calls alternate between x = 0 and x = 128 at z = 300. Each
        // result must be the instance b returns again, and it must match a's heights.
        for (int k = 0; k < 8; k++) {
            int x = k % 2 * 128;
            tiles.add(pool.submit(() -> b.tileAt(x, 300)));
        }
        for (Future<RtfTerrain.TileData> f : tiles) {
            RtfTerrain.TileData t = f.get();
            assertSame(b.tileAt(t.x0, t.z0), t);
            assertArrayEquals(a.tileAt(t.x0, t.z0).height, t.height);
        }
        pool.shutdown();
        // After those eight calls, b's third stats entry must be exactly 2.
        assertEquals(2, b.stats()[2]);
        // A different seed must change the fingerprint of point k = 1.
        new RtfTerrain(8, D).sampleRaw(37, 91, s);
        assertNotEquals(first[1], s.height + s.flags + s.moisture);
    }

    /** Each setting the terrain owns changes it (a type's own scales with that type everywhere). */
    @Test
    void settingsReachTheTerrain() {
        // These keys are excluded; every other key must change the probe.
        EnumSet<Key> others = EnumSet.of(STREAM_CHANCE, STREAM_MIN_ALTITUDE, STREAM_MAX_LENGTH, EROSION_DECORATOR,
                NATURAL_SNOW, SMOOTH_SNOW, SPAWN_SET, SPAWN_X, SPAWN_Z);
        List<Key> quiet = Arrays.stream(Key.values()).parallel().filter(k -> !others.contains(k)).filter(k -> {
            TerrainSettings base = D;
            // From STEPPE_WEIGHT on, 36 keys form nine groups of four. For a key that is not first
            // in its group, the group's first key is set to 1 and the other eight first keys to 0;
            // e.g. type 5 sets the first key of group 1.
            int type = k.ordinal() - STEPPE_WEIGHT.ordinal();
            if (type >= 0 && type < 36 && type % 4 != 0) {
                for (int t = 0; t < 9; t++) base = base.with(Key.values()[STEPPE_WEIGHT.ordinal() + 4 * t], t == type / 4 ? 1 : 0);
            }
            // A choice key steps to the next choice and wraps past max; any other key jumps to
            // whichever bound lies farther away. E.g. with min 0 and max 10, v = 2 goes to 10 and
            // v = 8 goes to 0.
            double v = base.get(k), to = k.choices() != null ? (v + 1) % (k.max + 1) : k.max - v > v - k.min ? k.max : k.min;
            // A key counts as quiet when the probes before and after the change are identical.
            return Arrays.equals(probe(base, k), probe(base.with(k, to), k));
        }).toList();
        assertEquals(List.of(), quiet);
    }

    private static float[] probe(TerrainSettings settings, Key key) {
        RtfTerrain t = new RtfTerrain(42, settings);
        // Keys from EROSION_DROPLETS on are probed with the first 128·128 heights of the tile at
        // (2048, -1024); earlier keys are probed with raw samples.
        boolean erosion = key.ordinal() >= EROSION_DROPLETS.ordinal();
        float[] out = new float[erosion ? 128 * 128 : 64 * 64 * 4];
        RtfTerrain.Sample s = new RtfTerrain.Sample();
        for (int k = 0; k < out.length; k += 4) {
            if (erosion) {
                System.arraycopy(t.tileAt(2048, -1024).height, k, out, k, 4);
                continue;
            }
            // Raw probe: 64 by 64 points 32 blocks apart, four floats each; e.g. k = 260 is point
            // 65 at (-1968, -1968).
            t.sampleRaw(-2000 + k / 4 % 64 * 32, -2000 + k / 256 * 32, s);
            out[k] = s.height;
            out[k + 1] = s.flags;
            out[k + 2] = s.temperature;
            out[k + 3] = s.moisture;
        }
        return out;
    }

    /** The legacy presets carry their published figures; keys they do not name keep their defaults. */
    @Test
    void legacyPresetsCarryTheirFigures() {
        figures(RtfTerrain.fromPreset(Presets.makeLegacyDefault()), CONTINENT_TYPE, 2, INLAND, 0.502, TEMPERATURE_BIAS, 0.05,
                BIOME_SIZE, 225, VERTICAL_SCALE, 0.98, VOLCANO_WEIGHT, 5, RIVER_COUNT, 8, BRANCH_FADE, 0.975,
                LAKE_MAX_START_DISTANCE, 0.03, EROSION_DROPLETS, 135, SMOOTHING_RATE, 0.9);
        figures(RtfTerrain.fromPreset(Presets.makeLegacyBeautiful()), CONTINENT_JITTER, 0.8, TEMPERATURE_BIAS, -0.004,
                REGION_SIZE, 1356, TORRIDONIAN_WEIGHT, 3.555, MAIN_BED_WIDTH, 5, LAKE_MAX_BANK_HEIGHT, 7, WETLAND_SIZE_MIN, 134);
        figures(RtfTerrain.fromPreset(Presets.makeLegacyHugeBiomes()), CONTINENT_SCALE, 4029, BIOME_EDGE_TYPE, 6,
                BIOME_EDGE_STRENGTH, 60, BIOME_WARP_STRENGTH, 110, MAIN_BANK_WIDTH, 28, EROSION_LIFETIME, 15);
        figures(RtfTerrain.fromPreset(Presets.makeLegacyLite()), CONTINENT_JITTER, 0.765, FANCY_MOUNTAINS, 0,
                MOUNTAINS_WEIGHT, 3.5, SMOOTHING_ITERATIONS, 2, SMOOTHING_RADIUS, 1.799, NATURAL_SNOW, 1);
        TerrainSettings v = RtfTerrain.fromPreset(Presets.makeLegacyVanillaish());
        figures(v, CONTINENT_JITTER, 0.763, SMOOTHING_RADIUS, 1.8, EROSION_DECORATOR, 0, SMOOTH_SNOW, 0,
                MOUNTAINS_VERTICAL_SCALE, 1, HILLS_VERTICAL_SCALE, 1, TERRAIN_HEIGHT, TERRAIN_HEIGHT.def, STREAM_CHANCE, 0);
        // The imported Vanilla-ish preset must equal the built-in one of that name.
        assertEquals(v, BuiltInPresets.all().get("Vanilla-ish"));
    }

    /**
     * Takes alternating key and expected-number pairs and compares each pair within 1e-9, labelled
     * with the key.
     */
    private static void figures(TerrainSettings s, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            assertEquals(((Number) keyValues[i + 1]).doubleValue(), s.get((Key) keyValues[i]), 1e-9, keyValues[i].toString());
        }
    }
}
