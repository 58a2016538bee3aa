/*
 * Draws the cockpit geometry each frame through FsimRenderer's shared render states. When the HUD
 * is allowed, it tints hudState by brightness and draws the indexed HUD mesh, then draws the panel
 * strip from vertex 6. Otherwise it draws only the panel strip from vertex 0 and replaces
 * hudState's colour.
 */
package com.a.a.orbiter;

import android.opengl.GLES11;
import android.util.Log;

import com.lannonia.gl.Color;

import net.dorlevia.fsim.Settings2;

public final class Cockpit {
    /**
     * Shared Color (0, 0, 0, 255) that hudState is pointed at when the HUD is not allowed.
     */
    private static Color transparentColor = new Color(0, 0, 0, 255);

    public Cockpit() {
        Log.v("Cockpit", "initialized...");
    }

    public static void drawCockpit(float brightness) {
        if(Settings2.getInstance().isHudAllowed()) {
            // brightness scales each RGB channel to a value from 0 to 255, so 0.5 gives 127; alpha
            // is left as it was.
            FsimRenderer.hudState.color.red = (int)(255.0F * brightness);
            FsimRenderer.hudState.color.green = (int)(255.0F * brightness);
            FsimRenderer.hudState.color.blue = (int)(255.0F * brightness);
            GLES11.glPushMatrix();
            GLES11.glTranslatef(-0.56F, -1.235F, 0.67F);
            // With the overlay shown the HUD moves right by 1.12, taking its x offset from -0.56
            // to 0.56.
            if(FsimRenderer.simulation.isOverlayShown()) {
                GLES11.glTranslatef(1.12F, 0.0F, 0.0F);
            }

            GLES11.glRotatef(-5.0F, 1.0F, 0.0F, 0.0F);
            GLES11.glTranslatef(1.7611598F, -1.4330679F, -0.32451037F);
            GLES11.glScalef(0.01F, 0.01F, 0.01F);
            FsimRenderer.copyTo(FsimRenderer.hudState);
            // This reads indices from the bound element buffer at offset 0.
            GLES11.glDrawElements(GLES11.GL_TRIANGLES, FsimRenderer.cockpitIndexCount, GLES11.GL_UNSIGNED_SHORT, 0);
            GLES11.glPopMatrix();
            GLES11.glPushMatrix();
            GLES11.glTranslatef(0.0F, -0.175F, -0.45F);
            GLES11.glRotatef(-20.0F, 1.0F, 0.0F, 0.0F);
            GLES11.glScalef(0.01F, 0.01F, 0.01F);
            FsimRenderer.copyTo(FsimRenderer.panelState);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 6, 334);
            GLES11.glPopMatrix();
        } else {
            GLES11.glPushMatrix();
            GLES11.glTranslatef(0.0F, -0.175F, -0.45F);
            GLES11.glRotatef(-20.0F, 1.0F, 0.0F, 0.0F);
            GLES11.glScalef(0.01F, 0.01F, 0.01F);
            FsimRenderer.hudState.color = transparentColor;
            FsimRenderer.copyTo(FsimRenderer.panelState);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 172);
            GLES11.glPopMatrix();
        }

    }
}
