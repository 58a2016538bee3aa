/*
 * Starts the program under Robolectric and also supplies the helpers the screen tests share:
 * launch, idle, find and the static frames. start drives a run: it launches the activity, follows
 * the labels in the press property, draws frames on the flight screen, then saves and prints what
 * is shown. The surface field keeps the frames method from creating the GL surface twice for the
 * same activity. GL calls go to a proxy that does nothing, so only the program's own drawing and
 * timing logic runs.
 */
package net.dorlevia.fsim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import com.a.a.orbiter.FsimRenderer;

import net.dorlevia.fsim.simulation.FsimSurfaceView;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.flight.FlightState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The program's start under Robolectric, its host here (not a test: surefire runs it only by name).
 *
 *   mvn test -Dtest=StartProgram [-Dpress="Quick flight,frames:N,Pause,..."] [-Dframes=60] [-Dencoders=false]
 *
 * Starts the launcher activity from the manifest as a device does (the application, then the
 * launcher), lets the main looper run, presses the buttons named by their text in turn (following
 * each activity they start; "Pause" is the flight screen's pause button, which GL draws; an item
 * frames:N draws N frames), does the GL thread's part on the flight screen, one tick of the clock
 * a frame, saves what the screen shows to target/screen.png and prints its visible texts and the
 * flight's state. The device has the H.264 and AAC encoders of DeviceEncoders, none with
 * -Dencoders=false; a movie that the recorder wrote is copied to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartProgram {
    /** The runway threshold lies 7500 ft before the runway's centre, the world's origin. [m] */
    private static final double THRESHOLD_M = 7500 / 3.28084;

    /** The flight screen whose GL surface has been created. */
    private Activity surface;

    @Test
    public void start() throws Exception {
        // Encoders are registered unless the property is "false"; a missing property counts as
        // true.
        if (Boolean.parseBoolean(System.getProperty("encoders", "true"))) DeviceEncoders.register();
        // The weak-audio hint times the mixer's thread, which Robolectric's AudioTrack does not pace as
        // a device's does: on a busy host it would pause the flight at a random frame.
        Settings2.getInstance().showAudioHint = false;
        Context app = RuntimeEnvironment.getApplication();
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // An empty press property splits into one empty item, which the check below skips.
        for (String item : System.getProperty("press", "").split(",")) {
            String label = item.trim();
            if (label.isEmpty()) continue;
            // "frames:" is 7 characters long, so substring(7) is the count; for example,
            // "frames:120" draws 120 frames.
            if (label.startsWith("frames:")) {
                frames(activity, Integer.parseInt(label.substring(7)));
                continue;
            }
            // A showing dialog is searched before the activity, so a dialog button takes the label
            // even when the screen behind it has the same text.
            Dialog dialog = ShadowDialog.getLatestDialog();
            View button = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), label) : null;
            if (button == null) button = find(activity.getWindow().getDecorView(), label);
            if (button != null) {
                button.performClick();
            } else if (activity instanceof GLESActivity && label.equalsIgnoreCase("Pause")) {
                // The pause button has no view of its own, so the tap goes to the centre of the
                // rectangle SimSettings gives for the top-right corner.
                tap(((GLESActivity) activity).getSurfaceView(), SimSettings.getInstance().getTopRightRectAExpanded());
            } else {
                throw new IllegalStateException("no '" + label + "' on " + activity.getLocalClassName());
            }
            idle();
            // The next started activity, if any, becomes the one later labels are searched on.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) activity = launch(next);
        }
        // With the default of 60 frames, one second of clock time passes before the picture is
        // taken.
        if (activity instanceof GLESActivity) frames(activity, Integer.getInteger("frames", 60));
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it holds the whole window, not just
        // the content area.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getLocalClassName() + ", picture: " + png.getAbsolutePath());
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        if (activity instanceof GLESActivity) {
            FlightState f = FsimRenderer.aircraft;
            Score score = f.landingAnalysis.score;
            // The distance adds THRESHOLD_M (7500 / 3.28084 ≈ 2286 m) to z, then converts metres
            // to feet. For example, at the origin it prints 7500 ft.
            System.out.printf("Flight at %.1f s: altitude %.0f ft, airspeed %.0f KEAS, %.0f ft to the runway threshold%s%n",
                    f.replayTime, f.altFt, f.easKts, Math.hypot(f.worldPosition.x, f.worldPosition.z + THRESHOLD_M) * 3.28084,
                    score == null ? "" : ", score " + score.score + " (" + score.shortText + ")");
        }
        String movie = Settings2.getInstance().movieFile;
        // While the renderer is still recording, the movie file is not complete, so it is not
        // copied.
        if (FsimRenderer.recordingOffscreen) {
            System.out.println("Movie: still recording after the frames (-Dframes=N draws more)");
        } else if (movie != null && new File(movie).exists()) {
            File copy = new File("target", new File(movie).getName());
            Files.copy(new File(movie).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Movie: " + copy.getAbsolutePath());
        }
    }

    static Activity launch(Intent intent) throws ClassNotFoundException {
        // The Intent must name its component; the activity class is loaded from that name, as the
        // launcher's explicit Intent does.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The GL thread's part on the flight screen: creates the surface once, then draws n frames,
     * letting one tick (1/60 s) of the main looper's clock pass after each, as a device's clock does.
     */
    private void frames(Activity activity, int n) {
        if (!(activity instanceof GLESActivity)) throw new IllegalStateException("no frames on " + activity.getLocalClassName());
        FsimSurfaceView view = ((GLESActivity) activity).getSurfaceView();
        // The proxy returns 0 for methods returning int and null for all others, so GL calls have
        // no effect.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
        // The surface is created and sized only on the first frames call for an activity. Later
        // calls on the same activity go straight to drawing, while a new activity gets its own
        // surface.
        if (surface != activity) {
            surface = activity;
            view.getRenderer().onSurfaceCreated(gl, null);
            view.getRenderer().onSurfaceChanged(gl, view.getWidth(), view.getHeight());
        }
        frames(view.getRenderer(), gl, n);
    }

    /** Draws n frames, letting one tick (1/60 s) of the main looper's clock pass after each. */
    public static void frames(GLSurfaceView.Renderer renderer, GL10 gl, int n) {
        for (int i = 0; i < n; i++) {
            renderer.onDrawFrame(gl);
            // One tick is 1,000,000,000 / 60 = 16,666,666 ns. Idling after each tick runs whatever
            // the frame posted to the main looper.
            ShadowSystemClock.advanceBy(Duration.ofNanos(1_000_000_000L / 60));
            idle();
        }
    }

    /** A finger's tap in the middle of the area, as on a button that GL draws. */
    static void tap(View view, RectF area) {
        long now = SystemClock.uptimeMillis();
        // The up event comes 50 ms after the down, well under a long-press timeout, so views see a
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, area.centerX(), area.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, area.centerX(), area.centerY(), 0));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The search is depth first and returns the first visible view with a click listener whose
     * trimmed text, or content description, equals the label ignoring case. Hidden subtrees are
     * skipped whole, so a button on a hidden panel is never found.
     */
    static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())
                && view.hasOnClickListeners()) return view;
        if (view.getContentDescription() != null && text.equalsIgnoreCase(view.getContentDescription().toString())
                && view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Only visible TextViews with some text are printed, in the order they sit in the view tree.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
