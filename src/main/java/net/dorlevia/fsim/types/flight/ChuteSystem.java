package net.dorlevia.fsim.types.flight;

import net.dorlevia.fsim.types.vecmath.vector;

/** Chute state: the main chute and pilot chute data. */
public final class ChuteSystem {
    /**
     * The two chuteData fields are final and allocated once, so updates copy into them rather than
     * replacing them.
     */
    public final vector pivot = new vector();
    public float deployTime;
    public float jettisonTime;
    public final chuteData chute = new chuteData();
    public final chuteData pilotChute = new chuteData();
    public final vector windVelocity = new vector();
    public final vector forceVector = new vector();
    public final vector momentVector = new vector();
    public boolean deployed;
    /** Attachment point and pilot chute position in world axes. */
    public final vector worldPivot = new vector();
    public final vector pilotWorldPivot = new vector();
}
