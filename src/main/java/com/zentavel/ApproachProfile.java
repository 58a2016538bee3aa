/*
 * Computes a fixed set of approach geometry values in recalculate, which the constructor runs
 * once. Later values build on earlier ones, so the order of assignments matters.
 */
package com.zentavel;

public final class ApproachProfile {
    public float tan15;
    public float tan20;
    public float tan1Point5;
    public float baseAltitude;
    public float cruiseAltitude;
    public float glideOffset;
    public float descentDistance;
    public float maxRange;
    public float rangeOffset;
    public float approachDistance;
    public float targetAltitude;
    public float targetOffset;
    public float heightAboveRunway;
    public float touchdownDistance;
    public float gammaRatio;
    public float lapseRatio;
    public float referenceSpeed;
    public float flareStart;
    public float flareHeight;
    
    public ApproachProfile() {
        this.recalculate();
    }
    
    public final void recalculate() {
        // Angles in radians: 15, 20 and 1.5 degrees.
        this.tan15 = (float) Math.tan(0.2617993950843811);
        this.tan20 = (float) Math.tan(0.3490658402442932);
        this.tan1Point5 = (float) Math.tan(0.02617993950843811);
        this.baseAltitude = 1000.0f;
        this.cruiseAltitude = this.baseAltitude + 7500.0f;
        this.descentDistance = 13000.0f;
        // With cruiseAltitude 8500 and tan 20 degrees about 0.364, this is 13000 / 0.364 + 8500,
        // about 44217.
        this.glideOffset = this.descentDistance / this.tan20 + this.cruiseAltitude;
        this.maxRange = 80000.0f;
        // The profile altitude at maxRange, where the 15 degree segment takes over.
        this.rangeOffset = TaemState.curveSegment(this, this.maxRange);
        // Fields from here on are set after the curveSegment call, which receives this profile
        // part-way through the update.
        this.approachDistance = 27000.0f;
        this.targetAltitude = 1800.0f;
        this.targetOffset = this.targetAltitude / this.tan20 + this.cruiseAltitude;
        // Worked: targetOffset is 1800 / 0.364 + 8500, about 13445, so this is 13445 - 27000 * sin
        // 20 degrees, about 4211.
        this.touchdownDistance = this.targetOffset - this.approachDistance * (float) Math.sin(0.3490658402442932);
        this.heightAboveRunway = this.targetAltitude + this.approachDistance * (float) Math.cos(0.3490658402442932);
        this.gammaRatio = 2.0979598f;
        this.lapseRatio = 1.0005928f;
        this.referenceSpeed = 300.0f;
        // The square root needs heightAboveRunway - referenceSpeed to be no larger than
        // approachDistance in size, else the result is NaN; here heightAboveRunway is about 27172,
        // giving sqrt(27000^2 - 26872^2) of about 2629 and flareStart of about 6840.
        this.flareStart = this.touchdownDistance + (float) Math.sqrt(this.approachDistance * this.approachDistance - (this.heightAboveRunway - this.referenceSpeed) * (this.heightAboveRunway - this.referenceSpeed));
    }
}
