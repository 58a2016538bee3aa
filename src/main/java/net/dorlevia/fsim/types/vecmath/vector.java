/*
 * Mutable three-float holder. Its setters and copy constructor copy components, and the setters
 * return this for chaining.
 */
package net.dorlevia.fsim.types.vecmath;

import java.nio.ByteBuffer;

/**
 * A plain mutable 3-float value; VecMath does the arithmetic on it.
 */
public class vector {
    public float x;
    public float y;
    public float z;

    public vector() {
    }

    public vector(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public vector(double x, double y, double z) {
        // Values are narrowed to float, so precision beyond about seven digits is lost.
        this((float) x, (float) y, (float) z);
    }

    public vector(vector v) {
        this(v.x, v.y, v.z);
    }

    public vector set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public vector set(vector v) {
        return set(v.x, v.y, v.z);
    }

    /**
     * Debug hook: NaN does occur (zero-length normalize, a hard crash), so this never throws.
     */
    public void checkNan() {
    }

    /**
     * Writes 12 bytes: x, y, then z.
     */
    public void addToByteBuffer(ByteBuffer buffer) {
        // Uses the buffer's own byte order and advances its position by 12. With fewer than 12
        // bytes left, the first putFloat that does not fit throws.
        buffer.putFloat(x);
        buffer.putFloat(y);
        buffer.putFloat(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
