package net.dalmetia.terrainforged.engine.rtf.noise.module;

/** A 2D noise field with values in [0, 1]. */
@FunctionalInterface
public interface Noise {

    /** The value at (x, z); {@code seed} picks an independent stream of the same field. */
    float compute(float x, float z, int seed);
}
