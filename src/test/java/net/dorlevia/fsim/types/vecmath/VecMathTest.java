/*
 * Checks the quaternion helpers with round trips. rotateInverse followed by rotate must return the
 * original vector, and toEuler must recover the three angles of a yaw-pitch-roll product, each
 * within 1e-5.
 */
package net.dorlevia.fsim.types.vecmath;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VecMathTest {

    @Test
    public void rotatingByAQuaternionAndBackGivesTheVectorAgain() {
        quat q = VecMath.fromAxisAngle(new quat(), 0.7F, VecMath.normalize(new vector(1, 2, -0.5), new vector()));
        vector v = new vector(3.0F, -1.5F, 2.25F);
        vector world = VecMath.rotateInverse(v, q, new vector());
        vector back = VecMath.rotate(world, q, new vector());
        assertEquals(v.x, back.x, 1e-5F);
        assertEquals(v.y, back.y, 1e-5F);
        assertEquals(v.z, back.z, 1e-5F);
    }

    @Test
    public void toEulerGivesBackTheAnglesItWasBuiltFrom() {
        float yaw = 0.4F;
        float pitch = -0.3F;
        float roll = 0.2F;
        quat q = VecMath.fromAxisAngle(new quat(), yaw, VecMath.UNIT_Y);
        // Each multiply writes its product into q, which is also its first operand, so the
        // rotations compose as yaw, then pitch, then roll.
        VecMath.multiply(q, VecMath.fromAxisAngle(new quat(), pitch, VecMath.UNIT_X), q);
        VecMath.multiply(q, VecMath.fromAxisAngle(new quat(), roll, VecMath.UNIT_Z), q);
        EulerAngles e = VecMath.toEuler(q, new EulerAngles());
        assertEquals(yaw, e.yaw, 1e-5F);
        assertEquals(pitch, e.pitch, 1e-5F);
        assertEquals(roll, e.roll, 1e-5F);
    }
}
