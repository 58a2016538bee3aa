/*
 * Builds and draws ground shadows for the aircraft: five-vertex strips under the wheels, a
 * sun-projected shadow of the model with optional chute and pilot shadows, and a ground fan that
 * blends between two outlines, plus small masks under each gear leg. updateShadows fills the
 * static shadowVertices and shadowQuads tables and writes them into the shared wheelShadowVertices
 * buffer. The static drawShadows then reads that buffer, so updateShadows must run first in a
 * frame. The constructor allocates the shared direct buffers on FsimRenderer, so an instance must
 * exist before any method runs. drawVehicleShadow and drawCloudShadows pop every matrix they push.
 */
package com.a.a.orbiter;

import android.opengl.GLES11;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

import com.lannonia.gl.Color;
import com.lannonia.gl.PositionTexel;
import com.lannonia.gl.Point3;
import com.lannonia.gl.TexCoord;
import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.types.flight.chuteData;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.vecmath.Matrix4;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.vector;
import net.dorlevia.fsim.simulation.SimSettings;

public final class ShadowRenderer {
	
	/**
	 * static shadow outline tables
	 */
	private static final float cloudRingSmall[] = {
		0,0,1.074219f,
		0,0,21.538086f,
		-3.061523f,0,20.463867f,
		-5.102539f,0,17.617188f,
		-6.230469f,0,14.34082f,
		-7.680664f,0,5.371094f,
		-8.540039f,0,3.115234f,
		-11.547852f,0,0.053711f,
		-13.15918f,0,-2.631836f,
		-13.75f,0,-5.800781f,
		-12.998047f,0,-8.701172f,
		-10.688477f,0,-11.064453f,
		-6.713867f,0,-12.246094f,
		-4.619141f,0,-14.233398f,
		-2.202148f,0,-15.522461f,
		0,0,-15.629883f,
		2.202148f,0,-15.522461f,
		4.619141f,0,-14.233398f,
		6.713867f,0,-12.246094f,
		10.688477f,0,-11.064453f,
		12.998047f,0,-8.701172f,
		13.75f,0,-5.800781f,
		13.15918f,0,-2.631836f,
		11.547852f,0,0.053711f,
		8.540039f,0,3.115234f,
		7.680664f,0,5.371094f,
		6.230469f,0,14.34082f,
		5.102539f,0,17.617188f,
		3.061523f,0,20.463867f,
		0,0,21.538086f
	};
	
	/**
	 * Outer outline the fan blends toward as height rises. Like cloudRingSmall, it holds a center
	 * vertex and 29 rim points, the last repeating the first rim point so the 30-vertex fan
	 * closes. Both rings must keep the same vertex count because drawCloudShadows blends them
	 * index by index.
	 */
	private static final float cloudRingLarge[] = {
		0,0,-0,
		0,0,30.0f,
		-4.438789f,0,29.669802f,
		-8.346009f,0,28.815693f,
		-11.954246f,0,27.515377f,
		-24.585032f,0,17.19233f,
		-28.183437f,0,10.280751f,
		-29.999676f,0,0.139533f,
		-29.41742f,0,-5.883484f,
		-27.640924f,0,-11.661015f,
		-24.929766f,0,-16.68852f,
		-20.843443f,0,-21.57663f,
		-14.422117f,0,-26.30594f,
		-9.260407f,0,-28.534975f,
		-4.213861f,0,-29.702581f,
		0,0,-30.0f,
		4.213861f,0,-29.702581f,
		9.260407f,0,-28.534975f,
		14.422117f,0,-26.30594f,
		20.843443f,0,-21.57663f,
		24.929766f,0,-16.68852f,
		27.640924f,0,-11.661015f,
		29.41742f,0,-5.883484f,
		29.999676f,0,0.139533f,
		28.183437f,0,10.280751f,
		24.585032f,0,17.19233f,
		11.954246f,0,27.515377f,
		8.346009f,0,28.815693f,
		4.438789f,0,29.669802f,
		0,0,30.0f
	};
	
	/**
	 * Mask outline: a center vertex, twelve rim points of radius 30 at 30-degree steps, and a
	 * closing copy of the first rim point, giving the 14 vertices drawn as a fan in
	 * drawCloudShadows.
	 */
	private static final float hexagonRing[] = {
		0,0,0,
		-0.0f,0,30.0f,
		-15.0f,0,25.980762f,
		-25.980762f,0,15.0f,
		-30.0f,0,0,
		-25.980762f,0,-15.0f,
		-15.0f,0,-25.980762f,
		-0.0f,0,-30.0f,
		15.0f,0,-25.980762f,
		25.980762f,0,-15.0f,
		30.0f,0,-0.0f,
		25.980762f,0,15.0f,
		15.0f,0,25.980762f,
		0,0,30.0f
	};

	/**
	 * Two projection origins, one per side. updateShadows projects each sample from these points
	 * and uses their z as the near clip for samples.
	 */
	public static final vector shadowCorners[] = {
	      new vector(-69.0f, 25f, -2670.725f),
	      new vector(69.0f, 25f, -2670.725f)
	};

	/**
	 * Color for the six quads (three samples times two corners), indexed i + 3*s. Alpha 0 marks a
	 * quad that drawShadows skips, which also keeps its stale vertices from being drawn.
	 */
	public static Color shadowQuads[] = {
	      new Color(0,0,0, 0),new Color(0,0,0, 0),new Color(0,0,0, 0),
	      new Color(0,0,0, 0),new Color(0,0,0, 0),new Color(0,0,0, 0),
	};

	/**
	 * Thirty vertices, five per quad, indexed 5*i + 15*s. Only positions change at run time; the
	 * texture coordinates keep each strip's fixed pattern (0,0),(0,1),(0.5,0),(1,1),(1,0).
	 */
	public static PositionTexel shadowVertices[] = {
	   //left corner of the aircraft
	   new PositionTexel(new Point3((byte)0), new TexCoord(0,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0,1)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0.5f,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(1,1)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(1,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0,1)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0.5f,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(1,1)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(1,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0,1)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0.5f,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(1,1)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(1,0)),

	   //right corner of the aircraft
	   new PositionTexel(new Point3((byte)0), new TexCoord(0,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0,1)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0.5f,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(1,1)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(1,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0,1)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0.5f,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(1,1)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(1,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0,1)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(0.5f,0)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(1,1)),
	   new PositionTexel(new Point3((byte)0), new TexCoord(1,0)),
	};
	
	/**
	 * reusable shadow computation data
	 */
	private Matrix4 matrix = new Matrix4();
	/**
	 * Light-ray end points built around one sample. They are overwritten for each sample and
	 * corner, so they carry nothing between calls.
	 */
	private vector lightTop = new vector();
	private vector lightLeft = new vector();
	private vector lightCenter = new vector();
	private vector lightRight = new vector();
	private vector lightTip = new vector();
	/**
	 * Projected counterparts of the light points, copied into shadowVertices right after being
	 * computed.
	 */
	private vector projTop = new vector();
	private vector projLeft = new vector();
	private vector projCenter = new vector();
	private vector projRight = new vector();
	private vector projTip = new vector();
	/**
	 * Reusable vectors: the two main-wheel samples and a copy of the nose wheel position, so
	 * clamping their y leaves the wheels' own positions alone.
	 */
	private vector samplePoints[] = new vector[3];

	/**
	 * Allocates the shared direct buffers on FsimRenderer. The ground buffer is
	 * cloudRingSmall.length / 3 = 30 vertices times 16 bytes = 480 bytes, matching the three
	 * floats plus four color bytes written per vertex in drawCloudShadows. The 14-vertex mask fan
	 * reuses it and needs 224 bytes.
	 */
	public ShadowRenderer(){
	   super();

	   // allocate cloud shadow buffer
	   FsimRenderer.groundShadowVertices = ByteBuffer.allocateDirect(cloudRingSmall.length / 3 * 4 * 4);
	   // GL reads the floats in native byte order. A ByteBuffer defaults to big-endian, so without
	   // this call positions would be read wrongly on little-endian devices.
	   FsimRenderer.groundShadowVertices.order(ByteOrder.nativeOrder());
	   
	   // allocate custom vertex buffer
      FsimRenderer.wheelShadowVertices = ByteBuffer.allocateDirect(600);
      FsimRenderer.wheelShadowVertices.order(ByteOrder.nativeOrder());

      // reusable points
      for (int i=0; i<3; i++) {
         // Filled once here so updateShadows can write into these vectors without allocating each
         // frame.
         samplePoints[i] = new vector();
      }
      
      Log.v("Shadow", "initialized...");
	}

	/**
	 * Dynamically update shadow triangle vertices from new aircraft & sun positions.
	 */
	final void updateShadows() {
      float nearClipZ;

      // Rewound because the write loop at the end appends from the current position. All 30
      // vertices are rewritten on every call, including those of skipped quads.
      FsimRenderer.wheelShadowVertices.rewind();

      // update vertices
      for (int s=0; s<2; s++) {
         // shadow corner used for clipping
         nearClipZ = shadowCorners[s].z;

	      // initialize sample points, use positions of 2 outer wheels
	      VecMath.lerp(FsimRenderer.aircraft.wheels[0].worldPos, FsimRenderer.aircraft.wheels[1].worldPos, 0.06f, samplePoints[0]);
	      // The samples sit 6% and 94% of the way from wheel 0 to wheel 1, so both lie just inside
	      // the outer wheels.
	      VecMath.lerp(FsimRenderer.aircraft.wheels[0].worldPos, FsimRenderer.aircraft.wheels[1].worldPos, 0.94f, samplePoints[1]);
	      samplePoints[2].set(FsimRenderer.aircraft.wheels[2].worldPos);
	      
	      // fix y sample points
	      if (samplePoints[0].y < 0) samplePoints[0].y = 0;
	      if (samplePoints[1].y < 0) samplePoints[1].y = 0;
	      if (samplePoints[2].y < 0) samplePoints[2].y = 0;
	      
	      // starting for left corner, process three quads for each corner
	      for(int i=0; i < 3; i++) {
            // A sample casts a patch only when it is below 5 units and in front of the corner's z;
            // otherwise its quad's alpha is zeroed. Because y was clamped to 0 above, the alpha
            // formula below stays at or under 20 * 5 = 100.
            if (samplePoints[i].y < 5f && samplePoints[i].z > nearClipZ) {
               // compute light rays used for shadow computation
               float widthBoost = (i == 2) ? 0.6f : 0.9f;
               float heightBoost = (i == 2) ? 0.6f : 1f;
               // Patch width grows with height. A main-wheel sample at y = 1 gives width 0.9 * 2 =
               // 1.8, so lightLeft and lightRight sit 1.8 to either side and lightTop sits 9 to
               // the left.
               float width = widthBoost * (1f + samplePoints[i].y);
               lightTop.set(samplePoints[i].x - 5.0f * width, samplePoints[i].y + heightBoost, samplePoints[i].z);
               lightLeft.set(samplePoints[i].x - width, samplePoints[i].y, samplePoints[i].z);
               lightCenter.set(samplePoints[i].x, samplePoints[i].y + heightBoost, samplePoints[i].z);
               lightRight.set(samplePoints[i].x + width, samplePoints[i].y, samplePoints[i].z);
               // lightTip mirrors lightTop: widthBoost * 5 * (1 + y) equals 5 * width, so at y = 1
               // the tip lies 9 to the right.
               lightTip.set(samplePoints[i].x + widthBoost * (5.0f * (1f + samplePoints[i].y)), samplePoints[i].y + heightBoost, samplePoints[i].z);
               
               // find the projection of the light ray into the plane
               VecMath.lerp(shadowCorners[s], lightTop, shadowCorners[s].y / (shadowCorners[s].y - lightTop.y*1.5f), projTop);
               // The lerp fraction is cy / (cy - ly*k) with cy = 25; raised points use k = 1.5 and
               // side points use k = 0.5. With y < 5 and heightBoost at most 1, ly*1.5 stays under
               // 9, so the denominator is always positive. Example: lightLeft.y = 1 gives 25 /
               // 24.5 ≈ 1.02.
               VecMath.lerp(shadowCorners[s], lightLeft, shadowCorners[s].y / (shadowCorners[s].y - lightLeft.y*0.5f), projLeft);
               VecMath.lerp(shadowCorners[s], lightCenter, shadowCorners[s].y / (shadowCorners[s].y - lightCenter.y*1.5f), projCenter);
               VecMath.lerp(shadowCorners[s], lightRight, shadowCorners[s].y / (shadowCorners[s].y - lightRight.y*0.5f), projRight);
               VecMath.lerp(shadowCorners[s], lightTip, shadowCorners[s].y / (shadowCorners[s].y - lightTip.y*1.5f), projTip);
               
               // copy projected rays into shape vertices
               shadowVertices[5*i + 15*s + 0].setPosition(projTop);
               shadowVertices[5*i + 15*s + 1].setPosition(projLeft);
               shadowVertices[5*i + 15*s + 2].setPosition(projCenter);
               shadowVertices[5*i + 15*s + 3].setPosition(projRight);
               shadowVertices[5*i + 15*s + 4].setPosition(projTip);

               // shadow alpha is shared by all vertices of a quad, soften shadows with altitude (computed as function of altitude over gear)
               shadowQuads[i + 3*s].set(0,0,0, (int)Def.minFloat(255.0, Def.maxFloat(0.0, 20.0f * (5f - samplePoints[i].y))));
	         } else {
               // A drawn quad gets alpha 20 * (5 - y): 100 at y = 0, 80 at y = 1, and near 0 as y
               // nears 5, so the 0–255 clamp never binds. Samples that fail the test get alpha 0
               // here.
               shadowQuads[i + 3*s].set(0,0,0, 0);
	         }
	      }
	   }
	   
	   // fill wheelShadowVertices with shadow shape coordinates
	   for(int i=0; i<shadowVertices.length; i++) {
         // Writes position then texture coordinate for each vertex, interleaved and in index
         // order, so drawShadows can find quad j at vertex j*5.
         shadowVertices[i].position.write(FsimRenderer.wheelShadowVertices);
         shadowVertices[i].texCoord.write(FsimRenderer.wheelShadowVertices);
	   }
	}
	
	/**
	 * Draw aircraft shadow based on aircraft altitude and position.
	 */
	static void drawShadows() {
      // Reads what updateShadows last wrote, so call it after updateShadows in the same frame.
      FsimRenderer.wheelShadowVertices.rewind();
      
      // each quad has 5 vertices, quad drawn as triangle strip
      for(int j=0; j < 3*2; j++) {
         // Quads whose samples failed the height or clip test have alpha 0 and are skipped, so
         // their stale vertices are never drawn.
         if (shadowQuads[j].alpha > 0) {
            FsimRenderer.shadowQuadPath.color = shadowQuads[j];
            FsimRenderer.copyTo(FsimRenderer.shadowQuadPath);
            // Five vertices form a three-triangle strip starting at the quad's first vertex.
            GLES11.glDrawArrays(GL10.GL_TRIANGLE_STRIP, j*5, 5);
         }
      }
	}
	
	/**
	 * Draw vehicle shadow(s)
	 */
   final void drawVehicleShadow() {
      // don't render vehicle shadow if disabled
      if (!FsimRenderer.settings.dynamicShadows) {
         return;
      }
      
      // draw aircraft shadow
      GLES11.glPushMatrix();
      
      // compute shadow matrix for mapping onto y=0 plane
      VecMath.identity(matrix);
      // These entries give x and z an offset of y times the sun direction times the cotangent of
      // its elevation, while m11 = 0 removes y. A lower sun has a larger cotangent and so casts a
      // longer shadow.
      matrix.m10 = FsimRenderer.sunDirX * FsimRenderer.sunCotElevation;
      matrix.m11 = 0;
      matrix.m12 = FsimRenderer.sunDirZ * FsimRenderer.sunCotElevation;
      // The translation terms use the aircraft height, so the flattened model is dropped by that
      // height and shifted by the matching sun offset.
      matrix.m30 = FsimRenderer.sunDirX * FsimRenderer.sunCotElevation * FsimRenderer.aircraft.worldPosition.y;
      matrix.m31 = -FsimRenderer.aircraft.worldPosition.y;
      matrix.m32 = FsimRenderer.sunDirZ * FsimRenderer.sunCotElevation * FsimRenderer.aircraft.worldPosition.y;
         
      // The shadow matrix is multiplied before the model rotation, so vertices are rotated first
      // and then flattened.
      GLES11.glMultMatrixf(matrix.toFloatArray(), 0);
      GLES11.glMultMatrixf(FsimRenderer.orbiterRotation.toFloatArray(), 0);
      
      // static or dynamic shadow shape?
      if (FsimRenderer.settings.dynamicShadows){
         FsimRenderer.copyTo(FsimRenderer.orbiterShadowState);
         FsimRenderer.orbiterModel.draw();
      }
      else{
         // draw dynamic shadow
         FsimRenderer.copyTo(FsimRenderer.dynamicShadowState);
         GLES11.glDrawArrays(GL10.GL_TRIANGLES, 0, 30);
         
         // draw static shadow
         FsimRenderer.copyTo(FsimRenderer.diffuseShadowState);
         FsimRenderer.orbiterModel.draw();
      }
      
      GLES11.glPopMatrix();
      
      // chute shadow, once the chute has left the armed state
      if (FsimRenderer.aircraft.chuteSystem.chute.state != chuteData.CHUTE_STATE.CHUTE_ARMED && FsimRenderer.running) {
         // draw chute shadow
         GLES11.glPushMatrix();
         
         GLES11.glTranslatef(FsimRenderer.aircraft.chuteSystem.chute.pivotWorld.x - FsimRenderer.aircraft.worldPosition.x, FsimRenderer.aircraft.chuteSystem.chute.pivotWorld.y - FsimRenderer.aircraft.worldPosition.y, FsimRenderer.aircraft.chuteSystem.chute.pivotWorld.z - FsimRenderer.aircraft.worldPosition.z);
         
         // update the translation part of the shadow matrix for the chute height
         matrix.m30 = FsimRenderer.sunDirX * FsimRenderer.sunCotElevation * FsimRenderer.aircraft.chuteSystem.chute.pivotWorld.y;
         // Only the translation terms are rewritten here. The shear entries and m11 = 0 still hold
         // from the aircraft shadow above, so this block depends on that setup having run earlier
         // in the same call.
         matrix.m31 = -FsimRenderer.aircraft.chuteSystem.chute.pivotWorld.y;
         matrix.m32 = FsimRenderer.sunDirZ * FsimRenderer.sunCotElevation * FsimRenderer.aircraft.chuteSystem.chute.pivotWorld.y;
            
         GLES11.glMultMatrixf(matrix.toFloatArray(), 0);
         GLES11.glMultMatrixf(FsimRenderer.chuteRotation.toFloatArray(), 0);

         // guarded by the renderer class lock
         synchronized (FsimRenderer.class) {
            FsimRenderer.copyTo(FsimRenderer.chuteShadowState);
            GLES11.glDrawElements(GL10.GL_TRIANGLES, 726 * 12, GL10.GL_UNSIGNED_SHORT, 0);
         }
         
         GLES11.glPopMatrix();
         
         // draw pilot shadow
         GLES11.glPushMatrix();
         
         GLES11.glTranslatef(FsimRenderer.aircraft.chuteSystem.chute.pilotPivotWorld.x - FsimRenderer.aircraft.worldPosition.x, FsimRenderer.aircraft.chuteSystem.chute.pilotPivotWorld.y - FsimRenderer.aircraft.worldPosition.y, FsimRenderer.aircraft.chuteSystem.chute.pilotPivotWorld.z - FsimRenderer.aircraft.worldPosition.z);
         
         // update the translation part of the shadow matrix for the pilot height
         matrix.m30 = FsimRenderer.sunDirX * FsimRenderer.sunCotElevation * FsimRenderer.aircraft.chuteSystem.chute.pilotPivotWorld.y;
         // The matrix is reused the same way, now for the pilot pivot height; the translation
         // values set for the chute are overwritten.
         matrix.m31 = -FsimRenderer.aircraft.chuteSystem.chute.pilotPivotWorld.y;
         matrix.m32 = FsimRenderer.sunDirZ * FsimRenderer.sunCotElevation * FsimRenderer.aircraft.chuteSystem.chute.pilotPivotWorld.y;
            
         GLES11.glMultMatrixf(matrix.toFloatArray(), 0);
         GLES11.glMultMatrixf(FsimRenderer.pilotChuteRotation.toFloatArray(), 0);

         // draw pilot shadow path
         FsimRenderer.copyTo(FsimRenderer.pilotShadowPath);
         GLES11.glDrawElements(GL10.GL_TRIANGLES, 312, GL10.GL_UNSIGNED_SHORT, 0);
         
         GLES11.glPopMatrix();
      }
   }

   /**
    * Draw clouds shadows with cloud alpha as function of altitude and draw masking hexagons under wheels for landing gear shadow.
    */
   final void drawCloudShadows() {
      // use aircraft data states to update altitude-specific shadow
      FlightState flightState = SimSettings.getInstance().flightData;

      // cloud shadow is only drawn close to the ground
      if (flightState.worldPosition.y < 15) {
         // compute cloud transition
         float dist = Def.maxFloat(0, Def.minFloat(1, (flightState.worldPosition.y - 5.0f) * 0.1F));
         // dist is (y - 5) * 0.1 clamped to 0..1: it is 0 at or below 5 and 0.5 at y = 10, so the
         // fan grows and fades as height rises toward 15.
         if (dist < 1) {
            GLES11.glPushMatrix();

            // interpolate cloud shadow shape
            int coord = 0;
            FsimRenderer.groundShadowVertices.rewind();
            // Blends each coordinate of the two rings by dist: at dist 0 the small outline is
            // used, and at dist 0.5 each vertex lies halfway between the rings. Each coord++ reads
            // one element, and coord-1 then indexes that same element in both arrays.
            for (int i=0; i<30; i++) {
               // write shadow vertice position
               FsimRenderer.groundShadowVertices.putFloat(cloudRingSmall[coord++] + (cloudRingLarge[coord-1] - cloudRingSmall[coord-1]) * dist);
               FsimRenderer.groundShadowVertices.putFloat(cloudRingSmall[coord++] + (cloudRingLarge[coord-1] - cloudRingSmall[coord-1]) * dist);
               FsimRenderer.groundShadowVertices.putFloat(cloudRingSmall[coord++] + (cloudRingLarge[coord-1] - cloudRingSmall[coord-1]) * dist);

               // write vertex color, only the center vertex gets alpha
               if (i == 0) {
                  FsimRenderer.groundShadowVertices.put((byte)0);
                  FsimRenderer.groundShadowVertices.put((byte)0);
                  FsimRenderer.groundShadowVertices.put((byte)0);
                  
                  if (FsimRenderer.settings.clouds == Def.Clouds.CLEAR && FsimRenderer.settings.clearSky) {
                     // Under a clear sky the center alpha is (0.5 - 0.5 * dist) * 255: 127 at dist
                     // 0 and 63 at dist 0.5. Otherwise the factor 0.8 gives 204 and 102. Masking
                     // with 0xff keeps the low byte, so values above 127 keep their unsigned bits.
                     FsimRenderer.groundShadowVertices.put((byte)((int)((0.5f - 0.5f * dist) * 255) & 0xff));
                  } else {
                     FsimRenderer.groundShadowVertices.put((byte)((int)((0.8f - 0.8f * dist) * 255) & 0xff));
                  }   
               } else {
                  // One zero int writes four zero color bytes, so every rim vertex is fully
                  // transparent and the fan fades out from its center.
                  FsimRenderer.groundShadowVertices.putInt(0);
               }
            }

            // reset aircraft model matrix
            VecMath.identity(matrix);

            // Flattens y and drops the geometry by the flight height, without the sun shear used
            // for the model shadow, so the fan lies straight below.
            matrix.m11 = 0;
            matrix.m31 = -flightState.worldPosition.y;
            GLES11.glMultMatrixf(matrix.toFloatArray(), 0);
            GLES11.glMultMatrixf(FsimRenderer.orbiterRotation.toFloatArray(), 0);

            FsimRenderer.groundShadowVertices.rewind();
            FsimRenderer.copyTo(FsimRenderer.cloudShadowState);
            GLES11.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 30);
            
            // update landing gear masks when the gear is fully down
            if (flightState.gearFactor == 1.0f) {
               // The exact equality test means masks appear only once gearFactor is exactly 1.
               for (int w = 0; w < 3; w++) {
                  // linear fade in with altitude
                  dist = Def.maxFloat(0, Def.minFloat(1, flightState.wheels[w].worldPos.y * 0.25F));
                  // Each wheel's dist is its height * 0.25, clamped: a wheel at y = 2 gives 0.5,
                  // and at 4 or above the mask is skipped.
                  if (dist < 1) {
                     // update mask hexagon(s)
                     FsimRenderer.groundShadowVertices.rewind();

                     coord = 0;
                     // Overwrites the ground buffer the fan above already drew from, so the fan
                     // must be drawn before this loop starts.
                     for (int i=0; i<14; i++) {
                        // write shadow vertice position
                        FsimRenderer.groundShadowVertices.putFloat(hexagonRing[coord++]);
                        FsimRenderer.groundShadowVertices.putFloat(hexagonRing[coord++]);
                        FsimRenderer.groundShadowVertices.putFloat(hexagonRing[coord++]);

                        // write vertex color, only the center vertex gets alpha
                        if (i == 0) {
                           FsimRenderer.groundShadowVertices.put((byte)0);
                           FsimRenderer.groundShadowVertices.put((byte)0);
                           FsimRenderer.groundShadowVertices.put((byte)0);
                           
                           if (FsimRenderer.settings.clouds == Def.Clouds.CLEAR && FsimRenderer.settings.clearSky) {
                              // The mask's center alpha is half the cloud one: 0.25 gives 31 at
                              // dist 0.5 under a clear sky, and 0.4 gives 51 otherwise.
                              FsimRenderer.groundShadowVertices.put((byte)((int)((0.25f - 0.25f * dist) * 255) & 0xff));
                           } else {
                              FsimRenderer.groundShadowVertices.put((byte)((int)((0.4f - 0.4f * dist) * 255) & 0xff));
                           }   
                        } else {
                           FsimRenderer.groundShadowVertices.putInt(0);
                        }
                     }
                     
                     // transform by gear position, scale with the altitude fade
                     GLES11.glPushMatrix();
                     
                     float yPos = flightState.wheels[w].position.y;
                     GLES11.glTranslatef(flightState.wheels[w].position.x * 0.886f, yPos, flightState.wheels[w].position.z);
                     // Scale grows from 0.06 on the ground toward 0.18 as dist nears 1, so the
                     // radius-30 outline spans 1.8 to nearly 5.4 units. The wheel at index 2 uses
                     // three quarters of that.
                     float scale = 0.06f + 0.12f * dist;
                     if (w == 2) {
                        scale *= 0.75f;
                     }
                     GLES11.glScalef(scale, scale, scale);
                     
                     FsimRenderer.groundShadowVertices.rewind();
                     // Draws with the GL state set for the cloud fan; no new copyTo is made, so
                     // the masks share its settings.
                     GLES11.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 14);
                     

                     GLES11.glPopMatrix();
                  }
               }
            }
            
            GLES11.glPopMatrix();
         }
      }
   }
}
