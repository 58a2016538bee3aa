/*
 * Shows a promotion screen in landscape with two button handlers: one closes it, the other opens
 * the purchase page in whichever app handles a VIEW intent. The menu key switches to
 * SettingsActivity.
 */
package net.dorlevia.fsim;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

/**
 * Promotion page with a link to the purchase site
 *
 */
public final class SSMSActivity extends Activity {
    private static final String TAG = "SSMSActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (android.os.Build.VERSION.SDK_INT > 8)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        super.onCreate(savedInstanceState);

        // If inflating the layout or applying the HUD layout throws an Exception, memory stats and
        // the trace are logged and the activity carries on, possibly with nothing shown.
        try {
            setContentView(R.layout.ssms);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                if (DeviceMode.isAlternate())
                    Def.applyHudLayout(this);
        }
        catch (Exception e) {
            Def.logMemoryStats();
            e.printStackTrace();
        }
		
        Log.v(TAG, "R.layout.ssms");
    }

    /**
     * Public with a single View argument, the form that a layout's android:onClick handler needs.
     */
    public void onBackClick(View v) {
        Log.d(TAG, "onBackClick");
        finish();
    }

    public void onVisitClick(View v) {
        Log.d(TAG, "onVisitClick");
        String url = "http://www.orbital-sim.example/purchasing.html";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // When no installed app handles the URL, the exception is only logged and this screen
        // stays open.
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Log.d(TAG, "android.intent.action.VIEW not found");
        }
    }

    @Override
    public void onResume() {
        // showBackground and clearBackground wrap super.onResume, with the orbiter_structure
        // drawable passed for this screen.
        FsimApp.showBackground(this, R.drawable.orbiter_structure);
        super.onResume();
        FsimApp.clearBackground();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            processed = true;
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
        }

        if (!processed)
            processed = super.onKeyDown(keyCode, event);

        return processed;
    }

}
