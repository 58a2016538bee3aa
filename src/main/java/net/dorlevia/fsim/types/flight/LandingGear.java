/*
 * Plain mutable record of one gear leg's geometry, spring and damping constants, load and wheel
 * state. It has no methods, so the flight model does all reading and writing on each tick. The
 * vector fields start as zero vectors, and velocity is final, so callers update it in place rather
 * than replace it.
 */
package net.dorlevia.fsim.types.flight;

import net.dorlevia.fsim.types.vecmath.vector;

/**
 * One landing gear leg: its oleo, tire and wheel state. FlightDynamics sets it up in
 * initGearWheel and updates it in computeGearForces.
 */
public final class LandingGear {
    /** Contact point in body axes (m). */
    public vector position = new vector();
    /** Unsteered axle axis and steering axis, in body axes. */
    public vector localX = new vector();
    /**
     * Default-constructed like the other vectors, so a leg that has not been set up has zero axes.
     */
    public vector localY = new vector();
    /** Axle axis after steering, in body axes. */
    public vector currentX = new vector();
    /** Contact point in world axes, recomputed every tick. */
    public vector worldPos = new vector();
    /** Velocity of the contact point in world axes (m/s). */
    public final vector velocity = new vector();
    /** Oleo stroke (m). */
    public float stiffness;
    /** Spring rate (N/m). */
    public float springFactor;
    /** Damping rate (N·s/m). */
    public float dampFactor;
    /** Gear drag multiplier. */
    public float damping;
    /** Tire radius (m). */
    public float radius;
    /** Low-pass filtered load (kg). */
    public float weight;
    /** Load at which the tire blows (kg). */
    public float maxLoad;
    /** Brake, 0..1. */
    public float brake;
    /** Wheel angle (rad). */
    public float rotation;
    /** Penetration depth (m, not above 0) while in contact, else 0. */
    public float displacement;
    /** Wheel spin (rad/s). */
    public float angularSpeed;
    /** Steering angle (rad). */
    public float steerAngle;
    /**
     * All four flags start false on construction, and nothing in this class sets them.
     */
    public boolean blown;
    public boolean damaged;
    public boolean contact;
    public boolean touched;
}
