/*
 * Exponential smoothing: from 0 at rate 0.5 toward 10, smooth returns 5, then 7.5, then 8.75.
 */
package net.dorlevia.fsim.types.vecmath;

public final class Smoother {

    private float value = 0;
    private float rate = 0;

    public final float smooth(float target) {
        value += rate * (target - value);
        return value;
    }

    public final void setRate(float rate) {
        this.rate = rate;
    }
}
