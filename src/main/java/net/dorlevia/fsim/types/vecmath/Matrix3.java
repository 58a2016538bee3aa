/*
 * The nine fields are public and start at zero, and nothing here keeps the matrix orthonormal.
 */
package net.dorlevia.fsim.types.vecmath;

/**
 * A 3x3 matrix stored row-major: a b c / d e f / g h i.
 */
public final class Matrix3 {
    public float a, b, c;
    public float d, e, f;
    public float g, h, i;
}
