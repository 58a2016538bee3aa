/*
 * Builds one shuffled permutation when the class loads and uses it to pick pseudo-random gradients
 * at the integer lattice corners. The eight corner contributions of a cell are blended with a
 * quintic fade. noise adds a central-difference gradient, and sample and noise2d only forward to
 * it. All state is static and written once, so calls need no setup.
 */
package net.dorlevia.fsim.types.flight;

/**
 * Smooth coherent gradient noise (Perlin style) with a fixed permutation table, so results are
 * deterministic. Values lie roughly in [-1, 1]. When out is not null, out[0..2] receives the
 * gradient (d/dx, d/dy, d/dz) of the noise at the point.
 */
public final class NoiseGenerator {

    /**
     * Holds the shuffled 0..255 twice, so lookups such as perm[perm[xi] + yi + 1] reach at most
     * index 511 and need no wrap.
     */
    private static final int[] perm = new int[512];

    static {
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) {
            p[i] = i;
        }
        // fixed linear congruential shuffle
        long seed = 1234567L;
        // Fisher–Yates pass in which the top 31 bits of each 64-bit step pick j in 0..i.
        for (int i = 255; i > 0; i--) {
            seed = (seed * 6364136223846793005L + 1442695040888963407L);
            int j = (int) ((seed >>> 33) % (i + 1));
            int t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        for (int i = 0; i < 512; i++) {
            perm[i] = p[i & 255];
        }
    }

    private NoiseGenerator() {
    }

    /**
     * Quintic 6t^5 - 15t^4 + 10t^3 gives 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope and
     * curvature at both ends.
     */
    private static float fade(float t) {
        return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
    }

    private static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    /**
     * The low four hash bits choose a signed sum of two coordinates: for h = 5, u = x and v = z,
     * which gives -x + z.
     */
    private static float grad(int hash, float x, float y, float z) {
        int h = hash & 15;
        float u = h < 8 ? x : y;
        float v = h < 4 ? y : h == 12 || h == 14 ? x : z;
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }

    private static float value(float x, float y, float z) {
        int xi = (int) Math.floor(x);
        int yi = (int) Math.floor(y);
        int zi = (int) Math.floor(z);
        x -= xi;
        y -= yi;
        z -= zi;
        // Only the cell index wraps at 256; the fractional parts were taken before and stay in [0,
        // 1).
        xi &= 255;
        yi &= 255;
        zi &= 255;
        float u = fade(x);
        float v = fade(y);
        float w = fade(z);
        int a = perm[xi] + yi;
        int aa = perm[a] + zi;
        int ab = perm[a + 1] + zi;
        int b = perm[xi + 1] + yi;
        int ba = perm[b] + zi;
        int bb = perm[b + 1] + zi;
        return lerp(w,
                lerp(v, lerp(u, grad(perm[aa], x, y, z), grad(perm[ba], x - 1, y, z)),
                        lerp(u, grad(perm[ab], x, y - 1, z), grad(perm[bb], x - 1, y - 1, z))),
                lerp(v, lerp(u, grad(perm[aa + 1], x, y, z - 1), grad(perm[ba + 1], x - 1, y, z - 1)),
                        lerp(u, grad(perm[ab + 1], x, y - 1, z - 1), grad(perm[bb + 1], x - 1, y - 1, z - 1))));
    }

    public static float noise(float x, float y, float z, float[] out) {
        if (out != null) {
            // Each axis costs two more lattice evaluations, so asking for the gradient makes seven
            // value calls instead of one.
            final float h = 0.01F;
            out[0] = (value(x + h, y, z) - value(x - h, y, z)) / (2.0F * h);
            out[1] = (value(x, y + h, z) - value(x, y - h, z)) / (2.0F * h);
            out[2] = (value(x, y, z + h) - value(x, y, z - h)) / (2.0F * h);
        }
        return value(x, y, z);
    }

    public static float sample(float x, float y, float z, float[] out) {
        return noise(x, y, z, out);
    }

    public static float noise2d(float x, float y, float[] out) {
        // Takes the z = 0.5 slice of the 3D noise; out[2] is still written whenever out is given.
        return noise(x, y, 0.5F, out);
    }
}
