/*
 * Turns multi-touch input on the flight view into simulator controls, camera changes and pause or
 * replay actions, working through the Settings and SimSettings singletons, the flight state they
 * hold and static flags on FsimRenderer. A down event gives a finger to the first on-screen
 * control whose hit rectangle it lands in and stores its pointer id in one of the *TouchId fields;
 * fingers no control takes fill up to three gesture slots. Move events turn per-pointer deltas
 * into control values or camera motion, and releaseTouch commits button commands and counts taps.
 * A quick single tap is confirmed by delayedPause 250 ms later, and pause menu and record screen
 * changes are posted to the UI thread.
 */
package net.dorlevia.fsim.simulation;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.a.a.orbiter.FsimRenderer;
import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.GLESActivity;
import net.dorlevia.fsim.R;
import net.dorlevia.fsim.Score;
import net.dorlevia.fsim.Settings;
import net.dorlevia.fsim.types.flight.FlightDynamics;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.flight.chuteData;
import net.dorlevia.fsim.types.vecmath.vector;
import net.dorlevia.fsim.util.GLSurfaceViewExt;

/**
 * Drives its FsimRenderer and keeps all touch state in fields, because one gesture spans many
 * onTouchEvent calls; every id field uses -1 to mean no finger holds it.
 */
public final class FsimSurfaceView extends GLSurfaceViewExt {
    
    /**
     * Built in initView with this view passed in, and used to start and stop the animation from
     * the touch, scrub and menu code.
     */
    private FsimRenderer renderer;
    
    /**
     * Last seen position per pointer id, written on down and again after each move, so the next
     * move yields a per-event delta; only ids 0 to 9 fit, and the move loop skips larger ids.
     */
    private float[] lastTouchX = new float[10];
    private float[] lastTouchY = new float[10];
    
    /**
     * Pointer ids holding the throttle panel and the two stick channels; channel 0 is the left
     * stick, or the left slider with DPAD control, and channel 1 the right stick, or the aircraft
     * rect with DPAD.
     */
    int throttleTouchId = -1;
    int channel0TouchId = -1;
    int channel1TouchId = -1;
    
    /**
     * Pointer ids holding the gear and parachute buttons; the command fires on release, and only
     * if the finger is still inside the expanded rect.
     */
    int gearTouchId = -1;
    int chuteTouchId = -1;
    
    /**
     * Up to three unclaimed fingers in landing order: one drags the camera, two pinch the field of
     * view, three turn roll and yaw. releaseTouch moves a later finger into a freed earlier slot,
     * so the slots always fill from the first.
     */
    int pauseTouchId = -1;
    int secondPauseTouchId = -1;
    int thirdTouchId = -1;
    
    /**
     * Event times at which each gesture finger went down, used for the 100 ms move dead time and
     * the 500 ms quick-tap limit.
     */
    long pauseTouchTime;
    long secondTouchTime;
    long thirdTouchTime;
    
    /**
     * A new first finger adds to pauseTapCount, a second finger zeroes it and adds to
     * secondTapCount, a third zeroes that and adds to thirdTapCount, and any counted move of a
     * gesture finger clears all three.
     */
    int pauseTapCount;
    int secondTapCount;
    int thirdTapCount;
    
    /**
     * pauseGestureActive is true while a lone first finger that landed more than 10 px inside
     * every edge has not moved far from its start, marking a possible tap; threeFingerActive stays
     * set from a third finger's down until the next first-finger down.
     */
    boolean pauseGestureActive;
    boolean threeFingerActive;
    /**
     * Last applied positions of the gesture fingers, the base for drag, pinch and three-finger
     * deltas rather than lastTouchX/Y.
     */
    PointF firstTouchPos;
    PointF secondTouchPos;
    PointF thirdTouchPos;
    
    /**
     * Finger distance and camera FOV captured when the second finger lands; the pinch scales that
     * FOV by the ratio of start to current distance.
     */
    float pinchStartDistance;
    float pinchStartZoom;
    
    /**
     * Number of posted delayedPause callbacks that have not run yet; only the one that brings it
     * back to 0 acts.
     */
    int delayedPauseCount;
    
    /**
     * Ids for the camera mode buttons, the pause button, the cinematic button and the three replay
     * slider parts; each keeps a highlight flag on FsimRenderer true while held and commits on
     * release.
     */
    int toggleTouchId = -1;
    int mode0TouchId = -1;
    int mode1TouchId = -1;
    int mode2TouchId = -1;
    int mode3TouchId = -1;
    int mode4TouchId = -1;
    int mode5TouchId = -1;
    int mode6TouchId = -1;
    int pauseButtonTouchId = -1;
    int cinematicTouchId = -1;
    int menuTouchId = -1;
    int replayScrubTouchId = -1;
    int replayTouchId = -1;
    
    /**
     * When true, onTouchEvent returns false at once and no touch state changes.
     */
    public boolean inputLocked = false;
    
    vector tempVector1 = new vector();
    vector tempVector2 = new vector();
        
    public FsimSurfaceView(Context context) {
        super(context);
        initView();
    }
    
    public FsimSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    
    /**
     * Both constructors end here, so the renderer exists before any callback; the screen is kept
     * on while the view is live.
     */
    private void initView() {
        renderer = new FsimRenderer(this);
        setRenderer(renderer);

        setRenderMode(1);
        setKeepScreenOn(true);
    }
    
    public FsimRenderer getRenderer() {
        return renderer;
    }

    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // The viewport is always stored landscape, with the longer side as width: a 1080x1920
        // surface gives Rect(0, 0, 1920, 1080). The control layout is rebuilt from it right after,
        // so it must be set first.
        Settings.getInstance().viewport = new Rect(0, 0, Math.max(w, h), Math.min(w, h)); 
        SimSettings.getInstance().initLayout();
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Memory use is logged while the surface still exists, before the superclass tears it
        // down.
        renderer.logMemoryUsage();
        super.surfaceDestroyed(holder);
        
        Log.v("FsimSurfaceView", "surfaceDestroyed");
    }
    
    @Override
    public void onPause() {
        // The animation is stopped and keep-screen-on dropped before the superclass pauses
        // rendering.
        renderer.stopAnimation();
        setKeepScreenOn(false); 
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    
    /**
     * Whether the animation was running when a replay scrub began; set on knob down and read on
     * its release to restart it.
     */
    boolean wasAnimating;
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (inputLocked || ((GLESActivity)getContext()).isOverlayVisible()) {
            return false;
        }
        // With the pause menu visible, a touch farther right than the viewport width less the menu
        // background width is left to the menu. A null view on the way throws
        // NullPointerException, which also returns false.
        try {
            if (((GLESActivity)getContext()).pauseMenuView.findViewById(R.id.pauseMenu).getVisibility() == View.VISIBLE &&
                    event.getX() > Settings.getInstance().viewport.width() - Def.dpToPx(this,  ((GLESActivity)getContext()).pauseMenuView.findViewById(R.id.bgImage).getWidth())) {
                return false;
            }
        } catch (NullPointerException e) {
            return false;
        }

        // The masked action gives the event kind, and for the POINTER_ kinds the index bits name
        // the pointer that went down or up.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerCount = event.getPointerCount();
        
        final long eventTime = event.getEventTime();

        
        
        // A new finger: controls are tested in a fixed order, and isTouchConsumed stops the search
        // at the first one that claims it.
        if (action == MotionEvent.ACTION_DOWN ||
            action == MotionEvent.ACTION_POINTER_DOWN) {
            
            try {
                // A pointer id above 9 overflows lastTouchX and lastTouchY; the
                // ArrayIndexOutOfBoundsException is caught below and that finger is not claimed.
                final int pointerId = event.getPointerId(pointerIndex);
                final PointF touchPos = new PointF(event.getX(pointerIndex), event.getY(pointerIndex));
                
                final Settings settings = Settings.getInstance();
                final SimSettings simSettings = SimSettings.getInstance();
                final FlightState flight = simSettings.flightData;
                
                // Touches are ignored only while video recording and touchBlocked are both set.
                if (!settings.videoRecording || !settings.touchBlocked) {
                    
                    final float width = settings.viewport.width();
                    final float height = settings.viewport.height();
                    
                    // Stored before any control test so the first move of a claimed finger has a
                    // base for its delta.
                    lastTouchX[pointerId] = touchPos.x;
                    lastTouchY[pointerId] = touchPos.y;
                    
                    boolean isTouchConsumed = false;
                    
                    // cleared when the touch lands on or near a control, so it can't start a pause gesture
                    boolean isInView = true;
                    
                    
                    // Cinematic button, only in alt mode with the renderer enabled and neither
                    // recording nor cinematicBlocked, and only with no score, no landing type or a
                    // landing type ordered at or after CRASHLAND. Holding it locks the camera and
                    // pushes the button hide time far out.
                    if (FsimRenderer.isEnabled() && simSettings.isAltModeOn() && !settings.videoRecording && !settings.cinematicBlocked) {
                        Score score = simSettings.flightData.landingAnalysis.score;
                        if ((score == null || score.landingType == null || score.landingType.ordinal() >= Def.LANDING_TYPE.CRASHLAND.ordinal())
                                && Def.rectContains(simSettings.getTopRightRectBExpanded(), touchPos)) {
                            FsimRenderer.cameraLocked = true;
                            FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 100000000;
                            cinematicTouchId = pointerId;
                            isTouchConsumed = true;
                        }
                    }
                    
                    // Flight controls take a finger only while animating outside alt mode and
                    // before a gesture finger is down; once pauseTouchId is held, later fingers go
                    // to the gesture slots instead.
                    if (!isTouchConsumed && FsimRenderer.isAnimating() && !simSettings.isAltModeOn() && pauseTouchId == -1) {
                        // main panel - throttle
                        if ( !simSettings.isReplayActive() && !simSettings.replayActive && settings.control != Def.Control.DPAD) {
                            
                            // Throttle panel, needing no replay and a control mode other than
                            // DPAD; drawSmoke stays true while held and is cleared on release or
                            // in resetTouches.
                            if (simSettings.getMainPanelRectExpanded().contains(touchPos.x, touchPos.y)) {
                                FsimRenderer.drawSmoke = true;
                                throttleTouchId = pointerId;
                                isTouchConsumed = true;
                            }
                            
                            if (!isTouchConsumed && (Def.rectContains(simSettings.getMainPanelRectLarge(), touchPos) || Def.rectContains(simSettings.getMainPanelRectLarge2(), touchPos))) {
                                isInView = false;
                            }
                        }
            
                        // pause button
                        if (!isTouchConsumed && Def.rectContains(simSettings.getTopRightRectAExpanded(), touchPos) && !simSettings.isAltModeOn()) {
                            FsimRenderer.drawMoon = true;
                            FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 100000000;
                            pauseButtonTouchId = pointerId;
                            isTouchConsumed = true;
                        }
            
                        // rudder / wheel brakes, or dpad channels
                        if (!isTouchConsumed && !simSettings.replayActive && (flight.wow && !settings.wheelbrakesTilt || !simSettings.isThrottleAssistOn() || settings.control == Def.Control.DPAD)) {
                            if (settings.control != Def.Control.DPAD) {
                                
                                // Each side brakes its own wheel, so both sticks may be held at
                                // the same time.
                                if (flight.wow && !settings.wheelbrakesTilt) {
                                    Log.v("FsimSurfaceView", "wheelbrakes control");
                                    
                                    if (Def.rectContains(simSettings.getLeftStickRectExpanded(), touchPos)) {
                                        channel0TouchId = pointerId;
                                        FsimRenderer.drawHud = true;
                                        isTouchConsumed = true;
                                    }
                    
                                    if (!isTouchConsumed && (Def.rectContains(simSettings.getLeftPanelRectLarge(), touchPos) || Def.rectContains(simSettings.getLeftStickRectLarge(), touchPos))) {
                                        isInView = false;
                                    }
                    
                                    if (!isTouchConsumed && Def.rectContains(simSettings.getRightStickRectExpanded(), touchPos)) {
                                        channel1TouchId = pointerId;
                                        FsimRenderer.drawTraffic = true;
                                        isTouchConsumed = true;
                                    }
                    
                                    if (!isTouchConsumed && (Def.rectContains(simSettings.getRightPanelRectLarge(), touchPos) || Def.rectContains(simSettings.getRightStickRectLarge(), touchPos))) {
                                        isInView = false;
                                    }
                                } else {
                                    // For rudder, one side owns the control at a time: touching a
                                    // stick zeroes the rudder and frees the other side's id and
                                    // highlight.
                                    Log.v("FsimSurfaceView", "rudder control");
                                    
                                    if (Def.rectContains(simSettings.getLeftStickRectExpanded(), touchPos)) {
                                        channel0TouchId = pointerId;
                                        flight.rudderControl = 0;
                                        FsimRenderer.drawHud = true;
                                        channel1TouchId = -1;
                                        FsimRenderer.drawTraffic = false;
                                        isTouchConsumed = true;
                                    }
                    
                                    if (!isTouchConsumed && (Def.rectContains(simSettings.getLeftPanelRectLarge(), touchPos) || Def.rectContains(simSettings.getLeftStickRectLarge(), touchPos))) {
                                        isInView = false;
                                    }
                    
                                    if (!isTouchConsumed && Def.rectContains(simSettings.getRightStickRectExpanded(), touchPos)) {
                                        channel1TouchId = pointerId;
                                        flight.rudderControl = 0;
                                        FsimRenderer.drawTraffic = true;
                                        channel0TouchId = -1;
                                        FsimRenderer.drawHud = false;
                                        isTouchConsumed = true;
                                    }
                    
                                    if (!isTouchConsumed && (Def.rectContains(simSettings.getRightPanelRectLarge(), touchPos) || Def.rectContains(simSettings.getRightStickRectLarge(), touchPos))) {
                                        isInView = false;
                                    }
                                }
                                
                            } else { // DPAD
                            
                                // With DPAD, the left slider takes a finger only when roll is
                                // locked and the right one only when pitch is locked.
                                if (simSettings.isRollLocked()) {
                                    if (Def.rectContains(simSettings.getSliderLeftRect(), touchPos)) {
                                        channel0TouchId = pointerId;
                                        FsimRenderer.drawHud = true;
                                        isTouchConsumed = true;
                                    }
                                    
                                    if (!isTouchConsumed && Def.rectContains(simSettings.ctrl1Base, touchPos)) {
                                        isInView = false;
                                    }
                                }
                                
                                if (!isTouchConsumed && simSettings.isPitchLocked()) {
                                    if (Def.rectContains(simSettings.getAircraftRectBExpanded(), touchPos)) {
                                        channel1TouchId = pointerId;
                                        FsimRenderer.drawTraffic = true;
                                        isTouchConsumed = true;
                                    }
                                    
                                    if (!isTouchConsumed && Def.rectContains(simSettings.ctrl2Base, touchPos)) {
                                        isInView = false;
                                    }
                                }
                                
                            }
                        }
            
                        // Gear and parachute buttons need roll assist off and no replay.
                        if (!isTouchConsumed && !simSettings.isRollAssistOn() && !simSettings.replayActive) {
                            
                            // gear
                            if (Def.rectContains(simSettings.getDpadAltRectExpanded(), touchPos)) {
                                gearTouchId = pointerId;
                                FsimRenderer.drawLabels = true;
                                isTouchConsumed = true;
                            }
                            
                            if (!isTouchConsumed && Def.rectContains(simSettings.getDpadAltRectLarge(), touchPos)) {
                                isInView = false;
                            }
            
                            // parachute
                            if (!isTouchConsumed && Def.rectContains(simSettings.getDpadRectExpanded(), touchPos)) {
                                chuteTouchId = pointerId;
                                FsimRenderer.drawAirports = true;
                                isTouchConsumed = true;
                            }
                            
                            if (!isTouchConsumed && Def.rectContains(simSettings.getDpadRectLarge(), touchPos)) {
                                isInView = false;
                            }
                            
                        }
                    }
                    
                    if (!isTouchConsumed) {
                        if (pauseTouchId == -1) {
                    
                            // mode toggle
                            if (FsimRenderer.isEnabled()) {
                                
                                // Camera mode buttons, tried even while stopped; each sets its
                                // highlight flag while held and pushes the hide time far out so
                                // the buttons stay shown. The toggle at rect D counts only while a
                                // replay is active.
                                if (simSettings.isReplayActive() && Def.rectContains(simSettings.getTouchRectDExpanded(), touchPos)) {
                                    FsimRenderer.drawTerrain = true;
                                    FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 1000000;
                                    toggleTouchId = pointerId;
                                    isTouchConsumed = true;
                                }
                                
                                if (!isTouchConsumed && Def.rectContains(simSettings.getTouchRectAExpanded(), touchPos)) {
                                    FsimRenderer.drawRunway = true;
                                    FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 1000000;
                                    mode0TouchId = pointerId;
                                    isTouchConsumed = true;
                                }
                                
                                if (!isTouchConsumed && Def.rectContains(simSettings.getTouchRectBExpanded(), touchPos)) {
                                    FsimRenderer.audioMuted = true;
                                    FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 1000000;
                                    mode1TouchId = pointerId;
                                    isTouchConsumed = true;
                                }
                                
                                if (!isTouchConsumed && Def.rectContains(simSettings.getTouchRectCExpanded(), touchPos)) {
                                    FsimRenderer.debugView = true;
                                    FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 1000000;
                                    mode2TouchId = pointerId;
                                    isTouchConsumed = true;
                                }
                                
                                if (!isTouchConsumed && Def.rectContains(simSettings.getTouchRectEExpanded(), touchPos)) {
                                    FsimRenderer.drawReflections = true;
                                    FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 1000000;
                                    mode3TouchId = pointerId;
                                    isTouchConsumed = true;
                                }                
                            
                                if (!isTouchConsumed && Def.rectContains(simSettings.getTouchRectFExpanded(), touchPos)) {
                                    FsimRenderer.drawFog = true;
                                    FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 1000000;
                                    mode4TouchId = pointerId;
                                    isTouchConsumed = true;
                                }
                                
                                if (!isTouchConsumed && Def.rectContains(simSettings.getTouchRectGExpanded(), touchPos)) {
                                    FsimRenderer.drawStars = true;
                                    FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 1000000;
                                    mode5TouchId = pointerId;
                                    isTouchConsumed = true;
                                }
                                
                                if (!isTouchConsumed && Def.rectContains(simSettings.getTouchRectHExpanded(), touchPos)) {
                                    FsimRenderer.drawSun = true;
                                    FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 1000000;
                                    mode6TouchId = pointerId;
                                    isTouchConsumed = true;
                                }      
                                
                                // Replay slider in alt mode, one scrub finger at a time, tested as
                                // knob, then track, then right button; a touch on the plain knob
                                // rect outside these only clears isInView.
                                if (!isTouchConsumed && simSettings.isAltModeOn() && replayScrubTouchId == -1) {
                                    
                                    if (Def.rectContains(simSettings.getSliderKnobRectExpanded(), touchPos)) {
                                        FsimRenderer.dirtyN = true;
                                        FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 1000000;
                                        replayScrubTouchId = pointerId;
                                        isTouchConsumed = true;
                                        // Scrubbing stops the animation and remembers whether it
                                        // ran, so releaseTouch can restart it.
                                        wasAnimating = FsimRenderer.isAnimating();
                                        if (FsimRenderer.isAnimating()) {
                                            renderer.stopAnimation();
                                        }
                                    } else if (Def.rectContains(simSettings.getSliderTrackRectLarge(), touchPos)) {
                                        FsimRenderer.dirtyM = true;
                                        FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 1000000;
                                        menuTouchId = pointerId;
                                        isTouchConsumed = true;
                                    } else if (Def.rectContains(simSettings.getSliderRightRectExpanded(), touchPos)) {
                                        FsimRenderer.dirtyO = true;
                                        FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 1000000;
                                        replayTouchId = pointerId;
                                        isTouchConsumed = true;
                                    } else if(Def.rectContains(simSettings.getSliderKnobRect(), touchPos)) { 
                                        isInView = false;
                                    }
                                }
                            }
                            
                            // An unclaimed finger becomes the first gesture finger when stopped,
                            // or when it is not near a control and more than 10 px inside every
                            // edge. Each such down counts one tap and turns three-finger mode off.
                            if (!isTouchConsumed && (!FsimRenderer.isAnimating() || (isInView && touchPos.x > 10 && touchPos.x < width - 10 && touchPos.y > 10 && touchPos.y < height - 10))) {
                                pauseTouchId = pointerId;
                                threeFingerActive = false;
                                
                                pauseTouchTime = eventTime;
                                Def.logV("pauseTouchStart = %d", new Object[]{pauseTouchTime});
                                
                                pauseTapCount++;
                                
                                firstTouchPos = touchPos;
                
                                // A possible tap needs the 10 px margin even while stopped, so a
                                // touch at the very edge can still drag but never pauses.
                                if (touchPos.x > 10 && touchPos.x < settings.viewport.width()-10 && touchPos.y > 10 && touchPos.y < settings.viewport.height()-10) {
                                    pauseGestureActive = true;
                                    SimSettings.getInstance().layoutDirty = false;
                                }
                            }
                        } else if (secondPauseTouchId == -1) {
                            // A second unclaimed finger starts a pinch: it ends any possible tap,
                            // moves the count to secondTapCount and records the start distance and
                            // FOV. With firstTouchPos unset the start distance is 0.
                            secondPauseTouchId = pointerId;
                            secondTouchTime = eventTime;
                            
                            pauseTapCount = 0;
                            secondTapCount++;
                            
                            secondTouchPos = touchPos;
                            pauseGestureActive = false;
                            
                            final PointF first = firstTouchPos;
                            final PointF second = secondTouchPos;
                            float dx = (second != null && first != null) ? first.x - second.x : 0.0f;
                            float dy = (second != null && first != null) ? first.y - second.y : 0.0f;
                            pinchStartDistance = FloatMath.sqrt(dy * dy + dx * dx);
                            pinchStartZoom = simSettings.getCameraFov();
                            
                        } else if (thirdTouchId == -1) {
                            // A third finger switches to three-finger mode and moves the count to
                            // thirdTapCount; a fourth finger is not claimed at all.
                            threeFingerActive = true;
                            thirdTouchId = pointerId;
                            thirdTouchTime = eventTime;
                            
                            secondTapCount = 0;
                            thirdTapCount++;
                            
                            thirdTouchPos = touchPos;
                        }
                    }
                    
                    // While stopped, a redraw is requested so the highlight shows at once.
                    if (!FsimRenderer.isAnimating()) {
                        requestRedraw();
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        } else if (action == MotionEvent.ACTION_UP ||
                   action == MotionEvent.ACTION_POINTER_UP) {
            // The lifted pointer is released here; the other pointers in the event go on to the
            // move loop below.
            releaseTouch(event.getPointerId(pointerIndex), new PointF(event.getX(pointerIndex), event.getY(pointerIndex)), eventTime);
        } else {
            // -1 matches no index, so every pointer of this event goes through the move loop.
            pointerIndex = -1;
        }

        // When the last finger lifts, every claim and highlight flag is cleared, including any
        // that releaseTouch did not match.
        if (action == MotionEvent.ACTION_UP) {
            resetTouches();
        }
        
        // On cancel, gear and chute ids are cleared first so releaseTouch does not fire those
        // commands; each pointer is then released and all state reset.
        if (action == MotionEvent.ACTION_CANCEL) {
            // Loop over all active pointers
            for (int ii = 0; ii < pointerCount; ii++) {

                int pointerId = event.getPointerId(ii);
                PointF touchPos = new PointF(event.getX(ii), event.getY(ii));
                
                Def.logV("-- touches cancelled --", new Object[0]);
                
                if (pointerId == gearTouchId) {
                    gearTouchId = -1;
                } else if (pointerId == chuteTouchId) {
                    chuteTouchId = -1;
                }
                
                releaseTouch(pointerId, touchPos, eventTime);
                resetTouches();
            }
        } else {
            // Other pointers of a down or up event, and all of a move event, update whatever they
            // hold from their delta since lastTouchX/Y.
            for (int ii = 0; ii < pointerCount; ii++) {
                // Ignore already handled pointer
                if (ii != pointerIndex) {
                    int pointerId = event.getPointerId(ii);
                             
                    // only ids that fit the last-touch arrays
                    if (pointerId < 0 || pointerId > 9) {
                        continue;
                    }
                    
                    PointF touchPos = new PointF(event.getX(ii), event.getY(ii));
                    
                    final Settings settings = Settings.getInstance();
                    final SimSettings simSettings = SimSettings.getInstance();
                    final FlightState flight = simSettings.flightData;
                    
                    // A first finger that moves so that Def.distanceSquared from its start exceeds
                    // 64 (4*4*4) stops being a possible tap, and a later delayedPause will not act
                    // on it.
                    if (pauseGestureActive && pointerId == pauseTouchId && Def.distanceSquared(touchPos, firstTouchPos) > 4*4*4) {
                        pauseGestureActive = false;
                    }
                    
                    // ignore moves during the first 100 ms of each gesture finger
                    boolean isTooEarly = (pointerId == pauseTouchId && eventTime - pauseTouchTime < 100)
                            || (pointerId == secondPauseTouchId && eventTime - secondTouchTime < 100)
                            || (pointerId == thirdTouchId && eventTime - thirdTouchTime < 100);
                    
                    // During the dead time no input is applied, but lastTouchX/Y still update at
                    // the end, so that motion is dropped from per-event deltas. Any counted move
                    // of a gesture finger clears all tap counts.
                    if (!isTooEarly) {
                        if (pointerId == pauseTouchId || pointerId == secondPauseTouchId || pointerId == thirdTouchId) {
                            pauseTapCount = 0;
                            secondTapCount = 0;
                            thirdTapCount = 0;
                        }
                        

                        // Single-finger look drag, once the finger is no longer a possible tap.
                        // The delta is taken from firstTouchPos, which only this branch updates,
                        // so motion made during the dead time is applied on the first counted
                        // move.
                        if (pointerId == pauseTouchId && secondPauseTouchId == -1 && !pauseGestureActive) {
                            double dragx = touchPos.x - firstTouchPos.x;
                            double dragy = touchPos.y - firstTouchPos.y;
                            
                            pauseGestureActive = false;
                            
                            if (!threeFingerActive) {
                                
                                // In external view with camera view 0 or 1, a drag restores the
                                // controls and shows the camera buttons for 3 s.
                                if (simSettings.isExternalView() && (simSettings.getCameraView() == 0 || simSettings.getCameraView() == 1)) {
                                    simSettings.restoreControls();
                                    FsimRenderer.setEnabled(true);
                                    FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 3;
                                }
                                
                                simSettings.layoutDirty = false;
                                
                                // The drag scales with the FOV: at FOV 60 on a 1920 px viewport, a
                                // 192 px horizontal drag adds 6 to pitchControl. In view 1 the
                                // factor is -180, so the same drag subtracts 18. Both axes divide
                                // by the viewport width.
                                float f = simSettings.getCameraFov();
                                
                                if (simSettings.getCameraView() == 1) {
                                    f = -180;
                                }
                                
                                
                                simSettings.setPitchControl(simSettings.getPitchControl() + f * ((float) dragx / settings.viewport.width()));
                                simSettings.setBankControl(simSettings.getBankControl() - f * ((float) dragy / settings.viewport.width()));
                                
                                firstTouchPos = touchPos;
                            }
                        }
                        
                        // Pinch runs with exactly two gesture fingers and three-finger mode off;
                        // the FOV changes inversely with finger distance.
                        if (!threeFingerActive && secondPauseTouchId != -1 && pauseTouchId != -1 && thirdTouchId == -1 && (pointerId == pauseTouchId || pointerId == secondPauseTouchId)) {
                             
                            if (simSettings.isExternalView()) { // pinch drag
                                simSettings.restoreControls();
                                FsimRenderer.setEnabled(true);
                                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 3;
                            }
                            
                            simSettings.layoutDirty = false;
                            
                            // The distance uses the stored positions before this move is written
                            // back, so the zoom trails by one event. From FOV 60 with fingers 200
                            // px apart, spreading to 400 px gives 60 * 200 / 400 = 30.
                            float dx = firstTouchPos.x - secondTouchPos.x;
                            float dy = firstTouchPos.y - secondTouchPos.y;
                            float newDistance = FloatMath.sqrt(dy * dy + dx * dx);
                            float newZoom = pinchStartZoom * pinchStartDistance / newDistance;
                            simSettings.setFovForView(newZoom);
                            
                            simSettings.flapsDirty = false;
                            
                            if (pointerId == pauseTouchId) {
                                firstTouchPos = touchPos;
                            } else if (pointerId == secondPauseTouchId) {
                                secondTouchPos = touchPos;
                            }
                        } else if (secondPauseTouchId != -1 && pauseTouchId != -1 && thirdTouchId != -1 && (pointerId == pauseTouchId || pointerId == secondPauseTouchId || pointerId == thirdTouchId)) { // three finger drag
                            simSettings.layoutDirty = false;
                            
                            PointF lastTouch;
                            
                            if (pointerId == pauseTouchId) {
                                lastTouch = firstTouchPos;
                                firstTouchPos = touchPos;
                            } else if (pointerId == secondPauseTouchId) {
                                lastTouch = secondTouchPos;
                                secondTouchPos = touchPos;
                            } else if (pointerId == thirdTouchId) {
                                lastTouch = thirdTouchPos;
                                thirdTouchPos = touchPos;
                            } else {
                                throw new AssertionError("something went wrong during pinch or 3-finger drag gesture recognition");
                            }
                            
                            // Horizontal motion is weighted half as much as vertical.
                            float pitch = (touchPos.x - lastTouch.x) * 0.33f * 0.5f;
                            float bank = (touchPos.y - lastTouch.y) * 0.33f;

                            
                            // In view 0 the step is rotated by pitchControl read as degrees
                            // (0.017453292 is pi/180) into yaw and roll, scaled by 1.024 / width;
                            // on a 1024 px viewport a 100 px vertical drag at pitchControl 0 adds
                            // 0.033 to roll. View 1 uses only the vertical part at twice that
                            // scale; other views ignore the drag.
                            if(simSettings.getCameraView() == 0) {
                                final float cosheading = FloatMath.cos(simSettings.getPitchControl() * 0.017453292f);
                                final float sinheading = FloatMath.sin(simSettings.getPitchControl() * 0.017453292f);
                                
                                simSettings.setYawControl(simSettings.getYawControl() + (-bank * sinheading - pitch * cosheading) * 0.001f * 1024f/settings.viewport.width());
                                simSettings.setRollControl((bank * cosheading - pitch * sinheading) * 0.001f * 1024f/settings.viewport.width() + simSettings.getRollControl());
                            } else if(simSettings.getCameraView() == 1) {

                                simSettings.setRollControl(bank * 0.002f * 1024f/settings.viewport.width() + simSettings.getRollControl());
                            }
                                

                            // Drags clear inputDirty, layoutDirty and flapsDirty, the same flags
                            // the tap resets in releaseTouch set.
                            simSettings.inputDirty = false;
                        }
                        
                        // throttle input
                        if (pointerId == throttleTouchId) {
                            // Vertical drag changes speedbrakeControl by 1.5 per panel height,
                            // clamped to 0..1: on a 400 px panel a 100 px downward move adds
                            // 0.375.
                            float newThrottle = flight.speedbrakeControl + (touchPos.y - lastTouchY[pointerId])/ simSettings.mainPanelRect.height() * 1.5f;
                            flight.speedbrakeControl = (float) Math.max(0, Math.min(1, newThrottle));
                            
                        } else if (pointerId == channel0TouchId) {
                            // With DPAD, 0.375 of the base size spans one full unit: on a 200 px
                            // tall base a 75 px upward move adds 1 to aileron input. On the ground
                            // a leftward drag brakes the left wheel harder, half the panel width
                            // giving the full range; in the air the rudder is clamped to -1..0.
                            float deltaX = touchPos.x - lastTouchX[pointerId];
                            float deltaY = touchPos.y - lastTouchY[pointerId];
                            
                            if (settings.control == Def.Control.DPAD) {
                                simSettings.setAileronInput(simSettings.getAileronInput() - deltaY/(simSettings.ctrl1Base.height()*0.375f));
                                simSettings.setElevatorInput(simSettings.getElevatorInput() + ( + deltaX/(simSettings.ctrl1Base.width()*0.375f)));
                            } else if (flight.wow && !settings.wheelbrakesTilt) {
                                float wheelbrake = flight.wheels[0].brake - deltaX / simSettings.getLeftPanelRectLarge().width() * 2;

                                flight.wheels[0].brake = (float) Math.max(0, Math.min(1, wheelbrake));
                            } else {
                                float rudder = flight.rudderControl + deltaX / simSettings.getLeftPanelRectLarge().width() * 2;
                                
                                flight.rudderControl = (float) Math.max(-1, Math.min(0, rudder));
                            }
                        } else if (pointerId == channel1TouchId) {
                            // Mirrors channel 0: DPAD drives rudder and throttle input, on the
                            // ground a rightward drag brakes the right wheel, and in the air the
                            // rudder is clamped to 0..1.
                            float deltaX = touchPos.x - lastTouchX[pointerId];
                            float deltaY = touchPos.y - lastTouchY[pointerId];
                            
                            if (settings.control == Def.Control.DPAD) {
                                simSettings.setRudderInput(simSettings.getRudderInput() - deltaY/(simSettings.ctrl2Base.height()*0.375f));
                                simSettings.setThrottleInput(simSettings.getThrottleInput() + deltaX/(simSettings.ctrl2Base.width()*0.375f));
                                
                                
                                Log.v("FsimSurfaceView", "simSettings.rcChannel2(): " + simSettings.getRudderInput() + ", deltay" + deltaY + ", res: " + (simSettings.getRudderInput() - deltaY/(simSettings.ctrl2Base.height())));
                                Log.v("FsimSurfaceView", "simSettings.rcChannel3(): " + simSettings.getThrottleInput() + ", deltax" + deltaX + ", res: " + (simSettings.getThrottleInput() - deltaY/(simSettings.ctrl2Base.width())));
                            } else if (flight.wow && !settings.wheelbrakesTilt) {
                                float wheelbrake = flight.wheels[1].brake + deltaX / simSettings.getRightPanelRectLarge().width() * 2;
                                
                                flight.wheels[1].brake = (float) Math.max(0, Math.min(1, wheelbrake));
                            } else {    
                                float rudder = flight.rudderControl + deltaX / simSettings.getRightPanelRectLarge().width() * 2;
                                
                                flight.rudderControl = (float) Math.max(0, Math.min(1, rudder));
                            }
                        } else if (pointerId == replayScrubTouchId) {
                            // The frame index moves in proportion to knob travel, the knob width
                            // less 32 px: with a 1000-tick window and a 232 px knob, a 20 px drag
                            // moves 100 ticks. It is clamped to 0..window-8, which gives 0 when
                            // replayIndex is 0, then audio is brought to the new frame.
                            float dx = touchPos.x - lastTouchX[pointerId];
                        
                            final int playbackWindowTicks = flight.replay.replayIndex > 0 ? (flight.replay.replayIndex-1) * FlightDynamics.ticksPerReplayStep : 0;
                            
                            final int ticks = Math.round((dx)/(simSettings.sliderKnobRectB.width()-32.0f) * playbackWindowTicks);
                                                        
                            FsimRenderer.frameIndex = Math.max(0, Math.min(playbackWindowTicks-8, ticks + FsimRenderer.frameIndex));
                            if (!settings.audio3D) {
                                FsimRenderer.soundBank.refresh();
                            } else {
                                FsimRenderer.audioPlayer.resync();
                            }
                        } else if (pointerId == gearTouchId) {
                            FsimRenderer.drawLabels = Def.rectContains(simSettings.getDpadAltRectExpanded(), touchPos);
                        } else if (pointerId == chuteTouchId) {
                            FsimRenderer.drawAirports = Def.rectContains(simSettings.getDpadRectExpanded(), touchPos);
                        } else if (pointerId == toggleTouchId) {
                            FsimRenderer.drawTerrain = Def.rectContains(simSettings.getTouchRectDExpanded(), touchPos);
                        } else if (pointerId == mode0TouchId) {
                            FsimRenderer.drawRunway = Def.rectContains(simSettings.getTouchRectAExpanded(), touchPos);
                        } else if (pointerId == mode2TouchId) {
                            FsimRenderer.debugView = Def.rectContains(simSettings.getTouchRectCExpanded(), touchPos);
                        } else if (pointerId == mode1TouchId) {
                            FsimRenderer.audioMuted = Def.rectContains(simSettings.getTouchRectBExpanded(), touchPos);
                        }  else if (pointerId == mode3TouchId) {
                            FsimRenderer.drawReflections = Def.rectContains(simSettings.getTouchRectEExpanded(), touchPos);
                        }  else if (pointerId == mode4TouchId) {
                            FsimRenderer.drawFog = Def.rectContains(simSettings.getTouchRectFExpanded(), touchPos);
                        } else if (pointerId == mode5TouchId) {
                            FsimRenderer.drawStars = Def.rectContains(simSettings.getTouchRectGExpanded(), touchPos);
                        } else if (pointerId == mode6TouchId) {
                            FsimRenderer.drawSun = Def.rectContains(simSettings.getTouchRectHExpanded(), touchPos);
                        } else if (pointerId == pauseButtonTouchId) {
                            FsimRenderer.drawMoon = Def.rectContains(simSettings.getTopRightRectAExpanded(), touchPos);
                        } else if (pointerId == menuTouchId) {
                            FsimRenderer.dirtyM = Def.rectContains(simSettings.getSliderTrackRectLarge(), touchPos);
                        } else if (pointerId == replayTouchId) {
                            FsimRenderer.dirtyO = Def.rectContains(simSettings.getSliderRightRectExpanded(), touchPos);
                        } else if (pointerId == cinematicTouchId) {
                            FsimRenderer.cameraLocked = Def.rectContains(simSettings.getTopRightRectBExpanded(), touchPos);
                        }
                    }
                    
                    // Stored for every valid pointer, including ones in their dead time or holding
                    // nothing.
                    lastTouchX[pointerId] = event.getX(ii);
                    lastTouchY[pointerId] = event.getY(ii);
                }
            }
        }
        
        if (!FsimRenderer.isAnimating()) {
            requestRedraw();
        }
            
        return true;
    }
    
    /**
     * Clears every highlight flag set on down and frees every control and gesture id; tap counts,
     * touch positions and delayedPauseCount are left as they are.
     */
    private void resetTouches() {
        FsimRenderer.drawSmoke = false;
        FsimRenderer.drawHud = false;
        FsimRenderer.drawTraffic = false;
        FsimRenderer.drawLabels = false;
        FsimRenderer.drawAirports = false;
        FsimRenderer.drawTerrain = false;
        FsimRenderer.drawRunway = false;
        FsimRenderer.audioMuted = false;
        FsimRenderer.debugView = false;
        FsimRenderer.drawReflections = false;
        FsimRenderer.drawFog = false;
        FsimRenderer.drawStars = false;
        FsimRenderer.drawSun = false;
        FsimRenderer.drawMoon = false;
        FsimRenderer.dirtyM = false;
        FsimRenderer.dirtyN = false;
        FsimRenderer.dirtyO = false;
        
        throttleTouchId = -1;
        channel0TouchId = -1;
        channel1TouchId = -1;
        chuteTouchId = -1;
        gearTouchId = -1;
        
        pauseTouchId = -1;
        secondPauseTouchId = -1;
        thirdTouchId = -1;
        toggleTouchId = -1;
        mode0TouchId = -1;
        mode1TouchId = -1;
        mode2TouchId = -1;
        mode3TouchId = -1;
        mode4TouchId = -1;
        mode5TouchId = -1;
        mode6TouchId = -1;
        pauseButtonTouchId = -1;
        cinematicTouchId = -1;
        menuTouchId = -1;
        replayScrubTouchId = -1;
        replayTouchId = -1;
    }
    
    /**
     * Runs 250 ms after a quick single-finger release, and only the call that brings
     * delayedPauseCount to 0 acts. If the finger stayed a possible tap with exactly one tap
     * counted, it opens the pause menu when stopped outside alt mode and the flight is neither
     * frozen nor crashed, and toggles FsimRenderer enabled while animating or in alt mode. The tap
     * counts are then zeroed, closing the double and triple tap window.
     */
    public void delayedPause() {
        Log.v("FsimSurfaceView", "delayedPauseFired: " + delayedPauseCount);

        if (--delayedPauseCount == 0) {
            if (pauseGestureActive) {
                Log.v("FsimSurfaceView", "delaydPause() fired");
                pauseTouchId = -1;
                
                final SimSettings simSettings = SimSettings.getInstance();
                final FlightState flight = simSettings.flightData;
              
                if (pauseTapCount == 1) {
                    if(!FsimRenderer.isAnimating() && !simSettings.isAltModeOn()) {
                            
                        if (!flight.frozen && !flight.crash && !simSettings.isAltModeOn()) {
                            FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9.0;
                            showPauseMenu();
                        }
                     } else {
                         // The hide time is pushed far out while stopped and set 9 s ahead while
                         // running.
                         FsimRenderer.setEnabled(!FsimRenderer.isEnabled());
                         
                         Log.v("FsimSurfaceView", "cameraButtonsVisible: " + FsimRenderer.isEnabled());
                     
                         if (!FsimRenderer.isAnimating()) {
                             requestRedraw();
                             FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 100000000;
                         } else {
                             FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9.0;
                         }                  
                     }
                }
            }
            pauseTapCount = 0;        
            secondTapCount = 0;        
            thirdTapCount = 0;
        }
    }
    
    /**
     * Handles one lifted finger: gesture fingers shift slots or trigger tap actions, and control
     * fingers drop their highlight and commit their command if still inside the button. Only the
     * first matching branch runs.
     */
    private void releaseTouch(final int pointerId, final PointF touchPos, final long eventTime) {
        final Settings settings = Settings.getInstance();
        final SimSettings simSettings = SimSettings.getInstance();
        final FlightState flight = simSettings.flightData;
        
        // third, second and first finger here
        if (pauseTouchId != -1 && secondPauseTouchId != -1 && thirdTouchId != -1) {
            if (pointerId == pauseTouchId) {
                pauseTouchId = thirdTouchId;
                thirdTouchId = -1;
                firstTouchPos = thirdTouchPos;
            } else if (pointerId == secondPauseTouchId) {
                secondPauseTouchId = thirdTouchId;
                thirdTouchId = -1;
                secondTouchPos = thirdTouchPos;
            } else if (pointerId == thirdTouchId) {
                thirdTouchId = -1;
            }
        } else if (pauseTouchId != -1 && secondPauseTouchId != -1) {
            if (pointerId == pauseTouchId) {
                pauseTouchId = secondPauseTouchId;
                secondPauseTouchId = -1;
                firstTouchPos = secondTouchPos;
            } else if (pointerId == secondPauseTouchId) {
                secondPauseTouchId = -1;
            }
        } else if (pointerId == pauseTouchId) {
            // Last gesture finger: the tap counts choose the action. The reset loops run only
            // while stopped; while animating only the matching dirty flag is set.
            Log.v("FsimSurfaceView", "pauseTouchId");
            pauseTouchId = -1;

            
            if (thirdTapCount == 2) {    // three-finger double tap: reset roll and yaw
                simSettings.inputDirty = true;
                if (!FsimRenderer.isAnimating()) {
                    // Twenty steps of 0.8 leave about 1.2% (0.8^20) of roll and yaw, and a frame
                    // is requested after each step so the change animates.
                    for(int k = 0; k < 20; k++)
                    {
                        simSettings.setRollControl(simSettings.getRollControl() * 0.8f);
                        simSettings.setYawControl(simSettings.getYawControl() * 0.8f);
                        requestRedraw();
                    }
                }
            } else if (secondTapCount == 2) { // two-finger double tap: reset field of view
                simSettings.flapsDirty = true;
                    
                if (!FsimRenderer.isAnimating()) {
                    for(int k = 0; k < 20; k++)
                    {
                        if (simSettings.getCameraView() == 0) {
                            // Each step moves 20% of the way toward a target: the focal length in
                            // view 0, 45 (9 / 0.2) in view 1, and atan(100 / cameraDistance) in
                            // degrees otherwise.
                            simSettings.setFovForView(simSettings.getCameraFov() * 0.8f + simSettings.getFocalLength() * 0.19999999f);
                        } else if (simSettings.getCameraView() == 1) {
                            simSettings.setFovForView(simSettings.getCameraFov() * 0.8f + 8.999999f);
                        } else {
                            simSettings.setFovForView((float)Math.atan(100.0f / FsimRenderer.cameraDistance) * 57.29578f * 0.19999999f + simSettings.getCameraFov() * 0.8f);
                        }
                        requestRedraw();
                    }
                }
            } else if (pauseTapCount == 2) { // double tap: reset pitch and bank
                simSettings.layoutDirty = true;
                    
                if (!FsimRenderer.isAnimating()) {
                    // The same twenty steps of 0.8 for pitch and bank.
                    for(int k = 0; k < 20; k++)
                    {
                        simSettings.setPitchControl(simSettings.getPitchControl() * 0.8f);
                        simSettings.setBankControl(simSettings.getBankControl() * 0.8f);
                        requestRedraw();
                    }
                }    
            } else if (pauseTapCount == 3) { // triple tap: reset everything
                // The controls are restored first; then thirty steps of 0.9 leave about 4%
                // (0.9^30) of each angle, while the FOV moves 10% per step toward the focal length
                // in view 0, 45 in view 1, and atan(50 / cameraDistance) in degrees otherwise.
                simSettings.layoutDirty = true;
                simSettings.inputDirty = true;
                simSettings.flapsDirty = true;
                simSettings.restoreControls();
                
                if (!FsimRenderer.isAnimating()) {
                    for(int k = 0; k < 30; k++)
                    {
                        simSettings.setPitchControl(simSettings.getPitchControl() * 0.9f);
                        simSettings.setBankControl(simSettings.getBankControl() * 0.9f);
                        simSettings.setRollControl(simSettings.getRollControl() * 0.9f);
                        simSettings.setYawControl(simSettings.getYawControl() * 0.9f);
                        
                        if (simSettings.getCameraView() == 0) {
                            simSettings.setFovForView(simSettings.getCameraFov() * 0.9f + simSettings.getFocalLength() * 0.100000024f);
                        } else if (simSettings.getCameraView() == 1) {
                            simSettings.setFovForView(simSettings.getCameraFov() * 0.9f + 4.500001f);
                        } else {
                            simSettings.setFovForView((float)Math.atan(50.0f / FsimRenderer.cameraDistance) * 57.29578f * 0.100000024f + simSettings.getCameraFov() * 0.9f);
                        }
                        requestRedraw();
                    }
                }
            } else {
                // A release within 500 ms counts as a possible tap, unless wheelstop or crash is
                // set while stopped; delayedPauseCount rises with each post so delayedPause can
                // tell which call is last. A slower release drops the tap count instead.
                if (eventTime - pauseTouchTime < 500 && (!(flight.wheelstop || flight.crash) || FsimRenderer.isAnimating())) { // time limit for double tap
                    delayedPauseCount++;
    
                    postDelayed(new Runnable() {
                        public void run() {
                            delayedPause();
                        }
                    }, 250);  
                    // ^ resets repeated tap count after delay
                } else {
                    pauseTapCount = 0;        
                    pauseTouchId = -1;
                }
            }
        } else if (pointerId == throttleTouchId) {
            FsimRenderer.drawSmoke = false;
            throttleTouchId = -1;
        }  else if (pointerId == channel0TouchId) {
            FsimRenderer.drawHud = false;
            channel0TouchId = -1;
            
            flight.rudderControl = 0;

            if (!settings.wheelbrakesTilt) {
                flight.wheels[0].brake = 0;
            }
        } else if (pointerId == channel1TouchId) {
            FsimRenderer.drawTraffic = false;
            channel1TouchId = -1;
            flight.rudderControl = 0;
            if (!settings.wheelbrakesTilt) {
                flight.wheels[1].brake = 0;
            }
        } else if (pointerId == gearTouchId) {
            if (Def.rectContains(simSettings.getDpadAltRectExpanded(), touchPos)) {

                // Each release inside the button moves the gear one step: not armed to armed, then
                // armed to down with gearDeployed set; once down, further taps do nothing.
                if (flight.gearState == Def.GearState.GEAR_NOT_ARMED) {
                    flight.gearState = Def.GearState.GEAR_ARMED;
                } else if (flight.gearState == Def.GearState.GEAR_ARMED) {
                    flight.gearState = Def.GearState.GEAR_DOWN;
                    flight.gearDeployed = true;
                }
            }
            FsimRenderer.drawLabels = false;
            gearTouchId = -1;
        } else if (pointerId == chuteTouchId) {
            if (Def.rectContains(simSettings.getDpadRectExpanded(), touchPos)) {
                
                // An armed chute deploys only with easKts of 90 or more; a deployed one is
                // jettisoned only once replayTime exceeds deployTime by more than 7.
                if (flight.chuteSystem.chute.state == chuteData.CHUTE_STATE.CHUTE_ARMED && flight.easKts >= 90) {
                    FlightDynamics.deployChute(flight);
                } else if (flight.chuteSystem.chute.state == chuteData.CHUTE_STATE.CHUTE_DEPLOYED && flight.replayTime - flight.chuteSystem.deployTime > 7) {
                    FlightDynamics.jettisonChute(flight);
                }
            }
            FsimRenderer.drawAirports = false;
            chuteTouchId = -1;
        } else if (pointerId == toggleTouchId) {
            // commit only if the pointer is still over the button
            if (Def.rectContains(simSettings.getTouchRectDExpanded(), touchPos)) {
                // The cinematic flag is set to the opposite of the current external view state; a
                // hit hides the buttons after 3 s, a miss after 9 s.
                simSettings.setCinematicFlag(!simSettings.isExternalView());
                
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 3;
            } else {
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9;
            }
            FsimRenderer.drawTerrain = false;
            toggleTouchId = -1;
        } else if (pointerId == mode0TouchId) {
            if (Def.rectContains(simSettings.getTouchRectAExpanded(), touchPos)) {
                simSettings.setCinematicFlag(false);
                simSettings.setCameraView(0);
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 3;
            } else {
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9;
            }
            FsimRenderer.drawRunway = false;
            mode0TouchId = -1;
        } else if (pointerId == mode1TouchId) {
            if (Def.rectContains(simSettings.getTouchRectBExpanded(), touchPos)) {
                simSettings.setCinematicFlag(false);
                simSettings.setCameraView(1);
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 3;
            } else {
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9;
            }
            FsimRenderer.audioMuted = false;
            mode1TouchId = -1;
        } else if (pointerId == mode2TouchId) {
            if (Def.rectContains(simSettings.getTouchRectCExpanded(), touchPos)) {
                simSettings.setCinematicFlag(false);
                simSettings.setCameraView(2);
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 3;
            } else {
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9;
            }
            FsimRenderer.debugView = false;
            mode2TouchId = -1;
        } else if (pointerId == mode3TouchId) {
            if (Def.rectContains(simSettings.getTouchRectEExpanded(), touchPos)) {
                simSettings.setCinematicFlag(false);
                simSettings.setCameraView(3);
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 3;
            } else {
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9;
            }
            FsimRenderer.drawReflections = false;
            mode3TouchId = -1;
        } else if (pointerId == mode4TouchId) {
            if (Def.rectContains(simSettings.getTouchRectFExpanded(), touchPos)) {
                simSettings.setCinematicFlag(false);
                simSettings.setCameraView(4);
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 3;
            } else {
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9;
            }
            FsimRenderer.drawFog = false;
            mode4TouchId = -1;
        } else if (pointerId == mode5TouchId) {
            if (Def.rectContains(simSettings.getTouchRectGExpanded(), touchPos)) {
                simSettings.setCinematicFlag(false);
                simSettings.setCameraView(5);
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 3;
            } else {
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9;
            }
            FsimRenderer.drawStars = false;
            mode5TouchId = -1;
        } else if (pointerId == mode6TouchId) {
            if (Def.rectContains(simSettings.getTouchRectHExpanded(), touchPos)) {
                simSettings.setCinematicFlag(false);
                simSettings.setCameraView(6);
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 3;
            } else {
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9;
            }   
            FsimRenderer.drawSun = false;
            mode6TouchId = -1;
        } else if (pointerId == pauseButtonTouchId) {
            if (Def.rectContains(simSettings.getTopRightRectAExpanded(), touchPos)) {
                
                // Toggles the pause menu; while stopped it does so only if the flight is neither
                // frozen nor crashed.
                if (FsimRenderer.isAnimating() || !flight.frozen && !flight.crash) {
                    showPauseMenu();
                }
            } else {
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9;
            }
            FsimRenderer.drawMoon = false;
            pauseButtonTouchId = -1;
        } else if (pointerId == menuTouchId) {
            // Releasing on the track toggles the animation, giving the buttons a 9 s hide time
            // when it starts.
            if (Def.rectContains(simSettings.getSliderTrackRectLarge(), touchPos)) {
                
                if (FsimRenderer.isAnimating()) {
                    renderer.stopAnimation();
                } else {
                    this.renderer.startAnimation();
                    FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9;
                }
            } else {
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9;
            }
            FsimRenderer.dirtyM = false;
            menuTouchId = -1;
        } else if (pointerId == replayTouchId) {
            if (Def.rectContains(simSettings.getSliderRightRectExpanded(), touchPos)) {
                // Seeks to ticksPerReplayStep * (replayIndex - 1), sets timeTick one step before
                // replayTimeTicks, leaves alt mode and starts the animation before showPauseMenu,
                // then brings the sound bank or, with 3D audio, the audio player to the new time.
                FlightDynamics.seekReplayFrame(flight, FlightDynamics.ticksPerReplayStep * (flight.replay.replayIndex-1));
                flight.timeTick = flight.replay.replayTimeTicks - FlightDynamics.ticksPerReplayStep;
                simSettings.setAltMode(false);
                this.renderer.startAnimation();
                showPauseMenu();
                
                if (!settings.audio3D) {
                    FsimRenderer.soundBank.refresh();
                } else {
                    FsimRenderer.audioPlayer.resync();
                }
            } else {
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9;
            }
            FsimRenderer.dirtyO = false;
            replayTouchId = -1;
        }
        else if (pointerId == replayScrubTouchId) {
            FsimRenderer.dirtyN = false;
            // The animation restarts only if it was running when the scrub began.
            if (wasAnimating) {
                renderer.startAnimation();
            }
            FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9;
            
            replayScrubTouchId = -1;
        
        }
        else if (pointerId == cinematicTouchId) {
            if (Def.rectContains(simSettings.getTopRightRectBExpanded(), touchPos)) {
                // A pending auto edit brings up the record screen through refresh(true);
                // cameraLocked is cleared on any release.
                if (settings.autoEditPending) {
                    refresh(true);
                }
             
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 3;
            } else {
                FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9;
            }
            FsimRenderer.cameraLocked = false;
            cinematicTouchId = -1;
        } 
        
        if (!FsimRenderer.isAnimating()) {
            requestRedraw();
        }
    }
    
    /**
     * Toggles between paused with the menu shown and running, based on isAnimating at call time.
     * The switch is posted to the UI thread, so it runs after the current event; stopping drops
     * keep-screen-on and shows the menu, starting hides it, keeps the screen on and sets a 9 s
     * hide time.
     */
    public void showPauseMenu() {
        Log.v("FsimSurfaceView", "showPauseMenu(), FsimRenderer.isAnimating() = " + FsimRenderer.isAnimating());
        
        if(FsimRenderer.isAnimating()) {
            post(new Runnable() {
                public void run() {
                    renderer.stopAnimation(); 
                    setKeepScreenOn(false);
                    
                    ((GLESActivity)getContext()).refreshPauseMenu(true);
                }
            });
        } else {
            
            post(new Runnable() {
                public void run() {
                    ((GLESActivity)getContext()).refreshPauseMenu(false);
                    setKeepScreenOn(true);
                    
                    renderer.startAnimation();
                    FsimRenderer.cameraButtonsHideTime = Def.currentTimeSeconds() + 9.0;
                }
            });
        }
    }
    
    /**
     * Posts a record screen change: with overlay it shows the screen and stops the animation,
     * without it hides the screen; keep-screen-on is dropped in both cases.
     */
    public void refresh(final boolean overlay) {
        post(new Runnable() {
            public void run() {
                if (overlay) {
                    ((GLESActivity)getContext()).setRecordVisible(true);
                    renderer.stopAnimation();
                    setKeepScreenOn(false);
                } else {
                    setKeepScreenOn(false); 
                    ((GLESActivity)getContext()).setRecordVisible(false);
                }
            }
        });
    }

    /**
     * Runs on the UI thread once ScreenRecorder has closed its files. The flight stays paused, and
     * the pause menu comes back unless the record screen is shown.
     */
    public void onRecordingStopped() {
        setKeepScreenOn(false);
        ((GLESActivity)getContext()).refreshPauseMenu(!((GLESActivity)getContext()).isOverlayVisible());
    }
}
