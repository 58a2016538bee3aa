package com.a.a.math;

/** Section coefficients (wing-like) on CoefficientTable's angle-of-attack grid. */
public final class CurveTable3 {
    public static final float[] samples = CoefficientTable.build(3.2F, 0.01F, 1.2F, 0.0F);

    private CurveTable3() {
    }
}
