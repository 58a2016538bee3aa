/*
 * Holds references to a 2D position, a texture coordinate and a color and serializes them as one
 * interleaved vertex, counting writes until reset.
 */
package com.lannonia.gl;

import java.nio.ByteBuffer;

public final class Vertex {
    public Point2 pos;
    public TexCoord texCoord;
    public Color color;
    public ByteBuffer buffer;
    private int count;
    
    public Vertex() {
        this.count = 0;
    }
    
    /**
     * Stores the given objects themselves, so later changes to them show up in the next write.
     */
    public final void set(Point2 p, TexCoord t, Color c) {
        this.pos = p;
        this.texCoord = t;
        this.color = c;
    }
    
    /**
     * Writes 20 bytes: x and y floats, u and v floats, then four color bytes; it remembers buf and
     * counts the call. All three parts must be set first.
     */
    public final void write(ByteBuffer buf) {
        this.buffer = buf;
        ++this.count;
        Point2 p = this.pos;
        buf.putFloat(p.x);
        buf.putFloat(p.y);
        this.texCoord.write(buf);
        this.color.write(buf);
    }
    
    @Override
    public final String toString() {
        return "pos: (" + this.pos.toString() + ") tex: (" + this.texCoord.toString() + ") color: (" + this.color.toString() + ")";
    }
    
    public final int getCount() {
        return this.count;
    }
    
    public final void reset() {
        this.count = 0;
    }
}
