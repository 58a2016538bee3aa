/*
 * Gathers the app's shared enums, static settings and small stateless helpers. initDirs must run
 * before any code reads the folder fields, which stay null until then. The maths wrappers take
 * doubles and narrow their results to float. The remaining helpers cover random numbers,
 * rectangles and colours, layout padding, a checksum for stats dictionaries, reflection lookup of
 * constant names, logging and GL error draining. The only shared state is the Random instance, the
 * folder paths, baseSizePx and the game-service fields.
 */
package net.dorlevia.fsim;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

// Constants, shared enums, static state and small helpers used across the app.
public final class Def {

	private static final String TAG = "Fsim";

	// camera perspectives of the cinematic director
	public enum KUBRICK_PERSPECTIVE {
		P_COCKPIT_WIDE, P_COCKPIT_ZOOMED, P_COCKPIT_WINDOW, P_SPOT_CLOSE_IN_AND_CIRCLE, P_SPOT_CIRCLE,
		P_FLYBY, P_SPOT_FRONT, P_SPOT_BACK, P_SPOT_SIDE1, P_SPOT_SIDE2, P_OPPOSITE_THRESHOLD_TRACK,
		P_SPOT_GEAR, P_TOWER_ZOOM_OUT, P_THRESHOLD, P_RUNWAY, P_SPOT_RUNWAY_OVERHEAD,
		P_SPOT_RUNWAY_REFLECTION, P_TOWER
	}

	// landing outcomes, worst to best: ordinal >= CRASHLAND survived, >= SAFE a good landing
	public enum LANDING_TYPE {
		/**
		 * Comparisons by ordinal depend on this order, so a new outcome must be inserted at its
		 * rank.
		 */
		LANDING_TYPE_NONE, CRASH, BAILOUT, CRASHLAND, ALIVE, SAFE, GOOD, PERFECT
	}

	public enum Quality { LOW, MEDIUM, HIGH }

	public enum Control { ACCELEROMETER, DPAD }

	public enum Area { KSC, EDW }

	public enum KscRunway { KSC33, KSC15 }

	public enum EdwRunway { EDW22L, EDW04R }

	public enum TimeOfDay { DAY, NIGHT }

	public enum Clouds { CLEAR, OVERCAST }

	public enum Approach { FULL, FINAL }

	public enum GearState { GEAR_NOT_ARMED, GEAR_ARMED, GEAR_DOWN }

	public enum RollState { LEVEL }

	public enum AudioMode { NOW, NEXT, IF_IDLE, IF_SILENT, QUEUE_1, QUEUE_2, QUEUE_3, QUEUE_4 }

	public enum Codec { H264_AAC, MJPEG_PCM }

	// texture compression format, selects the textures/ subfolder
	public enum GLCompression { NONE, PVRTC, ATITC, S3TC, ETC }

	// base UI cell size in px, set by FsimActivity (SimSettings falls back to 72)
	public static int baseSizePx = 0;

	// data folders: backups (userDir), replays and recorded movies
	public static String userDir;
	public static String replaysDir;
	public static String previousDir;
	public static String bestDir;
	public static String archiveDir;
	public static String moviesDir;

	// Amazon GameCircle service
	public static AmazonGamesClient gameClient;
	public static AmazonGamesCallback gameCallback;
	public static EnumSet<AmazonGamesFeature> gameFeatures = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);

	/**
	 * A single unseeded generator is shared by the random helpers, so its sequence differs on each
	 * run.
	 */
	private static final Random random = new Random();

	// computes the data folders under the app's external files dir (or files dir) and creates
	// them; FsimApp calls it once the app context exists
	public static void initDirs() {
		Context ctx = FsimApp.getAppContext();
		File base = ctx.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, and the data then
		// falls back to internal storage.
		if (base == null) base = ctx.getFilesDir();
		userDir = base.getAbsolutePath() + "/fsim";
		replaysDir = userDir + "/replays";
		previousDir = replaysDir + "/previous";
		bestDir = replaysDir + "/best";
		archiveDir = replaysDir + "/archive";
		moviesDir = userDir + "/movies";
		// mkdirs also creates missing parents and returns false for folders that already exist;
		// the result is not checked.
		for (String dir : new String[] { userDir, replaysDir, previousDir, bestDir, archiveDir, moviesDir })
			new File(dir).mkdirs();
	}

	// ---- maths ----

	public static float maxFloat(double a, double b) {
		return (float) Math.max(a, b);
	}

	public static float minFloat(double a, double b) {
		return (float) Math.min(a, b);
	}

	public static int minInt(int a, int b) {
		return Math.min(a, b);
	}

	public static float absFloat(double x) {
		return (float) Math.abs(x);
	}

	public static float powFloat(double x, double y) {
		return (float) Math.pow(x, y);
	}

	public static float expFloat(double x) {
		return (float) Math.exp(x);
	}

	public static float sinFloat(double x) {
		return (float) Math.sin(x);
	}

	public static float cosFloat(double x) {
		return (float) Math.cos(x);
	}

	public static float tanFloat(double x) {
		return (float) Math.tan(x);
	}

	public static float atanFloat(double x) {
		return (float) Math.atan(x);
	}

	public static float atan2Float(double y, double x) {
		return (float) Math.atan2(y, x);
	}

	// sign-preserving power curve: about 0 while |x| < 1, then grows fast
	public static float easeCurve(double x, double k) {
		// For k = 3, x = 0.5 gives 0.125 and x = -2 gives -8. Small inputs are damped and the sign
		// is kept, where pow alone would give NaN for a negative x with a fractional k.
		return (float) (Math.signum(x) * Math.pow(Math.abs(x), k));
	}

	public static boolean isNan(float x) {
		return Float.isNaN(x);
	}

	// ---- random and time ----

	public static int nextPositiveInt() {
		// Returns 0 to Integer.MAX_VALUE - 1, so zero is possible.
		return random.nextInt(Integer.MAX_VALUE);
	}

	public static float nextRandomFloat() {
		return random.nextFloat();
	}

	public static double currentTimeSeconds() {
		// Wall-clock time with millisecond resolution, so it can jump when the system clock is
		// changed.
		return System.currentTimeMillis() / 1000.0;
	}

	// ---- geometry and colour ----

	// left, top, width, height
	public static RectF createRectF(float x, float y, float w, float h) {
		// Converts width and height to right and bottom: (10, 20, 30, 40) gives right 40 and
		// bottom 60.
		return new RectF(x, y, x + w, y + h);
	}

	public static RectF createRectFInt(int x, int y, int w, int h) {
		return new RectF(x, y, x + w, y + h);
	}

	public static boolean rectContains(RectF r, PointF p) {
		return r.contains(p.x, p.y);
	}

	public static float distanceSquared(PointF p, PointF q) {
		float dx = p.x - q.x, dy = p.y - q.y;
		// Skips the square root, so compare the result against a squared radius.
		return dx * dx + dy * dy;
	}

	// components 0..1
	public static int packArgb(double r, double g, double b, double a) {
		// Color.argb takes alpha first; each 0..1 component is scaled and rounded, so 0.5 becomes
		// 128.
		return Color.argb((int) Math.round(a * 255), (int) Math.round(r * 255),
				(int) Math.round(g * 255), (int) Math.round(b * 255));
	}

	// ---- layout ----

	public static int dpToPx(View view, float dp) {
		// Rounded to the nearest pixel: 45 dp at density 1.5 is 67.5, giving 68.
		return Math.round(dp * view.getResources().getDisplayMetrics().density);
	}

	// pads the content for the system bars of alternate devices, as ReplayFragment does
	public static void applyHudLayout(Object activity) {
		if (!(activity instanceof Activity)) return;
		View root = ((Activity) activity).findViewById(android.R.id.content);
		if (root == null) return;
		// Adds 45 dp on the left, and 45 dp plus 20 px on the right, to the existing padding, so
		// each extra call widens it again; at density 2 that is 90 px and 110 px.
		root.setPadding(root.getPaddingLeft() + dpToPx(root, 45), root.getPaddingTop(),
				root.getPaddingRight() + 20 + dpToPx(root, 45), root.getPaddingBottom());
	}

	public static void clearFullscreenFlag(Activity activity) {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// ---- checksums and reflection ----

	// order-independent checksum of a stats dictionary, stable across processes, without "signature"
	public static int hashSignature(HashMap<String, Object> dict) {
		int sum = 0;
		for (Map.Entry<String, Object> e : dict.entrySet()) {
			if ("signature".equals(e.getKey())) continue;
			Object v = e.getValue();
			String s = v instanceof Enum ? ((Enum<?>) v).name() : String.valueOf(v);
			// Multiplication binds tighter than XOR, so each entry adds (31 * keyHash) ^
			// valueHash. Addition with int wrap-around makes the sum independent of map iteration
			// order. Enums are hashed by name because their own hashCode can differ between
			// processes, while String hashes are fixed by its specification.
			sum += 31 * String.valueOf(e.getKey()).hashCode() ^ s.hashCode();
		}
		return sum;
	}

	// name of the static int field of cls holding id, or the id itself
	public static String findConstantName(Class<?> cls, int id) {
		try {
			for (Field f : cls.getDeclaredFields()) {
				// Only fields declared by cls itself are scanned, not inherited ones;
				// setAccessible lets private constants be read.
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
					f.setAccessible(true);
					// If several fields share the value, the first one in the order reflection
					// returns wins.
					if (f.getInt(null) == id) return f.getName();
				}
			}
		} catch (Throwable e) {
			// fall through
		}
		// Any reflection failure ends the scan early and yields the number as text.
		return String.valueOf(id);
	}

	// ---- logging ----

	public static void logMemoryStats() {
		Runtime rt = Runtime.getRuntime();
		Log.v(TAG, String.format("memory: heap max %d KB, total %d KB, free %d KB, native allocated %d KB",
				rt.maxMemory() / 1024, rt.totalMemory() / 1024, rt.freeMemory() / 1024,
				Debug.getNativeHeapAllocatedSize() / 1024));
	}

	public static void logV(String fmt, Object... args) {
		// With no arguments fmt is logged verbatim, so a literal % in it cannot make String.format
		// throw.
		Log.v(TAG, args.length == 0 ? fmt : String.format(fmt, args));
	}

	// ---- GL ----

	public static void checkGlErrors(String where) {
		try {
			int error;
			// glGetError reports one recorded error per call, so the loop drains them all before
			// returning.
			while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
				Log.e(TAG, where + ": glError " + error);
		} catch (Throwable e) {
			// no GL context
		}
	}

	// direct buffers are freed by the garbage collector (the callers run System.gc() next); this
	// only resets the buffer
	public static void freeDirectBuffer(ByteBuffer buffer) {
		if (buffer != null) buffer.clear();
	}
}
