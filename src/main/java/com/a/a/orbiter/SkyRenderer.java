/*
 * Draws the sky backdrop only when sky rendering is enabled. Everything is scaled by 50000, and a
 * cloud dome is lowered by the scaled camera height with its texture shifted by camera altitude.
 * The sky is then turned by the negative runway heading to draw a tilted sun or moon quad and,
 * optionally, 3000 star points.
 */
package com.a.a.orbiter;

import android.opengl.GLES11;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

import net.dorlevia.fsim.Def;

/**
 * Fixed "skysphere" for sky and stars rendering.
 */
public final class SkyRenderer{
   
   public SkyRenderer(){
      super();
      
      Log.v("Sky", "initialized...");
   }
   
   public static void draw(){
         
      if (FsimRenderer.settings.skyEnabled){
         
         GLES11.glPushMatrix();
         
         GLES11.glScalef(50000f, 50000f, 50000f);
         

         
         // make dynamic clouds sphere rise with aircraft
         GLES11.glPushMatrix();
         GLES11.glTranslatef(0, -FsimRenderer.cameraHeightScaled, 0);

         // draw cloud dome
         FsimRenderer.copyTo(FsimRenderer.skyState);
         GLES11.glMatrixMode(GL10.GL_TEXTURE);
         GLES11.glPushMatrix();
         // The texture offset is min(30000, camera y) / 31000: 0.5 at 15500, and at most about
         // 0.97.
         GLES11.glTranslatef(0, Math.min(30000f, FsimRenderer.cameraPos.y) / 31000f, 0);
         GLES11.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 34);
         GLES11.glPopMatrix();
         GLES11.glMatrixMode(GL10.GL_MODELVIEW);
         
         GLES11.glPopMatrix();
         
         // draw sky
         GLES11.glRotatef(-FsimRenderer.simulation.getSelectedRunway().headingDeg, 0, 1, 0);

         // draw sky with rotation around X axis 
         GLES11.glPushMatrix();
         GLES11.glRotatef(-45, 1,0,0);
         FsimRenderer.copyTo(FsimRenderer.sunMoonState);
         
         // day and night dome use different vertex ranges
         GLES11.glDrawArrays(GL10.GL_TRIANGLE_STRIP, FsimRenderer.settings.timeOfDay == Def.TimeOfDay.DAY ? 4 : 0, 4);
         
         GLES11.glPopMatrix();
         
         if (FsimRenderer.settings.starsEnabled) {
            // draw star particles
            FsimRenderer.copyTo(FsimRenderer.starsPath);
            
            GLES11.glRotatef(62.0f, 1.0f, 0, 0);
            // Stars are turned about y by gearAngle after a fixed 62-degree tilt. This rotation
            // stays on the stack until the final pop.
            GLES11.glRotatef(FsimRenderer.gearAngle, 0, 1.0f, 0);

            GLES11.glDrawArrays(GL10.GL_POINTS, 0, 3000);
         }
         
         GLES11.glPopMatrix();
      }
   }
}
