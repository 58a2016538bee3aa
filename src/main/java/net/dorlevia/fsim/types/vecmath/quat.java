/*
 * Mutable four-float holder whose setters copy values in and return this, so calls can be chained.
 */
package net.dorlevia.fsim.types.vecmath;

/**
 * A quaternion, w first; identity by default.
 */
public final class quat {
    public float w = 1.0f;
    public float x;
    public float y;
    public float z;

    public quat() {
    }

    public quat set(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /**
     * Copies component by component, so the argument stays independent of this quat afterwards.
     */
    public quat set(quat q) {
        return set(q.w, q.x, q.y, q.z);
    }

    @Override
    public String toString() {
        return "(" + w + ", " + x + ", " + y + ", " + z + ")";
    }
}
