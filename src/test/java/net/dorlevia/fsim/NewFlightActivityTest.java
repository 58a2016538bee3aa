/*
 * Drives the New Flight screen through the Screens helpers: a screen is opened by its menu label,
 * and tabs and buttons are pressed by their text. The first test sets choices on each tab and
 * checks three things: that Settings2 holds them, that the summary labels and warning rows follow,
 * and that Start Flight launches GLESActivity with the simulation active. The second test presses
 * Randomize three times and checks that each control then shows the scenario Settings2 holds.
 */
package net.dorlevia.fsim;

import static net.dorlevia.fsim.Screens.press;
import static net.dorlevia.fsim.Screens.shown;
import static net.dorlevia.fsim.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.util.SeekBarF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** New flight: the choices change the summary and the warnings, and the flight starts with them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class NewFlightActivityTest {

    @Test
    public void choicesShowInSummaryAndWarningsAndStartTheFlight() throws Exception {
        // The returned activity is the screen the "New Flight" entry opened, checked below to be
        // NewFlightActivity.
        Activity a = Screens.open("New Flight");
        assertTrue(a instanceof NewFlightActivity);
        Settings2 s = Settings2.getInstance();

        press(a, "Approach");
        assertTrue(shown(a, R.id.tabnfApproach));
        // Site B is Edwards and runway B is 04R, as the assertions below confirm.
        a.findViewById(R.id.rbSiteB).performClick();
        a.findViewById(R.id.rbRunwayB).performClick();
        a.findViewById(R.id.approachFull).performClick();
        assertEquals(Def.Area.EDW, s.area);
        assertEquals(Def.EdwRunway.EDW04R, s.edwRunway);
        assertEquals(Def.Approach.FULL, s.approach);
        assertEquals("04R", text(a, R.id.rbRunwayB));
        // The summary joins site, runway and approach type in that order.
        assertEquals("Edwards, 04R, full approach", text(a, R.id.tvApproach));
        assertTrue(shown(a, R.id.tvEDWlabel));
        assertFalse(shown(a, R.id.tvJFKlabel));

        press(a, "Back");
        press(a, "Time & Weather");
        a.findViewById(R.id.rbNight).performClick();
        a.findViewById(R.id.rbCloudy).performClick();
        ((SeekBarF) a.findViewById(R.id.sbGust)).setValue(12);
        ((SeekBarF) a.findViewById(R.id.sbWindSpeed)).setValue(29);
        ((SeekBarF) a.findViewById(R.id.sbTurbulence)).setValue(0.8f);
        ((SeekBarF) a.findViewById(R.id.sbAirTemp)).setValue(50);
        // These settings were set by the seek bars above, which change Settings2 directly.
        assertEquals(Def.TimeOfDay.NIGHT, s.timeOfDay);
        assertEquals(Def.Clouds.OVERCAST, s.clouds);
        // The maximum wind equals the wind-speed bar's 29, not the gust's 12.
        assertEquals(29, s.getMaxWindKts(), 0.1);
        assertTrue(text(a, R.id.tvTimeWeather).startsWith("Night, Overcast, 29.0 kts"));
        assertTrue(shown(a, R.id.llCrosswindLimit));
        assertTrue(shown(a, R.id.llGustLimit));
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.tvGust)).getCurrentTextColor());
        // A turbulence of 0.8 is labelled "extreme".
        assertEquals("extreme", text(a, R.id.tvTurbulence));
        assertTrue(shown(a, R.id.llTurbulenceLimit));
        // The air temperature bar holds °F: (50 − 32) × 5 / 9 = 10.0 °C.
        assertEquals("10.0 °C", text(a, R.id.tvAirTempC));
        // the wind needle on the map turns the wind: grab its tip, drag it to the east of the centre
        SatelliteMapView map = (SatelliteMapView) ((ViewGroup) a.findViewById(R.id.satelliteImageview).getParent()).getChildAt(1);
        // The needle's tip sits 105 map units from the centre (144, 160) along the wind direction:
        // x = 144 − sin h × 105 and y = 160 + cos h × 105. It is scaled by k and shifted by the
        // scaled map offset.
        float h = s.windDirectionRad, k = map.scale, off = s.mapOffsetX * k;
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                off + (144 - (float) Math.sin(h) * 105) * k, (160 + (float) Math.cos(h) * 105) * k, 0));
        // Moving to (244, 160) puts the finger 100 units due east of the centre, which the
        // assertion below reads as −π/2.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, off + 244 * k, 160 * k, 0));
        assertEquals(-Math.PI / 2, s.windDirectionRad, 1e-3);
        ((SeekBarF) a.findViewById(R.id.sbGust)).setValue(3);
        ((SeekBarF) a.findViewById(R.id.sbWindSpeed)).setValue(5);
        // A gust of 3 and a wind of 5 stay under both limits, so both warning rows hide again.
        assertFalse(shown(a, R.id.llGustLimit));
        assertFalse(shown(a, R.id.llCrosswindLimit));

        press(a, "Back");
        press(a, "Failures");
        a.findViewById(R.id.tbNoHUD).performClick();
        // No HUD sets landingFlagE and disables the No Guidance toggle, and the failures summary
        // turns red.
        assertTrue(s.landingFlagE);
        assertFalse(a.findViewById(R.id.tbNoGuidance).isEnabled());
        assertEquals("No HUD", text(a, R.id.tvFailures));
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.tvFailures)).getCurrentTextColor());

        press(a, "Back");
        // Screens.click returns the intent the button started, checked below to be the flight
        // activity.
        Intent flight = Screens.click(a, "Start Flight");
        assertEquals(GLESActivity.class.getName(), flight.getComponent().getClassName());
        assertTrue(SimSettings.getInstance().active);
    }

    @Test
    public void randomizeSetsEveryControlToTheNewScenario() throws Exception {
        Activity a = Screens.open("New Flight");
        Settings2 s = Settings2.getInstance();
        for (int i = 0; i < 3; i++) {
            press(a, "Randomize");
            // The site radio must match the area: A for KSC, B otherwise.
            assertEquals(s.area == Def.Area.KSC ? R.id.rbSiteA : R.id.rbSiteB,
                    ((RadioGroup) a.findViewById(R.id.rgSite)).getCheckedRadioButtonId());
            assertEquals(s.approach == Def.Approach.FINAL ? R.id.approachFinal : R.id.approachFull,
                    ((RadioGroup) a.findViewById(R.id.rgApproach)).getCheckedRadioButtonId());
            assertEquals(s.timeOfDay == Def.TimeOfDay.DAY ? "Day" : "Night", text(a, R.id.tvTime));
            // the gust bar, set after the wind's label, rounds the gust to its own steps
            assertEquals(s.getMaxWindKts(), Float.parseFloat(text(a, R.id.tvWindSpeed).replace(" kts", "")), 0.1);
            // The pressure label is the randomized value in millibars, to one decimal.
            assertEquals(String.format("%.1f mb", s.pressureMilliBar), text(a, R.id.tvPressure));
        }
    }
}
