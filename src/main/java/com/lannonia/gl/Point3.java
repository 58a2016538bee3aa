package com.lannonia.gl;

import java.nio.ByteBuffer;

import net.dorlevia.fsim.types.vecmath.vector;

/**
 * Adds a buffer writer to vector. The byte-argument constructor is the one that zeroes the
 * coordinates explicitly.
 */
public final class Point3 extends vector {
    public Point3() {
    }
    
    // The byte argument only selects this overload, which zeroes the coordinates.
    public Point3(byte dummy) {
        this.set(0.0f, 0.0f, 0.0f);
    }
    
    /**
     * Writes 12 bytes: x, y, then z.
     */
    public final void write(ByteBuffer buffer) {
        buffer.putFloat(this.x);
        buffer.putFloat(this.y);
        buffer.putFloat(this.z);
    }
}
