/*
 * Holds, as one process-wide singleton, the simulator's on-screen control layout together with its
 * camera, control and assist state. initLayout derives the touch rectangles from the viewport size
 * and must run before the rect getters. Those getters pick between base and alternate layouts by
 * the alt and secondary mode flags, and grow hit areas through two shared scratch rects. The
 * control and FOV setters send each value either to the external-camera copy or to the slot of the
 * active camera view, clamping per view, and clear the cached focal length that getFocalLength
 * rebuilds on demand. resetFlight seeds weather and approach geometry from the selected runway,
 * and restoreControls copies external-camera values back into cockpit state.
 */
package net.dorlevia.fsim.simulation;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.zentavel.EngineParams;
import net.dorlevia.fsim.AnimationFrames;
import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.FsimApp;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.flight.SmokeParticles;
import net.dorlevia.fsim.types.flight.replayType;

public final class SimSettings {
   /**
    * Created during static initialisation, before baseSize and the other size constants below are
    * assigned, so instance-field initializers and the constructor would see those constants as 0.
    * Here they are read only later, from initLayout and the rect getters.
    */
   private static final SimSettings instance = new SimSettings();

   // ── Dimension constants ──────────────────────────────────────
   public static final int baseSize = Def.baseSizePx > 0 ? Def.baseSizePx
         : (Def.baseSizePx = 72);
   /**
    * Sizes are rounded fractions of Def.baseSizePx. With 72: button 65, panel 216, small button 50, wide
    * 86, thin 22, icon and gauge 29, wide gauge 180, edge margin 144.
    */
   public static final int buttonSize = Math.round(Def.baseSizePx * 0.9f);
   public static final int panelSize = Math.round(Def.baseSizePx * 3.0f);
   public static final int dpadSize = Math.round(Def.baseSizePx * 0.9f);
   public static final int smallButtonSize = Math.round(Def.baseSizePx * 0.7f);
   public static final int wideSize = Math.round(Def.baseSizePx * 1.2f);
   public static final int thinSize = Math.round(Def.baseSizePx * 0.3f);
   public static final int iconSize = Math.round(Def.baseSizePx * 0.4f);
   public static final int gaugeSize = Math.round(Def.baseSizePx * 0.4f);
   public static final int wideGaugeSize = Math.round(Def.baseSizePx * 2.5f);
   public static final int edgeMargin = Math.round(Def.baseSizePx * 2.0f);
   /**
    * Like the sizes above, these read Def.baseSizePx, which the baseSize initializer has already
    * forced to 72 if it was not positive. With 72 they are 36, 72 and 288.
    */
   public static final int halfIconSize = Math.round(Def.baseSizePx / 2.0f);
   public static final int fullIconSize = Math.round(Def.baseSizePx);
   public static final int largePanelSize = Math.round(Def.baseSizePx * 4.0f);
   /**
    * Same value as gaugeSize; getMainPanelRect and initLayout use this name in the main panel
    * arithmetic.
    */
   public static final int gaugeSizeAlias = gaugeSize;
   /**
    * padRectSmall reuses scratchRectA and padRectLarge reuses scratchRectE, so a padded rect stays
    * valid only until the next call of the same helper.
    */
   private static RectF scratchRectA = new RectF(), scratchRectB = new RectF();
   private static RectF scratchRectC = new RectF(), scratchRectD = new RectF();
   private static RectF scratchRectE = new RectF();

   /**
    * Shared settings read for viewport size, control mode, HUD permission, recording flags and
    * weather; the reference is taken once, when the singleton is built.
    */
   private Settings2 gameState = Settings2.getInstance();

   /**
    * Each touch control has a Base, an AltA and an AltB rect. The getTouchRect getters return AltB
    * while alt mode is on, otherwise AltA while secondary mode is on, otherwise Base.
    * cornerBaseRect, ctrl4AltA and cornerLowerRect fill these three roles for getTouchRectD.
    */
   public RectF ctrl1Base, ctrl1AltA, ctrl1AltB, ctrl2Base, ctrl2AltA, ctrl2AltB;
   public RectF ctrl3Base, ctrl3AltA, ctrl3AltB, ctrl4AltA, cornerBaseRect, cornerLowerRect;
   public RectF ctrl5Base, ctrl5AltA, ctrl5AltB, ctrl6Base, ctrl6AltA, ctrl6AltB;
   public RectF ctrl7Base, ctrl7AltA, ctrl7AltB, ctrl8Base, ctrl8AltA, ctrl8AltB;
   public RectF topRightRectA, topRightRectB;
   /**
    * Four squares at one third of the height; getDpadRect and getDpadAltRect choose among them
    * when the control scheme is DPAD, and fall back to dpadRectStandard and dpadRectAlternate
    * otherwise.
    */
   public RectF dpadAltRectA, dpadAltRectB, dpadAltRectC, dpadAltRectD;
   private RectF dpadRectStandard;
   private RectF dpadRectAlternate;
   public RectF mainPanelRect, leftPanelRect, rightPanelRect;
   public RectF aircraftRectA, aircraftRectB;
   public RectF sliderLeftRect, sliderRightRect, sliderTrackRect, sliderKnobRectA, sliderKnobRectB, sliderKnobRectC;
	/**
	 * setCameraView sets this to whether the requested index differed from the current view;
	 * nothing here clears it.
	 */
	public boolean viewChanged;
	/**
	 * While true, the roll, pitch, yaw, throttle and speed assist getters report on,
	 * isReplayActive reports true, and outside alt mode cameraFlagB decides isExternalView.
	 * resetFlight sets it.
	 */
	public boolean replayActive;
	/**
	 * External-camera copies of roll, throttle, yaw, pitch and bank. The control setters write
	 * here, unclamped, whenever isExternalView is true, and restoreControls copies them back.
	 */
	public float manualRoll;
	public float manualThrottle;
	public float manualYaw;
	public float manualPitch;
	public float manualBank;

   // ── Control state ────────────────────────────────────────────
   private float rollControlSetting = 0,
	yawControlSetting = 0,
	bankControlSetting = 0,
	pitchControlSetting = 0,
	pitchControlAlt = 0,
	bankControlAlt = 0;
   /**
    * Roll value for camera view 1, clamped to -0.75..0.25. Outside external view it also drives
    * getThrottleValue, which maps it to 250..50.
    */
   public float sideStick = 0;
   /**
    * setCameraView clears layoutDirty and inputDirty, and sets flapsDirty only for views other
    * than 0 to 2 outside external view.
    */
   public boolean layoutDirty = false;
   public boolean inputDirty = false;
   public boolean flapsDirty = false;
   public float speedBrakeSetting = 0.0f;
   /**
    * Raw stick axes, each clamped to -1..1 by its setter: 0 aileron, 1 elevator, 2 rudder, 3
    * throttle. The getters may report an axis as 0 depending on control mode.
    */
   public float[] controlAxes = new float[4];
	/**
	 * resetFlight sets this back to true.
	 */
	public boolean active = true;
   /**
    * The public assist getters OR these with replayActive, while the axis gating in
    * getAileronInput and its siblings reads the raw speed and throttle fields, so replay does not
    * change that gating.
    */
   private boolean rollAssistEnabled;
   private boolean pitchAssistEnabled;
   private boolean yawAssistEnabled;
   private boolean flapsAssistEnabled;
   private boolean brakesAssistEnabled;
   private boolean throttleAssistEnabled;
   private boolean speedAssistEnabled;

   /** FOV per view index (8 entries: 7 views + external) */
   public float[] fovByView = {
         getDefaultFov(), 45.0f, 45.0f, 5.0f, 1.0f, 1.0f, 1.0f, 1.0f
   };

   // ── Scratch points for control-knob positions ────────────────

   private PointF scratchPointA = new PointF();
   private PointF scratchPointB = new PointF();
   /**
    * Holds 1 / tan(fov/2) for the active view, or 0 when it must be recomputed. Each change to
    * view, mode or FOV sets it back to 0.
    */
   private float cachedFocalLength;

   // ── Camera / mode flags ──────────────────────────────────────
   public boolean cameraFlagA = true;
   /**
    * These two decide isExternalView: cameraFlagA while alt mode is on, otherwise cameraFlagB
    * while replayActive is on. setCinematicFlag writes whichever one applies.
    */
   public boolean cameraFlagB = false;
   /**
    * Alt mode selects viewIndexAlt as the camera slot, the AltB touch rects and cameraFlagA for
    * the external-view test; it also makes isRollLocked and isPitchLocked false.
    */
   private boolean altModeOn = false;
   /**
    * Secondary mode changes only which touch rect family is returned, so setSecondaryMode leaves
    * the focal length cache alone.
    */
   private volatile boolean secondaryModeOn = false;

   /**
    * getSelectedRunway picks entries by position, 0 and 1 for KSC and 2 and 3 for Edwards, so the
    * order must be kept. resetFlight and getRunwayHeadingDelta use the chosen entry's headingDeg.
    */
   public AnimationFrames[] runways = {
         new AnimationFrames("Kennedy Space Center", "TTS",
               "Merritt Island, FL", "33", "ksc", "KSC33.png", false, 330.0f),
         new AnimationFrames("Kennedy Space Center", "TTS",
               "Merritt Island, FL", "15", "ksc", "KSC15.png", true, 150.0f),
         new AnimationFrames("Edwards Air Force Base", "EDW",
               "Antelope Valley, CA", "22L", "eafb", "EAFB22L.png", false, 220.0f),
         new AnimationFrames("Edwards Air Force Base", "EDW",
               "Antelope Valley, CA", "04R", "eafb", "EAFB04R.png", true, 40.0f)
   };

   /**
    * getFovAndBank returns this array, so each call overwrites the values from the previous one.
    */
   private float[] fovBankBuffer = new float[2];

	private boolean overlayShown;

   // ── Singleton ────────────────────────────────────────────────

   public static SimSettings getInstance() {
      return instance;
   }

   /**
    * Live flight state read by the stick, panel and slider getters; the constructor makes sure its
    * replay and smoke objects exist.
    */
   public FlightState flightData = new FlightState();
	public float zoomLevel = 0;
	/**
	 * Three camera-view slots. getCameraView reads externalViewIndex in external view, else
	 * viewIndexAlt in alt mode, else viewIndex, and setCameraView writes the same slot. initLayout
	 * resets viewIndex to 0 and viewIndexAlt to 1.
	 */
	public int viewIndexAlt = 0;
	public int viewIndex = 0;
	public int externalViewIndex = 0;
	/** Cockpit eye height adjustment in inches; nothing changes it, so the eye stays put. */
	public float eyeHeightInches = 0;

   private SimSettings() {
      // An existing replay object is kept, but the smoke particles are replaced on every
      // construction.
      if (flightData.replay == null) {
         flightData.replay = new replayType();
      }
      flightData.smoke = new SmokeParticles();
      // All assists start on except flaps and brakes, so isPitchBraking starts out false.
      rollAssistEnabled = true;
      pitchAssistEnabled = true;
		speedAssistEnabled = true;
		yawAssistEnabled = true;
		throttleAssistEnabled = true;
      flapsAssistEnabled = false;
      brakesAssistEnabled = false;
      Log.v("SimSettings", "initialized...");
   }

   // ── Input passthrough ────────────────────────────────────────

   public final float getAileronInput() {
      // The four axis getters share one pattern. Mode 1 passes aileron and throttle, mode 2 rudder
      // and throttle, mode 3 aileron and elevator, and mode 4 elevator and rudder. Turning the
      // speed assist off passes aileron and rudder; turning the throttle assist off passes
      // elevator and throttle. A gated axis reads as 0, which centers its knob in getAircraftRectA
      // or getAircraftRectB.
      boolean passthrough = gameState.controlMode == 1
            || gameState.controlMode == 3 || !speedAssistEnabled;
      return passthrough ? controlAxes[0] : 0.0f;
   }

   public final void setAileronInput(float value) {
      // Clamps to -1..1, so 1.7 is stored as 1. The value is stored even while the getter hides
      // this axis.
      controlAxes[0] = Math.max(-1.0f, Math.min(1.0f, value));
   }

   public final float getElevatorInput() {
      boolean passthrough = gameState.controlMode == 3
            || gameState.controlMode == 4 || !throttleAssistEnabled;
      return passthrough ? controlAxes[1] : 0.0f;
   }

   public final void setElevatorInput(float value) {
      controlAxes[1] = Math.max(-1.0f, Math.min(1.0f, value));
   }

   public final float getRudderInput() {
      boolean passthrough = gameState.controlMode == 2
            || gameState.controlMode == 4 || !speedAssistEnabled;
      return passthrough ? controlAxes[2] : 0.0f;
   }

   public final void setRudderInput(float value) {
      controlAxes[2] = Math.max(-1.0f, Math.min(1.0f, value));
   }

   public final float getThrottleInput() {
      boolean passthrough = gameState.controlMode == 1
            || gameState.controlMode == 2 || !throttleAssistEnabled;
      return passthrough ? controlAxes[3] : 0.0f;
   }

   public final void setThrottleInput(float value) {
      controlAxes[3] = Math.max(-1.0f, Math.min(1.0f, value));
   }

   /**
    * False in alt mode. Otherwise it is false only when controlMode is 2 and both the speed and
    * throttle assists are on. For example, mode 3 with all assists on gives true here and false
    * from isPitchLocked.
    */
   public final boolean isRollLocked() {
      return !altModeOn
            && (gameState.controlMode != 2 || !speedAssistEnabled || !throttleAssistEnabled);
   }

   public final boolean isPitchLocked() {
      return !altModeOn
            && (gameState.controlMode != 3 || !speedAssistEnabled || !throttleAssistEnabled);
   }

   /**
    * replayActive forces this to report on; the stored switch is left untouched and applies again
    * once replay ends.
    */
   public final boolean isRollAssistOn() {
      return rollAssistEnabled || replayActive;
   }

   public final void setRollAssist(boolean enabled) {
      rollAssistEnabled = enabled;
   }

   public final boolean isPitchAssistOn() {
      return pitchAssistEnabled || replayActive;
   }

   public final void setPitchAssist(boolean enabled) {
      pitchAssistEnabled = enabled;
   }

   public final boolean isYawAssistOn() {
      return yawAssistEnabled || replayActive;
   }

   public final void setYawAssist(boolean enabled) {
      yawAssistEnabled = enabled;
   }

   public final boolean isThrottleAssistOn() {
      return throttleAssistEnabled || replayActive;
   }

   public final void setThrottleAssist(boolean enabled) {
      throttleAssistEnabled = enabled;
   }

   /**
    * Reports the brakes assist switch, which the constructor sets to false.
    */
   public final boolean isPitchBraking() {
      return brakesAssistEnabled;
   }

   public final boolean isSpeedAssistOn() {
      return speedAssistEnabled || replayActive;
   }

   public final void setSpeedAssist(boolean enabled) {
      speedAssistEnabled = enabled;
   }

   // ── FOV / camera ───────────────────────────────────────────

   public final float getDefaultFov() {
      // Default 41 degrees, raised to 70 when the viewport is more than six inches wide, since
      // DisplayMetrics.xdpi is pixels per inch. 2400 px at 320 dpi is 7.5 and gives 70; 1920 px at
      // 320 dpi is exactly 6 and keeps 41. On any exception, such as a viewport not yet available
      // during construction, the stack trace is printed and 41 is returned.
      float defaultFov = 41.0f;
      try {
         float viewportWidth = gameState.viewport.width();
         float screenWidth = FsimApp.displayMetrics.xdpi;
         if (viewportWidth / screenWidth > 6.0f) {
            defaultFov = 70.0f;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return defaultFov;
   }

   public final float getFocalLength() {
      // Index 7 is the external-view FOV; otherwise the active camera view indexes fovByView.
      // Degrees become radians through pi/180 and are halved, then the result is 1 / tan. 90
      // degrees gives tan(pi/4) = 1, so 1.0; the default 41 gives 1/tan(20.5°) ≈ 2.67.
      if (cachedFocalLength == 0.0f) {
         int viewIndex = isExternalView() ? 7 : getCameraView();
         float halfRad = fovByView[viewIndex] * 0.017453292f * 0.5f;
         cachedFocalLength = 1.0f / (float) Math.tan(halfRad);
      }
      return cachedFocalLength;
   }

   // ── Touch rect getters ─────────────────────────────────────

   public final RectF getTouchRectA() {
      // Alt mode wins over secondary mode; every getTouchRect getter repeats this three-way
      // choice.
      return altModeOn ? ctrl1AltB : secondaryModeOn ? ctrl1AltA : ctrl1Base;
   }

   public final RectF getTouchRectAExpanded() {
      // Returns the shared scratchRectA grown by 24 on each side, so read it before asking for
      // another expanded rect.
      return padRectSmall(getTouchRectA());
   }

   public final RectF getTouchRectB() {
      return altModeOn ? ctrl2AltB : secondaryModeOn ? ctrl2AltA : ctrl2Base;
   }

   public final RectF getTouchRectBExpanded() {
      return padRectSmall(getTouchRectB());
   }

   public final RectF getTouchRectC() {
      return altModeOn ? ctrl3AltB : secondaryModeOn ? ctrl3AltA : ctrl3Base;
   }

   public final RectF getTouchRectCExpanded() {
      return padRectSmall(getTouchRectC());
   }

   public final RectF getTouchRectD() {
      // The D control uses the corner rects instead of a ctrlN family.
      return altModeOn ? cornerLowerRect : secondaryModeOn ? ctrl4AltA : cornerBaseRect;
   }

   public final RectF getTouchRectDExpanded() {
      return padRectSmall(getTouchRectD());
   }

   public final RectF getTouchRectE() {
      return altModeOn ? ctrl5AltB : secondaryModeOn ? ctrl5AltA : ctrl5Base;
   }

   public final RectF getTouchRectEExpanded() {
      return padRectSmall(getTouchRectE());
   }

   public final RectF getTouchRectF() {
      return altModeOn ? ctrl6AltB : secondaryModeOn ? ctrl6AltA : ctrl6Base;
   }

   public final RectF getTouchRectFExpanded() {
      return padRectSmall(getTouchRectF());
   }

   public final RectF getTouchRectG() {
      return altModeOn ? ctrl7AltB : secondaryModeOn ? ctrl7AltA : ctrl7Base;
   }

   public final RectF getTouchRectGExpanded() {
      return padRectSmall(getTouchRectG());
   }

   public final RectF getTouchRectH() {
      return altModeOn ? ctrl8AltB : secondaryModeOn ? ctrl8AltA : ctrl8Base;
   }

   public final RectF getTouchRectHExpanded() {
      return padRectSmall(getTouchRectH());
   }

   // ── Miscellaneous rect getters ─────────────────────────────

   public final RectF getTopRightRectAExpanded() {
      return padRectSmall(topRightRectA);
   }

   public final RectF getTopRightRectBExpanded() {
      return padRectSmall(topRightRectB);
   }

   public final RectF getDpadRect() {
      // With a 72 base, dpadAltRectB is the rightmost square and dpadAltRectD the second from the
      // left. Modes 1 and 3 therefore put this pad on the right, and other modes put it on the
      // left.
      if (gameState.control == Def.Control.DPAD) {
         return gameState.controlMode == 1 || gameState.controlMode == 3
               ? dpadAltRectB : dpadAltRectD;
      }
      return dpadRectStandard;
   }

   public final RectF getDpadRectExpanded() {
      return padRectSmall(getDpadRect());
   }

   public final RectF getDpadRectLarge() {
      return padRectLarge(getDpadRect());
   }

   /**
    * Counterpart of getDpadRect: dpadAltRectA sits just left of B on the right, and dpadAltRectC
    * sits at the left edge, left of D.
    */
   public final RectF getDpadAltRect() {
      if (gameState.control == Def.Control.DPAD) {
         return gameState.controlMode == 1 || gameState.controlMode == 3
               ? dpadAltRectA : dpadAltRectC;
      }
      return dpadRectAlternate;
   }

   public final RectF getDpadAltRectExpanded() {
      return padRectSmall(getDpadAltRect());
   }

   public final RectF getDpadAltRectLarge() {
      return padRectLarge(getDpadAltRect());
   }

   /**
    * Pads the fixed panel rect from initLayout, unlike getMainPanelRectLarge2, which pads the
    * moving knob rect.
    */
   public final RectF getMainPanelRectLarge() {
      return padRectLarge(mainPanelRect);
   }

   /**
    * Speed-brake knob on the main panel. Its top starts totalMargin below the panel top and moves
    * down by ratio * speedbrakeControl * (largePanelSize - halfIconSize).
    */
   public final RectF getMainPanelRect() {
      // Integer division. With Def.baseSizePx 72: 288*6/29 is 59, and 59/3 is 19 before widening to
      // float.
      float totalMargin = largePanelSize * 6 / gaugeSizeAlias / 3;
      float xOffset = 20;
      // mainPanelRect must already have been built by initLayout, or this line throws a
      // NullPointerException.
      float yOffset = mainPanelRect.top + totalMargin;
      float panelHeight = fullIconSize;
      float gaugeWidth = halfIconSize;
      // Fraction of the travel left after the margins. With a 72 base the panel is 288 high, so 1
      // - 2*(6+19)/288 ≈ 0.826, and a full brake of 1 adds about 0.826*252 ≈ 208 to the top.
      float ratio = 1.0f - 2.0f * (6 + totalMargin) / mainPanelRect.height();
      float brake = flightData.speedbrakeControl;
      float yCorrection = ratio * (brake * (largePanelSize - gaugeWidth));
      return Def.createRectF(xOffset, yOffset + yCorrection, panelHeight, gaugeWidth);
   }

   public final RectF getMainPanelRectExpanded() {
      return padRectSmall(getMainPanelRect());
   }

   public final RectF getMainPanelRectLarge2() {
      return padRectLarge(getMainPanelRect());
   }

   public final RectF getLeftPanelRectLarge() {
      return padRectLarge(leftPanelRect);
   }

   /**
    * Left pedal or brake knob on leftPanelRect, which initLayout must have built first.
    */
   public final RectF getLeftStickRect() {
      int screenH = Settings2.getInstance().viewport.height();
      int anchorY = screenH - 40 - gaugeSize / 2;
      float halfThumb = fullIconSize / 2;
      // Integer arithmetic: with a 72 base, 180*6 = 1080, 1080/29 = 37 and 37/2 = 18, which
      // becomes the left inset of the knob's travel.
      float contentRatio = wideGaugeSize * 6 / gaugeSize / 2;
      float w = leftPanelRect.width();
      float scale = 6 + contentRatio;
      // Share of the 180-wide panel left after an inset of 6 + 18 on each side: 1 - 48/180 ≈
      // 0.733.
      float corrFactor = 1.0f - 2.0f * scale / w;
      float rudderVal;
      // In the air, or when gameState.wheelbrakesTilt is set, negative rudderControl moves this
      // knob; on the ground otherwise, wheels[0].brake does.
      if (!flightData.wow || gameState.wheelbrakesTilt) {
         rudderVal = Math.max(0.0f, -flightData.rudderControl);
      } else {
         rudderVal = flightData.wheels[0].brake;
      }
      float px = leftPanelRect.left + contentRatio;
      float py = anchorY - halfThumb;
      // Inverted travel: a value of 0 puts the knob 0.733*144 ≈ 106 right of px and a value of 1
      // puts it at px, so this knob moves left as input grows, mirroring getRightStickRect.
      float travel = (1.0f - rudderVal) * (wideGaugeSize - halfIconSize);
      return Def.createRectF(px + corrFactor * travel, py, halfIconSize, fullIconSize);
   }

   public final RectF getLeftStickRectExpanded() {
      return padRectSmall(getLeftStickRect());
   }

   public final RectF getLeftStickRectLarge() {
      return padRectLarge(getLeftStickRect());
   }

   public final RectF getRightPanelRectLarge() {
      return padRectLarge(rightPanelRect);
   }

   /**
    * Mirror of getLeftStickRect on rightPanelRect. Positive rudderControl in the air, or
    * wheels[1].brake on the ground, pushes the knob right of px by up to about 106 with a 72 base.
    */
   public final RectF getRightStickRect() {
      int screenH = Settings2.getInstance().viewport.height();
      int anchorY = screenH - 40 - gaugeSize / 2;
      float halfThumb = fullIconSize / 2;
      float contentRatio = wideGaugeSize * 6 / gaugeSize / 2;
      float w = rightPanelRect.width();
      float scale = 6 + contentRatio;
      float corrFactor = 1.0f - 2.0f * scale / w;
      float rudderVal;
      if (!flightData.wow || gameState.wheelbrakesTilt) {
         rudderVal = Math.max(0.0f, flightData.rudderControl);
      } else {
         rudderVal = flightData.wheels[1].brake;
      }
      float px = rightPanelRect.left + contentRatio;
      float py = anchorY - halfThumb;
      float travel = rudderVal * (wideGaugeSize - halfIconSize);
      return Def.createRectF(px + corrFactor * travel, py, halfIconSize, fullIconSize);
   }

   public final RectF getRightStickRectExpanded() {
      return padRectSmall(getRightStickRect());
   }

   public final RectF getRightStickRectLarge() {
      return padRectLarge(getRightStickRect());
   }

   /**
    * Starts at the center of aircraftRectA, moves right by elevator*0.375*width and up by
    * aileron*0.375*height, and is a quarter of the pad in each direction. With panelSize 216, full
    * input shifts the knob 81 px, and the edge of the 54-wide knob reaches 108, the pad's half
    * width, so the knob stays on the pad.
    */
   public final RectF getAircraftRectA() {
      RectF base = aircraftRectA;
      scratchPointA.set(base.left + base.width() * 0.5f, base.top + base.height() * 0.5f);
      scratchPointA.x = (float) (scratchPointA.x
            + (double) (getElevatorInput() * base.width()) * 0.375);
      scratchPointA.y = (float) (scratchPointA.y
            - (double) (getAileronInput() * base.height()) * 0.375);
      return Def.createRectF(
            scratchPointA.x - base.width() * 0.125f,
            scratchPointA.y - base.height() * 0.125f,
            base.width() * 0.25f, base.height() * 0.25f);
   }

   public final RectF getAircraftRectAExpanded() {
      return padRectSmall(getAircraftRectA());
   }

   /**
    * Same geometry as getAircraftRectA, driven by throttle on x and rudder on y, in float
    * arithmetic.
    */
   public final RectF getAircraftRectB() {
      RectF base = aircraftRectB;
      scratchPointB.set(base.left + base.width() * 0.5f, base.top + base.height() * 0.5f);
      scratchPointB.x += getThrottleInput() * base.width() * 0.375f;
      scratchPointB.y -= getRudderInput() * base.height() * 0.375f;
      return Def.createRectF(
            scratchPointB.x - base.width() * 0.125f,
            scratchPointB.y - base.height() * 0.125f,
            base.width() * 0.25f, base.height() * 0.25f);
   }

   public final RectF getAircraftRectBExpanded() {
      return padRectSmall(getAircraftRectB());
   }

   public final RectF getSliderLeftRect() {
      return padRectSmall(sliderKnobRectA);
   }

   public final RectF getSliderTrackRectLarge() {
      return padRectLarge(sliderKnobRectB);
   }

   /**
    * Replay scrubber knob on the track sliderKnobRectB.
    */
   public final RectF getSliderKnobRect() {
      RectF base = sliderKnobRectB;
      int viewH = Settings2.getInstance().viewport.height();
      int halfBtn = iconSize / 2;
      int canvasH = dpadSize;
      // With a 72 base this is viewH - 65/2 - 20 = viewH - 52, the same row as sliderY in
      // initLayout, so the knob is centered vertically on the slider row.
      int yBase = viewH - canvasH / 2;
      int midY = yBase - 20;
      float totalWidth = base.width();
      float padded = totalWidth - 16 * 2;
      float progress = flightData.replay.replayPercentage;
      // Removing 16 px from each end of the track sets the travel. Progress 0 puts the left at
      // base.left - 4 and progress 1 at base.right - 36; 0.5 on a 500-wide track gives base.left +
      // 230.
      float xPos = base.left - 4 + padded * progress;
      float top = midY - (float) halfBtn;
      float width = iconSize;
      float height = iconSize;
      return Def.createRectF(xPos, top, width, height);
   }

   public final RectF getSliderKnobRectExpanded() {
      return padRectSmall(getSliderKnobRect());
   }

   public final RectF getSliderRightRectExpanded() {
      return padRectSmall(sliderKnobRectC);
   }

   // ── Mode / view / state queries ────────────────────────────

   public final boolean isAltModeOn() {
      return altModeOn;
   }

   /**
    * Alt mode changes which view slot and FOV are active, so the focal length cache is cleared.
    */
   public final void setAltMode(boolean enabled) {
      altModeOn = enabled;
      cachedFocalLength = 0.0f;
   }

   public final void setSecondaryMode(boolean enabled) {
      secondaryModeOn = enabled;
   }

   /**
    * Any area other than KSC falls through to the Edwards runways.
    */
   public final AnimationFrames getSelectedRunway() {
      Settings2 gs = Settings2.getInstance();
      return gs.area == Def.Area.KSC
            ? (gs.kscRunway == Def.KscRunway.KSC33 ? runways[0] : runways[1])
            : (gs.edwRunway == Def.EdwRunway.EDW22L ? runways[2] : runways[3]);
   }

   // ── Initialisation ─────────────────────────────────────────

   public final void initLayout() {
      // Every rect is computed from the viewport size at call time and is not updated afterwards.
      int w = gameState.viewport.width();
      int h = gameState.viewport.height();
      int halfBtn = gaugeSize / 2;
      int controlRowTopY = h - 40 - halfBtn;

      // Right-edge squares for the schemes other than DPAD: the alternate one sits just above the
      // vertical middle and the standard one starts at it.
      dpadRectAlternate = Def.createRectFInt(w - baseSize - 10,
            h / 2 - 10 - baseSize, baseSize, baseSize);
      dpadRectStandard = Def.createRectFInt(w - baseSize - 10,
            h / 2, baseSize, baseSize);
      int panelHalf = largePanelSize / 2;
      int panelY = h / 2 - panelHalf;
      // Left edge 20 + 36 - 14 = 42 with a 72 base; panelY = h/2 - 144 centers the panel
      // vertically.
      mainPanelRect = Def.createRectFInt(
            20 + fullIconSize / 2 - gaugeSizeAlias / 2,
            panelY, gaugeSizeAlias, largePanelSize);
      // The side panels sit edgeMargin in from each side, with their top at h - 40 - 14 - 14 = h -
      // 68 with a 72 base.
      leftPanelRect = Def.createRectFInt(edgeMargin,
            controlRowTopY - gaugeSize / 2, wideGaugeSize, gaugeSize);
      rightPanelRect = Def.createRectFInt(w - edgeMargin - wideGaugeSize,
            controlRowTopY - gaugeSize / 2, wideGaugeSize, gaugeSize);

      // Restores the default FOVs for views 0, 1 and 3 to 6 and resets the view slots; index 2 and
      // the external index 7 keep their values.
      cachedFocalLength = 0.0f;
      fovByView[0] = getDefaultFov();
      fovByView[1] = 45.0f;
      fovByView[3] = 5.0f;
      fovByView[4] = 1.0f;
      fovByView[5] = 1.0f;
      fovByView[6] = 1.0f;
		viewIndex = 0;
		viewIndexAlt = 1;

      int marginX = 8;
      int marginY = 8;
      int cellSm = baseSize;
      int bigCell = baseSize;
      int rowSpacing = buttonSize;

      cornerBaseRect = Def.createRectFInt(marginX, marginY, cellSm, cellSm);
      // Top row of seven cells centered on w/2. ctrl5Base spans w/2 - 36..w/2 + 36 with a 72 base,
      // and each neighbor is one cell plus 2 px further out.
      ctrl1Base = Def.createRectF(w / 2 - 3.5f * bigCell - 6, marginY, cellSm, cellSm);
      ctrl2Base = Def.createRectF(w / 2 - 2.5f * bigCell - 4, marginY, cellSm, cellSm);
      ctrl3Base = Def.createRectF(w / 2 - 1.5f * bigCell - 2, marginY, cellSm, cellSm);
      ctrl5Base = Def.createRectF(w / 2 - 0.5f * bigCell, marginY, cellSm, cellSm);
      ctrl6Base = Def.createRectF(w / 2 + 0.5f * bigCell + 2, marginY, cellSm, cellSm);
      ctrl7Base = Def.createRectF(w / 2 + 1.5f * bigCell + 4, marginY, cellSm, cellSm);
      ctrl8Base = Def.createRectF(w / 2 + 2.5f * bigCell + 6, marginY, cellSm, cellSm);

      // The AltB row repeats the same x positions at y 33.
      int marginYLower = 33;
      cornerLowerRect = Def.createRectFInt(marginX, marginYLower, cellSm, cellSm);
      ctrl1AltB = Def.createRectF(w / 2 - 3.5f * bigCell - 6, marginYLower, cellSm, cellSm);
      ctrl2AltB = Def.createRectF(w / 2 - 2.5f * bigCell - 4, marginYLower, cellSm, cellSm);
      ctrl3AltB = Def.createRectF(w / 2 - 1.5f * bigCell - 2, marginYLower, cellSm, cellSm);
      ctrl5AltB = Def.createRectF(w / 2 - 0.5f * bigCell, marginYLower, cellSm, cellSm);
      ctrl6AltB = Def.createRectF(w / 2 + 0.5f * bigCell + 2, marginYLower, cellSm, cellSm);
      ctrl7AltB = Def.createRectF(w / 2 + 1.5f * bigCell + 4, marginYLower, cellSm, cellSm);
      ctrl8AltB = Def.createRectF(w / 2 + 2.5f * bigCell + 6, marginYLower, cellSm, cellSm);

      // The AltA layout packs seven buttonSize cells from the left edge with 2 px gaps, at x = 8,
      // 75, 142, ... for a 65 button. ctrl4AltA goes below them at y = 65 + 16 = 81.
      ctrl4AltA = Def.createRectFInt(marginX + rowSpacing * 0,
            rowSpacing + 16, rowSpacing, rowSpacing);
      ctrl1AltA = Def.createRectFInt(marginX + rowSpacing * 0, marginY, rowSpacing, rowSpacing);
      ctrl2AltA = Def.createRectFInt(marginX + rowSpacing * 1 + 2,
            marginY, rowSpacing, rowSpacing);
      ctrl3AltA = Def.createRectFInt(marginX + rowSpacing * 2 + 4,
            marginY, rowSpacing, rowSpacing);
      ctrl5AltA = Def.createRectFInt(marginX + rowSpacing * 3 + 6,
            marginY, rowSpacing, rowSpacing);
      ctrl6AltA = Def.createRectFInt(marginX + rowSpacing * 4 + 8,
            marginY, rowSpacing, rowSpacing);
      ctrl7AltA = Def.createRectFInt(marginX + rowSpacing * 5 + 10,
            marginY, rowSpacing, rowSpacing);
      ctrl8AltA = Def.createRectFInt(marginX + rowSpacing * 6 + 12,
            marginY, rowSpacing, rowSpacing);

      int crossColX = baseSize;

      // One right-corner cell per row; the top uses marginX, which equals marginY.
      topRightRectA = Def.createRectFInt(w - crossColX * 1 - 8, marginX, cellSm, cellSm);
      topRightRectB = Def.createRectFInt(w - crossColX * 1 - 8,
            marginYLower, cellSm, cellSm);

      // Stick pads: panelSize squares in the two bottom corners.
      aircraftRectA = Def.createRectFInt(0, h - panelSize, panelSize, panelSize);
      aircraftRectB = Def.createRectFInt(w - panelSize, h - panelSize, panelSize, panelSize);

		// Slider row centered at h - 52 with a 72 base, since 65/2 is 32 in integer division.
		int sliderY = h - dpadSize / 2 - 20;
      sliderLeftRect = Def.createRectFInt(16, sliderY - dpadSize / 2, 8, dpadSize);
      sliderTrackRect = Def.createRectFInt(24, sliderY - dpadSize / 2, w - 48, dpadSize);
      sliderRightRect = Def.createRectFInt(w - 24, sliderY - dpadSize / 2, 8, dpadSize);
      sliderKnobRectA = Def.createRectFInt(40, sliderY - smallButtonSize / 2,
            smallButtonSize, smallButtonSize);
      // Replay track starting 110 from the left and w - 256 wide with a 72 base, leaving room for
      // sliderKnobRectA on its left and sliderKnobRectC on its right.
      int trackLeft = smallButtonSize + 60;
      int trackW = w - 80 - 40 - wideSize - smallButtonSize;
      sliderKnobRectB = Def.createRectFInt(trackLeft, sliderY - thinSize / 2,
            trackW, thinSize);
      sliderKnobRectC = Def.createRectFInt(w - 30 - wideSize,
            sliderY - smallButtonSize / 2, wideSize, smallButtonSize);

      // DPAD-scheme squares at one third of the height: A and B on the right, C and D on the left,
      // 10 px from the edges and 10 px apart.
      dpadAltRectA = Def.createRectFInt(w - baseSize * 2 - 20, h / 3, baseSize, baseSize);
      dpadAltRectB = Def.createRectFInt(w - baseSize - 10, h / 3, baseSize, baseSize);
      dpadAltRectC = Def.createRectFInt(10, h / 3, baseSize, baseSize);
      dpadAltRectD = Def.createRectFInt(baseSize + 20, h / 3, baseSize, baseSize);
   }

   // ── Padding helpers ────────────────────────────────────────

   private static RectF padRectSmall(RectF src) {
      // Grows src by 24 on every side into the shared scratchRectA and returns it; src itself is
      // not changed.
      int pad = 24;
      RectF r = scratchRectA;
      r.left = src.left - pad;
      r.top = src.top - pad;
      r.right = src.right + pad;
      r.bottom = src.bottom + pad;
      return r;
   }

   /**
    * Works like padRectSmall with a pad of 48 and a separate scratch rect, so one small and one
    * large padded rect can be held at the same time.
    */
   private static RectF padRectLarge(RectF src) {
      int pad = 48;
      RectF r = scratchRectE;
      r.left = src.left - pad;
      r.top = src.top - pad;
      r.right = src.right + pad;
      r.bottom = src.bottom + pad;
      return r;
   }

   // ── Control setters ────────────────────────────────────────

   public final void setRollControl(float value) {
		// External view stores the raw value. View 0 clamps to -0.35..0.10 with HUD allowed, else
		// to ±0.1; view 1 writes sideStick; other views drop the value.
		if (isExternalView()) {
			manualRoll = value;
      } else if (getCameraView() == 0) {
         if (gameState.isHudAllowed()) {
            rollControlSetting = Math.max(-0.35f, Math.min(0.10f, value));
         } else {
            rollControlSetting = Math.max(-0.1f, Math.min(0.1f, value));
         }
      } else if (getCameraView() == 1) {
         sideStick = Math.max(-0.75f, Math.min(0.25f, value));
      }
   }

   public final float getRollControl() {
		if (isExternalView()) {
			return manualRoll;
      } else if (getCameraView() == 0) {
         return rollControlSetting;
      } else if (getCameraView() == 1) {
         return sideStick;
      }
      return 0;
   }

   /**
    * Outside external view the throttle comes from sideStick: 0 gives 100, and the limits -0.75
    * and 0.25 give 250 and 50. restoreControls applies the inverse.
    */
   public final float getThrottleValue() {
		if (isExternalView()) {
			return manualThrottle;
		}
      return 100.0f - 200 * sideStick;
   }

   /**
    * Only the external copy is stored, and getThrottleValue reads it only in external view.
    */
   public final void setThrottleValue(float value) {
		manualThrottle = value;
	}

   /**
    * View 0 keeps ±0.25 when HUD is allowed and zeroes otherwise. Other cockpit views leave yaw
    * unchanged, yet getYawControl still returns yawControlSetting for them.
    */
   public final void setYawControl(float value) {
		if (isExternalView()) {
			manualYaw = value;
      } else if (getCameraView() == 0) {
         if (gameState.isHudAllowed()) {
            yawControlSetting = Math.max(-0.25f, Math.min(0.25f, value));
         } else {
            yawControlSetting = 0;
         }
      }
   }

   public final float getYawControl() {
		return isExternalView() ? manualYaw : yawControlSetting;
	}

   /**
    * View 0 clamps to -70..90 with HUD allowed and zeroes otherwise. Every other cockpit view
    * wraps by (value + 540) % 360 - 180: 200 gives 740 % 360 - 180 = -160, and 180 gives -180. The
    * wrap relies on value ≥ -540, because Java's % keeps a negative sign.
    */
   public final void setPitchControl(float value) {
		if (isExternalView()) {
			manualPitch = value;
      } else if (getCameraView() == 0) {
         if (gameState.isHudAllowed()) {
            pitchControlSetting = Math.max(-70.0f, Math.min(90.0f, value));
         } else {
            pitchControlSetting = 0;
         }
      } else {
         // Wrap into the range -180..180
         pitchControlAlt = (float) ((value + 540) % 360 - 180);
      }

   }

   /**
    * Views 1 and 6 read bankControlAlt; other views except 0 report 0, even though setBankControl
    * stores a value for them.
    */
   public final float getBankControl() {
		float raw;
		if (isExternalView()) {
			raw = manualBank;
      } else {
         switch (getCameraView()) {
            case 0:
               raw = bankControlSetting;
               break;
            case 1:
            case 6:
               raw = bankControlAlt;
               break;
            default:
               raw = 0;
               break;
         }
      }
      return raw;
   }

   /**
    * Outside external view a value for which Def.isNan is true is ignored. View 0 clamps to ±25
    * with HUD allowed or zeroes; every other view clamps to ±90 into bankControlAlt.
    */
   public final void setBankControl(float value) {
		if (isExternalView()) {
			manualBank = value;
      } else if (!Def.isNan(value)) {
         if (getCameraView() == 0) {
            if (gameState.isHudAllowed()) {
               bankControlSetting = Math.max(-25f, Math.min(25f, value));
            } else {
               bankControlSetting = 0;
            }
         } else {
            bankControlAlt = Math.max(-90f, Math.min(90f, value));
         }
      }
   }

   /**
    * Same view mapping as getBankControl, using pitchControlAlt for views 1 and 6.
    */
   public final float getPitchControl() {
		float raw;
		if (isExternalView()) {
			raw = manualPitch;
      } else {
         switch (getCameraView()) {
            case 0:
               raw = pitchControlSetting;
               break;
            case 1:
            case 6:
               raw = pitchControlAlt;
               break;
            default:
					raw = 0;
               break;
         }
      }
      return raw;
   }

   // ── Camera FOV / view index ────────────────────────────────

   public final float getCameraFov() {
		int index = isExternalView() ? 7 : getCameraView();
		return fovByView[index];
   }

	public final void setExternalFov(float fov) {
		fovByView[7] = fov;
		cachedFocalLength = 0.0f;
	}

   /**
    * Clamps per view: view 0 to 30..100 with HUD allowed, else 30..50; views 1 and 2 to 15..90;
    * view 3 fixed at 5; others to 0.25..45. The view index must be below 8, the length of
    * fovByView.
    */
   public final void setFovForView(float fov) {
		if (isExternalView()) {
			setExternalFov(fov);
		} else {
			switch (getCameraView()) {
				case 0:
					if (gameState.isHudAllowed()) {
						fovByView[getCameraView()] = Math.min(100.0f, Math.max(30.0f, fov));
					} else {
						fovByView[getCameraView()] = Math.min(50.0f, Math.max(30.0f, fov));
					}
					break;
				case 1:
				case 2:
					fovByView[getCameraView()] = Math.min(90.0f, Math.max(15.0f, fov));
					break;
				case 3:
					fovByView[getCameraView()] = 5.0f;
					break;
				default:
					fovByView[getCameraView()] = Math.min(45.0f, Math.max(0.250f, fov));
					break;
			}
			cachedFocalLength = 0.0f;
		}
   }

	/**
	 * External view takes priority over alt mode; setCameraView, getFocalLength and getCameraFov
	 * all choose their slot through this order.
	 */
	public final int getCameraView() {
		return isExternalView() ? externalViewIndex : altModeOn ? viewIndexAlt : viewIndex;
	}

	public final void setCameraView(int index) {
      // Compared before the slot is written, so it records whether the view actually changed.
      viewChanged = index != getCameraView();
		if (isExternalView()) {
			externalViewIndex = index;
      } else if (altModeOn) {
			viewIndexAlt = index;
      } else {
			viewIndex = index;
      }
      cachedFocalLength = 0.0f;

      // External view and views 0 to 2 clear flapsDirty; other views set it.
      if (isExternalView() || getCameraView() == 0 || getCameraView() == 1 || getCameraView() == 2) {
         flapsDirty = false;
      } else {
         flapsDirty = true;
      }
      inputDirty = layoutDirty = false;
   }

   // ── Miscellaneous control helpers ──────────────────────────

   public final void resetFlight() {
		// Marks the flight data invalid and restores sea-level standard weather of 1013.25 mb and
		// 59 °F, with a 4.5 kt wind.
		flightData.valid = false;
		active = true;
      gameState.resetLandingSettings();
      gameState.setWindSpeedKts(4.5f);
      gameState.pressureMilliBar = 1013.25f;
      gameState.tempFarenheit = 59.0f;
      // dir is +1 or -1 from the parity of Def.nextPositiveInt(). It sets the side of
      // orbiterPositionRad and the sign and flag passed to EngineParams.configure.
      int dir = Def.nextPositiveInt() % 2 == 0 ? 1 : -1;
      // 0.017453292 is pi/180. For runway 33 (heading 330) and dir 1 this gives -4.712 + 5.760 ≈
      // 1.047 rad.
      gameState.orbiterPositionRad = -(float) Math.PI * 1.5f * dir
            + getSelectedRunway().headingDeg * 0.017453292f;
      EngineParams params = new EngineParams();
      EngineParams.configure(params, 14000 * dir, 42532.0f, (dir > 0));
      gameState.hacOrbit = params;
		// Wind is set to the runway heading plus 180 degrees, offset by 30 either way, and is not
		// normalised: runway 33 gives 480 or 540 degrees before conversion to radians.
		float windSign = Def.nextPositiveInt() % 2 == 0 ? -1.0f : 1;
      gameState.windDirectionRad = (getSelectedRunway().headingDeg + 180.0f + windSign * 30.0f) * 0.017453292f;
      gameState.gustKts = 0.5f;
      gameState.turbulence = 0.1f;
		// Set last, so after a reset the assist getters report on and isExternalView follows
		// cameraFlagB.
		replayActive = true;
   }

   /**
    * Clears only the view-0 roll, yaw and pitch; bank, the alternate values, sideStick and the
    * external copies keep their values.
    */
   public final void resetControls() {
      rollControlSetting = 0;
      yawControlSetting = 0;
      pitchControlSetting = 0;
   }

   /**
    * Wind direction relative to the runway heading, in radians and not wrapped. Right after
    * resetFlight it is 150 or 210 degrees, about 2.62 or 3.67 rad.
    */
   public final float getRunwayHeadingDelta() {
      return gameState.windDirectionRad - getSelectedRunway().headingDeg * 0.017453292f;
   }

	/**
	 * True in alt mode even when replayActive is false.
	 */
	public final boolean isReplayActive() {
      return altModeOn || replayActive;
   }

   /**
    * Ignored while recording with auto-edit, where isExternalView is forced true. Otherwise the
    * cache is cleared even when neither alt mode nor replay is on and no flag changes.
    */
   public final void setCinematicFlag(boolean flag) {
      if (!gameState.videoRecording || !gameState.autoEditWhenRecording) {
         if (altModeOn) {
            cameraFlagA = flag;
         } else if (replayActive) {
            cameraFlagB = flag;
         }
         cachedFocalLength = 0.0f;
      }
   }

   public final boolean isExternalView() {
      if (gameState.videoRecording && gameState.autoEditWhenRecording) {
         return true;
      }
      if (altModeOn) {
         return cameraFlagA;
		} else return replayActive && cameraFlagB;
   }

	/**
	 * Sets the view-0 FOV and bank directly, bypassing the clamps in setFovForView and
	 * setBankControl.
	 */
	public final void setFovAndBank(float fov, float bank) {
      fovByView[0] = fov;
      bankControlSetting = bank;
      cachedFocalLength = 0.0f;
   }

   /**
    * Returns the shared fovBankBuffer, which the next call overwrites, so copy it to keep the
    * values.
    */
   public final float[] getFovAndBank() {
      fovBankBuffer[0] = fovByView[0];
      fovBankBuffer[1] = bankControlSetting;
      return fovBankBuffer;
   }

	/**
	 * Leaves external view and rebuilds cockpit state from the external copies.
	 * setCinematicFlag(false) runs first so that the setters below write cockpit fields.
	 * setCameraView copies the external index into the active cockpit slot before the pitch, bank
	 * and FOV setters, so they clamp for that view. Roll and yaw are copied unclamped, and
	 * sideStick inverts getThrottleValue: 150 becomes (100 - 150)/200 = -0.25.
	 */
	public final void restoreControls() {
		if (isExternalView()) {
         setCinematicFlag(false);
			setCameraView(externalViewIndex);
			setPitchControl(manualPitch);
			setBankControl(manualBank);
         rollControlSetting = manualRoll;
         yawControlSetting = manualYaw;
			setFovForView(fovByView[7]);
			sideStick = (100.0f - manualThrottle) / 200;
      }
   }

	public final boolean isOverlayShown() {
		return overlayShown;
	}

	public final void setOverlayShown(boolean overlayShown) {
		this.overlayShown = overlayShown;
	}

	/**
	 * Forces the next getFocalLength call to recompute.
	 */
	public final void resetFovCache() {
		cachedFocalLength = 0.0f;
	}

}
