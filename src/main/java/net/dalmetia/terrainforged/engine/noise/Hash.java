package net.dalmetia.terrainforged.engine.noise;

/**
 * Tiny dependency-free hashing primitives.
 *
 * <p>{@link #mix} is the splitmix64 finaliser. Stream seeds are derived by
 * mixing the salt before combining it with the base seed.
 */
public final class Hash {

    private Hash() {}

    public static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Derive an independent stream seed for {@code salt}. */
    public static long seed(long base, long salt) {
        // The salt is mixed on its own before the XOR, so neighbouring salts such as 1, 2 and 3 do
        // not just flip a few low bits of the base seed.
        return mix(base ^ mix(salt + 0x9E3779B97F4A7C15L));
    }

    /** Hash a lattice coordinate to 32 uniform pseudo-random bits. */
    public static int hash2(long seed, int x, int z) {
        long h = seed ^ ((long) x * 0x9E3779B97F4A7C15L) ^ ((long) z * 0xC2B2AE3D27D4EB4FL);
        // Keeps the upper 32 bits of the 64-bit mix.
        return (int) (mix(h) >>> 32);
    }

    /** Uniform pseudo-random value in [0, 1) for a lattice point. */
    public static double unit(long seed, int x, int z) {
        // The unsigned shift leaves 24 non-negative bits, which a double holds exactly; the
        // largest result is (2^24 - 1) / 2^24, so 1.0 is never returned.
        return (hash2(seed, x, z) >>> 8) * (1.0 / (1 << 24));
    }

    /** Uniform pseudo-random value in [-1, 1) for a lattice point. */
    public static double signed(long seed, int x, int z) {
        return unit(seed, x, z) * 2.0 - 1.0;
    }
}
