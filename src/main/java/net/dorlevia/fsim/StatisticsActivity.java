/*
 * Shows the current user's stored flight statistics on a landscape screen. onCreate inflates the
 * layout and calls populateStatistics. That method is public and static, so it can fill the same
 * view ids in any activity. It loads a map from UserDataStore keyed by the user id from Settings2
 * and writes totals, landing counts and last-landing details into TextViews. The back button
 * closes the screen, and the menu key swaps it for SettingsActivity.
 */
package net.dorlevia.fsim;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Statistics Activity.
 */
public final class StatisticsActivity extends Activity {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sensor landscape is requested only above API level 8.
		if (Build.VERSION.SDK_INT > 8) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		// A failure while setting the layout is caught and logged with memory stats, and onCreate
		// still goes on to populate the views.
		try {
			setContentView(R.layout.statistics);
			// The HUD layout is applied only above API level 13 and only when DeviceMode reports
			// alternate mode.
			if (Build.VERSION.SDK_INT > 13 && DeviceMode.isAlternate()) Def.applyHudLayout(this);
		} catch (Exception e) {
			Def.logMemoryStats();
			e.printStackTrace();
		}
		Log.v("StatisticsActivity", "R.layout.statistics");

		populateStatistics(this);
	}

	public void onStatisticsBackClick(View view) {
		StatisticsActivity.this.finish();
	}

	public static void populateStatistics(Activity activity) {
		HashMap<String, Object> map = UserDataStore.loadStats(Settings2.getInstance().getUserId());

		// With no stored map, nothing is written and the views keep their layout defaults.
		if (map != null) {
			Log.v("StatisticsActivity", map.toString());

			// Splits seconds into h:mm:ss: 3725 gives 1 h, (62 % 60) = 2 m and 5 s, shown as
			// "1:02:05". Each counter below is cast to Integer and unboxed, so a missing key
			// throws a NullPointerException.
			int fs = (Integer) map.get("totalFlightTime");
			int fh = fs / 3600;
			int fm = (fs / 60) % 60;
			fs = fs % 60;

			Def.LANDING_TYPE lastLandingStatus = (Def.LANDING_TYPE) map.get("lastLandingStatus");

			((TextView) activity.findViewById(R.id.tvTotalTime)).setText(String.format("%d:%02d:%02d", fh, fm, fs));

			((TextView) activity.findViewById(R.id.tvTotalFlights)).setText(Integer.toString(UserDataStore.countAllOutcomes(map)));
			((TextView) activity.findViewById(R.id.tvBailouts)).setText(Integer.toString((Integer) map.get("bailouts")));
			((TextView) activity.findViewById(R.id.tvCrashes)).setText(Integer.toString((Integer) map.get("crashes")));
			((TextView) activity.findViewById(R.id.tvCrashLandings)).setText(Integer.toString((Integer) map.get("crashLandings")));
			((TextView) activity.findViewById(R.id.tvSurvivedLandings)).setText(Integer.toString((Integer) map.get("survivedLandings")));

			((TextView) activity.findViewById(R.id.tvSafeLandings)).setText(Integer.toString((Integer) map.get("safeLandingsCount")));
			((TextView) activity.findViewById(R.id.tvGoodLandings)).setText(Integer.toString((Integer) map.get("goodLandingsCount")));
			((TextView) activity.findViewById(R.id.tvPerfectLandings)).setText(Integer.toString((Integer) map.get("perfectLandingsCount")));
			((TextView) activity.findViewById(R.id.tvSuccessfulLandings)).setText(Integer.toString(UserDataStore.countLandings(map)));

			((TextView) activity.findViewById(R.id.tvConsecutiveSafeLandings)).setText(Integer.toString((Integer) map.get("consecutiveSafeLandings")));
			((TextView) activity.findViewById(R.id.tvConsecutiveGoodLandings)).setText(Integer.toString((Integer) map.get("consecutiveGoodLandings")));
			((TextView) activity.findViewById(R.id.tvConsecutivePerfectLandings)).setText(Integer.toString((Integer) map.get("consecutivePerfectLandings")));

			// A null string from Score falls back to "N/A".
			String statusText = Score.stringForType(lastLandingStatus);
			((TextView) activity.findViewById(R.id.tvLastLandingStatus)).setText(statusText != null ? statusText : "N/A");
			// ALIVE is shown in yellow, SAFE, GOOD and PERFECT in green, and any other status,
			// including null, in red.
			if (lastLandingStatus == Def.LANDING_TYPE.ALIVE) {
				((TextView) activity.findViewById(R.id.tvLastLandingStatus)).setTextColor(Color.YELLOW);
			} else if (lastLandingStatus == Def.LANDING_TYPE.SAFE || lastLandingStatus == Def.LANDING_TYPE.GOOD || lastLandingStatus == Def.LANDING_TYPE.PERFECT) {
				((TextView) activity.findViewById(R.id.tvLastLandingStatus)).setTextColor(Color.GREEN);
			} else {
				((TextView) activity.findViewById(R.id.tvLastLandingStatus)).setTextColor(Color.RED);
			}
			((TextView) activity.findViewById(R.id.tvLastScoreFinal)).setText(Integer.toString((Integer) map.get("lastScoreLanding")));
			((TextView) activity.findViewById(R.id.tvLastScoreFull)).setText(Integer.toString((Integer) map.get("lastScoreApproach")));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		FsimApp.showBackground(this, R.drawable.shuttle_touchdown);
		super.onResume();
		FsimApp.clearBackground();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens settings and finishes this activity, so back does not return here.
		// All other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
