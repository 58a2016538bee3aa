/*
 * Four per-channel write flags for red, green, blue and alpha; the no-argument constructor leaves
 * all four false.
 */
package com.lannonia.gl;

public final class ColorMask {
    public boolean red;
    public boolean green;
    public boolean blue;
    public boolean alpha;
    
    public ColorMask() {
    }
    
    public ColorMask(boolean r, boolean g, boolean b, boolean a) {
        this.red = r;
        this.green = g;
        this.blue = b;
        this.alpha = a;
    }
}
