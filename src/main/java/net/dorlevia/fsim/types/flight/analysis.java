package net.dorlevia.fsim.types.flight;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.Score;

/**
 * Landing analysis. State of the vehicle is sampled
 * at touchdown and the resulting values are stored in this structure.
 */
public final class analysis {
    /** Rollout/wheelstop state. */
    public Def.RollState rollState;

    /** Time of touchdown. */
    public double touchdownTime;
    /** X coordinate of main gear touchdown. */
    public float touchdownPointX;
    /** Z coordinate of main gear touchdown. */
    public float touchdownPointZ;
    /** Airspeed at touchdown. */
    public float touchdownAirspeed;
    /** Vertical speed (rate of sink) at touchdown. */
    public float touchdownVerticalSpeed;

    /** Airspeed when the nose wheel touches down. */
    public float nosewheelTouchdownAirspeed;
    /** Vertical speed of the airplane when the nose wheel touches down. */
    public float nosewheelTouchdownVerticalSpeed;

    /** Maximum weight on wheel - left wheel. */
    public float maxWeightMainLeft;
    /** Time of the maximum weight on the left wheel. */
    public float maxWeightMainLeftTime;
    /** Maximum weight on wheel, right wheel. */
    public float maxWeightMainRight;
    /** Time of the maximum weight on the right wheel. */
    public float maxWeightMainRightTime;
    /**
     * Maximum weight on the nose wheel, paired with the time it occurred.
     */
    public float maxWeightNoseWheel;
    public float maxWeightNoseWheelTime;

    /** Maximum distance from runway centerline. */
    public float maxDistToCenterline;

    /** Z coordinate of the wheelstop point. */
    public float wheelStopPointZ;

    /** True if the groundspeed limit was exceeded. */
    public boolean groundspeedLimit;

    /**  Maximum groundspeed. */
    public float maxGroundspeed;

    /**  True if maximum airspeed was exceeded. */
    public boolean overspeed;

    /**  True if maximum G-load was exceeded. */
    public boolean gloadLimit;

    /** Flight data was saved. */
    public boolean dataSaved;

    /**
     * Flag included in the hash; its meaning is set by unshown scoring code.
     */
    public boolean bravery;

    public boolean dareDevil;

    /** If true, the approach was flown with a stuck speedbrake. */
    public boolean stuckSpeedbrakeApproach;

    /** If true, the approach was flown without guidance. */
    public boolean noGuidanceApproach;

    /** If true, the landing bounced. */
    public boolean bouncedLanding;

    /** Glideslope during the HAC phase of approach. */
    public float hacGlideslope;
    /** Ground track during the HAC phase of approach. */
    public float hacGroundtrack;

    /**  Glideslope during final approach. */
    public float finalGlideslope;

    /**
     * Ground track during final approach, the counterpart of finalGlideslope.
     */
    public float finalGroundtrack;

    /**  Glideslope during preflare. */
    public float preflareGlideslope;

    /** Number of barrel rolls performed. */
    public int barrellRolls;

    /** Score. */
    public Score score;

    /**
     * Only hashCode is overridden, equals is not, so equal hash values do not make two analyses
     * equal under the default identity equals.
     */
    @Override
    public final int hashCode() {
        // The sum of all fields is truncated to int, so fractional parts are lost and values
        // beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE. Example: touchdownTime 12.7
        // plus 0.4 of other floats truncates to 13.
        return (int) (
                touchdownTime +
                touchdownPointZ +
                touchdownPointX +
                touchdownAirspeed +
                touchdownVerticalSpeed +
                nosewheelTouchdownAirspeed +
                nosewheelTouchdownVerticalSpeed +
                maxWeightMainLeft +
                maxWeightMainLeftTime +
                maxWeightMainRight +
                maxWeightMainRightTime +
                maxWeightNoseWheel +
                maxWeightNoseWheelTime +
                maxDistToCenterline +
                wheelStopPointZ +
                (groundspeedLimit ? 2354 : 7346) +
                maxGroundspeed +
                (overspeed ? 3546 : 8789) +
                (gloadLimit ? 4567 : 3445) +
                (dataSaved ? 8768 : 3453) +
                (bravery ? 9564 : 2453) +
                (dareDevil ? 1234 : 5457) +
                (stuckSpeedbrakeApproach ? 4654 : 3546) +
                (noGuidanceApproach ? 8684 : 3653) +
                (bouncedLanding ? 2455 : 3467) +
                hacGroundtrack +
                hacGlideslope +
                finalGroundtrack +
                finalGlideslope +
                preflareGlideslope +
                barrellRolls +
                (score == null ? 6738 : score.score * 2135)
        );
    }
}
