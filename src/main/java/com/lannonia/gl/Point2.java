/*
 * A mutable pair of float coordinates that can be overwritten in place with set and printed as
 * text.
 */
package com.lannonia.gl;

public final class Point2 {
    public float x;
    public float y;
    
    public final void set(float x, float y) {
        this.x = x;
        this.y = y;
    }
    
    @Override
    public final String toString() {
        return "x: " + this.x + ", y: " + this.y + "";
    }
}
