package net.dalmetia.terrainforged.mc;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.dalmetia.terrainforged.engine.api.EngineRegistry;
import net.dalmetia.terrainforged.engine.config.TerrainSettings;
import net.dalmetia.terrainforged.engine.noise.Hash;
import net.dalmetia.terrainforged.engine.worldgen.ColumnSample;
import net.dalmetia.terrainforged.engine.worldgen.TerrainEngine;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Custom noise-router density function producing one output channel of the terrain engine.
 * The settings are fitted to the world's height range on construction. The {@code engine}
 * is bound in {@link #mapAll} from a seed derived from the seed noise; until then a flat
 * approximation at sea level is returned.
 */
public final class EngineDensityFunction implements DensityFunction.SimpleFunction {

    /** Density change per block of height difference for the terrain channel. */
    public static final double TERRAIN_SLOPE = 0.08;

    /** The output channel this instance computes. */
    public enum Field implements StringRepresentable {
        /**
         * These serialized names are stored in world data, so renaming one makes existing settings
         * fail to decode.
         */
        TERRAIN("terrain"),
        HEIGHT("height"),
        DEPTH("depth"),
        CONTINENTALNESS("continentalness"),
        EROSION("erosion"),
        WEIRDNESS("weirdness"),
        TEMPERATURE("temperature"),
        HUMIDITY("humidity");

        public static final Codec<Field> CODEC = StringRepresentable.fromEnum(Field::values);

        private final String name;

        Field(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * Decoding goes through the public constructor, so the settings are fitted to min_y/max_y
     * again and the result starts with no engine. The engine itself is never encoded.
     */
    public static final MapCodec<EngineDensityFunction> MAP_CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Field.CODEC.fieldOf("field").forGetter(EngineDensityFunction::field),
                    NoiseHolder.CODEC.fieldOf("seed_noise").forGetter(f -> f.seedNoise),
                    SettingsCodec.CODEC.fieldOf("settings").forGetter(f -> f.settings),
                    Codec.INT.fieldOf("min_y").forGetter(f -> f.minY),
                    Codec.INT.fieldOf("max_y").forGetter(f -> f.maxY)
            ).apply(instance, (field, seedNoise, settings, minY, maxY) ->
                    new EngineDensityFunction(field, seedNoise, settings, minY, maxY)));

    public static final KeyDispatchDataCodec<EngineDensityFunction> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

    private final Field field;
    private final NoiseHolder seedNoise;
    private final TerrainSettings settings;
    private final int minY;
    private final int maxY;
    /** null until bound in {@link #mapAll}. */
    private final TerrainEngine engine;

    public EngineDensityFunction(Field field, NoiseHolder seedNoise, TerrainSettings settings, int minY, int maxY) {
        // Only this path fits the settings. The private constructor keeps them as given, so mapAll
        // does not refit.
        this(field, seedNoise, settings.fitToWorld(minY, maxY), minY, maxY, null);
    }

    private EngineDensityFunction(Field field, NoiseHolder seedNoise, TerrainSettings settings, int minY, int maxY, TerrainEngine engine) {
        this.field = field;
        this.seedNoise = seedNoise;
        this.settings = settings;
        this.minY = minY;
        this.maxY = maxY;
        this.engine = engine;
    }

    public Field field()              { return field; }
    public TerrainEngine engine()     { return engine; }
    public TerrainSettings settings() { return settings; }
    public int minY()                 { return minY; }
    public int maxY()                 { return maxY; }

    /** A copy of this function with new settings, fitted to this function's height range and not yet bound to an engine. */
    public EngineDensityFunction withSettings(TerrainSettings newSettings) {
        return new EngineDensityFunction(field, seedNoise, newSettings, minY, maxY);
    }

    @Override
    public double compute(FunctionContext ctx) {
        TerrainEngine e = engine;
        if (e == null) return fallback(ctx);

        final ColumnSample c = e.sample(ctx.blockX(), ctx.blockZ());
        return switch (field) {
            // Positive below the surface and negative above it. A height of 80 at y 70 gives 10 *
            // 0.08 = 0.8, and at y 90 gives -0.8.
            case TERRAIN -> (c.height - ctx.blockY()) * TERRAIN_SLOPE;
            case HEIGHT -> aquiferSurface(c.height);
            // One unit per 128 blocks, so 64 blocks under the surface gives 0.5.
            case DEPTH -> (c.height - ctx.blockY()) / 128.0;
            case CONTINENTALNESS -> c.vContinentalness;
            case EROSION -> c.vErosion;
            case WEIRDNESS -> c.vWeirdness;
            case TEMPERATURE -> c.vTemperature;
            case HUMIDITY -> c.vHumidity;
        };
    }

    /** The surface height reported on the height channel, lowered by {@link #AQUIFER_SURFACE_BIAS} blocks. */
    private double aquiferSurface(double height) {
        // For example, a surface at 72 is reported as 56.
        return height - AQUIFER_SURFACE_BIAS;
    }

    /** Flat approximation just above sea level, used while no engine is bound. */
    private double fallback(FunctionContext ctx) {
        // With sea level 63 the flat surface is at 64. The climate channels read 0.
        final double h = settings.seaLevel() + 1;
        return switch (field) {
            case TERRAIN -> (h - ctx.blockY()) * TERRAIN_SLOPE;
            case HEIGHT -> h;
            case DEPTH -> (h - ctx.blockY()) / 128.0;
            default -> 0.0;
        };
    }

    /** How far below the surface the height channel reports it; see {@link #aquiferSurface(double)}. */
    public static final int AQUIFER_SURFACE_BIAS = 16;

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // The visitor supplies the instantiated noise. While it has none, no engine is bound and
        // compute keeps using the fallback.
        final NoiseHolder mapped = visitor.visitNoise(seedNoise);
        // Keep an already bound engine; otherwise bind one from the visited seed noise.
        TerrainEngine e = engine;
        if (e == null && mapped.noise() != null)
            e = EngineRegistry.get(seedFrom(mapped.noise()), settings, minY);
        return visitor.apply(new EngineDensityFunction(field, mapped, settings, minY, maxY, e));
    }

    /**
     * Walks through up to eight holder wrappers to find an engine-backed function,
     * returning it or {@code null} if there is none.
     */
    public static EngineDensityFunction unwrap(DensityFunction f) {
        // The cap of eight bounds the walk, even for a holder chain that loops. A deeper chain
        // yields null.
        for (int i = 0; i < 8 && f != null; i++) {
            if (f instanceof EngineDensityFunction e) return e;
            if (f instanceof DensityFunctions.HolderHolder h) { f = h.function().value(); continue; }
            // Only HolderHolder is walked through. Any other wrapper ends the search.
            return null;
        }
        return null;
    }

    /** Derives a long seed by sampling the noise at fixed points. */
    public static long seedFrom(NormalNoise noise) {
        // Changing the start value, the number of samples or the sample points changes the derived
        // seed, and so the terrain of existing worlds.
        long h = 0x9E3779B97F4A7C15L;
        for (int i = 0; i < 6; i++) {
            double v = noise.getValue(i * 1013.37 + 0.311, i * 17.17 + 0.5, -i * 719.29 + 0.771);
            h = Hash.mix(h ^ Double.doubleToLongBits(v));
        }
        return h;
    }

    @Override
    public double minValue() {
        // With min_y -64 and max_y 320 the span is 384, so TERRAIN spans ±30.72 and DEPTH spans
        // ±3.0.
        final int span = maxY - minY;
        return switch (field) {
            case TERRAIN -> -span * TERRAIN_SLOPE;
            case HEIGHT -> minY;
            case DEPTH -> -span / 128.0;
            // The climate channels are declared to lie within [-1, 1].
            default -> -1.0;
        };
    }

    @Override
    public double maxValue() {
        final int span = maxY - minY;
        return switch (field) {
            case TERRAIN -> span * TERRAIN_SLOPE;
            case HEIGHT -> maxY;
            case DEPTH -> span / 128.0;
            default -> 1.0;
        };
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
