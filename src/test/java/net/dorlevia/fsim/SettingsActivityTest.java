/*
 * Tests the settings screen, reached from the title through Menu and Settings by Screens.open. On
 * the Controls, View and Audio tabs, the test changes values through the widgets and checks both
 * the labels and the shared Settings2 and SimSettings values. It then overwrites those values in
 * memory and calls loadSettings, which must bring back what the screen saved. A second test saves
 * the settings, confirms Reset in its dialog, and expects both settings files gone and the title
 * screen started again.
 */
package net.dorlevia.fsim;

import static net.dorlevia.fsim.Screens.press;
import static net.dorlevia.fsim.Screens.shown;
import static net.dorlevia.fsim.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ToggleButton;

import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.util.SeekBarF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Settings: what is changed on the tabs is shown and saved; reset removes the saved settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class SettingsActivityTest {

    @Test
    public void changesOnTheTabsAreSaved() throws Exception {
        Activity a = Screens.open("Menu", "Settings");
        assertTrue(a instanceof SettingsActivity);
        Settings2 s = Settings2.getInstance();
        SimSettings sim = SimSettings.getInstance();

        // Tab buttons start no activity, so press returns the same SettingsActivity and the tabs
        // switch inside it.
        press(a, "Controls");
        assertTrue(shown(a, R.id.tabsetControls));
        a.findViewById(R.id.rbAnalog).performClick();
        a.findViewById(R.id.rbcm3).performClick();
        a.findViewById(R.id.rbwbPedals).performClick();
        ((SeekBarF) a.findViewById(R.id.sbRoll)).setValue(0.5f);
        // The expected value is the opposite of the current one, read before the toggle so the
        // test passes from either starting state.
        boolean speedAssist = !sim.isSpeedAssistOn();
        a.findViewById(R.id.tbAutoSpeedbrake).performClick();
        // Choosing the analog button stores Def.Control.DPAD, and the analog panel replaces the
        // tilt panel.
        assertEquals(Def.Control.DPAD, s.control);
        assertTrue(shown(a, R.id.llAnalog));
        assertFalse(shown(a, R.id.llTilt));
        assertEquals("Analog", text(a, R.id.tvSetControls));
        assertEquals("Mode 3", text(a, R.id.tvControlMode));
        assertEquals("Pedals", text(a, R.id.tvWheelbrakes));
        assertEquals(0.5f, s.rollSensitivity, 0.01f);
        assertEquals(speedAssist, sim.isSpeedAssistOn());

        press(a, "Back");
        press(a, "View");
        boolean score = !s.showScore;
        a.findViewById(R.id.tbShowScore).performClick();
        a.findViewById(R.id.rbLow).performClick();
        assertEquals(score, s.showScore);
        assertEquals("Low", text(a, R.id.tvQuality));

        press(a, "Back");
        press(a, "Audio");
        ((SeekBarF) a.findViewById(R.id.sbEffectsVolume)).setValue(40);
        a.findViewById(R.id.tbVibrateOnTouchdown).performClick();
        assertEquals("40%", text(a, R.id.tvEffectsVolume));
        // The vibrate value is read after the toggle, and the button must show the same state.
        boolean vibrate = s.vibrate;
        assertEquals(vibrate, ((ToggleButton) a.findViewById(R.id.tbVibrateOnTouchdown)).isChecked());

        press(a, "Back");
        assertTrue(shown(a, R.id.tabsetMain));
        // Back on the main tab set closes the screen, which is when the settings are expected to
        // be on disk.
        press(a, "Back");
        assertTrue(a.isFinishing());

        // what a new process reads back
        s.control = Def.Control.ACCELEROMETER;
        s.controlMode = 1;
        s.wheelbrakesTilt = true;
        s.showScore = !score;
        s.vibrate = !vibrate;
        s.setEffectsVolume(0);
        sim.setSpeedAssist(!speedAssist);
        s.loadSettings();
        assertEquals(Def.Control.DPAD, s.control);
        assertEquals(3, s.controlMode);
        assertFalse(s.wheelbrakesTilt);
        assertEquals(score, s.showScore);
        assertEquals(vibrate, s.vibrate);
        assertEquals(40, s.getEffectsVolume(), 0.5f);
        assertEquals(Def.Quality.LOW, s.getQuality());
        assertEquals(speedAssist, sim.isSpeedAssistOn());
    }

    @Test
    public void resetOfTheSettingsDeletesThemAndRestarts() throws Exception {
        Activity a = Screens.open("Menu", "Settings");
        // Saving first makes the file exist, so the reset has something to delete.
        Settings2.getInstance().saveSettings();
        assertTrue(Settings2.getInstance().getSettingsFile(false).exists());

        Screens.click(a, "Reset");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button is the one that confirms the reset in this dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        StartProgram.idle();

        assertFalse(Settings2.getInstance().getSettingsFile(false).exists());
        // Both files given by getSettingsFile, with false and with true, must be removed.
        assertFalse(Settings2.getInstance().getSettingsFile(true).exists());
        assertTrue(a.isFinishing());
        Intent restart = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(FsimActivity.class.getName(), restart.getComponent().getClassName());
    }
}
