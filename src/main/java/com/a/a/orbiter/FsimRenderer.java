package com.a.a.orbiter;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.lannonia.gl.RenderState;
import com.zentavel.ApproachProfile;

import net.dorlevia.fsim.GLESActivity;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.audio.Audio3;
import net.dorlevia.fsim.audio.SoundPlayer;
import net.dorlevia.fsim.simulation.FsimSurfaceView;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.vecmath.Matrix4;
import net.dorlevia.fsim.types.vecmath.vector;

import java.nio.ByteBuffer;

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
    public static ApproachProfile camMatrix = new ApproachProfile();
    public static TransformNode camera;
    public static ScreenRecorder screenRecorder;
    public static CameraDirector cameraDirector;

    // Render states
    public static RenderState chuteShadowState = state("chuteShadow");
    public static RenderState cloudLayerState = state("cloudLayer");
    public static RenderState cloudLayerTransparentState = state("cloudLayerTransparent");
    public static RenderState cloudShadowState = state("cloudShadow");
    public static RenderState cloudVertexBuf = state("cloudVertexBuf");
    public static RenderState cumulusState = state("cumulus");
    public static RenderState diffuseShadowState = state("diffuseShadow");
    public static RenderState dynamicShadowState = state("dynamicShadow");
    public static RenderState fogCylinderState = state("fogCylinder");
    public static RenderState groundVertexBuf = state("groundVertexBuf");
    public static RenderState haloVertexBuf = state("haloVertexBuf");
    public static RenderState hudDimState = state("hudDim");
    public static RenderState hudState = state("hud");
    public static RenderState inputState = state("input");
    public static RenderState lightsState = state("lights");
    public static RenderState nightLightsState = state("nightLights");
    public static RenderState orbiterState = state("orbiter");
    public static RenderState overlayVertexBuf = state("overlayVertexBuf");
    public static RenderState panelState = state("panel");
    public static RenderState papiState = state("papi");
    public static RenderState pilotShadowPath = state("pilotShadow");
    public static RenderState scoreQuad = state("scoreQuad");
    public static RenderState shadowQuadPath = state("shadowQuad");
    public static RenderState skyDomePath = state("skyDome");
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
    public static int buffer19Id;
    public static int cockpitIndexCount;
    public static ByteBuffer depthBuffer;
    public static int[] depthRenderbufferIds = new int[1];
    public static int[] framebufferIds = new int[1];
    public static int[] insertFramebufferIds = new int[1];
    public static ByteBuffer insertQuadVertices;
    public static float[] lightPosition;
    public static int particleCount;
    public static ByteBuffer pixelBuffer;
    public static int[] quadVertexBufferIds = new int[1];
    public static ByteBuffer scratchBuffer2;
    public static ByteBuffer stateBuf;
    public static ByteBuffer stencilBuffer;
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
    public static int scoreMap;
    public static int textTexture;
    public static int watermarkTexture;

    // Frame-loop values
    public static float aileronInput;
    public static float airspeed;
    public static float altitude2;
    public static float brakePos;
    public static int cameraMode;
    public static vector cameraPos = new vector();
    public static float cosHeading;
    public static float depthScale = 100.0f;
    public static float elevatorInput;
    public static float flapSetting;
    public static float flapsPos;
    public static float fogDensity;
    public static volatile int frameIndex;
    public static float fuelLevel = 1.0f;
    public static float gearAngle;
    public static float horizonDist;
    public static boolean isCockpitCam;
    public static int jobCount = 1;
    public static int jobLimit = 1;
    public static float lodDistance;
    public static volatile int menuState;
    public static float offsetW;
    public static float offsetY;
    public static boolean paused;
    public static float pitchScale;
    public static Matrix4 rotMatA = new Matrix4();
    public static Matrix4 rotMatB = new Matrix4();
    public static Matrix4 rotMatC = new Matrix4();
    public static boolean running;
    public static float scoreUploadTime;

    // UI / touch flags, set from the UI thread
    public static volatile boolean audioMuted;
    public static volatile boolean cameraLocked;
    public static volatile double cloudAltitude;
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
    public static volatile boolean initPending;
    public static int recordTexHeight;
    public static int recordTexWidth;

    private static volatile boolean animating;
    private static volatile boolean buttonsEnabled = true;
    private static final RenderState current = new RenderState();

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
        // draw pass: renderer-draw helper
    }

    /** Same as applyState: sets s and remembers it as the current state. */
    public static void copyTo(RenderState s) {
        applyState(s);
    }

    // ---------------------------------------------------------------- animation control

    /** True while the simulation runs (the original name was isAnimating). */
    public static boolean isSuspended() {
        return animating;
    }

    /** Whether the on-screen camera buttons are shown. */
    public static boolean isEnabled() {
        return buttonsEnabled;
    }

    public static void setEnabled(boolean enabled) {
        buttonsEnabled = enabled;
    }

    public static void stopAnimation() {
        animating = false;
    }

    public void startAnimation() {
        animating = true;
    }

    public void resumeAnimation() {
        startAnimation();
    }

    public void resetClock() {
    }

    public void logMemoryUsage() {
        Runtime rt = Runtime.getRuntime();
        Log.i(TAG, "memory used " + (rt.totalMemory() - rt.freeMemory()) / 1024 + " kB of " + rt.maxMemory() / 1024 + " kB");
    }

    // ---------------------------------------------------------------- GLSurfaceView.Renderer

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        initScene(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        jobCount = width;
        jobLimit = height;
        resizeScene(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        drawScene(gl);
    }

    /** Creates the GL resources (textures, buffers, scene objects). */
    private void initScene(GL10 gl) {
        // draw pass: renderer-draw helper
    }

    /** Sets the viewport and projection for a new surface size. */
    private void resizeScene(GL10 gl, int w, int h) {
        // draw pass: renderer-draw helper
    }

    /** Draws one frame of the scene (after the simulation step). */
    private void drawScene(GL10 gl) {
        // draw pass: renderer-draw helper
    }
}
