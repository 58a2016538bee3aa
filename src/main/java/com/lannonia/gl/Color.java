/*
 * Holds an RGBA color as four ints meant for the 0 to 255 range, gives each channel as a float
 * fraction, and writes the channels as four bytes in red, green, blue, alpha order.
 */
package com.lannonia.gl;

import java.nio.ByteBuffer;

public final class Color {
    public int red;
    public int green;
    public int blue;
    public int alpha;
    
    public Color(int r, int g, int b, int a) {
        this.red = r;
        this.green = g;
        this.blue = b;
        this.alpha = a;
    }
    
    public Color() {
        this.red = 0;
        this.green = 0;
        this.blue = 0;
        this.alpha = 0;
    }
    
    public final void set(int r, int g, int b, int a) {
        this.red = r;
        this.green = g;
        this.blue = b;
        this.alpha = a;
    }
    
    /**
     * Divides by 255, so 255 gives 1.0 and 128 gives about 0.502; values outside 0 to 255 are not
     * clamped.
     */
    public final float getRed() {
        return (float) this.red / 255.0f;
    }
    
    public final float getGreen() {
        return (float) this.green / 255.0f;
    }
    
    public final float getBlue() {
        return (float) this.blue / 255.0f;
    }
    
    public final float getAlpha() {
        return (float) this.alpha / 255.0f;
    }
    
    /**
     * The byte cast keeps only the low 8 bits, so 255 is stored as 0xFF and 300 wraps to 44.
     */
    public final void write(ByteBuffer buffer) {
        buffer.put((byte) this.red);
        buffer.put((byte) this.green);
        buffer.put((byte) this.blue);
        buffer.put((byte) this.alpha);
    }
    
    @Override
    public final String toString() {
        return "r: " + this.red + ", g: " + this.green + ", b: " + this.blue + ", a: " + this.alpha + "";
    }
}
