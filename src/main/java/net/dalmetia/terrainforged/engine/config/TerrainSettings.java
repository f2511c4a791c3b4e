/*
 * Holds every terrain setting as one immutable array of doubles, indexed by the ordinal of the Key
 * enum. Each Key carries its string id, default and allowed range. The private constructor is the
 * only place values are normalized: non-finite entries fall back to the default, everything is
 * clamped to the range, and integral keys are rounded. fromMap, with() and the spawn and
 * fitToWorld helpers all funnel through that constructor, so every instance obeys the same rules.
 * Equality and the cached hash come from the array contents, so two equal instances behave the
 * same as map keys.
 */
package net.dalmetia.terrainforged.engine.config;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entire configurable terrain surface as one immutable, value-typed map.
 *
 * <p>Values are {@code double}: ints ride along as exact doubles. Every
 * mutation returns a new instance so settings can be safely shared across
 * threads and used as cache keys.</p>
 */
public final class TerrainSettings {

    /** Every exposed setting, with its id, default and allowed range. */
    public enum Key {
        // --- world shape ----------------------------------------------------
        CONTINENT_SCALE("world.continent_scale", 3000, 100, 10000),
        /**
         * The value indexes the five labels returned by choices(). Its range 0..4 matches that
         * count, and isInteger() keeps it whole.
         */
        CONTINENT_TYPE("world.continent_type", 0, 0, 4),
        CONTINENT_JITTER("world.continent_jitter", 0.8, 0.5, 1.0),
        CONTINENT_SKIPPING("world.continent_skipping", 0.25, 0, 1.0),
        CONTINENT_SIZE_VARIANCE("world.continent_size_variance", 0.25, 0, 0.75),
        CONTINENT_OCTAVES("world.continent_noise_octaves", 5, 1, 5),
        CONTINENT_GAIN("world.continent_noise_gain", 0.26, 0, 0.5),
        CONTINENT_LACUNARITY("world.continent_noise_lacunarity", 4.33, 1, 10),
        DEEP_OCEAN("world.control.deep_ocean", 0.10, 0, 1),
        SHALLOW_OCEAN("world.control.shallow_ocean", 0.25, 0, 1),
        BEACH("world.control.beach", 0.327, 0, 1),
        COAST("world.control.coast", 0.448, 0, 1),
        INLAND("world.control.inland", 0.502, 0, 1),
        SEA_LEVEL("world.sea_level", 63, 32, 400),
        /** Highest natural land elevation. */
        TERRAIN_HEIGHT("world.terrain_height", 256, 128, 2000),

        // --- climate --------------------------------------------------------
        TEMPERATURE_SCALE("climate.temperature.scale", 7, 1, 20),
        TEMPERATURE_FALLOFF("climate.temperature.falloff", 2, 1, 10),
        TEMPERATURE_MIN("climate.temperature.min", 0, 0, 1),
        TEMPERATURE_MAX("climate.temperature.max", 0.98, 0, 1),
        TEMPERATURE_BIAS("climate.temperature.bias", 0, -1, 1),
        MOISTURE_SCALE("climate.moisture.scale", 6, 1, 20),
        MOISTURE_FALLOFF("climate.moisture.falloff", 1, 1, 10),
        MOISTURE_MIN("climate.moisture.min", 0, 0, 1),
        MOISTURE_MAX("climate.moisture.max", 1, 0, 1),
        MOISTURE_BIAS("climate.moisture.bias", 0, -1, 1),
        BIOME_SIZE("climate.biome_size", 185, 50, 2000),
        MACRO_NOISE_SIZE("climate.macro_noise_size", 8, 1, 20),
        BIOME_WARP_SCALE("climate.biome_warp_scale", 150, 1, 500),
        BIOME_WARP_STRENGTH("climate.biome_warp_strength", 80, 1, 500),
        /**
         * The range 0..9 covers the ten labels in choices(), so the rounded value is always a
         * valid index into that array.
         */
        BIOME_EDGE_TYPE("climate.biome_edge.type", 8, 0, 9),
        BIOME_EDGE_SCALE("climate.biome_edge.scale", 24, 1, 500),
        BIOME_EDGE_OCTAVES("climate.biome_edge.octaves", 2, 1, 5),
        BIOME_EDGE_GAIN("climate.biome_edge.gain", 0.5, 0, 5.5),
        BIOME_EDGE_LACUNARITY("climate.biome_edge.lacunarity", 2.65, 0, 10.5),
        BIOME_EDGE_STRENGTH("climate.biome_edge.strength", 14, 1, 500),

        // --- regions & terrain noise ----------------------------------------
        REGION_SIZE("terrain.region_size", 1350, 125, 5000),
        VERTICAL_SCALE("terrain.vertical_scale", 1, 0.01, 1.0),
        TERRAIN_SCALE("terrain.horizontal_scale", 1.175, 0.01, 5.0),
        FANCY_MOUNTAINS("terrain.fancy_mountains", 1, 0, 1),
        // (weight / baseScale / verticalScale / horizontalScale) x 9 regions.
        STEPPE_WEIGHT("terrain.steppe.weight", 1.2, 0, 10),
        STEPPE_BASE_SCALE("terrain.steppe.base_scale", 1, 0, 2),
        STEPPE_VERTICAL_SCALE("terrain.steppe.vertical_scale", 1, 0, 10),
        STEPPE_HORIZONTAL_SCALE("terrain.steppe.horizontal_scale", 1, 0, 10),
        PLAINS_WEIGHT("terrain.plains.weight", 2.0, 0, 10),
        PLAINS_BASE_SCALE("terrain.plains.base_scale", 1, 0, 2),
        PLAINS_VERTICAL_SCALE("terrain.plains.vertical_scale", 1, 0, 10),
        PLAINS_HORIZONTAL_SCALE("terrain.plains.horizontal_scale", 1, 0, 10),
        HILLS_WEIGHT("terrain.hills.weight", 3.2, 0, 10),
        HILLS_BASE_SCALE("terrain.hills.base_scale", 1, 0, 2),
        HILLS_VERTICAL_SCALE("terrain.hills.vertical_scale", 1.15, 0, 10),
        HILLS_HORIZONTAL_SCALE("terrain.hills.horizontal_scale", 1, 0, 10),
        DALES_WEIGHT("terrain.dales.weight", 1.4, 0, 10),
        DALES_BASE_SCALE("terrain.dales.base_scale", 1, 0, 2),
        DALES_VERTICAL_SCALE("terrain.dales.vertical_scale", 1, 0, 10),
        DALES_HORIZONTAL_SCALE("terrain.dales.horizontal_scale", 1, 0, 10),
        PLATEAU_WEIGHT("terrain.plateau.weight", 2.4, 0, 10),
        PLATEAU_BASE_SCALE("terrain.plateau.base_scale", 1, 0, 2),
        PLATEAU_VERTICAL_SCALE("terrain.plateau.vertical_scale", 1, 0, 10),
        PLATEAU_HORIZONTAL_SCALE("terrain.plateau.horizontal_scale", 1, 0, 10),
        BADLANDS_WEIGHT("terrain.badlands.weight", 1.3, 0, 10),
        BADLANDS_BASE_SCALE("terrain.badlands.base_scale", 1, 0, 2),
        BADLANDS_VERTICAL_SCALE("terrain.badlands.vertical_scale", 1, 0, 10),
        BADLANDS_HORIZONTAL_SCALE("terrain.badlands.horizontal_scale", 1, 0, 10),
        TORRIDONIAN_WEIGHT("terrain.torridonian.weight", 3.6, 0, 10),
        TORRIDONIAN_BASE_SCALE("terrain.torridonian.base_scale", 1, 0, 2),
        TORRIDONIAN_VERTICAL_SCALE("terrain.torridonian.vertical_scale", 1.2, 0, 10),
        TORRIDONIAN_HORIZONTAL_SCALE("terrain.torridonian.horizontal_scale", 1, 0, 10),
        MOUNTAINS_WEIGHT("terrain.mountains.weight", 3.8, 0, 10),
        MOUNTAINS_BASE_SCALE("terrain.mountains.base_scale", 1, 0, 2),
        MOUNTAINS_VERTICAL_SCALE("terrain.mountains.vertical_scale", 1.5, 0, 10),
        MOUNTAINS_HORIZONTAL_SCALE("terrain.mountains.horizontal_scale", 1, 0, 10),
        VOLCANO_WEIGHT("terrain.volcano.weight", 6.0, 0, 10),
        VOLCANO_BASE_SCALE("terrain.volcano.base_scale", 1, 0, 2),
        VOLCANO_VERTICAL_SCALE("terrain.volcano.vertical_scale", 1, 0, 10),
        VOLCANO_HORIZONTAL_SCALE("terrain.volcano.horizontal_scale", 1, 0, 10),

        // --- rivers ---------------------------------------------------------
        RIVER_COUNT("rivers.river_count", 14, 0, 30),
        MAIN_BED_DEPTH("rivers.main.bed_depth", 5, 1, 10),
        MAIN_MIN_BANK_HEIGHT("rivers.main.min_bank_height", 2, 0, 10),
        MAIN_MAX_BANK_HEIGHT("rivers.main.max_bank_height", 6, 1, 10),
        MAIN_BANK_WIDTH("rivers.main.bank_width", 20, 1, 50),
        MAIN_BED_WIDTH("rivers.main.bed_width", 8, 1, 20),
        MAIN_FADE("rivers.main.fade", 0.75, 0, 1),
        BRANCH_BED_DEPTH("rivers.branch.bed_depth", 4, 1, 10),
        BRANCH_MIN_BANK_HEIGHT("rivers.branch.min_bank_height", 1, 0, 10),
        BRANCH_MAX_BANK_HEIGHT("rivers.branch.max_bank_height", 4, 1, 10),
        BRANCH_BANK_WIDTH("rivers.branch.bank_width", 14, 1, 50),
        BRANCH_BED_WIDTH("rivers.branch.bed_width", 5, 1, 20),
        BRANCH_FADE("rivers.branch.fade", 0.975, 0, 1),
        LAKE_CHANCE("rivers.lake.chance", 0.6, 0, 1),
        LAKE_MIN_START_DISTANCE("rivers.lake.min_start_distance", 0, 0, 1),
        LAKE_MAX_START_DISTANCE("rivers.lake.max_start_distance", 0.028, 0, 1),
        LAKE_DEPTH("rivers.lake.depth", 10, 1, 20),
        LAKE_SIZE_MIN("rivers.lake.size_min", 75, 1, 100),
        LAKE_SIZE_MAX("rivers.lake.size_max", 150, 1, 500),
        LAKE_MIN_BANK_HEIGHT("rivers.lake.min_bank_height", 2, 1, 10),
        /**
         * The default of 10 sits at the upper bound, so raising this key has no effect; only
         * lowering it changes anything.
         */
        LAKE_MAX_BANK_HEIGHT("rivers.lake.max_bank_height", 10, 1, 10),
        WETLAND_CHANCE("rivers.wetland.chance", 0.6, 0, 1),
        WETLAND_SIZE_MIN("rivers.wetland.size_min", 175, 50, 500),
        WETLAND_SIZE_MAX("rivers.wetland.size_max", 225, 50, 500),
        STREAM_CHANCE("rivers.streams.chance", 0, 0, 1),
        STREAM_MIN_ALTITUDE("rivers.streams.min_altitude", 20, 4, 200),
        STREAM_MAX_LENGTH("rivers.streams.max_length", 384, 64, 2048),

        // --- erosion & decoration ------------------------------------------
        EROSION_DROPLETS("erosion.droplets_per_chunk", 175, 10, 250),
        EROSION_LIFETIME("erosion.droplet_lifetime", 12, 1, 32),
        EROSION_VOLUME("erosion.droplet_volume", 0.648, 0, 1),
        EROSION_VELOCITY("erosion.droplet_velocity", 0.657, 0.1, 1),
        EROSION_RATE("erosion.erosion_rate", 0.5, 0, 1),
        EROSION_DEPOSIT("erosion.deposit_rate", 0.5, 0, 1),
        SMOOTHING_ITERATIONS("erosion.smoothing_iterations", 1, 0, 5),
        SMOOTHING_RADIUS("erosion.smoothing_radius", 1.855, 0, 5),
        SMOOTHING_RATE("erosion.smoothing_rate", 0.916, 0, 1),
        EROSION_DECORATOR("decoration.erosion_decorator", 1, 0, 1),
        NATURAL_SNOW("decoration.natural_snow", 1, 0, 1),
        SMOOTH_SNOW("decoration.smooth_snow_layers", 1, 0, 1),
        /**
         * Fixed spawn point, carried in the settings. These are <em>world</em>
         * facts, not map shape: presets never carry them.
         */
        SPAWN_SET("spawn.enabled", 0, 0, 1),
        /**
         * The constructor clamps spawn coordinates to ±29,999,000. Both bounds fit in an int, so
         * the casts in spawnX and spawnZ cannot overflow.
         */
        SPAWN_X("spawn.x", 0, -29_999_000, 29_999_000),
        SPAWN_Z("spawn.z", 0, -29_999_000, 29_999_000);

        /**
         * Public and final. The constructor reads def for fallback, and min and max for clamping,
         * on every instance it builds.
         */
        public final String id;
        public final double def;
        public final double min, max;

        Key(String id, double def, double min, double max) {
            this.id = id;
            this.def = def;
            this.min = min;
            this.max = max;
        }

        /** Boolean keys. */
        public boolean isToggle() {
            // Toggles are read as on/off. Because isInteger() falls through to this method, a
            // toggle set to 0.7 is rounded to 1 when the settings are built.
            return this == FANCY_MOUNTAINS || this == EROSION_DECORATOR
                    || this == NATURAL_SNOW || this == SMOOTH_SNOW
                    || this == SPAWN_SET;
        }

        /** World facts, saved with the world but never by presets. */
        public boolean isWorldOnly() {
            return this == SPAWN_SET || this == SPAWN_X || this == SPAWN_Z;
        }

        /** Display labels for the values of choice keys, or null for other keys. */
        public String[] choices() {
            // A new array is built on every call, so callers may modify it. A stored value v picks
            // the label at index v, for example BIOME_EDGE_TYPE 8 picks "Simplex".
            return switch (this) {
                case CONTINENT_TYPE -> new String[]{"Multi", "Single",
                        "Multi (improved)", "Experimental", "Infinite"};
                case BIOME_EDGE_TYPE -> new String[]{"Billow", "Cell", "Cell edge",
                        "Constant", "Cubic", "Perlin", "Perlin 2", "Ridge", "Simplex", "Simplex 2"};
                default -> null;
            };
        }

        /** Integral keys are rounded to whole numbers when settings are built. */
        public boolean isInteger() {
            // These keys are rounded by Math.round in the constructor, so 63.6 becomes 64 and 63.4
            // becomes 63. Keys not listed here are integral only if they are toggles.
            return switch (this) {
                case CONTINENT_SCALE, CONTINENT_TYPE, CONTINENT_OCTAVES, SEA_LEVEL, TERRAIN_HEIGHT,
                        TEMPERATURE_SCALE, TEMPERATURE_FALLOFF,
                        MOISTURE_SCALE, MOISTURE_FALLOFF, BIOME_SIZE, MACRO_NOISE_SIZE,
                        BIOME_WARP_SCALE, BIOME_WARP_STRENGTH, BIOME_EDGE_TYPE, BIOME_EDGE_SCALE,
                        BIOME_EDGE_OCTAVES, BIOME_EDGE_STRENGTH, REGION_SIZE,
                        RIVER_COUNT, MAIN_BED_DEPTH, MAIN_MIN_BANK_HEIGHT, MAIN_MAX_BANK_HEIGHT,
                        MAIN_BANK_WIDTH, MAIN_BED_WIDTH, BRANCH_BED_DEPTH, BRANCH_MIN_BANK_HEIGHT,
                        BRANCH_MAX_BANK_HEIGHT, BRANCH_BANK_WIDTH, BRANCH_BED_WIDTH, LAKE_DEPTH,
                        LAKE_SIZE_MIN, LAKE_SIZE_MAX, LAKE_MIN_BANK_HEIGHT, LAKE_MAX_BANK_HEIGHT,
                        WETLAND_SIZE_MIN, WETLAND_SIZE_MAX, STREAM_MIN_ALTITUDE,
                        STREAM_MAX_LENGTH, EROSION_DROPLETS, EROSION_LIFETIME,
                        SMOOTHING_ITERATIONS, SPAWN_X, SPAWN_Z -> true;
                default -> isToggle();
            };
        }
    }

    /**
     * Passing an empty raw array makes every ordinal out of range, so each key takes its def. The
     * result is clamped and rounded like any other instance.
     */
    private static final TerrainSettings DEFAULT = new TerrainSettings(new double[0]);

    /**
     * Indexed by Key.ordinal(). No method writes to it after construction, and with() works on a
     * clone.
     */
    private final double[] values;
    /**
     * Computed once from the same array that equals() compares, so the hashCode and equals
     * contract holds.
     */
    private final int hash;

    /**
     * raw may be shorter than the number of keys; the missing tail takes the defaults. Steps run
     * as fallback, then clamp, then round. For example, CONTINENT_SCALE 12000 becomes 10000, and
     * SEA_LEVEL 20 becomes 32.
     */
    private TerrainSettings(double[] raw) {
        Key[] keys = Key.values();
        this.values = new double[keys.length];
        for (Key k : keys) {
            // The isFinite test catches NaN, which Math.min and Math.max would otherwise pass
            // straight through. It also sends infinities to the default rather than to a range
            // bound.
            double v = k.ordinal() < raw.length && Double.isFinite(raw[k.ordinal()])
                    ? raw[k.ordinal()] : k.def;
            v = Math.max(k.min, Math.min(k.max, v));
            // Math.round returns a long, which is stored back as an exact double.
            values[k.ordinal()] = k.isInteger() ? Math.round(v) : v;
        }
        this.hash = Arrays.hashCode(values);
    }

    /** The defaults for every key. */
    public static TerrainSettings defaults() {
        // The same instance is returned on every call. Sharing it works because no method modifies
        // values.
        return DEFAULT;
    }

    /** Build from an id->value map, backfilling missing/invalid keys with defaults. */
    public static TerrainSettings fromMap(Map<String, ? extends Number> map) {
        // Ids missing from the map use their default. Ids the map has but no Key matches are
        // ignored. NaN or infinite numbers get past this loop and are then replaced by defaults in
        // the constructor. A null map fails at map.get.
        Key[] keys = Key.values();
        double[] raw = new double[keys.length];
        for (Key k : keys) {
            Number n = map.get(k.id);
            raw[k.ordinal()] = n == null ? k.def : n.doubleValue();
        }
        return new TerrainSettings(raw);
    }

    /**
     * Gives a fresh map in enum declaration order on each call. Changing the returned map does not
     * affect this instance.
     */
    public Map<String, Double> toMap() {
        Map<String, Double> out = new LinkedHashMap<>();
        for (Key k : Key.values()) out.put(k.id, values[k.ordinal()]);
        return out;
    }

    /** {@link #toMap()} minus world-only keys. */
    public Map<String, Double> toPresetMap() {
        // Spawn keys are left out. Feeding this map back through fromMap gives those keys their
        // defaults of 0, which means no fixed spawn.
        Map<String, Double> out = new LinkedHashMap<>();
        for (Key k : Key.values()) if (!k.isWorldOnly()) out.put(k.id, values[k.ordinal()]);
        return out;
    }

    /**
     * SPAWN_SET is a toggle, so the constructor has already rounded it to 0 or 1. The 0.5
     * threshold simply separates those two values.
     */
    public boolean hasSpawn() {
        return get(Key.SPAWN_SET) >= 0.5;
    }

    public int spawnX() {
        // SPAWN_X is an integral key, so the value is already whole and the cast loses nothing.
        return (int) get(Key.SPAWN_X);
    }

    public int spawnZ() {
        return (int) get(Key.SPAWN_Z);
    }

    /** These settings with a fixed spawn at (x, z). */
    public TerrainSettings withSpawn(int x, int z) {
        // Each with() call builds a new instance. Coordinates outside ±29,999,000 are clamped
        // rather than rejected.
        return with(Key.SPAWN_SET, 1).with(Key.SPAWN_X, x).with(Key.SPAWN_Z, z);
    }

    /** These settings with no fixed spawn. */
    public TerrainSettings withoutSpawn() {
        // The coordinates are reset as well as the flag. Two spawn-less settings that differ only
        // in old coordinates then compare equal and share one cache entry.
        return with(Key.SPAWN_SET, 0).with(Key.SPAWN_X, 0).with(Key.SPAWN_Z, 0);
    }

    /** Keep <em>this</em> map shape but take the spawn (or lack of one) of {@code other}. */
    public TerrainSettings withSpawnOf(TerrainSettings other) {
        // Leaves every non-spawn key of this instance as it is and copies only the three spawn
        // keys from other.
        return other.hasSpawn() ? withSpawn(other.spawnX(), other.spawnZ()) : withoutSpawn();
    }

    /**
     * Only the clone is changed, and the constructor then normalizes it. For example,
     * with(SEA_LEVEL, 500) stores 400, and with(SEA_LEVEL, NaN) stores the default 63.
     */
    public TerrainSettings with(Key key, double value) {
        double[] copy = values.clone();
        copy[key.ordinal()] = value;
        return new TerrainSettings(copy);
    }

    public double get(Key key) {
        return values[key.ordinal()];
    }

    public int seaLevel() {
        // The stored value is already whole because SEA_LEVEL is integral; this just converts it
        // to an int.
        return (int) Math.round(get(Key.SEA_LEVEL));
    }

    /** The highest natural land elevation. */
    public double maxElevation() {
        return get(Key.TERRAIN_HEIGHT);
    }

    /**
     * Clamp mutually-dependent settings into the world's height range: terrain
     * height stays 48 below the ceiling, and sea level stays at least 16 above
     * the floor and at least 32 below the terrain height.
     */
    public TerrainSettings fitToWorld(int minY, int maxYExclusive) {
        // Steps run in this order: cap the terrain height, raise sea level to the floor, then keep
        // sea level 32 under the terrain. The last step runs after the floor, so it wins when the
        // two conflict. Example: maxYExclusive 256 gives a cap of 208, so TERRAIN_HEIGHT 256
        // becomes 208, and sea level 63 stays because it is below 176. Each with() also clamps to
        // the key's own range, so a cap below 128 ends up as 128.
        TerrainSettings s = this;
        double cap = (maxYExclusive - 48);
        if (s.get(Key.TERRAIN_HEIGHT) > cap) s = s.with(Key.TERRAIN_HEIGHT, cap);
        if (s.get(Key.SEA_LEVEL) < minY + 16) s = s.with(Key.SEA_LEVEL, minY + 16);
        if (s.get(Key.SEA_LEVEL) > s.get(Key.TERRAIN_HEIGHT) - 32)
            s = s.with(Key.SEA_LEVEL, s.get(Key.TERRAIN_HEIGHT) - 32);
        return s;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the normalized arrays element by element, so settings built through different
        // paths are equal whenever they normalize to the same values.
        return o instanceof TerrainSettings t && Arrays.equals(values, t.values);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        // Prints every key with its id, including the world-only spawn keys.
        return "TerrainSettings" + toMap();
    }
}
