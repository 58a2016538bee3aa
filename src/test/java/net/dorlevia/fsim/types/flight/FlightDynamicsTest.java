/*
 * Exercises the flight model and the approach guidance under Robolectric. start resets the
 * SimSettings flight and initialises the model, plus a TaemState in phase 8. It then places the
 * orbiter on the steep glide slope at the given height, flying 300 kt equivalent airspeed along
 * that slope. fly advances the model in fixed steps with zero wind. FlightState and Settings2 are
 * shared singletons, so each loop iteration calls start again, and a test that changes a setting
 * puts a value back.
 */
package net.dorlevia.fsim.types.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zentavel.ApproachProfile;
import com.zentavel.TaemState;

import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The flight model and the approach guidance: a new flight set up by SimSettings on the glide
 * slope, then FlightDynamics' own 1/60 s steps.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightDynamicsTest {
    /**
     * One zero vector serves as both wind arguments, and nothing here writes to it.
     */
    static final vector wind = new vector();

    FlightState start(float altitudeFt) {
        SimSettings sim = SimSettings.getInstance();
        sim.resetFlight();
        FlightState fs = sim.flightData;
        FlightDynamics.initFlightModel(fs, 0.0F);
        fs.guide = new TaemState();
        TaemState.reset(fs.guide, profile);
        fs.guide.taemPhase = 8;
        // On the steep glide slope: altitude = (distance - 8500 ft) · tan 20°, distance from z = -6500 ft.
        float distFt = altitudeFt / profile.tan20 + profile.cruiseAltitude;
        fs.worldPosition.set(0.0F, altitudeFt / 3.28084F, (-6500.0F - distFt) / 3.28084F);
        // Density must be updated for the new altitude before it scales 300 kt EAS to true
        // airspeed: 300 / 1.9438444 ≈ 154.3 m/s, times sqrt(1.225 / density).
        FlightDynamics.updateAtmosphere(fs);
        float tas = 300.0F / 1.9438444F * (float) Math.sqrt(1.225F / fs.airDensity);
        float gamma = (float) Math.atan(profile.tan20);
        // Velocity lies along the descent angle gamma, pointing down and toward +z, so its length
        // equals the true airspeed. The nose is pitched 0.1 rad off that angle.
        fs.worldVelocity.set(0.0F, -tas * (float) Math.sin(gamma), tas * (float) Math.cos(gamma));
        VecMath.fromAxisAngle(fs.orientation, gamma - 0.1F, VecMath.UNIT_X);
        return fs;
    }

    /**
     * Although this field is declared after start, it is set when the object is constructed, so it
     * exists before any test calls start.
     */
    final ApproachProfile profile = new ApproachProfile();

    /** n steps of the flight model, 1/60 s each, with the controls left where they are. */
    static void fly(FlightState fs, int n) {
        for (int i = 0; i < n; i++) {
            FlightDynamics.stepSimulation(fs, wind, wind);
        }
    }

    @Test
    public void guidanceEntersPrefinalAtTheHeightItsHacSizeSets() {
        ApproachProfile p = new ApproachProfile();
        Settings2 settings = Settings2.getInstance();
        for (float hac : new float[] {21266.0F, 42532.0F}) {
            com.zentavel.EngineParams.configure(settings.hacOrbit, 14000.0F, hac, true);
            TaemState t = new TaemState();
            TaemState.reset(t, p);
            t.taemPhase = 5;
            // 135 degrees around a 20000 ft turn, at 5000 ft
            t.position.set(14000.0F + 14142.0F, 5000.0F, -14142.0F - hac);
            TaemState.update(new vector(0.0F, -50.0F, 100.0F), t, p, settings.hacOrbit, 200.0F, true);
            // the minimum HAC enters pre-final at 2000 ft, the normal one at 7000 ft
            assertEquals(hac == 21266.0F ? 5 : 7, t.taemPhase);
        }
        TaemState t = new TaemState();
        TaemState.reset(t, p);
        t.taemPhase = 8;
        // One TaemState is updated at falling heights in turn, so each update starts from the
        // phase the previous one left: 8 becomes 9, then 10, then 11.
        int[] phases = new int[3];
        float[] heights = {8999.0F, 1799.0F, 70.0F};
        for (int i = 0; i < 3; i++) {
            t.position.set(0.0F, heights[i], -20000.0F);
            TaemState.update(new vector(0.0F, -50.0F, 100.0F), t, p, settings.hacOrbit, 200.0F, true);
            phases[i] = t.taemPhase;
        }
        assertEquals(9, phases[0]);
        assertEquals(10, phases[1]);
        assertEquals(11, phases[2]);
        assertTrue(t.flareGlideslopeErrorSamples > 1);
    }

    @Test
    public void wheelsTouchDownOnlyWithTheGearFullyDown() {
        for (boolean gearDown : new boolean[] {true, false}) {
            FlightState fs = start(100.0F);
            // The main gear starts 5 cm below 5.16 m, sinking at 1 m/s with the body level, so
            // with the gear down, contact must come within this single step.
            fs.worldPosition.set(0.0F, 5.16F - 0.05F, -1500.0F);
            fs.worldVelocity.set(0.0F, -1.0F, 100.0F);
            VecMath.fromAxisAngle(fs.orientation, 0.0F, VecMath.UNIT_X);
            fs.gearDeployed = gearDown;
            // Half-extended gear (factor 0.5) must neither make contact nor crash. Instead, the
            // main wheels are marked damaged and no touchdown speed is recorded.
            fs.gearFactor = gearDown ? 1.0F : 0.5F;
            FlightDynamics.stepSimulation(fs, wind, wind);
            assertEquals(gearDown, fs.wow);
            assertEquals(gearDown, fs.wheels[0].contact && fs.wheels[1].contact);
            assertEquals(!gearDown, fs.wheels[0].damaged && fs.wheels[1].damaged);
            assertFalse(fs.wheels[2].contact || fs.crash);
            assertEquals(gearDown ? 1.0F : 0.0F, fs.landingAnalysis.touchdownVerticalSpeed, 0.2F);
        }
    }

    @Test
    public void chuteDragStartsOneSecondAfterDeploymentAndSlowsTheOrbiter() {
        float[][] eas = new float[2][2];
        for (int run = 0; run < 2; run++) {
            FlightState fs = start(3000.0F);
            if (run == 1) {
                FlightDynamics.deployChute(fs);
            }
            // 55 steps is under one second at 60 steps per second, so both runs must still match
            // here. The remaining steps fill 8 s, by which point the chute run must be over 20 kt
            // slower.
            fly(fs, 55);
            eas[run][0] = fs.easKts;
            fly(fs, 60 * 8 - 55);
            eas[run][1] = fs.easKts;
            assertEquals(run == 1 ? chuteData.CHUTE_STATE.CHUTE_DEPLOYED : chuteData.CHUTE_STATE.CHUTE_ARMED,
                    fs.chuteSystem.chute.state);
        }
        assertEquals(eas[0][0], eas[1][0], 0.01F);
        assertTrue(eas[1][1] < eas[0][1] - 20.0F);
    }

    @Test
    public void turbulenceFromTheSettingsDisturbsTheFlight() {
        Settings2 settings = Settings2.getInstance();
        vector[] end = new vector[3];
        float[] turbulence = {0.0F, 0.0F, 1.0F};
        for (int run = 0; run < 3; run++) {
            FlightState fs = start(3000.0F);
            // Turbulence is set after start, so all three runs begin identically. Runs 0 and 1
            // must end within 1 mm of each other, and run 2 more than 10 cm away.
            settings.turbulence = turbulence[run];
            fly(fs, 60 * 10);
            end[run] = new vector(fs.worldPosition);
        }
        // Settings2 is shared, so the level is not left at 1 for later tests.
        settings.turbulence = 0.1F;
        // the same flight without turbulence repeats itself; with it, the path changes
        assertEquals(0.0F, VecMath.length(VecMath.subtract(end[0], end[1], new vector())), 1e-3F);
        assertTrue(VecMath.length(VecMath.subtract(end[0], end[2], new vector())) > 0.1F);
    }

    @Test
    public void replayPlaysBackFromTheFirstFrameOfEachFlight() {
        for (int flight = 0; flight < 2; flight++) {
            FlightState fs = start(3000.0F + flight * 1000.0F);
            float startZ = fs.worldPosition.z;
            fly(fs, 600);
            assertEquals(0, fs.replay.replayStartIndex);
            // 600 steps give a roundRobin of 60, meaning one frame is recorded every ten steps.
            // The second flight must also start again at index 0.
            assertEquals(60, fs.replay.roundRobin);
            FlightDynamics.seekReplayFrame(fs, 0);
            // the first frame is recorded ten ticks after the start, about 15 m further on
            assertEquals(startZ, fs.worldPosition.z, 40.0F);
        }
    }
}
