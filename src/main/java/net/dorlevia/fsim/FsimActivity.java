/*
 * Runs the title screen. On creation it sizes the base UI cell from the display and loads
 * settings. It also applies the license result and low-memory quality, and runs one-time dialogs,
 * including the game-center choice, which may restart the activity or create a GameHelper. Each
 * resume redraws the background, refreshes the news badge, checks for news at most every six hours
 * outside development builds, and can pass a replay request on to GLESActivity. News results come
 * back through onStatusChanged, and a GameHelper, once created, follows onStart, onStop and
 * onActivityResult.
 */
package net.dorlevia.fsim;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;
import com.apkmania.apkmania;

import java.util.Calendar;

import net.dorlevia.fsim.NewsManager.NewsListener;
import net.dorlevia.fsim.NewsManager.NewsStatus;
import net.dorlevia.fsim.Settings2.GameCenterType;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.util.GameHelper;
import net.dorlevia.fsim.util.GameHelper.GameHelperListener;

public final class FsimActivity extends LicenseCheckActivity implements
		NewsListener, GameHelperListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// display infobox?
		boolean showUp = getSharedPreferences("PREFERENCE",
				MODE_PRIVATE).getBoolean("ShowInfoBox", true);
		// The info box is created before super.onCreate whenever the "ShowInfoBox" preference is
		// true, and a missing preference counts as true.
		if (showUp)
			apkmania.createInfoBox(this);
		super.onCreate(savedInstanceState);

		// The flag is added to the intent this activity keeps, so the intent reused for the
		// restart in the game-center dialog also carries it.
		getIntent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// device specific settings begin ========================================

		if (Build.VERSION.SDK_INT > 8)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// size bounds: 0.3 to 0.7 inches
		getWindowManager().getDefaultDisplay().getMetrics(
				FsimApp.displayMetrics);
		// The cell size is clamped to 0.3 to 0.7 inch worth of pixels along x. For example, xdpi
		// 320 gives MIN 96 and MAX 224, and a display 1280 px wide gives 1280 / 11 = 116, which
		// stays as is.
		int MIN_SIZE = (int) Math.round(FsimApp.displayMetrics.xdpi * 0.3);
		int MAX_SIZE = (int) Math.round(FsimApp.displayMetrics.xdpi * 0.7);

		// base UI cell size from the display width
		int baseSize = Math.round(FsimApp.displayMetrics.widthPixels / 11);
		// The division is integer division and runs before Math.round, so 480 / 11 gives 43. With
		// xdpi 240 (MIN 72) that is below the bound and is raised to 72.
		if (baseSize >= MIN_SIZE) {
			if (baseSize > MAX_SIZE)
				baseSize = MAX_SIZE;
		} else {
			baseSize = MIN_SIZE;
		}
		Def.baseSizePx = baseSize;

		// device specific settings end ==========================================

		Settings2
				.getInstance().viewport = new Rect(0, 0,
				Math.max(FsimApp.displayMetrics.widthPixels,
						FsimApp.displayMetrics.heightPixels),
				Math.min(FsimApp.displayMetrics.widthPixels,
						FsimApp.displayMetrics.heightPixels));

		// The viewport set just above takes the longer display side as width and the shorter as
		// height, so it is landscape whatever the current orientation. Settings are loaded only
		// after it.
		Settings2.getInstance().loadSettings();
		SimSettings.getInstance().initLayout();

		setContentView(R.layout.main);

		// The HUD layout is applied only above API level 13, only in alternate mode, and only
		// after the layout is inflated.
		if (Build.VERSION.SDK_INT > 13) {
			if (DeviceMode.isAlternate())
				Def.applyHudLayout(this);
		}

		// The root stays hidden until the end of onResume, after the background layer is in place.
		findViewById(R.id.RootView).setVisibility(View.INVISIBLE);

		// check the license only in standard mode
		if (DeviceMode.isStandard()) {
			// In standard mode the flag takes the inherited licensed value as it stands right
			// after checkLicense returns. Every other mode sets it true.
			checkLicense();
			FsimApp.setAmazonFlag(licensed);
		} else {
			FsimApp.setAmazonFlag(true);
		}

		// lock the application if the beta/development version expires
		// (only applies to internal releases)
		if (Settings2.getInstance().developmentVersion
				&& Calendar.getInstance().getTimeInMillis() > FsimApp.buildCalendar
						.getTimeInMillis()) {
			// A development build run after buildCalendar shows this toast and finishes. The whole
			// else branch is skipped, so no dialogs, game services or backup restores run.
			Toast.makeText(this, "Development version expired!",
					Toast.LENGTH_LONG).show();
			finish();
		} else {

			// enable this for beta versions
			if (Settings2.getInstance().developmentVersion) {
				findViewById(R.id.lblBuild).setVisibility(View.VISIBLE);
				findViewById(R.id.lblhash).setVisibility(View.VISIBLE);
				findViewById(R.id.tvwww).setVisibility(View.GONE);

				String build = getText(R.string.buildstring) + " "
						+ getText(R.string.build);
				// The build hash resource must hold at least 40 characters. It is shown as two
				// lines of 20.
				String hash = (String) getText(R.string.buildhash).subSequence(0, 20)
						+ "\n"
						+ (String) getText(R.string.buildhash).subSequence(20, 40);
				((TextView) findViewById(R.id.lblBuild)).setText(build);
				((TextView) findViewById(R.id.lblhash)).setText(hash);
			}

			// -----------------------
			// misc memory optimizations
			// -----------------------

			float maxMem = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
			// maxMem is divided in long arithmetic before it becomes a float, so it is whole
			// megabytes; for example, 100663296 bytes gives 96.0.
			Log.d("FsimActivity", "Max heap size: " + maxMem + "M");

			// LCDWidth in inches
			float LCDwidth = Settings2.getInstance().viewport.width()
					/ FsimApp.displayMetrics.xdpi;
			// This uses the viewport width, the longer side, over xdpi, so 1280 px at 320 dpi logs
			// 4.0. The value is only logged.
			Log.v("FsimActivity", "Reported display width: " + LCDwidth
					+ " inches");

			// Low-memory settings apply when the heap is below lowMemThreshold while
			// lowMemDeviceFirstRun is still set, or on any run where the upper-cased model equals
			// "KINDLE FIRE". Clearing the first-run flag stops the heap test from matching again,
			// but the model test matches on every launch.
			if ((maxMem < Settings2.getInstance().lowMemThreshold && Settings2.getInstance().lowMemDeviceFirstRun)
					|| android.os.Build.MODEL.toUpperCase().equals(
							"KINDLE FIRE")) {
				Log.w("FsimActivity",
						"This is a low mem device: "
								+ "set to medium quality and turn off 3d audio and replay tire smoke");
				Settings2.getInstance().lowMemDeviceFirstRun = false;
				Settings2.getInstance().applyQuality(
						Def.Quality.MEDIUM);
				Settings2.getInstance().audio3D = false;
			}
			// -----------------------

			// show app title screen
			((TextView) findViewById(R.id.version)).setText(getString(R.string.titleversion) + " "
					+ Settings2.getInstance().versionName);

			// show the buggy Galaxy S II hint once
			if (Settings2.getInstance().buggyGalaxyDevice) {
				// The dialog cannot be cancelled, so only its button, which sets the hint flag,
				// closes it.
				if (!Settings2.getInstance().buggyGalaxySIIHintShown) {
					new AlertDialog.Builder(FsimActivity.this)
							.setTitle(
									FsimActivity.this
											.getString(R.string.buggysg2_title))
							.setMessage(
									FsimActivity.this
											.getString(R.string.buggysg2_message))
							.setCancelable(false)
							.setNeutralButton(R.string.memcheckokbtn,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											Settings2
													.getInstance().buggyGalaxySIIHintShown = true;
										}
									}).create().show();
				}
			}

			// setup game services
			AmazonGamesCallback callback = new AmazonGamesCallback() {
				@Override
				public void onServiceReady(AmazonGamesClient client) {
					// Def.gameClient is set only when the service reports ready. The not-ready
					// case leaves it as it was.
					Def.gameClient = client;
				}

				@Override
				public void onServiceNotReady(AmazonGamesStatus status) {
					/* no-op */
				}
			};

			// The callback is stored so that onResume can pass it to AmazonGamesClient.initialize.
			Def.gameCallback = callback;

			if (DeviceMode.isStandard()) {
				Log.v("FsimActivity", "Platform: AMAZON");
			} else {
				Log.v("FsimActivity", "Platform: GOOGLE_PLAY");
			}

			Log.v("FsimActivity", "gameCenterEnabled="
					+ Settings2.getInstance().gameCenterType.name());
			Log.v("FsimActivity", "gameCenterHintShown="
					+ Settings2.getInstance().gameCenterHintShown);

			// The game-center dialog comes back on each launch until one of its buttons sets
			// gameCenterHintShown. Because it cannot be cancelled, a button must be chosen.
			if (!Settings2.getInstance().gameCenterHintShown) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.gctitle);
				builder.setMessage(DeviceMode.isAlternate() ? R.string.gcmsgamazon
						: R.string.gcmsg);
				builder.setNeutralButton(R.string.gcneutralbtn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The neutral button selects AMAZON in either mode and saves. It
								// then restarts this activity from its own intent with transitions
								// suppressed before and after, so the next onResume initializes
								// the Amazon client.
								Settings2.getInstance().gameCenterType = GameCenterType.AMAZON;
								Settings2.getInstance().gameCenterHintShown = true;
								Settings2.getInstance().saveSettings();

								// restart the Activity
								Log.w("FsimActivity",
										"restarting F-Sim App due to changed game center type [gc dialog]");
								Intent i = getIntent();
								overridePendingTransition(0, 0);
								i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								finish();
								startActivity(i);
								overridePendingTransition(0, 0);

							}
						});
				// The Google option is offered only in standard mode.
				if (DeviceMode.isStandard()) {
					builder.setPositiveButton(R.string.gcyesbtn,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									Settings2
											.getInstance().gameCenterType = GameCenterType.GOOGLE;

									// This is the only place gameHelper is created. It connects at
									// once, and the result arrives in onSignInSucceeded or
									// onSignInFailed.
									gameHelper = new GameHelper(FsimActivity.this);
									gameHelper.setup("GameHelper");

									gameHelper
											.setListener(FsimActivity.this);
									gameHelper.connect();

									Settings2.getInstance().gameCenterHintShown = true;
									Settings2.getInstance().saveSettings();
								}
							});
				}
				builder.setNegativeButton(R.string.gcnobtn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
                                // Choosing NONE makes every later launch restore user data from
                                // backup, as in the check below.
                                Settings2.getInstance().gameCenterType = GameCenterType.NONE;
                                Settings2.getInstance().gameCenterHintShown = true;
								Settings2.getInstance().saveSettings();
							}
						});
				builder.setCancelable(false);
				builder.create();
				builder.show();
			}

			// restore user data from backup when no game center is used
			if (Settings2.getInstance().gameCenterType == GameCenterType.NONE) {
				// show() does not block, so on the launch that shows the dialog this check sees
				// the type as loaded, before any button is pressed.
				UserDataStore.restoreFromBackup();
			}

			// restore settings from backup
			Settings2.getInstance().restoreFromBackup();
		}
	}

	/**
	 * This only delegates to Activity.finish.
	 */
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the newest intent lets onResume read its replay extras instead of those of the
		// intent that created the activity.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		// saveToFile(true) runs each time the activity leaves the foreground.
		super.onPause();

		// save app settings to file
		Settings2.getInstance().saveToFile(true);
	}

	@Override
	protected void onResume() {

		// The background is attached before super.onResume. FsimApp.clearBackground at the end
		// removes the layer left on the previous activity.
		FsimApp.showBackground(this, R.drawable.shuttle_titlescreen);
		super.onResume();

		// display "updates" badge
		findViewById(R.id.imgBadge)
				.setVisibility(
						Settings2.getInstance().newNewsItems ? View.VISIBLE
								: View.INVISIBLE);

		// check for news only once every 6.0 hours
		if (System.currentTimeMillis() < Settings2.getInstance().lastNewsCheck
				+ 21600000L
				&& !Settings2.getInstance().developmentVersion) {
			// 21600000 ms is 6 × 3600 × 1000. Inside that window, and only outside development
			// builds, the remaining hours are logged; 3600000 ms left shows 1.0.
			Log.v("FsimActivity",
					"won't check for news twice within 6.0 hours, "
							+ (Settings2.getInstance().lastNewsCheck + 21600000L - System
									.currentTimeMillis())
							/ 1000.0f
							/ 3600.0f + " left");
		} else {

			// The check time is stored and saved before the request starts, so a failed or pending
			// check still blocks another for six hours.
			Settings2.getInstance().lastNewsCheck = System
					.currentTimeMillis();
			Settings2.getInstance().saveSettings();

			NewsManager.getInstance().checkForNews(this);
		}

		// start a replay if the intent asks for one
		if (getIntent().getBooleanExtra("net.dorlevia.fsim.startWithReplay",
				false)) {
			Log.v("FsimActivity", "starting GLESActivity from FsimActivity"
					+ " onResume()");
			// The key is null if the intent lacks it, and it is passed on unchanged.
			String replayKey = getIntent().getStringExtra(
					"net.dorlevia.fsim.replayFile");
			// After GLESActivity starts, the extra is set false on the held intent, so returning
			// here does not start the replay again.
			startActivity(new Intent(FsimActivity.this, GLESActivity.class)
					.putExtra("net.dorlevia.fsim.replayFile", replayKey)
					.putExtra("net.dorlevia.fsim.startWithReplay", true));

			// reset flag
			getIntent().putExtra("net.dorlevia.fsim.startWithReplay", false);
		}

		findViewById(R.id.RootView).setVisibility(View.VISIBLE);

		// Amazon Services
		if (Settings2.getInstance().gameCenterType == GameCenterType.AMAZON
				&& !AmazonGamesClient.isInitialized()) {
			// isInitialized guards repeated resumes, so the client is initialized only while it is
			// not yet initialized.
			AmazonGamesClient.initialize(this, Def.gameCallback,
					Def.gameFeatures);
		}

		FsimApp.clearBackground();
	}

	public void onQuickFlightClick(View view) {
		Log.i("FsimActivity", "onQuickFlightClick");

		// reinit sim layout
		SimSettings.getInstance().active = true;
		// The simulation is marked active, old flight data is invalidated and both replay flags
		// are cleared, so GLESActivity starts a new randomized flight instead of a replay.
		SimSettings.getInstance().flightData.valid = false;
		SimSettings.getInstance().replayActive = false;
		GLESActivity.replayStarted = false;

		Settings2.getInstance().randomizeScenario(true);
		Settings2.getInstance().resetLandingSettings();
		startActivity(new Intent(this, GLESActivity.class));
	}

	public void onNewFlightClick(View view) {
		Log.i("FsimActivity", "onNewFlightClick");
		startActivity(new Intent(this, NewFlightActivity.class));
	}

	public void onMenuClick(View view) {
		Log.i("FsimActivity", "onMenuClick");
		startActivity(new Intent(this, MenuActivity.class));
	}

	public void onNewsClick(View view) {
		Log.i("FsimActivity", "onNewsClick");
		startActivity(new Intent(this, NewsActivity.class));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes the menu key. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			// show settings menu
			startActivity(new Intent(this, SettingsActivity.class));

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onStatusChanged(NewsStatus status) {

		// CHECK_FOR_UPDATE starts the download, chaining the two NewsManager steps. DOWNLOAD and
		// IS_UP_TO_DATE only log.
		switch (status) {
		case CHECK_FOR_UPDATE:

			Log.v("FsimActivity", "onActionComplete: CHECK_FOR_UPDATE");

			// chain together downloads
			NewsManager.getInstance().downloadNews(this);

			break;
		case DOWNLOAD:

			Log.v("FsimActivity", "onActionComplete: DOWNLOAD");
			break;
		case IS_UP_TO_DATE:

			Log.v("FsimActivity", "onActionComplete: IS_UP_TO_DATE");

            break;
		case READY:

			Log.v("FsimActivity", "onActionComplete: READY");

			// flag new news items
			Settings2.getInstance().newNewsItems = true;
			// newNewsItems stays set and saved, and onResume reads it to show the badge.
			Settings2.getInstance().saveSettings();

			// Posting to the badge view queues the change on the UI thread, whichever thread
			// reports READY.
			findViewById(R.id.imgBadge).post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.imgBadge).setVisibility(View.VISIBLE);
				}
			});

			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// show OOM dialog
		if (Settings2.getInstance().showMemoryWarning) {
			// The flag is cleared before the dialog is queued, so each time it is set the warning
			// appears once.
			Settings2.getInstance().showMemoryWarning = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(FsimActivity.this)
							.setTitle(R.string.memchecktitle)
							.setMessage(R.string.memcheckmsg).setCancelable(false)
							.setNeutralButton(R.string.memcheckokbtn,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											Log.v("FsimActivity", "OOM Dialog shown");
										}
									}).create().show();
				}
			});
		}

		// gameHelper is null unless the Google button was pressed in this instance, so its calls
		// here, in onStop and in onActivityResult are guarded.
		if (gameHelper != null)
			gameHelper.setActivity(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (gameHelper != null)
			gameHelper.disconnect();
	}

	@Override
	public void onSignInFailed() {
		Log.v("FsimActivity", "sign in failed");
	}

	@Override
	public void onSignInSucceeded() {
		Log.v("FsimActivity", "sign in succeeded");
	}

	@Override
	protected void onActivityResult(int request, int response, Intent data) {
		super.onActivityResult(request, response, data);
		if (gameHelper != null)
			gameHelper.onActivityResult(request, response);
	}

	/**
	 * This stays null until the Google button in the game-center dialog assigns it.
	 */
	private GameHelper gameHelper;
}
