package net.dorlevia.fsim.types.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zentavel.ApproachProfile;
import com.zentavel.TaemState;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.Score;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Flies the glider from a final-approach start to touchdown through FlightDynamics, the way the
 * flight screen's frame loop does: a new flight set up by SimSettings, a fresh TaemState, then
 * guidance, controls and one 1/60 s step per tick.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreSimFlightTest {
    static final vector wind = new vector();
    final vector bodyLeft = new vector();

    FlightState start(float altitudeFt) {
        SimSettings sim = SimSettings.getInstance();
        sim.resetFlight();
        integral = 0.0F;
        FlightState fs = sim.flightData;
        FlightDynamics.initFlightModel(fs, 0.0F);
        fs.guide = new TaemState();
        TaemState.reset(fs.guide, profile);
        fs.guide.taemPhase = 8;
        // On the steep glide slope: altitude = (distance - 8500 ft) · tan 20°, distance from z = -6500 ft.
        float distFt = altitudeFt / profile.tan20 + profile.cruiseAltitude;
        fs.worldPosition.set(0.0F, altitudeFt / 3.28084F, (-6500.0F - distFt) / 3.28084F);
        FlightDynamics.updateAtmosphere(fs);
        float tas = 300.0F / 1.9438444F * (float) Math.sqrt(1.225F / fs.airDensity);
        float gamma = (float) Math.atan(profile.tan20);
        fs.worldVelocity.set(0.0F, -tas * (float) Math.sin(gamma), tas * (float) Math.cos(gamma));
        VecMath.fromAxisAngle(fs.orientation, gamma - 0.1F, VecMath.UNIT_X);
        return fs;
    }

    final ApproachProfile profile = new ApproachProfile();
    float integral;

    /** One frame of the autoland: guidance, then stick, speedbrake, gear and chute, then the step. */
    void tick(FlightState fs, float pitchOverride) {
        Settings2 settings = Settings2.getInstance();
        TaemState guide = fs.guide;
        guide.position.set(fs.worldPosition.x * 3.28084F, fs.worldPosition.y * 3.28084F - 17.0F,
                fs.worldPosition.z * 3.28084F);
        TaemState.update(fs.worldVelocity, guide, profile, settings.hacOrbit, settings.getRunwayBearing(), true);
        vector v = fs.worldVelocity;
        float hs = (float) Math.sqrt(v.x * v.x + v.z * v.z);
        float gamma = (float) Math.atan2(v.y, hs);
        float gammaCmd = -(float) Math.atan(guide.slope);
        if (fs.altFt < 60.0F) {
            // flare: the sink rate eases off with height, down to 1.5 ft/s
            gammaCmd = Math.max(gammaCmd, -(float) Math.atan((1.5F + fs.altFt * 0.1F) * 0.3048F / hs));
        }
        float q = -fs.angularVelocity.x;
        integral = Math.max(-0.5F, Math.min(0.5F, integral + (gammaCmd - gamma) / 60.0F));
        float pitch = Math.max(-1.0F, Math.min(1.0F, 5.0F * (gammaCmd - gamma) + 3.0F * integral - 4.0F * q));
        if (fs.wow && !fs.wong) {
            pitch = Math.max(-1.0F, Math.min(1.0F, 15.0F * (-0.03F - q)));
        }
        if (!Float.isNaN(pitchOverride)) {
            pitch = pitchOverride;
        }
        VecMath.rotateInverse(VecMath.UNIT_X, fs.orientation, bodyLeft);
        float bank = (float) Math.asin(bodyLeft.y);
        float bankCmd = Math.max(-0.5F, Math.min(0.5F, 0.002F * fs.worldPosition.x + 0.03F * v.x));
        float roll = Math.max(-1.0F, Math.min(1.0F, 2.0F * (bankCmd - bank) - 0.5F * fs.angularVelocity.z));
        if (fs.altFt > 3000.0F) {
            fs.speedbrakeControl = Math.max(0.0F, Math.min(1.0F, (fs.easKts - 290.0F) / 20.0F));
        }
        if (fs.altFt < 300.0F) {
            fs.gearDeployed = true;
        }
        if (fs.wong && fs.chuteSystem.chute.state == chuteData.CHUTE_STATE.CHUTE_ARMED && fs.easKts >= 90.0F) {
            FlightDynamics.deployChute(fs);
        }
        FlightDynamics.updateControls(fs, 1.0F / 60.0F, roll, pitch);
        FlightDynamics.stepSimulation(fs, wind, wind);
    }

    @Test
    public void autolandFromFinalReachesTouchdownAndIsGradedAtBothSites() {
        try {
            autoland(Def.Area.EDW);
        } finally {
            Settings2.getInstance().area = Def.Area.KSC;
        }
        autoland(Def.Area.KSC);
    }

    void autoland(Def.Area area) {
        Settings2.getInstance().area = area;
        FlightState fs = start(10000.0F);
        for (int i = 0; i < 60 * 300 && fs.landingAnalysis.score == null && !fs.crash; i++) {
            tick(fs, Float.NaN);
        }
        assertFalse(fs.crash);
        assertTrue(fs.wow && fs.wong);
        assertEquals(11, fs.guide.taemPhase);
        Score score = fs.landingAnalysis.score;
        assertNotNull(score);
        assertTrue(score.landingType.ordinal() >= Def.LANDING_TYPE.ALIVE.ordinal());
    }

    @Test
    public void diveIntoTheGroundIsGradedACrash() {
        FlightState fs = start(1000.0F);
        for (int i = 0; i < 60 * 60 && !fs.crash; i++) {
            tick(fs, -1.0F);
        }
        assertTrue(fs.crash && fs.hardCrash && fs.structureDamaged);
        // FlightDynamics only grades landings that did not crash; the frame loop grades the crash.
        Score.computeScore();
        assertEquals(Def.LANDING_TYPE.CRASH, fs.landingAnalysis.score.landingType);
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
            fs.worldPosition.set(0.0F, 5.16F - 0.05F, -1500.0F);
            fs.worldVelocity.set(0.0F, -1.0F, 100.0F);
            VecMath.fromAxisAngle(fs.orientation, 0.0F, VecMath.UNIT_X);
            fs.gearDeployed = gearDown;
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
            for (int i = 1; i <= 60 * 8; i++) {
                tick(fs, 0.0F);
                if (i == 55) {
                    eas[run][0] = fs.easKts;
                }
            }
            eas[run][1] = fs.easKts;
            assertEquals(run == 1 ? chuteData.CHUTE_STATE.CHUTE_DEPLOYED : chuteData.CHUTE_STATE.CHUTE_ARMED,
                    fs.chuteSystem.chute.state);
        }
        assertEquals(eas[0][0], eas[1][0], 0.01F);
        assertTrue(eas[1][1] < eas[0][1] - 20.0F);
    }

    @Test
    public void stuckSpeedbrakeHoldsItsPositionAgainstTheControl() {
        FlightState fs = start(3000.0F);
        Settings2 settings = Settings2.getInstance();
        settings.landingFlagH = true;
        settings.flagI = 0.5F;
        try {
            fs.speedbrakeControl = 0.0F;
            FlightDynamics.updateControls(fs, 1.0F / 60.0F, 0.0F, 0.0F);
            assertEquals(0.5F, fs.speedbrakeActual, 1e-4F);
        } finally {
            settings.resetLandingSettings();
        }
    }

    @Test
    public void turbulenceFromTheSettingsDisturbsTheFlight() {
        Settings2 settings = Settings2.getInstance();
        vector[] end = new vector[3];
        float[] turbulence = {0.0F, 0.0F, 1.0F};
        for (int run = 0; run < 3; run++) {
            FlightState fs = start(3000.0F);
            settings.turbulence = turbulence[run];
            for (int i = 0; i < 60 * 10; i++) {
                tick(fs, Float.NaN);
            }
            end[run] = new vector(fs.worldPosition);
        }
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
            for (int i = 0; i < 600; i++) {
                tick(fs, Float.NaN);
            }
            assertEquals(0, fs.replay.replayStartIndex);
            assertEquals(60, fs.replay.roundRobin);
            FlightDynamics.seekReplayFrame(fs, 0);
            // the first frame is recorded ten ticks after the start, about 15 m further on
            assertEquals(startZ, fs.worldPosition.z, 40.0F);
        }
    }
}
