/*
 * Built once at class load by CoefficientTable.build, with lift slope 4.0 and a zero moment slope.
 */
package com.a.a.math;

/** Section coefficients (elevon) on CoefficientTable's angle-of-attack grid. */
public final class CoefficientTable2 {
    public static final float[] coefficients = CoefficientTable.build(4.0F, 0.005F, 1.2F, 0.0F);

    private CoefficientTable2() {
    }
}
