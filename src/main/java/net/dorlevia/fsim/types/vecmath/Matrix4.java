/*
 * Holds a 4x4 float matrix in sixteen named fields. toFloatArray copies them row by row, m00 to
 * m03 first, into one shared static array.
 */
package net.dorlevia.fsim.types.vecmath;

public final class Matrix4 {

    /**
     * Every toFloatArray call on any Matrix4 overwrites this one array, so use the result before
     * the next call.
     */
    public static float[] buffer = new float[16];

    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;

    public final float[] toFloatArray() {
        buffer[0] = m00;
        buffer[1] = m01;
        buffer[2] = m02;
        buffer[3] = m03;
        buffer[4] = m10;
        buffer[5] = m11;
        buffer[6] = m12;
        buffer[7] = m13;
        buffer[8] = m20;
        buffer[9] = m21;
        buffer[10] = m22;
        buffer[11] = m23;
        buffer[12] = m30;
        buffer[13] = m31;
        buffer[14] = m32;
        buffer[15] = m33;
        return buffer;
    }
}
