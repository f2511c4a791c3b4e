/*
 * Places deterministic streams on a world: each 48-block cell may seed one stream, which is traced
 * downhill on a 2-block lattice until it reaches water or sea level. Closed hollows along the way
 * are flood-filled into lakes whose water surface the stream then carries. `pathFrom` runs `trace`
 * at most once per cell at a time and keeps the result in a concurrent cache. `trace` reads
 * terrain through `Field`, a cache of height and wetness held in 128-block tiles. After tracing,
 * `wiggle`, `smooth`, `fillProfile` and `terrace` reshape the points and water levels.
 * `waterLevels` gathers every path near a rectangle and calls `rasterize` to turn each one into
 * per-column water levels, depths and flow flags.
 */
package net.dalmetia.terrainforged.engine.worldgen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.dalmetia.terrainforged.engine.config.TerrainSettings;
import net.dalmetia.terrainforged.engine.terrain.RtfTerrain;

public final class StreamNetwork {

    /**
     * Each cell of this size, in blocks, gives at most one stream start.
     */
    public static final int CELL = 48;
    /**
     * Lattice spacing: start points are masked to even coordinates and every move in `DIRS` is 2
     * blocks on each axis it uses.
     */
    public static final int STEP = 2;
    /**
     * Largest number of blocks the ground may stand above the water level. `trace` abandons a
     * stream that would cut deeper, and `fillProfile` caps raised water to this much above ground.
     */
    public static final int MAX_CUT = 10;
    /**
     * Sentinel meaning "no water here" in `waterLevels` output and "no lake" inside `trace`.
     */
    public static final int NONE = Integer.MIN_VALUE;
    /**
     * The flood fill gives up and reports a closed basin once it has taken more than this many
     * lattice cells.
     */
    static final int MAX_LAKE_CELLS = 900;
    static final int MIN_LAKE_CELLS = 10;
    /**
     * Extra margin added to `maxLength()` in `pathsNear`, so streams whose lakes spread past the
     * path itself are still found.
     */
    static final int LAKE_REACH = 160;
    public static final int MAX_POOL = 10;
    /**
     * Once the path cache holds more than this many cells, it is emptied completely rather than
     * trimmed.
     */
    private static final int CACHE_SIZE = 32768;
    /**
     * Stored in the cache for cells that were computed and have no stream, so they are not traced
     * again.
     */
    private static final Object NO_PATH = new Object();

    /**
     * The eight lattice neighbours. Diagonals are 2·√2 ≈ 2.83 blocks away, which is the divisor
     * used for slopes.
     */
    private static final int[][] DIRS = {
        {2, 0}, {-2, 0}, {0, 2}, {0, -2},
        {2, 2}, {2, -2}, {-2, 2}, {-2, -2}
    };

    private final RtfTerrain terrain;
    private final long seed;
    private final int seaLevel;
    private final int minAltitude;
    private final int maxSteps;
    private final double chance;

    /**
     * Immutable result of a trace: parallel arrays of point coordinates, water level and lake
     * flag, plus separate single-block lake columns and a bounding box.
     */
    public static final class Path {
        public final int[] x;
        public final int[] z;
        public final int[] water;
        public final boolean[] lake;
        public final int length;
        public final boolean reachesWater;
        public final int[] lakeX;
        public final int[] lakeZ;
        public final int[] lakeWater;
        public final int minX;
        public final int minZ;
        public final int maxX;
        public final int maxZ;

        /**
         * Copies only the first `n` path entries and the first `ln` lake entries out of the
         * oversized builder arrays. The bounds start inverted, so they stay inverted only if both
         * counts are zero. `trace` never builds a path with fewer than 8 points.
         */
        Path(int[] x, int[] z, int[] water, boolean[] lake, int n, boolean reachesWater, int[] lx, int[] lz, int[] lw, int ln) {
            this.x = Arrays.copyOf(x, n);
            this.z = Arrays.copyOf(z, n);
            this.water = Arrays.copyOf(water, n);
            this.lake = Arrays.copyOf(lake, n);
            this.length = n;
            this.reachesWater = reachesWater;
            this.lakeX = Arrays.copyOf(lx, ln);
            this.lakeZ = Arrays.copyOf(lz, ln);
            this.lakeWater = Arrays.copyOf(lw, ln);
            int loX = Integer.MAX_VALUE, loZ = Integer.MAX_VALUE;
            int hiX = Integer.MIN_VALUE, hiZ = Integer.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                loX = Math.min(loX, x[i]); loZ = Math.min(loZ, z[i]);
                hiX = Math.max(hiX, x[i]); hiZ = Math.max(hiZ, z[i]);
            }
            for (int i = 0; i < ln; i++) {
                // Lake blocks widen the box by 2 on every side, while path points are taken as
                // they are.
                loX = Math.min(loX, lx[i] - 2); loZ = Math.min(loZ, lz[i] - 2);
                hiX = Math.max(hiX, lx[i] + 2); hiZ = Math.max(hiZ, lz[i] + 2);
            }
            this.minX = loX; this.minZ = loZ; this.maxX = hiX; this.maxZ = hiZ;
        }

        /**
         * Channel widens downstream with i·STEP, the lattice distance from the source. For
         * example, i = 100 gives s = 200, which falls in the middle band and gives 1.25.
         */
        public float halfWidth(int i) {
            int s = i * STEP;
            return s < 120 ? 0.75f : s < 360 ? 1.25f : 1.75f;
        }

        /**
         * The ends and lake points are never steep. Any other point is steep when the water drops
         * entering or leaving it.
         */
        public boolean steep(int i) {
            if (i == 0 || i == length - 1 || lake[i]) return false;
            return water[i - 1] > water[i] || water[i] > water[i + 1];
        }

        /**
         * Two blocks deep wherever the half width is above 1, which means from point 60 onward (s
         * ≥ 120).
         */
        public int depth(int i) {
            return halfWidth(i) > 1.0f ? 2 : 1;
        }

        /**
         * Inclusive box test, with a 2-block margin around the path's bounds.
         */
        boolean overlaps(int ax, int az, int bx, int bz) {
            return maxX + 2 >= ax && minX - 2 <= bx && maxZ + 2 >= az && minZ - 2 <= bz;
        }
    }

    /**
     * One reusable sample per thread, because `sampleRaw` writes into the object it is given.
     */
    private final ThreadLocal<RtfTerrain.Sample> scratch = ThreadLocal.withInitial(RtfTerrain.Sample::new);
    /**
     * Futures let concurrent callers for the same cell wait on a single trace instead of repeating
     * it.
     */
    private final ConcurrentHashMap<Long, CompletableFuture<Object>> cache = new ConcurrentHashMap<>();

    public StreamNetwork(RtfTerrain terrain, long seed, TerrainSettings settings) {
        this.terrain = terrain;
        // Mixes a fixed constant into the world seed before hashing cells.
        this.seed = seed ^ 0xb5feafe733L;
        this.seaLevel = settings.seaLevel();
        this.chance = settings.get(TerrainSettings.Key.STREAM_CHANCE);
        this.minAltitude = (int) settings.get(TerrainSettings.Key.STREAM_MIN_ALTITUDE);
        // The cast runs before the integer division, so a maximum length of 1001 gives 500 steps.
        this.maxSteps = (int) settings.get(TerrainSettings.Key.STREAM_MAX_LENGTH) / STEP;
    }

    /**
     * `trace` rolls a value in [0, 1) and needs it below `chance`, so a chance of 0 could never
     * produce a stream anyway.
     */
    public boolean enabled() { return chance > 0.0; }

    public int maxLength() { return maxSteps * STEP; }

    /**
     * Scans every start cell whose stream could reach the rectangle, then keeps those whose box
     * overlaps it. With a reach of 1160 and minX = 0, the scan starts at cell floorDiv(-1160, 48)
     * = -25.
     */
    public List<Path> pathsNear(int minX, int minZ, int maxX, int maxZ) {
        List<Path> out = new ArrayList<>();
        if (!enabled()) return out;
        int reach = maxLength() + LAKE_REACH;
        int c0x = Math.floorDiv(minX - reach, CELL), c1x = Math.floorDiv(maxX + reach, CELL);
        int c0z = Math.floorDiv(minZ - reach, CELL), c1z = Math.floorDiv(maxZ + reach, CELL);
        for (int cz = c0z; cz <= c1z; cz++) {
            for (int cx = c0x; cx <= c1x; cx++) {
                Path p = pathFrom(cx, cz);
                if (p != null && p.overlaps(minX, minZ, maxX, maxZ)) out.add(p);
            }
        }
        return out;
    }

    /**
     * Returns the stream of every cell whose index range touches the rectangle, wherever that
     * stream later flows. No overlap filter is applied.
     */
    public List<Path> pathsStartingIn(int minX, int minZ, int maxX, int maxZ) {
        List<Path> out = new ArrayList<>();
        if (!enabled()) return out;
        for (int cz = Math.floorDiv(minZ, CELL); cz <= Math.floorDiv(maxZ, CELL); cz++) {
            for (int cx = Math.floorDiv(minX, CELL); cx <= Math.floorDiv(maxX, CELL); cx++) {
                Path p = pathFrom(cx, cz);
                if (p != null) out.add(p);
            }
        }
        return out;
    }

    public int[] waterLevels(int x0, int z0, int w, int h, int[] depth) {
        return waterLevels(x0, z0, w, h, depth, null);
    }

    /**
     * Output is row-major, w·h entries, holding NONE where no stream lies. `depth` and `flow` must
     * be at least that size. They are merged into (max and OR) rather than reset.
     */
    public int[] waterLevels(int x0, int z0, int w, int h, int[] depth, int[] flow) {
        int[] out = new int[w * h];
        Arrays.fill(out, NONE);
        for (Path p : pathsNear(x0, z0, x0 + w - 1, z0 + h - 1)) {
            rasterize(p, x0, z0, w, h, out, depth, flow);
        }
        return out;
    }

    /**
     * Draws each segment i→i+1 as a capsule of radius halfWidth(i). The last point pairs with
     * itself and draws a disk. Lake blocks are then stamped as single columns.
     */
    static void rasterize(Path p, int x0, int z0, int w, int h, int[] out, int[] depth, int[] flow) {
        for (int i = 0; i < p.length; i++) {
            int j = Math.min(i + 1, p.length - 1);
            float hw = p.halfWidth(i);
            int ax = p.x[i], az = p.z[i], bx = p.x[j], bz = p.z[j];
            // Box around the segment widened by the half width, then clipped to the output window.
            // The `continue` skips segments that fall entirely outside.
            int lx = (int) Math.floor(Math.min(ax, bx) - hw), hx = (int) Math.ceil(Math.max(ax, bx) + hw);
            int lz = (int) Math.floor(Math.min(az, bz) - hw), hz = (int) Math.ceil(Math.max(az, bz) + hw);
            lx = Math.max(lx, x0); lz = Math.max(lz, z0);
            hx = Math.min(hx, x0 + w - 1); hz = Math.min(hz, z0 + h - 1);
            if (lx > hx || lz > hz) continue;
            double vx = bx - ax, vz = bz - az, vv = vx * vx + vz * vz;
            for (int z = lz; z <= hz; z++) {
                for (int x = lx; x <= hx; x++) {
                    // Projection of the column onto the segment, clamped to [0, 1], which gives
                    // the nearest point on the segment.
                    double t = vv == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * vx + (z - az) * vz) / vv));
                    double dx = ax + t * vx - x, dz = az + t * vz - z;
                    if (dx * dx + dz * dz > hw * hw) continue;
                    int k = (z - z0) * w + (x - x0);
                    // Water level is interpolated along the segment. For example, water 70 → 68 at
                    // t = 0.5 gives 69.
                    int level = (int) Math.round(p.water[i] + (p.water[j] - p.water[i]) * t);
                    // Where paths or segments overlap, the lowest water level wins.
                    if (out[k] == NONE || level < out[k]) out[k] = level;
                    if (depth != null) depth[k] = Math.max(depth[k], p.depth(i));
                    // Takes the steepness of whichever end of the segment is nearer.
                    if (flow != null) flow[k] |= p.steep(t < 0.5 ? i : j) ? FLOW_STEEP : FLOW_STILL;
                }
            }
        }
        for (int i = 0; i < p.lakeX.length; i++) {
            int x = p.lakeX[i], z = p.lakeZ[i];
            if (x < x0 || z < z0 || x >= x0 + w || z >= z0 + h) continue;
            int k = (z - z0) * w + (x - x0);
            if (out[k] == NONE || p.lakeWater[i] < out[k]) out[k] = p.lakeWater[i];
            if (depth != null) depth[k] = Math.max(depth[k], 2);
            if (flow != null) flow[k] |= FLOW_STILL | FLOW_LAKE;
        }
    }

    /**
     * Returns the cell's stream, or null when the cell has none. Only the thread whose future wins
     * `putIfAbsent` runs `trace`. Any other caller blocks in `join` until that result is ready.
     */
    public Path pathFrom(int cx, int cz) {
        long key = RtfTerrain.pack(cx, cz);
        CompletableFuture<Object> f = cache.get(key);
        if (f == null) {
            // Clearing does not affect futures other threads already hold; those still complete
            // and can be joined.
            if (cache.size() > CACHE_SIZE) cache.clear();
            CompletableFuture<Object> mine = new CompletableFuture<>();
            f = cache.putIfAbsent(key, mine);
            if (f == null) {
                f = mine;
                try {
                    Path p = trace(cx, cz);
                    mine.complete(p == null ? NO_PATH : p);
                } catch (RuntimeException ex) {
                    cache.remove(key, mine);
                    mine.completeExceptionally(ex);
                    throw ex;
                }
            }
        }
        Object v = f.join();
        return v == NO_PATH ? null : (Path) v;
    }

    /**
     * Uses the top 53 bits of the hash to build a double in [0, 1).
     */
    private static double unit(long h) { return (h >>> 11) * 0x1.0p-53; }

    /**
     * 64-bit avalanche finalizer: xor-shift and multiply rounds, so nearby inputs give unrelated
     * outputs.
     */
    private static long mix(long h) {
        h ^= h >>> 33; h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33; h *= 0xc4ceb9fe1a85ec53L;
        return h ^ (h >>> 33);
    }

    static final double MEANDER = 0.9;
    static final int MEANDER_SCALE = 28;

    /**
     * Value noise in [-1, 1] on a 28-block lattice. Hashed corner values are blended bilinearly
     * using smoothstep weights, which gives a smooth, seed-dependent curve.
     */
    private static double meander(int x, int z, long seed) {
        double gx = x / (double) MEANDER_SCALE, gz = z / (double) MEANDER_SCALE;
        int ix = (int) Math.floor(gx), iz = (int) Math.floor(gz);
        double fx = gx - ix, fz = gz - iz;
        // Smoothstep 3f² − 2f³, so the value changes smoothly across lattice lines.
        fx = fx * fx * (3 - 2 * fx); fz = fz * fz * (3 - 2 * fz);
        double a = corner(ix, iz, seed), b = corner(ix + 1, iz, seed);
        double c = corner(ix, iz + 1, seed), d = corner(ix + 1, iz + 1, seed);
        return a + (b - a) * fx + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fz;
    }

    private static double corner(int x, int z, long seed) {
        // `*` binds tighter than `^`, so each coordinate is scaled by its constant before being
        // mixed into the seed.
        return unit(mix(seed ^ x * 0x9e3779b97f4a7c15L ^ z * 0xc2b2ae3d27d4eb4fL)) * 2 - 1;
    }

    private static boolean isWater(RtfTerrain.Sample s) {
        return (s.flags & (RtfTerrain.RIVER | RtfTerrain.LAKE | RtfTerrain.WETLAND | RtfTerrain.OCEAN)) != 0;
    }

    /**
     * Terrain is cached in 128×128-block tiles. The `>> 7` and `& 127` in this file depend on this
     * size.
     */
    private static final int GRID_TILE = 128;
    private final ConcurrentHashMap<Long, float[]> grid = new ConcurrentHashMap<>();

    private float[] gridTile(int x, int z) {
        long key = RtfTerrain.pack(x >> 7, z >> 7);
        float[] t = grid.get(key);
        if (t == null) {
            // Past 384 tiles, the whole tile cache is dropped at once.
            if (grid.size() > 384) grid.clear();
            // Each column holds an interleaved pair (height, water flag). NaN marks a column that
            // has not been sampled yet.
            float[] fresh = new float[GRID_TILE * GRID_TILE * 2];
            Arrays.fill(fresh, Float.NaN);
            t = grid.putIfAbsent(key, fresh);
            if (t == null) t = fresh;
        }
        return t;
    }

    private float gridValue(int x, int z, boolean water) {
        float[] t = gridTile(x, z);
        int i = ((z & (GRID_TILE - 1)) * GRID_TILE + (x & (GRID_TILE - 1))) * 2;
        float h = t[i], w = t[i + 1];
        if (Float.isNaN(h) || Float.isNaN(w)) {
            RtfTerrain.Sample s = scratch.get();
            terrain.sampleRaw(x, z, s);
            // A column counts as water if its flags say so or if it lies no more than half a block
            // above sea level.
            t[i + 1] = w = (isWater(s) || s.height <= seaLevel + 0.5) ? 1f : 0f;
            t[i] = h = (float) s.height;
        }
        return water ? w : h;
    }

    /**
     * Terrain view used by tracing, backed by the tile cache.
     */
    private final class Field {
        double height(int x, int z) { return gridValue(x, z, false); }
        boolean water(int x, int z) { return gridValue(x, z, true) > 0.0f; }
        double block(int x, int z) { return height(x, z); }
        /**
         * Weights sum to 1.0: 0.4 at the centre and 0.15 for each of four samples 4 blocks away.
         * This damps small bumps when choosing a downhill direction.
         */
        double smooth(int x, int z) {
            return 0.4 * height(x, z)
                    + 0.15 * (height(x + STEP * 2, z) + height(x - STEP * 2, z)
                    + height(x, z + STEP * 2) + height(x, z - STEP * 2));
        }
    }

    /**
     * Growable parallel arrays for path points and lake blocks. Each array doubles when full.
     */
    private static final class Builder {
        int[] x = new int[256], z = new int[256], w = new int[256];
        boolean[] lake = new boolean[256];
        int n;
        int[] lx = new int[64], lz = new int[64], lw = new int[64];
        int ln;

        void add(int px, int pz, int water, boolean inLake) {
            if (n == x.length) {
                x = Arrays.copyOf(x, n * 2); z = Arrays.copyOf(z, n * 2);
                w = Arrays.copyOf(w, n * 2); lake = Arrays.copyOf(lake, n * 2);
            }
            x[n] = px; z[n] = pz; w[n] = water; lake[n] = inLake; n++;
        }

        void addLake(int px, int pz, int water) {
            if (ln == lx.length) {
                lx = Arrays.copyOf(lx, ln * 2); lz = Arrays.copyOf(lz, ln * 2);
                lw = Arrays.copyOf(lw, ln * 2);
            }
            lx[ln] = px; lz[ln] = pz; lw[ln] = water; ln++;
        }
    }

    /**
     * Returns null when the cell has no stream or the stream cannot reach water. The same cell
     * hash drives the start roll, the start position and the meander noise.
     */
    Path trace(int cx, int cz) {
        long h = mix(seed + cx * 0x9e3779b97f4a7c15L + cz * 0xc2b2ae3d27d4eb4fL);
        double roll = unit(h);
        // First, cheap rejection using the raw chance.
        if (roll >= chance) return null;

        // `&` binds looser than `+`, so the whole sum is made even. The offset runs 8..39 into the
        // cell. For example, cx = 1 with a hash of 0.5 gives 48 + 8 + 16 = 72.
        int x = cx * CELL + 8 + (int) (unit(mix(h + 1)) * 32) & ~(STEP - 1);
        int z = cz * CELL + 8 + (int) (unit(mix(h + 2)) * 32) & ~(STEP - 1);
        RtfTerrain.Sample s = scratch.get();
        terrain.sampleRaw(x, z, s);
        if (isWater(s) || (s.flags & (RtfTerrain.VOLCANO | RtfTerrain.CRATER)) != 0) return null;
        double above = s.height - seaLevel;
        if (above < minAltitude) return null;
        // At `minAltitude` the factor is 0.35, and it reaches 1 at 32.5 blocks higher. For
        // example, 20 blocks above `minAltitude` gives 0.35 + 0.4 = 0.75.
        double altitudeFactor = Math.min(1.0, 0.35 + (above - minAltitude) / 50.0);
        // Moisture 0 gives 0.7, and moisture 0.5 or more gives 1.0.
        double wetFactor = Math.min(1.0, 0.7 + 0.6 * s.moisture);
        // Reuses the same roll, so a stream starts with probability chance × altitudeFactor ×
        // wetFactor.
        if (roll >= chance * altitudeFactor * wetFactor) return null;

        Field f = new Field();
        Builder b = new Builder();
        Set<Long> visited = new HashSet<>();

        // The water level begins at the floored ground height and, outside lakes, can only fall
        // from here.
        int water = (int) Math.floor(f.height(x, z));
        b.add(x, z, water, false);
        visited.add(RtfTerrain.pack(x, z));

        boolean reached = false;
        int revisits = 0;

        // Each pass either takes one downhill step, or fills the hollow it is stuck in and walks
        // that fill's route out. The step check runs only between passes, so a long route can push
        // the point count past `maxSteps`.
        while (b.n < maxSteps) {
            double here = f.smooth(x, z);
            double[] slopes = new double[DIRS.length];
            int steepest = -1;
            for (int d = 0; d < DIRS.length; d++) {
                int nx = x + DIRS[d][0], nz = z + DIRS[d][1];
                // Visited neighbours get a negative slope, so they can never be chosen.
                if (visited.contains(RtfTerrain.pack(nx, nz))) {
                    slopes[d] = -1;
                    continue;
                }
                // Drop per block of distance, measured on the smoothed surface.
                slopes[d] = (here - f.smooth(nx, nz)) / (DIRS[d][0] != 0 && DIRS[d][1] != 0 ? 2.83 : 2.0);
                if (slopes[d] > 0.01 && (steepest < 0 || slopes[d] > slopes[steepest])) steepest = d;
            }
            int bx = 0, bz = 0;
            double bestSlope = steepest < 0 ? 0 : slopes[steepest];
            if (steepest >= 0) {
                // Target heading is the steepest direction, turned by up to 0.9 rad of meander
                // noise.
                double fall = Math.atan2(DIRS[steepest][1], DIRS[steepest][0]);
                double want = fall + MEANDER * meander(x, z, h);
                double bestScore = -1;
                for (int d = 0; d < DIRS.length; d++) {
                    // Only neighbours at least 45% as steep as the steepest one may compete.
                    if (slopes[d] <= 0.01 || slopes[d] < bestSlope * 0.45) continue;
                    // Score is the slope scaled by 0.55 to 1.0 depending on how closely the
                    // direction matches the target. For example, a neighbour 0.9 rad off the
                    // target keeps about 0.83 of its slope.
                    double score = slopes[d] * (0.55 + 0.45 * Math.cos(Math.atan2(DIRS[d][1], DIRS[d][0]) - want));
                    if (score > bestScore) {
                        bestScore = score;
                        bx = x + DIRS[d][0];
                        bz = z + DIRS[d][1];
                    }
                }
            }
            List<int[]> steps = new ArrayList<>();
            Set<Long> lakeArea = null;
            int lakeLevel = NONE;
            if (bestSlope > 0.01) {
                steps.add(new int[]{bx, bz});
            } else {
                // Standing within 3 blocks of sea level with no way down counts as reaching water.
                if (f.height(x, z) <= seaLevel + 3) { reached = true; break; }
                Set<Long> blocked = new HashSet<>();
                // Earlier path points are walls for the fill, except the last 6, so the flood
                // cannot run back up the channel. With 6 or fewer points nothing is blocked.
                for (int k = 0; k < b.n - 6; k++) blocked.add(RtfTerrain.pack(b.x[k], b.z[k]));
                FillResult fill = fill(f, x, z, blocked);
                if (fill == null) return null;
                int k0 = b.n - 1;
                while (k0 >= 0 && f.height(b.x[k0], b.z[k0]) < fill.level + 1) k0--;
                // The lake surface is capped at the water level of that point.
                lakeLevel = k0 >= 0 ? Math.min(fill.level, b.w[k0]) : fill.level;
                LinkedHashSet<Long> area = lakeArea(f, fill.cells, lakeLevel);
                lakeLevel = Math.min(lakeLevel, shoreLevel(f, area, lakeLevel));
                // A lake lower than the stream's current water level is dropped, and no points are
                // marked as lake.
                if (lakeLevel < water) {
                    lakeLevel = NONE;
                } else {
                    for (int k = b.n - 1; k > k0; k--) { b.w[k] = lakeLevel; b.lake[k] = true; }
                    water = lakeLevel;
                    int[] shore = lakeBlocks(area, f, lakeLevel);
                    if (shore != null) {
                        // `lakeBlocks` returns flattened x, z pairs.
                        for (int k = 0; k + 1 < shore.length; k += 2) b.addLake(shore[k], shore[k + 1], lakeLevel);
                    }
                }
                // A closed basin ends the stream. It counts as reaching water only if lake blocks
                // were actually stored.
                if (fill.closed) {
                    if (lakeLevel != NONE && b.ln != 0) reached = true;
                    break;
                }
                // The route leads out through the spill point. The flooded area is marked visited
                // after the walk, so later steps cannot re-enter it.
                lakeArea = fill.area;
                steps.addAll(fill.route);
            }
            boolean stop = false;
            for (int[] st : steps) {
                int nx = st[0], nz = st[1];
                // Route steps may cross visited cells up to 24 times in total. The 25th revisit
                // abandons the stream.
                if (!visited.add(RtfTerrain.pack(nx, nz)) && ++revisits > 24) return null;
                double g = f.height(nx, nz);
                int ground = (int) Math.floor(g);
                boolean inLake = lakeLevel != NONE && g < lakeLevel + 1;
                if (!inLake) {
                    // For example, water 60 over ground 72 is a 12-block cut, more than 10, so the
                    // stream is abandoned.
                    if (ground - water > MAX_CUT) return null;
                    water = Math.min(water, ground);
                }
                x = nx; z = nz;
                // On reaching a water cell, the level is pushed to at least one below sea level,
                // the point is added, and tracing ends.
                if (f.water(nx, nz)) {
                    water = Math.min(water, seaLevel - 1);
                    b.add(x, z, water, false);
                    reached = true;
                    stop = true;
                    break;
                }
                b.add(x, z, water, inLake);
            }
            if (stop) break;
            if (lakeArea != null) visited.addAll(lakeArea);
        }

        // The finishing order matters. `wiggle` and `smooth` move points, `fillProfile` then
        // recomputes water against the ground at the new positions, and `terrace` flattens the
        // result.
        if (!reached || b.n < 8) return null;
        wiggle(f, b, h);
        smooth(b);
        fillProfile(f, b);
        terrace(b.w, b.lake, b.n, h);
        return new Path(b.x, b.z, b.w, b.lake, b.n, true, b.lx, b.lz, b.lw, b.ln);
    }

    /**
     * Converts wet lattice cells into block columns. Each wet cell stamps its 3×3 block
     * neighbourhood: all of it when all eight lattice neighbours are wet, otherwise only the
     * blocks whose own ground is below level + 1.
     */
    private static LinkedHashSet<Long> lakeArea(Field f, List<int[]> cells, int level) {
        Set<Long> wet = new HashSet<>();
        for (int[] c : cells) if (f.height(c[0], c[1]) < level + 1) wet.add(RtfTerrain.pack(c[0], c[1]));
        LinkedHashSet<Long> blocks = new LinkedHashSet<>();
        for (int[] c : cells) {
            if (!wet.contains(RtfTerrain.pack(c[0], c[1]))) continue;
            boolean interior = true;
            for (int[] d : DIRS) interior &= wet.contains(RtfTerrain.pack(c[0] + d[0], c[1] + d[1]));
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                long k = RtfTerrain.pack(c[0] + dx, c[1] + dz);
                if (blocks.contains(k)) continue;
                if (interior || f.block(c[0] + dx, c[1] + dz) < level + 1) blocks.add(k);
            }
        }
        return blocks;
    }

    /**
     * Lowers the level to one below the lowest ground just outside the area. For example, a rim
     * block at height 64.7 caps the level at 63.
     */
    private static int shoreLevel(Field f, LinkedHashSet<Long> blocks, int level) {
        int lowest = level;
        for (long k : blocks) {
            // x is read from the high 32 bits of the key and z from the low 32 bits.
            int x = (int) (k >> 32), z = (int) k;
            int[][] nb = {{x + 1, z}, {x - 1, z}, {x, z + 1}, {x, z - 1}};
            for (int[] n : nb) {
                if (blocks.contains(RtfTerrain.pack(n[0], n[1]))) continue;
                lowest = Math.min(lowest, (int) Math.floor(f.block(n[0], n[1])) - 1);
            }
        }
        return lowest;
    }

    /**
     * Keeps the area blocks that lie below the surface. Fewer than 40 gives null, so no lake
     * blocks are stored, while the path points stay marked as lake.
     */
    private static int[] lakeBlocks(LinkedHashSet<Long> area, Field f, int level) {
        List<Long> keep = new ArrayList<>();
        for (long k : area) if (f.block((int) (k >> 32), (int) k) < level + 1) keep.add(k);
        if (keep.size() < 40) return null;
        int[] out = new int[keep.size() * 2];
        int i = 0;
        for (long k : keep) { out[i++] = (int) (k >> 32); out[i++] = (int) k; }
        return out;
    }

    /**
     * `area` holds every cell the fill took, `cells` the subset lying below level + 1, and `route`
     * the lattice steps from just after the start to the exit cell.
     */
    private static final class FillResult {
        int level;
        boolean closed;
        final Set<Long> area = new HashSet<>();
        final List<int[]> cells = new ArrayList<>();
        final List<int[]> route = new ArrayList<>();
    }

    /**
     * Priority flood from the stuck point, lowest cell first. `spill` tracks the highest height
     * popped so far, which is how high water must rise to escape. Returns null only if the queue
     * empties before an exit or the cell cap is reached.
     */
    private FillResult fill(Field f, int x, int z, Set<Long> blocked) {
        PriorityQueue<double[]> queue = new PriorityQueue<>((p, q) -> Double.compare(p[0], q[0]));
        Map<Long, Long> parent = new HashMap<>();
        long start = RtfTerrain.pack(x, z);
        parent.put(start, start);
        queue.add(new double[]{f.height(x, z), x, z});
        double spill = f.height(x, z);
        List<long[]> taken = new ArrayList<>();

        while (!queue.isEmpty()) {
            double[] c = queue.poll();
            int px = (int) c[1], pz = (int) c[2];
            long key = RtfTerrain.pack(px, pz);
            // An exit is found either when a popped cell lies more than a block below the floored
            // spill after the fill has risen over a block, or when any cell other than the start
            // is water. For example, start 60 and spill 63.4 make 61.9 an exit, giving level 62.
            if ((spill > f.height(x, z) + 1 && c[0] < Math.floor(spill) - 1)
                    || (f.water(px, pz) && key != start)) {
                FillResult r = new FillResult();
                r.level = (int) Math.floor(spill) - 1;
                for (long[] t : taken) {
                    if (f.height((int) t[0], (int) t[1]) < r.level + 1) r.cells.add(new int[]{(int) t[0], (int) t[1]});
                    r.area.add(RtfTerrain.pack((int) t[0], (int) t[1]));
                }
                List<int[]> back = new ArrayList<>();
                // Follows parent links from the exit back to the start. The start itself is left
                // out, and the list is reversed into walking order.
                for (long k = key; k != start; k = parent.get(k)) back.add(new int[]{(int) (k >> 32), (int) k});
                for (int i = back.size() - 1; i >= 0; i--) r.route.add(back.get(i));
                return r;
            }
            spill = Math.max(spill, c[0]);
            taken.add(new long[]{px, pz});
            // Once the cap is passed, the basin is treated as closed. Its level comes from the
            // lower of the spill and the next cell queued.
            if (taken.size() > MAX_LAKE_CELLS) {
                FillResult r = new FillResult();
                r.closed = true;
                r.level = (int) Math.floor(Math.min(spill, queue.isEmpty() ? spill : queue.peek()[0])) - 1;
                for (long[] t : taken) if (f.height((int) t[0], (int) t[1]) < r.level + 1)
                    r.cells.add(new int[]{(int) t[0], (int) t[1]});
                return r;
            }
            for (int[] d : DIRS) {
                int nx = px + d[0], nz = pz + d[1];
                long nk = RtfTerrain.pack(nx, nz);
                // `parent` doubles as the seen set, and blocked cells never enter the queue.
                if (parent.containsKey(nk) || blocked.contains(nk)) continue;
                parent.put(nk, key);
                queue.add(new double[]{f.height(nx, nz), nx, nz});
            }
        }
        return null;
    }

    static final double WIGGLE = 2.4;

    /**
     * Shifts each interior point sideways by up to 2.4 blocks, following 1-D noise along the point
     * index. Points next to lake points are skipped. Results go into copies, so every offset is
     * computed from the original neighbours.
     */
    private static void wiggle(Field f, Builder b, long seed) {
        int[] nx = Arrays.copyOf(b.x, b.n);
        int[] nz = Arrays.copyOf(b.z, b.n);
        for (int i = 1; i < b.n - 1; i++) {
            if (b.lake[i] || b.lake[i - 1] || b.lake[i + 1]) continue;
            double dx = b.x[i + 1] - b.x[i - 1], dz = b.z[i + 1] - b.z[i - 1];
            double len = Math.hypot(dx, dz);
            if (len == 0) continue;
            double off = WIGGLE * meander(i * STEP, 7919, seed ^ 0x2545f4914f6cdd1dL);
            // (−dz, dx)/len is the unit perpendicular to the local direction of flow.
            int cx = (int) Math.round(b.x[i] - dz / len * off);
            int cz = (int) Math.round(b.z[i] + dx / len * off);
            // Shifts that would climb more than a block or land in water are rejected.
            if (f.height(cx, cz) > f.height(b.x[i], b.z[i]) + 1 || f.water(cx, cz)) continue;
            nx[i] = cx; nz[i] = cz;
        }
        System.arraycopy(nx, 0, b.x, 0, b.n);
        System.arraycopy(nz, 0, b.z, 0, b.n);
    }

    /**
     * 1-2-1 averaging of interior points, skipping points next to lakes. For example, x values 10,
     * 14, 16 average to 13.5, which rounds to 14.
     */
    private static void smooth(Builder b) {
        int[] nx = Arrays.copyOf(b.x, b.n);
        int[] nz = Arrays.copyOf(b.z, b.n);
        for (int i = 1; i < b.n - 1; i++) {
            if (b.lake[i] || b.lake[i - 1] || b.lake[i + 1]) continue;
            nx[i] = (int) Math.round((b.x[i - 1] + 2.0 * b.x[i] + b.x[i + 1]) / 4);
            nz[i] = (int) Math.round((b.z[i - 1] + 2.0 * b.z[i] + b.z[i + 1]) / 4);
        }
        System.arraycopy(nx, 0, b.x, 0, b.n);
        System.arraycopy(nz, 0, b.z, 0, b.n);
    }

    /**
     * The backward pass keeps water between ground and ground + MAX_CUT while following the
     * downstream level. For example, ground 62 with 75 downstream gives 72. The forward pass then
     * makes the levels never rise downstream, lake points included.
     */
    private static void fillProfile(Field f, Builder b) {
        for (int i = b.n - 2; i >= 0; i--) {
            if (b.lake[i]) continue;
            int ground = (int) Math.floor(f.height(b.x[i], b.z[i]));
            b.w[i] = Math.max(ground, Math.min(b.w[i + 1], ground + MAX_CUT));
        }
        for (int i = 1; i < b.n; i++) b.w[i] = Math.min(b.w[i], b.w[i - 1]);
    }

    /**
     * Flattens the water into steps. From `i`, the run extends while the level stays within `step`
     * of w[i`], and every point in the run takes the run's last value. For example, 70, 70, 69,
     * 69, 68 with step 1 becomes 69, 69, 69, 69, 68.
     */
    static void terrace(int[] w, boolean[] lake, int n, long hash) {
        int i = 0;
        while (i < n) {
            if (lake[i]) { i++; continue; }
            int ahead = Math.min(n - 1, i + 8);
            // The step size is set by the slope over the next 8 points. For example, a drop of 6
            // over 16 blocks is 0.375, so 2-block steps are allowed.
            double slope = (w[i] - w[ahead]) / (double) Math.max(1, (ahead - i) * STEP);
            int step = slope > 0.3 ? 2 : 1;
            int e = i;
            while (e + 1 < n && !lake[e + 1] && w[i] - w[e + 1] <= step) e++;
            for (int k = i; k < e; k++) w[k] = w[e];
            i = e + 1;
        }
    }

    /**
     * Bits OR'd into the `flow` array by `rasterize`. A column can carry several of them when
     * paths or lakes overlap.
     */
    public static final int FLOW_STEEP = 0x01;
    public static final int FLOW_STILL = 0x02;
    public static final int FLOW_LAKE = 0x04;
}
