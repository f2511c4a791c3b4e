package net.dalmetia.terrainforged.engine.rtf.noise.module;

/**
 * Static factories for {@link Noise} fields: gradient (Perlin), simplex, cubic and cellular
 * noise summed over octaves, plain or as billows or ridges.
 */
public final class Noises {

    /** Noise types, in the order of the biome edge type choices. */
    public static final int BILLOW = 0, CELL = 1, CELL_EDGE = 2, CONSTANT = 3, CUBIC = 4,
            PERLIN = 5, PERLIN2 = 6, RIDGE = 7, SIMPLEX = 8, SIMPLEX2 = 9;

    private static final int STREAM = 0x5BD1E995;
    private static final double F2 = 0.5 * (Math.sqrt(3) - 1), G2 = (3 - Math.sqrt(3)) / 6;
    // Octave rotation of the "2" types (about 37 degrees).
    private static final double COS = 0.8, SIN = 0.6;

    private Noises() {
    }

    /** Fractal Perlin noise (gain 0.5, lacunarity 2) with features about {@code scale} blocks wide. */
    public static Fractal perlin(int seed, int scale, int octaves) {
        return of(PERLIN, seed, scale, octaves, 0.5, 2);
    }

    /** White noise: one uniform value per {@code scale}-block cell. */
    public static Noise white(int seed, int scale) {
        return (x, z, s) -> (float) unit(hash(seed + s * STREAM,
                (int) Math.floor(x / scale), (int) Math.floor(z / scale)));
    }

    /** A fractal of the given type over {@code octaves}, features about {@code scale} blocks wide. */
    public static Fractal of(int type, int seed, double scale, int octaves, double gain, double lacunarity) {
        return new Fractal(type, seed, 1 / Math.max(1e-3, scale), octaves, gain, lacunarity);
    }

    /** A fractal sum of one noise type, with values in [0, 1]. */
    public static final class Fractal implements Noise {
        private final int type, seed, octaves;
        private final double freq, gain, lacunarity;

        Fractal(int type, int seed, double freq, int octaves, double gain, double lacunarity) {
            this.type = type;
            this.seed = seed;
            this.freq = freq;
            this.octaves = Math.max(1, octaves);
            this.gain = gain;
            this.lacunarity = lacunarity;
        }

        /** The value at (x, z) in [0, 1]. */
        public double get(double x, double z) {
            return value(seed, x, z);
        }

        @Override
        public float compute(float x, float z, int seed) {
            return (float) value(this.seed + seed * STREAM, x, z);
        }

        private double value(int seed, double x, double z) {
            if (type == CONSTANT) return 0.5;
            x *= freq;
            z *= freq;
            double sum = 0, amp = 1, norm = 0;
            for (int o = 0; o < octaves; o++, seed += 0x9E3779B9) {
                double n = switch (type) {
                    case SIMPLEX, SIMPLEX2 -> simplex(seed, x, z);
                    case CUBIC -> cubic(seed, x, z);
                    case CELL, CELL_EDGE -> cell(seed, x, z, type == CELL_EDGE);
                    default -> gradient(seed, x, z);
                };
                if (type == BILLOW) n = Math.abs(n) * 2 - 1;
                else if (type == RIDGE) n = 1 - Math.abs(n) * 2;
                sum += n * amp;
                norm += amp;
                amp *= gain;
                x *= lacunarity;
                z *= lacunarity;
                if (type == PERLIN2 || type == SIMPLEX2) {
                    double t = x * COS - z * SIN;
                    z = x * SIN + z * COS;
                    x = t;
                }
            }
            return Math.max(0, Math.min(1, 0.5 + 0.5 * sum / norm));
        }
    }

    /** 32 well-mixed bits for a lattice point. */
    public static int hash(int seed, int x, int z) {
        int h = seed ^ x * 0x27D4EB2D ^ z * 0x165667B1;
        h = (h ^ h >>> 15) * 0x2C1B3C6D;
        h = (h ^ h >>> 12) * 0x297A2D39;
        return h ^ h >>> 15;
    }

    /** Uniform value in [0, 1) from hash bits. */
    public static double unit(int h) {
        return (h >>> 8) * 0x1p-24;
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    // Eight gradient directions, looked up rather than branched on.
    private static final double[] GX = {1, 1, -1, -1, 1, -1, 0, 0}, GZ = {1, -1, 1, -1, 0, 0, 1, -1};

    private static double grad(int h, double x, double z) {
        return GX[h & 7] * x + GZ[h & 7] * z;
    }

    /** Perlin gradient noise, about [-1, 1]. */
    static double gradient(int seed, double x, double z) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double fx = x - ix, fz = z - iz, u = fade(fx), v = fade(fz);
        double a = grad(hash(seed, ix, iz), fx, fz), b = grad(hash(seed, ix + 1, iz), fx - 1, fz);
        double c = grad(hash(seed, ix, iz + 1), fx, fz - 1), d = grad(hash(seed, ix + 1, iz + 1), fx - 1, fz - 1);
        a += (b - a) * u;
        c += (d - c) * u;
        return a + (c - a) * v;
    }

    /** Simplex noise, about [-1, 1]. */
    static double simplex(int seed, double x, double z) {
        double s = (x + z) * F2;
        int i = (int) Math.floor(x + s), j = (int) Math.floor(z + s);
        double t = (i + j) * G2, x0 = x - i + t, z0 = z - j + t;
        int i1 = x0 > z0 ? 1 : 0, j1 = 1 - i1;
        return 70 * (corner(hash(seed, i, j), x0, z0)
                + corner(hash(seed, i + i1, j + j1), x0 - i1 + G2, z0 - j1 + G2)
                + corner(hash(seed, i + 1, j + 1), x0 - 1 + 2 * G2, z0 - 1 + 2 * G2));
    }

    private static double corner(int h, double x, double z) {
        double t = 0.5 - x * x - z * z;
        return t < 0 ? 0 : t * t * t * t * grad(h, x, z) * 0.7;
    }

    /** Value noise with cubic (Catmull-Rom) interpolation, about [-1, 1]. */
    static double cubic(int seed, double x, double z) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double fx = x - ix, fz = z - iz;
        double[] row = new double[4];
        for (int j = 0; j < 4; j++) {
            row[j] = spline(fx, val(seed, ix - 1, iz + j - 1), val(seed, ix, iz + j - 1),
                    val(seed, ix + 1, iz + j - 1), val(seed, ix + 2, iz + j - 1));
        }
        return spline(fz, row[0], row[1], row[2], row[3]);
    }

    private static double val(int seed, int x, int z) {
        return unit(hash(seed, x, z)) * 2 - 1;
    }

    private static double spline(double t, double a, double b, double c, double d) {
        return b + 0.5 * t * (c - a + t * (2 * a - 5 * b + 4 * c - d + t * (3 * (b - c) + d - a)));
    }

    /** Cellular noise: the nearest cell's value, or the distance between the two nearest points. */
    static double cell(int seed, double x, double z, boolean edge) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double d1 = 9, d2 = 9;
        int near = 0;
        for (int cz = iz - 1; cz <= iz + 1; cz++) {
            for (int cx = ix - 1; cx <= ix + 1; cx++) {
                int h = hash(seed, cx, cz);
                double dx = cx + unit(h) - x, dz = cz + unit(h * 0x2C1B3C6D) - z, d = dx * dx + dz * dz;
                if (d < d1) {
                    d2 = d1;
                    d1 = d;
                    near = h;
                } else if (d < d2) {
                    d2 = d;
                }
            }
        }
        return edge ? Math.min(1, Math.sqrt(d2) - Math.sqrt(d1)) * 2 - 1 : unit(near ^ near >>> 7) * 2 - 1;
    }
}
