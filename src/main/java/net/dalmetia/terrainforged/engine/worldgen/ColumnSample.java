package net.dalmetia.terrainforged.engine.worldgen;

/**
 * Everything the terrain knows about a single world column: the continuous height
 * plus the climate values.
 *
 * <p>Instances are mutable and reused by {@link TerrainEngine#sample}: callers must not
 * retain a sample across a subsequent call. {@link TerrainEngine#compute} returns a fresh,
 * owned instance for callers that need to keep the data.</p>
 */
public final class ColumnSample {

    /**
     * World block coordinates of this column; a cached slot in TerrainEngine#sample counts as a
     * hit only when both match the request.
     */
    public int x, z;

    /** Surface elevation in blocks; integer part = block floor. */
    public double height;

    /** Height relative to the world height, used to drive elevation-based effects. */
    public float heightRaw;

    /** Slope steepness. */
    public float gradient;

    /** Deposited-sediment factor. */
    public float sediment;

    /** River carving strength. */
    public float riverMask;

    /** Bit-flags, tested with {@link #is(byte)}. */
    public byte flags;

    /** Continentalness value. */
    public double vContinentalness;
    /** Erosion value. */
    public double vErosion;
    /** Weirdness value. */
    public double vWeirdness;
    /** Temperature value. */
    public double vTemperature;
    /** Humidity value. */
    public double vHumidity;

    /**
     * True when any bit of flag is set, so a mask of several flags matches if any one of them is
     * present.
     */
    public boolean is(byte flag) { return (flags & flag) != 0; }
}
