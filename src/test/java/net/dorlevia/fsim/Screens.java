/*
 * Opens the program's screens the way a user reaches them, for the other tests. open starts the
 * launcher activity through StartProgram.launch, then presses each label in turn, following every
 * activity a press starts. press and click locate a visible clickable view by its text or content
 * description with StartProgram.find, click it, let the main looper run, and read the next started
 * Intent.
 */
package net.dorlevia.fsim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

/** Opens the screens as the program does: the launcher first, then the buttons pressed by their text. */
final class Screens {

    static Activity open(String... buttons) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity activity = StartProgram.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (String label : buttons) activity = press(activity, label);
        return activity;
    }

    /** Presses the shown button with this text and returns the activity it starts, or the same one. */
    static Activity press(Activity activity, String label) throws Exception {
        // A press that starts nothing leaves the same activity, so chained labels in open keep
        // working on one screen.
        Intent next = click(activity, label);
        return next == null ? activity : StartProgram.launch(next);
    }

    /** Presses the shown button with this text and returns the Intent it starts (not followed), or null. */
    static Intent click(Activity activity, String label) {
        View button = StartProgram.find(activity.getWindow().getDecorView(), label);
        // A missing label fails at once with the screen's name, instead of passing null to
        // performClick.
        if (button == null) throw new AssertionError("no '" + label + "' on " + activity.getLocalClassName());
        button.performClick();
        StartProgram.idle();
        // Robolectric's getNextStartedActivity removes the Intent it returns, so each click sees
        // only what that click started.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only the view's own flag is read: a VISIBLE view inside a hidden parent still counts as
     * shown.
     */
    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
