/*
 * Static helpers for 3D vectors and quaternions, and for turning a quaternion into a rotation
 * matrix or yaw, pitch and roll. Each result goes into a caller-supplied out object, which is also
 * returned so calls chain without allocating. toEuler reuses one static Matrix3. toMatrix4 fills
 * only the rotation part, leaving translation to setTranslation and the remaining entries to
 * identity.
 */
package net.dorlevia.fsim.types.vecmath;

public final class VecMath {

    private static VecMath instance = new VecMath();
    /**
     * Shared by every toEuler call; each call writes all nine entries before reading any.
     */
    private static Matrix3 scratch = new Matrix3();

    public static final vector UNIT_X = new vector(1, 0, 0);
    public static final vector UNIT_Y = new vector(0, 1, 0);
    public static final vector UNIT_Z = new vector(0, 0, 1);

    private VecMath() { }

    public static vector set(vector out, float x, float y, float z) {
        out.x = x;
        out.y = y;
        out.z = z;
        out.checkNan();
        return out;
    }

    public static vector copy(vector out, vector v) {
        out.x = v.x;
        out.y = v.y;
        out.z = v.z;
        out.checkNan();
        return out;
    }

    /**
     * Exact float comparison: 0.0f equals -0.0f, and a NaN component never matches.
     */
    public static boolean equals(vector u, vector v) {
        return u.x == v.x && u.y == v.y && u.z == v.z;
    }

    public static vector add(vector u, vector v, vector out) {
        out.x = u.x + v.x;
        out.y = u.y + v.y;
        out.z = u.z + v.z;
        return out;
    }

    public static vector subtract(vector u, vector v, vector out) {
        out.x = u.x - v.x;
        out.y = u.y - v.y;
        out.z = u.z - v.z;
        return out;
    }

    /**
     * E.g. u=(1,2,3), v=(2,0,0), s=0.5 gives (2,2,3).
     */
    public static vector addScaled(vector u, vector v, float s, vector out) {
        out.x = u.x + v.x * s;
        out.y = u.y + v.y * s;
        out.z = u.z + v.z * s;
        out.checkNan();
        return out;
    }

    public static vector scale(vector v, float s, vector out) {
        out.x = v.x * s;
        out.y = v.y * s;
        out.z = v.z * s;
        out.checkNan();
        return out;
    }

    public static vector multiply(vector u, vector v, vector out) {
        out.x = u.x * v.x;
        out.y = u.y * v.y;
        out.z = u.z * v.z;
        out.checkNan();
        return out;
    }

    public static float dot(vector u, vector v) {
        return u.x * v.x + u.y * v.y + u.z * v.z;
    }

    /**
     * Locals let out be u or v; UNIT_X cross UNIT_Y gives UNIT_Z.
     */
    public static vector cross(vector u, vector v, vector out) {
        float x = u.y * v.z - u.z * v.y;
        float y = u.z * v.x - u.x * v.z;
        float z = u.x * v.y - u.y * v.x;

        out.x = x;
        out.y = y;
        out.z = z;
        out.checkNan();
        return out;
    }

    public static float lengthSquared(vector v) {
        return v.x * v.x + v.y * v.y + v.z * v.z;
    }

    public static float length(vector v) {
        return (float) Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
    }

    /**
     * A zero vector makes lengthInv infinite, and each component becomes 0 * Infinity = NaN.
     */
    public static vector normalize(vector v, vector out) {
        float lengthInv = 1.0f / (float) Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
        out.x = v.x * lengthInv;
        out.y = v.y * lengthInv;
        out.z = v.z * lengthInv;
        return out;
    }

    /**
     * Uses the half angle, and the result is unit length only if axis is. A half turn (pi) about
     * UNIT_Z gives w about 0 and z = 1.
     */
    public static quat fromAxisAngle(quat out, float angle, vector axis) {
        float s = (float) Math.sin(angle * 0.5f);
        out.w = (float) Math.cos(angle * 0.5f);
        out.x = axis.x * s;
        out.y = axis.y * s;
        out.z = axis.z * s;
        return out;
    }

    public static quat set(quat out, float w, float x, float y, float z) {
        out.w = w;
        out.x = x;
        out.y = y;
        out.z = z;
        return out;
    }

    /**
     * Hamilton product; with rotateInverse, a*b rotates by b first and then by a. Locals let out
     * alias a or b.
     */
    public static quat multiply(quat a, quat b, quat out) {
        float w = a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z;
        float x = a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y;
        float y = a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x;
        float z = a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w;

        out.w = w;
        out.x = x;
        out.y = y;
        out.z = z;
        return out;
    }

    /**
     * A zero quaternion yields all zeros instead of dividing by zero.
     */
    public static quat normalize(quat q, quat out) {
        float mag2 = q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w;
        if (mag2 > 0) {
            float maginv = 1.0f / (float) Math.sqrt(mag2);
            out.w = q.w * maginv;
            out.x = q.x * maginv;
            out.y = q.y * maginv;
            out.z = q.z * maginv;
        } else {
            out.w = out.x = out.y = out.z = 0;
        }
        return out;
    }

    public static quat conjugate(quat q, quat out) {
        out.w = q.w;
        out.x = -q.x;
        out.y = -q.y;
        out.z = -q.z;
        return out;
    }

    // Computes q * v * conjugate(q).
    public static vector rotateInverse(vector v, quat q, vector out) {
        float qNegX = -q.x;
        float qNegY = -q.y;
        float qNegZ = -q.z;

        // First product q*v, with v as a pure quaternion; locals let out be v.
        float w = -q.x * v.x - q.y * v.y - q.z * v.z;
        float x = q.w * v.x + q.y * v.z - q.z * v.y;
        float y = q.w * v.y - q.x * v.z + q.z * v.x;
        float z = q.w * v.z + q.x * v.y - q.y * v.x;

        // Multiplies by conjugate(q); the real part of this product is zero, so it is not
        // computed.
        out.x = qNegX * w + q.w * x + qNegZ * y - qNegY * z;
        out.y = qNegY * w - qNegZ * x + q.w * y + qNegX * z;
        out.z = qNegZ * w + qNegY * x - qNegX * y + q.w * z;

        return out;
    }

    // Computes conjugate(q) * v * q, treating v as a quaternion with zero real part.
    public static vector rotate(vector v, quat q, vector out) {
        // First product conjugate(q)*v; the 0.0f terms are v's zero real part.
        float w = q.w * 0.0f + q.x * v.x + q.y * v.y + q.z * v.z;
        float x = q.w * v.x - q.x * 0.0f - q.y * v.z + q.z * v.y;
        float y = q.w * v.y + q.x * v.z - q.y * 0.0f - q.z * v.x;
        float z = q.w * v.z - q.x * v.y + q.y * v.x - q.z * 0.0f;

        out.x = q.x * w + q.w * x + q.z * y - q.y * z;
        out.y = q.y * w - q.z * x + q.w * y + q.x * z;
        out.z = q.z * w + q.y * x - q.x * y + q.w * z;
        out.checkNan();
        return out;
    }

    /**
     * Shift to center, rotate, shift back. out holds the shifted point before center is read
     * again, so out may be point but not center. E.g. point (2,0,0), center (1,0,0) and a half
     * turn about UNIT_Z give about (0,0,0).
     */
    public static vector rotateAround(vector point, vector center, quat q, vector out) {
        vector v = subtract(point, center, out);
        v = rotateInverse(v, q, v);
        v = add(v, center, v);
        v.checkNan();
        return v;
    }

    /**
     * Fills scratch with q's rotation matrix, using the entries toMatrix4 uses (a=m00, d=m10,
     * b=m01 and so on). It then reads pitch from asin(-f), yaw from atan2(c, i) and roll from
     * atan2(d, e). q should be unit length.
     */
    public static EulerAngles toEuler(quat q, EulerAngles angles) {
        Matrix3 m = scratch;
        m.a = 1 - 2 * (q.y * q.y + q.z * q.z);
        m.d = 2 * (q.x * q.y + q.w * q.z);
        m.g = 2 * (q.x * q.z - q.w * q.y);

        m.b = 2 * (q.x * q.y - q.w * q.z);
        m.e = 1 - 2 * (q.x * q.x + q.z * q.z);
        m.h = 2 * (q.y * q.z + q.w * q.x);

        m.c = 2 * (q.x * q.z + q.w * q.y);
        m.f = 2 * (q.y * q.z - q.w * q.x);
        m.i = 1 - 2 * (q.x * q.x + q.y * q.y);

        float pitch = (float) Math.asin(-scratch.f);
        float yaw = (float) Math.atan2(scratch.c, scratch.i);
        float roll = (float) Math.atan2(scratch.d, scratch.e);

        // Keep roll within [-pi/2, pi/2] by folding the pitch over and turning the yaw by pi.
        if (roll > (float) Math.PI / 2.0f) {
            // E.g. a half turn about UNIT_Z (w=0, z=1) gives roll = atan2(0, -1) = pi, so roll
            // becomes 0, pitch becomes pi - 0 = pi and yaw becomes 0 + pi = pi. Subtracting pi
            // from a positive yaw keeps yaw within [-pi, pi].
            roll -= (float) Math.PI;
            pitch = (float) Math.PI - pitch;
            yaw += yaw > 0 ? -(float) Math.PI : (float) Math.PI;
        } else if (roll < -(float) Math.PI / 2.0f) {
            roll += (float) Math.PI;
            // asin put pitch in [-pi/2, pi/2], so it now lies in [-3pi/2, -pi/2], as the other
            // branch puts it in [pi/2, 3pi/2].
            pitch = (float) -Math.PI - pitch;
            yaw += yaw > 0 ? -(float) Math.PI : (float) Math.PI;
        }

        angles.roll = roll;
        angles.pitch = pitch;
        angles.yaw = yaw;
        return angles;
    }

    /**
     * Writes only the upper-left 3x3. m30 to m32, m03, m13, m23 and m33 keep their old values, so
     * start from identity for a full transform.
     */
    public static Matrix4 toMatrix4(quat q, Matrix4 out) {
        out.m00 = 1 - 2 * (q.y * q.y + q.z * q.z);
        out.m10 = 2 * (q.x * q.y + q.w * q.z);
        out.m20 = 2 * (q.x * q.z - q.w * q.y);

        out.m01 = 2 * (q.x * q.y - q.w * q.z);
        out.m11 = 1 - 2 * (q.x * q.x + q.z * q.z);
        out.m21 = 2 * (q.y * q.z + q.w * q.x);

        out.m02 = 2 * (q.x * q.z + q.w * q.y);
        out.m12 = 2 * (q.y * q.z - q.w * q.x);
        out.m22 = 1 - 2 * (q.x * q.x + q.y * q.y);
        return out;
    }

    public static Matrix4 setTranslation(vector v, Matrix4 out) {
        out.m30 = v.x;
        out.m31 = v.y;
        out.m32 = v.z;
        return out;
    }

    public static Matrix4 identity(Matrix4 m) {
        m.m00 = 1.0f;
        m.m01 = 0.0f;
        m.m02 = 0.0f;
        m.m03 = 0.0f;

        m.m10 = 0.0f;
        m.m11 = 1.0f;
        m.m12 = 0.0f;
        m.m13 = 0.0f;

        m.m20 = 0.0f;
        m.m21 = 0.0f;
        m.m22 = 1.0f;
        m.m23 = 0.0f;

        m.m30 = 0.0f;
        m.m31 = 0.0f;
        m.m32 = 0.0f;
        m.m33 = 1.0f;
        return m;
    }

    /**
     * t is not clamped: t=0 gives u, t=1 gives v, and t=2 gives 2v - u.
     */
    public static vector lerp(vector u, vector v, float t, vector out) {
        out.x = u.x * (1 - t) + v.x * t;
        out.y = u.y * (1 - t) + v.y * t;
        out.z = u.z * (1 - t) + v.z * t;
        out.checkNan();
        return out;
    }

    /**
     * Blends componentwise and then normalizes, so the angle does not advance at a constant rate
     * in t.
     */
    public static quat slerp(quat q1, quat q2, float t, quat out) {
        float postDiffX = q1.x - q2.x;
        float postDiffY = q1.y - q2.y;
        float postDiffZ = q1.z - q2.z;
        float postDiffW = q1.w - q2.w;

        float postSumX = q1.x + q2.x;
        float postSumY = q1.y + q2.y;
        float postSumZ = q1.z + q2.z;
        float postSumW = q1.w + q2.w;

        float diffLength = postDiffX * postDiffX + postDiffY * postDiffY + postDiffZ * postDiffZ + postDiffW * postDiffW;
        float sumLength = postSumX * postSumX + postSumY * postSumY + postSumZ * postSumZ + postSumW * postSumW;
        // diffLength < sumLength exactly when q1·q2 > 0. Otherwise q2 is negated, which is the
        // same rotation, and the blend takes the shorter way. E.g. q1 = (w 1) and q2 = (w -1) give
        // diff 4 and sum 0, so out.w = (1-t) + t = 1.
        if (diffLength < sumLength) {
            out.x = q1.x * (1 - t) + q2.x * t;
            out.y = q1.y * (1 - t) + q2.y * t;
            out.z = q1.z * (1 - t) + q2.z * t;
            out.w = q1.w * (1 - t) + q2.w * t;
        } else {
            out.x = q1.x * (1 - t) - q2.x * t;
            out.y = q1.y * (1 - t) - q2.y * t;
            out.z = q1.z * (1 - t) - q2.z * t;
            out.w = q1.w * (1 - t) - q2.w * t;
        }
        return normalize(out, out);
    }

    /**
     * E.g. 0.25 gives 0.0625 * 2.5 = 0.15625, and the slope is zero at 0 and 1.
     */
    public static float smoothstep(float f) {
        float fClamped = Math.max(0f, Math.min(1f, f));
        return fClamped * fClamped * (3f - 2f * fClamped);
    }

    /**
     * A NaN input comes back as NaN, because Math.min and Math.max pass it through.
     */
    public static float saturate(float f) {
        return Math.max(0f, Math.min(1f, f));
    }

}
