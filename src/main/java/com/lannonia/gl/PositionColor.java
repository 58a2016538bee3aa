/*
 * Pairs a position with a color, each created fresh for every instance.
 */
package com.lannonia.gl;

public final class PositionColor {
    public Point3 position;
    public Color color;
    
    public PositionColor() {
        this.position = new Point3();
        this.color = new Color();
    }
}
