/*
 * Bundles a position, a color and a size for one point and serializes them into a buffer.
 */
package com.lannonia.gl;

import java.nio.ByteBuffer;

public final class PointSprite {
    public Point3 position;
    public Color color;
    public float size;
    
    public PointSprite() {
        this.position = new Point3();
        this.color = new Color();
        this.size = 0.0f;
    }
    
    /**
     * Writes 20 bytes: three floats for x, y and z, then the four color channels as one byte each
     * with only their low 8 bits kept, then the size float.
     */
    public final void write(ByteBuffer buffer) {
        buffer.putFloat(this.position.x);
        buffer.putFloat(this.position.y);
        buffer.putFloat(this.position.z);
        buffer.put((byte) this.color.red);
        buffer.put((byte) this.color.green);
        buffer.put((byte) this.color.blue);
        buffer.put((byte) this.color.alpha);
        buffer.putFloat(this.size);
    }
}
