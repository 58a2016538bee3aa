/*
 * A mutable u, v texture coordinate pair that writes itself as two floats, u first, and prints the
 * pair labeled s and t.
 */
package com.lannonia.gl;

import java.nio.ByteBuffer;

public final class TexCoord {
    public float u;
    public float v;
    
    public TexCoord() {
    }
    
    public TexCoord(float s, float t) {
        this.u = s;
        this.v = t;
    }
    
    public final void set(float s, float t) {
        this.u = s;
        this.v = t;
    }
    
    public final void write(ByteBuffer buf) {
        buf.putFloat(this.u);
        buf.putFloat(this.v);
    }
    
    @Override
    public final String toString() {
        return "s: " + this.u + ", t: " + this.v + "";
    }
}
