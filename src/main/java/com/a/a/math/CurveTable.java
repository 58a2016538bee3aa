/*
 * Filled at class load by CoefficientTable.build: lift slope 4.0, no moment.
 */
package com.a.a.math;

/** Section coefficients (rudder) on CoefficientTable's angle-of-attack grid. */
public final class CurveTable {
    public static final float[] samples = CoefficientTable.build(4.0F, 0.005F, 1.2F, 0.0F);

    private CurveTable() {
    }
}
