/*
 * Pairs a position with a texture coordinate, storing the objects passed to the constructor as
 * given.
 */
package com.lannonia.gl;

import net.dorlevia.fsim.types.vecmath.vector;

public final class PositionTexel {
    public Point3 position;
    public TexCoord texCoord;
    
    public PositionTexel() {
    }
    
    public PositionTexel(Point3 pos, TexCoord tex) {
        this.position = pos;
        this.texCoord = tex;
    }
    
    /**
     * Copies the three coordinates into the existing position, which must be non-null; the
     * no-argument constructor leaves it null.
     */
    public final void setPosition(vector src) {
        this.position.x = src.x;
        this.position.y = src.y;
        this.position.z = src.z;
    }
}
