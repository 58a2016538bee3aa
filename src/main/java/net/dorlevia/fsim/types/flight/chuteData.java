/*
 * Records a chute's state and the world pivot and orientation of both the chute and its pilot
 * chute; set brings another instance's values into this one.
 */
package net.dorlevia.fsim.types.flight;

import net.dorlevia.fsim.types.vecmath.quat;
import net.dorlevia.fsim.types.vecmath.vector;

public final class chuteData {
    public final vector pivotWorld = new vector();
    public final quat orientation = new quat();
    public final vector pilotPivotWorld = new vector();
    public final quat pilotOrientation = new quat();
    public CHUTE_STATE state;

    public enum CHUTE_STATE {
        CHUTE_ARMED,
        CHUTE_DEPLOYED,
        CHUTE_JETTISONED
    }

    /**
     * Calls set on this instance's final vectors and quaternions instead of reassigning them,
     * which the final fields require; the state enum is assigned directly.
     */
    public final void set(chuteData data) {
        this.state = data.state;
        pivotWorld.set(data.pivotWorld);
        orientation.set(data.orientation);
        pilotPivotWorld.set(data.pilotPivotWorld);
        pilotOrientation.set(data.pilotOrientation);
    }
}
