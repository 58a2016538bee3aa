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
    static boolean debug = System.getenv("CORESIM_DEBUG") != null;

    static final vector wind = new vector();
    final vector bodyLeft = new vector();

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
            pitch = Math.max(-1.0F, Math.min(1.0F, 3.0F * (-0.03F - q)));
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
        if (debug && fs.timeTick % 60 == 0) {
            System.out.printf("t=%.0f z=%.0f x=%.1f alt=%.0f eas=%.0f gam=%.1f cmd=%.1f el=%.1f sb=%.2f ph=%d wow=%b%n",
                    fs.replayTime, fs.worldPosition.z, fs.worldPosition.x, fs.altFt, fs.easKts,
                    Math.toDegrees(gamma), Math.toDegrees(gammaCmd), Math.toDegrees(fs.leftElevon),
                    fs.speedbrakeActual, guide.taemPhase, fs.wow);
        }
    }

    @Test
    public void autolandFromFinalReachesTouchdownAndIsGraded() {
        FlightState fs = start(10000.0F);
        for (int i = 0; i < 60 * 300 && fs.landingAnalysis.score == null && !fs.crash; i++) {
            tick(fs, Float.NaN);
        }
        assertFalse(fs.crash);
        assertTrue(fs.wow && fs.wong);
        assertEquals(11, fs.guide.taemPhase);
        Score score = fs.landingAnalysis.score;
        assertNotNull(score);
        if (debug) {
            System.out.println(score.message + " " + score.landingType + " td v/s ft/s "
                    + fs.landingAnalysis.touchdownVerticalSpeed * 3.28 + " at " + fs.landingAnalysis.touchdownAirspeed
                    + " z " + fs.landingAnalysis.touchdownPointZ * 3.28);
        }
        assertTrue(score.landingType.ordinal() >= Def.LANDING_TYPE.ALIVE.ordinal());
    }
}
