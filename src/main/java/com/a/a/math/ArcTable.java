package com.a.a.math;

/**
 * Stride 8 of mixed types: Float x, y, z, then four Integer components, then a Float. Readers must
 * cast each slot to its own type.
 */
public final class ArcTable {
    // x, y, z, four integer components and a trailing float per entry
    public static Object arcValues[] = {
        -75.0f,2.0f,-2670.5f,255,255,255,255,0.0f,
        -71.0f,2.0f,-2670.65f,255,255,255,255,0.0f,
        -67.0f,2.0f,-2670.8f,255,255,255,255,0.0f,
        -63.0f,2.0f,-2670.95f,255,255,255,255,0.0f,
        63.0f,2.0f,-2670.95f,255,255,255,255,0.0f,
        67.0f,2.0f,-2670.8f,255,255,255,255,0.0f,
        71.0f,2.0f,-2670.65f,255,255,255,255,0.0f,
        75.0f,2.0f,-2670.5f,255,255,255,255,0.0f
    };
}
