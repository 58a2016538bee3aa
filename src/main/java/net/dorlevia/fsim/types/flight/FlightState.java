package net.dorlevia.fsim.types.flight;

import com.zentavel.TaemState;
import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.types.vecmath.quat;
import net.dorlevia.fsim.types.vecmath.vector;

/** The complete state of the airplane. */
public final class FlightState {
    /** Angular velocity. */
    public vector angularVelocity;
    /** Body orientation. */
    public quat orientation;
    /** Position in the world. */
    public vector worldPosition;
    /** Velocity relative to the world. */
    public vector worldVelocity;
    /** Inverse body moment of inertia. */
    public vector inertiaInverse;
    /** Body mass. */
    public float mass;
    /**
     * Index of this state; the meaning of the number is set by callers.
     */
    public int index;

    /** Elapsed time. */
    public float elapsedTime;

    public float noseTouchdownTime;

    /** Blades. */
    public BodyGeometry[] blades;

    /** Number of blades. */
    public int bladeCount;

    /**
     * Eye position: the cockpit view point plus the g-force head offset; it is final, so callers
     * overwrite its contents rather than replace it.
     */
    public final vector eyePosition = new vector();

    /** Auxiliary vector for physics code. */
    public vector auxVector = new vector();

    /** Wheels. */
    public LandingGear[] wheels;
    /**
     * Number of entries in use in wheels, which may be less than the array length.
     */
    public int wheelCount;

    /** Points of contact with the ground. */
    public Sample[] collisionPoints;
    /**
     * Number of entries in use in collisionPoints.
     */
    public int collisionPointCount;

    public float seaLevelAirDensity;
    public float seaLevelTemperature;
    public float seaLevelPressure;

    public float airDensity;

    /** Offset of the pilot's eye position. */
    public vector eyeOffset;
    public vector idleEyePosition;
    public quat idleEyeOrientation;

    /** Chute state. */
    public ChuteSystem chuteSystem;

    /** Elevon deflections. */
    public float leftElevon;
    /**
     * Deflection of the right elevon, paired with leftElevon.
     */
    public float rightElevon;

    /** Rudder control input. */
    public float rudderControl;

    public float leftRudder;
    public float rightRudder;

    /** Speedbrake position commanded by the player. */
    public float speedbrakeControl;

    /**
     * Actual speedbrake position.
     */
    public float speedbrakeActual;

    /**
     * Allocated in the constructor so it is never null after construction.
     */
    public vector flybyCamPosition;

    /** Equivalent airspeed. [kts] */
    public float easKts;

    /** Altitude. [ft] */
    public float altFt;

    public boolean gearDeployed;

    /** 0 means retracted, 1 means gear is deployed. */
    public float gearFactor;

    /** Gear state. */
    public Def.GearState gearState;

    public float chuteTime;

    public boolean crash;

    /** Weight On Wheels state. */
    public boolean wow;

    /** Weight On Nosewheel state. */
    public boolean wong;

    public boolean wheelstop;

    public boolean groundContact;

    public float replayTime;

    public boolean valid;

    /** G-load felt by the pilot. */
    public float normalAcceleration;

    public boolean tireBlown;

    /** G-load warning given. */
    public boolean gloadWarning;

    /** Overspeed warning given. */
    public boolean overspeedWarning;

    /** Structure damaged. */
    public boolean structureDamaged;

    /** Hard crash occurred. */
    public boolean hardCrash;

    public boolean extraFlag;

    public float navRangeSeed;

    public float navAzimuthSeed;

    /** Pilot guidance system. */
    public TaemState guide;

    /** Landing analysis. */
    public analysis landingAnalysis;

    public double testTime;

    public int timeTick;

    public float kubrickTime;

    /** Kubrick perspective type. */
    public Def.KUBRICK_PERSPECTIVE kubrickPerspective;

    public vector flybyCamLookAt;

    public float noseWheelRumble;

    /** Acceleration in world axes, gravity included. [m/s²] */
    public final vector acceleration = new vector();

    /** Smoke particles. */
    public SmokeParticles smoke;

    /** Replay data. */
    public replayType replay;

    /** Wingtip positions. */
    public vector[] wingTips;
    public float[] wingtipAoa;

    public boolean frozen = false;

    /**
     * Allocates every vector, quat and sub-object that toString reads, except blades, wheels,
     * collisionPoints and guide, which stay null until assigned.
     */
    public FlightState() {
        angularVelocity = new vector();
        orientation = new quat();
        worldPosition = new vector();
        worldVelocity = new vector();
        inertiaInverse = new vector();

        idleEyePosition = new vector();
        eyeOffset = new vector();
        idleEyeOrientation = new quat();

        chuteSystem = new ChuteSystem();

        landingAnalysis = new analysis();

        flybyCamPosition = new vector();
        flybyCamLookAt = new vector();
        // Exactly two wingtips, index 0 and 1, matching the two-element wingtipAoa array.
        wingTips = new vector[2];
        wingtipAoa = new float[2];
        wingTips[0] = new vector();
        wingTips[1] = new vector();

        smoke = new SmokeParticles();
        replay = new replayType();
    }

    @Override
    public final String toString() {
        // Arrays are printed by identity, not by content, and null fields print as "null".
        return " avel: " + angularVelocity + " orient: " + orientation +
               "\n pWorld: " + worldPosition + " vWorld: " + worldVelocity + " oomoi: " + inertiaInverse +
               "\n mass: " + mass + " idx: " + index + " time: " + elapsedTime + " blades: " + blades +
               " numbl: " + bladeCount + " wheels: " + wheels + " numwh: " + wheelCount +
               " collpt: " + collisionPoints + " numCollisionPoints: " + collisionPointCount +
               "\n seaLevelPressue: " + seaLevelPressure + " seaLevelTemperature: " + seaLevelTemperature + " seaLevelAirDensity: " +
               seaLevelAirDensity + " airDensity: " + airDensity + " idleEyePosition: " + idleEyePosition +
               " eyeOffset: " + eyeOffset + " eyePosition: " + eyePosition + " idleEyeOrientation: " + idleEyeOrientation +
               "\n leftElevon: " + leftElevon + " rightElevon: " + rightElevon + " leftRudder: " +
               leftRudder + " rightRudder: " + rightRudder +
               "\n speedbrakeControl: " + speedbrakeControl + " speedbrakeActual: " + speedbrakeActual + " rudderControl: " +
               rudderControl + "\n easKts: " + easKts + " altFt: " + altFt + " gearDeployed: " +
               gearDeployed + " gearFactor: " + gearFactor + " chuteTime: " + chuteTime +
               "\n crash: " + crash + " wow: " + wow +
               " wong: " + wong + " wheelstop: " + wheelstop +
               " groundContact: " + groundContact + "\n time: " + replayTime + " valid: " + valid +
               " normalAcceleration: " + normalAcceleration + " gloadWarning: " + gloadWarning + " overspeedWarning: " +
               overspeedWarning + " tireBlown: " + tireBlown + " structureDamaged: " + structureDamaged +
               " hardCrash: " + hardCrash + " landingAnalysis: " + landingAnalysis + " navRangeSeed: " +
               navRangeSeed + " navAzimuthSeed: " + navAzimuthSeed + "\n guide: " + guide +
               " gearState: " + gearState + " testTime: " + testTime + " timeTick: " + timeTick +
               " smoke: " + smoke + " replay: " + replay;
    }
}
