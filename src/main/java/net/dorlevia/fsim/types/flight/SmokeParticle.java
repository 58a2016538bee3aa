/*
 * Holds the state of one smoke particle, with vectors for its position, motion and direction and
 * per-particle scalars, and gives a text form for debugging.
 */
package net.dorlevia.fsim.types.flight;

import net.dorlevia.fsim.types.vecmath.vector;

public final class SmokeParticle {
    public vector position;
    public vector velocity;
    public vector acceleration;
    public float windFactor;
    public float random;
    public float offset;
    public int lifetime;
    public vector origin;
    public vector forward;
    public vector swirl;

    /**
     * Allocates every vector field, so a new particle never holds a null vector.
     */
    public SmokeParticle() {
        position = new vector();
        velocity = new vector();
        acceleration = new vector();
        origin = new vector();
        forward = new vector();
        swirl = new vector();
    }

    @Override
    public final String toString() {
        return "smokeParticle(lp:(" + position + "), lv:(" + velocity + "), la:(" +
               acceleration + "), wf: " + windFactor + ", rnd:" + random +
               ", off:" + offset + ", lt:" + lifetime + ", orig:(" + origin + "), fwd:(" + forward + "), sw:(" + swirl + "))";
    }
}
