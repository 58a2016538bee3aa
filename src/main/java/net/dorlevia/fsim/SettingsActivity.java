/*
 * Shows the settings screen and keeps its widgets in step with the Settings2 and SimSettings
 * singletons. bindListeners makes each control write its choice straight into those singletons,
 * and refreshViews copies the stored values back into the widgets. Both methods are static and
 * take the Activity as a parameter, so any activity whose layout holds these views can reuse them;
 * the 3D-audio listener checks for a GLESActivity. The static audioManager is set by bindListeners
 * and then read by refreshViews and dispatchKeyEvent, so binding must come first. Five tab
 * containers are switched by visibility, settings are saved on back, and a reset dialog deletes
 * stored data and restarts the process.
 */
package net.dorlevia.fsim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazon.ags.api.AmazonGamesClient;

import com.a.a.orbiter.FsimRenderer;

import java.io.File;

import net.dorlevia.fsim.Settings2.GameCenterType;
import net.dorlevia.fsim.audio.Audio3;
import net.dorlevia.fsim.audio.SoundPlayer;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.util.SeekBarF;
import net.dorlevia.fsim.util.StorageHelper;

/**
 * Settings screen; most of its state lives in the shared settings singletons rather than in
 * fields.
 */
public final class SettingsActivity extends Activity {

	// static so that the listeners can use it
	private static AudioManager audioManager;
	/**
	 * Holds the game center type as it was when the activity became visible; finish compares
	 * against it to decide whether the process must restart.
	 */
	private GameCenterType gameCenterAtStart;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists only from API level 9, so older devices keep
		// the orientation from the manifest.
		if (android.os.Build.VERSION.SDK_INT > 8)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		super.onCreate(savedInstanceState);

		// If inflating the layout throws, the exception is logged together with memory statistics
		// instead of being passed on.
		try {
			setContentView(R.layout.settings);
			// The HUD layout adjustment is applied only from API level 14 and only in the
			// alternate device mode.
			if (Build.VERSION.SDK_INT > 13 && DeviceMode.isAlternate()) {
				Def.applyHudLayout(this);
			}
		}
		catch (Exception ex) {
			Def.logMemoryStats();
			ex.printStackTrace();
		}

		Log.v("SettingsActivity", "R.layout.settings");

		// Binding must run before refreshing, because it assigns audioManager and sets the checked
		// radio buttons that refreshViews reads back.
		bindListeners(this);
		refreshViews(this);
	}

	/**
	 * Attaches a listener to every control and then selects each radio group's starting button.
	 * Because the listener is attached before setChecked, each initial selection also runs its
	 * listener, which writes back the same value and may call refreshViews.
	 */
	public static void bindListeners(final Activity activity) {
		final Settings2 settings = Settings2.getInstance();

		FailureControls.setup(activity);

		// the volume buttons change the music volume instead of the ringer
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Overwritten on every bind, so it always belongs to the activity that was bound most
		// recently.
		audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);

		((RadioGroup)activity.findViewById(R.id.rgcm)).setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Maps the four mode buttons to control modes 1 to 4; any other id leaves
						// controlMode unchanged.
						switch (checkedId) {
							case R.id.rbcm1:
								settings.controlMode = 1;
								break;
							case R.id.rbcm2:
								settings.controlMode = 2;
								break;
							case R.id.rbcm3:
								settings.controlMode = 3;
								break;
							case R.id.rbcm4:
								settings.controlMode = 4;
								break;
						}
						// The D-pad view depends on the control mode, so it is redrawn straight
						// away.
						activity.findViewById(R.id.dpadView).invalidate();
						refreshViews(activity);
					}
				});
		// A stored mode outside 1 to 4 leaves no button checked.
		switch (settings.controlMode) {
			case 1:
				((RadioButton)activity.findViewById(R.id.rbcm1)).setChecked(true);
				break;
			case 2:
				((RadioButton)activity.findViewById(R.id.rbcm2)).setChecked(true);
				break;
			case 3:
				((RadioButton)activity.findViewById(R.id.rbcm3)).setChecked(true);
				break;
			case 4:
				((RadioButton)activity.findViewById(R.id.rbcm4)).setChecked(true);
				break;
		}

		((RadioGroup)activity.findViewById(R.id.rgControls)).setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Any choice other than tilt counts as D-pad, and the two option panels
						// swap visibility to match.
						if (checkedId == R.id.rbTilt) {
							activity.findViewById(R.id.llAnalog).setVisibility(View.GONE);
							activity.findViewById(R.id.llTilt).setVisibility(View.VISIBLE);
							settings.control = Def.Control.ACCELEROMETER;
						}
						else {
							activity.findViewById(R.id.llTilt).setVisibility(View.GONE);
							activity.findViewById(R.id.llAnalog).setVisibility(View.VISIBLE);
							settings.control = Def.Control.DPAD;
						}
						refreshViews(activity);
					}
				});
		((RadioButton)activity.findViewById(R.id.rbTilt)).setChecked(settings.control == Def.Control.ACCELEROMETER);
		((RadioButton)activity.findViewById(R.id.rbAnalog)).setChecked(settings.control == Def.Control.DPAD);

		((RadioGroup)activity.findViewById(R.id.rgWheelbrakes)).setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// True only for the tilt button, so any other checked id means pedals.
						settings.wheelbrakesTilt = checkedId == R.id.rbwbTilt;
						refreshViews(activity);
					}
				});
		if (settings.wheelbrakesTilt) {
			((RadioButton)activity.findViewById(R.id.rbwbTilt)).setChecked(true);
		}
		else {
			((RadioButton)activity.findViewById(R.id.rbwbPedals)).setChecked(true);
		}

		((SeekBarF)activity.findViewById(R.id.sbPitch)).setRange(-1.0f, 1.0f);
		((SeekBarF)activity.findViewById(R.id.sbPitch)).setValueListener(new SeekBarF.ValueListener() {
			@Override
			public void onValue(float value) {
				Settings2.getInstance().pitchSensitivity = value;
			}
		});
		((SeekBarF)activity.findViewById(R.id.sbRoll)).setRange(-1.0f, 1.0f);
		((SeekBarF)activity.findViewById(R.id.sbRoll)).setValueListener(new SeekBarF.ValueListener() {
			@Override
			public void onValue(float value) {
				Settings2.getInstance().rollSensitivity = value;
			}
		});

		((ToggleButton)activity.findViewById(R.id.tbAutoGear)).setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					// This one toggle turns both pitch and roll assist on or off, and refreshViews
					// shows it as on if either assist is on.
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SimSettings.getInstance().setPitchAssist(isChecked);
						SimSettings.getInstance().setRollAssist(isChecked);
					}
				});
		((ToggleButton)activity.findViewById(R.id.tbAutoSpeedbrake)).setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The D-pad view is redrawn because its drawing depends on this assist.
						SimSettings.getInstance().setSpeedAssist(isChecked);
						((DPadView)activity.findViewById(R.id.dpadView)).invalidate();
					}
				});
		((ToggleButton)activity.findViewById(R.id.tbAutoSbPitchCorrection)).setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SimSettings.getInstance().setYawAssist(isChecked);
					}
				});
		((ToggleButton)activity.findViewById(R.id.tbAutoRudder)).setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// As with speed assist, the D-pad is redrawn after changing this assist.
						SimSettings.getInstance().setThrottleAssist(isChecked);
						((DPadView)activity.findViewById(R.id.dpadView)).invalidate();
					}
				});
		((ToggleButton)activity.findViewById(R.id.tbTiltWithDevice)).setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						settings.rotateDisplay = isChecked;
					}
				});
		((ToggleButton)activity.findViewById(R.id.tbGForceShake)).setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						settings.gForces = isChecked;
					}
				});
		((ToggleButton)activity.findViewById(R.id.tbVirtualApproachPath)).setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						settings.setShowGlideslope(isChecked);
					}
				});
		((ToggleButton)activity.findViewById(R.id.tbShowHUD)).setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						settings.showHudExternalView = isChecked;
					}
				});
		((ToggleButton)activity.findViewById(R.id.tbShowScore)).setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						settings.showScore = isChecked;
					}
				});
		((RadioGroup)activity.findViewById(R.id.rgQuality)).setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Each button applies a whole quality preset; refreshViews then updates
						// the quality label from the checked button.
						Settings2 settings = Settings2.getInstance();
						switch (checkedId) {
							case R.id.rbHigh:
								settings.applyQuality(Def.Quality.HIGH);
								break;
							case R.id.rbMedium:
								settings.applyQuality(Def.Quality.MEDIUM);
								break;
							case R.id.rbLow:
								settings.applyQuality(Def.Quality.LOW);
								break;
						}
						refreshViews(activity);
					}
				});
		// The starting button comes from getDefaultQuality, so selecting it also applies that
		// preset through the listener above.
		switch (Settings2.getInstance().getDefaultQuality()) {
			case HIGH:
				((RadioButton)activity.findViewById(R.id.rbHigh)).setChecked(true);
				break;
			case MEDIUM:
				((RadioButton)activity.findViewById(R.id.rbMedium)).setChecked(true);
				break;
			case LOW:
				((RadioButton)activity.findViewById(R.id.rbLow)).setChecked(true);
				break;
		}

		((ToggleButton)activity.findViewById(R.id.tbEnableRecording)).setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						settings.recordingEnabled = isChecked;
					}
				});

		// the seek bar covers 0..max, the text shows 0..100%
		final int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		((SeekBarF)activity.findViewById(R.id.sbMasterVolume)).setRange(0.0f, streamMaxVolume);
		((SeekBarF)activity.findViewById(R.id.sbMasterVolume)).setValueListener(new SeekBarF.ValueListener() {
			@Override
			public void onValue(float value) {
				// The bar value is a float, so it is rounded to the nearest whole step;
				// FLAG_PLAY_SOUND plays a short sample at the new level.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(value), AudioManager.FLAG_PLAY_SOUND);

				// show the volume as a percentage of the maximum
				int percent = Math.round(value / streamMaxVolume * 100);
				String volume = percent + "%";
				((TextView)activity.findViewById(R.id.tvMasterVolume)).setText(volume);
			}
		});

		((SeekBarF)activity.findViewById(R.id.sbEffectsVolume)).setRange(0.0f, 100.0f);
		((SeekBarF)activity.findViewById(R.id.sbEffectsVolume)).setValueListener(new SeekBarF.ValueListener() {
			@Override
			public void onValue(float value) {
				// Effects and radio volumes are kept directly as 0 to 100, so the label is just
				// the rounded value; 42.6 shows as "43%".
				settings.setEffectsVolume(value);
				String volume = Math.round(value) + "%";
				((TextView)activity.findViewById(R.id.tvEffectsVolume)).setText(volume);
			}
		});

		((SeekBarF)activity.findViewById(R.id.sbRadioVolume)).setRange(0.0f, 100.0f);
		((SeekBarF)activity.findViewById(R.id.sbRadioVolume)).setValueListener(new SeekBarF.ValueListener() {
			@Override
			public void onValue(float value) {
				settings.setRadioVolume(value);
				String volume = Math.round(value) + "%";
				((TextView)activity.findViewById(R.id.tvRadioVolume)).setText(volume);
			}
		});

		((ToggleButton)activity.findViewById(R.id.tbVibrateOnTouchdown)).setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						settings.vibrate = isChecked;
					}
				});

		((ToggleButton)activity.findViewById(R.id.tbAudio3D)).setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						settings.audio3D = isChecked;
						// the audio backend is only switched while a flight is running
						if (activity instanceof GLESActivity) {
							// Turning 3D audio on resets the sound bank and replaces the
							// renderer's audio player with a new, started Audio3. Turning it off
							// resets the current player, removes its track listener and
							// reinitialises SoundPlayer.
							if (settings.audio3D) {
								FsimRenderer.soundBank.reset();
								FsimRenderer.audioPlayer = new Audio3(((GLESActivity)activity).getSurfaceView().getContext());
								FsimRenderer.audioPlayer.initialize();
								FsimRenderer.audioPlayer.startPlayback(true);
							}
							else {
								FsimRenderer.audioPlayer.resetState();
								FsimRenderer.audioPlayer.clearTrackListener();
								SoundPlayer.init();
							}
						}
					}
				});

		// In the alternate device mode the rbGcGooglePlay option is hidden.
		if (DeviceMode.isAlternate()) {
			activity.findViewById(R.id.rbGcGooglePlay).setVisibility(View.GONE);
		}

		((RadioGroup)activity.findViewById(R.id.rgGameCenter)).setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						Settings2 settings = Settings2.getInstance();
						// This only records the choice; finish acts on the change by restarting
						// the process or releasing the games client.
						switch (checkedId) {
							case R.id.rbGcGooglePlay:
								settings.gameCenterType = GameCenterType.GOOGLE;
								break;
							case R.id.rbGcGameCircle:
								settings.gameCenterType = GameCenterType.AMAZON;
								break;
							case R.id.rbGcNone:
								settings.gameCenterType = GameCenterType.NONE;
								break;
						}
					}
				});
		switch (settings.gameCenterType) {
			case GOOGLE:
				((RadioButton)activity.findViewById(R.id.rbGcGooglePlay)).setChecked(true);
				break;
			case AMAZON:
				((RadioButton)activity.findViewById(R.id.rbGcGameCircle)).setChecked(true);
				break;
			case NONE:
				((RadioButton)activity.findViewById(R.id.rbGcNone)).setChecked(true);
				break;
		}
		// Both the game center label and its choices are forced visible whatever the layout
		// declares.
		activity.findViewById(R.id.tvGameCenter).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.rgGameCenter).setVisibility(View.VISIBLE);

		// Binding always ends on the main tab.
		showTab(activity, R.id.tabsetMain);
	}

	/**
	 * Copies the stored settings into every widget, and rebuilds the text labels from the current
	 * radio selections and volume levels.
	 */
	public static void refreshViews(Activity activity) {
		Settings2 settings = Settings2.getInstance();
		SimSettings simSettings = SimSettings.getInstance();

		FailureControls.refresh(activity);

		// The label follows the checked radio button, not settings.control.
		int controlType = ((RadioGroup)activity.findViewById(R.id.rgControls)).getCheckedRadioButtonId();
		((TextView)activity.findViewById(R.id.tvSetControls)).setText(
				controlType == R.id.rbTilt ? R.string.setctrltilt : R.string.setctrlAnalog);

		((TextView)activity.findViewById(R.id.tvControlMode)).setText(
				activity.getString(R.string.setctrlmodeval) + " " + Integer.toString(settings.controlMode));
		((TextView)activity.findViewById(R.id.tvWheelbrakes)).setText(
				settings.wheelbrakesTilt ? R.string.setctrlwheelbrakestilt : R.string.setctrlpedals);

		((SeekBarF)activity.findViewById(R.id.sbPitch)).setValue(settings.pitchSensitivity);
		((SeekBarF)activity.findViewById(R.id.sbRoll)).setValue(settings.rollSensitivity);

		((ToggleButton)activity.findViewById(R.id.tbAutoGear)).setChecked(
				simSettings.isRollAssistOn() || simSettings.isPitchAssistOn());
		((ToggleButton)activity.findViewById(R.id.tbAutoSpeedbrake)).setChecked(simSettings.isSpeedAssistOn());
		((ToggleButton)activity.findViewById(R.id.tbAutoSbPitchCorrection)).setChecked(simSettings.isYawAssistOn());
		((ToggleButton)activity.findViewById(R.id.tbAutoRudder)).setChecked(simSettings.isThrottleAssistOn());
		((ToggleButton)activity.findViewById(R.id.tbTiltWithDevice)).setChecked(settings.rotateDisplay);
		((ToggleButton)activity.findViewById(R.id.tbGForceShake)).setChecked(settings.gForces);
		((ToggleButton)activity.findViewById(R.id.tbVirtualApproachPath)).setChecked(settings.isGlideslopeShown());
		((ToggleButton)activity.findViewById(R.id.tbShowHUD)).setChecked(settings.showHudExternalView);
		((ToggleButton)activity.findViewById(R.id.tbShowScore)).setChecked(settings.showScore);

		// Any id that is neither high nor medium, including -1 when nothing is checked, shows the
		// low label.
		int qualityType = ((RadioGroup)activity.findViewById(R.id.rgQuality)).getCheckedRadioButtonId();
		((TextView)activity.findViewById(R.id.tvQuality)).setText(
				qualityType == R.id.rbHigh ? R.string.setviewqualityhigh :
				qualityType == R.id.rbMedium ? R.string.setviewqualitymedium :
				R.string.setviewqualitylow);

		((ToggleButton)activity.findViewById(R.id.tbEnableRecording)).setChecked(settings.recordingEnabled);

		// Casting to float avoids integer division. With a current volume of 5 and a maximum of
		// 15, 5 / 15 * 100 = 33.3, shown as "33%".
		final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		String volume = Math.round((float)currentVolume / maxVolume * 100) + "%";
		((TextView)activity.findViewById(R.id.tvMasterVolume)).setText(volume);
		((SeekBarF)activity.findViewById(R.id.sbMasterVolume)).setValue(currentVolume);
		volume = Math.round(settings.getEffectsVolume()) + "%";
		((TextView)activity.findViewById(R.id.tvEffectsVolume)).setText(volume);
		((SeekBarF)activity.findViewById(R.id.sbEffectsVolume)).setValue(settings.getEffectsVolume());
		volume = Math.round(settings.getRadioVolume()) + "%";
		((TextView)activity.findViewById(R.id.tvRadioVolume)).setText(volume);
		((SeekBarF)activity.findViewById(R.id.sbRadioVolume)).setValue(settings.getRadioVolume());
		((ToggleButton)activity.findViewById(R.id.tbVibrateOnTouchdown)).setChecked(settings.vibrate);
		((ToggleButton)activity.findViewById(R.id.tbAudio3D)).setChecked(settings.audio3D);
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		// The default dispatch runs first, so the volume keys have already changed the stream
		// before it is read below.
		boolean result = super.dispatchKeyEvent(event);

		int action = event.getAction();
		int keyCode = event.getKeyCode();
		// on key up the audio manager has already changed the volume, so update the display
		if (action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			String volume = Math.round((float)currentVolume / maxVolume * 100) + "%";
			((TextView)findViewById(R.id.tvMasterVolume)).setText(volume);
			((SeekBarF)findViewById(R.id.sbMasterVolume)).setValue(currentVolume);
		}
		return result;
	}

	/**
	 * Settings are saved on every back click. From the main tab the activity closes; from any
	 * other tab it returns to the main tab.
	 */
	public final void onSettingsBackClick(View view) {
		Settings2.getInstance().saveSettings();

		if (findViewById(R.id.tabsetMain).getVisibility() == View.VISIBLE) {
			finish();
		}
		else {
			showTab(this, R.id.tabsetMain);
		}
	}

	/**
	 * Hides all five tab containers and then shows the requested view, so at most one tab is
	 * visible at a time.
	 */
	public static void showTab(Activity activity, int id) {
		activity.findViewById(R.id.tabsetMain).setVisibility(View.GONE);
		activity.findViewById(R.id.tabsetControls).setVisibility(View.GONE);
		activity.findViewById(R.id.tabsetView).setVisibility(View.GONE);
		activity.findViewById(R.id.tabsetFailures).setVisibility(View.GONE);
		activity.findViewById(R.id.tabsetAudio).setVisibility(View.GONE);

		activity.findViewById(id).setVisibility(View.VISIBLE);
	}

	public final void onControlsClick(View view) {
		showTab(this, R.id.tabsetControls);
	}

	public final void onViewClick(View view) {
		showTab(this, R.id.tabsetView);
	}

	public final void onFailuresClick(View view) {
		showTab(this, R.id.tabsetFailures);
	}

	public final void onAudioClick(View view) {
		showTab(this, R.id.tabsetAudio);
	}

	/**
	 * Only the pitch and roll sensitivities go back to their centre value; the other settings stay
	 * as they are.
	 */
	public final void onDefaultsClick(View view) {
		Settings2.getInstance().pitchSensitivity = 0.0f;
		Settings2.getInstance().rollSensitivity = 0.0f;
		refreshViews(this);
	}

	/**
	 * Turns on all five assists at once.
	 */
	public final void onAutopilotDefaultsClick(View view) {
		SimSettings.getInstance().setRollAssist(true);
		SimSettings.getInstance().setPitchAssist(true);
		SimSettings.getInstance().setYawAssist(true);
		SimSettings.getInstance().setSpeedAssist(true);
		SimSettings.getInstance().setThrottleAssist(true);
		refreshViews(this);
	}

	/**
	 * Offers three choices: a full reset of stored data, a reset of only the settings files, or
	 * cancel. Both reset choices end by restarting the app in a new process.
	 */
	public static void confirmReset(final Activity activity) {
		AlertDialog.Builder alertBox = new AlertDialog.Builder(activity);
		alertBox.setTitle(R.string.setreset);
		alertBox.setMessage(R.string.setresetsure);
		alertBox.setPositiveButton(R.string.setresetok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only the deletes in the user directory below can clear this flag.
				boolean success = true;

				// Removes everything in internal storage, plus the movies and replays directories.
				File[] files = FsimApp.getAppContext().getFilesDir().listFiles();
				for (File file : files) {
					StorageHelper.deleteRecursive(file);
				}
				StorageHelper.deleteRecursive(new File(Def.moviesDir));
				StorageHelper.deleteRecursive(new File(Def.replaysDir));

				// listFiles returns null if the directory is missing or unreadable, which is
				// treated as an empty list.
				files = new File(Def.userDir).listFiles();
				if (files == null)
					files = new File[0];
				// Any path that contains "id.txt" anywhere is skipped, since the match is a
				// substring match on the full path.
				for (final File file : files) {
					// the id file survives the reset
					if (file.getAbsolutePath().contains("id.txt"))
						continue ;

					Log.v("SettingsActivity", "deleting " + file.getAbsolutePath());
					// File.delete does not remove a directory that is not empty, so such an entry
					// marks the reset as failed.
					if (!file.delete()) {
						success = false;
					}
				}

				if (success) {
					Log.v("SettingsActivity", activity.getString(R.string.setresetsuccess));
					Toast.makeText(activity, activity.getString(R.string.setresetsuccess), Toast.LENGTH_SHORT).show();
				}
				else {
					Log.v("SettingsActivity", activity.getString(R.string.setresetfail));
					Toast.makeText(activity, activity.getString(R.string.setresetfail), Toast.LENGTH_LONG).show();
				}

				// Quit the current activity
				activity.finish();

				// Start a new activity for restart
				activity.startActivity(new Intent(activity, FsimActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				// Kill the current process
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		alertBox.setNeutralButton(R.string.setresetneutral, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The && stops early, so if the first settings file cannot be deleted, the second
				// is not tried and failure is reported.
				if (Settings2.getInstance().getSettingsFile(true).delete()
						&& Settings2.getInstance().getSettingsFile(false).delete()) {
					Log.v("SettingsActivity", activity.getString(R.string.setresetsuccess));
					Toast.makeText(activity, activity.getString(R.string.setresetsuccess), Toast.LENGTH_SHORT).show();
				}
				else {
					Log.v("SettingsActivity", activity.getString(R.string.setresetfail));
					Toast.makeText(activity, activity.getString(R.string.setresetfail), Toast.LENGTH_LONG).show();
				}

				// Quit the current activity
				activity.finish();

				// Start a new activity for restart
				activity.startActivity(new Intent(activity, FsimActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				// Kill the current process
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		alertBox.setNegativeButton(R.string.setresetcancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancelling only closes the dialog and leaves all data as it was.
				dialog.cancel();
			}
		});
		alertBox.show();
	}

	public final void onSettingsResetClick(View view) {
		confirmReset(this);
	}

	/**
	 * Back saves the settings, then either leaves through the default handling on the main tab or
	 * returns to the main tab from any other tab. Menu opens the new-flight screen and closes this
	 * one. Other keys get the default handling.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Settings2.getInstance().saveSettings();
				if (this.findViewById(R.id.tabsetMain).getVisibility() == View.VISIBLE) {
					// back out of the settings activity
					result = super.onKeyDown(keyCode, event);
				}
				else {
					showTab(this, R.id.tabsetMain);
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				startActivity(new Intent(this, NewFlightActivity.class));
				finish();
				break;
			default:
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public final void onStart() {
		super.onStart();
		// The value is captured here so finish can tell whether this visit changed it.
		gameCenterAtStart = Settings2.getInstance().gameCenterType;
	}
	
	@Override
	public final void finish() {
		super.finish();

		// A restart happens only when the new type is not NONE and differs from the start. For
		// example, GOOGLE changed to AMAZON restarts the app, while AMAZON changed to NONE takes
		// the release branch below.
		if (Settings2.getInstance().gameCenterType != GameCenterType.NONE &&
				gameCenterAtStart != Settings2.getInstance().gameCenterType) {
			Log.w("SettingsActivity", "restarting F-Sim App due to changed game center type");
			startActivity(new Intent(this, FsimActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
			// Kill the current process
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		// Choosing NONE shuts down the games client if it had been initialised.
		if (Settings2.getInstance().gameCenterType == GameCenterType.NONE && AmazonGamesClient.isInitialized()) {
			AmazonGamesClient.release();
			AmazonGamesClient.shutdown();
		}
	}
	
	@Override
	public final void onResume() {
		// The cockpit background is shown before super.onResume and cleared right after it.
		FsimApp.showBackground(this, R.drawable.shuttle_cockpit);

		super.onResume();

		FsimApp.clearBackground();
	}
	
}
