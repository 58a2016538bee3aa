/*
 * Exercises Settings2 persistence and its random scenario ranges. It also checks how a failure
 * setting and the HAC geometry reach the flight model, and how UserDataStore's signed stats files
 * behave. setUp points UserDataStore at the test application and deletes both settings files, so
 * every test starts with no saved settings.
 */
package net.dorlevia.fsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import com.zentavel.EngineParams;

import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.flight.FlightDynamics;
import net.dorlevia.fsim.types.flight.FlightState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefSettingsTest {

	private Settings2 s;

	@Before
	public void setUp() {
		s = Settings2.getInstance();
		UserDataStore.context = RuntimeEnvironment.getApplication();
		SimSettings.getInstance().replayActive = false;
		s.getSettingsFile(false).delete();
		s.getSettingsFile(true).delete();
	}

	@After
	public void tearDown() {
		// the singleton outlives this class: leave the defaults that other tests start from
		s.area = Def.Area.KSC;
		s.timeOfDay = Def.TimeOfDay.DAY;
		s.controlMode = 1;
		s.gustKts = 0.5f;
		s.setWindSpeedKts(5f);
		// Same placement as the hac test's dir = +1 case: -1.5π + 330° in radians is about 1.0472
		// rad.
		s.orbiterPositionRad = -(float) Math.PI * 1.5f + 330f * 0.017453292f;
		// Matches that case's HAC setup on whichever hacOrbit instance is current.
		EngineParams.configure(s.hacOrbit, 14000, 42532f, true);
		s.resetLandingSettings();
		s.applyQuality(Def.Quality.HIGH);
		SimSettings.getInstance().setYawAssist(true);
	}

	@Test
	public void aLostSettingsFileIsRestoredFromItsBackup() {
		s.area = Def.Area.EDW;
		s.saveSettings();
		assertTrue(s.getSettingsFile(false).exists() && s.getSettingsFile(true).exists());

		// main file gone: the backup brings the values back, also into the main file
		s.getSettingsFile(false).delete();
		// Changed before restoring, so an EDW seen afterwards can only come from the backup.
		s.area = Def.Area.KSC;
		s.restoreFromBackup();
		assertEquals(Def.Area.EDW, s.area);
		assertTrue(s.getSettingsFile(false).exists());
	}

	@Test
	public void unreadableSettingsFileLeavesValues() throws Exception {
		s.area = Def.Area.KSC;
		// Overwrites the main file with text that is not a settings file; loading must keep KSC
		// and not throw.
		FileOutputStream out = new FileOutputStream(s.getSettingsFile(false));
		out.write("not a settings file".getBytes());
		out.close();
		s.loadSettings();
		assertEquals(Def.Area.KSC, s.area);
	}

	@Test
	public void speedbrakeFailureChosenInSettingsReachesFlightModel() {
		s.resetLandingSettings();
		// as the failure controls set them
		s.landingFlagH = true;
		s.flagI = 0.5f;

		FlightState flight = new FlightState();
		FlightDynamics.initFlightModel(flight, 0f);
		FlightDynamics.updateControls(flight, 1f, 0f, 0f);
		// Expects 0.5 × 45° = 22.5°, or 0.3927 rad, with the right side its exact negative.
		assertEquals(0.5f * 45f * 0.017453292f, flight.leftRudder, 1e-5);
		assertEquals(-flight.leftRudder, flight.rightRudder, 1e-6);
	}

	@Test
	public void randomScenarioStaysInsideNewFlightRanges() {
		// Saved first and reloaded at the end, so the random values do not leak into later tests.
		s.saveSettings();
		for (int i = 0; i < 200; i++) {
			boolean quick = i % 2 == 0;
			s.randomizeScenario(quick);
			assertTrue(s.visibilityNm >= 5 && s.visibilityNm <= 25);
			assertTrue(s.gustKts >= 0 && s.gustKts <= 15);
			// Quick flights cap the wind at 10 and others at 30; the 1e-3 absorbs float rounding
			// at the cap.
			assertTrue(s.getMaxWindKts() >= 0 && s.getMaxWindKts() <= (quick ? 10 : 30) + 1e-3);
			assertTrue(s.turbulence >= 0 && s.turbulence <= 1);
			assertTrue(s.tempFarenheit >= -20 && s.tempFarenheit <= 110);
			assertTrue(s.pressureMilliBar >= 914.3f && s.pressureMilliBar <= 1049.8f);
		}
		s.loadSettings();
	}

	@Test
	public void hacTurnAngleIsTheSameOnBothSidesOfTheRunway() {
		float[] bearing = new float[2];
		s.area = Def.Area.KSC;
		s.kscRunway = Def.KscRunway.KSC33;
		for (int side = 0; side < 2; side++) {
			int dir = side == 0 ? 1 : -1;
			// as SimSettings.resetFlight places the orbiter and the HAC for KSC33
			s.orbiterPositionRad = -(float) Math.PI * 1.5f * dir + 330f * 0.017453292f;
			// A fresh EngineParams for each side, so nothing from the first side carries over.
			s.hacOrbit = new EngineParams();
			EngineParams.configure(s.hacOrbit, 14000 * dir, 42532f, dir > 0);
			bearing[side] = s.getHacTurnAngleDeg();
		}
		assertTrue(bearing[0] > 180 && bearing[0] < 360);
		// The mirrored setups must give the same angle to within 0.01°.
		assertEquals(bearing[0], bearing[1], 0.01);
	}

	@Test
	public void statsSignatureIsStableAndDetectsTampering() throws Exception {
		// Stats are kept per id, in userDataForIdsigtest.plist under the app's files directory.
		HashMap<String, Object> stats = UserDataStore.loadStats("sigtest");
		UserDataStore.recordLanding(1234, Def.LANDING_TYPE.GOOD, 300, stats);
		int sig = Def.hashSignature(stats);
		// stable: same content in another map, and the "signature" entry is ignored
		HashMap<String, Object> copy = new HashMap<String, Object>(stats);
		copy.put("signature", 42);
		assertEquals(sig, Def.hashSignature(copy));
		copy.put("crashes", 1);
		assertNotEquals(sig, Def.hashSignature(copy));

		// read back from the file (stats and enum by name survive)
		HashMap<String, Object> back = UserDataStore.loadStats("sigtest");
		assertEquals(Def.LANDING_TYPE.GOOD, back.get("lastLandingStatus"));
		assertEquals(1, back.get("goodLandingsCount"));

		// a file cut short (a write broken off) gives the backup's stats
		File main = new File(RuntimeEnvironment.getApplication().getFilesDir(), "userDataForIdsigtest.plist");
		byte[] whole = Files.readAllBytes(main.toPath());
		// Keeps only the first half of the bytes; a main file cut short falls back to the backup,
		// which still holds 1.
		Files.write(main.toPath(), Arrays.copyOf(whole, whole.length / 2));
		assertEquals(1, UserDataStore.loadStats("sigtest").get("goodLandingsCount"));

		// a changed count with the old signature is rejected and the stats start empty
		back.put("goodLandingsCount", 99);
		// Written raw with ObjectOutputStream, bypassing UserDataStore, so no new signature is
		// made.
		ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(main));
		os.writeObject(back);
		os.close();
		assertEquals(0, UserDataStore.loadStats("sigtest").get("goodLandingsCount"));
	}
}
