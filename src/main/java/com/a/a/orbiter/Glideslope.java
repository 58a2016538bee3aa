/*
 * Builds and draws glideslope guidance as a chain of rectangular line outlines held in a GL vertex
 * buffer. The constructor allocates the shared direct buffer and picks a dpi-based line width, so
 * it must run before buildGlideslope. buildGlideslope fills the buffer from the approach profile
 * and orbit parameters, uploads it to glideslopeBufferId and records vertexCount. draw sets the
 * modelview from the flight state or the camera, picks a colour from time of day and clouds, and
 * draws vertexCount vertices as GL_LINES.
 */
package com.a.a.orbiter;

import android.opengl.GLES11;
import android.util.Log;

import com.lannonia.gl.Color;
import com.zentavel.EngineParams;
import com.zentavel.TaemState;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.FsimApp;
import net.dorlevia.fsim.types.flight.FlightDynamics;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.vecmath.Matrix4;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.quat;
import net.dorlevia.fsim.types.vecmath.vector;

public final class Glideslope {
    /**
     * Unit axes used for the rotations: heading turns about up, pitch about right and bank about
     * forward.
     */
    private static vector up = new vector(0.0F, 1.0F, 0.0F);
    private static vector right = new vector(1.0F, 0.0F, 0.0F);
    private static vector forward = new vector(0.0F, 0.0F, 1.0F);
    /**
     * Direct, native-order buffer of box-outline vertices. The constructor allocates it, each
     * buildGlideslope call rewrites it from position 0, and its capacity stays at 19200 bytes.
     */
    private static ByteBuffer vertexBuffer;
    /**
     * Vertex count from the last buildGlideslope, eight per box; draw uses it as the GL_LINES
     * count.
     */
    private static int vertexCount;
    /**
     * Four scratch corners of the box being built, reset with set() for every box.
     */
    private static vector[] quadCorners;
    /**
     * Scratch rotations reused by every build: A holds the heading, B the pitch and C the bank.
     */
    private static quat tmpQuatA;
    private static quat tmpQuatB;
    private static quat tmpQuatC;
    private static Matrix4 tmpMatrix;
    private static vector tmpVecA = new vector();
    private static vector tmpVecB = new vector();
    /**
     * This Color is assigned by reference to glideslopeState in draw, so that state shares this
     * instance's colour object.
     */
    Color color = new Color();
    private float lineWidth;

    public Glideslope() {
        Log.v("Glideslope", "initialized");
        vertexBuffer = ByteBuffer.allocateDirect(19200);
        vertexBuffer.order(ByteOrder.nativeOrder());
        // Line width is xdpi/150 clamped to the range 1 to 2: 240 dpi gives 1.6, and 320 dpi gives
        // 2.13, which clamps to 2.
        this.lineWidth = Math.max(1.0F, Math.min(2.0F, FsimApp.displayMetrics.xdpi / 150.0F));
        Log.v("Glideslope", "display dpi = " + FsimApp.displayMetrics.ydpi + " lineWidth = " + this.lineWidth);
    }

    // Fills the vertex buffer with the outline of each glideslope box, eight line vertices per box.
    public static void buildGlideslope() {
        ((Buffer) vertexBuffer).rewind();
        EngineParams orbit = FsimRenderer.settings.hacOrbit;
        int quadCount = 0;
        // The turn angle is truncated to an int and rounded down to a multiple of 5, so 37.8 gives
        // 35.
        int endRadius = (int)FsimRenderer.settings.getHacTurnAngleDeg() / 5 * 5;
        float[] heading = new float[2];
        float[] point = new float[3];
        TaemState.spiralPoint(orbit, FsimRenderer.settings.getHacTurnAngleDeg(), point);
        TaemState.spiralHeading(orbit, FsimRenderer.settings.getHacTurnAngleDeg(), heading);
        float endDistance = TaemState.turnDistance(orbit, endRadius);
        float turnDistance = TaemState.turnDistance(orbit, FsimRenderer.settings.getHacTurnAngleDeg());
        // spacing is 2π·point[2]/72, one seventy-second of a full circle of that value, and it
        // separates the boxes in the first loop.
        float spacing = 2.0F * point[2] * 3.1415927F / 72.0F;
        float start = endDistance + spacing - turnDistance;
        if(FsimRenderer.settings.approach == Def.Approach.FULL) {
            quadCount = 0;

            // Since along = start + step·spacing, distance works out to endDistance +
            // (step+1)·spacing + orbit.rate - 6500. The 20 boxes therefore sit one spacing apart
            // beyond the rounded turn distance.
            for(int step = 0; step < 20; ++step) {
                float along = start + step * spacing;
                float distance = turnDistance + along + orbit.rate - 6500.0F;
                float altitude = TaemState.profileAltitude(FsimRenderer.approachProfile, distance) + 16.929134F;
                float pitch = Def.atanFloat(TaemState.nzCommandFor(FsimRenderer.approachProfile, distance));
                VecMath.fromAxisAngle(tmpQuatA, Def.atan2Float(heading[0], heading[1]), up);
                VecMath.fromAxisAngle(tmpQuatB, pitch, right);
                // The bank angle in this loop is zero, so these 20 boxes are not rolled.
                VecMath.fromAxisAngle(tmpQuatC, 0.0F * -orbit.sign, forward);
                // Boxes grow with distance: half-width is 12 + 0.003·distance and half-height is 9
                // + 0.00225·distance, so a distance of 10000 gives 42 by 31.5.
                float halfWidth = 12.0F + 4.0F * distance * 7.5E-4F;
                float halfHeight = 9.0F + distance * 3.0F * 7.5E-4F;
                quadCorners[0].set(-halfWidth, halfHeight, 0.0F);
                quadCorners[1].set(halfWidth, halfHeight, 0.0F);
                quadCorners[2].set(halfWidth, -halfHeight, 0.0F);
                quadCorners[3].set(-halfWidth, -halfHeight, 0.0F);

                for(int corner = 0; corner < 4; ++corner) {
                    // Each corner is inverse-rotated by pitch, then bank, then heading, and only
                    // then moved into place. Altitude and offsets are in feet and are converted to
                    // metres by 0.3048.
                    VecMath.rotateInverse(quadCorners[corner], tmpQuatB, quadCorners[corner]);
                    VecMath.rotateInverse(quadCorners[corner], tmpQuatC, quadCorners[corner]);
                    VecMath.rotateInverse(quadCorners[corner], tmpQuatA, quadCorners[corner]);
                    vector vertex = quadCorners[corner];
                    vertex.y += altitude * 0.3048F;
                    vertex = quadCorners[corner];
                    vertex.z += (-point[1] + orbit.rate + heading[1] * along) * -0.3048F;
                    vertex = quadCorners[corner];
                    vertex.x += (point[0] + orbit.speed - heading[0] * along) * 0.3048F;
                }

                ++quadCount;
                // Eight vertices per box form four GL_LINES segments: 0-1, 1-2, 2-3 and 3-0.
                quadCorners[0].addToByteBuffer(vertexBuffer);
                quadCorners[1].addToByteBuffer(vertexBuffer);
                quadCorners[1].addToByteBuffer(vertexBuffer);
                quadCorners[2].addToByteBuffer(vertexBuffer);
                quadCorners[2].addToByteBuffer(vertexBuffer);
                quadCorners[3].addToByteBuffer(vertexBuffer);
                quadCorners[3].addToByteBuffer(vertexBuffer);
                quadCorners[0].addToByteBuffer(vertexBuffer);
            }

            // Adds one box per 5-degree bearing, from endRadius down to 5; an endRadius of 35
            // gives seven boxes at 35, 30 and so on down to 5. When endRadius is below 5 no box is
            // added.
            for(int ring = endRadius / 5; ring > 0; --ring) {
                float bearing = ring * 5;
                float[] ringPoint = new float[3];
                TaemState.spiralPoint(orbit, bearing, ringPoint);
                float distance = TaemState.turnDistance(orbit, bearing) + orbit.rate - 6500.0F;
                TaemState.spiralHeading(orbit, bearing, heading);
                float altitude = 16.929134F + TaemState.profileAltitude(FsimRenderer.approachProfile, distance);
                float pitch = Def.atanFloat(TaemState.nzCommandFor(FsimRenderer.approachProfile, distance));
                VecMath.fromAxisAngle(tmpQuatA, Def.atan2Float(heading[0], heading[1]), up);
                VecMath.fromAxisAngle(tmpQuatB, pitch, right);
                float bank = 0.0F;
                // With a turn of at least 10 degrees, the outermost ring banks 12 and the next
                // ring banks 24. The remaining rings bank 36 only when the turn reaches 15
                // degrees, otherwise 0, so a 35-degree turn gives 12, 24, then 36 for the other
                // five.
                if(ring == endRadius / 5 && FsimRenderer.settings.getHacTurnAngleDeg() >= 10.0F) {
                    bank = 12.0F;
                } else if(ring == endRadius / 5 - 1 && FsimRenderer.settings.getHacTurnAngleDeg() >= 10.0F) {
                    bank = 24.0F;
                } else if(ring == endRadius / 5 - 1 && FsimRenderer.settings.getHacTurnAngleDeg() >= 5.0F) {
                    bank = 12.0F;
                } else if(FsimRenderer.settings.getHacTurnAngleDeg() >= 15.0F) {
                    bank = 36.0F;
                }

                // Bank is given in degrees, converted to radians by 0.017453292 and signed by
                // -orbit.sign.
                VecMath.fromAxisAngle(tmpQuatC, bank * 0.017453292F * -orbit.sign, forward);
                float halfWidth = 12.0F + 4.0F * distance * 7.5E-4F;
                float halfHeight = 9.0F + distance * 3.0F * 7.5E-4F;
                quadCorners[0].set(-halfWidth, halfHeight, 0.0F);
                quadCorners[1].set(halfWidth, halfHeight, 0.0F);
                quadCorners[2].set(halfWidth, -halfHeight, 0.0F);
                quadCorners[3].set(-halfWidth, -halfHeight, 0.0F);

                for(int corner = 0; corner < 4; ++corner) {
                    VecMath.rotateInverse(quadCorners[corner], tmpQuatB, quadCorners[corner]);
                    VecMath.rotateInverse(quadCorners[corner], tmpQuatC, quadCorners[corner]);
                    VecMath.rotateInverse(quadCorners[corner], tmpQuatA, quadCorners[corner]);
                    vector vertex = quadCorners[corner];
                    vertex.y += altitude * 0.3048F;
                    vertex = quadCorners[corner];
                    // Ring boxes sit at the spiral point itself, without the along-heading offset
                    // that the first loop adds.
                    vertex.z += (-ringPoint[1] + orbit.rate) * -0.3048F;
                    vertex = quadCorners[corner];
                    vertex.x += (ringPoint[0] + orbit.speed) * 0.3048F;
                }

                ++quadCount;
                quadCorners[0].addToByteBuffer(vertexBuffer);
                quadCorners[1].addToByteBuffer(vertexBuffer);
                quadCorners[1].addToByteBuffer(vertexBuffer);
                quadCorners[2].addToByteBuffer(vertexBuffer);
                quadCorners[2].addToByteBuffer(vertexBuffer);
                quadCorners[3].addToByteBuffer(vertexBuffer);
                quadCorners[3].addToByteBuffer(vertexBuffer);
                quadCorners[0].addToByteBuffer(vertexBuffer);
            }
        }

        float startDistance;
        // FULL approaches start the straight run at orbit.rate - 6500; all other approaches start
        // at a fixed 36032.
        if(FsimRenderer.settings.approach == Def.Approach.FULL) {
            startDistance = orbit.rate - 6500.0F;
        } else {
            startDistance = 36032.0F;
        }

        // span is 2π·orbit.limit/72 and is the step between boxes at the start of the straight
        // run.
        float span = 2.0F * orbit.limit * 3.1415927F / 72.0F;
        float bank = 0.0F;
        // The starting bank continues the turn: 24 for turns of at least 10 degrees, 12 for at
        // least 5, and 0 otherwise. Non-FULL approaches always start at 0.
        if(FsimRenderer.settings.approach == Def.Approach.FULL) {
            if(FsimRenderer.settings.getHacTurnAngleDeg() >= 10.0F) {
                bank = 24.0F;
            } else if(FsimRenderer.settings.getHacTurnAngleDeg() >= 5.0F) {
                bank = 12.0F;
            }
        }

        // slope is the tangent of 1.5 degrees (0.02618 rad) and flareHeight = 2000·slope ≈ 52.4.
        // slope/flareHeight is exactly 1/2000, so decay is e^(1/2000).
        float slope = Def.tanFloat(0.026179938577115536D);
        float flareHeight = 2000.0F * slope;
        float decay = Def.expFloat(slope / flareHeight);
        float gap;
        // The gap between boxes near the runway is 479 for a FULL approach whose orbit.rate is
        // exactly 21266, and 500 otherwise.
        if(FsimRenderer.settings.approach == Def.Approach.FULL && orbit.rate == 21266.0F) {
            gap = 479.0F;
        } else {
            gap = 500.0F;
        }

        // The step shrinks linearly from span at startDistance to gap at -1000; halfway, at
        // (startDistance-1000)/2, it is (span+gap)/2. The loop ends once distance reaches -1000 or
        // less.
        for(float distance = startDistance; distance > -1000.0F; distance = distance - ((span - gap) * (1000.0F + distance) / (1000.0F + startDistance) + gap)) {

            float altitude;
            float pitch;
            // Above 2000 the box follows the approach profile; at 2000 or below an exponential
            // flare takes over. Its altitude is 16.93 + 52.4·e^((d-2000)/2000), about 69.3 at 2000
            // and 36.2 at 0, and its pitch is atan of slope times the same factor.
            if(distance > 2000.0F) {
                altitude = TaemState.profileAltitude(FsimRenderer.approachProfile, distance) + 16.929134F;
                pitch = Def.atanFloat(TaemState.nzCommandFor(FsimRenderer.approachProfile, distance));
            } else {
                altitude = 16.929134F + flareHeight * Def.powFloat(decay, distance - 2000.0F);
                pitch = Def.atanFloat(slope * Def.powFloat(decay, distance - 2000.0F));
            }

            VecMath.fromAxisAngle(tmpQuatB, pitch, right);
            VecMath.fromAxisAngle(tmpQuatC, 0.017453292F * bank * -orbit.sign, forward);
            // Bank steps down after each box: 24, then 12, then 0, or from 12 straight to 0.
            if(bank == 24.0F) {
                bank = 12.0F;
            } else {
                bank = 0.0F;
            }

            float halfWidth = 12.0F + 4.0F * distance * 7.5E-4F;
            float halfHeight = 9.0F + 3.0F * distance * 7.5E-4F;
            quadCorners[0].set(-halfWidth, halfHeight, 0.0F);
            quadCorners[1].set(halfWidth, halfHeight, 0.0F);
            quadCorners[2].set(halfWidth, -halfHeight, 0.0F);
            quadCorners[3].set(-halfWidth, -halfHeight, 0.0F);

            // Straight-run boxes get no heading rotation. They lie along the z axis at x 0 and z =
            // -(6500 + distance)·0.3048 metres.
            for(int corner = 0; corner < 4; ++corner) {
                VecMath.rotateInverse(quadCorners[corner], tmpQuatB, quadCorners[corner]);
                VecMath.rotateInverse(quadCorners[corner], tmpQuatC, quadCorners[corner]);
                vector vertex = quadCorners[corner];
                vertex.y += altitude * 0.3048F;
                vertex = quadCorners[corner];
                vertex.z += -(6500.0F + distance) * 0.3048F;
                vertex = quadCorners[corner];
                vertex.x += 0.0F;
            }

            ++quadCount;
            quadCorners[0].addToByteBuffer(vertexBuffer);
            quadCorners[1].addToByteBuffer(vertexBuffer);
            quadCorners[1].addToByteBuffer(vertexBuffer);
            quadCorners[2].addToByteBuffer(vertexBuffer);
            quadCorners[2].addToByteBuffer(vertexBuffer);
            quadCorners[3].addToByteBuffer(vertexBuffer);
            quadCorners[3].addToByteBuffer(vertexBuffer);
            quadCorners[0].addToByteBuffer(vertexBuffer);
        }

        // The whole buffer capacity is uploaded with GL_STATIC_DRAW. Only vertexCount
        // vertices are drawn from it.
        vertexCount = quadCount * 8;
        ((Buffer) vertexBuffer).rewind();
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, FsimRenderer.glideslopeBufferId);
        GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, vertexBuffer.capacity(), vertexBuffer, GLES11.GL_STATIC_DRAW);
    }

    public final void draw() {
        FlightState state = FsimRenderer.simulation.flightData;
        // The view matrix comes from the flight orientation with entries m00, m10, m20, m02, m12
        // and m22 negated; the ×1 entries are unchanged. Its translation is the negated world
        // position rotated by the orientation, with x and z negated.
        VecMath.identity(tmpMatrix);
        tmpVecA.set(-state.worldPosition.x, -state.worldPosition.y, -state.worldPosition.z);
        VecMath.rotate(tmpVecA, state.orientation, tmpVecA);
        tmpVecA.x = -1.0F * tmpVecA.x;
        tmpVecA.z = -1.0F * tmpVecA.z;
        VecMath.toMatrix4(state.orientation, tmpMatrix);
        tmpMatrix.m00 *= -1.0F;
        tmpMatrix.m01 *= 1.0F;
        tmpMatrix.m02 *= -1.0F;
        tmpMatrix.m10 *= -1.0F;
        tmpMatrix.m11 *= 1.0F;
        tmpMatrix.m12 *= -1.0F;
        tmpMatrix.m20 *= -1.0F;
        tmpMatrix.m21 *= 1.0F;
        tmpMatrix.m22 *= -1.0F;
        VecMath.setTranslation(tmpVecA, tmpMatrix);
        GLES11.glLoadIdentity();
        // In the cockpit view the camera roll, pitch and heading are applied before the flight
        // matrix. The head displacement, shifted by the control inputs, is then rotated into world
        // space and subtracted.
        if(FsimRenderer.isCockpitCam) {
            GLES11.glRotatef(FsimRenderer.viewRollRad * 57.29578F, 0.0F, 0.0F, 1.0F);
            GLES11.glRotatef(FsimRenderer.cameraPitchDeg, 1.0F, 0.0F, 0.0F);
            GLES11.glRotatef(FsimRenderer.cameraHeadingDeg, 0.0F, 1.0F, 0.0F);
            GLES11.glMultMatrixf(tmpMatrix.toFloatArray(), 0);
            tmpVecB.set(FlightDynamics.getHeadDisplacement(state));
            tmpVecB.x += FsimRenderer.simulation.getYawControl();
            tmpVecB.z += FsimRenderer.simulation.getRollControl();
            // Eye height in inches is converted to metres (0.0254). It is lowered further by
            // 0.0875 times getRollControl().
            tmpVecB.y = (float)((double)tmpVecB.y - ((double)FsimRenderer.simulation.eyeHeightInches * -0.0254D - 0.0875D * (double)FsimRenderer.simulation.getRollControl()));
            VecMath.rotateInverse(tmpVecB, state.orientation, tmpVecB);
            GLES11.glTranslatef(-tmpVecB.x, -tmpVecB.y, -tmpVecB.z);
        } else {
            // Outside the cockpit the view uses the renderer's camera angles and position
            // directly.
            GLES11.glRotatef(FsimRenderer.viewRollRad * 57.29578F, 0.0F, 0.0F, 1.0F);
            GLES11.glRotatef(FsimRenderer.cameraPitchDeg, 1.0F, 0.0F, 0.0F);
            GLES11.glRotatef(FsimRenderer.cameraHeadingDeg, 0.0F, 1.0F, 0.0F);
            GLES11.glTranslatef(-FsimRenderer.cameraPos.x, -FsimRenderer.cameraPos.y, -FsimRenderer.cameraPos.z);
        }

        if(FsimRenderer.settings.timeOfDay == Def.TimeOfDay.NIGHT) {
            this.color.set(255, 255, 255, 64);
        } else if(FsimRenderer.settings.clouds == Def.Clouds.CLEAR) {
            this.color.set(0, 0, 0, 128);
        } else {
            // Alpha falls by up to 32 as altitude goes from cloudBaseFeet to ceilingFeet, with the
            // fraction clamped to 0..1. With a base of 3000 and a ceiling of 5000, 4000 feet gives
            // a drop of 16 and an alpha of 112.
            int alphaDrop = (int)(Def.minFloat(1.0D, Def.maxFloat(0.0D, (state.worldPosition.y - FsimRenderer.settings.cloudBaseFeet) / (FsimRenderer.settings.ceilingFeet - FsimRenderer.settings.cloudBaseFeet))) * 32.0F);
            this.color.set(0, 0, 0, 128 - alphaDrop);
        }

        FsimRenderer.glideslopeState.color = this.color;
        FsimRenderer.copyTo(FsimRenderer.glideslopeState);
        // The wide line width applies only while videoRecording is false.
        if(!FsimRenderer.settings.videoRecording) {
            GLES11.glLineWidth(this.lineWidth);
        } else {
            GLES11.glLineWidth(1.0F);
        }

        // Draws whatever the last buildGlideslope produced; before any build, vertexCount is 0 and
        // nothing is drawn.
        GLES11.glDrawArrays(GLES11.GL_LINES, 0, vertexCount);
    }

    static {
        quadCorners = new vector[]{new vector(), new vector(), new vector(), new vector()};
        tmpQuatA = new quat();
        tmpQuatB = new quat();
        tmpQuatC = new quat();
        tmpMatrix = new Matrix4();
    }
}
