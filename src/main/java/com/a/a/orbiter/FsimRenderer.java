package com.a.a.orbiter;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.util.Log;

import com.a.a.math.ArcTable;
import com.a.a.math.MeshTables;
import com.a.a.math.QuadGeometry;
import com.lannonia.gl.GlTypes;
import com.lannonia.gl.PointSprite;
import com.lannonia.gl.RenderState;
import com.zentavel.ApproachProfile;
import com.zentavel.EngineParams;
import com.zentavel.TaemState;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.R;
import net.dorlevia.fsim.GLESActivity;
import net.dorlevia.fsim.Score;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.audio.Audio3;
import net.dorlevia.fsim.audio.Audio3.AUDIO_CLIP;
import net.dorlevia.fsim.audio.Audio3.AUDIO_MODE;
import net.dorlevia.fsim.audio.SoundPlayer;
import net.dorlevia.fsim.simulation.FsimSurfaceView;
import net.dorlevia.fsim.simulation.ReplayManager;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.simulation.TextureLoader;
import net.dorlevia.fsim.simulation.VertexArrays;
import net.dorlevia.fsim.types.flight.FlightDynamics;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.flight.NoiseGenerator;
import net.dorlevia.fsim.types.flight.chuteData;
import net.dorlevia.fsim.types.vecmath.Matrix4;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.quat;
import net.dorlevia.fsim.types.vecmath.vector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The flight screen's renderer and main loop. Built by FsimSurfaceView; each frame it steps the
 * flight, runs the camera director, plays replays and the sound, then draws the scene. Most state
 * is static because the scene classes read it as FsimRenderer.xxx.
 */
public final class FsimRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "FsimRenderer";

    // Objects
    public static GLESActivity activity;
    public static FsimSurfaceView surfaceView;
    public static Settings2 settings;
    public static SimSettings simulation;
    public static FlightState aircraft;
    public static Audio3 audioPlayer;
    public static SoundPlayer soundBank;
    public static ApproachProfile approachProfile = new ApproachProfile();
    public static TransformNode orbiterModel;
    public static ScreenRecorder screenRecorder;

    // Render states
    public static RenderState chuteShadowState = state("chuteShadow");
    public static RenderState cloudLayerState = state("cloudLayer");
    public static RenderState cloudLayerTransparentState = state("cloudLayerTransparent");
    public static RenderState cloudShadowState = state("cloudShadow");
    public static RenderState skyState = state("sky");
    public static RenderState cumulusState = state("cumulus");
    public static RenderState diffuseShadowState = state("diffuseShadow");
    public static RenderState dynamicShadowState = state("dynamicShadow");
    public static RenderState fogCylinderState = state("fogCylinder");
    public static RenderState groundVertexBuf = state("groundVertexBuf");
    public static RenderState airfieldState = state("airfield");
    public static RenderState glideslopeState = state("glideslope");
    public static RenderState hudState = state("hud");
    public static RenderState orbiterShadowState = state("orbiterShadow");
    public static RenderState lightsState = state("lights");
    public static RenderState nightLightsState = state("nightLights");
    public static RenderState orbiterState = state("orbiter");
    public static RenderState horizonGlowState = state("horizonGlow");
    public static RenderState panelState = state("panel");
    public static RenderState papiState = state("papi");
    public static RenderState pilotShadowPath = state("pilotShadow");
    public static RenderState scoreQuad = state("scoreQuad");
    public static RenderState shadowQuadPath = state("shadowQuad");
    public static RenderState sunMoonState = state("sunMoon");
    public static RenderState smokePath = state("smoke");
    public static RenderState starState = state("star");
    public static RenderState starsPath = state("stars");
    public static RenderState stripeState;
    public static RenderState textInsertState;
    public static RenderState textureFramebufferState;
    public static RenderState vignetteState = state("vignette");
    public static RenderState vortexState = state("vortex");
    public static RenderState watermarkState;

    // Buffers, GL object names, counts
    public static int glideslopeBufferId;
    public static int cockpitIndexCount;
    public static ByteBuffer groundShadowVertices;
    public static int[] depthRenderbufferIds = new int[1];
    public static int[] framebufferIds = new int[1];
    public static int[] insertFramebufferIds = new int[1];
    public static ByteBuffer insertQuadVertices;
    public static float[] chuteVertexData;
    public static int particleCount;
    public static ByteBuffer floodlightVertices;
    public static int[] quadVertexBufferIds = new int[1];
    public static ByteBuffer scorePixels;
    public static ByteBuffer smokeSprites;
    public static ByteBuffer wheelShadowVertices;
    public static int[] stencilRenderbufferIds = new int[1];
    public static ByteBuffer stripeVertices;
    public static ByteBuffer textInsertVertices;
    public static ByteBuffer textQuadVertices;
    public static ByteBuffer watermarkVertices;

    // Texture names
    public static int airfieldDetailTexture;
    public static int airfieldTexture;
    public static int cloudsAboveTexture;
    public static int cloudsBelowTexture;
    public static int groundLayerTexture0;
    public static int groundLayerTexture1;
    public static int groundLayerTexture2;
    public static int groundLayerTexture3;
    public static int groundLayerTexture4;
    public static int groundTexture0;
    public static int groundTexture1;
    public static int groundTexture2;
    public static int groundTexture3;
    public static int groundTexture4;
    public static int iconTexture;
    public static int insertBackgroundTexture;
    public static int insertTexture;
    public static int recordTexture;
    public static int scoreTexture;
    public static int textTexture;
    public static int watermarkTexture;

    // Frame-loop values
    public static float windDirX;
    public static float cameraPitchDeg;
    public static float cameraHeadingDeg;
    public static float ceilingScaled;
    public static int cameraMode;
    public static vector cameraPos = new vector();
    public static float sunDirZ;
    public static float cameraDistance = 100.0f;
    public static float windDirZ;
    public static float viewRollRad;
    public static float flapsPos;
    public static float cloudBaseScaled;
    public static volatile int frameIndex;
    public static float focalLength = 1.0f;
    public static float gearAngle;
    public static float cameraHeightScaled;
    public static boolean isCockpitCam;
    public static int viewportWidth = 1;
    public static int viewportHeight = 1;
    public static float hazeHeightScaled;
    public static volatile int scoreTextureState;
    public static float sunDirX;
    public static float sunCotElevation;
    public static boolean paused;
    public static float windDriftTime;
    public static Matrix4 orbiterRotation = new Matrix4();
    public static Matrix4 chuteRotation = new Matrix4();
    public static Matrix4 pilotChuteRotation = new Matrix4();
    public static boolean running;
    public static float scoreUploadTime;

    // UI / touch flags, set from the UI thread
    public static volatile boolean audioMuted;
    public static volatile boolean cameraLocked;
    public static volatile double cameraButtonsHideTime;
    public static volatile boolean debugView;
    public static volatile boolean dirtyM;
    public static volatile boolean dirtyN;
    public static volatile boolean dirtyO;
    public static volatile boolean drawAirports;
    public static volatile boolean drawFog;
    public static volatile boolean drawHud;
    public static volatile boolean drawLabels;
    public static volatile boolean drawMoon;
    public static volatile boolean drawReflections;
    public static volatile boolean drawRunway;
    public static volatile boolean drawSmoke;
    public static volatile boolean drawStars;
    public static volatile boolean drawSun;
    public static volatile boolean drawTerrain;
    public static volatile boolean drawTraffic;

    // Recording
    public static volatile boolean recordingOffscreen;
    public static int recordTexHeight;
    public static int recordTexWidth;

    /** Intent extras of a replay start (MenuActivity, FsimActivity). */
    public static final String EXTRA_START_WITH_REPLAY = "net.dorlevia.fsim.startWithReplay";
    public static final String EXTRA_REPLAY_FILE = "net.dorlevia.fsim.replayFile";

    /** One simulation tick is 1/60 s (FlightDynamics.updateControls and stepSimulation). */
    private static final float TICK = 1.0f / 60.0f;
    private static final int MAX_TICKS_PER_FRAME = 10;
    private static final float FEET_PER_METRE = 3.28084f;
    private static final float METRES_PER_SECOND_PER_KNOT = 0.51444f;

    private static volatile boolean animating;
    private static volatile boolean buttonsEnabled = true;
    private static final RenderState current = new RenderState();

    // Draw pass: the scene objects with per-frame state.
    private static ShadowRenderer shadowRenderer;
    private static VortexRenderer vortexRenderer;
    private static Glideslope glideslope;
    /** The aircraft's attitude as the cockpit camera sees the world (as in TerrainRenderer). */
    private static final Matrix4 cockpitView = new Matrix4();
    /**
     * Where views 3 to 6 stand, in runway coordinates (m; the orbiter lands towards +z, and the
     * camera director's runway begins 6500 ft before its middle): beside the landing threshold, at
     * the opposite threshold, beside the runway's middle and at the tower.
     */
    private static final float[][] FIXED_CAMERAS = {
            {60.0f, 2.0f, -1981.2f}, {60.0f, 2.0f, 1981.2f}, {60.0f, 2.0f, 0.0f}, {-400.0f, 20.0f, 0.0f}};
    private static final vector lookAt = new vector();
    /** Indices of the orbiter mesh: its last node ends at byte 41808 + 2 * 228. */
    private static final int ORBITER_INDEX_COUNT = 21132;

    private final vector ambientWind = new vector();
    private final vector gustWind = new vector();
    private final quat pitchQuat = new quat();
    private boolean flightStarted;
    private CameraDirector cameraDirector;
    private long lastFrameMillis;
    private float pendingTicks;
    private Score scoredLanding;
    /** Set once the ended flight has been handed to the activity (score and replay saved). */
    private boolean flightEnded;
    private float lastBank;
    private float pathIntegral;
    private float lastNose;
    private float hacEntryAngle;

    public FsimRenderer(FsimSurfaceView view) {
        surfaceView = view;
        activity = (GLESActivity) view.getContext();
        settings = Settings2.getInstance();
        simulation = SimSettings.getInstance();
        aircraft = simulation.flightData;
    }

    private static RenderState state(String name) {
        RenderState s = new RenderState();
        s.name = name;
        return s;
    }

    // ---------------------------------------------------------------- GL state

    /** Makes s the current GL state (only what differs from the last state is set). */
    public static void applyState(RenderState s) {
        GlTypes.applyDelta(current, s);
        RenderState.copy(s, current);
    }

    /** Same as applyState: sets s and remembers it as the current state. */
    public static void copyTo(RenderState s) {
        applyState(s);
    }

    // ---------------------------------------------------------------- animation control

    /** True while the simulation runs. */
    public static boolean isAnimating() {
        return animating;
    }

    /** Whether the on-screen camera buttons are shown. */
    public static boolean isEnabled() {
        return buttonsEnabled;
    }

    public static void setEnabled(boolean enabled) {
        buttonsEnabled = enabled;
    }

    /** Pauses the flight (or the replay) and its sound. */
    public static void stopAnimation() {
        if (!animating) return;
        animating = false;
        if (settings.audio3D) {
            audioPlayer.pause();
        } else {
            soundBank.pause();
        }
    }

    public void startAnimation() {
        if (animating) return;
        resetClock();
        animating = true;
        if (settings.audio3D) {
            audioPlayer.resume();
        } else {
            soundBank.resume();
        }
    }

    public void resumeAnimation() {
        startAnimation();
    }

    /** Forgets the time since the last frame, so the flight does not catch up on it. */
    public void resetClock() {
        lastFrameMillis = 0;
        pendingTicks = 0;
    }

    public void logMemoryUsage() {
        Runtime rt = Runtime.getRuntime();
        Log.i(TAG, "memory used " + (rt.totalMemory() - rt.freeMemory()) / 1024 + " kB of " + rt.maxMemory() / 1024 + " kB");
    }

    // ---------------------------------------------------------------- GLSurfaceView.Renderer

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        initScene(gl);
        if (!flightStarted) {
            flightStarted = true;
            startFlight();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        resizeScene(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // nothing flies until startFlight has set the flight up (a replay may fail to load)
        if (cameraDirector != null) {
            int ticks = ticksForFrame();
            if (animating) {
                if (settings.audio3D && !simulation.isAltModeOn()) {
                    // the call-outs that waited for the radio go before this frame's new ones
                    audioPlayer.playNextQueued();
                }
                for (int i = 0; i < ticks && animating; i++) {
                    if (simulation.isAltModeOn()) {
                        stepReplay();
                    } else if (!aircraft.frozen) {
                        stepFlight();
                    } else {
                        // a flight that has ended (frozen) stays where it ended while its time
                        // goes on, which the score banner fades by
                        aircraft.replayTime += TICK;
                    }
                }
            }
            cameraDirector.update();
            if (settings.audio3D) {
                audioPlayer.updateAudio(cameraPos, simulation.getCameraView(), simulation.isAltModeOn());
            }
            checkLanding();
            if (buttonsEnabled && Def.currentTimeSeconds() > cameraButtonsHideTime) {
                buttonsEnabled = false;
            }
        }
        drawScene(gl);
    }

    // ---------------------------------------------------------------- the flight

    /**
     * Sets the flight up once per renderer: a replay named by the intent, a new flight when one
     * was asked for (SimSettings.active), or else the flight that is already in memory.
     */
    private void startFlight() {
        Intent intent = activity.getIntent();
        if (intent != null && intent.getBooleanExtra(EXTRA_START_WITH_REPLAY, false)) {
            if (!GLESActivity.replayStarted) {
                initFlight();
                boolean loaded;
                try {
                    loaded = ReplayManager.loadReplay(intent.getStringExtra(EXTRA_REPLAY_FILE));
                } catch (IOException e) {
                    e.printStackTrace();
                    loaded = false;
                }
                if (!loaded) {
                    activity.runOnUiThread(new ReplayLoadFailure(this));
                    return;
                }
                simulation.active = false;
                simulation.setAltMode(true);
                frameIndex = 0;
                FlightDynamics.seekReplayFrame(aircraft, 0);
            }
        } else if (simulation.active || aircraft.guide == null) {
            simulation.active = false;
            GLESActivity.replayStarted = false;
            simulation.setAltMode(false);
            initFlight();
            placeOrbiter();
        }
        cameraDirector = new CameraDirector();
        cameraDirector.reset();
        cameraButtonsHideTime = Def.currentTimeSeconds() + 9.0;
        buttonsEnabled = true;
        startAnimation();
    }

    /** A fresh flight model with its guidance (TaemState from the first phase of the approach). */
    private void initFlight() {
        FlightDynamics.initFlightModel(aircraft, 0.0f);
        simulation.resetControls();
        Arrays.fill(simulation.controlAxes, 0.0f);
        aircraft.guide = new TaemState();
        TaemState.reset(aircraft.guide, approachProfile);
        if (settings.approach == Def.Approach.FINAL) {
            aircraft.guide.taemPhase = 8;
        }
        scoredLanding = null;
        flightEnded = false;
        // the camera director places the first fly-by point on this mark
        aircraft.flybyCamPosition.y = -1000.0f;
        pathIntegral = 0.0f;
        frameIndex = 0;
    }

    /**
     * Puts the orbiter on the scenario's start, in runway coordinates (feet here): for a final
     * approach on the extended centre line 42532 ft out; otherwise at orbiterPositionRad on the
     * 46194 ft ring round the approach map's centre (31899 ft out), heading for the point where
     * its tangent meets the HAC. It starts on the approach profile's altitude and slope for the
     * distance left to the aim point (6500 ft out), at 290 kt equivalent airspeed.
     */
    private void placeOrbiter() {
        float x, z, dirX, dirZ, distance;
        EngineParams hac = settings.hacOrbit;
        if (settings.approach == Def.Approach.FINAL) {
            hacEntryAngle = 0.0f;
            x = 0.0f;
            z = -42532.0f;
            dirX = 0.0f;
            dirZ = 1.0f;
            distance = 42532.0f - 6500.0f;
        } else {
            float angle = settings.orbiterPositionRad - simulation.getSelectedRunway().headingDeg * 0.017453292f;
            x = -46194.227f * (float) Math.sin(angle);
            z = -46194.227f * (float) Math.cos(angle) - 31899.0f;
            // the search works on the positive side, so a HAC on the negative side is mirrored
            EngineParams positiveSide = new EngineParams();
            EngineParams.configure(positiveSide, Math.abs(hac.speed), hac.rate, true);
            hacEntryAngle = TaemState.findSpiralAngle(positiveSide, (x - hac.speed) * Math.signum(hac.speed), z + hac.rate);
            float[] entry = new float[3];
            TaemState.spiralPoint(hac, hacEntryAngle, entry);
            float dx = hac.speed + entry[0] - x;
            float dz = entry[1] - hac.rate - z;
            float len = (float) Math.sqrt(dx * dx + dz * dz);
            dirX = dx / len;
            dirZ = dz / len;
            distance = len + TaemState.turnDistance(hac, hacEntryAngle) + hac.rate - 6500.0f;
        }
        float altitude = TaemState.profileAltitude(approachProfile, distance);
        float gamma = (float) Math.atan(TaemState.nzCommandFor(approachProfile, distance));
        VecMath.set(aircraft.worldPosition, x / FEET_PER_METRE, altitude / FEET_PER_METRE, z / FEET_PER_METRE);
        FlightDynamics.updateAtmosphere(aircraft);
        float speed = 290.0f * METRES_PER_SECOND_PER_KNOT
                * (float) Math.sqrt(aircraft.seaLevelAirDensity / aircraft.airDensity);
        float horizontal = speed * (float) Math.cos(gamma);
        VecMath.set(aircraft.worldVelocity, dirX * horizontal, -speed * (float) Math.sin(gamma), dirZ * horizontal);
        // Body +z is forward: pitch the nose down onto the path, then turn it to the heading.
        VecMath.fromAxisAngle(pitchQuat, gamma, VecMath.UNIT_X);
        VecMath.fromAxisAngle(aircraft.orientation, (float) Math.atan2(dirX, dirZ), VecMath.UNIT_Y);
        VecMath.multiply(aircraft.orientation, pitchQuat, aircraft.orientation);
    }

    /** The number of 1/60 s ticks this frame stands for: real time, or one video frame when recording. */
    private int ticksForFrame() {
        long now = SystemClock.uptimeMillis();
        if (recordingOffscreen) {
            lastFrameMillis = now;
            return Math.max(1, 60 / settings.getVideoPresetConfig().frameRate);
        }
        if (lastFrameMillis != 0) {
            pendingTicks += (now - lastFrameMillis) * 0.06f;
        }
        lastFrameMillis = now;
        int ticks = (int) pendingTicks;
        pendingTicks -= ticks;
        return Math.min(ticks, MAX_TICKS_PER_FRAME);
    }

    /** One tick of the live flight: controls, physics, guidance. */
    private void stepFlight() {
        // The pads' axes as each control mode labels them (DPadView): roll is the right pad's
        // horizontal axis in modes 1 and 2 and the left pad's in 3 and 4, pitch the left pad's
        // vertical axis in modes 1 and 3 and the right pad's in 2 and 4; rudder and speedbrake
        // are the other two. Each channel's getter passes it only where it is roll or pitch, or
        // its assist is off.
        boolean rollOnRight = settings.controlMode <= 2;
        boolean pitchOnLeft = settings.controlMode % 2 == 1;
        float roll = rollOnRight ? simulation.getThrottleInput() : simulation.getElevatorInput();
        float pitch = pitchOnLeft ? simulation.getAileronInput() : simulation.getRudderInput();
        if (settings.control == Def.Control.ACCELEROMETER) {
            roll = GLESActivity.tiltRoll;
            pitch = GLESActivity.tiltPitch;
        } else {
            aircraft.rudderControl = rollOnRight ? simulation.getElevatorInput() : simulation.getThrottleInput();
            aircraft.speedbrakeControl = ((pitchOnLeft ? simulation.getRudderInput() : simulation.getAileronInput()) + 1.0f) * 0.5f;
        }
        if (simulation.replayActive) {
            // the autoland demo flies itself
            roll = autoRoll();
            pitch = autoPitch();
        }
        if (simulation.isSpeedAssistOn()) {
            // the speedbrake holds 300 kt down to 3000 ft, stays set for the landing and opens
            // fully on the runway
            if (aircraft.wow) {
                aircraft.speedbrakeControl = 1.0f;
            } else if (aircraft.altFt > 3000.0f) {
                aircraft.speedbrakeControl = Math.max(0.0f, Math.min(1.0f, (aircraft.easKts - 300.0f) * 0.05f + 0.5f));
            }
        }
        if (simulation.isRollAssistOn()) {
            // with this assist the gear and chute buttons are hidden (FsimSurfaceView)
            autoGearAndChute();
        }
        FlightDynamics.updateControls(aircraft, TICK, roll, pitch);
        updateWind();
        if (aircraft.wow && !aircraft.wheelstop && Math.hypot(aircraft.worldVelocity.x, aircraft.worldVelocity.z) < 0.5) {
            // the orbiter has rolled to a stop: the flight ends with this tick, which records it
            aircraft.wheelstop = true;
            aircraft.frozen = true;
            aircraft.landingAnalysis.wheelStopPointZ = aircraft.worldPosition.z;
        }
        FlightDynamics.stepSimulation(aircraft, ambientWind, gustWind);
        TaemState guide = aircraft.guide;
        VecMath.scale(aircraft.worldPosition, FEET_PER_METRE, guide.position);
        TaemState.update(aircraft.worldVelocity, guide, approachProfile, settings.hacOrbit, hacEntryAngle, true);
        radioCallouts();
    }

    /**
     * Roll input that flies the guidance's bank command (degrees, left positive): proportional to
     * the bank error, damped by the bank rate. On the HAC the command only corrects the track, so
     * the bank that turns on the HAC's radius is added, fading out over its last 15 degrees.
     */
    private float autoRoll() {
        float bank = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, bodyRightY()))));
        float rate = (bank - lastBank) / TICK;
        lastBank = bank;
        TaemState guide = aircraft.guide;
        float command = guide.bankCmd;
        if (guide.taemPhase >= 2 && guide.taemPhase <= 7) {
            EngineParams hac = settings.hacOrbit;
            float radius = (float) Math.hypot(guide.position.x - hac.speed, guide.position.z + hac.rate) - guide.radiusError;
            vector v = aircraft.worldVelocity;
            float turn = (float) Math.toDegrees(Math.atan((v.x * v.x + v.z * v.z) * FEET_PER_METRE / (9.81f * radius)));
            command += Math.signum(hac.speed) * turn * Math.min(1.0f, guide.hacTurnAngle / 15.0f);
        } else if (guide.taemPhase >= 8) {
            // on the final the command swings about the centre line: the drift across it damps it
            command -= 0.9f * aircraft.worldVelocity.x;
        }
        return Math.max(-1.0f, Math.min(1.0f, (bank - command) * 0.03f + rate * 0.02f));
    }

    /**
     * Pitch input (nose up positive) that holds the guidance's flight path, flares below 60 ft
     * and lowers the nose gently once the main wheels are down.
     */
    private float autoPitch() {
        vector v = aircraft.worldVelocity;
        float horizontal = Math.max(1.0f, (float) Math.sqrt(v.x * v.x + v.z * v.z));
        // the nose's rate of climb, which unlike the body's pitch rate stays 0 in a steady turn
        float nose = (float) Math.asin(Math.max(-1.0f, Math.min(1.0f, worldY(0.0f, 0.0f, 1.0f))));
        float q = (nose - lastNose) / TICK;
        lastNose = nose;
        if (aircraft.wow) return aircraft.wong ? -0.2f : Math.max(-1.0f, Math.min(1.0f, 15.0f * (-0.03f - q)));
        float path = (float) Math.atan2(v.y, horizontal);
        // above 320 kt the path flattens, to keep under the 350 kt limit
        float target = -(float) Math.atan(aircraft.guide.slope) + Math.max(0.0f, aircraft.easKts - 320.0f) * 0.003f;
        if (aircraft.altFt < 60.0f) {
            // flare: the sink rate eases off with the height, down to 1.5 ft/s
            target = Math.max(target, -(float) Math.atan((1.5f + aircraft.altFt * 0.1f) / FEET_PER_METRE / horizontal));
        }
        pathIntegral = Math.max(-0.5f, Math.min(0.5f, pathIntegral + (target - path) * TICK));
        // the flare holds its path tighter, so that the wheels meet the runway well under the
        // 7 ft/s that makes a hard landing
        float gain = aircraft.altFt < 60.0f ? 4.0f : 1.0f;
        float pitch = gain * (5.0f * (target - path) - 4.0f * q) + 3.0f * pathIntegral;
        // the load factor stays below the 2.5 g that the score counts
        return Math.max(-1.0f, Math.min(1.0f, Math.min(pitch, 0.5f * (2.2f - aircraft.normalAcceleration) - 4.0f * q)));
    }

    /** Lowers the gear below 1000 ft and deploys the drag chute on the runway. */
    private void autoGearAndChute() {
        // altFt is only set by the first step: the start of the flight is tested by its position
        if (aircraft.worldPosition.y * FEET_PER_METRE < 1000.0f && aircraft.gearState != Def.GearState.GEAR_DOWN) {
            aircraft.gearState = Def.GearState.GEAR_DOWN;
            aircraft.gearDeployed = true;
        }
        if (aircraft.wow && aircraft.easKts >= 90.0f && aircraft.easKts < 185.0f
                && aircraft.chuteSystem.chute.state == chuteData.CHUTE_STATE.CHUTE_ARMED) {
            FlightDynamics.deployChute(aircraft);
        }
    }

    /** World y of the body's right axis (-x): positive when the right wing is up. */
    private float bodyRightY() {
        return worldY(-1.0f, 0.0f, 0.0f);
    }

    /** World y of a body axis. */
    private float worldY(float x, float y, float z) {
        VecMath.set(gustWind, x, y, z);
        VecMath.rotateInverse(gustWind, aircraft.orientation, gustWind);
        return gustWind.y;
    }

    /**
     * The scenario's wind in the form stepSimulation takes (added to the velocity, so it points
     * where the wind blows from), steady and with gusts.
     */
    private void updateWind() {
        float delta = simulation.getRunwayHeadingDelta();
        float steady = (settings.getMaxWindKts() - settings.gustKts) * METRES_PER_SECOND_PER_KNOT;
        float gust = settings.gustKts * METRES_PER_SECOND_PER_KNOT
                * Math.max(0.0f, NoiseGenerator.noise(aircraft.replayTime * 0.3f, 0.5f, 0.5f, null));
        float sin = (float) Math.sin(delta);
        float cos = (float) Math.cos(delta);
        VecMath.set(ambientWind, -steady * sin, 0.0f, -steady * cos);
        VecMath.set(gustWind, -(steady + gust) * sin, 0.0f, -(steady + gust) * cos);
    }

    /** The heights (ft) called on the way down, and their clips. */
    private static final float[] CALLOUT_FEET = {14000, 12000, 9000, 8000, 7000, 6000, 5000, 3000, 2000, 1000, 700, 600, 500, 400, 100};
    private static final AUDIO_CLIP[] CALLOUT_CLIPS = {AUDIO_CLIP.AUDIOCLIP_14000, AUDIO_CLIP.AUDIOCLIP_12000,
            AUDIO_CLIP.AUDIOCLIP_9000, AUDIO_CLIP.AUDIOCLIP_8000, AUDIO_CLIP.AUDIOCLIP_7000, AUDIO_CLIP.AUDIOCLIP_6000,
            AUDIO_CLIP.AUDIOCLIP_5000, AUDIO_CLIP.AUDIOCLIP_3000, AUDIO_CLIP.AUDIOCLIP_2000_PREFLARE, AUDIO_CLIP.AUDIOCLIP_1000,
            AUDIO_CLIP.AUDIOCLIP_700, AUDIO_CLIP.AUDIOCLIP_600, AUDIO_CLIP.AUDIOCLIP_500, AUDIO_CLIP.AUDIOCLIP_400,
            AUDIO_CLIP.AUDIOCLIP_THE_100FT};
    /**
     * A height is called while the orbiter is less than this far (ft) below it: a busy radio can
     * still take the call, and a flight that starts below a height does not call it.
     */
    private static final float CALLOUT_BAND_FEET = 100.0f;
    /** Farther than this (ft) off the HAC's spiral, the orbiter is a little inside or outside. */
    private static final float HAC_RADIUS_TOLERANCE_FEET = 500.0f;
    /** The 180 is coming up this many degrees of turn before it. */
    private static final float HAC_180_LEAD_DEGREES = 20.0f;
    /** Within this height (ft) of the approach profile, the orbiter is on the glide slope. */
    private static final float GLIDESLOPE_TOLERANCE_FEET = 100.0f;

    /**
     * The radio's call-outs, after each tick of a live flight. Audio3 plays a clip at most once a
     * flight, so a call is made on every tick while its event holds. The touchdown cuts in (NOW);
     * the HAC, the gear and the wheel stop go before the calls that wait (NEXT); the heights and the
     * calls that follow another queue (QUEUE_1); a call on the state of the moment waits for a free
     * radio (IF_IDLE), and the HAC's chatter for a quiet one (IF_SILENT).
     */
    private void radioCallouts() {
        TaemState guide = aircraft.guide;
        // before phase 2 the orbiter heads for the HAC; phases 2 to 7 are the HAC, whose turn to go
        // (hacTurnAngle) passes 360, 270, 180, 90 and 15 degrees at each next phase; 8 and 9 are
        // the final, 10 the preflare from 1800 ft
        boolean onHac = guide.taemPhase >= 2 && guide.taemPhase <= 7;
        boolean onProfile = Math.abs(guide.position.y - guide.glideslopeAlt) < GLIDESLOPE_TOLERANCE_FEET;
        if (guide.taemPhase < 2) {
            audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_ATLANTIS_HOUSTON_ENERGY_APPROACHING_HAC, AUDIO_MODE.IF_IDLE);
        }
        if (onHac) {
            audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_ON_THE_HAC, AUDIO_MODE.NEXT);
            // radiusError is the distance outside the spiral
            if (guide.radiusError < -HAC_RADIUS_TOLERANCE_FEET) {
                audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_LITTLE_INSIDE, AUDIO_MODE.IF_SILENT);
            } else if (guide.radiusError > HAC_RADIUS_TOLERANCE_FEET) {
                audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_LITTLE_OUTSIDE, AUDIO_MODE.IF_SILENT);
            }
        }
        if (guide.taemPhase == 4 && guide.hacTurnAngle < 180.0f + HAC_180_LEAD_DEGREES) {
            audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_COMING_UP_ON_THE_180, AUDIO_MODE.QUEUE_1);
        }
        if (guide.taemPhase == 5) {
            audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_ATLANTIS_HOUSTON_ON_AT_180, AUDIO_MODE.QUEUE_1);
        }
        if (guide.taemPhase == 6) {
            audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_ATLANTIS_HOUSTON_YOURE_ON_AT_90, AUDIO_MODE.QUEUE_1);
        }
        if (onProfile && guide.taemPhase >= 2 && guide.taemPhase < 10) {
            // the steep glide slope, from the HAC down to the preflare
            audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_ON_GLIDESLOPE, AUDIO_MODE.IF_SILENT);
        }
        if (onProfile && guide.taemPhase == 10 && guide.position.y < approachProfile.referenceSpeed) {
            // below referenceSpeed (ft) the profile is the shallow glide slope the ball bar shows
            audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_COMING_DOWN_ON_BALL_BAR, AUDIO_MODE.IF_IDLE);
        }
        for (int i = 0; i < CALLOUT_FEET.length; i++) {
            if (aircraft.altFt <= CALLOUT_FEET[i] && aircraft.altFt > CALLOUT_FEET[i] - CALLOUT_BAND_FEET) {
                // at 2000 ft an armed gear is called instead of the preflare
                boolean gearArmed = CALLOUT_CLIPS[i] == AUDIO_CLIP.AUDIOCLIP_2000_PREFLARE
                        && aircraft.gearState == Def.GearState.GEAR_ARMED;
                audioPlayer.playRadio(gearArmed ? AUDIO_CLIP.AUDIOCLIP_2000_GEAR_ARMED : CALLOUT_CLIPS[i], AUDIO_MODE.QUEUE_1);
            }
        }
        if (aircraft.gearState == Def.GearState.GEAR_DOWN) {
            audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_GEAR_DOWN, AUDIO_MODE.NEXT);
        }
        if (aircraft.gearDeployed && aircraft.gearFactor < 1.0f) {
            audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_HERE_COMES_THE_GEAR, AUDIO_MODE.QUEUE_1);
        }
        chuteData.CHUTE_STATE chute = aircraft.chuteSystem.chute.state;
        if (aircraft.wow) {
            audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_TOUCH, AUDIO_MODE.NOW);
            if (chute == chuteData.CHUTE_STATE.CHUTE_ARMED) {
                audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_STAND_BY_ON_THE_CHUTE, AUDIO_MODE.QUEUE_1);
            }
            if (!aircraft.wong) {
                // the nose comes down onto its wheel
                audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_DEROTATING, AUDIO_MODE.IF_IDLE);
            }
        }
        if (chute == chuteData.CHUTE_STATE.CHUTE_DEPLOYED) {
            audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_THERE_IS_THE_CHUTE, AUDIO_MODE.QUEUE_1);
        }
        if (aircraft.wheelstop) {
            audioPlayer.playRadio(AUDIO_CLIP.AUDIOCLIP_WHEEL_STOP_HOUSTON, AUDIO_MODE.NEXT);
            audioPlayer.playRadio(settings.area == Def.Area.EDW ? AUDIO_CLIP.AUDIOCLIP_WELCOME_BACK_EDWARDS
                    : AUDIO_CLIP.AUDIOCLIP_WELCOME_BACK_ECT, AUDIO_MODE.QUEUE_1);
        }
    }

    /**
     * One tick of replay playback up to the last recorded step; there it pauses, with the pause
     * menu as the pause button opens it, and a recording stops there.
     */
    private void stepReplay() {
        if (aircraft.replay.replay.length < 1800) {
            // the replay is being saved, its array trimmed meanwhile: playback waits for the save
            return;
        }
        int end = Math.max(0, Math.min(aircraft.replay.roundRobin - 1, 1799)) * FlightDynamics.ticksPerReplayStep;
        if (frameIndex >= end) {
            frameIndex = end;
            if (!recordingOffscreen) {
                surfaceView.showPauseMenu();
            }
            stopAnimation();
            if (recordingOffscreen) {
                screenRecorder.stopRecordingAndRefresh();
            }
            return;
        }
        frameIndex++;
        String sound = FlightDynamics.seekReplayFrame(aircraft, frameIndex);
        if (!settings.audio3D && sound != null && sound.length() > 0) {
            soundBank.playSound(sound, Def.AudioMode.NOW);
        }
    }

    /**
     * Once a landing is scored, its banner is rendered. Once the flight has ended (frozen), its
     * recording is complete, and the activity submits the score and saves the replay.
     */
    private void checkLanding() {
        boolean live = isLive();
        if (live && aircraft.crash && aircraft.landingAnalysis.score == null) {
            // FlightDynamics scores only the landings that did not crash: a crash is scored here
            Score.computeScore();
        }
        Score score = aircraft.landingAnalysis.score;
        if (score != null && score != scoredLanding) {
            scoredLanding = score;
            scoreUploadTime = aircraft.replayTime;
            ScoreTexture.renderScore(score);
        }
        if (live && aircraft.frozen && !flightEnded) {
            flightEnded = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onLandingScored();
                }
            });
        }
    }

    /**
     * The user leaves a scored flight before it has ended (Quit flight, Watch replay, Start
     * recording): it ends here, with one more tick that records where it is, and the activity
     * submits the score and saves the replay.
     */
    public void leaveFlight() {
        if (isLive() && aircraft.landingAnalysis.score != null && !flightEnded) {
            if (!aircraft.frozen) {
                aircraft.frozen = true;
                FlightDynamics.stepSimulation(aircraft, ambientWind, gustWind);
            }
            flightEnded = true;
            activity.onLandingScored();
        }
    }

    /** True while a flight is flown, not played back from its recording or from a file. */
    private boolean isLive() {
        return !simulation.isAltModeOn() && !GLESActivity.replayStarted;
    }

    /** Creates the GL resources (textures, buffers, scene objects). */
    private void initScene(GL10 gl) {
        GlTypes.applyState(current);
        scoreTextureState = 0;
        // prepareFrame writes only the rotation part of these
        VecMath.identity(orbiterRotation);
        VecMath.identity(chuteRotation);
        VecMath.identity(pilotChuteRotation);
        VecMath.identity(cockpitView);
        // the last scene's buffers are replaced below, so their cached slices go too
        VertexArrays.bufferCache.clear();

        // Textures: files in assets/textures/raw; the score and recording textures are drawn at
        // run time.
        int[] t = new int[30];
        GLES11.glGenTextures(t.length, t, 0);
        groundLayerTexture0 = texture(t[0], "ground");
        groundLayerTexture1 = texture(t[1], "ground");
        groundLayerTexture2 = texture(t[2], "ground");
        groundLayerTexture3 = texture(t[3], "ground");
        groundLayerTexture4 = texture(t[4], "ground");
        groundTexture0 = texture(t[5], "ground_detail");
        groundTexture1 = texture(t[6], "ground_detail");
        groundTexture2 = texture(t[7], "ground_detail");
        groundTexture3 = texture(t[8], "ground_detail");
        groundTexture4 = texture(t[9], "ground_detail");
        airfieldTexture = texture(t[10], "airfield");
        airfieldDetailTexture = texture(t[11], "airfield_detail");
        cloudsAboveTexture = texture(t[12], "clouds_above");
        cloudsBelowTexture = texture(t[13], "clouds_below");
        insertBackgroundTexture = texture(t[14], "insert_background");
        watermarkTexture = texture(t[15], "watermark");
        iconTexture = t[16];
        textTexture = t[17];
        insertTexture = t[18];
        recordTexture = t[19];
        scoreTexture = t[20];

        // sky, clouds and fog: unit meshes that the renderers scale to 50000
        setup(skyState, VertexArrays.packToBuffer(MeshTables.unitCircle, VertexArrays.POS_UV_FORMAT), texture(t[21], "sky"), true, false);
        skyState.depthTest = skyState.depthMask = false;
        setup(cumulusState, mesh(R.raw.cumulus_dome, VertexArrays.POS_UV_FORMAT, 324), texture(t[22], "cumulus"), true, false);
        blend(cumulusState, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        setup(sunMoonState, VertexArrays.packToBuffer(MeshTables.smallOffsets, VertexArrays.POS_UV_FORMAT), texture(t[23], "sun_moon"), true, false);
        blend(sunMoonState, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE);
        sunMoonState.depthTest = false;
        setup(starsPath, mesh(R.raw.stars, VertexArrays.POS_COLOR_FORMAT, 3000), 0, false, true);
        points(starsPath);
        starsPath.depthTest = starsPath.depthMask = false;
        setup(fogCylinderState, mesh(R.raw.fog_cylinder, VertexArrays.POS_UV_FORMAT, 396), texture(t[24], "fog"), true, false);
        blend(fogCylinderState, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        ByteBuffer layer = VertexArrays.packToBuffer(MeshTables.worldVertices, VertexArrays.POS_UV_FORMAT);
        setup(cloudLayerState, layer, cloudsAboveTexture, true, false);
        setup(cloudLayerTransparentState, layer, cloudsAboveTexture, true, false);
        blend(cloudLayerTransparentState, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        setup(horizonGlowState, VertexArrays.packToBuffer(MeshTables.quadCorners, VertexArrays.VEC3_FORMAT), 0, false, false);
        blend(horizonGlowState, GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        horizonGlowState.depthTest = false;

        // ground (a buffer object: TerrainRenderer points texture unit 1 into it), airfield, lights
        setup(groundVertexBuf, VertexArrays.packToBuffer(MeshTables.vertices, VertexArrays.POS_UV_FORMAT), groundLayerTexture0, true, false);
        groundVertexBuf.arrayBuffer = upload(GLES11.GL_ARRAY_BUFFER, groundVertexBuf.vertexData);
        ByteBuffer airfield = mesh(settings.area == Def.Area.KSC ? R.raw.airfield_ksc : R.raw.airfield_edw, VertexArrays.POS_UV_FORMAT, 492);
        setup(airfieldState, airfield, airfieldTexture, true, false);
        setup(nightLightsState, airfield, sunMoonState.texture, true, false);
        blend(nightLightsState, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE);
        setup(lightsState, mesh(R.raw.runway_lights, VertexArrays.POS_COLOR_FORMAT, 804), 0, false, true);
        points(lightsState);
        setup(papiState, VertexArrays.packToBuffer(MeshTables.coloredVertices, VertexArrays.POS_COLOR_FORMAT), 0, false, true);
        points(papiState);
        floodlightVertices = VertexArrays.packToBuffer(ArcTable.arcValues, VertexArrays.POS_COLOR_SCALAR_FORMAT);
        setup(starState, floodlightVertices, 0, false, true);
        starState.pointSizeArray = true;
        points(starState);
        blend(starState, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE);

        // the orbiter (lit, textured) and its flattened shadow share one vertex and index buffer
        setup(orbiterState, mesh(R.raw.orbiter_vertices, VertexArrays.VERTEX_FORMAT, 0), texture(t[25], "orbiter"), true, false);
        orbiterState.normalArray = orbiterState.lightingEnabled = orbiterState.cullEnabled = true;
        orbiterState.arrayBuffer = upload(GLES11.GL_ARRAY_BUFFER, orbiterState.vertexData);
        orbiterState.elementArrayBuffer = upload(GLES11.GL_ELEMENT_ARRAY_BUFFER,
                extend(load(R.raw.orbiter_triangle_indices, VertexArrays.SHORT_FORMAT), 2, ORBITER_INDEX_COUNT, true));
        shadowOf(orbiterShadowState, orbiterState);
        setup(chuteShadowState, mesh(R.raw.chute_vertices, VertexArrays.VEC3_FORMAT, 0), 0, false, false);
        chuteShadowState.arrayBuffer = upload(GLES11.GL_ARRAY_BUFFER, chuteShadowState.vertexData);
        chuteShadowState.elementArrayBuffer = upload(GLES11.GL_ELEMENT_ARRAY_BUFFER,
                extend(VertexArrays.toShortBuffer(VertexArrays.loadShortArray()), 2, 726 * 12, true));
        shadowOf(chuteShadowState, chuteShadowState);
        shadowOf(pilotShadowPath, chuteShadowState);
        running = true;

        shadowRenderer = new ShadowRenderer();
        setup(shadowQuadPath, wheelShadowVertices, texture(t[26], "shadow"), true, false);
        blend(shadowQuadPath, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        setup(cloudShadowState, groundShadowVertices, 0, false, true);
        blend(cloudShadowState, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        vortexRenderer = new VortexRenderer();
        setup(vortexState, vortexRenderer.vertexBuffer, 0, false, true);
        blend(vortexState, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        new SmokeRenderer();
        setup(smokePath, smokeSprites, 0, false, true);
        smokePath.pointSizeArray = true;
        points(smokePath);
        blend(smokePath, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);

        // cockpit panel and HUD
        setup(panelState, mesh(R.raw.cockpit_panel, VertexArrays.POS_UV_FORMAT, 340), texture(t[27], "cockpit"), true, false);
        setup(hudState, mesh(R.raw.hud_vertices, VertexArrays.POS_UV_FORMAT, 0), texture(t[28], "hud"), true, false);
        blend(hudState, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE);
        hudState.depthTest = false;
        ByteBuffer hudIndices = load(R.raw.hud_triangle_indices, VertexArrays.SHORT_FORMAT);
        cockpitIndexCount = hudIndices.capacity() / 2;
        hudState.arrayBuffer = upload(GLES11.GL_ARRAY_BUFFER, hudState.vertexData);
        hudState.elementArrayBuffer = upload(GLES11.GL_ELEMENT_ARRAY_BUFFER, hudIndices);
        new Cockpit();

        // glide slope boxes: Glideslope fills glideslopeBufferId
        int[] ids = new int[1];
        GLES11.glGenBuffers(1, ids, 0);
        glideslopeBufferId = ids[0];
        setup(glideslopeState, null, 0, false, false);
        glideslopeState.arrayBuffer = glideslopeBufferId;
        blend(glideslopeState, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        glideslope = new Glideslope();
        Glideslope.buildGlideslope();

        // 2D: vignette, score banner, recording inserts
        setup(vignetteState, mesh(R.raw.vignette, VertexArrays.VEC2_COLOR_FORMAT, 266), 0, false, true);
        vignetteState.vertexDimensions = 2;
        blend(vignetteState, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        vignetteState.depthTest = false;
        new VignetteRenderer();
        setup(scoreQuad, VertexArrays.packToBuffer(ScoreTexture.quadVertices, VertexArrays.VEC2_UV_FORMAT), scoreTexture, true, false);
        scoreQuad.vertexDimensions = 2;
        blend(scoreQuad, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        scoreQuad.depthTest = false;
        new ScoreTexture();
        insertQuadVertices = VertexArrays.packToBuffer(QuadGeometry.textInsertQuads, VertexArrays.VEC2_UV_FORMAT);
        textQuadVertices = VertexArrays.packToBuffer(QuadGeometry.borderVertices, VertexArrays.VEC2_UV_FORMAT);
        if (screenRecorder == null) {
            screenRecorder = new ScreenRecorder();
        }

        new SkyRenderer();
        new CloudLayer();
        new Fog();
        new TerrainRenderer();
        OrbiterModel.getInstance();
        orbiterModel = OrbiterModel.getOrbiter();
        // texture loading and buffer uploads changed the bindings behind the current state
        GlTypes.applyState(current);
    }

    /** Sets the viewport and projection for a new surface size. */
    private void resizeScene(GL10 gl, int w, int h) {
        GLES11.glViewport(0, 0, w, h);
    }

    /** Draws one frame of the scene (after the simulation step). */
    private void drawScene(GL10 gl) {
        prepareFrame();
        if (scoreTextureState == 2) {
            ScoreTexture.uploadTexture(false);
        }
        if (recordingOffscreen) {
            screenRecorder.initGlResources();
            GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, framebufferIds[0]);
        }
        boolean day = settings.timeOfDay == Def.TimeOfDay.DAY;
        GLES11.glViewport(0, 0, viewportWidth, viewportHeight);
        GLES11.glClearColor(day ? 0.55f : 0.01f, day ? 0.7f : 0.01f, day ? 0.9f : 0.03f, 1.0f);
        GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT | GLES11.GL_DEPTH_BUFFER_BIT | GLES11.GL_STENCIL_BUFFER_BIT);
        GLES11.glMatrixMode(GLES11.GL_PROJECTION);
        GLES11.glLoadIdentity();
        float top = 0.5f / focalLength;
        GLES11.glFrustumf(-top * viewportWidth / viewportHeight, top * viewportWidth / viewportHeight, -top, top, 0.5f, 100000.0f);
        GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
        // the scene classes also make raw GL calls: start each frame from a known state
        GlTypes.applyState(current);

        // sky, clouds and fog around the camera (rotation only)
        loadCameraRotation(true);
        SkyRenderer.draw();
        CloudRenderer.draw();
        if (settings.clouds == Def.Clouds.OVERCAST) {
            CloudLayer.drawDome();
            Fog.drawFogBand();
            Fog.drawFogStack();
        } else {
            Fog.drawHazeBand();
        }

        // ground, airfield and lights; this leaves the camera's modelview
        TerrainRenderer.drawScene(true);
        GLES11.glPushMatrix();
        GLES11.glTranslatef(aircraft.worldPosition.x, aircraft.worldPosition.y, aircraft.worldPosition.z);
        shadowRenderer.drawCloudShadows();
        ShadowRenderer.drawShadows();
        shadowRenderer.drawVehicleShadow();
        GLES11.glPopMatrix();
        TerrainRenderer.drawStars();

        if (!isCockpitCam) {
            loadCameraRotation(true);
            OrbiterModel.render();
        }
        loadCameraRotation(true);
        GLES11.glTranslatef(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        SmokeRenderer.draw();
        vortexRenderer.draw();
        if (settings.isGlideslopeShown()) {
            glideslope.draw();
        }
        loadCameraRotation(true);
        CloudLayer.drawClouds();
        if (isCockpitCam) {
            loadCameraRotation(false);
            OrbiterModel.applyLighting(true);
            Cockpit.drawCockpit(day ? 1.0f : 0.3f);
        }
        CloudLayer.drawHorizonGlow(day ? 1.0f : 0.0f, 7.0f);
        VignetteRenderer.draw();
        if (scoreTextureState == 3 && settings.showScore) {
            ScoreTexture.drawShadow();
        }
        if (recordingOffscreen) {
            screenRecorder.captureFrame();
        }
    }

    /** The values the scene classes read for this frame: camera, sun, clouds, orbiter pose. */
    private static void prepareFrame() {
        int view = simulation.getCameraView();
        isCockpitCam = view == 0;
        cameraPitchDeg = simulation.getBankControl();
        cameraHeadingDeg = simulation.getPitchControl();
        // "Tilt with device": the view turns back by the device's roll, so that its horizon stays
        // level with the real one
        viewRollRad = settings.rotateDisplay && settings.control == Def.Control.ACCELEROMETER ? GLESActivity.deviceRoll : 0.0f;
        vector pos = aircraft.worldPosition;
        if (isCockpitCam) {
            cameraPos.set(pos);
        } else if (view == 1) {
            // the spot camera looks at the orbiter from its distance along its view direction
            float distance = simulation.getThrottleValue();
            double pitch = Math.toRadians(cameraPitchDeg);
            double heading = Math.toRadians(cameraHeadingDeg);
            cameraPos.set(pos.x - distance * (float) (Math.cos(pitch) * Math.sin(heading)),
                    pos.y + distance * (float) Math.sin(pitch),
                    pos.z + distance * (float) (Math.cos(pitch) * Math.cos(heading)));
        } else {
            // the fly-by camera looks at its point on the flight path, the airfield's at the orbiter
            vector target = pos;
            if (view == 2) {
                cameraPos.set(aircraft.flybyCamPosition);
                target = aircraft.flybyCamLookAt;
            } else {
                float[] at = FIXED_CAMERAS[view - 3];
                cameraPos.set(at[0], at[1], at[2]);
            }
            VecMath.subtract(target, cameraPos, lookAt);
            cameraPitchDeg = (float) Math.toDegrees(Math.atan2(-lookAt.y, Math.hypot(lookAt.x, lookAt.z)));
            cameraHeadingDeg = (float) Math.toDegrees(Math.atan2(lookAt.x, -lookAt.z));
        }
        cameraDistance = VecMath.length(VecMath.subtract(pos, cameraPos, lookAt));
        focalLength = simulation.getFocalLength();
        cameraHeightScaled = cameraPos.y / 50000.0f;
        // the deck's heights are metres, as every other reader of them takes them
        cloudBaseScaled = settings.cloudBaseFeet / 50000.0f;
        ceilingScaled = settings.ceilingFeet / 50000.0f;
        // the haze band rises as the visibility falls: 400 m high at 25 Nm, 2000 m at 5 Nm
        hazeHeightScaled = 0.05f / settings.visibilityNm;
        windDriftTime = aircraft.replayTime;
        windDirX = (float) Math.sin(settings.windDirectionRad);
        windDirZ = (float) Math.cos(settings.windDirectionRad);
        // sun (or moon) from the south-west, 40 degrees above the horizon
        sunDirX = 0.5f;
        sunDirZ = -0.866f;
        sunCotElevation = 1.19f;

        VecMath.toMatrix4(aircraft.orientation, orbiterRotation);
        VecMath.toMatrix4(aircraft.orientation, cockpitView);
        cockpitView.m00 = -cockpitView.m00;
        cockpitView.m02 = -cockpitView.m02;
        cockpitView.m10 = -cockpitView.m10;
        cockpitView.m12 = -cockpitView.m12;
        cockpitView.m20 = -cockpitView.m20;
        cockpitView.m22 = -cockpitView.m22;
        VecMath.toMatrix4(aircraft.chuteSystem.chute.orientation, chuteRotation);
        VecMath.toMatrix4(aircraft.chuteSystem.chute.pilotOrientation, pilotChuteRotation);
        OrbiterModel.setControlSurfaces(aircraft.rightElevon, aircraft.leftElevon, aircraft.leftRudder, aircraft.rightRudder);
        OrbiterModel.setGearPosition(aircraft.gearFactor);
        OrbiterModel.setWheelRotations(aircraft.wheels[2].rotation, aircraft.wheels[0].rotation, aircraft.wheels[1].rotation);
        OrbiterModel.setNoseSteering(aircraft.wheels[2].steerAngle);
        OrbiterModel.updateWings(aircraft.wheels[2].displacement, aircraft.wheels[0].displacement, aircraft.wheels[1].displacement, aircraft.orientation);
        OrbiterModel.setDoorVisibility(aircraft.gearFactor > 0.0f, true, true, true);
        // OrbiterModel loads the clip plane at the overcast deck
        orbiterState.clipPlaneEnabled = settings.clouds == Def.Clouds.OVERCAST;

        smokeSprites.clear();
        particleCount = 0;
        writeSprites(aircraft.smoke.leftSprites);
        writeSprites(aircraft.smoke.rightSprites);
        writeSprites(aircraft.smoke.noseSprites);
        smokeSprites.rewind();
        shadowRenderer.updateShadows();
        vortexRenderer.update();
    }

    private static void writeSprites(PointSprite[] sprites) {
        if (sprites == null) return;
        for (PointSprite sprite : sprites) {
            if (sprite != null && smokeSprites.remaining() >= VertexArrays.POS_COLOR_SCALAR_FORMAT.byteSize()) {
                sprite.write(smokeSprites);
                particleCount++;
            }
        }
    }

    /** The camera's rotation; from the cockpit the world also turns with the aircraft's attitude. */
    private static void loadCameraRotation(boolean world) {
        GLES11.glLoadIdentity();
        GLES11.glRotatef(viewRollRad * 57.29578f, 0.0f, 0.0f, 1.0f);
        GLES11.glRotatef(cameraPitchDeg, 1.0f, 0.0f, 0.0f);
        GLES11.glRotatef(cameraHeadingDeg, 0.0f, 1.0f, 0.0f);
        if (world && isCockpitCam) {
            GLES11.glMultMatrixf(cockpitView.toFloatArray(), 0);
        }
    }

    private static int texture(int name, String file) {
        try {
            TextureLoader.loadTexture(file + ".raw", name, GLES11.GL_LINEAR, GLES11.GL_REPEAT, GLES11.GL_REPEAT);
        } catch (IOException e) {
            Log.w(TAG, "texture " + file + " not loaded", e);
        }
        return name;
    }

    private static void setup(RenderState s, ByteBuffer data, int texture, boolean uv, boolean colors) {
        s.vertexData = data;
        s.texture = texture;
        s.textureEnabled = s.texCoordArray = uv;
        s.colorArray = colors;
        s.lightingEnabled = false;
    }

    /** Transparent: blended, and no depth writes. */
    private static void blend(RenderState s, int src, int dst) {
        s.blendEnabled = true;
        s.blendSrc = src;
        s.blendDst = dst;
        s.depthMask = false;
    }

    /** Points of a fixed size in pixels (no distance attenuation but what the renderer sets). */
    private static void points(RenderState s) {
        s.pointAttenuationConstant = 1.0f;
        s.pointAttenuationLinear = s.pointAttenuationQuadratic = 0.0f;
    }

    /** A dark, untextured, unlit copy of a mesh's state, for its shadow. */
    private static void shadowOf(RenderState s, RenderState mesh) {
        String name = s.name;
        RenderState.copy(mesh, s);
        s.name = name;
        s.textureEnabled = s.lightingEnabled = false;
        s.color.set(0, 0, 0, 96);
        blend(s, GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
    }

    private static int upload(int target, ByteBuffer data) {
        int[] id = new int[1];
        GLES11.glGenBuffers(1, id, 0);
        GLES11.glBindBuffer(target, id[0]);
        GLES11.glBufferData(target, data.capacity(), data, GLES11.GL_STATIC_DRAW);
        GLES11.glBindBuffer(target, 0);
        return id[0];
    }

    private static ByteBuffer load(int id, VertexArrays.VertexFormat format) {
        try {
            return VertexArrays.loadBuffer(id, format);
        } catch (IOException e) {
            throw new AssertionError("Error while loading raw resource " + id);
        }
    }

    /** A raw mesh with at least count vertices: the last vertex repeats (degenerate). */
    private static ByteBuffer mesh(int id, VertexArrays.VertexFormat format, int count) {
        return extend(load(id, format), format.byteSize(), count, false);
    }

    /**
     * Grows data to count elements of size bytes, repeating either all of it (index lists) or its
     * last element (vertices).
     */
    private static ByteBuffer extend(ByteBuffer data, int size, int count, boolean repeatAll) {
        int have = data.capacity() / size;
        if (have >= count) return data;
        ByteBuffer out = ByteBuffer.allocateDirect(count * size).order(ByteOrder.nativeOrder());
        for (int i = 0; i < count; i++) {
            int from = (repeatAll ? i % have : Math.min(i, have - 1)) * size;
            for (int b = 0; b < size; b++) {
                out.put(data.get(from + b));
            }
        }
        out.rewind();
        return out;
    }
}
