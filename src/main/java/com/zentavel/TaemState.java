/*
 * Computes approach guidance from a vehicle's position and velocity: a phase counter, bank and
 * normal-acceleration commands, a reference altitude, a commanded slope and a flare angle. update
 * is the per-step entry point; it first calls updatePhase, which compares position against a
 * spiral around a turn centre, blends spiral and final-leg bank commands by phase and writes
 * crossrange, then looks that crossrange up in the piecewise profile through profileAltitude and
 * nzCommandFor. reset clears commands and error sums before a run. All scratch buffers are static,
 * so each call overwrites the results the previous call left in them.
 */
package com.zentavel;

import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.vector;

/**
 * Plain mutable state holder; every method is static and takes the instance (or a profile or
 * engine) as an argument instead of using this.
 */
public final class TaemState   {

	// Singleton
	private static Settings2 simulator = Settings2.getInstance();
	
	// scratch buffers reused across calls
	private static final float[] dirBuf = new float[2];
	/**
	 * prevPosBuf and nextPosBuf hold the two sample points that spiralHeading differences; any
	 * caller's contents are overwritten on each heading call.
	 */
	private static final float[] prevPosBuf = new float[3];
	private static final float[] nextPosBuf = new float[3];
	/**
	 * Written by findSpiralAngle and updatePhase with a spiral point as x, z and radius.
	 */
	private static final float[] spiralPosBuf = new float[3];
	/**
	 * Horizontal unit vector perpendicular to the spiral direction at the entry angle, rebuilt in
	 * every updatePhase call.
	 */
	private static final vector tangentVec = new vector();
	private static final vector windVec = new vector();
	private static final vector groundVec = new vector();
	private static final vector toTargetVec = new vector();
	private static final vector offsetVec = new vector();
	/**
	 * Not final because updatePhase reassigns it to the return value of VecMath.normalize.
	 */
	private static vector scratchVec = new vector();
	/**
	 * Receives the spiral entry point in updatePhase, but only while the phase is below 2.
	 */
	private static final float[] hacBuf = new float[3];

	/**
	 * Phase counter; in the shown code it only ever increases, through updatePhase (turn angle,
	 * entry quadrant) and update (altitude thresholds), up to 11.
	 */
	public int taemPhase;

	public vector position = new vector();

	public float heading;
	/**
	 * Final bank command after scaling by tramFactor; update also squares it into the track error
	 * sums.
	 */
	public float bankCmd;
	public float nzCommand;
	/**
	 * Keeps the previous call's value so bankCmdRate can be taken as a per-call difference, not a
	 * per-second rate.
	 */
	public float unscaledBankCmd;
	public float unscaledNzCommand;
	public float bankCmdRate;
	public float nzCommandRate;
	/**
	 * Profile slope from nzCommandFor plus an altitude-error correction clamped to plus or minus
	 * 0.2.
	 */
	public float slope;
	public float flareAngle;
	public boolean valid;
	/**
	 * Remaining distance along the path, set by updatePhase and then used by update as the lookup
	 * key for the altitude profile.
	 */
	public float crossrange;
	public float glideslopeAlt;
	
	/**
	 * Degrees around the turn centre; can exceed 360 when a turn starts beyond one revolution.
	 */
	public float hacTurnAngle;
	public float secsToHac;
	public float radiusError;
	
	// time in whole seconds at which phase 7 was entered
	public double prefnlTime;
		
	/**
	 * Each error field is a running sum of squared commands; dividing by its sample count gives a
	 * mean square, and counts start at 1 so the divisor is never zero.
	 */
	public double hacGroundTrackError;
	public int hacGroundTrackErrorSamples;
	
	public double finalGroundTrackError;
	public int finalGroundTrackErrorSamples;
	
	public double hacGlideslopeError;
	public int hacGlideslopeErrorSamples;
	
	public double finalGlideslopeError;
	public int finalGlideslopeErrorSamples;
	
	public double flareGlideslopeError;
	public int flareGlideslopeErrorSamples;
	
	public int smartSpeedbrakeState;
	
	
	/**
	 * t runs from 0 at glideOffset to 1 at maxRange; the result is the integral of a slope blended
	 * linearly from tan20 to tan15, offset by descentDistance, so its derivative equals what
	 * nzCommandFor returns in the same band.
	 */
	public static float curveSegment(ApproachProfile profile, float altitude) {
		float t = (altitude-profile.glideOffset)/(profile.maxRange-profile.glideOffset);
		return (t * t * 0.5f * (profile.tan15 - profile.tan20) + profile.tan20 * t) * (profile.maxRange - profile.glideOffset) + profile.descentDistance;
	}
	
	/**
	 * The argument is a ground distance in every shown call: a linear term with slope tan1Point5
	 * plus an exponential term in lapseRatio.
	 */
	private static float expSegment(ApproachProfile profile, float altitude) {
		return profile.tan1Point5 * altitude + profile.gammaRatio * (float)Math.pow(profile.lapseRatio, altitude);
	}
	
	/**
	 * Slope of the circular arc used in profileAltitude, the derivative of heightAboveRunway minus
	 * sqrt(R squared minus x squared); it is NaN once the absolute value of x exceeds
	 * approachDistance.
	 */
	private static float arcSegment(ApproachProfile profile, float altitude) {
		float x = altitude - profile.touchdownDistance;
		return x / (float) Math.sqrt(profile.approachDistance * profile.approachDistance - x * x);
	}
	
	/**
	 * Analytic derivative of expSegment, since the derivative of a to the d is a to the d times ln
	 * a; Newton's method in update needs it.
	 */
	private static float expSlope(ApproachProfile profile, float altitude) {
		return profile.tan1Point5 + profile.gammaRatio * (float)Math.pow(profile.lapseRatio, altitude) * (float)Math.log(profile.lapseRatio);
	}
	
	/**
	 * Zeroes every command and error sum, sets each sample count to 1 and restarts the phase
	 * timer, then lets the profile recompute its derived values.
	 */
	public static void reset(TaemState instance, ApproachProfile profile) {
		instance.hacGroundTrackError = 0.0;
		instance.hacGroundTrackErrorSamples = 1;
		
		instance.finalGroundTrackError = 0.0;
		instance.finalGroundTrackErrorSamples = 1;
		
		instance.hacGlideslopeError = 0.0;
		instance.hacGlideslopeErrorSamples = 1;
		
		instance.finalGlideslopeError = 0.0;
		instance.finalGlideslopeErrorSamples = 1;

		instance.flareGlideslopeError = 0.0;
		instance.flareGlideslopeErrorSamples = 1;
			
		instance.bankCmd = 0.0f;
		instance.nzCommandRate = 0.0f;
		instance.nzCommand = 0.0f;
		instance.bankCmdRate = 0.0f;
		instance.unscaledBankCmd = 0.0f;
		instance.unscaledNzCommand = 0.0f;
		
		// The long division truncates to whole seconds before the value is widened to double.
		instance.prefnlTime = System.currentTimeMillis() / 1000L;
		
		profile.recalculate();
	}
	
	/**
	 * Bands are tested from farthest to nearest and the first match wins; beyond maxRange the
	 * curve is extended in a straight line with slope tan15, and a distance of zero or less falls
	 * through to an altitude of 0.
	 */
	public static float profileAltitude(ApproachProfile profile, float distanceFromRunway) {
		float altitude = 0.0f;
		if(distanceFromRunway > profile.maxRange) {
			altitude = profile.rangeOffset + (distanceFromRunway-profile.maxRange) * profile.tan15;
		} else if(distanceFromRunway > profile.glideOffset) {
			altitude = curveSegment(profile, distanceFromRunway);
		} else if(distanceFromRunway > profile.targetOffset) {
			altitude = (distanceFromRunway - profile.cruiseAltitude) * profile.tan20;
		}else if(distanceFromRunway > profile.flareStart) {
			// Circular arc segment
			float x = distanceFromRunway - profile.touchdownDistance;
			altitude = profile.heightAboveRunway - (float)Math.sqrt(profile.approachDistance * profile.approachDistance - x*x);
		} else if(distanceFromRunway > 0) {
			altitude = expSegment(profile, distanceFromRunway);
		}
		return altitude;
	}
	
	/**
	 * Order matters: updatePhase must run first because it writes crossrange, which the profile
	 * lookups below read, and nzCommandFor also writes profile.flareHeight as a side effect.
	 */
	public static void update(
			vector velocity,
			TaemState taemState, 
			ApproachProfile profile,
			EngineParams engine, 
			float distanceToTarget,
			boolean autoMode) 
	{
		// Update the taemPhase
		taemState.taemPhase = updatePhase(velocity, taemState,taemState.position.x, taemState.position.z, engine, distanceToTarget, taemState.taemPhase);
		
		// Calculate a reference altitude
		taemState.glideslopeAlt = profileAltitude(profile, taemState.crossrange);
		
		// Calculate a fused NzCmd
	
		float altErr = taemState.glideslopeAlt - taemState.position.y;
		float glideSlope = nzCommandFor(profile, taemState.crossrange);
		// Horizontal speed times the profile slope gives the vertical speed the profile expects;
		// 3.28084 converts metres to feet, as does sig2 for the actual vertical speed.
		float nzCmd1 = -1.0f * (float)Math.sqrt(velocity.x*velocity.x + velocity.z*velocity.z) * glideSlope * 3.28084f;
		float sig2 = -1.0f * velocity.y * 3.28084f;
		float gain;
		// Gain is 1 at or below 14000, falls linearly to 0.3 at 24000 and stays there; for
		// example, 19000 gives 1 minus 0.35, which is 0.65.
		gain = (float)Math.min(1.0f, Math.max(0.3, 1.0f - (taemState.position.y - 14000) / 10000.0f * 0.7 ));
		// Clamped to between 1.0 and 1.5: it is 1.5 up to 2500, falls to 1.0 at 4000 and stays
		// there above.
		float gainBlend = (float)Math.min(1.5, Math.max(1.0f, 2.0f - (taemState.position.y - 1000.0f)/3000.0f));
		float nzCmd = altErr * 0.1f * gain + (nzCmd1 + sig2);
		nzCmd = nzCmd * .322f * gain * 0.5f;
		// Per-call difference against the previous unscaled value, taken before that value is
		// replaced.
		taemState.nzCommandRate = nzCmd - taemState.unscaledNzCommand;
		taemState.unscaledNzCommand = nzCmd;
		taemState.nzCommand = nzCmd * gainBlend;

		// Calculate the desired flight path angle
		float slope = (taemState.position.y - taemState.glideslopeAlt) * 0.2f / Math.max(500.0f, Math.min(5000.0f, 500.0f + (taemState.position.y - 5000.0f) * 4500.0f / 5000.0f));
		
		// The divisor in the line above is clamped to 500..5000; at 5000 it is 500, so being 100
		// above the glideslope adds 100 times 0.2 divided by 500, which is 0.04, to the profile
		// slope.
		taemState.slope = Math.max(-0.2f, Math.min(0.2f, slope)) + glideSlope;
		
		// Calculate a flare angle
		float flareAng;
		// Above the arc the flare angle is pinned at minus pi over 2; lower down, each segment is
		// inverted to find the distance whose profile altitude equals the current altitude, and
		// the angle is minus the arctangent of that slope.
		if(taemState.position.y > profile.heightAboveRunway) {
			flareAng = -(float)Math.PI * 0.5f;
		} else if(taemState.position.y > profile.referenceSpeed) {
			/*
			 * Circular arc segment
			 */
			float seekPoint = profile.heightAboveRunway - taemState.position.y;
			// Solves H minus y equals sqrt(R squared minus x squared) for x, then shifts by
			// touchdownDistance to get a distance.
			seekPoint = (float)Math.sqrt(profile.approachDistance * profile.approachDistance - seekPoint * seekPoint) + profile.touchdownDistance;
			flareAng = - (float) Math.atan(arcSegment(profile, seekPoint));
		} else {
			/*
			 * Exponential segment, solved with Newton's method
			 */
			float guess = profile.flareStart * 0.5f;
			float diff;
			do {
				diff = expSegment(profile, guess) - taemState.position.y;
				guess -= diff / expSlope(profile, guess);
			} while(Math.abs(diff) > 0.0001f);
			flareAng = - (float) Math.atan(expSlope(profile, guess));
		}
		taemState.flareAngle = flareAng;
		
		// Update the taemPhase from altitude
		if (taemState.taemPhase < 7 && taemState.position.y <= ( ( simulator.hacOrbit.rate == (21266) ) ? 2000 : 7000) ) 
		{
			// Reaching the altitude threshold forces phase 7 and restamps the timer, as the
			// turn-angle path in updatePhase does; the threshold is 2000 or 7000 depending on
			// simulator.hacOrbit.rate.
			taemState.taemPhase = 7;
			taemState.prefnlTime = System.currentTimeMillis() / 1000L;
		}
		// The else-if chain advances at most one phase per call: phase 8 at 50 becomes 9 on this
		// call, 10 on the next and 11 on the one after.
		if (taemState.taemPhase == 8 && taemState.position.y <= 9000) 
		{
			taemState.taemPhase = 9;
		} 
		else if (taemState.taemPhase == 9 && taemState.position.y < 1800) 
		{
			taemState.taemPhase = 10;
		}
		else if (taemState.taemPhase == 10 && taemState.position.y <= 70) 
		{
			taemState.taemPhase = 11;
		}
		
		// Sums are kept only in autoMode and use the commands computed in this same call.
		if (autoMode) 
		{
			// Accumulate track error data
			if (taemState.taemPhase < 8) 
			{
				// HAC accumulation
				taemState.hacGroundTrackError += taemState.bankCmd * taemState.bankCmd;
				taemState.hacGlideslopeError += taemState.nzCommand * taemState.nzCommand;
				
				// Ground-track and glideslope counts move together, so each pair shares one
				// divisor.
				taemState.hacGroundTrackErrorSamples++;
				taemState.hacGlideslopeErrorSamples++;
				
			} else if (taemState.taemPhase < 10) 	{	
				// Final Phase Accumulation
				taemState.finalGroundTrackError += taemState.bankCmd * taemState.bankCmd;
				// Phases 8 and 9 accumulate into the final sums.
				taemState.finalGlideslopeError += taemState.nzCommand * taemState.nzCommand;
				
				taemState.finalGroundTrackErrorSamples++;
				taemState.finalGlideslopeErrorSamples++;
			} else if (taemState.taemPhase == 10) {
				// FLARE accumulation
				taemState.finalGroundTrackError +=  taemState.bankCmd * taemState.bankCmd;
				// During flare, ground-track error still goes to the final sums while glideslope
				// error goes to the flare sums; phase 11 adds nothing.
				taemState.flareGlideslopeError += taemState.nzCommand * taemState.nzCommand;
				
				taemState.finalGroundTrackErrorSamples++;
				taemState.flareGlideslopeErrorSamples++;
			}
		}
	}

	// Point on the spiral at angle x (degrees); buf receives x, z and radius
	public static void spiralPoint(EngineParams engine, float x, float[] buf) {
		// Radius grows with the square of the angle; the angle is converted to radians, and sign
		// mirrors the x coordinate to turn the other way.
		buf[2] = engine.limit + engine.coefficient * x * x;
		x *= 0.017453292f;
		buf[0] = buf[2] * -(float)Math.cos(x) * engine.sign;
		buf[1] = -buf[2] * (float)Math.sin(x);
	}

	// Returns compass heading at spiral angle theta
	// Heading is returned via the return value, unit direction vector via dir
	public static float spiralHeading(EngineParams engine, float theta, float[] dir) {
		// Central difference of two spiral points 0.001 degree apart; the difference is taken as
		// the point at theta minus epsilon minus the point at theta plus epsilon, so the direction
		// faces toward decreasing angle, and equal points give NaN.
		final float epsilon = 0.001f;
		spiralPoint(engine, theta + epsilon, prevPosBuf);
		spiralPoint(engine, theta - epsilon, nextPosBuf);
		
		final float dx = nextPosBuf[0] - prevPosBuf[0];
		final float dz = nextPosBuf[1] - prevPosBuf[1];
		final float len = (float) Math.sqrt(dx * dx + dz * dz);
		final float nz = dz / len;
		
		// The arguments to atan2 are x then z, giving a compass-style angle, which is wrapped into
		// 0..2 pi.
		float heading = (float) Math.atan2(nextPosBuf[0] - prevPosBuf[0], nextPosBuf[1] - prevPosBuf[1]);
		if (heading < 0) 
			heading += 6.2831855f;
		
		dir[0] = dx / len;
		dir[1] = nz;
		return heading;
	}

	// Bisection search for the spiral angle whose tangent passes through (x0, y0)
	public static float findSpiralAngle(EngineParams engine, float x0, float y0) {
		// The initial bracket depends on the target quadrant: x0 below minus limit gives 180..360,
		// or 270..450 if y0 is negative; otherwise 90..360, or 0..180 if y0 is negative.
		float angMin = 180.0f;
		float angMax = 360.0f;
		if (x0 < -engine.limit) {
			angMin = 180.0f;
			if (y0 < 0.0) {
				angMin = 270.0f;
				angMax = 450.0f;
			}
		} else {
			angMin = 90.0f;
			if (y0 < 0.0) {
				angMin = 0.0f;
				angMax = 180.0f;
			}
		}
		float angMid = (angMin + angMax) * 0.5f;
		// x0 is mirrored only after the bracket is chosen, so the bracket still reflects the
		// unmirrored x0.
		if (engine.speed < 0) {
			x0 = -x0;
		}

		// Find the TAEM HAC flight angle using a simple search technique
		final int maxIters = 32;
		float heading;
		// Each step compares the bearing from the target to the spiral point with the spiral
		// heading there and keeps the half that closes the gap; when they differ by at least pi,
		// the comparison is reversed to handle the wrap at 0 and 2 pi. Thirty-two halvings of a
		// 180 degree bracket reach float resolution long before the loop ends, and an exact match
		// stops it early.
		for (int i = 0; i < maxIters; i++) {
			spiralPoint(engine, angMid, spiralPosBuf);
			float ang = (float)Math.atan2(spiralPosBuf[0] - x0, spiralPosBuf[1] - y0);
			if (ang < 0.0) 
				ang += 6.2831855f;
			
			heading = spiralHeading(engine, angMid, dirBuf);
			if (Math.abs(heading - ang) < 3.1415927f) 
			{
				if (ang < heading) 
				{
					angMin = angMid;
					angMid = 0.5f * (angMid + angMax);
					
				} 
				else if (ang > heading) 
				{
					angMax = angMid;
					angMid = 0.5f * (angMin + angMid);
				} 
				else {
					break;
				}
			} else {
				if (ang > heading) 
				{
					angMin = angMid;
					angMid = 0.5f * (angMid + angMax);
				} 
				else if (ang < heading) 
				{
					angMax = angMid;
					angMid = 0.5f * (angMin + angMid);
				} 
				else {
					break;
				}
			}
		}
		return angMid;
	}
	
	
	/**
	 * The integral of limit plus coefficient times theta squared from 0 to ang is ang times (limit
	 * plus coefficient times ang squared over 3), so r is the mean radius and r times the angle in
	 * radians is the arc length along the spiral.
	 */
	public static float turnDistance(EngineParams engine, float ang) 
	{
		final float r = engine.limit + engine.coefficient * ang * ang / 3.0f;
		return r * ang * 0.017453292f;
	}
	
	// Updates the TAEM phase and the bank commands
	public static int updatePhase(vector velocity, TaemState taemState, float px, float pz, EngineParams engine, float ang, int taemPhase) { 
		// Compute position relative to turn center
		float x = px - engine.speed;
		float z = pz + engine.rate;

		// Compute TAEM turn angle
		float theta = (float) Math.atan2(-z, -x * engine.sign);
		theta *= 57.29578f;
		if (theta < 0.0) {
			theta += 360.0f;
		}
		// A turn entered past 90 degrees can wrap below 90 before the phase reaches 5; adding 360
		// keeps the angle decreasing, so 30 becomes 390.
		if (taemPhase <= 4 && theta <= 90 && ang > 90) {
			// Add a full circle once the angle has wrapped around
			theta += 360.0f;
		}

		// Advance TAEM phase from turn angle
		taemState.hacTurnAngle = theta;
		// One phase step per call at 360, 270, 180, 90 and 15 degrees; phase 7 leaves only when
		// theta jumps above 180, which happens after it passes through zero and wraps.
		if (taemPhase == 2 && theta < 360.0f) {
			taemPhase = 3;
		} else if (taemPhase == 3 && theta < 270.0f) {
			taemPhase = 4;
		} else if (taemPhase == 4 && theta < 180.0f) {
			taemPhase = 5;
		} else if (taemPhase == 5 && theta < 90.0f) {
			taemPhase = 6;
		} else if (taemPhase == 6 && theta < 15.0f) {
			// 15 degree segment
			taemPhase = 7;
			taemState.prefnlTime = System.currentTimeMillis() / 1000L;
		} else if (taemPhase == 7 && theta > 180.0f) {
			taemPhase = 8;
		}

		// Compute reference position for spiral
		float r = engine.limit + engine.coefficient * theta * theta;
		spiralPoint(engine, ang, spiralPosBuf);
		spiralHeading(engine, ang, dirBuf);
		float nx = dirBuf[0];
		float nz = dirBuf[1];
		VecMath.set(tangentVec, -nz, 0.0f, nx);

		// Compute the error of our position from the reference spiral
		float radius = (float) Math.sqrt(x * x + z * z);
		taemState.radiusError = radius - r;

		// Compute wind vectors associated with crossrange track and velocity errors
		VecMath.set(windVec, velocity.x, 0.0f, velocity.z);

		// compute ground track
		spiralHeading(engine, theta, dirBuf);
		nx = dirBuf[0];
		nz = dirBuf[1];
		VecMath.set(groundVec, nx, 0.0f, nz);
		VecMath.set(toTargetVec, x, 0.0f, z);

		// Compute effective head- and crosswind vectors
		VecMath.normalize(toTargetVec, toTargetVec);
		// Head wind is velocity projected on the spiral track and cross wind is velocity projected
		// on the radial unit vector; both are scaled by 3.28084 divided by 5.
		float headWind = VecMath.dot(windVec, groundVec) * 3.28084f / 5.0f;
		float crossWind = VecMath.dot(windVec, toTargetVec) * 3.28084f / 5.0f;

		// Add errors due to heading difference
		float hd = -headWind * 57.29578f / r * 2.0f * engine.coefficient * theta;
		
		// Add error due to track difference
		VecMath.set(offsetVec, spiralPosBuf[0] - x, 0.0f, spiralPosBuf[1] - z);
		VecMath.dot(offsetVec, tangentVec);
		float vw = -VecMath.dot(windVec, tangentVec);

		// Positive when the vehicle is inside the reference spiral.
		float trackError = (r - radius);
		final float crossWindSpeedConstant = 0.005f;
		final float headWindSpeedConstant = 0.2f;
		final float dragConstant = 0.9f;
		float hacBank = -engine.sign * (trackError * crossWindSpeedConstant + (hd - crossWind) * headWindSpeedConstant + dragConstant * (headWind * -headWind / r));
		
		// Update TAEM metrics
		final double bankErrorMax = 160.0;
		// Lateral offset scaled by 0.1 and clamped to plus or minus 160: px equal to minus 1000
		// gives 100.
		double crossRange = Math.max(-bankErrorMax, Math.min(bankErrorMax, -px * 0.1));
		// The gain factor is 0.8 minus 0.4 times (crossrange minus 10000) over 10000, clamped to
		// 0.4..1.2, so it is 0.8 at 10000 and 0.4 at 20000; crossrange here still holds the
		// previous call's value.
		float finalBank = 1.5f * ((float) Math.max(0.4, Math.min(1.2, 0.8 - 0.4 * (taemState.crossrange - 10000.0f) / 10000.0))
				* ((float) (crossRange - velocity.x * 3.28084f / 5.0f) * 0.22f * 1.86f));
		float harm = (float) (crossRange - velocity.x * 3.28084f / 5.0f) * 0.22f * 1.86f * 0.4f * 1.5f;
		// The clamped term is always zero, so bframe depends only on the tangential wind vw.
		float bframe = (float) (Math.max(-bankErrorMax, Math.min(bankErrorMax, -0.0)) - vw * 3.28084f / 5.0f) * 0.22f * 1.86f * 0.5f;
		
		float tramBank = -6500.0f;
		float tramDz = pz - tramBank;
		// Straight-line distance from the point (0, minus 6500), used as distance-to-go on the
		// final leg.
		float dist = (float)Math.sqrt(tramDz * tramDz + px * px);
		final float tramFactor = 0.5f;
		// Stays zero unless the pre-turn branch below computes it.
		taemState.secsToHac = 0.0f;

		// Remaining distance along the HAC and the final leg
		float hacDistance;
		// From phase 2 on, the distance is the straight leg length (absolute rate minus 6500) plus
		// the spiral arc left at the current angle.
		if (taemPhase >= 2) {
			hacDistance = Math.abs(engine.rate) - Math.abs(-6500) + turnDistance(engine, theta);
		} else {
			float finalLegLength = Math.abs(engine.rate) - Math.abs(-6500);
			float relX = px - engine.speed;
			float relZ = engine.rate + pz;
			float entryDistance = finalLegLength + turnDistance(engine, ang);
			spiralPoint(engine, ang, hacBuf);
			float entryX = hacBuf[0];
			float entryZ = hacBuf[1];
			float toEntryX = relX - entryX;
			float toEntryZ = relZ - entryZ;
			float distanceToEntry = (float) Math.sqrt(toEntryX * toEntryX + toEntryZ * toEntryZ);
			// Within 10 degrees of the entry angle the phase jumps to match the entry quadrant:
			// ang 200 with theta 205 gives phase 4.
			if (theta < 10.0f + ang) {
				// Close to the HAC entry: pick the phase for the quadrant of the entry angle
				if (ang < 90.0f) {
					taemPhase = 6;
				} else if (ang < 180.0f) {
					taemPhase = 5;
				} else if (ang < 270.0f) {
					taemPhase = 4;
				} else if (ang < 360.0f) {
					taemPhase = 3;
				} else {
					taemPhase = 2;
				}
			}
			VecMath.set(scratchVec, toEntryX, 0.0f, toEntryZ);
			scratchVec = VecMath.normalize(scratchVec, scratchVec);
			float closingSpeed = VecMath.dot(windVec, scratchVec);
			hacDistance = entryDistance + distanceToEntry;
			// Distance times 0.3048 (feet to metres) divided by the wind component toward the
			// entry point, negated; a zero closing speed yields an infinite or NaN value.
			taemState.secsToHac = -distanceToEntry * 0.3048f / closingSpeed;
		}

		// Phase below 2 flies bframe only; phases 2 to 6 ramp inturn from 0 to 1 as the turn angle
		// exceeds ang by 0 to 3 degrees (1.5 over gives 0.5), and harm and bframe end up with the
		// same blend.
		if(taemPhase < 2) {
			taemState.crossrange = hacDistance;
			harm = bframe;
		} else if (taemPhase < 7) {
			float inturn = Math.max(0.0f, Math.min(1.0f, (taemState.hacTurnAngle - ang) / 3.0f));
			harm = (1 - inturn) * hacBank + bframe * inturn;
			taemState.crossrange = hacDistance;
			bframe = bframe * inturn + (1 - inturn) * hacBank;
		}
		else if (taemPhase == 7) {
			// The factor falls from 1 to 0 as the last 15 degrees of turn are flown, moving bank
			// and crossrange from the spiral to the final leg; at 7.5 degrees each is an even mix.
			float decreasingFactor = taemState.hacTurnAngle / 15.0f;
			bframe = (1 - decreasingFactor) * finalBank + hacBank * decreasingFactor;
			harm = hacBank * decreasingFactor + harm * (1 - decreasingFactor);
			
			taemState.crossrange = hacDistance * decreasingFactor + (1 - decreasingFactor) * dist;
		}
		else {
			taemState.crossrange = dist;
			bframe = finalBank;
		}
		
		// Both commands are halved by tramFactor; bankCmdRate tracks the harm-based value, while
		// bankCmd takes the bframe-based one.
		float scaleBank = bframe * tramFactor;
		float scaleHarm = harm * tramFactor;
		
		taemState.bankCmdRate = scaleHarm - taemState.unscaledBankCmd;
		taemState.unscaledBankCmd = scaleHarm;
		taemState.bankCmd = scaleBank;
		return taemPhase;
	}

	// Slope of the reference profile at the given distance; also sets flareHeight
	public static float nzCommandFor(ApproachProfile profile, float distance) {
		float nc = 0.0f;
		if(distance > profile.maxRange) {
			profile.flareHeight = 270.0f;
			nc = profile.tan15;
		} else if(distance > profile.glideOffset) {
			final float t = (distance-profile.glideOffset) / (profile.maxRange-profile.glideOffset);
			profile.flareHeight = 270.0f * t + 300.0f * (1.0f-t);
			nc = profile.tan15 * t + profile.tan20 * (1.0f-t);
		} else if(distance > profile.targetOffset) {
			profile.flareHeight = 300.0f;
			nc = profile.tan20;
		}else if(distance > profile.flareStart) {
			profile.flareHeight = 300.0f;
			nc = arcSegment(profile, distance);
		} else if(distance > 0.0f) {
			profile.flareHeight = 300.0f;
			nc = expSlope(profile, distance);
		} else {
			profile.flareHeight = 300.0f;
		}
		return nc;
	}
	
	/**
	 * Dumps every instance field in one string, with line breaks between groups; heading and
	 * smartSpeedbrakeState are read only here.
	 */
	@Override
	public final String toString() {
		StringBuilder outputString = new StringBuilder("taemPhase: ")
		.append(taemPhase).append(", position: ").append(position).append("\n, heading: ").append(heading)
		.append(", bankCmd: ").append(bankCmd).append(", nzCommand: ").append(nzCommand).append(", unscaledBankCmd: ")
		.append(unscaledBankCmd).append(", unscaledNzCommand: ").append(unscaledNzCommand).append(", bankCmdRate: ")
		.append(bankCmdRate).append(", nzCommandRate: ").append(nzCommandRate).append("\n, slope: ").append(slope)
		.append(", flareAngle: ").append(flareAngle).append(", valid: ").append(valid).append(", crossrange: ")
		.append(crossrange).append(", glideslopeAlt: ").append(glideslopeAlt).append("\n, hacTurnAngle: ")
		.append(hacTurnAngle).append(", secsToHac: ").append(secsToHac).append(", radiusError: ").append(radiusError)
		.append(", prefnlTime: ").append(prefnlTime).append("\n, hacGroundTrackError: ").append(hacGroundTrackError)
		.append(", hacGroundTrackErrorSamples: ").append(hacGroundTrackErrorSamples).append(", finalGroundTrackError: ")
		.append(finalGroundTrackError).append(", finalGroundTrackErrorSamples: ").append(finalGroundTrackErrorSamples)
		.append("\n, hacGlideslopeError: ").append(hacGlideslopeError).append(", hacGlideslopeErrorSamples: ")
		.append(hacGlideslopeErrorSamples).append(", finalGlideslopeError: ").append(finalGlideslopeError)
		.append(", finalGlideslopeErrorSamples: ").append(finalGlideslopeErrorSamples).append(", flareGlideslopeError: ")
		.append(flareGlideslopeError).append(", flareGlideslopeErrorSamples: ").append(flareGlideslopeErrorSamples)
		.append("\n, smartSpeedbrakeState: ").append(smartSpeedbrakeState);
		return outputString.toString();
	}
}
