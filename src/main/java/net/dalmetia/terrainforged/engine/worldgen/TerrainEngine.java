package net.dalmetia.terrainforged.engine.worldgen;

import net.dalmetia.terrainforged.engine.config.TerrainSettings;
import net.dalmetia.terrainforged.engine.terrain.RtfTerrain;

/**
 * Turns a (x, z) coordinate into a {@link ColumnSample}, reproducibly, with no
 * Minecraft dependency.
 *
 * <p>{@link #sample} uses a per-thread cache of 4096 reusable column slots, so repeated
 * reads of the same columns do not allocate.</p>
 */
public final class TerrainEngine {

    private final long seed;
    private final TerrainSettings settings;
    private final RtfTerrain terrain;
    private final int minHeight;

    /** Per-thread column cache. */
    private final ThreadLocal<Scratch> scratch = ThreadLocal.withInitial(Scratch::new);

    /** Built lazily on first use. */
    private volatile StreamNetwork streams;
    /** Built lazily on first use. */
    private volatile SurfaceDecorator decorator;

    public TerrainEngine(long seed, TerrainSettings settings) {
        this(seed, settings, -64);
    }

    /**
     * Column sample heights are clamped at {@code minY + 8}.
     */
    public TerrainEngine(long seed, TerrainSettings settings, int minY) {
        this.seed = seed;
        this.settings = settings;
        this.terrain = new RtfTerrain(seed, settings);
        // Heights are clamped 8 blocks above the world bottom; with the default minY of -64 the
        // floor is -56.
        this.minHeight = minY + 8;
    }

    public long seed() { return seed; }
    public TerrainSettings settings() { return settings; }
    public RtfTerrain terrain() { return terrain; }

    /** The stream network, built on first access and cached here. */
    public StreamNetwork streams() {
        // The volatile field is read once outside the lock and checked again inside it, so the
        // network is built at most once per engine.
        StreamNetwork s = streams;
        if (s == null) {
            synchronized (this) {
                if (streams == null) streams = new StreamNetwork(terrain, seed, settings);
                s = streams;
            }
        }
        return s;
    }

    public SurfaceDecorator surfaceDecorator() {
        SurfaceDecorator d = decorator;
        if (d == null) {
            synchronized (this) {
                if (decorator == null) decorator = new SurfaceDecorator(this);
                d = decorator;
            }
        }
        return d;
    }

    /**
     * Settings hold doubles; any value of 0.5 or more switches the feature on.
     */
    public boolean decorateErosion() { return settings.get(TerrainSettings.Key.EROSION_DECORATOR) >= 0.5; }

    public boolean decorateSnow() { return settings.get(TerrainSettings.Key.NATURAL_SNOW) >= 0.5; }

    public boolean smoothSnow() { return settings.get(TerrainSettings.Key.SMOOTH_SNOW) >= 0.5; }

    public long continentAt(int x, int z) {
        return terrain.continentAt(x, z);
    }

    /** Sample a single column; the returned instance is reused by later calls on this thread. */
    public ColumnSample sample(int x, int z) {
        Scratch s = scratch.get();
        // Hashes (x, z) into one of SIZE slots. On a collision the slot is recomputed and
        // overwritten, so a sample returned earlier can change under its holder.
        int slot = (int) ((x * 0x9E3779B1L + z * 0x85EBCA77L) >>> 7) & (Scratch.SIZE - 1);
        ColumnSample hit = s.cache[slot];
        if (hit != null && hit.x == x && hit.z == z) {
            s.hits++;
            return hit;
        }
        s.misses++;
        // Reuses the evicted instance instead of allocating a new one, which is why samples must
        // not be kept across calls.
        ColumnSample out = hit != null ? hit : (s.cache[slot] = new ColumnSample());
        compute(x, z, s, out);
        return out;
    }

    /** @see #sample(int, int) — allocating variant; caller owns and may retain the instance. */
    public ColumnSample compute(int x, int z) {
        ColumnSample out = new ColumnSample();
        // A fresh Scratch has no last tile, so this call always asks the terrain for the tile and
        // never touches the thread's cache.
        compute(x, z, new Scratch(), out);
        return out;
    }

    private void compute(int x, int z, Scratch s, ColumnSample out) {
        RtfTerrain.TileData d = s.lastTile;
        // Tiles are 128 blocks on each side.
        if (d == null || x < d.x0 || z < d.z0
            || x >= d.x0 + 128
            || z >= d.z0 + 128) {
            d = s.lastTile = terrain.tileAt(x, z);
        }
        int i = d.index(x, z);
        out.x = x;
        out.z = z;
        // Only height is clamped; heightRaw below uses the unclamped value.
        out.height = Math.max(minHeight, d.height[i]);
        out.heightRaw = d.height[i] / terrain.levels().worldHeight;
        out.gradient = d.gradient[i];
        out.sediment = d.sediment[i];
        out.riverMask = d.riverMask[i];
        out.flags = d.flags[i];
        out.vContinentalness = d.continentalness[i];
        out.vErosion = d.erosion[i];
        out.vWeirdness = d.weirdness[i];
        out.vTemperature = d.temperature[i];
        out.vHumidity = d.moisture[i];
    }

    /** Preview of the raw field at a coordinate, without the tile cache. */
    public ColumnSample preview(int x, int z) {
        RtfTerrain.Sample r = new RtfTerrain.Sample();
        terrain.sampleRaw(x, z, r);
        ColumnSample out = new ColumnSample();
        out.x = x;
        out.z = z;
        copy(r, out);
        return out;
    }

    /** Copies a raw sample into a column, clamping the height like {@link #compute} does. */
    void copy(RtfTerrain.Sample r, ColumnSample out) {
        out.height = Math.max(minHeight, r.height);
        out.heightRaw = r.heightRaw;
        out.gradient = r.gradient;
        out.sediment = r.sediment;
        out.riverMask = r.riverMask;
        out.flags = r.flags;
        out.vContinentalness = r.continentalness;
        out.vErosion = r.erosion;
        out.vWeirdness = r.weirdness;
        out.vTemperature = r.temperature;
        out.vHumidity = r.moisture;
    }

    /**
     * Bulk preview of a 128×128 grid around the given centre.
     */
    public ColumnSample[] previewTile(int centerX, int centerZ, float blocksPerPixel) {
        // The output is always 128×128, whatever blocksPerPixel is. The raw samples are allocated
        // up front because preview writes into them.
        int n = 128;
        RtfTerrain.Sample[] raw = new RtfTerrain.Sample[n * n];
        for (int i = 0; i < raw.length; i++) raw[i] = new RtfTerrain.Sample();
        terrain.preview(centerX, centerZ, blocksPerPixel, raw);
        ColumnSample[] out = new ColumnSample[raw.length];
        for (int i = 0; i < raw.length; i++) {
            out[i] = new ColumnSample();
            copy(raw[i], out[i]);
        }
        return out;
    }

    /** This thread's column cache hits and misses, followed by the first three terrain stats. */
    public long[] cacheStats() {
        Scratch s = scratch.get();
        long[] t = terrain.stats();
        // Hits and misses count only this thread's cache, not the whole engine.
        return new long[]{s.hits, s.misses, t[0], t[1], t[2]};
    }

    private static final class Scratch {
        /**
         * Must stay a power of two, since sample masks the hash with SIZE - 1.
         */
        static final int SIZE = 4096;
        final ColumnSample[] cache = new ColumnSample[SIZE];
        long hits;
        long misses;
        RtfTerrain.TileData lastTile;
    }
}
