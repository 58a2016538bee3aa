package net.dorlevia.fsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.a.a.orbiter.FsimRenderer;

import java.time.Duration;

import net.dorlevia.fsim.simulation.FsimSurfaceView;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.flight.FlightState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The flight screen: started as the menus start it, driven by doing the GL thread's part. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w640dp-h360dp-land")
public class FlightLoopTest {

    private GLESActivity activity;
    private FsimRenderer renderer;

    /** Starts GLESActivity with the intent the title screen's quick flight sends. */
    private void startQuickFlight() {
        FsimActivity title = Robolectric.buildActivity(FsimActivity.class).setup().get();
        title.onQuickFlightClick(null);
        Intent next = shadowOf(title).getNextStartedActivity();
        assertEquals(GLESActivity.class.getName(), next.getComponent().getClassName());
        start(next);
    }

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(GLESActivity.class, intent).setup().get();
        FsimSurfaceView view = activity.getSurfaceView();
        renderer = view.getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
    }

    /** Draws frames 1/60 s apart. */
    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(17));
            renderer.onDrawFrame(null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quickFlightFliesTheOrbiter() {
        startQuickFlight();
        FlightState flight = SimSettings.getInstance().flightData;
        assertTrue(FsimRenderer.isSuspended());
        float x = flight.worldPosition.x, y = flight.worldPosition.y, z = flight.worldPosition.z;
        assertTrue("starts in the air: " + y, y > 1000);
        frames(120);
        float moved = Math.abs(flight.worldPosition.x - x) + Math.abs(flight.worldPosition.z - z);
        assertTrue("moved " + moved, moved > 100);
        assertTrue("descends", flight.worldPosition.y < y);
        assertTrue(flight.replay.replayIndex > 1);
    }
}
