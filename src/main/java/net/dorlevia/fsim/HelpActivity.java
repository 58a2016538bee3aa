/*
 * Shows a bundled HTML page in a WebView, with back, forward and index buttons, and keeps link
 * navigation inside the view. On resume it adds no background of its own and removes the one left
 * on the previous activity.
 */
package net.dorlevia.fsim;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class HelpActivity extends Activity {

	/**
	 * This is static, reassigned on each onCreate, and read by the button handlers.
	 */
	public static WebView helpView;

	private final class HelpWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Each URL loads in the same view, and returning true keeps the system from handling
			// it.
			view.loadUrl(url);
			return true;
		}

	}

	public static String logTag = "HelpActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (Build.VERSION.SDK_INT > 8)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.help);
		} catch (Exception e) {
			Def.logMemoryStats();
			e.printStackTrace();
		}

		helpView = (WebView) findViewById(R.id.webViewHelp);
		helpView.loadUrl("file:///android_asset/help/index.html");
		helpView.setWebViewClient(new HelpWebViewClient());

	}

	// buttons

	public void onMenuClick(View view) {
		finish();
	}

	public void onNavBackClick(View view) {
		Log.v(logTag, "onNavBackClick");
		helpView.goBack();
	}

	public void onNavForwardClick(View view) {
		Log.v(logTag, "onNavForwardClick");
		helpView.goForward();
	}

	public void onNavIndexClick(View view) {
		Log.v(logTag, "onNavIndexClick");
		helpView.loadUrl("file:///android_asset/help/index.html");
	}

	@Override
	public void onResume() {
		// Passing null empties the current-activity slot, so the clear below removes the previous
		// activity's layer and the next clear removes nothing.
		FsimApp.showBackground(null, 0);
		super.onResume();
		FsimApp.clearBackground();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The menu key opens settings and also closes help.
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			// show settings menu
			startActivity(new Intent(this, SettingsActivity.class));
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
