/*
 * Built at class load with the same arguments as CoefficientTable.coefficients, in its own array.
 */
package com.a.a.math;

/** Section coefficients (wing-like) on CoefficientTable's angle-of-attack grid. */
public final class CurveTable2 {
    public static final float[] values = CoefficientTable.build(4.5F, 0.005F, 1.2F, 0.05F);

    private CurveTable2() {
    }
}
