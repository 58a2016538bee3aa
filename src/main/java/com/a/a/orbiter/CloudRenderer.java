package com.a.a.orbiter;

import android.opengl.GLES11;

import net.dorlevia.fsim.Def;

public final class CloudRenderer {
    /**
     * Draws the background layer and, when the clouds setting is CLEAR, a second layer on top.
     */
    public static void draw() {
        GLES11.glPushMatrix();
        // The sky geometry is scaled to 50000 units and lowered by cameraHeightScaled.
        GLES11.glScalef(50000.0f, 50000.0f, 50000.0f);
        GLES11.glTranslatef(0.0f, -FsimRenderer.cameraHeightScaled, 0.0f);
        FsimRenderer.applyState(FsimRenderer.skyState);
        GLES11.glMatrixMode(GLES11.GL_TEXTURE);

        GLES11.glPushMatrix();
        // The texture scroll follows camera height, with height capped at 30000: 30000 gives 16384
        // * 30000 / 31000, about 15855.
        GLES11.glTranslatef(0.0f, 16384.0f * (float) Math.min(30000.0f, FsimRenderer.cameraPos.y) / 31000.0f, 0.0f);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_FAN, 34, 34);
        GLES11.glPopMatrix();

        GLES11.glMatrixMode(GLES11.GL_MODELVIEW);

        // The cumulus layer reuses the scaled matrix and is raised by cameraHeightScaled minus
        // cloudBaseScaled.
        if(FsimRenderer.settings.clouds == Def.Clouds.CLEAR) {
            FsimRenderer.applyState(FsimRenderer.cumulusState);
            GLES11.glTranslatef(0.0f, FsimRenderer.cameraHeightScaled - FsimRenderer.cloudBaseScaled, 0.0f);
            GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 162, 162);
        }

        GLES11.glPopMatrix();
    }
}
