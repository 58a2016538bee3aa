/*
 * Builds two ribbons trailing from the aircraft's wingtips and draws them as triangle strips.
 * update traces each tip back over 30 steps of 1/60 along the velocity, blending the orientation
 * toward one combined with a small rotation derived from angular velocity. It then widens each
 * ribbon with noise and writes 120 position-colour vertices into vertexBuffer. update also stores
 * a static intensity based on altitude and equivalent airspeed and, at night, on the aircraft's
 * position relative to two fixed points. draw does nothing when that intensity is not positive, so
 * update must run before draw each frame.
 */
package com.a.a.orbiter;

import android.opengl.GLES11;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.lannonia.gl.PositionColor;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.simulation.VertexArrays;
import net.dorlevia.fsim.types.flight.FlightDynamics;
import net.dorlevia.fsim.types.flight.NoiseGenerator;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.quat;
import net.dorlevia.fsim.types.vecmath.vector;

/**
 * Renders the wingtip vortex trails behind the aircraft.
 */
public final class VortexRenderer {
    /**
     * Indices 0–29 hold the trail from wingTips[0] and 30–59 the trail from wingTips[1];
     * segmentPoints holds the matching noise offsets.
     */
    private static vector[] segmentStarts = new vector[60];
    private static vector[] segmentPoints = new vector[60];
    /**
     * 2 sides × 30 segments × 2 edges = 120 vertices, stored in the order they are written to
     * vertexBuffer.
     */
    private static PositionColor[] streaks = new PositionColor[120];
    /**
     * Two fixed points mirrored in x, each with a direction also mirrored in x; they are used only
     * at night to fade the effect by where the aircraft lies relative to them.
     */
    private static vector leftSource = new vector(-73.0f, 2.0f, -2690.0f);
    private static vector rightSource = new vector(73.0f, 2.0f, -2690.0f);
    private static vector leftDirection = new vector(0.05, 0.00, 1.00);
    private static vector rightDirection = new vector(-0.05, 0.00, 1.00);
    /**
     * Shared by update and draw; a value of zero or less means nothing is drawn.
     */
    private static float intensity;
    public ByteBuffer vertexBuffer;
    private static vector scratchVector = new vector();
    private static vector leftToAircraft = new vector();
    private static vector rightToAircraft = new vector();
    private static quat rotX = new quat();
    private static quat rotY = new quat();
    private static quat rotZ = new quat();
    private static quat rotation = new quat();
    private static vector offsetAxis = new vector(0.1, 0.0, 0.0);
    private static vector delta = new vector();
    private static quat tmpRotation = new quat();
    private static vector tmpVector = new vector();
    private static float[] tmpFloats = new float[3];
    private static vector tmpPoint = new vector();

    /**
     * Constructor. Initializes vertex buffer.
     */
    public VortexRenderer() {
        // The static arrays are filled only here, so update must not run before a VortexRenderer
        // has been constructed.
        for(int i = 0; i < segmentStarts.length; ++i) {
            segmentStarts[i] = new vector();
            segmentPoints[i] = new vector();
        }
        for(int j = 0; j < streaks.length; ++j) {
            streaks[j] = new PositionColor();
        }
        // Sized for exactly 120 vertices of POS_COLOR_FORMAT; native byte order lets GL read the
        // buffer directly.
        vertexBuffer = ByteBuffer.allocateDirect(VertexArrays.POS_COLOR_FORMAT.byteSize() * 120);
        vertexBuffer.order(ByteOrder.nativeOrder());
        Log.v("Vortex", "initialized");
    }

    
    /**
     * Recalculates all parameters, computes the trajectories.
     */
    public final void update() {
        ((Buffer) vertexBuffer).rewind();
        // limiter is 1 at or below height 5000, 0 at or above 10000, and linear between; y = 7500
        // gives 0.5.
        float height = (float) (FsimRenderer.aircraft.worldPosition.y - 10000.0f) / -5000.0f;
        float limiter = Def.minFloat(1.0, Def.maxFloat(0.0, height));
        // speed ramps over 20 knots above a threshold of 200 in DAY and 160 otherwise; 210 kts by
        // day gives 0.5, and 220 or more gives 1.
        float speed = Def.minFloat(1.0, Def.maxFloat(0.0, 
                (FsimRenderer.aircraft.easKts - (FsimRenderer.settings.timeOfDay == Def.TimeOfDay.DAY ? 200 : 160)) / 20.0f));
        float lights = 1.0f;

        if(FsimRenderer.settings.timeOfDay == Def.TimeOfDay.NIGHT) {
            VecMath.subtract(leftSource, FsimRenderer.aircraft.worldPosition, scratchVector);
            // Only the distance to leftSource is used: 2000 units away at 0 ft gives min(1, 1.0) =
            // 1, while 4000 units away at 300 ft gives 0.
            float ldist = (float) Def.maxFloat(0.0, 
                    Def.minFloat(1.0, 1.5f - VecMath.length(scratchVector) / 4000.0f - FsimRenderer.aircraft.altFt / 600.0f));

            VecMath.subtract(FsimRenderer.aircraft.worldPosition, leftSource, leftToAircraft);
            VecMath.subtract(FsimRenderer.aircraft.worldPosition, rightSource, rightToAircraft);

            // Normalizing the fixed directions in place has no further effect after the first
            // call, since they are then already unit length.
            VecMath.normalize(leftDirection, leftDirection);
            VecMath.normalize(rightDirection, rightDirection);
            VecMath.normalize(leftToAircraft, leftToAircraft);
            VecMath.normalize(rightToAircraft, rightToAircraft);

            float acl = VecMath.dot(leftDirection, leftToAircraft);
            float acr = VecMath.dot(rightDirection, rightToAircraft);

            // Raising the cosine to the 15th power narrows the lit cone: a dot of 0.9 gives about
            // 0.21, and any negative dot gives 0.
            if(acl > 0.0f) {
                acl = Def.powFloat(acl, 15.0);
            } else {
               acl = 0.0f;
            }

            if(acr > 0.0f) {
                acr = Def.powFloat(acr, 15.0);
            } else {
                acr = 0.0f;
            }

            // The two cones add and clamp to 1, then scale by the distance fade.
            lights = Def.maxFloat(0.0, Def.minFloat(1.0, acl + acr)) * ldist;
        }

        // Outside NIGHT, lights stays 1.
        intensity = lights * (limiter * speed);

        // The negated test also stops on NaN; vertexBuffer is then left unwritten, and draw never
        // reads it because it checks the same value.
        if(!(intensity > 0.0f))
            return;

        // Each axis quaternion uses a half-angle of 0.25·ω, so it is a rotation of 0.5·ω about
        // that axis, reversed by the negated sine; they combine as Z·Y·X and are applied after the
        // current orientation.
        float h = 0.5f * 0.5f * FsimRenderer.aircraft.angularVelocity.x;
        float s1 = Def.sinFloat(h);
        h = 0.5f * 0.5f * FsimRenderer.aircraft.angularVelocity.y;
        float s2 = Def.sinFloat(h);
        h = 0.5f * 0.5f * FsimRenderer.aircraft.angularVelocity.z;
        float s3 = Def.sinFloat(h);
        h = 0.5f * 0.5f * FsimRenderer.aircraft.angularVelocity.x;
        float c1 = Def.cosFloat(h);
        h = 0.5f * 0.5f * FsimRenderer.aircraft.angularVelocity.y;
        float c2 = Def.cosFloat(h);
        h = 0.5f * 0.5f * FsimRenderer.aircraft.angularVelocity.z;
        float c3 = Def.cosFloat(h);
        rotX.set(c1, -s1, 0.0f, 0.0f);
        rotY.set(c2, 0.0f, -s2, 0.0f);
        rotZ.set(c3, 0.0f, 0.0f, -s3);
        VecMath.multiply(rotY, rotX, rotY);
        VecMath.multiply(rotZ, rotY, rotZ);
        VecMath.multiply(FsimRenderer.aircraft.orientation, rotZ, rotation);
        rotation = VecMath.normalize(rotation, rotation);

        // offsetAxis is reset to 0.1 along body x before rotating, because it is rotated in place
        // and would otherwise compound.
        offsetAxis = VecMath.rotateInverse(VecMath.set(offsetAxis, 0.1f, 0.0f, 0.0f), FsimRenderer.aircraft.orientation, offsetAxis);

        for(int i = 0; i < 30; ++i) {
            // Step i looks i/60 back along the velocity and blends the orientation by the same
            // i/60, so step 29 goes 29/60 ≈ 0.483 of the way toward rotation.
            VecMath.addScaled(FsimRenderer.aircraft.worldPosition, FsimRenderer.aircraft.worldVelocity, -1.0f / 60.0f * i, delta);
            VecMath.slerp(FsimRenderer.aircraft.orientation, rotation, 1.0f / 60.0f * i, tmpRotation);

            // Wingtip offsets are in the body frame; rotating by the inverse of the blended
            // rotation and adding delta gives world positions.
            VecMath.rotateInverse(FsimRenderer.aircraft.wingTips[0], tmpRotation, tmpVector);
            VecMath.add(tmpVector, delta, segmentStarts[i]);

            VecMath.rotateInverse(FsimRenderer.aircraft.wingTips[1], tmpRotation, tmpVector);
            VecMath.add(tmpVector, delta, segmentStarts[i + 30]);

            tmpFloats[0] = segmentPoints[i].x;
            tmpFloats[1] = segmentPoints[i].y;
            tmpFloats[2] = segmentPoints[i].z;
            // Noise is sampled at one twentieth of the trail position, and the second side shifts
            // z by 100 so the two trails get different noise.
            NoiseGenerator.sample(delta.x * 0.05f, delta.y * 0.05f, delta.z * 0.05f, tmpFloats);
            segmentPoints[i].x = tmpFloats[0];
            segmentPoints[i].y = tmpFloats[1];
            segmentPoints[i].z = tmpFloats[2];

            tmpFloats[0] = segmentPoints[i + 30].x;
            tmpFloats[1] = segmentPoints[i + 30].y;
            tmpFloats[2] = segmentPoints[i + 30].z;
            NoiseGenerator.sample(delta.x * 0.05f, delta.y * 0.05f, delta.z * 0.05f + 100.0f, tmpFloats);
            segmentPoints[i + 30].x = tmpFloats[0];
            segmentPoints[i + 30].y = tmpFloats[1];
            segmentPoints[i + 30].z = tmpFloats[2];
        }

        int sni = 0;
        for(int side = 0; side < 2; side++) {
            for(int seg = 0; seg < 30; seg++) {
                for(int si = 0; si < 2; si++) {
                    // dist runs from 0 to 29/30 along the trail; edge 0 is pushed by 0.3·dist of
                    // the noise and edge 1 by 0.6·dist, plus or minus offsetAxis by side, so at
                    // seg 15 the scales are 0.15 and 0.3.
                    float dist = 1.0f * seg / 30.0f;

                    tmpPoint = segmentPoints[side * 30 + seg];
                    VecMath.addScaled(segmentStarts[side * 30 + seg], tmpPoint, 0.6f * ((0.5f + si / 2.0f) * dist),
                            streaks[sni].position);

                    if(si == 1) {
                        VecMath.addScaled(streaks[sni].position, offsetAxis, (side == 0) ? 1.0f : -1.0f, streaks[sni].position);
                    }

                    // The fade starts at 1 minus half the noise length times dist, then ramps
                    // linearly up over segments 0–5 and down from 5 to 30: seg 0 gives 0, seg 5
                    // gives 1 and seg 29 gives 0.04.
                    float sv = Def.maxFloat(0.0, 1.0f - (0.5f * VecMath.length(tmpPoint)) * dist);
                    if(seg > 5) {
                        sv *= 1.0f * (1.0f - (seg - 5) / 25.0f); 
                    } else {
                        sv *= 1.0f * (float) seg / 5.0f;
                    }

                    // In DAY, the value from interpolateLeftWingtipAoa or
                    // interpolateRightWingtipAoa at seg/60 (0.016666668 = 1/60, the step time
                    // above) must exceed 5.25 in magnitude to show; a magnitude of 5.75 gives 0.5,
                    // capped at 0.8.
                    if(FsimRenderer.settings.timeOfDay == Def.TimeOfDay.DAY) {
                         sv *= Def.maxFloat(0.0,
                                 Def.minFloat(0.800000011920929, (Def.absFloat((double) (side == 0 ?
                                         FlightDynamics.interpolateLeftWingtipAoa(FsimRenderer.aircraft, seg * 0.016666668f) :
                                         FlightDynamics.interpolateRightWingtipAoa(FsimRenderer.aircraft, seg * 0.016666668f)))
                                         - 5.250000f) * 1.0f));
                    }

                    sv *= intensity;

                    // Brightness is carried in the RGB values, with alpha fixed at 255.
                    streaks[sni].color.red = (int) (224 * sv);
                    streaks[sni].color.green = (int) (224 * sv);
                    streaks[sni].color.blue = (int) (255 * sv);
                    streaks[sni].color.alpha = 255;

                    sni++;
                }
            }
        }

        // Each vertex is written as its position followed by its colour, in that interleaved
        // order.
        for(int li = 0; li < streaks.length; li++) {
            streaks[li].position.write(vertexBuffer);
            streaks[li].color.write(vertexBuffer);
        }
    }
    
    /**
     * Draws the trajectories.
     */
    public final void draw() {
        // Same positive-intensity test as in update, which also returns on NaN.
        if(!(intensity > 0.0f))
            return;

        ((Buffer) vertexBuffer).rewind();
        FsimRenderer.applyState(FsimRenderer.vortexState);
        // Vertices 0–59 form the first side's strip and 60–119 the second's; drawing them as
        // separate calls keeps the two strips from joining.
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 60);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 60, 60);
    }
}
