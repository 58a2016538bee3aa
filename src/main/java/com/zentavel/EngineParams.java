/*
 * Holds five float engine parameters. set assigns all five, while configure fills speed and rate
 * from its arguments, fixes limit at 14000 and coefficient at 0.093, and sets sign to 1 when
 * active and -1 otherwise.
 */
package com.zentavel;

public final class EngineParams {
    public float speed;
    public float rate;
    public float sign;
    public float limit;
    public float coefficient;
    
    public EngineParams() {
        this.set(0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    }
    
    public final void set(float speed, float rate, float sign, float limit, float coefficient) {
        this.speed = speed;
        this.rate = rate;
        this.sign = sign;
        this.limit = limit;
        this.coefficient = coefficient;
    }
    
    public static void configure(EngineParams params, float speed, float rate, boolean active) {
        params.speed = speed;
        params.rate = rate;
        params.limit = 14000.0f;
        params.coefficient = 0.093f;
        params.sign = (active ? 1.0f : -1.0f);
    }
}
