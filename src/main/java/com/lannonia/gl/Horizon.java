/*
 * Describes a clip plane whose normal lies on the y axis, keeping geometry on one side of a fixed
 * height, and hands its four coefficients to fixed-function GL as clip plane 0.
 */
package com.lannonia.gl;

import android.opengl.GLES11;

/**
 * A horizontal clip plane (0, sign, 0, dist): keeps the side where sign * y + dist >= 0.
 */
public final class Horizon {
    public float a;
    public float b;
    public float c;
    public float d;

    public void set(float sign, float dist) {
        this.a = 0.0f;
        this.b = sign;
        this.c = 0.0f;
        this.d = dist;
    }

    public void copyFrom(Horizon other) {
        this.a = other.a;
        this.b = other.b;
        this.c = other.c;
        this.d = other.d;
    }

    public float[] toArray() {
        return new float[] { this.a, this.b, this.c, this.d };
    }

    /**
     * Sets the plane and loads it into GL clip plane 0, in the coordinates of the current
     * modelview matrix.
     */
    public void draw(float sign, float dist) {
        set(sign, dist);
        // glClipPlanef only sets the equation, and the plane clips only while GL_CLIP_PLANE0 is
        // enabled; toArray builds a new array on each call.
        GLES11.glClipPlanef(GLES11.GL_CLIP_PLANE0, toArray(), 0);
    }
}
