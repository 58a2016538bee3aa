/*
 * Captures the positions and ages of the left, right and nose smoke particles at one replay point,
 * with 80 slots each, matching the 80-particle pools in SmokeParticles.
 */
package net.dorlevia.fsim.types.flight;

import net.dorlevia.fsim.types.vecmath.vector;

public final class smokeParticlesReplayState {
    public vector[] smokePositionLeft;
    public vector[] smokePositionRight;
    public vector[] smokePositionNose;

    public int[] smokeAgeLeft;
    public int[] smokeAgeRight;
    public int[] smokeAgeNose;

    private static final int COUNT = 80;

    public smokeParticlesReplayState() {
        smokePositionLeft = new vector[COUNT];
        smokePositionRight = new vector[COUNT];
        smokePositionNose = new vector[COUNT];
        smokeAgeLeft = new int[COUNT];
        smokeAgeRight = new int[COUNT];
        smokeAgeNose = new int[COUNT];
        // Allocates the position vectors up front; the age arrays need no loop because int
        // elements start at zero.
        for (int i = 0; i < COUNT; i++) {
            smokePositionLeft[i] = new vector();
            smokePositionRight[i] = new vector();
            smokePositionNose[i] = new vector();
        }
    }
}
