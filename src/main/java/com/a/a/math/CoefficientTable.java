/*
 * Builds the interleaved coefficient arrays that this and the other table classes hold, with only
 * the four slopes differing between them.
 */
package com.a.a.math;

/**
 * Section coefficients (lift, drag, moment) over the angle-of-attack grid that
 * PoseTable.sampleVector reads: 721 samples, 1 degree apart from -180 to -20, 0.1 degree apart
 * from -20 to +20 and 1 degree apart from +20 to +180. Lift and moment follow sin·cos, which is
 * linear near 0 and falls to zero at ±90 and ±180 degrees; drag rises with sin².
 */
public final class CoefficientTable {
    public static final float[] coefficients = build(4.5F, 0.005F, 1.2F, 0.05F);

    private CoefficientTable() {
    }

    static float[] build(float liftSlope, float minDrag, float maxDrag, float momentSlope) {
        // Three floats per sample: lift at i*3, drag at i*3+1, moment at i*3+2.
        float[] table = new float[721 * 3];
        for (int i = 0; i <= 720; i++) {
            // Index to degrees: i=0 gives -180 and i=159 gives -21; i=160 gives 16-36=-20 and
            // i=559 gives 19.9 in 0.1 steps; i=560 gives 20 and i=720 gives 180.
            float deg = i < 160 ? i - 180.0F : i < 560 ? i * 0.1F - 36.0F : i - 540.0F;
            double a = Math.toRadians(deg);
            float sinCos = (float) (Math.sin(a) * Math.cos(a));
            table[i * 3] = liftSlope * sinCos;
            table[i * 3 + 1] = minDrag + maxDrag * (float) (Math.sin(a) * Math.sin(a));
            table[i * 3 + 2] = momentSlope * sinCos;
        }
        return table;
    }
}
