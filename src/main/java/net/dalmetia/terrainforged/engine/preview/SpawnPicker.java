package net.dalmetia.terrainforged.engine.preview;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

import net.dalmetia.terrainforged.engine.terrain.RtfTerrain;
import net.dalmetia.terrainforged.engine.worldgen.ColumnSample;

/**
 * Suggests flat dry land near water as a spawn point.
 *
 * <p>Works only on the {@link ColumnSample} grid of a rendered preview map, so it
 * judges the terrain at the preview's sampling resolution.
 */
public final class SpawnPicker {

    /** Steepest accepted slope (height difference per block). */
    public static final double MAX_SLOPE = 0.25;

    /** Minimum height above sea level. */
    public static final int MIN_ABOVE_SEA = 3;

    /** Maximum height above sea level. */
    public static final int MAX_ABOVE_SEA = 45;

    /** Farthest land still treated as "water adjacent" (in blocks). */
    public static final double MAX_RIVER_DISTANCE = 96;

    private SpawnPicker() {}

    /**
     * Pick a weighted-random suitable column.
     *
     * @return {@code [blockX, blockZ]}, or {@code null} when no column of the map
     *     is suitable.
     */
    public static int[] pick(ReliefRenderer.Map map, Random random) {
        int w = map.width, h = map.height, sea = map.seaLevel;
        float bpp = map.blocksPerPixel;
        // Distances are in pixels; score converts them to blocks with bpp.
        int[] dist = waterDistance(map);

        double total = 0;
        double[] weight = new double[w * h];
        // Skip the border strip, where neighbour lookups clamp to the edge.
        final int margin = 6;
        for (int z = margin; z < h - margin; z++) {
            for (int x = margin; x < w - margin; x++) {
                int k = z * w + x;
                double score = score(map, x, z, dist[k], bpp, sea);
                // Example: scores 0.5 and 1.0 become 0.25 and 1.0, so the better column is four
                // times as likely.
                weight[k] = score * score; // sharpen towards the best columns
                total += weight[k];
            }
        }
        if (total <= 0) return null;

        double r = random.nextDouble() * total;
        int pick = -1;
        // Roulette selection; pick ends on the last positive weight passed. total > 0 guarantees
        // one exists, so pick is never -1, even if rounding leaves r ≥ 0.
        for (int k = 0; k < weight.length && r >= 0; k++) {
            if (weight[k] <= 0) continue;
            r -= weight[k];
            pick = k;
        }

        // +0.5 returns the block at the pixel's centre.
        int x = pick % w, z = pick / w;
        return new int[]{
                Math.round(map.originX + (x + 0.5f) * bpp),
                Math.round(map.originZ + (z + 0.5f) * bpp)
        };
    }

    /** Suitability in 0..1; 0 means "never pick". */
    static double score(ReliefRenderer.Map map, int x, int z, int waterPixels,
                        float bpp, int sea) {
        ColumnSample c = map.at(x, z);
        // Any set flag rejects the column, including the stream bit.
        if (c.flags != 0) return 0; // any flagged column

        double above = c.height - sea;
        if (above < MIN_ABOVE_SEA || above > MAX_ABOVE_SEA) return 0;

        double slope = slope(map, x, z, bpp);
        if (slope > MAX_SLOPE) return 0;

        // No water source is reachable on the map, so the column is treated as infinitely far and
        // rejected.
        double river = waterPixels == Integer.MAX_VALUE
                ? Double.MAX_VALUE : waterPixels * bpp;
        // Example: at bpp 8, one pixel is 8 blocks; at bpp 2, 1 pixel (2 blocks) is too close.
        if (river < 4 || river > MAX_RIVER_DISTANCE) return 0;

        double climate = c.vTemperature < -0.45 || c.vTemperature > 0.55 ? 0.35 : 1.0;
        // The 0.02 floors keep columns at the limits pickable. Example: slope 0.125 and river 48
        // give 0.5 × 0.5 = 0.25.
        return Math.max(0.02, 1 - slope / MAX_SLOPE)
                * Math.max(0.02, 1 - river / MAX_RIVER_DISTANCE)
                * climate;
    }

    /** Local slope: the larger central height difference along x or z, per block. */
    public static double slope(ReliefRenderer.Map map, int x, int z, float bpp) {
        return Math.max(Math.abs(map.at(x + 1, z).height - map.at(x - 1, z).height),
                Math.abs(map.at(x, z + 1).height - map.at(x, z - 1).height)) / (2 * bpp);
    }

    /** Manhattan distance (in pixels) from every column to the nearest water-flagged
     *  column or stream on land — multi-source BFS across the grid. */
    public static int[] waterDistance(ReliefRenderer.Map map) {
        int w = map.width, h = map.height;
        int[] dist = new int[w * h];
        Arrays.fill(dist, Integer.MAX_VALUE);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int k = 0; k < dist.length; k++) {
            ColumnSample c = map.columns[k];
            // Sources: rivers, lakes, and streams above sea level.
            if (c.is(RtfTerrain.RIVER) || c.is(RtfTerrain.LAKE)
                    || c.is((byte) -128) && c.height >= map.seaLevel) {
                dist[k] = 0;
                queue.add(k);
            }
        }
        while (!queue.isEmpty()) {
            int k = queue.poll();
            // FIFO order with unit steps means the first distance assigned to a cell is already
            // minimal, so each cell is queued at most once.
            int x = k % w, z = k / w, d = dist[k] + 1;
            if (x > 0 && dist[k - 1] > d) {
                dist[k - 1] = d;
                queue.add(k - 1);
            }
            if (x < w - 1 && dist[k + 1] > d) {
                dist[k + 1] = d;
                queue.add(k + 1);
            }
            if (z > 0 && dist[k - w] > d) {
                dist[k - w] = d;
                queue.add(k - w);
            }
            if (z < h - 1 && dist[k + w] > d) {
                dist[k + w] = d;
                queue.add(k + w);
            }
        }
        return dist;
    }
}
