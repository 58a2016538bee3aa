/*
 * Shows a news web page in landscape. onCreate sets the orientation and screen flags, turns on
 * JavaScript and queues the load of the URL from NewsManager, then clears and saves the
 * unread-news flag in Settings2. The menu key leaves for SettingsActivity.
 */
package net.dorlevia.fsim;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled")
public final class NewsActivity extends Activity {
    public static String TAG = "NewsActivity";

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate; SENSOR_LANDSCAPE exists only from API 9,
        // hence the check for SDK_INT above 8.
        if (android.os.Build.VERSION.SDK_INT > 8)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
            if (DeviceMode.isAlternate())
                Def.clearFullscreenFlag(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);
			
        WebSettings webSettings = ((WebView) findViewById(R.id.webViewNews)).getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Posting puts the load on the view's message queue, so the URL is read and loaded after
        // onCreate returns rather than during it.
        findViewById(R.id.webViewNews).post(new Runnable() {
            public void run() {
                String newsUrl = NewsManager.getInstance().getNewsUrl();
                Log.v(TAG, "url: " + newsUrl);
                ((WebView) findViewById(R.id.webViewNews)).loadUrl(newsUrl);
            }
        });

        // Opening the page counts as reading the news, so the new-items flag is cleared and saved
        // at once.
        Settings2.getInstance().newNewsItems = false;
        Settings2.getInstance().saveSettings();
    }

	
    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        FsimApp.showBackground(null, 0);
        super.onResume();
        FsimApp.clearBackground();

    }
	
    /*			
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        // Menu opens settings and finishes this activity, so Back from settings does not come back
        // here; other keys get the default handling.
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
