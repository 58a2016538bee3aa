/*
 * Filled at class load by CoefficientTable.build with lift slope 4.0 and zero moment slope.
 */
package com.a.a.math;

/** Section coefficients (control-surface-like) on CoefficientTable's angle-of-attack grid. */
public final class CurveTable4 {
    public static final float[] values = CoefficientTable.build(4.0F, 0.005F, 1.2F, 0.0F);

    private CurveTable4() {
    }
}
