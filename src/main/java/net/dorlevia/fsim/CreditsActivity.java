package net.dorlevia.fsim;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ScrollView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Credits screen: a WebView of bundled HTML inside a ScrollView that scrolls itself.
 */
public final class CreditsActivity extends Activity {
    private static WebView web;
    private static ScrollView scrollView;
    /**
     * The timer keeps posting scroll steps until it is cancelled in onDestroy.
     */
    private Timer scrollTimer = new Timer();
    private int scrollTicks = 0;

    @Override
    public @SuppressLint("SetJavaScriptEnabled") void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            // Keep the activity in landscape orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        try {
            setContentView(R.layout.credits);

            // Apply Alternate Mode layout if enabled
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && DeviceMode.isAlternate()) {
                Def.applyHudLayout((Object) this);
            }
        } catch (Exception e) {
            Def.logMemoryStats();
            e.printStackTrace();
        }

        Log.v("CreditsActivity", "R.layout.credits");

        web = (WebView) findViewById(R.id.webViewCredits);
        web.getSettings().setJavaScriptEnabled(true);
        // Page scripts can call the methods below through the name jsWrapper.
        web.addJavascriptInterface(new JavaScriptInterface(this), "jsWrapper");
        web.setBackgroundColor(Color.TRANSPARENT);
        web.loadUrl("file:///android_asset/credits/index.html");

        scrollView = (ScrollView) findViewById(R.id.scrollViewCredits);
        // After 3 s, scrolls 1 px every 50 ms, which is 20 px/s. At the bottom it waits over 300
        // ticks (about 15 s) and then returns to the top.
        scrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.scrollBy(0, 1);
                        // Bottom is reached when the scroll offset reaches content height minus
                        // the viewport height.
                        if (scrollView.getScrollY() >= web.getHeight() - scrollView.getHeight()) {
                            if (scrollTicks++ > 300) {
                                scrollView.smoothScrollTo(0, 0);
                                scrollTicks = 0;
                            }
                        }
                    }
                });
            }
        }, 3000, 50);
    }

    public void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        scrollTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The background is set before super.onResume() and cleared after it.
        FsimApp.showBackground(this, R.drawable.orbiter_structure);
        super.onResume();
        FsimApp.clearBackground();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
        // Menu opens settings and closes this screen instead of stacking on top of it.
        case KeyEvent.KEYCODE_MENU:
            // Jump to SettingsActivity
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            finish();
            break;
        default:
        	result =  super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Class for JavaScript interface with view content.
     */
    public class JavaScriptInterface {
        Context context;

        /** Instantiate the interface and set the context. */
        public JavaScriptInterface(Context context) {
            this.context = context;
        }

        /**
         * Provide Flight Simulator Version String to JavaScript
         *
         * @return  String with version string defined in settings.
         */
        @JavascriptInterface
        public String getVersion() {
            return getString(R.string.titleversion) + " " + Settings2.getInstance().versionName;
        }

        /**
         * Provide Flight Simulator Build String to JavaScript
         *
         * @return  String with build string defined in settings.
         */
        @JavascriptInterface
        public String getBuild() {
                return getString(R.string.buildstring) + " " + Settings2.getInstance().build;
        }

        /**
         * Provide WebView height to JavaScript.
         * Used to redefine JavaScript variables to match webView height.
         *
         * @return  int with webView height
         */
        @JavascriptInterface
        public int getHeight() {
            // Reads the static WebView, so it returns the height of the most recently created
            // credits screen.
            return web.getHeight();

        }
    }
}
