/*
 * Checks one shared engine built from seed 42 and default settings. A preview grid of column
 * samples must cover every temperature band, reach high land and show each tested feature flag.
 * The engine's stream network and surface decorator must also produce what the carver and material
 * rules expect. The flag check turns each preview index back into block coordinates, treating the
 * map as rows of m.width columns spaced 32 blocks apart. The stream test builds a second engine
 * with a stream chance, because the default engine is asserted to trace no paths at all.
 */
package net.dalmetia.terrainforged.engine.worldgen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.dalmetia.terrainforged.engine.config.TerrainSettings;
import net.dalmetia.terrainforged.engine.preview.ReliefRenderer;

class TerrainEngineTest {

    /**
     * Shared by all three tests. The expected bands, heights, flags and materials depend on this
     * seed and these settings, so changing either can make them fail.
     */
    static final TerrainEngine ENGINE = new TerrainEngine(42, TerrainSettings.defaults());

    /** A default world has every feature, land from sea level past 150 and every temperature band. */
    @Test
    void samplingFindsEveryFeatureAndBand() {
        // The flag re-sampling below takes neighbouring preview columns to be 32 blocks apart,
        // starting from originX and originZ.
        ReliefRenderer.Map m = ReliefRenderer.preview(ENGINE, 0, 0, 32, 2);
        boolean[] bands = new boolean[5];
        double high = 0;
        for (int k = 0; k < m.columns.length; k++) {
            ColumnSample c = m.columns[k];
            double t = c.vTemperature;
            // The five bands split at -0.45, -0.15, 0.2 and 0.55. For example, t = 0.0 lands in
            // band 2 and t = 0.6 in band 4. Each band needs only one column.
            bands[t < -0.45 ? 0 : t < -0.15 ? 1 : t < 0.2 ? 2 : t < 0.55 ? 3 : 4] = true;
            // Only columns with no flags set count toward the highest land, so feature columns
            // cannot raise the maximum.
            if (c.flags == 0) high = Math.max(high, c.height);
        }
        assertArrayEquals(new boolean[]{true, true, true, true, true}, bands);
        assertTrue(high > 150, "highest land " + high);
        // Flags are single bits tested one at a time; each needs at least one column in the
        // preview.
        for (int flag : new int[]{1, 2, 4, 8, 32, 64}) {
            int k = 0;
            while (k < m.columns.length && !m.columns[k].is((byte) flag)) k++;
            assertTrue(k < m.columns.length, "no column with flag " + flag);
            // The eroded, cached sample of that column carries the same feature.
            ColumnSample c = ENGINE.sample(m.originX + k % m.width * 32, m.originZ + k / m.width * 32);
            assertTrue(c.is((byte) flag), "sample lost flag " + flag);
        }
        // The first preview column must sit at or above -56, the floor the message names.
        assertTrue(m.columns[0].height >= -56, "heights clamp at minY + 8");
    }

    /** With a stream chance, streams are traced down to water and the carver plans their beds. */
    @Test
    void streamsAreTracedAndPlanned() {
        // The default engine must find no stream paths anywhere in this 1024-block square.
        assertTrue(ENGINE.streams().pathsStartingIn(-512, -512, 512, 512).isEmpty());
        // Same seed, but with stream chance 0.6, so paths can appear.
        TerrainEngine e = new TerrainEngine(42, TerrainSettings.defaults().with(TerrainSettings.Key.STREAM_CHANCE, 0.6));
        List<StreamNetwork.Path> paths = e.streams().pathsStartingIn(-768, -768, 768, 768);
        assertFalse(paths.isEmpty());
        StreamNetwork.Path p = paths.get(0);
        assertTrue(p.reachesWater && p.length >= 8);
        // The path's midpoint. The plan window built around it below contains this point.
        int x = p.x[p.length / 2], z = p.z[p.length / 2];
        // Both tops come from the floored engine height, so the carver sees no difference between
        // the solid ground and the surface.
        StreamCarver.Terrain surface = new StreamCarver.Terrain() {
            public int solidTop(int bx, int bz) {
                return (int) Math.floor(e.sample(bx, bz).height);
            }

            public int surfaceTop(int bx, int bz) {
                return solidTop(bx, bz);
            }
        };
        // The plan window is 16x16 blocks and starts 8 west and 8 north of the midpoint.
        StreamCarver.Plan plan = StreamCarver.plan(e.streams(), x - 8, z - 8, 16, 16, surface);
        assertTrue(plan.any());
    }

    /** Rock, coarse ground and kept surfaces all occur, and scree only on steep slopes with sediment. */
    @Test
    void surfaceDecoratorUsesEveryMaterial() {
        SurfaceDecorator d = ENGINE.surfaceDecorator();
        EnumSet<SurfaceDecorator.Material> seen = EnumSet.noneOf(SurfaceDecorator.Material.class);
        int scree = 0;
        for (int z = 0; z < 128; z++) {
            for (int x = 0; x < 128; x++) {
                ColumnSample c = ENGINE.sample(x, z);
                // Columns the decorator does not apply to are skipped, so they add no material and
                // no scree.
                if (!d.applies(c)) continue;
                seen.add(d.material(c, x, z));
                if (d.scree(c, x, z)) {
                    scree++;
                    // Scree is only allowed where sediment is positive and the gradient is above
                    // 0.38.
                    assertTrue(c.sediment > 0 && c.gradient > 0.38);
                }
            }
        }
        // Every Material value must appear somewhere in this 128x128 block area.
        assertEquals(EnumSet.allOf(SurfaceDecorator.Material.class), seen);
        assertTrue(scree > 0);
    }
}
