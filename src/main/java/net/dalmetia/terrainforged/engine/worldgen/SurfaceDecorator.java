package net.dalmetia.terrainforged.engine.worldgen;

import net.dalmetia.terrainforged.engine.rtf.noise.module.Noise;
import net.dalmetia.terrainforged.engine.rtf.noise.module.Noises;
import net.dalmetia.terrainforged.engine.terrain.RtfTerrain;

/**
 * Classifier for surface features: which surface blocks may be replaced with rock
 * or coarse ground, where snow erodes, and where scree sits on a slope.
 *
 * <p>{@link #VARIANCE} bends the height thresholds; {@link #rand} jitters height,
 * gradient and sediment per block.</p>
 */
public final class SurfaceDecorator {

    public enum Material {
        /** Leave the biome's surface block in place. */
        KEEP,
        /** Exposed rock. */
        ROCK,
        /** Coarse ground. */
        GROUND
    }

    private static final int ROCK_VAR = 30;
    private static final int ROCK_MIN = 140;
    private static final int DIRT_VAR = 40;
    private static final int DIRT_MIN = 95;
    private static final float ROCK_STEEPNESS = 0.65f;
    private static final float DIRT_STEEPNESS = 0.475f;
    private static final float SCREE_STEEPNESS = 0.40f;

    /**
     * These equal 6/255 and 3/255, the same /255 scale that sampleNoise uses for its thresholds.
     */
    private static final float HEIGHT_MODIFIER = 0.023_529_412f;
    private static final float SLOPE_MODIFIER = 0.011_764_706f;
    private static final float SEDIMENT_NOISE = 0.011_764_706f;
    /** Scree threshold for sediment + noise. */
    private static final float SCREE_VALUE = 0.55f;

    private static final Noise VARIANCE = Noises.perlin(0, 100, 1);

    /** Deterministic per-block jitter. */
    private final Noise rand;

    public SurfaceDecorator(TerrainEngine engine) {
        this.rand = Noises.white(engine.terrain().climateSeed(), 1);
    }

    /**
     * Returns a threshold on a 0..255 scale: min/255 plus the variance noise times var/255. For
     * rock this is 140/255 ≈ 0.549, shifted by up to 30/255 times the noise.
     */
    private static float sampleNoise(float x, float z, int var, int min) {
        return VARIANCE.compute(x, z, 0) * (var / 255f) + (min / 255f);
    }

    /** Whether this column may be decorated at all (no river, wetland or crater). */
    public boolean applies(ColumnSample c) {
        return !c.is(RtfTerrain.RIVER)
            && !c.is(RtfTerrain.WETLAND)
            && !c.is(RtfTerrain.CRATER);
    }

    /** The material a surface gets at this spot, or {@link Material#KEEP}. */
    public Material material(ColumnSample c, int x, int z) {
        float height = c.heightRaw + rand.compute(x, z, 0) * HEIGHT_MODIFIER;
        float steepness = c.gradient + rand.compute(x, z, 1) * SLOPE_MODIFIER;
        // Rock takes priority. Steepness or height alone is enough for rock, while ground needs
        // both.
        if (steepness > ROCK_STEEPNESS || height > sampleNoise(x, z, ROCK_VAR, ROCK_MIN)) {
            return Material.ROCK;
        }
        if (steepness > DIRT_STEEPNESS && height > sampleNoise(x, z, DIRT_VAR, DIRT_MIN)) {
            return Material.GROUND;
        }
        return Material.KEEP;
    }

    /** The material on a snowy surface: only steep faces turn to rock. */
    public Material snowyMaterial(ColumnSample c, int x, int z) {
        float steepness = c.gradient + rand.compute(x, z, 1) * SLOPE_MODIFIER;
        return steepness > ROCK_STEEPNESS ? Material.ROCK : Material.KEEP;
    }

    /** Scree on steep slopes where sediment plus noise passes the threshold. */
    public boolean scree(ColumnSample c, int x, int z) {
        float steepness = c.gradient + rand.compute(x, z, 1) * SLOPE_MODIFIER;
        if (steepness < SCREE_STEEPNESS) return false;
        float jitter = rand.compute(x, z, 2) * SEDIMENT_NOISE;
        float weight = c.sediment * SEDIMENT_NOISE + jitter;
        return weight > SCREE_VALUE;
    }

    /**
     * Whether snow is eroded here: gradient plus variance and jitter, raised on
     * volcanoes, above the rock steepness.
     */
    public boolean snowErodes(ColumnSample c, int x, int z) {
        // Uses var 16 and min 0, so the negated variance shifts steepness by 16/255 times the
        // noise, and by half that after the 0.5 factor below.
        float valley = -sampleNoise(x, z, 16, 0);
        float steep = c.gradient + valley * 0.5f + rand.compute(x, z, 5) * SLOPE_MODIFIER;
        // The extra 0.15 on volcanoes lowers the effective threshold from 0.65 to 0.50.
        float shed = c.is(RtfTerrain.VOLCANO) ? 0.15f : 0f;
        return steep + shed > ROCK_STEEPNESS;
    }

    /** Snow layers (0..8) from the fractional part of the column height. */
    public int snowLayers(ColumnSample c) {
        double h = c.height;
        double frac = h - Math.floor(h);
        // A whole-block height gets no layers. A fraction of 0.3 rounds to 2 layers and 0.95
        // rounds to 8; anything below 0.0625 also rounds to 0.
        if (frac <= 0) return 0;
        int layers = (int) Math.round(frac * 8);
        return Math.max(0, Math.min(8, layers));
    }
}
