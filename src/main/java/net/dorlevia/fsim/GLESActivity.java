/*
 * Runs the flight screen, with the flight's pause menu, record screen and settings panel all drawn
 * as views over it and switched by their visibility. onCreate resets the per-flight flags and sets
 * up the sound before the layout is inflated. It also publishes this activity and its surface view
 * through FsimRenderer's static fields, and onResume publishes them again. While tilt control is
 * selected, an accelerometer listener writes the static tiltRoll, tiltPitch and deviceRoll values
 * that the renderer reads. onPause marks the flight as interrupted, so the next onResume brings it
 * back with the pause menu shown, and Back and the button handlers move between the overlays.
 */
package net.dorlevia.fsim;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.a.a.orbiter.FsimRenderer;

import net.dorlevia.fsim.Settings2.GameCenterType;
import net.dorlevia.fsim.audio.Audio3;
import net.dorlevia.fsim.audio.AudioMixer;
import net.dorlevia.fsim.audio.SoundPlayer;
import net.dorlevia.fsim.simulation.FsimSurfaceView;
import net.dorlevia.fsim.simulation.ReplayManager;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.util.GameHelper;

/**
 * The flight screen: hosts the FsimSurfaceView (whose FsimRenderer runs the flight), the pause
 * menu, the record screen, the recording status bar and the in-flight settings panel.
 */
public final class GLESActivity extends Activity {
	private static final String TAG = "GLESActivity";

	/** A replay is loaded in memory (set by ReplayManager.loadReplay, cleared by new flights). */
	public static boolean replayStarted;

	/**
	 * Created only when the Google game service is chosen and null otherwise, which is why every
	 * lifecycle forward checks it first.
	 */
	public GameHelper gameHelper;
	public View pauseMenuView;
	public View recordStatusView;

	private FsimSurfaceView surfaceView;
	private View recordView;
	private View settingsView;
	/**
	 * Set by onPause; onResume shows the pause menu while it is true.
	 */
	private boolean interrupted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists only from API level 9, so older devices keep
		// the manifest's orientation.
		if (android.os.Build.VERSION.SDK_INT > 8)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// A replay named by a fresh start is loaded again, even when another one is in memory.
		if (savedInstanceState == null && getIntent().getBooleanExtra(FsimRenderer.EXTRA_START_WITH_REPLAY, false)) {
			replayStarted = false;
		}
		// These runtime flags are not persisted, so each new flight screen starts with recording
		// off and touch and cinematic input unblocked; an automatic edit is pending only when
		// recording is enabled.
		Settings2 settings = Settings2.getInstance();
		settings.videoRecording = false;
		settings.touchBlocked = false;
		settings.cinematicBlocked = false;
		settings.autoEditPending = settings.recordingEnabled;

		// The audio players must exist before the view's renderer and touch handling use them.
		FsimRenderer.activity = this;
		initSound(settings);

		// If the layout runs out of memory, the screen flags the warning and finishes. finish()
		// from onCreate leads straight to onDestroy, which still stops the sound started above
		// because FsimRenderer.activity already points here.
		try {
			setContentView(R.layout.gles);
		} catch (OutOfMemoryError e) {
			settings.showMemoryWarning = true;
			finish();
			return;
		}
		surfaceView = (FsimSurfaceView) findViewById(R.id.fsimSurfaceView);
		// The renderer reaches the view through this static field, and onResume sets it again.
		FsimRenderer.surfaceView = surfaceView;
		pauseMenuView = findViewById(R.id.pauseMenuRoot);
		recordStatusView = findViewById(R.id.llRecStatus);
		recordView = findViewById(R.id.recordView);
		settingsView = findViewById(R.id.settingsPanel);

		if (settings.gameCenterType == GameCenterType.GOOGLE) {
			gameHelper = new GameHelper(this);
			gameHelper.setLogTag("GameHelper");
		}
		// Runs after setContentView, because the settings panel's controls are part of this
		// layout.
		SettingsActivity.bindListeners(this);
	}

	/** Device pitch (along its short side) at which the stick is centred; NaN until first read. */
	private float tiltNeutral = Float.NaN;

	/** The tilt's roll and pitch inputs, which the renderer flies with tilt control. */
	public static float tiltRoll, tiltPitch;
	/** The device's roll (radians, clockwise positive), by which "Tilt with device" turns the view. */
	public static float deviceRoll;

	/**
	 * Tilt control: banking the device rolls, tipping it toward or away pitches, both relative to
	 * the attitude it had when the flight (re)started.
	 */
	private final SensorEventListener tiltListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			Settings2 settings = Settings2.getInstance();
			// in reverse landscape both device axes point the other way
			float sign = getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270 ? -1.0f : 1.0f;
			// Readings are scaled to units of gravity, so 1 means the whole of g lies along that
			// axis.
			float across = sign * event.values[1] / SensorManager.GRAVITY_EARTH;
			float along = sign * event.values[0] / SensorManager.GRAVITY_EARTH;
			// The first reading after a reset becomes the pitch neutral, so the stick starts
			// centred at whatever angle the device is held.
			if (Float.isNaN(tiltNeutral)) tiltNeutral = along;
			// The clamp keeps asin defined when shaking pushes a reading past 1 g. For example, a
			// device banked 30 degrees gives about 0.5 across, and asin(0.5) is about 0.524 rad.
			deviceRoll = (float) Math.asin(Math.max(-1.0f, Math.min(1.0f, across)));
			// The gain is 2 * 2^rollSensitivity. With sensitivity 0, an across value of 0.5 gives
			// 1.0, which is full roll; with sensitivity -1 it gives 0.5. The result is clamped to
			// [-1, 1].
			tiltRoll = Math.max(-1.0f, Math.min(1.0f, across * 2.0f * (float) Math.pow(2.0, settings.rollSensitivity)));
			// Same scaling, applied to the difference from the neutral. For example, a neutral of
			// 0.3, a reading of 0.5 and sensitivity 0 give (0.2) * 2 = 0.4.
			tiltPitch = Math.max(-1.0f, Math.min(1.0f, (along - tiltNeutral) * 2.0f * (float) Math.pow(2.0, settings.pitchSensitivity)));
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private void initSound(Settings2 settings) {
		// SoundPlayer reads audioPlayer's mixer, so the Audio3 instance exists on both paths.
		FsimRenderer.audioPlayer = new Audio3(this);
		FsimRenderer.soundBank = new SoundPlayer();
		// With 3D audio, Audio3 is initialised and starts playing; otherwise only the SoundPlayer
		// path is set up.
		if (settings.audio3D) {
			FsimRenderer.audioPlayer.initialize();
			FsimRenderer.audioPlayer.startPlayback(true);
		} else {
			SoundPlayer.init();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (gameHelper != null) gameHelper.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (gameHelper != null) gameHelper.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (gameHelper != null) gameHelper.onActivityResult(requestCode, resultCode);
	}

	@Override
	protected void onResume() {
		super.onResume();
		FsimRenderer.activity = this;
		FsimRenderer.surfaceView = surfaceView;
		surfaceView.onResume();
		// The listener is registered only for accelerometer control and only if the device has
		// that sensor; otherwise the tilt fields keep their last values.
		if (Settings2.getInstance().control == Def.Control.ACCELEROMETER) {
			SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
			Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (accelerometer != null) {
				// Re-centres the pitch on the first reading after every resume.
				tiltNeutral = Float.NaN;
				sensors.registerListener(tiltListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			}
		}
		// A flight that was interrupted comes back paused, with the menu shown.
		if (interrupted) {
			refreshPauseMenu(true);
		}
	}

	@Override
	protected void onPause() {
		// This pauses the flight and its sound.
		surfaceView.onPause();
		interrupted = true;
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(tiltListener);
		// saveToFile(true) writes only the backup copy of the settings, under Def.userDir.
		Settings2.getInstance().saveToFile(true);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A newer flight screen may already have taken the sound over.
		if (FsimRenderer.activity == this) {
			if (Settings2.getInstance().audio3D) {
				FsimRenderer.audioPlayer.resetState();
				// ends the mixer's thread, which waits while the flight is paused
				AudioMixer mixer = FsimRenderer.audioPlayer.getTrackPlayer();
				mixer.stop();
				mixer.resume();
			} else {
				FsimRenderer.soundBank.stopAll();
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back toggles the pause menu; leaving the flight is done from the menu.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// An open record screen or settings panel is closed first and the pause menu returns
			// in its place; only with no overlay open does Back toggle the menu.
			if (isOverlayVisible()) {
				onCloseOverlayClick(null);
			} else {
				surfaceView.showPauseMenu();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public FsimSurfaceView getSurfaceView() {
		return surfaceView;
	}

	/** True while the record screen or the settings panel covers the flight. */
	public boolean isOverlayVisible() {
		// Null while onCreate has not found the views.
		return (recordView != null && recordView.getVisibility() == View.VISIBLE)
				|| (settingsView != null && settingsView.getVisibility() == View.VISIBLE);
	}

	/** Shows or hides the pause menu and brings its score and buttons up to date. */
	public void refreshPauseMenu(boolean show) {
		View menu = pauseMenuView.findViewById(R.id.pauseMenu);
		menu.setVisibility(show ? View.VISIBLE : View.GONE);
		if (!show) return;
		// The score line is empty when the landing analysis has no score yet.
		FlightState flight = SimSettings.getInstance().flightData;
		Score score = flight.landingAnalysis.score;
		TextView tvScore = (TextView) findViewById(R.id.tvPauseScore);
		tvScore.setText(score != null ? score.shortText : "");
		// A replay can be watched once something has been recorded.
		findViewById(R.id.btnPauseReplay).setVisibility(
				flight.replay.replayIndex > 1 && !SimSettings.getInstance().isAltModeOn() ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnPauseRecord).setVisibility(
				flight.replay.replayIndex > 1 && Settings2.getInstance().recordingEnabled ? View.VISIBLE : View.GONE);
	}

	/** Shows or hides the record screen. */
	public void setRecordVisible(boolean visible) {
		recordView.setVisibility(visible ? View.VISIBLE : View.GONE);
		// Showing the record screen hides the pause menu; hiding it does not bring the menu back,
		// which onCloseOverlayClick does.
		if (visible) refreshPauseMenu(false);
	}

	/**
	 * Called on the UI thread once the flight has ended (wheel stop or crash), its recording
	 * complete: submits the score and saves the replay.
	 */
	public void onLandingScored() {
		Log.v(TAG, "landing scored");
		// gameHelper is passed as it is, so it is null unless the Google game service was chosen.
		Score.submitToGameService(gameHelper);
		// A flight that was played from a loaded replay is not saved a second time.
		if (!replayStarted) {
			ReplayManager.saveReplayAsync();
		}
	}

	// ---------------------------------------------------------------- pause menu buttons

	public void onResumeClick(View v) {
		// This is the same call Back makes, here closing the open menu.
		surfaceView.showPauseMenu();
	}

	public void onReplayClick(View v) {
		// The live flight is left before alt mode is switched on and the frame index is rewound to
		// 0, so playback starts from the first recorded frame; the final call then closes the
		// menu.
		surfaceView.getRenderer().leaveFlight();
		// Plays the flight back from its first recorded frame.
		SimSettings.getInstance().setAltMode(true);
		FsimRenderer.frameIndex = 0;
		surfaceView.showPauseMenu();
	}

	public void onRecordClick(View v) {
		// Paired with refresh(false), which onCloseOverlayClick calls when it closes the record
		// screen.
		surfaceView.refresh(true);
	}

	public void onSettingsClick(View v) {
		// The menu is hidden, the panel is reset to its main tab and its controls are loaded from
		// the current settings before the panel becomes visible.
		refreshPauseMenu(false);
		SettingsActivity.showTab(this, R.id.tabsetMain);
		SettingsActivity.refreshViews(this);
		settingsView.setVisibility(View.VISIBLE);
	}

	public void onQuitClick(View v) {
		// The animation is stopped before the flight is left and the activity finishes.
		FsimRenderer.stopAnimation();
		surfaceView.getRenderer().leaveFlight();
		finish();
	}

	// ---------------------------------------------------------------- overlays

	public void onStartRecordingClick(View v) {
		// Follows the same steps as onReplayClick but also hides the record screen, and the
		// recorder is started before the renderer's animation restarts.
		surfaceView.getRenderer().leaveFlight();
		recordView.setVisibility(View.GONE);
		SimSettings.getInstance().setAltMode(true);
		FsimRenderer.screenRecorder.startRecording();
		surfaceView.getRenderer().startAnimation();
	}

	public void onCloseOverlayClick(View v) {
		// Only the record screen needs the surface refresh; the settings panel is hidden
		// unconditionally and the pause menu is then shown with fresh values.
		if (recordView.getVisibility() == View.VISIBLE) {
			surfaceView.refresh(false);
		}
		settingsView.setVisibility(View.GONE);
		refreshPauseMenu(true);
	}

	// ---------------------------------------------------------------- settings panel buttons

	public void onSettingsBackClick(View v) {
		// Every press writes both the settings file and its backup. Back from the main tab closes
		// the panel, and from any other tab it returns to the main tab.
		Settings2.getInstance().saveSettings();
		if (findViewById(R.id.tabsetMain).getVisibility() == View.VISIBLE) {
			onCloseOverlayClick(v);
		} else {
			SettingsActivity.showTab(this, R.id.tabsetMain);
		}
	}

	public void onControlsClick(View v) {
		SettingsActivity.showTab(this, R.id.tabsetControls);
	}

	public void onViewClick(View v) {
		SettingsActivity.showTab(this, R.id.tabsetView);
	}

	public void onFailuresClick(View v) {
		SettingsActivity.showTab(this, R.id.tabsetFailures);
	}

	public void onAudioClick(View v) {
		SettingsActivity.showTab(this, R.id.tabsetAudio);
	}

	public void onDefaultsClick(View v) {
		// A sensitivity of 0 makes the tilt gain 2 * 2^0 = 2.
		Settings2.getInstance().pitchSensitivity = 0.0f;
		Settings2.getInstance().rollSensitivity = 0.0f;
		SettingsActivity.refreshViews(this);
	}

	public void onAutopilotDefaultsClick(View v) {
		SimSettings simSettings = SimSettings.getInstance();
		// Turns every assist on; SettingsActivity.refreshViews then updates the panel's controls
		// to match.
		simSettings.setRollAssist(true);
		simSettings.setPitchAssist(true);
		simSettings.setYawAssist(true);
		simSettings.setSpeedAssist(true);
		simSettings.setThrottleAssist(true);
		SettingsActivity.refreshViews(this);
	}

	public void onSettingsResetClick(View v) {
		SettingsActivity.confirmReset(this);
	}
}
