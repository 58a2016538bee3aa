/*
 * Stores one recorded sample of the airplane for replay: position, velocity, orientation, time,
 * control surfaces, warnings, contact flags, cameras, chute, gear, eye position and a smoke state
 * index. The constructor allocates its vectors, quaternion, chute data and fixed-size arrays, so
 * none of them is null in a new sample.
 */
package net.dorlevia.fsim.types.flight;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.types.vecmath.quat;
import net.dorlevia.fsim.types.vecmath.vector;

/** State of the airplane at one point in time. */
public final class replayState{
    public boolean overspeedWarning;
    public boolean gloadWarning;
    public boolean structureDamaged;
    public boolean hardCrash;
    public boolean tireBlown;

    public vector flybyCamPosition;
    public vector flybyCamLookAt;

    public vector position;
    public vector velocity;
    public quat orientation;
    public float time;

    public float leftElevon;
    public float rightElevon;

    public float leftRudder;
    public float rightRudder;
    public float speedbrakeCommand;

    public float easKts;
    public float altFt;

    public boolean crash;
    public boolean wow;
    public boolean wong;
    public boolean wheelstop;
    public boolean groundContact;
    public float normalAcceleration;

    public float gearFactor;
    public chuteData chuteData;

    public Def.KUBRICK_PERSPECTIVE kubrickPerspective;
    public float kubrickTime;

    /**
     * The constructor gives each of these three arrays exactly 3 entries.
     */
    public boolean[] gearDamaged;
    public float[] wheelDisplacements;
    public float[] wheelRotations;

    /** Head position (eyepoint) at the time of recording. */
    public vector headPosition;

    /**
     * Sized 2 in the constructor, matching the two-entry wingtipAoa in FlightState.
     */
    public float [] wingtipAoa;

    public String soundFile;

    public boolean smokeVisible;

    public float noseWheelRumble;

    public int smokeParticlesStateIndex;

    public int taemPhase;

    /**
     * Fields not set here keep Java defaults: booleans false, numbers zero, and soundFile and
     * kubrickPerspective null.
     */
    public replayState(){
        position = new vector();
        velocity = new vector();
        orientation = new quat();

        flybyCamPosition = new vector();
        flybyCamLookAt = new vector();

        headPosition = new vector();

        chuteData = new chuteData();

        wheelDisplacements = new float[3];
        wheelRotations = new float[3];
        gearDamaged = new boolean[3];

        wingtipAoa = new float[2];
    }
}
