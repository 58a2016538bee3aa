/*
 * Draws a 266-vertex strip under a fresh orthographic projection spanning ±1/1.04 vertically and
 * the aspect ratio times that horizontally. It replaces both the projection and modelview
 * matrices, so any later 3D drawing must reload them.
 */
package com.a.a.orbiter;

import android.opengl.GLES11;
import android.util.Log;

public final class VignetteRenderer {
    public VignetteRenderer() {
        Log.v("Vignette", "initialized...");
    }
    
    public static void draw() {
        GLES11.glMatrixMode(GLES11.GL_PROJECTION);
        GLES11.glLoadIdentity();
        float jobHalf = (float) FsimRenderer.viewportWidth;
        // The horizontal extent scales with viewportWidth / viewportHeight; both axes are divided by 1.04,
        // and 0.9615385 is 1 / 1.04.
        float lim = jobHalf / FsimRenderer.viewportHeight;
        // Top and bottom are swapped, so y grows downward; an 800×480 viewport gives x from about
        // -1.60 to 1.60.
        GLES11.glOrthof(-lim / 1.04f, lim / 1.04f, 0.9615385f, -0.9615385f, 0.0f, 1.0f);
        GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
        GLES11.glLoadIdentity();

        FsimRenderer.applyState(FsimRenderer.vignetteState);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 266);
    }
}
