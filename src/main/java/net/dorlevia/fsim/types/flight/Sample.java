package net.dorlevia.fsim.types.flight;

import net.dorlevia.fsim.types.vecmath.vector;

/**
 * A ground contact sample point.
 */
public final class Sample {
    /**
     * The position is allocated per sample; the spring and damping rates default to zero.
     */
    public vector position = new vector();
    public float dampingRate;
    public float springRate;
}
