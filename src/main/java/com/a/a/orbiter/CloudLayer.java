package com.a.a.orbiter;

import android.opengl.GLES11;
import android.util.Log;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.types.flight.NoiseGenerator;
import net.dorlevia.fsim.types.vecmath.VecMath;

public final class CloudLayer {
    public CloudLayer() {
        Log.v("CloudLayer", "initialized...");
    }

    public static void drawClouds() {
        // A negative ceilingOffset means the camera is above the ceiling. A positive baseOffset
        // means it is above the cloud base.
        float ceilingOffset = FsimRenderer.settings.ceilingFeet - FsimRenderer.cameraPos.y;
        float negativeBase = -FsimRenderer.settings.cloudBaseFeet;
        float baseOffset = FsimRenderer.cameraPos.y + negativeBase;
        boolean above;
        // The camera counts as above when it is at or over the ceiling. Otherwise the layer is
        // drawn as seen from below.
        if(ceilingOffset <= 0.0F) {
            above = true;
        } else {
            above = false;
        }

        // only drawn while the camera is clearly outside the cloud layer
        if(!(ceilingOffset > -60.0F) || !(baseOffset > -60.0F)) {
            // The scroll offset follows the camera, plus the control input times windDriftTime. The
            // texture matrix below scales by 1/8192 before translating, so the net shift is
            // position * 5e-5 texture units. For example, 20000 ft moves the texture by 1.0, one
            // full repeat.
            float offsetX = (FsimRenderer.cameraPos.x + FsimRenderer.windDirX * FsimRenderer.windDriftTime) * 5.0E-5F * 8192.0F;
            float offsetZ = (FsimRenderer.cameraPos.z + FsimRenderer.windDirZ * FsimRenderer.windDriftTime) * 5.0E-5F * 8192.0F;
            GLES11.glPushMatrix();
            // Moves the layer to the ceiling or to the base, relative to the camera.
            GLES11.glTranslatef(0.0F, above?ceilingOffset:-baseOffset, 0.0F);
            if(!above) {
                // Mirrors the layer in y so it faces down toward a camera below it.
                GLES11.glScalef(1.0F, -1.0F, 1.0F);
            }

            FsimRenderer.cloudLayerTransparentState.texture = FsimRenderer.cloudLayerState.texture = above?FsimRenderer.cloudsAboveTexture:FsimRenderer.cloudsBelowTexture;
            // The scroll is applied through the texture matrix, not the geometry.
            GLES11.glMatrixMode(GLES11.GL_TEXTURE);
            GLES11.glLoadIdentity();
            GLES11.glScalef(0.00012207031F, 0.00012207031F, 1.0F);
            GLES11.glTranslatef(offsetX, offsetZ, 0.0F);
            FsimRenderer.copyTo(FsimRenderer.cloudLayerState);
            // 5 is GL_TRIANGLE_STRIP. Vertices 0-15 are the opaque layer and 16-31 the transparent
            // layer.
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 16);
            GLES11.glLoadIdentity();
            // The second layer uses a different scale, a 20° rotation and an offset of -5. This
            // keeps the two textures from lining up as they scroll.
            GLES11.glScalef(0.00031159667F, 0.00031159667F, 1.0F);
            GLES11.glRotatef(20.0F, 0.0F, 0.0F, 1.0F);
            GLES11.glTranslatef(offsetX - 5.0F, offsetZ - 5.0F, 0.0F);
            FsimRenderer.copyTo(FsimRenderer.cloudLayerTransparentState);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 16, 16);
            // The texture matrix must be reset to identity and the mode set back to
            // GL_MODELVIEW before popping. Otherwise later draws inherit the cloud scroll.
            GLES11.glLoadIdentity();
            GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
            GLES11.glPopMatrix();
        }

    }

    public static void drawDome() {
        GLES11.glPushMatrix();
        // The dome is a unit mesh scaled to 50000 units. It is shifted down by cloudBaseScaled in unit
        // space, before the scale is applied.
        GLES11.glScalef(50000.0F, 50000.0F, 50000.0F);
        FsimRenderer.copyTo(FsimRenderer.cumulusState);
        GLES11.glTranslatef(0.0F, -FsimRenderer.cloudBaseScaled, 0.0F);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 162);
        GLES11.glPopMatrix();
    }

    /**
     * The glow is drawn only within 100 ft beyond the cloud layer on either side. It is full
     * strength inside the layer.
     */
    public static void drawHorizonGlow(float lightLevel, float scale) {
        float altitude = FsimRenderer.cameraPos.y;
        if(altitude < FsimRenderer.settings.ceilingFeet + 100.0F && altitude > FsimRenderer.settings.cloudBaseFeet - 100.0F) {
            float fade;
            if(altitude > FsimRenderer.settings.ceilingFeet) {
                // Full strength up to 60 ft above the ceiling, falling to 0 at 100 ft above. For
                // example, 80 ft above gives 1 - 20*0.025 = 0.5.
                fade = Math.min(1.0F, Math.max(0.0F, 1.0F - (altitude - FsimRenderer.settings.ceilingFeet - 60.0F) * 0.025F));
            } else if(altitude < FsimRenderer.settings.cloudBaseFeet) {
                // Mirrors the ceiling case: 1 at 60 ft below the base, 0 at 100 ft below. The
                // result is clamped to at most 1 inside that range.
                fade = Math.min(1.0F, Math.max(0.0F, 1.0F + (altitude - FsimRenderer.settings.cloudBaseFeet + 60.0F) * 0.025F));
            } else {
                fade = 1.0F;
            }

            if(fade > 0.0F) {
                // Shade ranges from 0.7 upward, depending on noise at the aircraft position and on
                // lightLevel.
                float shade = 0.7F + 0.15F * NoiseGenerator.sample(FsimRenderer.aircraft.worldPosition.x * 0.01F, FsimRenderer.aircraft.worldPosition.y * 0.01F, FsimRenderer.aircraft.worldPosition.z * 0.01F, null) + 0.15F * lightLevel;
                float brightness = shade;
                if(FsimRenderer.settings.timeOfDay == Def.TimeOfDay.NIGHT) {
                    brightness = 0.1F * shade;
                }

                float alpha = VecMath.smoothstep(fade);
                GLES11.glPushMatrix();
                GLES11.glLoadIdentity();
                GLES11.glScalef((scale + 3.0F) * 0.1F, (scale + 3.0F) * 0.1F, (scale + 3.0F) * 0.1F);
                // RGB is multiplied by alpha, so the colour is premultiplied. At night brightness
                // is cut to 10%.
                FsimRenderer.horizonGlowState.color.set((int)(255.0F * brightness * alpha), (int)(255.0F * brightness * alpha), (int)(255.0F * brightness * alpha), (int)(255.0F * alpha));
                FsimRenderer.copyTo(FsimRenderer.horizonGlowState);
                GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);
                GLES11.glPopMatrix();
            }
        }

    }
}
