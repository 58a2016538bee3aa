/*
 * Built at class load with CoefficientTable.coefficients' arguments, into an array of its own.
 */
package com.a.a.math;

/** Section coefficients (wing-like) on CoefficientTable's angle-of-attack grid. */
public final class CurveTable3 {
    public static final float[] samples = CoefficientTable.build(4.5F, 0.005F, 1.2F, 0.05F);

    private CurveTable3() {
    }
}
