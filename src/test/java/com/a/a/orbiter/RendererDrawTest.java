/*
 * Drives the flight screen's renderer under Robolectric, with GL calls doing nothing, and checks
 * what its draw pass leaves behind. The tests share the Settings2 and SimSettings singletons and
 * FsimRenderer's static camera and frame fields. They change those between onDrawFrame calls to
 * choose what each frame draws. One test sweeps each time of day, cloud setting and camera view in
 * two areas, checks that the outside cameras aim at their targets and plays back a replay. The
 * other checks that drawing leaves the wheel positions as they were and that a new surface does
 * not grow the buffer cache.
 */
package com.a.a.orbiter;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.GLESActivity;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.simulation.VertexArrays;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.flight.chuteData;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The draw pass, driven as the flight screen drives it (GL calls are no-ops here). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w640dp-h360dp-land")
public class RendererDrawTest {

    /**
     * Sets the area and activates the simulation before the activity is built, then runs the
     * surface callbacks in the order a GL view would, so the first onDrawFrame meets a created,
     * sized surface.
     */
    private FsimRenderer start(Def.Area area) {
        Settings2.getInstance().area = area;
        SimSettings.getInstance().active = true;
        GLESActivity activity = Robolectric.buildActivity(GLESActivity.class, new Intent()).setup().get();
        FsimRenderer renderer = activity.getSurfaceView().getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        return renderer;
    }

    @Test
    public void framesOfEveryKindDraw() {
        Settings2 settings = Settings2.getInstance();
        SimSettings simulation = SimSettings.getInstance();
        for (Def.Area area : new Def.Area[] { Def.Area.KSC, Def.Area.EDW }) {
            FsimRenderer renderer = start(area);
            FlightState flight = simulation.flightData;
            flight.smoke.smokeEnabled = true;
            flight.chuteSystem.chute.state = chuteData.CHUTE_STATE.CHUTE_DEPLOYED;
            FsimRenderer.scoreTextureState = 3; // the score banner is up
            for (Def.TimeOfDay time : Def.TimeOfDay.values()) {
                for (Def.Clouds clouds : Def.Clouds.values()) {
                    settings.timeOfDay = time;
                    settings.clouds = clouds;
                    for (int view = 0; view < 7; view++) {
                        simulation.setCameraView(view);
                        renderer.onDrawFrame(null);
                    }
                }
            }
            // the outside cameras face what they film: the orbiter from the spot distance (1) or
            // from the airfield (3 to 6), and the fly-by point (2)
            for (int view = 1; view < 7; view++) {
                simulation.setCameraView(view);
                renderer.onDrawFrame(null);
                vector d = VecMath.subtract(view == 2 ? flight.flybyCamLookAt : flight.worldPosition,
                        FsimRenderer.cameraPos, new vector());
                double pitch = Math.toRadians(FsimRenderer.cameraPitchDeg);
                double heading = Math.toRadians(FsimRenderer.cameraHeadingDeg);
                // Projects d onto the camera's forward unit vector (cos p sin h, -sin p, -cos p
                // cos h); the result equals the length of d only when the camera points straight
                // at the target, e.g. heading 90, pitch 0 and d = (5, 0, 0) give 1 * (5 * 1 - 0) -
                // 0 = 5.
                float ahead = (float) (Math.cos(pitch) * (d.x * Math.sin(heading) - d.z * Math.cos(heading)) - d.y * Math.sin(pitch));
                // The tolerance grows with distance, 0.1 percent of it.
                assertEquals("view " + view, VecMath.length(d), ahead, 0.001f * VecMath.length(d));
            }
            // a replay of what was flown
            simulation.setAltMode(true);
            // Restarts playback at frame 0 before two replay frames, then turns alt mode off so
            // the next area draws live.
            FsimRenderer.frameIndex = 0;
            renderer.onDrawFrame(null);
            renderer.onDrawFrame(null);
            simulation.setAltMode(false);
        }
    }

    @Test
    public void drawingLeavesTheWheelsAndDropsTheLastScenesSlices() {
        FsimRenderer renderer = start(Def.Area.KSC);
        // the wheel shadows clamp their samples to the ground, not the wheel itself
        vector noseWheel = SimSettings.getInstance().flightData.wheels[2].worldPos;
        noseWheel.y = -0.25f;
        renderer.onDrawFrame(null);
        assertEquals(-0.25f, noseWheel.y, 0.0f);
        // a new surface builds new buffers, and the old ones' slices are not kept
        int slices = VertexArrays.bufferCache.size();
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);
        assertEquals(slices, VertexArrays.bufferCache.size());
    }
}
