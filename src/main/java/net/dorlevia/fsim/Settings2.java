/*
 * Keeps the app settings in one instance, builds the values derived from them and stores them in a
 * serialised map. toMap copies every field named in PERSISTED by reflection, along with the HAC
 * orbit's three numbers and the assist switches, which live in SimSettings. It writes the map to
 * the app's files directory and, as a backup, under Def.userDir. loadSettings tries the main file,
 * then the backup, and then applies the quality level again so the render flags follow it. The
 * approach-geometry methods turn the area, runway and orbiter position into a start point for
 * TaemState's spiral searches.
 */
package net.dorlevia.fsim;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import com.zentavel.EngineParams;
import com.zentavel.TaemState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import net.dorlevia.fsim.simulation.ReplayInfo;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.util.InstallationId;

// The app settings singleton. The one instance is a Settings object (see Settings.getInstance).
// Building it must not touch SimSettings, TaemState, FlightState or CameraDirector, whose static
// init reads this instance.
public class Settings2 {

	/**
	 * Decides whether GLESActivity creates a GameHelper.
	 */
	public enum GameCenterType { NONE, GOOGLE, AMAZON }

	// video preset read by the screen recorder and the audio mixer
	public static final class VideoPresetConfig {
		public int width = 960;
		public int height = 540;
		public int frameRate = 30;
		public int videoBitrate = 2000; // kbit/s
		public int audioBitrate = 128; // kbit/s
		public int sampleRate = 22050;
		public int channels = 2;
		public int quality = 80; // MJPEG quality
		public float frameSizeKb = 40.0f; // average MJPEG frame size
		public int bufferLength = 4;
	}

	/**
	 * The same file name is used for the main copy and the backup.
	 */
	static final String SETTINGS_FILE = "fsim_settings.dict";

	// the fields written to the settings file, by name
	private static final String[] PERSISTED = { "area", "kscRunway", "edwRunway", "approach",
			"timeOfDay", "clouds", "visibilityNm", "gustKts", "turbulence", "tempFarenheit",
			"pressureMilliBar", "windDirectionRad", "orbiterPositionRad", "windSpeedKts", "ceilingFeet",
			"cloudBaseFeet", "landingFlagE", "landingFlagF", "landingFlagG", "landingFlagH", "flagI",
			"landingDistanceM", "landingDistanceN", "control", "controlMode", "wheelbrakesTilt",
			"pitchSensitivity", "rollSensitivity", "rotateDisplay", "gForces", "showHudExternalView",
			"showScore", "recordingEnabled", "vibrate", "audio3D", "replayAllRadio", "showAudioHint",
			"recordFromStart", "autoEditWhenRecording", "pilotsName", "profilePicturePath", "codec",
			"fileChooserCurrentDir", "quality", "gameCenterType", "gameCenterHintShown",
			"buggyGalaxySIIHintShown", "lowMemDeviceFirstRun", "newNewsItems", "lastNewsCheck",
			"lastNewsDownload", "effectsVolume", "radioVolume", "showGlideslope", "userId" };

	// ---- display and runtime state (not persisted) ----
	public Rect viewport = new Rect(0, 0, 800, 480);
	public boolean videoRecording; // video recording in progress
	public boolean touchBlocked;
	public boolean cinematicBlocked;
	public boolean autoEditPending;
	public float mapOffsetX;
	public boolean flagBt;

	// ---- scenario ----
	public Def.Area area = Def.Area.KSC;
	public Def.KscRunway kscRunway = Def.KscRunway.KSC33;
	public Def.EdwRunway edwRunway = Def.EdwRunway.EDW22L;
	public Def.Approach approach = Def.Approach.FULL;
	public Def.TimeOfDay timeOfDay = Def.TimeOfDay.DAY;
	public Def.Clouds clouds = Def.Clouds.CLEAR;
	public float visibilityNm = 25.0f;
	public float gustKts = 0.5f;
	public float turbulence = 0.1f;
	public float tempFarenheit = 59.0f;
	public float pressureMilliBar = 1013.25f;
	/**
	 * 540 degrees, about 9.425 rad.
	 */
	public float windDirectionRad = (330.0f + 180.0f + 30.0f) * 0.017453292f;
	/**
	 * -1.5 pi plus 330 degrees, which comes to about 1.047 rad (60 degrees).
	 */
	public float orbiterPositionRad = -(float) Math.PI * 1.5f + 330.0f * 0.017453292f;
	/**
	 * The steady wind without the gust: setWindSpeedKts takes a total and subtracts gustKts, and
	 * getMaxWindKts adds it back.
	 */
	private float windSpeedKts = 4.5f;
	public EngineParams hacOrbit = newHac();
	public float ceilingFeet = 2500.0f;
	public float cloudBaseFeet = 1500.0f;

	// ---- failures and navigation accuracy ----
	public boolean landingFlagE; // no HUD
	public boolean landingFlagF; // no guidance
	public boolean landingFlagG; // hydraulics failure
	public boolean landingFlagH; // speed brake stuck
	public float flagI; // stuck speed brake position 0..1
	public float landingDistanceM = 100.0f; // navigation range error (ft)
	public float landingDistanceN = 13.0f; // navigation azimuth error (ft)

	// ---- controls, view, audio and recording ----
	public Def.Control control = Def.Control.ACCELEROMETER;
	public int controlMode = 1;
	public boolean wheelbrakesTilt;
	public float pitchSensitivity;
	public float rollSensitivity;
	public boolean rotateDisplay;
	public boolean gForces = true;
	public boolean showHudExternalView = true;
	public boolean showScore = true;
	public boolean recordingEnabled = true;
	public boolean vibrate = true;
	public boolean audio3D = true;
	public boolean replayAllRadio;
	public boolean showAudioHint = true;
	public boolean recordFromStart = true;
	public boolean autoEditWhenRecording = true;
	public String pilotsName = "";
	public String profilePicturePath;
	public Bitmap profileBitmap;
	public Def.Codec codec = Def.Codec.H264_AAC;
	public String movieFile;
	public String fileChooserCurrentDir;
	private float effectsVolume = 100.0f;
	private float radioVolume = 100.0f;
	private boolean showGlideslope = true;

	// ---- quality and render flags ----
	private Def.Quality quality = Def.Quality.HIGH;
	public boolean tireSmokeEnabled = true; // tire smoke enabled
	public boolean dynamicShadows = true;
	public boolean clearSky = true;
	public boolean skyEnabled = true;
	public boolean starsEnabled = true;
	public boolean lightsEnabled = true;
	public boolean requiresHighQuality = true;
	public Def.GLCompression glCompression = Def.GLCompression.NONE;
	/**
	 * 64 MiB, which is 67,108,864 bytes.
	 */
	public long smokeReplayMinMemory = 64L * 1024 * 1024;
	public int lowMemThreshold = 48; // MB

	// ---- app bookkeeping ----
	public GameCenterType gameCenterType = GameCenterType.NONE;
	public boolean gameCenterHintShown;
	public boolean signInPending;
	/**
	 * True when the device model, in upper case, starts with the given prefix; it is false when
	 * Build.MODEL is null.
	 */
	public boolean buggyGalaxyDevice = Build.MODEL != null && Build.MODEL.toUpperCase().startsWith("GT-I9100");
	public boolean buggyGalaxySIIHintShown;
	public boolean developmentVersion;
	public boolean lowMemDeviceFirstRun = true;
	public boolean showMemoryWarning;
	public boolean newNewsItems;
	public long lastNewsCheck;
	public long lastNewsDownload;
	public String versionName = "";
	public String build = "";
	/**
	 * Drag and drop exists from API level 11.
	 */
	public boolean supportsDragAndDrop = Build.VERSION.SDK_INT >= 11;
	public ArrayList<ReplayInfo> replaysRecent = new ArrayList<ReplayInfo>();
	public ArrayList<ReplayInfo> replaysSaved = new ArrayList<ReplayInfo>();
	public ArrayList<ReplayInfo> replaysPending = new ArrayList<ReplayInfo>();
	public int replaysRecentLimit = 10;
	public int replaysSavedLimit = 10;
	private String userId;

	private final VideoPresetConfig videoPresetConfig = new VideoPresetConfig();

	/**
	 * Runs while Settings' static field is initialised, so it must not reach the classes named
	 * above. When there is no app context yet, or the package lookup fails, versionName and build
	 * stay empty.
	 */
	protected Settings2() {
		fileChooserCurrentDir = Def.replaysDir;
		Context ctx = FsimApp.getAppContext();
		if (ctx != null) {
			try {
				PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				if (info.versionName != null) versionName = info.versionName;
				build = ctx.getString(R.string.build);
			} catch (Exception e) {
				// keep defaults
			}
		}
	}

	public static Settings2 getInstance() {
		return Settings.getInstance();
	}

	private static EngineParams newHac() {
		EngineParams hac = new EngineParams();
		EngineParams.configure(hac, 14000.0f, 42532.0f, true);
		return hac;
	}

	// ---- persistence ----

	public File getSettingsFile(boolean backup) {
		// The backup lives under Def.userDir, and the main copy lives in the app's private files
		// directory.
		if (backup) return new File(Def.userDir, SETTINGS_FILE);
		return new File(FsimApp.getAppContext().getFilesDir(), SETTINGS_FILE);
	}

	private HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (String name : PERSISTED) {
			try {
				// Values go in boxed, and enums are stored as themselves.
				map.put(name, field(name).get(this));
			} catch (Exception e) {
				Log.e("Settings2", "cannot store " + name, e);
			}
		}
		map.put("hacSpeed", hacOrbit.speed);
		map.put("hacRate", hacOrbit.rate);
		map.put("hacSign", hacOrbit.sign);
		// the assists live in SimSettings; their getters report on during a replay
		SimSettings sim = SimSettings.getInstance();
		boolean replay = sim.replayActive;
		sim.replayActive = false;
		map.put("rollAssist", sim.isRollAssistOn());
		map.put("pitchAssist", sim.isPitchAssistOn());
		map.put("yawAssist", sim.isYawAssistOn());
		map.put("throttleAssist", sim.isThrottleAssistOn());
		map.put("speedAssist", sim.isSpeedAssistOn());
		sim.replayActive = replay;
		return map;
	}

	private void fromMap(HashMap<String, Object> map) {
		for (String name : PERSISTED) {
			Object value = map.get(name);
			// A missing key keeps the current value, so a saved null never overwrites a field.
			if (value == null) continue;
			try {
				// A value of the wrong type makes set throw; the error is logged and the field
				// keeps its current value.
				field(name).set(this, value);
			} catch (Exception e) {
				Log.e("Settings2", "cannot restore " + name, e);
			}
		}
		// The orbit is rebuilt only when all three numbers read back as Float; a positive sign
		// means the positive side.
		if (map.get("hacSpeed") instanceof Float && map.get("hacRate") instanceof Float && map.get("hacSign") instanceof Float) {
			EngineParams hac = new EngineParams();
			EngineParams.configure(hac, (Float) map.get("hacSpeed"), (Float) map.get("hacRate"), (Float) map.get("hacSign") > 0);
			hacOrbit = hac;
		}
		SimSettings sim = SimSettings.getInstance();
		if (map.get("rollAssist") instanceof Boolean) sim.setRollAssist((Boolean) map.get("rollAssist"));
		if (map.get("pitchAssist") instanceof Boolean) sim.setPitchAssist((Boolean) map.get("pitchAssist"));
		if (map.get("yawAssist") instanceof Boolean) sim.setYawAssist((Boolean) map.get("yawAssist"));
		if (map.get("throttleAssist") instanceof Boolean) sim.setThrottleAssist((Boolean) map.get("throttleAssist"));
		if (map.get("speedAssist") instanceof Boolean) sim.setSpeedAssist((Boolean) map.get("speedAssist"));
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field f = Settings2.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	// reads a settings map, or null when the file is missing or unreadable
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> readFile(File file) {
		// Any error, including a corrupt or incompatible stream, returns null, which lets
		// loadSettings fall back to the backup.
		if (!file.exists()) return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return (HashMap<String, Object>) in.readObject();
			} finally {
				in.close();
			}
		} catch (Throwable e) {
			Log.e("Settings2", "cannot read " + file, e);
			return null;
		}
	}

	public synchronized void loadSettings() {
		HashMap<String, Object> map = readFile(getSettingsFile(false));
		if (map == null) map = readFile(getSettingsFile(true));
		if (map != null) fromMap(map);
		// Restoring quality by reflection does not update the render flags derived from it, so
		// they are rebuilt here even when no file was read.
		applyQuality(quality);
	}

	private void writeFile(boolean backup, HashMap<String, Object> map) {
		try {
			File file = getSettingsFile(backup);
			// Creates the backup's directory if needed. Failures are logged and never thrown to
			// the caller.
			file.getParentFile().mkdirs();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(map);
			} finally {
				out.close();
			}
		} catch (Throwable e) {
			Log.e("Settings2", "cannot write the settings" + (backup ? " backup" : ""), e);
		}
	}

	public synchronized void saveToFile(boolean backup) {
		writeFile(backup, toMap());
	}

	// writes the settings file and its backup copy
	public synchronized void saveSettings() {
		HashMap<String, Object> map = toMap();
		writeFile(false, map);
		writeFile(true, map);
	}

	public synchronized void restoreFromBackup() {
		// Acts only when the main file is missing and a backup exists, and copies the backup's
		// contents into a new main file.
		if (!getSettingsFile(false).exists() && getSettingsFile(true).exists()) {
			HashMap<String, Object> map = readFile(getSettingsFile(true));
			if (map != null) {
				fromMap(map);
				writeFile(false, map);
				Log.v("Settings2", "settings restored from backup...");
			}
		}
	}

	// ---- quality ----

	public void applyQuality(Def.Quality q) {
		quality = q;
		// HIGH turns everything on and LOW turns off shadows, clear sky, stars and lights. A level
		// that is neither keeps those on but has no tire smoke, and the sky is on at every level.
		boolean high = q == Def.Quality.HIGH;
		boolean low = q == Def.Quality.LOW;
		tireSmokeEnabled = high;
		dynamicShadows = !low;
		clearSky = !low;
		skyEnabled = true;
		starsEnabled = !low;
		lightsEnabled = !low;
	}

	public Def.Quality getQuality() {
		return quality;
	}

	public Def.Quality getDefaultQuality() {
		return quality;
	}

	public boolean isReflectionEnabled() {
		return quality == Def.Quality.HIGH;
	}

	// ---- flags ----

	public boolean isHudAllowed() {
		return !landingFlagE;
	}

	public boolean isGlideslopeShown() {
		return showGlideslope;
	}

	public void setShowGlideslope(boolean show) {
		showGlideslope = show;
	}

	public boolean isFullApproach() {
		return approach == Def.Approach.FULL;
	}

	public void cancelRecording() {
		autoEditPending = false;
		videoRecording = false;
	}

	// ---- volumes (percent) ----

	public float getEffectsVolume() {
		return effectsVolume;
	}

	public void setEffectsVolume(float v) {
		effectsVolume = v;
	}

	public float getRadioVolume() {
		return radioVolume;
	}

	public void setRadioVolume(float v) {
		radioVolume = v;
	}

	// ---- wind ----

	// wind including gust
	public float getMaxWindKts() {
		// With the defaults of 4.5 steady and 0.5 gust, this returns 5.0.
		return windSpeedKts + gustKts;
	}

	public void setWindSpeedKts(float kts) {
		// gustKts must already hold its new value. For example, a gust of 0.5 and a total of 4.5
		// store 4.0; a total below the gust stores 0.
		windSpeedKts = Math.max(0.0f, kts - gustKts);
	}

	// ---- approach geometry ----

	// Start point of the orbiter relative to the HAC centre, in the frame of the approach map
	// (SatelliteMapView): 46194.227 ft from the runway end, HAC centre at (speed, rate - 31899).
	// x is mirrored to the positive HAC side, where TaemState.findSpiralAngle searches.
	private float[] orbiterStart() {
		// Runway headings are in degrees, 330 at KSC and 220 elsewhere, and dir is -1 for the
		// other runway end.
		float runwayHeading = area == Def.Area.KSC ? 330 : 220;
		int dir = area == Def.Area.KSC ? (kscRunway == Def.KscRunway.KSC33 ? 1 : -1)
				: (edwRunway == Def.EdwRunway.EDW22L ? 1 : -1);
		float angle = orbiterPositionRad - runwayHeading * 0.017453292f;
		// With the default position of -1.5 pi from the runway heading, the sine is 1 and the
		// cosine 0, so obx = -46194.227 * dir and oby = 0.
		float obx = 46194.227f * -(float) Math.sin(angle) * dir;
		float oby = dir * (float) Math.cos(angle) * 46194.227f;
		// Multiplying by the sign of the HAC speed mirrors x when the speed is negative, to match
		// the positive-side orbit that getHacTurnAngleDeg searches.
		return new float[] { (obx - hacOrbit.speed) * Math.signum(hacOrbit.speed), hacOrbit.rate - 31899.0f - oby };
	}

	// HAC turn angle in degrees: where the tangent from the orbiter's start point meets the spiral
	public float getHacTurnAngleDeg() {
		float[] p = orbiterStart();
		EngineParams positiveSide = new EngineParams();
		// A copy of the orbit with the absolute speed and a positive sign, matching the mirrored
		// start point.
		EngineParams.configure(positiveSide, Math.abs(hacOrbit.speed), hacOrbit.rate, true);
		return TaemState.findSpiralAngle(positiveSide, p[0], p[1]);
	}

	// heading (radians) of the inbound track where it meets the HAC, relative to the final approach
	public float getHacEntryHeadingRad() {
		// Uses the real orbit, not the mirrored copy, with the angle found on the positive side;
		// the two-element array is scratch space that is thrown away.
		return TaemState.spiralHeading(hacOrbit, getHacTurnAngleDeg(), new float[2]);
	}

	public boolean isRunwayInView() {
		return false;
	}

	// ---- user ----

	public String getUserId() {
		// Cached after the first call; without an app context the ID is "local". A userId loaded
		// from the settings file or given to setUserId takes precedence.
		if (userId == null) {
			Context ctx = FsimApp.getAppContext();
			userId = ctx != null ? InstallationId.getInstallationId(ctx) : "local";
		}
		return userId;
	}

	public void setUserId(String id) {
		userId = id;
	}

	public VideoPresetConfig getVideoPresetConfig() {
		return videoPresetConfig;
	}

	// ---- scenario ----

	// Random scenario within the ranges of the New Flight controls. A quick flight is a final
	// approach with the wind, gust and turbulence inside the limits New Flight warns about.
	public void randomizeScenario(boolean quickFlight) {
		area = Def.nextPositiveInt() % 2 == 0 ? Def.Area.KSC : Def.Area.EDW;
		kscRunway = Def.nextPositiveInt() % 2 == 0 ? Def.KscRunway.KSC33 : Def.KscRunway.KSC15;
		edwRunway = Def.nextPositiveInt() % 2 == 0 ? Def.EdwRunway.EDW22L : Def.EdwRunway.EDW04R;
		approach = quickFlight || Def.nextPositiveInt() % 2 == 0 ? Def.Approach.FINAL : Def.Approach.FULL;
		timeOfDay = Def.nextPositiveInt() % 2 == 0 ? Def.TimeOfDay.DAY : Def.TimeOfDay.NIGHT;
		clouds = Def.nextPositiveInt() % 2 == 0 ? Def.Clouds.CLEAR : Def.Clouds.OVERCAST;
		// Assuming nextRandomFloat returns values in [0, 1), visibility falls between 5 and 25 nm
		// and temperature between -20 and 110 F.
		visibilityNm = 5 + Def.nextRandomFloat() * 20;
		gustKts = Def.nextRandomFloat() * (quickFlight ? 5 : 15);
		turbulence = Def.nextRandomFloat() * (quickFlight ? 0.2f : 1);
		float maxWind = quickFlight ? 10 : 30;
		// The total wind lies between the gust and the cap, and setWindSpeedKts keeps only the
		// steady part. For example, on a quick flight with a gust of 3 and a random value of 0.5,
		// the total is 3 + 0.5 * 7 = 6.5 and 3.5 is stored.
		setWindSpeedKts(gustKts + Def.nextRandomFloat() * (maxWind - gustKts));
		tempFarenheit = -20 + Def.nextRandomFloat() * 130;
		pressureMilliBar = 914.3f + Def.nextRandomFloat() * (1049.8f - 914.3f);
		windDirectionRad = (float) (Def.nextRandomFloat() * 2 * Math.PI);
		int dir = Def.nextPositiveInt() % 2 == 0 ? 1 : -1;
		// The heading comes from SimSettings' selected runway, not from the area and runways
		// chosen above.
		float heading = SimSettings.getInstance().getSelectedRunway().headingDeg;
		// For dir = 1 this is the default placement of -1.5 pi; dir = -1 puts the orbiter at +1.5
		// pi, on the opposite side.
		orbiterPositionRad = -(float) Math.PI * 1.5f * dir + heading * 0.017453292f;
		EngineParams hac = new EngineParams();
		// The HAC's speed argument takes the sign of dir, as does the side flag. A quick flight
		// always uses 42532, and otherwise that value or 21266 are equally likely.
		EngineParams.configure(hac, 14000 * dir,
				quickFlight || Def.nextPositiveInt() % 2 == 0 ? 42532.0f : 21266.0f, dir > 0);
		hacOrbit = hac;
	}

	// failures off, navigation accuracy back to the MLS preset
	public void resetLandingSettings() {
		landingFlagE = false;
		landingFlagF = false;
		landingFlagG = false;
		landingFlagH = false;
		flagI = 0.0f;
		landingDistanceM = 100.0f;
		landingDistanceN = 13.0f;
	}
}
