package com.a.a.orbiter;

import android.opengl.GLES11;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

import net.dorlevia.fsim.simulation.SimConfig;

/**
 * Render smoke trail from aircraft data.
 */
public final class SmokeRenderer {
   public SmokeRenderer(){
      super();

      // allocate smoke data buffer
      FsimRenderer.smokeSprites = ByteBuffer.allocateDirect(SimConfig.smokeTrail.pointCount() * 80 * 3);
      FsimRenderer.smokeSprites.order(ByteOrder.nativeOrder());

      Log.v("Smoke", "initialized...");
   }

   public static void draw() {
      if (FsimRenderer.aircraft.smoke.smokeEnabled && FsimRenderer.settings.skyEnabled) {
         FsimRenderer.smokeSprites.rewind();
         
         // setup uniforms for rendering
         FsimRenderer.smokePath.pointSize = FsimRenderer.viewportWidth / 24f;
         // Scale divides by both viewportWidth and focalLength, so neither may be zero.
         FsimRenderer.smokePath.pointAttenuationQuadratic = (2.0f / FsimRenderer.viewportWidth) / FsimRenderer.focalLength;

         // render smoke
         FsimRenderer.copyTo(FsimRenderer.smokePath);
         GLES11.glDrawArrays(GL10.GL_POINTS, 0, FsimRenderer.particleCount);
      }
   }
}
