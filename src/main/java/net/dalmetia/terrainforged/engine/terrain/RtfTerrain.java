package net.dalmetia.terrainforged.engine.terrain;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;

import net.dalmetia.terrainforged.engine.config.TerrainSettings;
import net.dalmetia.terrainforged.engine.config.TerrainSettings.Key;
import net.dalmetia.terrainforged.engine.noise.Hash;
import net.dalmetia.terrainforged.engine.rtf.noise.module.Noise;
import net.dalmetia.terrainforged.engine.rtf.noise.module.Noises;
import net.dalmetia.terrainforged.engine.rtf.noise.module.Noises.Fractal;
import net.dalmetia.terrainforged.engine.rtf.settings.Preset;

/**
 * The terrain generator: continents, climate, regions of nine terrain types, rivers with lakes
 * and wetlands, volcanoes, and a droplet erosion pass over cached 128 x 128 tiles.
 *
 * <p>Every value is a function of (seed, settings, x, z); the caches only remember results, so
 * threads and call order never change the terrain.</p>
 */
public final class RtfTerrain {

    /** Tile side in blocks. */
    private static final int TILE = 128;
    private static final int TILE_CACHE = 64;
    private static final int NETWORK_CACHE = 64;

    /** Column flags. */
    public static final byte RIVER = 1, LAKE = 2, WETLAND = 4, VOLCANO = 8, CRATER = 16, COAST = 32, OCEAN = 64;
    private static final int MULTI = 0, SINGLE = 1, IMPROVED = 2, EXPERIMENTAL = 3, INFINITE = 4;

    // The nine terrain types in settings order: steppe, plains, hills, dales, plateau, badlands,
    // torridonian, mountains, volcano. Base elevation, relief, feature size (blocks), noise type,
    // octaves, and value on the erosion channel (-1 rugged, 1 flat).
    private static final double[] BASE = {0.06, 0.03, 0.07, 0.08, 0.2, 0.1, 0.1, 0.14, 0.05};
    private static final double[] RELIEF = {0.1, 0.07, 0.3, 0.26, 0.22, 0.3, 0.4, 0.7, 0.1};
    private static final double[] SIZE = {300, 350, 260, 300, 400, 240, 220, 480, 220};
    private static final int[] KIND = {Noises.PERLIN, Noises.PERLIN, Noises.PERLIN, Noises.BILLOW,
        Noises.PERLIN, Noises.RIDGE, Noises.PERLIN2, Noises.RIDGE, Noises.PERLIN};
    private static final int[] OCTAVES = {3, 3, 4, 3, 4, 4, 5, 5, 3};
    private static final double[] ROUGH = {0.55, 0.75, 0.1, 0.3, 0.45, -0.2, -0.45, -0.85, -0.6};
    private static final int PLATEAU = 4, BADLANDS = 5, TORRIDONIAN = 6, MOUNTAINS = 7, VOLCANO_TYPE = 8;

    /** Sea-relative base height at the continent control points (0, deep .. inland, 1). */
    private static final double[] BASE_HEIGHT = {-40, -30, -12, 1, 2, 4, 4};
    /** Continentalness at the same control points. */
    private static final double[] CONTINENTALNESS = {-1, -0.455, -0.3, -0.19, -0.11, 0.05, 1};
    /** Region blend band, in region cells. */
    private static final double BLEND = 0.12;
    /** River step length and the widest valley, in blocks; bucket size of the river index. */
    private static final int STEP = 48, VALLEY = 192, BUCKET = 64;
    private static final int MAIN = 0, BRANCH = 1, LAKE_F = 2, WETLAND_F = 3, STRIDE = 9;
    // Droplet physics.
    private static final double INERTIA = 0.1, CAPACITY = 2, GRAVITY = 1, EVAPORATION = 0.03, SEDIMENT = 400;

    /** Vertical levels. */
    public static final class Levels {
        /** The highest natural land, in blocks. */
        public final float worldHeight;

        Levels(float worldHeight) {
            this.worldHeight = worldHeight;
        }
    }

    /** One raw column; see {@link TileData} for the meaning of the fields. */
    public static final class Sample {
        public float height, heightRaw, gradient, sediment, riverMask;
        public byte flags;
        public float continentalness, erosion, weirdness, temperature, moisture;
    }

    /**
     * A 128 x 128 tile after the erosion pass. Heights in blocks; gradient the steepness (0 flat,
     * 1 at 45 degrees); sediment what erosion deposited (0..255); riverMask 1 in a river bed falling
     * to 0 at the outer edge of its banks; flags 1 river, 2 lake, 4 wetland, 8 volcano, 16 crater,
     * 32 coast, 64 ocean; climate values in [-1, 1].
     */
    public static final class TileData {
        public final int x0, z0;
        public final float[] height = new float[TILE * TILE], gradient = new float[TILE * TILE],
                sediment = new float[TILE * TILE], riverMask = new float[TILE * TILE],
                continentalness = new float[TILE * TILE], erosion = new float[TILE * TILE],
                weirdness = new float[TILE * TILE], temperature = new float[TILE * TILE],
                moisture = new float[TILE * TILE];
        public final byte[] flags = new byte[TILE * TILE];

        TileData(int x0, int z0) {
            this.x0 = x0;
            this.z0 = z0;
        }

        /** Array index of world column (x, z) in this tile. */
        public int index(int x, int z) {
            // There is no bounds check: (x, z) must lie inside this tile.
            return (z - z0) * TILE + (x - x0);
        }
    }

    /** Main or branch river figures. */
    private record River(double depth, double minBank, double maxBank, double bank, double bed, double fade) {
        double reach() {
            // This is the widest reach of a channel when wf is at most 1. A half bed of bed / 2,
            // one bank, and a valley of 2 * bank + VALLEY sum to bed / 2 + 3 * bank + VALLEY.
            return bed / 2 + 3 * bank + VALLEY;
        }
    }

    /** One continent's rivers, lakes and wetlands, with a bucket index. */
    private record Network(float[] f, int bx, int bz, int w, int h, int[] start, int[] items) {
    }

    /** Per-thread working state. */
    private static final class Scratch {
        final int[] cx = new int[9], cz = new int[9];
        final double[] px = new double[9], pz = new double[9], d = new double[9];
        double d1, d2, edge, cone, shield, rough;
        float mask;
        long cell, netCell;
        Network net;
        byte flag;
        final Sample side = new Sample();
    }

    private final long seed;
    private final Levels levels;
    private final int sea, type, seedContinent, seedRegion, seedBiome, seedErosion;
    private final double worldHeight, cScale, cJitter, skipping, variance, vScale, regionSize, biomeSize;
    private final double warpStrength, edgeStrength, volcanoRadius;
    private final double[] ctl = new double[7], weight = new double[9], base = new double[9], vert = new double[9];
    private final double[] temp = new double[5], moist = new double[5];
    private final boolean fancy;
    private final Noise macro;
    private final Fractal coast, warpX, warpZ, regionX, regionZ, biomeX, biomeZ, edgeX, edgeZ, tempNoise, moistNoise,
            weird, meanderX, meanderZ, bankNoise, wetNoise, ridgeWarp;
    private final Fractal[] shape = new Fractal[9];
    private final River main, branch;
    private final int riverCount;
    private final double lakeChance, lakeStart0, lakeStart1, lakeDepth, lakeSize0, lakeSize1, lakeBank0, lakeBank1;
    private final double wetChance, wetSize0, wetSize1;
    private final int droplets, lifetime, smoothIterations, margin;
    private final double volume, velocity, erodeRate, depositRate, smoothRadius, smoothRate;

    private final ThreadLocal<Scratch> scratch = ThreadLocal.withInitial(Scratch::new);
    private final ConcurrentHashMap<Long, Network> networks = new ConcurrentHashMap<>();
    /**
     * With access order on, this is an LRU map holding at most 64 tiles. LinkedHashMap is not
     * thread-safe, so every access must hold the lock on tiles.
     */
    private final Map<Long, CompletableFuture<TileData>> tiles = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, CompletableFuture<TileData>> eldest) {
            return size() > TILE_CACHE;
        }
    };
    private final AtomicLong hits = new AtomicLong(), misses = new AtomicLong(), built = new AtomicLong();

    public RtfTerrain(long seed, TerrainSettings settings) {
        this.seed = seed;
        sea = settings.seaLevel();
        worldHeight = settings.maxElevation();
        levels = new Levels((float) worldHeight);
        seedContinent = seed(1);
        seedRegion = seed(2);
        seedBiome = seed(3);
        seedErosion = seed(4);

        // World.
        type = (int) settings.get(Key.CONTINENT_TYPE);
        cScale = settings.get(Key.CONTINENT_SCALE);
        cJitter = settings.get(Key.CONTINENT_JITTER);
        skipping = settings.get(Key.CONTINENT_SKIPPING);
        variance = settings.get(Key.CONTINENT_SIZE_VARIANCE);
        coast = Noises.of(Noises.PERLIN, seed(5), cScale / 2, (int) settings.get(Key.CONTINENT_OCTAVES),
                settings.get(Key.CONTINENT_GAIN), settings.get(Key.CONTINENT_LACUNARITY));
        warpX = Noises.perlin(seed(6), (int) cScale / 2, 3);
        warpZ = Noises.perlin(seed(7), (int) cScale / 2, 3);
        ctl[6] = 1;
        // The five continent thresholds must be declared consecutively from DEEP_OCEAN in the Key
        // enum.
        for (int i = 1; i < 6; i++) ctl[i] = settings.get(Key.values()[Key.DEEP_OCEAN.ordinal() + i - 1]);
        // The control points must strictly increase so interp() never divides by zero. ctl[0]
        // stays 0, and ctl[6] is 1 unless ctl[5] is raised past it.
        for (int i = 1; i < 7; i++) ctl[i] = Math.max(ctl[i], ctl[i - 1] + 1e-3);

        // Climate.
        for (int i = 0; i < 5; i++) {
            temp[i] = settings.get(Key.values()[Key.TEMPERATURE_SCALE.ordinal() + i]);
            moist[i] = settings.get(Key.values()[Key.MOISTURE_SCALE.ordinal() + i]);
        }
        biomeSize = settings.get(Key.BIOME_SIZE);
        tempNoise = Noises.perlin(seed(8), (int) (biomeSize * temp[0]), 2);
        moistNoise = Noises.perlin(seed(9), (int) (biomeSize * moist[0]), 2);
        macro = Noises.white(seed(10), (int) (biomeSize * settings.get(Key.MACRO_NOISE_SIZE)));
        int warpScale = (int) settings.get(Key.BIOME_WARP_SCALE);
        warpStrength = settings.get(Key.BIOME_WARP_STRENGTH);
        biomeX = Noises.perlin(seed(11), warpScale, 1);
        biomeZ = Noises.perlin(seed(12), warpScale, 1);
        int edgeType = (int) settings.get(Key.BIOME_EDGE_TYPE), edgeOctaves = (int) settings.get(Key.BIOME_EDGE_OCTAVES);
        double edgeScale = settings.get(Key.BIOME_EDGE_SCALE), gain = settings.get(Key.BIOME_EDGE_GAIN);
        double lacunarity = settings.get(Key.BIOME_EDGE_LACUNARITY);
        edgeX = Noises.of(edgeType, seed(13), edgeScale, edgeOctaves, gain, lacunarity);
        edgeZ = Noises.of(edgeType, seed(14), edgeScale, edgeOctaves, gain, lacunarity);
        edgeStrength = settings.get(Key.BIOME_EDGE_STRENGTH);
        weird = Noises.perlin(seed(15), 700, 1);

        // Regions and terrain types.
        regionSize = settings.get(Key.REGION_SIZE);
        vScale = settings.get(Key.VERTICAL_SCALE);
        double hScale = settings.get(Key.TERRAIN_SCALE);
        fancy = settings.get(Key.FANCY_MOUNTAINS) >= 0.5;
        regionX = Noises.perlin(seed(16), (int) regionSize / 2, 1);
        regionZ = Noises.perlin(seed(17), (int) regionSize / 2, 1);
        double total = 0;
        double[] size = new double[9];
        for (int t = 0; t < 9; t++) {
            // Each terrain type reads four consecutive keys from STEPPE_WEIGHT in enum order:
            // weight, base, vertical scale and size.
            int k = Key.STEPPE_WEIGHT.ordinal() + 4 * t;
            // weight[] holds running totals, which regionType() searches.
            weight[t] = total += settings.get(Key.values()[k]);
            base[t] = BASE[t] * settings.get(Key.values()[k + 1]);
            vert[t] = RELIEF[t] * settings.get(Key.values()[k + 2]);
            size[t] = Math.max(0.05, hScale * settings.get(Key.values()[k + 3]));
            shape[t] = Noises.of(KIND[t], seed(20 + t), SIZE[t] * size[t], OCTAVES[t], 0.5, 2);
        }
        ridgeWarp = Noises.perlin(seed(30), (int) (200 * size[MOUNTAINS]) + 1, 2);
        volcanoRadius = Math.min(0.22 * size[VOLCANO_TYPE], 0.35) * regionSize;

        // Rivers, lakes and wetlands.
        riverCount = (int) settings.get(Key.RIVER_COUNT);
        main = river(settings, Key.MAIN_BED_DEPTH);
        branch = river(settings, Key.BRANCH_BED_DEPTH);
        lakeChance = settings.get(Key.LAKE_CHANCE);
        lakeStart0 = Math.min(settings.get(Key.LAKE_MIN_START_DISTANCE), settings.get(Key.LAKE_MAX_START_DISTANCE));
        lakeStart1 = Math.max(settings.get(Key.LAKE_MIN_START_DISTANCE), settings.get(Key.LAKE_MAX_START_DISTANCE));
        lakeDepth = settings.get(Key.LAKE_DEPTH);
        lakeSize0 = settings.get(Key.LAKE_SIZE_MIN);
        lakeSize1 = Math.max(lakeSize0, settings.get(Key.LAKE_SIZE_MAX));
        lakeBank0 = settings.get(Key.LAKE_MIN_BANK_HEIGHT);
        lakeBank1 = Math.max(lakeBank0, settings.get(Key.LAKE_MAX_BANK_HEIGHT));
        wetChance = settings.get(Key.WETLAND_CHANCE);
        wetSize0 = settings.get(Key.WETLAND_SIZE_MIN);
        wetSize1 = Math.max(wetSize0, settings.get(Key.WETLAND_SIZE_MAX));
        meanderX = Noises.perlin(seed(31), 96, 1);
        meanderZ = Noises.perlin(seed(32), 96, 1);
        bankNoise = Noises.perlin(seed(33), 150, 1);
        wetNoise = Noises.perlin(seed(34), 24, 2);

        // Erosion.
        droplets = (int) settings.get(Key.EROSION_DROPLETS);
        lifetime = (int) settings.get(Key.EROSION_LIFETIME);
        volume = settings.get(Key.EROSION_VOLUME);
        velocity = settings.get(Key.EROSION_VELOCITY);
        erodeRate = settings.get(Key.EROSION_RATE);
        depositRate = settings.get(Key.EROSION_DEPOSIT);
        smoothIterations = (int) settings.get(Key.SMOOTHING_ITERATIONS);
        smoothRadius = settings.get(Key.SMOOTHING_RADIUS);
        smoothRate = settings.get(Key.SMOOTHING_RATE);
        // Droplet reach, smoothing reach and the gradient's neighbour.
        margin = lifetime + smoothIterations * (int) Math.ceil(smoothRadius) + 4;
    }

    private int seed(int salt) {
        return (int) Hash.seed(seed, salt);
    }

    private static River river(TerrainSettings s, Key first) {
        double[] v = new double[6];
        // This reads six consecutive keys from first in enum order: depth, minimum bank, maximum
        // bank, bank width, bed width and fade.
        for (int i = 0; i < 6; i++) v[i] = s.get(Key.values()[first.ordinal() + i]);
        return new River(v[0], v[1], Math.max(v[1], v[2]), v[3], v[4], v[5]);
    }

    /** The settings a legacy preset stands for; keys it does not carry keep their defaults. */
    public static TerrainSettings fromPreset(Preset preset) {
        Map<String, Double> m = new HashMap<>();
        preset.values().forEach((k, v) -> m.put(k.id, v));
        return TerrainSettings.fromMap(m);
    }

    /** Packs a coordinate pair into one key; unpack with {@code (int) (k >> 32)} and {@code (int) k}. */
    public static long pack(int x, int z) {
        // z is masked so that a negative z does not spill into x's high bits.
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    public Levels levels() {
        return levels;
    }

    /** Seed for per-block jitter derived from the world seed. */
    public int climateSeed() {
        return seed(40);
    }

    /** One id per continent. */
    public long continentAt(int x, int z) {
        Scratch s = scratch.get();
        continent(x, z, s);
        return s.cell;
    }

    /** {tile cache hits, misses, tiles built}. */
    public long[] stats() {
        return new long[]{hits.get(), misses.get(), built.get()};
    }

    /** One column without the erosion pass (sediment 0). */
    public void sampleRaw(int x, int z, Sample out) {
        Scratch s = scratch.get();
        // Side columns go into s.side so they do not overwrite out.
        out.height = (float) column(x, z, out, s, true);
        out.gradient = gradient((float) column(x - 1, z, s.side, s, false), (float) column(x + 1, z, s.side, s, false),
                (float) column(x, z - 1, s.side, s, false), (float) column(x, z + 1, s.side, s, false));
    }

    /** 128 x 128 raw samples around a centre, rows in parallel; pixel (i, j) goes to {@code out[j * 128 + i]}. */
    public void preview(int centerX, int centerZ, float blocksPerPixel, Sample[] out) {
        // Each thread uses its own Scratch. out must already hold 128 * 128 samples, and pixel 64
        // is the centre.
        IntStream.range(0, TILE).parallel().forEach(j -> {
            for (int i = 0; i < TILE; i++) {
                sampleRaw((int) Math.floor(centerX + (i - 64) * blocksPerPixel),
                        (int) Math.floor(centerZ + (j - 64) * blocksPerPixel), out[j * TILE + i]);
            }
        });
    }

    private static float gradient(float w, float e, float n, float s) {
        // These are central differences over two blocks. A slope of one block per block gives 1.
        return Math.min(1, Math.max(Math.abs(e - w), Math.abs(s - n)) / 2);
    }

    // ---- columns -------------------------------------------------------------------------

    /** One raw column into {@code out}: all fields when {@code full}, else height and flags. */
    private double column(double x, double z, Sample out, Scratch s, boolean full) {
        double c = continent(x, z, s);
        double land = smooth(ctl[3], ctl[5], c);
        double h = sea + interp(BASE_HEIGHT, c);
        // The Scratch is reused per thread. relief() adds to shield and water() raises mask, so
        // these must start fresh for each column. cone 9 means "no volcano".
        s.mask = 0;
        s.cone = 9;
        s.shield = 0;
        s.rough = 0;
        s.flag = 0;
        if (land > 0) {
            double r = relief(x, z, s) * vScale;
            if (type == EXPERIMENTAL) r += 0.35 * smooth(ctl[5], ctl[6], c);
            // soft() stays below 1, and the base height is at most 4 above sea, so land stays
            // under worldHeight.
            h += soft(r) * (worldHeight - sea - 4) * land;
        }
        if (c > ctl[1] && riverCount > 0) {
            // Volcano cones stand up to the rivers around them.
            double w = water(x, z, h, s);
            // shield 1 keeps the uncarved height, as on a volcano, and 0 takes the carved one.
            h = w + (h - w) * s.shield;
            s.mask *= (float) (1 - s.shield);
            // Above sea, only the wetland flag survives, and only within one block of sea. River
            // and lake flags go where the shield lifted the bed above water.
            if (h >= sea) s.flag &= h <= sea + 1 ? WETLAND : 0;
        }
        byte flags;
        // Only low columns in the ocean band count as ocean. Carved inland water below sea keeps
        // its own flags.
        if (h < sea && c < ctl[3]) {
            flags = OCEAN;
        } else {
            flags = s.flag;
            if (flags == 0 && c < ctl[4]) flags = COAST;
            if (s.cone < 1 && (flags & (RIVER | LAKE | WETLAND)) == 0 && h > sea) {
                flags |= s.cone < 0.2 ? VOLCANO | CRATER : VOLCANO;
            }
        }
        out.flags = flags;
        out.heightRaw = (float) (h / worldHeight);
        out.riverMask = s.mask;
        out.sediment = 0;
        if (full) {
            out.continentalness = (float) interp(CONTINENTALNESS, c);
            out.erosion = (float) (s.rough * land);
            double w = Math.max(-1, Math.min(1, (weird.get(x, z) - 0.5) * 2.5));
            // Weirdness is pushed off zero to a magnitude of at least 0.1, then faded to 0 inside
            // river beds. For example, w = 0.5 gives 0.55.
            out.weirdness = (float) (Math.signum(w) * (0.1 + 0.9 * Math.abs(w)) * (1 - s.mask));
            climate(x, z, out, s);
        }
        return h;
    }

    /** The continent value in [0, 1] at (x, z); sets the continent's id and the distance to its cell's border. */
    private double continent(double x, double z, Scratch s) {
        if (type == SINGLE) {
            s.cell = 0;
            s.edge = 1e9;
            // The single continent is centred on the origin. shape is 1 at a radius of cScale / 2
            // and 0 at cScale.
            return shore(2 * (1 - Math.sqrt(x * x + z * z) / cScale), x, z);
        }
        double px = x / cScale, pz = z / cScale;
        if (type == IMPROVED || type == EXPERIMENTAL) {
            px += (warpX.get(x, z) - 0.5) * 1.2;
            pz += (warpZ.get(x, z) - 0.5) * 1.2;
        }
        int n = voronoi(seedContinent, px, pz, cJitter, s);
        s.cell = pack(s.cx[n], s.cz[n]);
        // This is half the gap between the nearest and second-nearest point distances, in blocks.
        // march() uses it as the distance to the cell border.
        s.edge = (s.d2 - s.d1) * 0.5 * cScale;
        // Every column is land here, but the cell id is still set so rivers get a network.
        if (type == INFINITE) return 1;
        int h = Noises.hash(seedContinent + 1, s.cx[n], s.cz[n]);
        if (Noises.unit(h) < skipping) return 0;
        // Land grows from 0 at the cell border. With variance 0, it reaches 1 where d2 - d1 is
        // 0.7.
        return shore((s.d2 - s.d1) / (0.7 * (1 - variance * Noises.unit(h * 0x2C1B3C6D))), x, z);
    }

    /** Continent shape roughened by the coastline noise, fading out towards the cell border. */
    private double shore(double shape, double x, double z) {
        double amp = type == MULTI ? 1.4 : 0.7;
        // With coastline noise in [0, 1], the offset is at most amp / 2, so values out here cannot
        // change after clamping.
        if (shape <= 0 || shape >= 1 + amp / 2) return clamp(shape);
        // The noise fades out as shape nears 0, so the cell border stays ocean.
        return clamp(shape + (coast.get(x, z) - 0.5) * amp * Math.min(1, shape * 4));
    }

    /**
     * The nearest jittered point to (x, z), in cell units: fills the 3 x 3 candidates' cells,
     * points and squared distances, and {@code d1}, {@code d2} with the two smallest distances;
     * returns the nearest's index.
     */
    private static int voronoi(int seed, double x, double z, double jitter, Scratch s) {
        // The 3 x 3 search finds the true nearest point as long as jitter is at most 1, which
        // keeps each point inside its own cell. k runs row by row, 0 to 8.
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z), near = 0, k = 0;
        double d1 = 1e9, d2 = 1e9;
        for (int cz = iz - 1; cz <= iz + 1; cz++) {
            for (int cx = ix - 1; cx <= ix + 1; cx++, k++) {
                int h = Noises.hash(seed, cx, cz);
                double px = cx + 0.5 + (Noises.unit(h) - 0.5) * jitter;
                double pz = cz + 0.5 + (Noises.unit(h * 0x2C1B3C6D) - 0.5) * jitter;
                double d = (px - x) * (px - x) + (pz - z) * (pz - z);
                s.cx[k] = cx;
                s.cz[k] = cz;
                s.px[k] = px;
                s.pz[k] = pz;
                s.d[k] = d;
                if (d < d1) {
                    d2 = d1;
                    d1 = d;
                    near = k;
                } else if (d < d2) {
                    d2 = d;
                }
            }
        }
        s.d1 = Math.sqrt(d1);
        s.d2 = Math.sqrt(d2);
        return near;
    }

    /** Land relief (0 at sea level, about 1 at the terrain height): the regions around (x, z) blended. */
    private double relief(double x, double z, Scratch s) {
        double rx = (x + (regionX.get(x, z) - 0.5) * 0.4 * regionSize) / regionSize;
        double rz = (z + (regionZ.get(x, z) - 0.5) * 0.4 * regionSize) / regionSize;
        int n = voronoi(seedRegion, rx, rz, 0.85, s);
        // Only cells within BLEND of the nearest contribute. far is squared so it can be compared
        // with s.d.
        double d1 = s.d1, far = (d1 + BLEND) * (d1 + BLEND), sum = 0, total = 0, rough = 0;
        for (int k = 0; k < 9; k++) {
            if (s.d[k] >= far) continue;
            // The nearest cell always gets weight 1, so total is never 0.
            double d = Math.sqrt(s.d[k]), w = smooth(0, 1, 1 - (d - d1) / BLEND);
            int t = regionType(s.cx[k], s.cz[k]);
            double dist = d * regionSize;
            sum += w * typeRelief(t, x, z, dist);
            rough += w * ROUGH[t];
            total += w;
            if (t == VOLCANO_TYPE) {
                if (k == n) s.cone = dist / volcanoRadius;
                // Reversed edges give 1 inside 0.8 of the radius and 0 beyond 1.3.
                s.shield += w * smooth(1.3, 0.8, dist / volcanoRadius);
            }
        }
        s.shield /= total;
        s.rough = rough / total;
        return sum / total;
    }

    private int regionType(int cx, int cz) {
        double r = Noises.unit(Noises.hash(seedRegion + 1, cx, cz)) * weight[8];
        // A type with weight 0 is never chosen because r must be strictly below its running total.
        for (int t = 0; t < 8; t++) if (r < weight[t]) return t;
        // With all weights 0, every cell falls back to plains.
        return weight[8] > 0 ? 8 : 1;
    }

    private double typeRelief(int t, double x, double z, double dist) {
        double n;
        if (t == MOUNTAINS && fancy) {
            // Warped ridges with a sharper crest.
            double w = (ridgeWarp.get(x, z) - 0.5) * 160;
            n = Math.pow(shape[t].get(x + w, z - w), 1.8) * 1.25;
        } else {
            n = shape[t].get(x, z);
        }
        n = switch (t) {
            case PLATEAU -> terrace(stretch(n), 3);
            case BADLANDS -> terrace(n, 5);
            case TORRIDONIAN -> stretch(n) * stretch(n);
            case MOUNTAINS -> fancy ? n : Math.pow(n, 1.5);
            case VOLCANO_TYPE -> 0.5 * stretch(n) + cone(dist / volcanoRadius);
            default -> stretch(n);
        };
        return base[t] + vert[t] * n;
    }

    /** Volcano cone (1 high at its rim) with a crater inside 0.2 of its radius. */
    private static double cone(double d) {
        if (d >= 1) return 0;
        double c = 5 * Math.pow(1 - Math.max(d, 0.2), 1.5);
        // Both branches equal 5 * 0.8^1.5 at d = 0.2, and the crater floor is 1.2 lower at d = 0.
        return d < 0.2 ? c - 1.2 * (1 - d * d * 25) : c;
    }

    /** Widen a noise value's spread around 0.5. */
    private static double stretch(double n) {
        return clamp((n - 0.5) * 1.8 + 0.5);
    }

    private static double terrace(double n, int steps) {
        double f = n * steps, i = Math.floor(f), t = f - i;
        // Smootherstep within each step flattens terraces. For example, 3 steps and n = 0.5 give
        // 0.5.
        return (i + t * t * t * (t * (t * 6 - 15) + 10)) / steps;
    }

    /** Temperature and moisture of the biome cell holding (x, z), with warped and roughened borders. */
    private void climate(double x, double z, Sample out, Scratch s) {
        double wx = x + (biomeX.get(x, z) - 0.5) * 2 * warpStrength + (edgeX.get(x, z) - 0.5) * 2 * edgeStrength;
        double wz = z + (biomeZ.get(x, z) - 0.5) * 2 * warpStrength + (edgeZ.get(x, z) - 0.5) * 2 * edgeStrength;
        int n = voronoi(seedBiome, wx / biomeSize, wz / biomeSize, 0.9, s);
        // Climate is sampled at the biome cell's point, so a whole cell has one climate.
        double px = s.px[n] * biomeSize, pz = s.pz[n] * biomeSize;
        out.temperature = band(tempNoise.get(px, pz), macro.compute((float) px, (float) pz, 0), temp);
        out.moisture = band(moistNoise.get(px, pz), macro.compute((float) px, (float) pz, 1), moist);
    }

    /** A climate value from noise and macro noise: spread, sharpened by falloff, kept in [min, max], biased. */
    private static float band(double n, double macro, double[] p) {
        double u = Math.max(-1, Math.min(1, (n - 0.5) * 2.4 + (macro - 0.5) * 0.5));
        // p holds scale, falloff, minimum, maximum and bias. A falloff above 1 pushes values
        // outward: u = 0.25 with falloff 2 gives 0.5.
        u = Math.signum(u) * Math.pow(Math.abs(u), 1 / p[1]);
        double t = p[2] + (p[3] - p[2]) * (u + 1) / 2 + p[4];
        return (float) Math.max(-1, Math.min(1, t * 2 - 1));
    }

    // ---- rivers, lakes and wetlands ------------------------------------------------------

    /** Carves rivers and lakes and lays wetlands into height {@code h}; sets flags and mask. */
    private double water(double x, double z, double h, Scratch s) {
        // The network of the last continent seen is reused. continent() must have run just before
        // this call, so that s.cell belongs to this column.
        Network net = s.net != null && s.netCell == s.cell ? s.net : network(s.cell);
        s.net = net;
        s.netCell = s.cell;
        // Lookups use a point offset by up to 24 blocks, so straight segments carve winding
        // channels.
        double mx = x + (meanderX.get(x, z) - 0.5) * 48, mz = z + (meanderZ.get(x, z) - 0.5) * 48;
        int bx = (int) Math.floor(mx / BUCKET) - net.bx, bz = (int) Math.floor(mz / BUCKET) - net.bz;
        if (bx < 0 || bz < 0 || bx >= net.w || bz >= net.h) return h;
        int b = bz * net.w + bx;
        float[] f = net.f;
        double out = h, bankT = -1;
        byte flag = 0;
        // Valleys reach only as far as the land is high.
        double shrink = VALLEY - Math.min(VALLEY, Math.max(0, 2 * (h - sea)));
        for (int i = net.start[b]; i < net.start[b + 1]; i++) {
            int o = net.items[i] * STRIDE, kind = (int) f[o];
            double ax = f[o + 1], az = f[o + 2], dx = f[o + 3], dz = f[o + 4];
            // This is the projection of the point onto the segment, clamped to [0, 1]. Lakes and
            // wetlands have zero direction and inverse length 0, so u is 0 and the distance is to
            // their centre.
            double u = clamp(((mx - ax) * dx + (mz - az) * dz) * f[o + 5]);
            // From here on, (ax, az) is the vector from the meandered point to the nearest point
            // of the feature.
            ax += u * dx - mx;
            az += u * dz - mz;
            double dd = ax * ax + az * az, reach = f[o + 8] - (kind == WETLAND_F ? 0 : shrink);
            if (dd >= reach * reach) continue;
            double d = Math.sqrt(dd), v;
            if (kind == WETLAND_F) {
                double target = sea - 0.4 + wetNoise.get(x, z);
                v = target + (h - target) * smooth(0.6, 1, d / f[o + 6]);
                if (v < out) {
                    out = v;
                    if (out <= sea + 1 && flag == 0) flag = WETLAND;
                }
                continue;
            }
            if (bankT < 0) bankT = bankNoise.get(x, z);
            if (kind == LAKE_F) {
                double r = f[o + 6];
                v = carve(h, d, r, r * 0.5, lakeDepth, sea + lakeBank0 + (lakeBank1 - lakeBank0) * bankT, s);
            } else {
                River r = kind == MAIN ? main : branch;
                // The river widens downstream. Its position along the river is start + share * u,
                // with 0 at the source. With fade 0.5, the source is half as wide as the mouth,
                // where wf is 1.
                double wf = 1 - r.fade * (1 - f[o + 6] - f[o + 7] * u);
                v = carve(h, d, r.bed / 2 * wf, r.bank * wf, r.depth, sea + r.minBank + (r.maxBank - r.minBank) * bankT, s);
            }
            // Where features overlap, the lowest carve wins. A river or lake flag is set only when
            // that carve lies below sea.
            if (v < out) {
                out = v;
                if (v < sea) flag = kind == LAKE_F ? LAKE : RIVER;
            }
        }
        s.flag = flag;
        return out;
    }

    /**
     * Height {@code h} carved by a channel at distance {@code d}: a bed {@code depth} below sea level
     * out to {@code w}, banks rising to {@code level} over {@code bank}, then a valley back up to the
     * land, as wide as the land is high. Sets the bed-and-bank mask.
     */
    private double carve(double h, double d, double w, double bank, double depth, double level, Scratch s) {
        if (d < w) {
            s.mask = 1;
            double t = d / w;
            // The bed is a parabola from sea - depth at the centre to sea - 1 at its edge. For
            // example, depth 5 gives sea - 5 at the centre. min() keeps carving from ever raising
            // the land.
            return Math.min(h, sea - 1 - (depth - 1) * (1 - t * t));
        }
        d -= w;
        if (d < bank) {
            double t = smooth(0, bank, d);
            s.mask = (float) Math.max(s.mask, 1 - t);
            return Math.min(h, sea - 1 + (level - sea + 1) * t);
        }
        if (h <= level) return h;
        // The valley is 2 * bank wide plus twice the land's height above the bank, capped at
        // VALLEY.
        double valley = 2 * bank + Math.min(VALLEY, 2 * (h - level));
        return level + (h - level) * smooth(0, valley, d - bank);
    }

    private Network network(long cell) {
        Network n = networks.get(cell);
        if (n == null) {
            // The whole cache is dropped once it is full. Rebuilt networks are identical.
            if (networks.size() > NETWORK_CACHE) networks.clear();
            n = networks.computeIfAbsent(cell, this::build);
        }
        return n;
    }

    /** Builds one continent's rivers: mains from the interior to the sea, branches into them, lakes, wetlands. */
    private Network build(long cell) {
        // This needs its own Scratch. A build can start inside column(), and march() calls
        // continent(), which would overwrite the caller's cell, edge and candidate arrays.
        Scratch s = new Scratch();
        // The random stream depends only on the world seed and the continent id. A network is
        // therefore the same whichever thread builds it, and clearing the cache only costs a
        // rebuild.
        SplittableRandom r = new SplittableRandom(Hash.seed(seed, cell));
        double cx = 0, cz = 0;
        if (type != SINGLE) {
            // This recomputes the continent's jittered point with the same hash and formula as
            // voronoi(). The two must stay identical.
            int gx = (int) (cell >> 32), gz = (int) cell, h = Noises.hash(seedContinent, gx, gz);
            cx = (gx + 0.5 + (Noises.unit(h) - 0.5) * cJitter) * cScale;
            cz = (gz + 0.5 + (Noises.unit(h * 0x2C1B3C6D) - 0.5) * cJitter) * cScale;
        }
        Features f = new Features();
        for (int i = 0; i < riverCount; i++) {
            // River i starts in sector i, offset by up to 70% of the sector, between 3% and 25% of
            // cScale from the centre.
            double a = (i + r.nextDouble() * 0.7) * 2 * Math.PI / riverCount, d = cScale * (0.03 + 0.22 * r.nextDouble());
            double[] p = march(cx + Math.cos(a) * d, cz + Math.sin(a) * d, a + (r.nextDouble() - 0.5) * 0.6,
                    cScale * 0.9, cell, true, r, s);
            if (p == null) continue;
            int branches = 1 + r.nextInt(2), m = p.length / 2;
            for (int k = 0; k < branches; k++) {
                // j is at most m - 2 so that point j + 1 exists for the direction.
                int j = Math.min(m - 2, (int) (m * (0.2 + 0.5 * r.nextDouble())));
                // The branch heads upstream against the main river at point j, turned 0.5 to 1.1
                // radians to one side. It is marched away from the main river and then reversed so
                // that its source comes first and it ends at the junction.
                double dir = Math.atan2(p[2 * j + 3] - p[2 * j + 1], p[2 * j + 2] - p[2 * j]) + Math.PI
                        + (r.nextBoolean() ? 1 : -1) * (0.5 + 0.6 * r.nextDouble());
                double[] q = march(p[2 * j], p[2 * j + 1], dir, STEP * m * (0.25 + 0.3 * r.nextDouble()),
                        cell, false, r, s);
                if (q != null) river(f, reverse(q), BRANCH, r);
            }
            river(f, p, MAIN, r);
            if (r.nextDouble() < wetChance) {
                double t = 0.45 + 0.45 * r.nextDouble(), rad = (wetSize0 + (wetSize1 - wetSize0) * r.nextDouble()) / 2;
                int j = (int) (t * (m - 1));
                double ox = (r.nextDouble() - 0.5) * 0.6 * rad;
                // A wetland is kept only if its centre lies past the coast band.
                if (continent(p[2 * j] + ox, p[2 * j + 1] - ox, s) >= ctl[4]) {
                    f.add(WETLAND_F, p[2 * j] + ox, p[2 * j + 1] - ox, p[2 * j] + ox, p[2 * j + 1] - ox, rad, 0, rad);
                }
            }
        }
        return index(Arrays.copyOf(f.f, f.n * STRIDE), f.n);
    }

    /**
     * Features of a network under construction, {@value #STRIDE} floats each: kind, start point,
     * direction to the end point and its inverse squared length (0 for a lake or wetland), then
     * a river segment's start along the river (0 at the source) and its share of it, or a lake's
     * or wetland's radius; last the reach of its effect.
     */
    private static final class Features {
        float[] f = new float[64 * STRIDE];
        int n;

        void add(int kind, double ax, double az, double bx, double bz, double p, double q, double reach) {
            // The array doubles so any number of features fits.
            if ((n + 1) * STRIDE > f.length) f = Arrays.copyOf(f, f.length * 2);
            double dx = bx - ax, dz = bz - az, len = dx * dx + dz * dz;
            double[] v = {kind, ax, az, dx, dz, len > 0 ? 1 / len : 0, p, q, reach};
            for (int i = 0; i < STRIDE; i++) f[n * STRIDE + i] = (float) v[i];
            n++;
        }
    }

    /** Adds a river's segments (source first) and, for a main river, perhaps a lake near its start. */
    private void river(Features f, double[] p, int kind, SplittableRandom r) {
        int m = p.length / 2 - 1;
        double reach = (kind == MAIN ? main : branch).reach();
        for (int j = 0; j < m; j++) {
            f.add(kind, p[2 * j], p[2 * j + 1], p[2 * j + 2], p[2 * j + 3], (double) j / m, 1.0 / m, reach);
        }
        if (kind == MAIN && r.nextDouble() < lakeChance) {
            // A lake sits at a fraction of the river's length from its source. For example, m = 10
            // and 0.35 give segment 3, halfway along.
            double t = (lakeStart0 + (lakeStart1 - lakeStart0) * r.nextDouble()) * m;
            int j = Math.min(m - 1, (int) t);
            double u = Math.min(1, t - j), rad = (lakeSize0 + (lakeSize1 - lakeSize0) * r.nextDouble()) / 2;
            double lx = p[2 * j] + (p[2 * j + 2] - p[2 * j]) * u, lz = p[2 * j + 1] + (p[2 * j + 3] - p[2 * j + 1]) * u;
            // The lake's reach matches carve with bed r and bank r / 2: r + r / 2 + (r + VALLEY) =
            // 2.5 * r + VALLEY.
            f.add(LAKE_F, lx, lz, lx, lz, rad, 0, 2.5 * rad + VALLEY);
        }
    }

    /**
     * Walks from (x, z) along {@code dir} with a meander, as long as it stays on this continent's
     * land; a main river also takes its first step into the sea. Returns the points, or null.
     */
    private double[] march(double x, double z, double dir, double length, long cell, boolean toSea,
                           SplittableRandom r, Scratch s) {
        if (continent(x, z, s) < ctl[toSea ? 5 : 4] || s.cell != cell) return null;
        // Rivers stay at least the widest river reach away from the cell border. A column across
        // the border looks up another continent's network and would not see this river.
        double heading = dir, reach = Math.max(main.reach(), branch.reach());
        double[] p = new double[2 * (int) (length / STEP + 2)];
        int n = 0;
        p[n++] = x;
        p[n++] = z;
        for (double len = 0; len < length && n < p.length; len += STEP) {
            dir += (r.nextDouble() - 0.5) * 0.6 + (heading - dir) * 0.2;
            x += Math.cos(dir) * STEP;
            z += Math.sin(dir) * STEP;
            double c = continent(x, z, s);
            // The walk stops on leaving the continent, on nearing the border while still on land
            // at ctl[2] or above, or, for a branch, on reaching the coast band.
            if (s.cell != cell || s.edge < reach && c >= ctl[2] || !toSea && c < ctl[4]) break;
            p[n++] = x;
            p[n++] = z;
            // A main river keeps its first point past ctl[2] and then ends, so its last segment
            // runs into the sea.
            if (c < ctl[2]) break;
        }
        // A river needs at least 3 points (6 doubles), that is, two segments.
        return n < 6 ? null : Arrays.copyOf(p, n);
    }

    private static double[] reverse(double[] p) {
        double[] q = new double[p.length];
        for (int i = 0; i < p.length; i += 2) {
            q[p.length - 2 - i] = p[i];
            q[p.length - 1 - i] = p[i + 1];
        }
        return q;
    }

    /** Buckets every feature into the cells of a {@value #BUCKET}-block grid that its reach touches. */
    private static Network index(float[] f, int n) {
        // An empty network has width 0, so water() returns at its bounds check.
        if (n == 0) return new Network(f, 0, 0, 0, 0, new int[1], new int[0]);
        double x0 = 1e18, z0 = 1e18, x1 = -1e18, z1 = -1e18;
        int[] box = new int[4 * n];
        for (int i = 0; i < n; i++) {
            int o = i * STRIDE;
            double e = f[o + 8], ax = f[o + 1], az = f[o + 2], bx = ax + f[o + 3], bz = az + f[o + 4];
            box[4 * i] = (int) Math.floor((Math.min(ax, bx) - e) / BUCKET);
            box[4 * i + 1] = (int) Math.floor((Math.min(az, bz) - e) / BUCKET);
            box[4 * i + 2] = (int) Math.floor((Math.max(ax, bx) + e) / BUCKET);
            box[4 * i + 3] = (int) Math.floor((Math.max(az, bz) + e) / BUCKET);
            x0 = Math.min(x0, box[4 * i]);
            z0 = Math.min(z0, box[4 * i + 1]);
            x1 = Math.max(x1, box[4 * i + 2]);
            z1 = Math.max(z1, box[4 * i + 3]);
        }
        int bx = (int) x0, bz = (int) z0, w = (int) x1 - bx + 1, h = (int) z1 - bz + 1;
        int[] start = new int[w * h + 1];
        // This is a two-pass bucket sort. Pass 0 counts the features per bucket and prefix-sums
        // the counts into start. Pass 1 fills items, so bucket b holds items[start[b]] up to
        // start[b + 1].
        for (int pass = 0; pass < 2; pass++) {
            int[] items = pass == 0 ? null : new int[start[w * h]];
            int[] fill = pass == 0 ? null : Arrays.copyOf(start, w * h);
            for (int i = 0; i < n; i++) {
                for (int z = box[4 * i + 1]; z <= box[4 * i + 3]; z++) {
                    for (int x = box[4 * i]; x <= box[4 * i + 2]; x++) {
                        int b = (z - bz) * w + (x - bx);
                        if (pass == 0) start[b + 1]++;
                        else items[fill[b]++] = i;
                    }
                }
            }
            if (pass == 0) {
                for (int b = 0; b < w * h; b++) start[b + 1] += start[b];
            } else {
                return new Network(f, bx, bz, w, h, start, items);
            }
        }
        throw new IllegalStateException();
    }

    // ---- tiles and erosion ---------------------------------------------------------------

    /** The 128 x 128 tile holding (x, z), with the erosion and smoothing pass applied; cached. */
    public TileData tileAt(int x, int z) {
        // floorDiv puts x = -1 in tile -1, not tile 0.
        int tx = Math.floorDiv(x, TILE), tz = Math.floorDiv(z, TILE);
        long key = pack(tx, tz);
        CompletableFuture<TileData> f, mine = null;
        // The empty future goes into the map under the lock, so only one thread builds a given
        // tile. Later callers join it, and the build itself runs outside the lock.
        synchronized (tiles) {
            f = tiles.get(key);
            if (f == null) tiles.put(key, f = mine = new CompletableFuture<>());
        }
        if (mine == null) {
            hits.incrementAndGet();
            return f.join();
        }
        misses.incrementAndGet();
        try {
            mine.complete(buildTile(tx * TILE, tz * TILE));
            built.incrementAndGet();
        } catch (RuntimeException ex) {
            synchronized (tiles) {
                // The two-argument remove only drops the entry if it is still this future, so a
                // later call builds the tile again. Threads already joined on it receive the
                // exception.
                tiles.remove(key, mine);
            }
            mine.completeExceptionally(ex);
            throw ex;
        }
        return mine.join();
    }

    /**
     * The tile at (x0, z0): raw columns over it plus a margin, droplet erosion on the raw heights,
     * smoothing of what erosion changed. The margin covers every droplet and smoothing step that can
     * reach the tile, so tiles at any origin compute the same heights where they overlap.
     */
    TileData buildTile(int x0, int z0) {
        // The margin ring around the tile is computed and eroded too, so that tiles at any origin
        // agree where they overlap. For example, lifetime 30, 2 smoothing iterations and radius
        // 1.5 give margin 30 + 2 * 2 + 4 = 38, so the grid side g is 204.
        int m = margin, g = TILE + 2 * m, ox = x0 - m, oz = z0 - m;
        TileData t = new TileData(x0, z0);
        Scratch s = scratch.get();
        Sample c = new Sample();
        float[] raw = new float[g * g];
        boolean[] soft = new boolean[g * g];
        for (int j = 0, k = 0; j < g; j++) {
            for (int i = 0; i < g; i++, k++) {
                int lx = i - m, lz = j - m;
                boolean in = lx >= 0 && lz >= 0 && lx < TILE && lz < TILE;
                raw[k] = (float) column(ox + i, oz + j, c, s, in);
                // A column is erodible only if it is dry land more than one block above sea.
                // Droplets stop on other columns, spread never writes to them, and smoothing never
                // averages them.
                soft[k] = (c.flags & (RIVER | LAKE | WETLAND | OCEAN)) == 0 && raw[k] > sea + 1;
                if (in) {
                    int q = lz * TILE + lx;
                    t.flags[q] = c.flags;
                    t.riverMask[q] = c.riverMask;
                    t.continentalness[q] = c.continentalness;
                    t.erosion[q] = c.erosion;
                    t.weirdness[q] = c.weirdness;
                    t.temperature[q] = c.temperature;
                    t.moisture[q] = c.moisture;
                }
            }
        }
        float[] delta = new float[g * g], dep = new float[g * g];
        // Droplets are seeded per 16-block cell from a hash of (seedErosion + i, cell). They never
        // depend on the tile origin, so every tile covering a spot runs the same droplets there.
        for (int cz = Math.floorDiv(oz, 16); cz <= Math.floorDiv(oz + g - 1, 16); cz++) {
            for (int cx = Math.floorDiv(ox, 16); cx <= Math.floorDiv(ox + g - 1, 16); cx++) {
                for (int i = 0; i < droplets; i++) {
                    int h = Noises.hash(seedErosion + i, cx, cz);
                    double px = cx * 16 + Noises.unit(h) * 16 - ox, pz = cz * 16 + Noises.unit(h * 0x2C1B3C6D) * 16 - oz;
                    // The start must be below g - 1 because bilinear and spread read the cells one
                    // to the right and one below.
                    if (px >= 0 && pz >= 0 && px < g - 1 && pz < g - 1) droplet(px, pz, raw, soft, delta, dep, g);
                }
            }
        }
        smoothen(delta, soft, g);
        float[] fin = new float[g * g];
        // Eroded columns are floored at sea + 1 so erosion cannot open new water. Other columns
        // keep their raw height.
        for (int k = 0; k < fin.length; k++) fin[k] = soft[k] ? Math.max(raw[k] + delta[k], sea + 1) : raw[k];
        for (int lz = 0; lz < TILE; lz++) {
            for (int lx = 0; lx < TILE; lx++) {
                int k = (lz + m) * g + lx + m, q = lz * TILE + lx;
                t.height[q] = fin[k];
                // The margin is at least 4, so the four neighbours exist.
                t.gradient[q] = gradient(fin[k - 1], fin[k + 1], fin[k - g], fin[k + g]);
                // For example, a deposit of 0.3 gives 120. Values are capped at 255.
                t.sediment[q] = Math.min(255, dep[k] * (float) SEDIMENT);
            }
        }
        return t;
    }

    /**
     * One droplet running down the raw heights: it erodes where it can carry more and deposits
     * where it carries too much or climbs. Changes go into {@code delta}, deposits also into {@code dep}.
     */
    private void droplet(double px, double pz, float[] raw, boolean[] soft, float[] delta, float[] dep, int g) {
        double dx = 0, dz = 0, speed = velocity, water = volume, sed = 0;
        for (int life = 0; life < lifetime; life++) {
            int ix = (int) px, iz = (int) pz, k = iz * g + ix;
            if (!soft[k]) return;
            double fx = px - ix, fz = pz - iz;
            double gx = (raw[k + 1] - raw[k]) * (1 - fz) + (raw[k + g + 1] - raw[k + g]) * fz;
            double gz = (raw[k + g] - raw[k]) * (1 - fx) + (raw[k + g + 1] - raw[k + 1]) * fx;
            // The new direction is mostly downhill, with a share of INERTIA kept from the old one.
            dx = dx * INERTIA - gx * (1 - INERTIA);
            dz = dz * INERTIA - gz * (1 - INERTIA);
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len < 1e-6) return;
            dx /= len;
            dz /= len;
            double nx = px + dx, nz = pz + dz;
            // The next position must keep bilinear's 2 x 2 corners inside the grid.
            if (nx < 0 || nz < 0 || nx >= g - 1 || nz >= g - 1) return;
            double dh = bilinear(raw, g, nx, nz) - bilinear(raw, g, px, pz);
            double cap = Math.max(-dh, 0) * speed * water * CAPACITY;
            if (sed > cap || dh > 0) {
                // Climbing fills up to the rise. Otherwise a share of the excess is dropped.
                double put = dh > 0 ? Math.min(dh, sed) : (sed - cap) * depositRate;
                sed -= put;
                spread(delta, soft, g, px, pz, put);
                spread(dep, soft, g, px, pz, put);
            } else {
                // Erosion never digs deeper than the drop ahead.
                double take = Math.min((cap - sed) * erodeRate, -dh);
                spread(delta, soft, g, px, pz, -take);
                sed += take;
            }
            // Descending adds speed and climbing removes it. The floor at 0 avoids the square root
            // of a negative.
            speed = Math.sqrt(Math.max(0, speed * speed - dh * GRAVITY));
            water *= 1 - EVAPORATION;
            px = nx;
            pz = nz;
        }
    }

    private static double bilinear(float[] a, int g, double x, double z) {
        int ix = (int) x, iz = (int) z, k = iz * g + ix;
        double fx = x - ix, fz = z - iz;
        return (a[k] * (1 - fx) + a[k + 1] * fx) * (1 - fz) + (a[k + g] * (1 - fx) + a[k + g + 1] * fx) * fz;
    }

    private static void spread(float[] a, boolean[] soft, int g, double x, double z, double v) {
        int ix = (int) x, iz = (int) z, k = iz * g + ix;
        double fx = x - ix, fz = z - iz;
        // The weights sum to 1. A non-erodible corner's share is dropped.
        if (soft[k]) a[k] += (float) (v * (1 - fx) * (1 - fz));
        if (soft[k + 1]) a[k + 1] += (float) (v * fx * (1 - fz));
        if (soft[k + g]) a[k + g] += (float) (v * (1 - fx) * fz);
        if (soft[k + g + 1]) a[k + g + 1] += (float) (v * fx * fz);
    }

    /** Blends erosion's changes towards their average over the erodible columns within the smoothing radius. */
    private void smoothen(float[] d, boolean[] soft, int g) {
        int r = (int) Math.ceil(smoothRadius);
        if (r == 0) return;
        double[] w = new double[2 * r + 1];
        // The weights form a tent. Radius 1.5 gives r = 2 and weights 0.5, 1, 1, 1, 0.5.
        for (int o = -r; o <= r; o++) w[o + r] = clamp(smoothRadius + 1 - Math.abs(o));
        float[] sum = new float[g * g], wt = new float[g * g], sum2 = new float[g * g], wt2 = new float[g * g];
        for (int it = 0; it < smoothIterations; it++) {
            // The filter is separable: rows over erodible columns, then columns over the row sums
            // and weights. sum2 / wt2 is the weighted mean of erodible neighbours.
            for (int pass = 0; pass < 2; pass++) {
                int step = pass == 0 ? 1 : g;
                for (int k = 0; k < d.length; k++) {
                    int p = pass == 0 ? k % g : k / g;
                    double a = 0, b = 0;
                    // o is bounded so q stays in the same row on pass 0 or column on pass 1.
                    for (int o = Math.max(-r, -p); o <= r && p + o < g; o++) {
                        int q = k + o * step;
                        if (pass == 0) {
                            if (soft[q]) {
                                a += w[o + r] * d[q];
                                b += w[o + r];
                            }
                        } else {
                            a += w[o + r] * sum[q];
                            b += w[o + r] * wt[q];
                        }
                    }
                    (pass == 0 ? sum : sum2)[k] = (float) a;
                    (pass == 0 ? wt : wt2)[k] = (float) b;
                }
            }
            for (int k = 0; k < d.length; k++) {
                if (soft[k] && wt2[k] > 0) d[k] += (float) (smoothRate * (sum2[k] / wt2[k] - d[k]));
            }
        }
    }

    // ---- helpers -------------------------------------------------------------------------

    private double interp(double[] ys, double c) {
        // Values below 0 take the first figure and values past ctl[6] take the last.
        if (c <= 0) return ys[0];
        for (int i = 1; i < 7; i++) {
            if (c < ctl[i]) return ys[i - 1] + (ys[i] - ys[i - 1]) * (c - ctl[i - 1]) / (ctl[i] - ctl[i - 1]);
        }
        return ys[6];
    }

    /** Relief to height share: linear up to 0.6, then easing towards 1. */
    private static double soft(double r) {
        // This joins r at 0.6 with matching value and slope 1, since 0.16 / (r - 0.2)^2 is 1
        // there. For example, r = 1 gives 0.8.
        return r < 0.6 ? r : 0.6 + 0.4 * (r - 0.6) / (r - 0.2);
    }

    private static double smooth(double a, double b, double v) {
        // a > b gives a falling edge.
        double t = clamp((v - a) / (b - a));
        return t * t * (3 - 2 * t);
    }

    private static double clamp(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }
}
