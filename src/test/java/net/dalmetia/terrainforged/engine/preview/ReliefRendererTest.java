/*
 * Checks the relief preview against the engine's own preview sampling, and checks that the spawn
 * picker, given a preview map and a seeded Random, lands on dry ground near water.
 */
package net.dalmetia.terrainforged.engine.preview;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

import net.dalmetia.terrainforged.engine.config.TerrainSettings;
import net.dalmetia.terrainforged.engine.worldgen.ColumnSample;
import net.dalmetia.terrainforged.engine.worldgen.TerrainEngine;

class ReliefRendererTest {

    static final TerrainEngine ENGINE = new TerrainEngine(42, TerrainSettings.defaults());

    /** Each map pixel holds the raw column at the map origin plus its offset; water and land colour apart. */
    @Test
    void previewPutsEachColumnAtItsPixel() {
        ReliefRenderer.Map m = ReliefRenderer.preview(ENGINE, 300, -200, 8, 2);
        int[] rgb = ReliefRenderer.colour(m);
        for (int[] p : new int[][]{{0, 0}, {255, 3}, {17, 200}, {130, 129}, {64, 250}}) {
            ColumnSample c = m.at(p[0], p[1]);
            // Pixel (px, pz) is expected at originX + 8·px, originZ + 8·pz, so the third preview
            // argument is the block step; e.g. pixel (17, 200) sits 136 and 1600 blocks from the
            // origin.
            ColumnSample r = ENGINE.preview(m.originX + p[0] * 8, m.originZ + p[1] * 8);
            assertEquals(r.height, c.height, 1e-9);
            assertEquals(r.flags, c.flags);
            // Colours are row-major with width m.width, with blue in the low byte and red in bits
            // 16 to 23; a water pixel must be blue by more than 30 over red.
            int k = p[1] * m.width + p[0], blue = rgb[k] & 0xFF, red = rgb[k] >> 16 & 0xFF;
            assertEquals(c.height < m.seaLevel, blue > red + 30, "colour at " + p[0] + "," + p[1]);
        }
    }

    /** The picked spawn is dry land a little above the sea, close to a river or lake. */
    @Test
    void spawnPickerPicksDryLandNearWater() {
        ReliefRenderer.Map m = ReliefRenderer.preview(ENGINE, 0, 0, 4, 2);
        int[] at = SpawnPicker.pick(m, new Random(7));
        assertNotNull(at);
        ColumnSample c = ENGINE.preview(at[0], at[1]);
        // The pick must carry none of flag bits 1, 2, 4 and 64, and it must stand 2 to 46 blocks
        // above sea level.
        assertEquals(0, c.flags & (1 | 2 | 4 | 64));
        assertTrue(c.height >= m.seaLevel + 2 && c.height <= m.seaLevel + 46, "height " + c.height);
        boolean water = false;
        // Scans a 201-block square every 4 blocks for bit 1 or 2, and stops at the first hit.
        for (int dz = -100; dz <= 100 && !water; dz += 4) {
            for (int dx = -100; dx <= 100 && !water; dx += 4) {
                water = (ENGINE.preview(at[0] + dx, at[1] + dz).flags & (1 | 2)) != 0;
            }
        }
        assertTrue(water);
    }
}
