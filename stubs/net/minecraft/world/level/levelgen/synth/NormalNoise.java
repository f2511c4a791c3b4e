// Stand-in for Minecraft's net.minecraft.world.level.levelgen.synth.NormalNoise: only what the mod and the data loader call.
package net.minecraft.world.level.levelgen.synth;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Random;

/** Octaves of Perlin noise, octave i at frequency 2^(firstOctave + i) weighted by its amplitude. */
public final class NormalNoise {
    private final int[][] perm;
    private final double[][] offset;
    private final double[] amplitude, frequency;

    /** A noise's octaves, as in {@code worldgen/noise/*.json}. */
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
        public static final Codec<NoiseParameters> DIRECT_CODEC = RecordCodecBuilder.<NoiseParameters>mapCodec(i -> i.group(
                Codec.INT.fieldOf("firstOctave").forGetter(NoiseParameters::firstOctave),
                Codec.DOUBLE.listOf().fieldOf("amplitudes").forGetter(NoiseParameters::amplitudes)
        ).apply(i, NoiseParameters::new)).codec();
    }

    /**
     * Octave shuffles and offsets here come from java.util.Random seeded directly, not from the
     * game's own random sources.
     */
    private NormalNoise(long seed, NoiseParameters p) {
        int n = p.amplitudes().size();
        Random random = new Random(seed);
        perm = new int[n][512];
        offset = new double[n][3];
        amplitude = new double[n];
        frequency = new double[n];
        for (int o = 0; o < n; o++) {
            amplitude[o] = p.amplitudes().get(o);
            frequency[o] = Math.pow(2, p.firstOctave() + o);
            for (int d = 0; d < 3; d++) offset[o][d] = random.nextDouble() * 256;
            int[] q = perm[o];
            for (int i = 0; i < 256; i++) q[i] = i;
            for (int i = 255; i > 0; i--) {
                int j = random.nextInt(i + 1), t = q[i];
                q[i] = q[j];
                q[j] = t;
            }
            System.arraycopy(q, 0, q, 256, 256);
        }
    }

    public static NormalNoise create(long seed, NoiseParameters parameters) {
        return new NormalNoise(seed, parameters);
    }

    /**
     * In this stub the value is one unscaled sum of Perlin octaves, unlike the game's NormalNoise,
     * which adds two Perlin noises (the second sampled at slightly scaled coordinates) and
     * multiplies by a value factor derived from the amplitudes.
     */
    public double getValue(double x, double y, double z) {
        double v = 0;
        for (int o = 0; o < amplitude.length; o++) {
            double f = frequency[o];
            v += amplitude[o] * perlin(perm[o], x * f + offset[o][0], y * f + offset[o][1], z * f + offset[o][2]);
        }
        return v;
    }

    private static double perlin(int[] p, double x, double y, double z) {
        int X = (int) Math.floor(x), Y = (int) Math.floor(y), Z = (int) Math.floor(z);
        x -= X;
        y -= Y;
        z -= Z;
        X &= 255;
        Y &= 255;
        Z &= 255;
        double u = fade(x), v = fade(y), w = fade(z);
        int a = p[X] + Y, aa = p[a] + Z, ab = p[a + 1] + Z, b = p[X + 1] + Y, ba = p[b] + Z, bb = p[b + 1] + Z;
        return lerp(w, lerp(v, lerp(u, grad(p[aa], x, y, z), grad(p[ba], x - 1, y, z)),
                        lerp(u, grad(p[ab], x, y - 1, z), grad(p[bb], x - 1, y - 1, z))),
                lerp(v, lerp(u, grad(p[aa + 1], x, y, z - 1), grad(p[ba + 1], x - 1, y, z - 1)),
                        lerp(u, grad(p[ab + 1], x, y - 1, z - 1), grad(p[bb + 1], x - 1, y - 1, z - 1))));
    }

    private static double fade(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }
    private static double lerp(double t, double a, double b) { return a + t * (b - a); }

    private static double grad(int hash, double x, double y, double z) {
        int h = hash & 15;
        double u = h < 8 ? x : y, v = h < 4 ? y : h == 12 || h == 14 ? x : z;
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }
}
