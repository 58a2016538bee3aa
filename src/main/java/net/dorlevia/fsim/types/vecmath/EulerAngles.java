package net.dorlevia.fsim.types.vecmath;

public final class EulerAngles {
    /**
     * Filled by VecMath.toEuler, which keeps roll within [-pi/2, pi/2] and folds pitch outside
     * [-pi/2, pi/2] instead.
     */
    public float yaw;
    public float pitch;
    public float roll;
}
