/*
 * Wires failure-simulation widgets (toggles, two scaled sliders and a nav-accuracy radio group) to
 * fields of the Settings2 singleton, and pushes those fields back into the widgets. setup installs
 * the listeners, refresh syncs the radio group and every control from settings, and
 * updateFailuresText rebuilds a coloured summary line. All methods share the static activity
 * field, so setup or refresh must run before any listener fires or a private helper is called. The
 * radio group and the two sliders are coupled: the pair 100/13 matches the MLS button, 1000/100
 * matches the TACAN button, and moving a slider off those pairs clears the check.
 */
package net.dorlevia.fsim;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.dorlevia.fsim.util.SeekBarF;

public final class FailureControls {

	/**
	 * Activity whose views every method looks up; it is replaced on each setup or refresh call and
	 * is never cleared.
	 */
	private static Activity activity;

	public static void setup(Activity activity) {
		FailureControls.activity = activity;
		final Settings2 settings = Settings2.getInstance();

		// Listeners are attached only when the layout holds tbNoGuidance; the lookups inside cast
		// without null checks, so any layout that has this view must also have all the others used
		// below.
		if (FailureControls.activity.findViewById(R.id.tbNoGuidance) != null) {
			((ToggleButton) FailureControls.activity.findViewById(R.id.tbNoGuidance)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					settings.landingFlagF = checked;
					updateFailuresText();
				}
			});

			((ToggleButton) FailureControls.activity.findViewById(R.id.tbNoHUD)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					// With flag E set, the no-guidance toggle is disabled, and the summary shows
					// the no-HUD line instead of the no-guidance one.
					settings.landingFlagE = checked;
					((ToggleButton) FailureControls.activity.findViewById(R.id.tbNoGuidance)).setEnabled(!settings.landingFlagE);
					updateFailuresText();
				}
			});

			((ToggleButton) FailureControls.activity.findViewById(R.id.tbSpeedbrake)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					// The speedbrake slider can be moved only while flag H is set.
					settings.landingFlagH = checked;
					((SeekBarF) FailureControls.activity.findViewById(R.id.sbSpeedbrake)).setEnabled(settings.landingFlagH);
					updateFailuresText();
				}
			});
			((SeekBarF) FailureControls.activity.findViewById(R.id.sbSpeedbrake)).setRange(0.0f, 1.0f);
			((SeekBarF) FailureControls.activity.findViewById(R.id.sbSpeedbrake)).setValueListener(new SeekBarF.ValueListener() {

				@Override
				public void onValue(float value) {
					// Stores flagI, then shows it as a percent: 0.456 gives round(45.6) = 46,
					// shown as "46 %". The label stays blank while flag H is off.
					Settings2.getInstance().flagI = value;
					((TextView) FailureControls.activity.findViewById(R.id.tvSpeedbrake)).setText(
							settings.landingFlagH ? String.format("%d %%", Math.round(settings.flagI * 100.0f)) : "");
				}
			});


			((ToggleButton) FailureControls.activity.findViewById(R.id.tbHydraulicsFailure)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					settings.landingFlagG = checked;
					updateFailuresText();
				}
			});

			((SeekBarF) FailureControls.activity.findViewById(R.id.sbNavRange)).setRangeScaled(0.0f, 2000.0f, SeekBarF.ScaleMode.SQRT);
			((SeekBarF) FailureControls.activity.findViewById(R.id.sbNavRange)).setValueListener(new SeekBarF.ValueListener() {

				@Override
				public void onValue(float value) {
					// The range slider spans 0 to 2000 with SQRT scaling. The value is stored
					// first, so the preset test compares the new range with the current azimuth.
					settings.landingDistanceM = value;

					// leave the controls alone when the values match the MLS or TACAN preset
					if ((Math.round(settings.landingDistanceM) == 100 &&
							Math.round(settings.landingDistanceN) == 13) ||
							(Math.round(settings.landingDistanceM) == 1000 && Math.round(settings.landingDistanceN) == 100)) {
						// Returning keeps the MLS or TACAN button checked. Otherwise the slider
						// and label are rewritten and the group is cleared, so a custom value
						// shows no preset. For example, range 100 with azimuth 13 returns here,
						// while range 120 clears the check.
						return;
					}

					((SeekBarF) FailureControls.activity.findViewById(R.id.sbNavRange)).setValue(settings.landingDistanceM);
					((TextView) FailureControls.activity.findViewById(R.id.tvNavRange)).setText(String.format("%d ft", Math.round(settings.landingDistanceM)));
					((RadioGroup) FailureControls.activity.findViewById(R.id.rgNavAccuracy)).clearCheck();
				}
			});

			((SeekBarF) FailureControls.activity.findViewById(R.id.sbNavAzimuth)).setRangeScaled(0.0f, 1000.0f, SeekBarF.ScaleMode.SQRT);
			((SeekBarF) FailureControls.activity.findViewById(R.id.sbNavAzimuth)).setValueListener(new SeekBarF.ValueListener() {

				@Override
				public void onValue(float value) {
					// The azimuth slider spans 0 to 1000 with SQRT scaling and uses the same
					// preset test as the range slider.
					settings.landingDistanceN = value;

					// leave the controls alone when the values match the MLS or TACAN preset
					if ((Math.round(settings.landingDistanceM) == 100 &&
							Math.round(settings.landingDistanceN) == 13) ||
							(Math.round(settings.landingDistanceM) == 1000 && Math.round(settings.landingDistanceN) == 100)) {
						return;
					}

					// Unlike the range listener, this path also calls refresh, which re-evaluates
					// the group and rewrites every control and the summary before the group is
					// cleared below.
					refresh(FailureControls.activity);
					((SeekBarF) FailureControls.activity.findViewById(R.id.sbNavAzimuth)).setValue(settings.landingDistanceN);
					((TextView) FailureControls.activity.findViewById(R.id.tvNavAzimuth)).setText(String.format("%d ft", Math.round(settings.landingDistanceN)));
					((RadioGroup) FailureControls.activity.findViewById(R.id.rgNavAccuracy)).clearCheck();
				}
			});

			((RadioGroup) FailureControls.activity.findViewById(R.id.rgNavAccuracy)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Only the two preset buttons write values. Any other id, including -1 after
					// clearCheck, leaves settings unchanged.
					switch (checkedId) {
					case R.id.rbMLS:
						settings.landingDistanceM = 100.0f;
						settings.landingDistanceN = 13.0f;
						// Pushes the preset pair into both sliders and their labels.
						updateControls();
						break;

					case R.id.rbTACAN:
						settings.landingDistanceM = 1000.0f;
						settings.landingDistanceN = 100.0f;
						updateControls();
						break;
					}
				}
			});
		}
	}

	/**
	 * The group is cleared first so that a non-preset pair leaves no button checked. Because of
	 * rounding, 99.6/12.7 still counts as MLS.
	 */
	public static void refresh(Activity activity) {
		FailureControls.activity = activity;
		Settings2 settings = Settings2.getInstance();

		((RadioGroup) FailureControls.activity.findViewById(R.id.rgNavAccuracy)).clearCheck();
		if (Math.round(settings.landingDistanceM) == 100 && Math.round(settings.landingDistanceN) == 13) {
			((RadioButton) FailureControls.activity.findViewById(R.id.rbMLS)).setChecked(true);
			Log.v("Failures", "MLS set");
		} else if (Math.round(settings.landingDistanceM) == 1000 && Math.round(settings.landingDistanceN) == 100) {
			((RadioButton) FailureControls.activity.findViewById(R.id.rbTACAN)).setChecked(true);
			Log.v("Failures", "TACAN set");
		}
		// Afterwards every widget and the summary are rewritten from settings.
		updateControls();
		updateFailuresText();
	}

	/**
	 * Copies each settings field into its widget. Unlike the speedbrake listener, this fills the
	 * percent label even when flag H is off.
	 */
	private static void updateControls() {
		final Settings2 settings = Settings2.getInstance();

		((ToggleButton) activity.findViewById(R.id.tbNoGuidance)).setChecked(settings.landingFlagF);
		((ToggleButton) activity.findViewById(R.id.tbNoHUD)).setChecked(settings.landingFlagE);

		((ToggleButton) activity.findViewById(R.id.tbSpeedbrake)).setChecked(settings.landingFlagH);
		((SeekBarF) activity.findViewById(R.id.sbSpeedbrake)).setValue(settings.flagI);
		((SeekBarF) activity.findViewById(R.id.sbSpeedbrake)).setEnabled(settings.landingFlagH);
		((TextView) activity.findViewById(R.id.tvSpeedbrake)).setText(String.format("%d %%", Math.round(settings.flagI * 100.0f)));

		((ToggleButton) activity.findViewById(R.id.tbHydraulicsFailure)).setChecked(settings.landingFlagG);

		((SeekBarF) activity.findViewById(R.id.sbNavRange)).setValue(settings.landingDistanceM);
		((TextView) activity.findViewById(R.id.tvNavRange)).setText(String.format("%d ft", Math.round(settings.landingDistanceM)));

		((SeekBarF) activity.findViewById(R.id.sbNavAzimuth)).setValue(settings.landingDistanceN);
		((TextView) activity.findViewById(R.id.tvNavAzimuth)).setText(String.format("%d ft", Math.round(settings.landingDistanceN)));
	}

	/**
	 * Update failures text and its color.
	 */
	private static void updateFailuresText() {
		// The summary view is updated only on NewFlightActivity; for any other activity this does
		// nothing.
		if (activity instanceof NewFlightActivity) {
			String text = "";
			Settings2 settings = Settings2.getInstance();

			// The text is green "all systems go" only when all four flags are off.
			if (!settings.landingFlagF && !settings.landingFlagE && !settings.landingFlagH && !settings.landingFlagG) {
				((TextView) activity.findViewById(R.id.tvFailures)).setTextColor(Color.GREEN);
				text = activity.getString(R.string.nfallsystemsgo);
			} else {
				((TextView) activity.findViewById(R.id.tvFailures)).setTextColor(Color.RED);
				// No-HUD takes precedence: with E set, the no-guidance line never appears, even if
				// F is set. The speedbrake and hydraulics lines begin with a newline, so when
				// neither guidance flag is set the text starts with a blank line.
				if (settings.landingFlagF && !settings.landingFlagE) text += activity.getString(R.string.nfftnoguidance);
				else if (settings.landingFlagE) text += activity.getString(R.string.nfftnohud);
				if (settings.landingFlagH) text += "\n" + activity.getString(R.string.nfftspeedbrake);
				if (settings.landingFlagG) text += "\n" + activity.getString(R.string.nffthydraulics);
			}
			((TextView) activity.findViewById(R.id.tvFailures)).setText(text);
		}
	}

}
