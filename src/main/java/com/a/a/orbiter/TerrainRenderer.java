/*
 * Builds the camera transform from either the aircraft or the free camera position, then draws the
 * ground, the airfield, the runway and approach lights, and a set of direction-dependent point
 * lights, all through fixed-function OpenGL ES 1.1 calls. drawScene loads the view onto the
 * current matrix and then nests two pushed matrices. The outer one applies the runway flip and the
 * inner one the area-specific shift, so the ground is drawn under both, the airfield under the
 * flip only, and every light after both are popped. Each draw picks a vertex range from whatever
 * data FsimRenderer.applyState sets up for the given state, so the offsets and counts below must
 * match that layout. drawStars rewrites the colour bytes and a trailing float of eight vertices in
 * FsimRenderer.floodlightVertices before drawing them.
 */
package com.a.a.orbiter;

import android.opengl.GLES11;
import android.util.Log;

import java.nio.Buffer;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.simulation.VertexArrays;
import net.dorlevia.fsim.types.flight.FlightDynamics;
import net.dorlevia.fsim.types.vecmath.Matrix4;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.vector;

public final class TerrainRenderer {
    /**
     * Static scratch objects reused on every drawScene and drawStars call, so neither method may
     * run on two threads at once.
     */
    private static Matrix4 viewMatrix = new Matrix4();
    private static vector cameraOffset = new vector();
    private static vector scratchVector = new vector();
    public static vector starDirections = new vector();
    public static vector starVector = new vector();
    
    /**
     * Logs only; every member is static, so no instance state is set up here.
     */
    public TerrainRenderer() {
        Log.v("Terrain", "initialized");
    }
    
    /**
     * Sets up the view and draws the ground, the airfield and its lights.
     */
    static void drawScene(boolean textured) {
        // The camera offset is the aircraft's negated world position rotated into the aircraft
        // frame; x and z are then negated again, in step with the sign flips applied to the matrix
        // below.
        VecMath.identity(viewMatrix);
        VecMath.set(cameraOffset, -FsimRenderer.aircraft.worldPosition.x, -FsimRenderer.aircraft.worldPosition.y, -FsimRenderer.aircraft.worldPosition.z);
        VecMath.rotate(cameraOffset, FsimRenderer.aircraft.orientation, cameraOffset);
        cameraOffset.x *= -1.0F;
        cameraOffset.z *= -1.0F;

        // Every orientation entry whose second index is 0 or 2 is negated, while the *= +1.0F
        // lines leave the entries with second index 1 unchanged; the rotated offset then becomes
        // the matrix translation.
        VecMath.toMatrix4(FsimRenderer.aircraft.orientation, viewMatrix);
        viewMatrix.m00 *= -1.0F;
        viewMatrix.m01 *= +1.0F;
        viewMatrix.m02 *= -1.0F;
        viewMatrix.m10 *= -1.0F;
        viewMatrix.m11 *= +1.0F;
        viewMatrix.m12 *= -1.0F;
        viewMatrix.m20 *= -1.0F;
        viewMatrix.m21 *= +1.0F;
        viewMatrix.m22 *= -1.0F;
        VecMath.setTranslation(cameraOffset, viewMatrix);
        
        // Replaces the current matrix with identity, so the view is rebuilt from scratch on each
        // call.
        GLES11.glLoadIdentity();
        // Cockpit view: roll, pitch and heading turn the eye first, then the aircraft view matrix
        // is appended, and finally the head offset is subtracted so the eye sits at the head
        // position rather than at the aircraft origin.
        if(FsimRenderer.isCockpitCam) {
            // viewRollRad is scaled from radians to degrees (57.29578 = 180 / pi) before
            // glRotatef, which expects degrees; airspeed and cameraHeadingDeg are passed as degrees
            // unchanged.
            GLES11.glRotatef(FsimRenderer.viewRollRad * 57.29578F, 0.0f, 0.0f, 1.0f);
            GLES11.glRotatef(FsimRenderer.cameraPitchDeg, +1.0f, 0.0f, 0.0f);
            GLES11.glRotatef(FsimRenderer.cameraHeadingDeg, 0.0f, +1.0f, 0.0f);

            GLES11.glMultMatrixf(viewMatrix.toFloatArray(), 0);

            // The head offset combines the flight model's head displacement with the yaw control
            // on x and the roll control on z.
            scratchVector.set(FlightDynamics.getHeadDisplacement(FsimRenderer.aircraft));
            scratchVector.x += FsimRenderer.simulation.getYawControl();
            scratchVector.z += FsimRenderer.simulation.getRollControl();
            // eyeHeightInches is converted to metres with 0.0254 per inch; the getRollControl() term adds
            // a further vertical shift of 0.0875 per unit.
            scratchVector.y -= FsimRenderer.simulation.eyeHeightInches * -0.0254 - FsimRenderer.simulation.getRollControl() * 0.0875;
            // The offset is in aircraft axes; rotating by the inverse orientation converts it to
            // world axes before the translation is applied.
            VecMath.rotateInverse(scratchVector, FsimRenderer.aircraft.orientation, scratchVector);
            GLES11.glTranslatef(-scratchVector.x, -scratchVector.y, -scratchVector.z);
        } else {
            GLES11.glRotatef(FsimRenderer.viewRollRad * 57.29578F, 0.0f, 0.0f, 1.0f);
            GLES11.glRotatef(FsimRenderer.cameraPitchDeg, +1.0f, 0.0f, 0.0f);
            GLES11.glRotatef(FsimRenderer.cameraHeadingDeg, 0.0f, +1.0f, 0.0f);
            GLES11.glTranslatef(-FsimRenderer.cameraPos.x, -FsimRenderer.cameraPos.y, -FsimRenderer.cameraPos.z);
        }

        // Outer matrix: the 180° turn about y for a flipped runway applies to the ground and
        // airfield, and it is popped before any light is drawn.
        GLES11.glPushMatrix();
        if(SimSettings.getInstance().getSelectedRunway().flipped)
            GLES11.glRotatef(180.0f, 0.0f, 1.0f, 0.0f);

        // Inner matrix: for KSC, a small y rotation and a 10-unit shift along -z apply to the
        // ground only; it is popped before the airfield is drawn.
        GLES11.glPushMatrix();
        boolean kscFlag = FsimRenderer.settings.area == Def.Area.KSC;
        if(kscFlag) {
            GLES11.glRotatef(-0.038f, 0.0f, 1.0f, 0.0f);
            GLES11.glTranslatef(0.0f, 0.0f, -10.0f);
        }

        // Textured path: each ground range is drawn with two textures, groundLayerTextureN on unit
        // 0 through applyState and groundTextureN bound directly on unit 1.
        if(textured) {
            // Both texture matrices are reset to identity so that no earlier texture transform
            // carries into the ground draws.
            GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
            GLES11.glEnable(GLES11.GL_TEXTURE_2D);
            GLES11.glMatrixMode(GLES11.GL_TEXTURE);
            GLES11.glLoadIdentity();
            GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
            GLES11.glClientActiveTexture(GLES11.GL_TEXTURE1);
            GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);

            GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
            GLES11.glMatrixMode(GLES11.GL_TEXTURE);
            GLES11.glLoadIdentity();
            GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
            GLES11.glClientActiveTexture(GLES11.GL_TEXTURE0);

            FsimRenderer.groundVertexBuf.texture = FsimRenderer.groundLayerTexture0;
            FsimRenderer.applyState(FsimRenderer.groundVertexBuf);

            GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
            GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, FsimRenderer.groundTexture0);
            GLES11.glClientActiveTexture(GLES11.GL_TEXTURE1);
            // Set after each applyState call, which may change the vertex setup, using the stride
            // and UV offset of POS_UV_FORMAT so that unit 1 reads the UV pair of each vertex.
            GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.POS_UV_FORMAT.byteSize(),
                    VertexArrays.offsetOf(VertexArrays.POS_UV_FORMAT, VertexArrays.UV_FORMAT));
            GLES11.glClientActiveTexture(GLES11.GL_TEXTURE0);
            GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
            // The ground is split into five strips: vertices 0–9, 10–19, 20–29 and 30–39, plus a
            // final 4-vertex strip 40–43, each with its own texture pair.
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 10);

            FsimRenderer.groundVertexBuf.texture = FsimRenderer.groundLayerTexture1;
            FsimRenderer.applyState(FsimRenderer.groundVertexBuf);

            GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
            GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, FsimRenderer.groundTexture1);
            GLES11.glClientActiveTexture(GLES11.GL_TEXTURE1);
            GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.POS_UV_FORMAT.byteSize(),
                    VertexArrays.offsetOf(VertexArrays.POS_UV_FORMAT, VertexArrays.UV_FORMAT));
            GLES11.glClientActiveTexture(GLES11.GL_TEXTURE0);
            GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 10, 10);

            FsimRenderer.groundVertexBuf.texture = FsimRenderer.groundLayerTexture2;
            FsimRenderer.applyState(FsimRenderer.groundVertexBuf);

            GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
            GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, FsimRenderer.groundTexture2);
            GLES11.glClientActiveTexture(GLES11.GL_TEXTURE1);
            GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.POS_UV_FORMAT.byteSize(),
                    VertexArrays.offsetOf(VertexArrays.POS_UV_FORMAT, VertexArrays.UV_FORMAT));
            GLES11.glClientActiveTexture(GLES11.GL_TEXTURE0);
            GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 20, 10);

            FsimRenderer.groundVertexBuf.texture = FsimRenderer.groundLayerTexture3;
            FsimRenderer.applyState(FsimRenderer.groundVertexBuf);

            GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
            GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, FsimRenderer.groundTexture3);
            GLES11.glClientActiveTexture(GLES11.GL_TEXTURE1);
            GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.POS_UV_FORMAT.byteSize(),
                    VertexArrays.offsetOf(VertexArrays.POS_UV_FORMAT, VertexArrays.UV_FORMAT));
            GLES11.glClientActiveTexture(GLES11.GL_TEXTURE0);
            GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 30, 10);

            FsimRenderer.groundVertexBuf.texture = FsimRenderer.groundLayerTexture4;
            FsimRenderer.applyState(FsimRenderer.groundVertexBuf);

            GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
            GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, FsimRenderer.groundTexture4);
            GLES11.glClientActiveTexture(GLES11.GL_TEXTURE1);
            GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.POS_UV_FORMAT.byteSize(),
                    VertexArrays.offsetOf(VertexArrays.POS_UV_FORMAT, VertexArrays.UV_FORMAT));
            GLES11.glClientActiveTexture(GLES11.GL_TEXTURE0);
            GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 40, 4);


            // Reset
            GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
            // Unit 1 is disabled and its coordinate array switched off so later single-texture
            // draws are unaffected; unit 0 is left active for both server and client state.
            GLES11.glDisable(GLES11.GL_TEXTURE_2D);
            GLES11.glClientActiveTexture(GLES11.GL_TEXTURE1);
            GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);

            GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
            GLES11.glClientActiveTexture(GLES11.GL_TEXTURE0);
        } else {
            // Single-texture path: the same five ranges use only groundTextureN on unit 0.
            FsimRenderer.groundVertexBuf.texture = FsimRenderer.groundTexture0;
            FsimRenderer.applyState(FsimRenderer.groundVertexBuf);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 10);

            FsimRenderer.groundVertexBuf.texture = FsimRenderer.groundTexture1;
            FsimRenderer.applyState(FsimRenderer.groundVertexBuf);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 10, 10);

            FsimRenderer.groundVertexBuf.texture = FsimRenderer.groundTexture2;
            FsimRenderer.applyState(FsimRenderer.groundVertexBuf);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 20, 10);

            FsimRenderer.groundVertexBuf.texture = FsimRenderer.groundTexture3;
            FsimRenderer.applyState(FsimRenderer.groundVertexBuf);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 30, 10);

            FsimRenderer.groundVertexBuf.texture = FsimRenderer.groundTexture4;
            FsimRenderer.applyState(FsimRenderer.groundVertexBuf);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 40, 4);
        }

        GLES11.glPopMatrix();

        // isDay is true only for DAY; the night-lights check further down tests NIGHT separately.
        boolean isDay = FsimRenderer.settings.timeOfDay == Def.TimeOfDay.DAY;

        if(kscFlag) {
            if(!isDay) {
                FsimRenderer.airfieldState.color.set(0x33, 0x2C, 0x19, 0xFF);
            } else {
                FsimRenderer.airfieldState.color.set(0xFF, 0xE0, 0x80, 0xFF);
            }
        } else {
            if(!isDay) {
                FsimRenderer.airfieldState.color.set(0x2C, 0x26, 0x13, 0xFF);
            } else {
                FsimRenderer.airfieldState.color.set(0xE0, 0xC0, 0x60, 0xFF);
            }
        }

        FsimRenderer.airfieldState.color.set(0xFF, 0xFF, 0xFF, 0xFF);
        FsimRenderer.airfieldState.texture = FsimRenderer.airfieldTexture;
        FsimRenderer.applyState(FsimRenderer.airfieldState);
        // Airfield ranges differ per area: for KSC they are 0–171, 172–189, 190–381 and 382–405,
        // otherwise 0–235, 236–253, 254–457 and 458–487, each starting where the previous one ends
        // (for example 190 + 192 = 382).
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, kscFlag ? 172 : 236);

        // The 18-vertex second range is dimmed to grey 0x3C outside DAY and drawn full white in
        // DAY.
        if(!isDay) {
            FsimRenderer.airfieldState.color.set(0x3C, 0x3C, 0x3C, 0xFF);
        } else {
            FsimRenderer.airfieldState.color.set(0xFF, 0xFF, 0xFF, 0xFF);
        }

        FsimRenderer.applyState(FsimRenderer.airfieldState);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, kscFlag ? 172 : 236, 18);

        // The detail-texture pass keeps the colour chosen just above.
        FsimRenderer.airfieldState.texture = FsimRenderer.airfieldDetailTexture;
        FsimRenderer.applyState(FsimRenderer.airfieldState);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, kscFlag ? 190 : 254, kscFlag ? 192 : 204);

        // The last airfield range is grey at KSC (0x66 by day, 0x17 otherwise) and black in any
        // other area.
        if(kscFlag) {
            if(isDay) {
                FsimRenderer.airfieldState.color.set(0x66, 0x66, 0x66, 0xFF);
            } else {
                FsimRenderer.airfieldState.color.set(0x17, 0x17, 0x17, 0xFF);
            }

            FsimRenderer.applyState(FsimRenderer.airfieldState);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 382, 24);
        } else {
            FsimRenderer.airfieldState.color.set(0x00, 0x00, 0x00, 0xFF);
            FsimRenderer.applyState(FsimRenderer.airfieldState);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 458, 30);
        }

        // Pops the runway flip; all lights below are drawn in the unflipped view frame.
        GLES11.glPopMatrix();

        if(FsimRenderer.settings.timeOfDay == Def.TimeOfDay.NIGHT) {
            FsimRenderer.applyState(FsimRenderer.nightLightsState);
            // The night-light strip starts right after the last airfield range: 382 + 24 = 406 for
            // KSC, 458 + 30 = 488 otherwise.
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, kscFlag ? 406 : 488, 4);
        }

        if(FsimRenderer.settings.lightsEnabled) {
            // The point size grows linearly with viewportWidth / 480 and with focalLength raised to 0.66;
            // for example viewportWidth 480 and focalLength 1 give 0.33.
            float lightJob = (FsimRenderer.viewportWidth / 480.0f) * ((float) Math.pow(FsimRenderer.focalLength, 0.6600000262260437)) * 0.33f;
            if(FsimRenderer.settings.timeOfDay == Def.TimeOfDay.NIGHT) {
                // Inside a -762 shift along z, vertices 0–551 are drawn at 4× and 552–803 at 6×
                // the base point size; with a base of 0.33 these are 1.32 and 1.98.
                FsimRenderer.lightsState.pointSize = lightJob * 4.0f;
                FsimRenderer.applyState(FsimRenderer.lightsState);

                GLES11.glPushMatrix();
                GLES11.glTranslatef(0.0f, 0.0f, -762.0f);
                GLES11.glDrawArrays(GLES11.GL_POINTS, 0, 552);
                FsimRenderer.lightsState.pointSize = lightJob * 6.0f;
                FsimRenderer.applyState(FsimRenderer.lightsState);
                GLES11.glDrawArrays(GLES11.GL_POINTS, 552, 252);
                GLES11.glPopMatrix();
            }

            // papiState points use 12× the base size, for example 3.96 for a base of 0.33.
            FsimRenderer.papiState.pointSize = lightJob * 12;
            FsimRenderer.applyState(FsimRenderer.papiState);

            // s1 to s4 are tangents of four decreasing angles, so s1 > s2 > s3 > s4, and each can
            // be compared directly with a height-over-distance slope.
            float s1 = (float) Math.tan(0.40142571926116943);
            float s2 = (float) Math.tan(0.36651915311813354);
            float s3 = (float) Math.tan(0.33161255717277527);
            float s4 = (float) Math.tan(0.296705961227417);
            // Each slope is aircraft height over the absolute z distance to one light group:
            // slope2 for the group at z = -4267.2 and slope1 for the group at -4267.2 - 304.8 =
            // -4572, matching the two translations below.
            float slope2 = FsimRenderer.aircraft.worldPosition.y / Math.abs(FsimRenderer.aircraft.worldPosition.z + 4267.2F);
            float slope1 = FsimRenderer.aircraft.worldPosition.y / Math.abs(FsimRenderer.aircraft.worldPosition.z + 4572.0f);

            FsimRenderer.paused = slope1 > s3 && slope1 < s2;

            GLES11.glPushMatrix();
            GLES11.glTranslatef(0.0f, 0.0f, -4267.2F);
            // The start vertex selects one of five 4-vertex sets: above s1 gives 16, between s2
            // and s1 gives 12, and so on down to 0 at or below s4; a slope between s3 and s2 draws
            // vertices 8–11.
            GLES11.glDrawArrays(GLES11.GL_POINTS, slope2 > s1 ? 16 : slope2 > s2 ? 12 : slope2 > s3 ? 8 : slope2 > s4 ? 4 : 0, 4);
            GLES11.glTranslatef(0.0f, 0.0f, -304.8f);
            GLES11.glDrawArrays(GLES11.GL_POINTS, slope1 > s1 ? 16 : slope1 > s2 ? 12 : slope1 > s3 ? 8 : slope1 > s4 ? 4 : 0, 4);
            GLES11.glPopMatrix();

            // The remaining points use a smaller base (0.25 instead of 0.33) and start at vertex
            // 20, just past the 20 vertices the selection above can reach.
            lightJob = (FsimRenderer.viewportWidth / 480.0f) * ((float) Math.pow(FsimRenderer.focalLength, 0.6600000262260437)) * 0.25f;
            FsimRenderer.papiState.pointSize = lightJob * 6.0f;
            FsimRenderer.applyState(FsimRenderer.papiState);
            GLES11.glDrawArrays(GLES11.GL_POINTS, 20, 20 + 7);
        }
    }

    /**
     * Draws the eight point lights whose brightness depends on the viewing direction.
     */
    public static void drawStars() {
        // Each guard returns without drawing when lights are off, when high quality is required
        // but not selected, when the time is not NIGHT, or when camera z is at or below -2691 (the
        // negated comparison also returns on NaN).
        if(!FsimRenderer.settings.lightsEnabled)
            return;
        if(FsimRenderer.settings.requiresHighQuality && FsimRenderer.settings.getQuality() != Def.Quality.HIGH)
            return;
        if(FsimRenderer.settings.timeOfDay != Def.TimeOfDay.NIGHT)
            return;
        if(!(FsimRenderer.cameraPos.z > -2691.0f))
            return;
        if(!FsimRenderer.settings.lightsEnabled)
            return;

        ((Buffer) FsimRenderer.floodlightVertices).rewind();
        FsimRenderer.applyState(FsimRenderer.starState);

        for(int i = 0; i < 8; i++) {
            // Each vertex is 20 bytes: position floats at bytes 0, 4 and 8, three colour bytes
            // from 12, and a float at 16; absolute get and put leave the rewound buffer position
            // at 0.
            starVector.x = FsimRenderer.floodlightVertices.getFloat(i * 20 + (0 * 4));
            starVector.y = FsimRenderer.floodlightVertices.getFloat(i * 20 + (1 * 4));
            starVector.z = FsimRenderer.floodlightVertices.getFloat(i * 20 + (2 * 4));

            // Brightness follows the z component of the unit vector from the vertex to the camera:
            // a z of 0.5 gives v = 127 and a trailing float of 12.7, and any z at or below 0 gives
            // 0.
            VecMath.subtract(FsimRenderer.cameraPos, starVector, starDirections);
            VecMath.normalize(starDirections, starDirections);

            int v = Math.max(0, Math.min(255, (int) (255.0f * starDirections.z)));
            FsimRenderer.floodlightVertices.put(i * 20 + (0x3 * 4), (byte) v);
            FsimRenderer.floodlightVertices.put(i * 20 + (0x3 * 4) + 1, (byte) v);
            FsimRenderer.floodlightVertices.put(i * 20 + (0x3 * 4) + 2, (byte) v);
            FsimRenderer.floodlightVertices.putFloat(i * 20 + (0x4 * 4), v * 0.1f);
        }

        // Draws with the setup from applyState(starState), so the rewritten colours must already
        // be in place.
        GLES11.glDrawArrays(GLES11.GL_POINTS, 0, 8);
    }
}
