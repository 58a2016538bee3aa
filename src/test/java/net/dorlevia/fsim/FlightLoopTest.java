/*
 * Drives the flight screen end to end under Robolectric. Each test launches GLESActivity through
 * the same menu call a user would make, or with a hand-built intent. start() then feeds the
 * activity's renderer the surface callbacks, and StartProgram.frames advances the simulation a
 * fixed number of frames. The assertions read the shared FlightState, the views, the saved
 * statistics and the replay folders. setUp and tearDown snapshot and restore the statistics and
 * empty both replay folders, so the file counts and outcome counts the tests check start from a
 * known base.
 */
package net.dorlevia.fsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.a.a.orbiter.FsimRenderer;
import com.zentavel.EngineParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import net.dorlevia.fsim.audio.Audio3;
import net.dorlevia.fsim.audio.Audio3.AUDIO_CLIP;
import net.dorlevia.fsim.audio.AudioSource;
import net.dorlevia.fsim.simulation.FsimSurfaceView;
import net.dorlevia.fsim.simulation.ReplayManager;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

/**
 * The flight screen, started as the menus start it; the test does the GL thread's part by calling
 * the view's own renderer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w640dp-h360dp-land")
public class FlightLoopTest {

    /**
     * Set by start() for the activity under test; a test that starts a second flight replaces all
     * four.
     */
    private ActivityController<GLESActivity> controller;
    private GLESActivity activity;
    private FsimSurfaceView view;
    private FsimRenderer renderer;
    /**
     * The FlightState held by SimSettings, which the renderer updates in place, so reading it
     * shows the simulation's progress.
     */
    private FlightState flight;

    /**
     * Statistics as they stood before the test. They serve as the baseline for outcome counts and
     * are written back afterwards.
     */
    private HashMap<String, Object> statsBefore;

    @Before
    public void setUp() {
        // The folders must exist before clearReplays, because File.listFiles returns null for a
        // missing directory.
        Def.initDirs();
        clearReplays();
        statsBefore = UserDataStore.loadStats(Settings2.getInstance().getUserId());
        // the weak-audio dialog would pause the flight on a slow host
        Settings2.getInstance().showAudioHint = false;
        // the assists as the settings default them (some tests turn them off)
        SimSettings.getInstance().setRollAssist(true);
        SimSettings.getInstance().setSpeedAssist(true);
        // Taken once here; the tests rely on the flights they start using this same object.
        flight = SimSettings.getInstance().flightData;
    }

    /** Leaves the statistics and the replay folders as the other tests expect them. */
    @After
    public void tearDown() {
        // Undoes the outcomes that crash and landing tests add.
        UserDataStore.saveStats(statsBefore);
        clearReplays();
    }

    private static void clearReplays() {
        for (String dir : new String[] {Def.previousDir, Def.bestDir}) {
            // Deletes only the files at the top of each folder.
            for (File f : new File(dir).listFiles()) f.delete();
        }
        // Keeps the in-memory replay lists in step with the now-empty folders.
        Settings2.getInstance().replaysRecent.clear();
        Settings2.getInstance().replaysSaved.clear();
    }

    /** Starts GLESActivity with the intent the title screen's quick flight sends. */
    private void startQuickFlight() {
        // setup() takes the title screen through create, start and resume before the click handler
        // runs.
        FsimActivity title = Robolectric.buildActivity(FsimActivity.class).setup().get();
        title.onQuickFlightClick(null);
        // Robolectric records a started activity instead of launching it, so the test starts it
        // itself.
        Intent next = shadowOf(title).getNextStartedActivity();
        assertEquals(GLESActivity.class.getName(), next.getComponent().getClassName());
        start(next);
    }

    private void start(Intent intent) {
        // The activity is fully set up before its renderer is fetched, so the view and renderer
        // exist.
        controller = Robolectric.buildActivity(GLESActivity.class, intent).setup();
        activity = controller.get();
        view = activity.getSurfaceView();
        renderer = view.getRenderer();
        // Stands in for the GL thread's calls: created, then changed with the view's laid-out
        // size, before any frame is drawn.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        StartProgram.idle();
    }

    /**
     * Copies the position first, since worldPosition is mutated in place. Returns the
     * straight-line distance moved, which is 0 when the flight is paused.
     */
    private float distanceFlown(Runnable action) {
        vector before = new vector(flight.worldPosition);
        action.run();
        vector d = VecMath.subtract(flight.worldPosition, before, new vector());
        return VecMath.length(d);
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are the same and no meta keys are held, which is enough for the
        // view's touch handling.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void quickFlightFliesTheOrbiter() {
        startQuickFlight();
        assertTrue(FsimRenderer.isAnimating());
        float y = flight.worldPosition.y;
        assertTrue("starts in the air: " + y, y > 1000);
        // 120 frames have to carry the orbiter more than 100 m.
        assertTrue(distanceFlown(() -> StartProgram.frames(renderer, null, 120)) > 100);
        assertTrue("descends", flight.worldPosition.y < y);
        assertTrue(flight.replay.replayIndex > 1);
        // the gear assist waits for 1000 ft
        assertFalse(flight.gearDeployed);
        // 250 m is below 1000 ft (1000 / 3.28084 ≈ 304.8 m), so one more frame has to lower the
        // gear.
        flight.worldPosition.y = 250;
        StartProgram.frames(renderer, null, 1);
        assertTrue(flight.gearDeployed);
    }

    @Test
    public void aConfiguredFinalApproachStartsOnTheCentreLine() {
        Settings2 settings = Settings2.getInstance();
        settings.area = Def.Area.KSC;
        settings.approach = Def.Approach.FINAL;
        NewFlightActivity setup = Robolectric.buildActivity(NewFlightActivity.class).setup().get();
        setup.onStartFlightClick(null);
        start(shadowOf(setup).getNextStartedActivity());
        // The final approach puts the orbiter on the runway axis, x = 0, and 42532 ft out: −42532
        // / 3.28084 ≈ −12963.8 m, within 1 m.
        assertEquals(0, flight.worldPosition.x, 1);
        assertEquals(-42532 / 3.28084, flight.worldPosition.z, 1);
        assertEquals(8, flight.guide.taemPhase);
        StartProgram.frames(renderer, null, 60);
        // Within a second it is flying along +z, toward the runway.
        assertTrue(flight.worldVelocity.z > 100);
    }

    /**
     * Draws n frames, mixing each frame's sound as a recording does, and notes each clip that the
     * radio starts.
     */
    private void listen(int n, List<AUDIO_CLIP> heard) {
        // The radio's source slot, taken by the ordinal of AUDIOSOURCE_RADIO.
        AudioSource radio = FsimRenderer.audioPlayer.sourceHandles[Audio3.AUDIO_SOURCE.AUDIOSOURCE_RADIO.ordinal()];
        for (int i = 0; i < n; i++) {
            StartProgram.frames(renderer, null, 1);
            // A clip is noted only when it differs from the last one noted. A clip that plays over
            // many frames is therefore listed once, and so is the same clip played twice in a row.
            if (radio.state == AudioSource.SourceState.PLAYING
                    && (heard.isEmpty() || heard.get(heard.size() - 1) != radio.buffer.clipId)) {
                heard.add(radio.buffer.clipId);
            }
            // 1/60 s of the mixer's 22050 Hz stereo
            FsimRenderer.audioPlayer.getTrackPlayer().mixToBytes(new int[736], new byte[1472]);
        }
    }

    @Test
    public void theAutolandDemoLandsOnTheRunwayAndStops() throws Exception {
        // 3D audio is on for all three flights in this test.
        Settings2.getInstance().audio3D = true;
        Def.Area[] areas = {Def.Area.KSC, Def.Area.EDW};
        Def.Approach[] approaches = {Def.Approach.FULL, Def.Approach.FINAL};
        String replay = Def.previousDir + "/demo.fsr";
        List<AUDIO_CLIP> heard = new ArrayList<>();
        List<AUDIO_CLIP> calledOut = null;
        // Run 0 flies a full approach at KSC and run 1 a final approach at Edwards. The replay
        // saved in run 0 is played back after the loop.
        for (int run = 0; run < 2; run++) {
            Settings2 settings = Settings2.getInstance();
            settings.area = areas[run];
            settings.approach = approaches[run];
            settings.kscRunway = Def.KscRunway.KSC15;
            settings.edwRunway = Def.EdwRunway.EDW22L;
            MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
            menu.onAutolandDemoClick(null);
            // the scenario that the demo's reset leaves to chance: the HAC to the right of the
            // runway, the wind 30 degrees right of a headwind, and no turbulence
            float heading = SimSettings.getInstance().getSelectedRunway().headingDeg;
            // 0.017453292 is π/180, which turns the runway heading in degrees into radians.
            settings.orbiterPositionRad = -(float) Math.PI * 1.5f + heading * 0.017453292f;
            EngineParams.configure(settings.hacOrbit, 14000, 42532, true);
            // A heading of 150° gives (150 + 210) × 0.017453292 ≈ 6.283 rad.
            settings.windDirectionRad = (heading + 210) * 0.017453292f;
            settings.turbulence = 0;
            start(shadowOf(menu).getNextStartedActivity());
            // the test mixes the sound itself, frame by frame
            FsimRenderer.audioPlayer.startOffline();
            heard.clear();
            assertTrue(SimSettings.getInstance().replayActive);
            // This runs at most 400 × 60 = 24000 frames and stops early at a wheel stop or a
            // crash.
            for (int i = 0; i < 400 && !flight.wheelstop && !flight.crash; i++) listen(60, heard);
            // and the calls that follow the wheel stop
            listen(60, heard);
            assertFalse(flight.crash);
            assertEquals(Def.GearState.GEAR_DOWN, flight.gearState);
            Score score = flight.landingAnalysis.score;
            // The check relies on LANDING_TYPE listing SAFE and every better outcome after it.
            assertTrue(score.message, score.landingType.ordinal() >= Def.LANDING_TYPE.SAFE.ordinal());
            // rolled to a stop on the runway (it ends 7500 ft either side of the middle)
            assertTrue(flight.wheelstop);
            // wheelStopPointZ is in metres; × 3.28084 converts it to feet to compare with the 7500
            // ft half-length.
            assertEquals(0, flight.landingAnalysis.wheelStopPointZ * 3.28084f, 7500);
            // the flight ended there, and its replay is saved before the next flight starts
            for (int i = 0; i < 100 && Settings2.getInstance().replaysRecent.size() <= run; i++) Thread.sleep(50);
            if (run == 0) {
                // the radio calls the full approach out in the order of the flight
                List<AUDIO_CLIP> inOrder = Arrays.asList(AUDIO_CLIP.AUDIOCLIP_ON_THE_HAC,
                        AUDIO_CLIP.AUDIOCLIP_ATLANTIS_HOUSTON_ON_AT_180, AUDIO_CLIP.AUDIOCLIP_14000,
                        AUDIO_CLIP.AUDIOCLIP_1000, AUDIO_CLIP.AUDIOCLIP_GEAR_DOWN, AUDIO_CLIP.AUDIOCLIP_400,
                        AUDIO_CLIP.AUDIOCLIP_TOUCH, AUDIO_CLIP.AUDIOCLIP_STAND_BY_ON_THE_CHUTE,
                        AUDIO_CLIP.AUDIOCLIP_THERE_IS_THE_CHUTE,
                        AUDIO_CLIP.AUDIOCLIP_WHEEL_STOP_HOUSTON, AUDIO_CLIP.AUDIOCLIP_WELCOME_BACK_ECT);
                // Only the listed clips are compared, so other radio calls may fall between them.
                // The listed ones must each appear once and in this order.
                assertEquals(inOrder, heard.stream().filter(inOrder::contains).collect(Collectors.toList()));
                ReplayManager.saveReplay(replay);
                // the recording ends at the wheel stop
                calledOut = new ArrayList<>(heard.subList(0, heard.indexOf(AUDIO_CLIP.AUDIOCLIP_WHEEL_STOP_HOUSTON)));
            } else {
                // a new flight calls out again, and welcomes the orbiter back at its site
                assertEquals(AUDIO_CLIP.AUDIOCLIP_WELCOME_BACK_EDWARDS, heard.get(heard.size() - 1));
            }
            // Closes this flight before the next run opens the menu again.
            activity.finish();
        }

        // the full approach's replay, chosen in the menu's file chooser, calls it out again
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.onFileSelected(replay);
        start(shadowOf(menu).getNextStartedActivity());
        FsimRenderer.audioPlayer.startOffline();
        heard.clear();
        // Playback stops animating at its last step, which ends the loop before the 24000-frame
        // limit.
        for (int i = 0; i < 400 && FsimRenderer.isAnimating(); i++) listen(60, heard);
        // Unlike run 0's check, this comparison is exact, so every clip and its order must repeat.
        assertEquals(calledOut, heard);
    }

    @Test
    public void aCrashIsScoredAndCounted() {
        startQuickFlight();
        // Counted from the snapshot, so it is the number of outcomes before this flight ends.
        int flights = UserDataStore.countAllOutcomes(statsBefore);
        // 30 m up, 3000 m short of z = 0, sinking at 40 m/s while moving at 100 m/s: a hard impact
        // within the 600 frames allowed.
        VecMath.set(flight.worldPosition, 0, 30, -3000);
        VecMath.set(flight.worldVelocity, 0, -40, 100);
        for (int i = 0; i < 20 && !flight.crash; i++) StartProgram.frames(renderer, null, 30);
        assertEquals(Def.LANDING_TYPE.CRASH, flight.landingAnalysis.score.landingType);
        // the flight ends where it crashed, on the ground
        assertEquals(0, distanceFlown(() -> StartProgram.frames(renderer, null, 60)), 0);
        assertTrue("wreck at " + flight.worldPosition.y + " m", flight.worldPosition.y < 10);
        HashMap<String, Object> stats = UserDataStore.loadStats(Settings2.getInstance().getUserId());
        assertEquals(flights + 1, UserDataStore.countAllOutcomes(stats));
    }

    @Test
    public void thePauseButtonPausesAndThePauseMenuResumesAndLeaves() {
        startQuickFlight();
        View menu = activity.findViewById(R.id.pauseMenu);
        assertEquals(View.GONE, menu.getVisibility());
        // The tap lands in the expanded top-right rectangle, which the test treats as the pause
        // button.
        RectF pause = SimSettings.getInstance().getTopRightRectAExpanded();
        StartProgram.tap(view, pause);
        StartProgram.idle();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertFalse(FsimRenderer.isAnimating());
        // While paused, frames leave the position exactly unchanged.
        assertEquals(0, distanceFlown(() -> StartProgram.frames(renderer, null, 30)), 0);

        activity.findViewById(R.id.btnPauseResume).performClick();
        StartProgram.idle();
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(distanceFlown(() -> StartProgram.frames(renderer, null, 30)) > 10);

        view.showPauseMenu();
        StartProgram.idle();
        View record = activity.findViewById(R.id.btnPauseRecord);
        assertEquals(View.VISIBLE, record.getVisibility());
        // With recording off, refreshing the menu has to hide the record button. The setting is
        // restored at once for later tests, and the button stays hidden until the next refresh.
        Settings2.getInstance().recordingEnabled = false;
        activity.refreshPauseMenu(true);
        Settings2.getInstance().recordingEnabled = true;
        assertEquals(View.GONE, record.getVisibility());
        activity.findViewById(R.id.btnPauseQuit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void draggingTheSpeedbrakePanelOpensTheSpeedbrake() {
        startQuickFlight();
        SimSettings sim = SimSettings.getInstance();
        // The speed assist is switched off here, so in this test only the panel drag sets
        // speedbrakeControl.
        sim.setSpeedAssist(false);
        Settings2.getInstance().control = Def.Control.ACCELEROMETER;
        flight.speedbrakeControl = 0;
        StartProgram.frames(renderer, null, 30);
        assertEquals(0, flight.speedbrakeActual, 0.01);
        // the handle is dragged down the whole panel
        RectF handle = sim.getMainPanelRectExpanded();
        // A full panel height below the handle's centre reaches the end of the panel's travel,
        // where the control reads 1.
        float bottom = handle.centerY() + sim.mainPanelRect.height();
        touch(MotionEvent.ACTION_DOWN, handle.centerX(), handle.centerY());
        touch(MotionEvent.ACTION_MOVE, handle.centerX(), bottom);
        touch(MotionEvent.ACTION_UP, handle.centerX(), bottom);
        assertEquals(1, flight.speedbrakeControl, 0.01);
        // speedbrakeActual follows the control over time, so it is checked after 60 frames rather
        // than at once.
        StartProgram.frames(renderer, null, 60);
        assertTrue("speedbrake " + flight.speedbrakeActual, flight.speedbrakeActual > 0.1);
    }

    @Test
    public void tiltingTheDeviceRollsTheOrbiter() {
        // Set before the flight starts, so the activity starts in accelerometer control.
        Settings2.getInstance().control = Def.Control.ACCELEROMETER;
        startQuickFlight();
        SimSettings sim = SimSettings.getInstance();
        sim.setRollAssist(false);
        sim.setSpeedAssist(false);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added after start, so the pause and resume cycle lets the activity
        // register for it. The pause menu's resume button then lets frames advance the flight.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller.pause().resume();
        activity.findViewById(R.id.btnPauseResume).performClick();
        StartProgram.idle();
        tilt(sensors, 7, 0);
        StartProgram.frames(renderer, null, 30);
        // With no bank, both elevons match. Their sum is kept as the pitch reference, while their
        // difference measures roll.
        assertEquals(flight.leftElevon, flight.rightElevon, 0.01);
        float level = flight.leftElevon + flight.rightElevon;
        tilt(sensors, 7, 3);
        StartProgram.frames(renderer, null, 30);
        assertTrue("elevons " + flight.leftElevon + " " + flight.rightElevon,
                Math.abs(flight.leftElevon - flight.rightElevon) > 0.1);
        // tipping it pitches, in every D-pad control mode
        tilt(sensors, 4, 0);
        StartProgram.frames(renderer, null, 30);
        assertTrue("elevons " + level + " " + flight.leftElevon + " " + flight.rightElevon,
                Math.abs(flight.leftElevon + flight.rightElevon - level) > 0.1);
    }

    @Test
    public void eachAnalogModeRollsAndPitchesWithThePadsItsLabelsName() {
        Settings2 settings = Settings2.getInstance();
        settings.control = Def.Control.DPAD;
        startQuickFlight();
        // Drags go 20% of the base pad's width from the pad's centre.
        float reach = SimSettings.getInstance().ctrl1Base.width() * 0.2f;
        for (int mode = 1; mode <= 4; mode++) {
            settings.controlMode = mode;
            // Clears the axes left by the previous mode's drags, so each mode starts from neutral.
            Arrays.fill(SimSettings.getInstance().controlAxes, 0.0f);
            StartProgram.frames(renderer, null, 30);
            // DPadView: roll on the right pad in modes 1 and 2, pitch on the right pad in 2 and 4
            float roll = flight.leftElevon - flight.rightElevon;
            // For example, mode 3 rolls on the left pad (3 <= 2 is false) and pitches on the left
            // pad too (3 % 2 is 1).
            dragPad(mode <= 2, reach, 0);
            StartProgram.frames(renderer, null, 30);
            assertTrue("mode " + mode + " rolls", Math.abs(flight.leftElevon - flight.rightElevon - roll) > 0.1);
            float pitch = flight.leftElevon + flight.rightElevon;
            // A negative dy drags the pad upward.
            dragPad(mode % 2 == 0, 0, -reach);
            StartProgram.frames(renderer, null, 30);
            assertTrue("mode " + mode + " pitches", Math.abs(flight.leftElevon + flight.rightElevon - pitch) > 0.1);
        }
    }

    /** Drags the left or the right analog pad by (dx, dy) px. */
    private void dragPad(boolean right, float dx, float dy) {
        SimSettings sim = SimSettings.getInstance();
        // The right pad is taken as the expanded B rectangle and the left pad as the left slider
        // rectangle.
        RectF pad = right ? sim.getAircraftRectBExpanded() : sim.getSliderLeftRect();
        touch(MotionEvent.ACTION_DOWN, pad.centerX(), pad.centerY());
        touch(MotionEvent.ACTION_MOVE, pad.centerX() + dx, pad.centerY() + dy);
        touch(MotionEvent.ACTION_UP, pad.centerX() + dx, pad.centerY() + dy);
    }

    /** The device tipped by the first acceleration (m/s²) and banked by the second. */
    private static void tilt(SensorManager sensors, float along, float across) {
        // The sensor event carries {along, across, 7}, with 7 as the third axis every time.
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {along, across, 7}).build());
    }

    /** Puts the quick flight over the runway, a few metres up, gear down. */
    private void overTheRunway() {
        // 6 m up and 1800 m before z = 0, sinking at 1 m/s and moving at 100 m/s. The attitude is
        // −0.1 rad about X with no rotation rate.
        VecMath.set(flight.worldPosition, 0, 6, -1800);
        VecMath.set(flight.worldVelocity, 0, -1, 100);
        VecMath.fromAxisAngle(flight.orientation, -0.1f, VecMath.UNIT_X);
        VecMath.set(flight.angularVelocity, 0, 0, 0);
        // All three gear fields are set, so the orbiter touches down on its wheels with no deploy
        // delay.
        flight.gearState = Def.GearState.GEAR_DOWN;
        flight.gearDeployed = true;
        flight.gearFactor = 1;
    }

    /**
     * Waits for the flight's replay: a worker thread saves it and, as the best flight so far,
     * last copies it to the best folder.
     */
    private static void awaitTheSavedReplay() throws InterruptedException {
        // Polls for up to 100 × 50 ms = 5 s. It returns quietly on a timeout and leaves the
        // failure to the assertions that follow.
        for (int i = 0; i < 100 && new File(Def.bestDir).listFiles().length == 0; i++) Thread.sleep(50);
    }

    /** The position of the last step in the replay file that the flight saved. */
    private vector lastStepOfTheSavedReplay() throws Exception {
        awaitTheSavedReplay();
        // Takes the first file in the previous folder, which clearReplays leaves holding only this
        // flight's replay. Loading replaces flight.replay, so callers must copy anything they need
        // from the flown recording before this call.
        assertTrue(ReplayManager.loadReplay(new File(Def.previousDir).listFiles()[0].getPath()));
        return new vector(flight.replay.replay[flight.replay.replayIndex].position);
    }

    @Test
    public void touchdownIsScoredCountedAndItsReplaySaved() throws Exception {
        startQuickFlight();
        int landings = UserDataStore.countAllOutcomes(statsBefore);
        overTheRunway();
        // This allows at most 400 × 30 = 12000 frames to roll to a stop.
        for (int i = 0; i < 400 && !flight.wheelstop; i++) StartProgram.frames(renderer, null, 30);
        Score score = flight.landingAnalysis.score;
        assertNotNull(score);

        HashMap<String, Object> stats = UserDataStore.loadStats(Settings2.getInstance().getUserId());
        assertEquals(landings + 1, UserDataStore.countAllOutcomes(stats));
        // saved once the orbiter stopped, and also copied to the best folder
        awaitTheSavedReplay();
        assertEquals(1, Settings2.getInstance().replaysRecent.size());
        assertEquals(1, new File(Def.previousDir).listFiles().length);
        assertEquals(1, new File(Def.bestDir).listFiles().length);

        view.showPauseMenu();
        StartProgram.idle();
        assertEquals(score.shortText, ((TextView) activity.findViewById(R.id.tvPauseScore)).getText().toString());

        // the recording that "Watch replay" plays holds every step up to the stop, and so does the file
        int last = flight.replay.roundRobin - 1;
        for (int i = 0; i <= last; i++) assertTrue("step " + i, VecMath.length(flight.replay.replay[i].position) > 0);
        vector end = new vector(flight.replay.replay[last].position);
        // The last recorded step is exactly where the orbiter stopped.
        assertEquals(0, VecMath.length(VecMath.subtract(end, flight.worldPosition, new vector())), 0);
        // Runs after end was copied, since loading the file overwrites flight.replay.
        assertEquals(0, VecMath.length(VecMath.subtract(lastStepOfTheSavedReplay(), end, new vector())), 0);
    }

    @Test
    public void aLandingQuitAfterItsScoreShowsIsSaved() throws Exception {
        startQuickFlight();
        overTheRunway();
        // Waits at most 100 × 30 = 3000 frames for the landing to be scored. The 120 frames that
        // follow leave it still rolling.
        for (int i = 0; i < 100 && flight.landingAnalysis.score == null; i++) StartProgram.frames(renderer, null, 30);
        StartProgram.frames(renderer, null, 120);
        assertFalse(flight.wheelstop);
        view.showPauseMenu();
        StartProgram.idle();
        vector end = new vector(flight.worldPosition);
        activity.findViewById(R.id.btnPauseQuit).performClick();
        // Quitting from the pause menu saves a replay that ends exactly where the orbiter was when
        // it quit.
        assertEquals(0, VecMath.length(VecMath.subtract(lastStepOfTheSavedReplay(), end, new vector())), 0);
        assertEquals(1, Settings2.getInstance().replaysRecent.size());
    }

    @Test
    public void aChosenReplayPlaysBack() throws Exception {
        startQuickFlight();
        StartProgram.frames(renderer, null, 180);
        String path = Def.previousDir + "/flown.fsr";
        ReplayManager.saveReplay(path);
        // Copied before finish, since the next flight reuses the same FlightState.
        vector end = new vector(flight.replay.replay[flight.replay.roundRobin - 1].position);
        activity.finish();

        // chosen in the menu's file chooser
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.onFileSelected(path);
        start(shadowOf(menu).getNextStartedActivity());
        assertTrue(GLESActivity.replayStarted);
        assertTrue(SimSettings.getInstance().isAltModeOn());
        float fromEnd = VecMath.length(VecMath.subtract(flight.worldPosition, end, new vector()));
        // Playback begins at the recording's start, more than 100 m from its end.
        assertTrue("starts at the beginning: " + fromEnd, fromEnd > 100);
        // 400 frames is more than the 180 that were recorded, so playback reaches the end.
        StartProgram.frames(renderer, null, 400);
        // played to the last recorded step, where it pauses with the pause menu, which leaves
        assertFalse(FsimRenderer.isAnimating());
        assertEquals(0, VecMath.length(VecMath.subtract(flight.worldPosition, end, new vector())), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pauseMenu).getVisibility());
        activity.findViewById(R.id.btnPauseQuit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReplayThatCannotBeLoadedIsReportedAndClosed() {
        // The same extras the replay launch uses, pointing at a file that clearReplays ensures is
        // absent.
        start(new Intent()
                .putExtra("net.dorlevia.fsim.startWithReplay", true)
                .putExtra("net.dorlevia.fsim.replayFile", Def.previousDir + "/missing.fsr"));
        assertEquals(activity.getString(R.string.replay_could_not_load), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
