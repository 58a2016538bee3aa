/*
 * Draws fog and haze cylinders around the camera from one shared vertex array through
 * fogCylinderState. Each method pushes the modelview, scales a unit mesh to 50000, lowers it by
 * cameraHeightScaled and stretches it vertically by the ceiling and haze heights. Each cylinder is
 * drawn as two 66-vertex strips, the first with culling off and the second with it on, so
 * fogCylinderState is left with culling enabled. The two band methods also shift the texture
 * matrix by altitude and restore it before returning.
 */
package com.a.a.orbiter;

import android.opengl.GLES11;
import android.util.Log;

public final class Fog {
    public Fog() {
        Log.v("Fog", "initialized...");
    }

    /**
     * Draws a unit fog cylinder scaled to 50000 units. Its height and offset grow with ceilingScaled
     * and hazeHeightScaled.
     */
    public static void drawFogBand() {
        GLES11.glPushMatrix();
        GLES11.glScalef(50000.0F, 50000.0F, 50000.0F);
        // The offset is in unit space because the scale comes first: a ceilingScaled of 0.02
        // raises the band by 0.04 units, which is 2000 world units.
        GLES11.glTranslatef(0.0F, -FsimRenderer.cameraHeightScaled + 2.0F * FsimRenderer.ceilingScaled, 0.0F);
        GLES11.glScalef(1.0F, 2.0F * FsimRenderer.ceilingScaled + 4.0F * FsimRenderer.hazeHeightScaled, 1.0F);
        GLES11.glMatrixMode(GLES11.GL_TEXTURE);
        GLES11.glPushMatrix();
        // The texture v coordinate scrolls with altitude, capped at 30000: 15500 feet gives 0.5,
        // and anything above 30000 gives about 0.968.
        GLES11.glTranslatef(0.0F, Math.min(30000.0F, FsimRenderer.cameraPos.y) / 31000.0F, 0.0F);
        // Culling is toggled on the shared state and pushed with copyTo before each draw, so the
        // two strips differ only in culling.
        FsimRenderer.fogCylinderState.cullEnabled = false;
        FsimRenderer.copyTo(FsimRenderer.fogCylinderState);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 66);
        FsimRenderer.fogCylinderState.cullEnabled = true;
        FsimRenderer.copyTo(FsimRenderer.fogCylinderState);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 66, 66);
        // The texture matrix is popped before switching back to GL_MODELVIEW. This pairs
        // with the push above.
        GLES11.glPopMatrix();
        GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
        GLES11.glPopMatrix();
    }

    /**
     * Same as drawFogBand but without the ceilingScaled terms in height and offset.
     */
    public static void drawHazeBand() {
        GLES11.glPushMatrix();
        GLES11.glScalef(50000.0F, 50000.0F, 50000.0F);
        GLES11.glTranslatef(0.0F, -FsimRenderer.cameraHeightScaled, 0.0F);
        GLES11.glScalef(1.0F, 4.0F * FsimRenderer.hazeHeightScaled, 1.0F);
        GLES11.glMatrixMode(GLES11.GL_TEXTURE);
        GLES11.glPushMatrix();
        GLES11.glTranslatef(0.0F, Math.min(30000.0F, FsimRenderer.cameraPos.y) / 31000.0F, 0.0F);
        FsimRenderer.fogCylinderState.cullEnabled = false;
        FsimRenderer.copyTo(FsimRenderer.fogCylinderState);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 66);
        FsimRenderer.fogCylinderState.cullEnabled = true;
        FsimRenderer.copyTo(FsimRenderer.fogCylinderState);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 66, 66);
        GLES11.glPopMatrix();
        GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
        GLES11.glPopMatrix();
    }

    /**
     * Draws two stacked cylinders from vertices 132 to 395 without touching the texture matrix.
     * The first is sized like the fog band; the second has a fixed height scale of 0.4, which is
     * 20000 world units.
     */
    public static void drawFogStack() {
        GLES11.glPushMatrix();
        GLES11.glScalef(50000.0F, 50000.0F, 50000.0F);
        GLES11.glTranslatef(0.0F, -FsimRenderer.cameraHeightScaled + FsimRenderer.ceilingScaled * 2.0F, 0.0F);
        GLES11.glScalef(1.0F, 2.0F * FsimRenderer.ceilingScaled + FsimRenderer.hazeHeightScaled * 4.0F, 1.0F);
        FsimRenderer.fogCylinderState.cullEnabled = false;
        FsimRenderer.copyTo(FsimRenderer.fogCylinderState);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 132, 66);
        FsimRenderer.fogCylinderState.cullEnabled = true;
        FsimRenderer.copyTo(FsimRenderer.fogCylinderState);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 198, 66);
        GLES11.glPopMatrix();
        GLES11.glPushMatrix();
        GLES11.glScalef(50000.0F, 50000.0F, 50000.0F);
        GLES11.glTranslatef(0.0F, -FsimRenderer.cameraHeightScaled, 0.0F);
        GLES11.glScalef(1.0F, 0.4F, 1.0F);
        FsimRenderer.fogCylinderState.cullEnabled = false;
        FsimRenderer.copyTo(FsimRenderer.fogCylinderState);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 264, 66);
        FsimRenderer.fogCylinderState.cullEnabled = true;
        FsimRenderer.copyTo(FsimRenderer.fogCylinderState);
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 330, 66);
        GLES11.glPopMatrix();
    }
}
