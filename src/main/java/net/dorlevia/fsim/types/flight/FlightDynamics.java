/*
 * Simulates one aircraft as a rigid body stepped at a fixed 1/60 s. Each step sums forces and
 * torques from 57 aerodynamic sections, three landing gears, a drag chute and structural
 * ground-contact points, then integrates angular and linear motion. initFlightModel must run
 * first, because it builds the sections, wheels, contact points, smoke particles and replay ring
 * that every other method indexes. updateControls turns inputs into rate-limited deflections,
 * brakes and nose steering, which the next stepSimulation sees through the rotated section
 * geometry. Each step also records landing statistics, animates smoke and the chute, and stores
 * replay frames that seekReplayFrame interpolates for playback.
 */
package net.dorlevia.fsim.types.flight;

import android.annotation.SuppressLint;
import android.util.Log;

import com.lannonia.gl.Color;
import com.lannonia.gl.PointSprite;
import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.Score;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.simulation.PoseTable;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.quat;
import net.dorlevia.fsim.types.vecmath.vector;

/**
 * Rigid-body flight model: aerodynamic surface forces, landing gear and ground contact forces,
 * integration at a fixed 1/60 s step, wheel smoke, drag chute animation and replay recording and
 * playback.
 */
public final class FlightDynamics {

    /** Ticks per replay step. */
    public static int ticksPerReplayStep = 10;

    /**
     * The scratch objects from here down are reused on every tick so that nothing is allocated per
     * step. A value left in one is only meaningful until the next method that writes it, so none
     * may be kept across calls or used from two threads at once.
     */
    private static quat tmpRotation = new quat();
    private static vector tmpUpAxis = new vector();
    private static VectorPair contactForceScratch = new VectorPair();
    /**
     * Returned by computeGearForces and overwritten on each call, so its first and second fields
     * only ever describe the most recent gear.
     */
    private static VectorPair gearForceOut = new VectorPair();
    /**
     * Follows the same reuse rule as gearForceOut, for the section results of
     * computeSurfaceForces.
     */
    private static VectorPair aeroForceOut = new VectorPair();
    private static vector tmpWheelPoint = new vector();
    private static vector tmpWheelVel = new vector();
    private static vector tmpHorizVel = new vector();
    private static vector tmpRightAxis = new vector();
    private static vector tmpForwardAxis = new vector();
    private static vector tmpNormalAxis = new vector();
    private static vector tmpContactVel = new vector();
    private static vector tmpWindVel = new vector();
    private static vector tmpBodyVel = new vector();
    private static vector tmpWindBody = new vector();
    private static vector tmpDragVec = new vector();
    private static vector tmpLiftAxis = new vector();
    private static vector tmpDragForce = new vector();
    private static vector tmpLiftForce = new vector();
    private static vector tmpPitchMoment = new vector();
    private static vector tmpGearForceA = new vector();
    private static vector tmpGearForceB = new vector();
    private static vector tmpRelWind = new vector();
    private static vector tmpBodyWind = new vector();
    private static vector tmpAirVel = new vector();
    private static vector tmpTotalForce = new vector();
    private static vector tmpTotalTorque = new vector();
    private static vector tmpDragDir = new vector();
    private static vector tmpChuteAttach = new vector();
    private static vector tmpChuteMoment = new vector();
    private static vector tmpWheelRelVel = new vector();
    private static vector tmpAngularAccel = new vector();
    private static quat tmpPitchQuat = new quat();
    private static quat tmpYawQuat = new quat();
    private static quat tmpRollQuat = new quat();
    private static vector tmpHeadTangential = new vector();
    private static vector tmpHeadCentripetal = new vector();
    private static vector tmpHeadAccel = new vector();
    private static vector tmpHeadShift = new vector();
    private static vector tmpLinearAccel = new vector();
    private static vector tmpSmokeAccel = new vector();
    private static vector tmpCurveVec = new vector();
    /**
     * World vertical axis. The smoke code crosses it with a particle's horizontal travel direction
     * to get the sideways axis the particle swirls along.
     */
    public static final vector worldUp = new vector(0.0F, 1.0F, 0.0F);
    // symmetric vortex
    public static final vector vortexCenter = new vector(7.84F, 3.66F, 0.0F);
    /**
     * Alpha curve indexed by particle lifetime in ticks. Index 0 is 0, and initFlightModel fills
     * indexes 1 to 69 with 0.125·cos(i·π/70)+0.125, fading from about 0.25 to about 0. The
     * trailing entries keep Java's default 0. updateSmokeVisual only reads indexes below 70.
     */
    public static float[] smokeFadeCurve = new float[79];
    public static float trimOffset = 0.0F;
    /**
     * Airborne elevator trim, indexed by (int)(speedbrakeActual·100), so each entry covers one
     * hundredth of speedbrake travel. updateControls adds the entry to the pitch command before
     * scaling by 33 degrees. For example speedbrakeActual 0.5 picks index 50, 0.053387, which
     * alone gives about 1.76 degrees of elevon.
     */
    public static final float[] speedbrakeTrim = {0.095925F, 0.095917F, 0.095887F, 0.095831F, 0.095748F, 0.095635F, 0.095493F,
            0.095318F, 0.095112F, 0.094872F, 0.094599F, 0.09429F, 0.093947F, 0.093567F, 0.093152F, 0.0927F, 0.092211F,
            0.091687F, 0.091125F, 0.090524F, 0.089887F, 0.089211F, 0.088499F, 0.087748F, 0.086959F, 0.086132F,
            0.085269F, 0.084366F, 0.083426F, 0.082449F, 0.081434F, 0.08038F, 0.079167F, 0.078166F, 0.077002F, 0.075803F,
            0.074567F, 0.073296F, 0.071988F, 0.070645F, 0.069269F, 0.067855F, 0.066404F, 0.064916F, 0.063388F,
            0.061805F, 0.060197F, 0.058561F, 0.056868F, 0.055164F, 0.053387F, 0.051606F, 0.049754F, 0.047888F,
            0.045969F, 0.044022F, 0.042036F, 0.040005F, 0.037955F, 0.035842F, 0.033723F, 0.031533F, 0.029335F,
            0.027079F, 0.024803F, 0.022484F, 0.020129F, 0.017747F, 0.015316F, 0.012872F, 0.010367F, 0.007854F,
            0.005281F, 0.002695F, 6.3e-05F, -0.002594F, -0.005283F, -0.00801F, -0.010757F, -0.013551F, -0.016356F,
            -0.019216F, -0.022086F, -0.024999F, -0.027932F, -0.030897F, -0.033892F, -0.036909F, -0.039961F, -0.043028F,
            -0.046136F, -0.049256F, -0.052413F, -0.055586F, -0.058788F, -0.062011F, -0.065256F, -0.068527F, -0.071816F,
            -0.07513F, -0.078459F};
    /**
     * On-ground counterpart of speedbrakeTrim with the same indexing. updateControls uses only its
     * difference from a fixed reference index, so it shifts the airborne trim rather than
     * replacing it.
     */
    public static final float[] speedbrakeTrimGround = {0.222127F, 0.222119F, 0.222089F, 0.222033F, 0.221951F, 0.221839F, 0.221698F,
            0.221524F, 0.221319F, 0.22108F, 0.220808F, 0.220501F, 0.220159F, 0.219781F, 0.219369F, 0.21892F, 0.218435F,
            0.217913F, 0.217354F, 0.216756F, 0.216123F, 0.215453F, 0.214744F, 0.213997F, 0.213214F, 0.212393F,
            0.211534F, 0.210636F, 0.209704F, 0.208732F, 0.207723F, 0.206678F, 0.205597F, 0.204476F, 0.203323F,
            0.202131F, 0.200904F, 0.199641F, 0.198343F, 0.197011F, 0.195643F, 0.194242F, 0.192806F, 0.191338F,
            0.189834F, 0.188286F, 0.186717F, 0.185128F, 0.183488F, 0.181846F, 0.180138F, 0.178437F, 0.176673F,
            0.174905F, 0.173094F, 0.171262F, 0.169407F, 0.167516F, 0.165615F, 0.163668F, 0.161724F, 0.159722F,
            0.157721F, 0.15567F, 0.153601F, 0.143939F, 0.149354F, 0.147192F, 0.144984F, 0.142766F, 0.140494F, 0.138216F,
            0.135884F, 0.133541F, 0.131158F, 0.128753F, 0.126319F, 0.123852F, 0.121369F, 0.118844F, 0.116312F, 0.11373F,
            0.11114F, 0.108513F, 0.106485F, 0.103197F, 0.100379F, 0.097787F, 0.09504F, 0.092285F, 0.089493F, 0.086691F,
            0.083858F, 0.081012F, 0.078142F, 0.075254F, 0.072349F, 0.069423F, 0.066484F, 0.063523F, 0.05303F};
    /**
     * The two cockpit eye points are mirrored in x. getCockpitViewPoint picks one depending on
     * whether the overlay is shown.
     */
    private static final vector cockpitViewRight = new vector(1.0F, 2.24F, 10.0F);
    private static final vector cockpitViewLeft = new vector(-1.0F, 2.24F, 10.0F);
    /**
     * Filled by PoseTable.sampleVector with the lift, drag and moment coefficients of the section
     * being evaluated, and overwritten for each section in turn.
     */
    static PoseTable.Coefficients aeroCoeffs = new PoseTable.Coefficients();
    /**
     * Receives the three-component turbulence sample that NoiseGenerator.noise writes for a
     * section's position.
     */
    static float[] windSample = new float[3];
    private static float[] chuteNoise = new float[3];
    private static vector tmpChuteWind = new vector();
    private static vector tmpChuteDir = new vector();
    private static vector tmpPilotDir = new vector(0.0F, 0.0F, 1.0F);
    private static vector tmpChuteUp = new vector(0.0F, 0.0F, 1.0F);
    private static quat tmpYawRot = new quat();
    private static quat tmpPitchRot = new quat();
    private static quat tmpSpinRot = new quat();
    /**
     * One-element out-parameter through which computeSurfaceForces reports a section's angle of
     * attack, in degrees, back to stepSimulation.
     */
    private static float[] aoaScratch = new float[1];
    private static final vector unitX = new vector(1.0F, 0.0F, 0.0F);
    /**
     * Body-axis point where the drag chute attaches. initFlightModel copies it into the chute
     * system's pivot, and stepSimulation applies the chute force at the same coordinates.
     */
    private static final vector chuteAttachPoint = new vector(0.0F, 4.44733F, -10.514477F);

    /**
     * Returns the cockpit eye point for the current view side.
     *
     * @return constant eye-point vector
     */
    private static vector getCockpitViewPoint() {
        // The two eye points differ only in the sign of x, so toggling the overlay swaps the side
        // used for g-force head motion and for eyePosition. The constant vectors are returned as
        // they are, and callers only read them.
        return SimSettings.getInstance().isOverlayShown() ? cockpitViewRight : cockpitViewLeft;
    }

    /**
     * Rotates a body section about its hinge axis and recomputes its derived vectors.
     *
     * @param body the body section to update
     * @param angleRad rotation angle in radians
     * @return the updated body
     */
    private static BodyGeometry updateControlSurface(BodyGeometry body, float angleRad) {
        // The deflection is stored in radians, and every derived vector is rebuilt from its rest
        // value on each call. Repeated calls with the same angle therefore give the same geometry
        // instead of accumulating rotation.
        body.deflection = angleRad;
        tmpRotation.set(0.0F, 0.0F, 0.0F, 0.0F);
        tmpRotation = VecMath.fromAxisAngle(tmpRotation, angleRad, body.hingeAxis);
        // The section's force-application point swings about the hinge point. A deflected elevon
        // therefore moves its pivot, and with it the moment arm that computeSurfaceForces uses for
        // torque.
        body.pivot = VecMath.rotateAround(body.rootPosition, body.hingePoint, tmpRotation, body.pivot);
        body.tangent = VecMath.rotateInverse(body.restTangent, tmpRotation, body.tangent);
        body.normal = VecMath.rotateInverse(body.restNormal, tmpRotation, body.normal);
        // The bitangent is recomputed from the rotated normal and tangent so the three stay
        // mutually consistent. computeSurfaceForces strips flow along it and uses it as the axis
        // of the section's pitching couple.
        body.bitangent = VecMath.cross(body.normal, body.tangent, body.bitangent);
        return body;
    }

    /**
     * Updates a landing gear's steer angle and its rotated lateral axis.
     *
     * @param gear the landing gear to update
     * @param steerAngleRad steer angle in radians
     * @return the updated gear
     */
    private static LandingGear updateGearCompression(LandingGear gear, float steerAngleRad) {
        // Steering rotates the wheel's lateral axis about its local vertical. computeGearForces
        // turns currentX into world axes to split contact velocity into rolling and sideways
        // parts, so the steer angle decides which way friction pushes.
        gear.steerAngle = steerAngleRad;
        tmpRotation.set(0.0F, 0.0F, 0.0F, 0.0F);
        tmpRotation = VecMath.fromAxisAngle(tmpRotation, steerAngleRad, gear.localY);
        gear.currentX = VecMath.rotateInverse(gear.localX, tmpRotation, gear.currentX);
        return gear;
    }

    /**
     * Initialises one structural collision point with a fixed spring rate and a damping of a tenth
     * of that rate.
     *
     * @param sample the collision sample to initialise
     * @param x local X offset in metres
     * @param y local Y offset in metres
     * @param z local Z offset in metres
     * @return the initialised sample
     */
    private static Sample setDamperPoint(Sample sample, float x, float y, float z) {
        // Structural points are very stiff: with a spring rate of 9.81e6, 1 cm of penetration
        // already gives 98,100 of force. The damping is a tenth of that rate.
        sample.position = VecMath.set(sample.position, x, y, z);
        sample.springRate = 9.81E06F;
        sample.dampingRate = sample.springRate * 0.1F;
        return sample;
    }

    /**
     * Initialises one landing gear oleo.
     *
     * @param gear the landing gear to initialise
     * @param x local X position in metres
     * @param y local Y position in metres
     * @param z local Z position in metres
     * @param stroke oleo stroke
     * @param tireRadius tire radius in metres
     * @param maxLoad load at which the tire blows
     * @param dampFraction damping as a fraction of the spring rate
     * @return the initialised gear
     */
    private static LandingGear initGearWheel(
            LandingGear gear,
            float x,
            float y,
            float z,
            float stroke,
            float tireRadius,
            float maxLoad,
            float dampFraction) {
        // Position is the gear's attachment point in body axes. Both the gear torque (position ×
        // force) and the wheel's world point are derived from it.
        gear.position = VecMath.set(gear.position, x, y, z);
        gear.localX = VecMath.set(gear.localX, 1.0F, 0.0F, 0.0F);
        gear.localY = VecMath.set(gear.localY, 0.0F, 1.0F, 0.0F);
        // stiffness holds the stroke, and springFactor is chosen so that a full stroke of
        // compression yields maxLoad·9.81. The mains get 9.81·200000/0.4 = 4,905,000 per metre,
        // and the nose gets 9.81·100000/0.56 ≈ 1,751,786.
        gear.stiffness = stroke;
        gear.springFactor = 9.81F * maxLoad / stroke;
        // dampFactor scales with the spring. The mains use 0.001 of it, about 4,905 per m/s, and
        // the nose wheel uses 0.1 of its spring, about 175,179.
        gear.dampFactor = gear.springFactor * dampFraction;
        // damping is not a suspension term here. computeGearForces uses it as the multiplier of
        // the extended gear's air drag.
        gear.damping = 2.0F;
        gear.blown = false;
        gear.damaged = false;
        gear.radius = tireRadius;
        // weight is a smoothed load in the same units as maxLoad. It starts at zero and is
        // compared with maxLoad to trigger blowouts.
        gear.weight = 0.0F;
        gear.maxLoad = maxLoad;
        gear.brake = 0.0F;
        gear.contact = false;
        // Each wheel starts at a random angle between 0 and 2π, so wheel rotations differ from the
        // first frame on.
        gear.rotation = Def.nextRandomFloat() * 2.0F * 3.1415927F;
        gear.displacement = 0.0F;
        gear.angularSpeed = 0.0F;
        gear.touched = false;
        // Zero steer derives currentX, so computeGearForces has a valid lateral axis from the very
        // first tick.
        updateGearCompression(gear, 0.0F);
        return gear;
    }

    /**
     * Initialises one aerodynamic body section.
     *
     * @param body the body section to initialise
     * @param px root position X
     * @param py root position Y
     * @param pz root position Z
     * @param hingeX hinge point X
     * @param hingeY hinge point Y
     * @param hingeZ hinge point Z
     * @param axisX hinge axis X
     * @param axisY hinge axis Y
     * @param axisZ hinge axis Z
     * @param normalX surface normal X
     * @param normalY surface normal Y
     * @param normalZ surface normal Z
     * @param tangentY surface chord direction Y
     * @param tangentZ surface chord direction Z
     * @param momentArm pitching moment arm
     * @param area reference area
     * @param span first factor of the induced drag term
     * @param aspect second factor of the induced drag term
     * @param coefficients aerodynamic coefficient table
     * @return the initialised body
     */
    private static BodyGeometry initControlSurface(
            BodyGeometry body,
            float px,
            float py,
            float pz,
            float hingeX,
            float hingeY,
            float hingeZ,
            float axisX,
            float axisY,
            float axisZ,
            float normalX,
            float normalY,
            float normalZ,
            float tangentY,
            float tangentZ,
            float momentArm,
            float area,
            float span,
            float aspect,
            float[] coefficients) {
        // Only the y and z parts of the rest tangent can be set; its x part is always 0.
        body.rootPosition = VecMath.set(body.rootPosition, px, py, pz);
        body.restNormal = VecMath.set(body.restNormal, normalX, normalY, normalZ);
        body.restTangent = VecMath.set(body.restTangent, 0.0F, tangentY, tangentZ);
        body.hingePoint = VecMath.set(body.hingePoint, hingeX, hingeY, hingeZ);
        body.hingeAxis = VecMath.set(body.hingeAxis, axisX, axisY, axisZ);
        body.momentArm = momentArm;
        body.area = area;
        // Only the product of span and aspect is kept, and computeSurfaceForces divides CL² by π
        // times it. Wing sections (2·1) therefore get far more induced drag than elevons (6·1000)
        // or rudder halves (0.5·1000).
        body.spanAspect = span * aspect;
        body.coefficients = coefficients;
        // A zero deflection derives pivot, tangent, normal and bitangent. computeSurfaceForces
        // needs these even for sections that updateControls never rotates.
        updateControlSurface(body, 0.0F);
        return body;
    }

    /**
     * Computes spring, damping, friction and drag forces of one landing gear.
     *
     * @param gear the landing gear to analyze
     * @param state current flight state
     * @param relVelocity relative airflow velocity in body axes
     * @param forceOut pre-allocated vector for the force result; cleared first
     * @param torqueOut pre-allocated vector for the torque result; cleared first
     * @return a VectorPair holding force and torque for this gear
     */
    private static VectorPair computeGearForces(
            LandingGear gear,
            FlightState state,
            vector relVelocity,
            vector forceOut,
            vector torqueOut) {
        // Longitudinal friction coefficient. An intact tire gives 0.02 rolling plus up to 0.3 more
        // at full brake, 0.32 in total. A blown tire drags at 0.15, plus 0.1 per unit of brake,
        // plus a noise term sampled along its world position, so its drag varies as it rolls.
        float brakeCoeff = gear.blown
                ? 0.15F + 0.1F * gear.brake
                        + 0.1F * NoiseGenerator.noise(state.worldPosition.x, gear.position.x * 100.0F,
                                state.worldPosition.z, null)
                : 0.02F + 0.3F * gear.brake;
        // Both outputs start at zero, so a gear that is retracted, airborne or damaged contributes
        // nothing but its possible air drag.
        vector force = VecMath.set(forceOut, 0.0F, 0.0F, 0.0F);
        vector torque = VecMath.set(torqueOut, 0.0F, 0.0F, 0.0F);
        // World position of the gear attachment: the body offset rotated to world axes plus the
        // aircraft position. Ground contact is decided by its y against a ground at 0.
        gear.worldPos = VecMath.rotateInverse(gear.position, state.orientation, gear.worldPos);
        gear.worldPos = VecMath.add(gear.worldPos, state.worldPosition, gear.worldPos);
        // The wheel model runs only with the gear exactly fully down and undamaged. A partly
        // extended or damaged gear is just a drag source, and if its point goes below ground it is
        // marked damaged.
        if (state.gearFactor == 1.0 && !gear.damaged) {
            // Spin-down while airborne: the speed is scaled each tick by min(0.98, 10·|ω|). At 50
            // rad/s the wheel keeps 98 % per tick, while at 0.05 rad/s it is halved, so a free
            // wheel stops instead of creeping. In contact, the rolling rate below replaces this
            // value.
            gear.angularSpeed = Math.min(0.98F, Math.abs(gear.angularSpeed) * 10.0F) * gear.angularSpeed;
            // Builds a horizontal ground frame from the steered wheel axis. Forward is the wheel's
            // lateral axis crossed with world up, and sideways is up crossed with forward, so both
            // lie flat even when the aircraft banks.
            tmpRightAxis = VecMath.rotateInverse(gear.currentX, state.orientation, tmpRightAxis);
            tmpUpAxis = VecMath.set(tmpUpAxis, 0.0F, 1.0F, 0.0F);
            tmpForwardAxis = VecMath.cross(tmpRightAxis, tmpUpAxis, tmpForwardAxis);
            tmpNormalAxis = VecMath.cross(tmpUpAxis, tmpForwardAxis, tmpNormalAxis);
            // Velocity of the contact point in world axes: ω × r in body axes, rotated to world,
            // plus the aircraft velocity. This one velocity drives rolling speed, friction
            // direction and spring damping.
            tmpContactVel = VecMath.cross(state.angularVelocity, gear.position, tmpContactVel);
            tmpContactVel = VecMath.rotateInverse(tmpContactVel, state.orientation, tmpContactVel);
            tmpContactVel = VecMath.add(tmpContactVel, state.worldVelocity, tmpContactVel);
            gear.velocity.set(tmpContactVel);
            float vFwd = VecMath.dot(tmpForwardAxis, tmpContactVel);
            float vLat = VecMath.dot(tmpNormalAxis, tmpContactVel);
            float vVert = tmpContactVel.y;
            if (gear.contact) {
                // contact still holds last tick's result here. While in contact, the wheel rolls
                // without slip at forward speed over radius; 80 m/s on the 0.555 m mains gives
                // about 144 rad/s.
                gear.angularSpeed = vFwd / gear.radius;
            }
            // Rotation advances by one 1/60 s step and is never wrapped. It is read by the
            // blown-tire wobble and stored in replay frames.
            gear.rotation += gear.angularSpeed * 0.016666668F;
            if (gear.blown) {
                // A blown tire lifts the wheel point by between 0.05 and 0.15 m. Because the sine
                // takes half the rotation angle, the lift cycles once every two wheel turns, so
                // the load pulses as the wheel rolls.
                gear.worldPos.y = (float) (gear.worldPos.y
                        + (Math.sin(gear.rotation * 0.5F) * 0.05000000074505806 + 0.10000000149011612));
            }
            // Rumble grows with the square of forward speed and saturates at 100 m/s. At 50 m/s,
            // tSlip is 0.5 and the rumble depth is 0.02·0.25 = 0.005.
            float tSlip = Math.max(0.0F, Math.min(1.0F, Math.abs(0.01F * vFwd)));
            float rumbleAmount = 0.02F * (tSlip * tSlip);
            float turbNoise = NoiseGenerator.noise(gear.worldPos.x, 0.0F, gear.worldPos.z, null);
            // The nose wheel's rumble is captured before the off-runway terms are added, so
            // noseWheelRumble depends on speed alone.
            if (gear == state.wheels[2]) {
                state.noseWheelRumble = rumbleAmount;
            }
            boolean isKsc = Settings2.getInstance().area == Def.Area.KSC;
            // rougher ground off the runway
            if (Math.abs(gear.worldPos.x) > 45.0F || Math.abs(gear.worldPos.z) > 2290.0F) {
                // Beyond 45 from the centreline or 2290 along it, rumble gains 0.05 at KSC and 0.1
                // elsewhere. KSC adds a further 0.15 beyond 60 or 2590.
                rumbleAmount += isKsc ? 0.05 : 0.1;
            }
            if (isKsc && (Math.abs(gear.worldPos.x) > 60.0F || Math.abs(gear.worldPos.z) > 2590.0F)) {
                rumbleAmount += 0.15;
            }
            // The rumble is subtracted from the wheel height. The spring below reads this as extra
            // compression that varies with the noise sample at the wheel's ground position.
            gear.worldPos.y -= rumbleAmount * (turbNoise + 1.0F) * 0.75F;
            // Contact is decided from this tick's displaced height, while the rolling speed above
            // used the previous tick's value.
            gear.contact = gear.worldPos.y < 0.0F;
            if (gear.contact) {
                gear.touched = true;
                // The first contact of any wheel latches wow and snapshots the touchdown: time,
                // main-gear midpoint, its centreline offset and EAS. The sink rate is clamped at
                // zero, so a rising wheel records 0.
                if (!state.wow) {
                    state.wow = true;
                    state.landingAnalysis.touchdownTime = state.replayTime;
                    state.landingAnalysis.touchdownPointX =
                            0.5F * (state.wheels[0].worldPos.x + state.wheels[1].worldPos.x);
                    state.landingAnalysis.maxDistToCenterline =
                            Math.abs(state.landingAnalysis.touchdownPointX);
                    state.landingAnalysis.touchdownPointZ =
                            0.5F * (state.wheels[0].worldPos.z + state.wheels[1].worldPos.z);
                    state.landingAnalysis.touchdownAirspeed = state.easKts;
                    state.landingAnalysis.touchdownVerticalSpeed = Math.max(0.0F, -vVert);
                }
                // displacement is the wheel height, which is negative while compressed. It is
                // stored for the replay and for the oleo.
                gear.displacement = gear.worldPos.y;
                // Spring-damper normal force: penetration times springFactor, minus vertical speed
                // times dampFactor. For a main wheel 2 cm down and sinking at 1 m/s, this gives
                // 98,100 + 4,905 = 103,005.
                float normalForce = -gear.worldPos.y * gear.springFactor - tmpContactVel.y * gear.dampFactor;
                // The clamp lets the ground push but never pull. A wheel moving up faster than its
                // spring extends loses contact force instead of sticking.
                if (normalForce < 0.0F) {
                    normalForce = 0.0F;
                }
                // weight is a 10 % exponential average of the load in mass units (force/9.81), so
                // a single-tick spike does not blow the tire. The mains blow once the average
                // exceeds 200000.
                gear.weight = 0.9F * gear.weight + 0.1F * normalForce / 9.81F;
                if (gear.weight > gear.maxLoad && !gear.blown) {
                    state.tireBlown = true;
                    gear.blown = true;
                }
                // Horizontal groundspeed converted from m/s to knots. It feeds the
                // maximum-groundspeed record and a second blowout rule above 255 knots.
                float vGroundKnots = (float) (Math.sqrt(state.worldVelocity.x * state.worldVelocity.x
                        + state.worldVelocity.z * state.worldVelocity.z) * 1.9438444375991821);
                state.landingAnalysis.maxGroundspeed =
                        Math.max(state.landingAnalysis.maxGroundspeed, vGroundKnots);
                if (vGroundKnots > 255.0F && !gear.blown) {
                    state.tireBlown = true;
                    gear.blown = true;
                }
                float absLat = Math.abs(vLat);
                // The side-friction coefficient grows with sideways slip speed and saturates: 0.8
                // per m/s up to 0.5 m/s, then a flat 0.4. For example, 0.25 m/s of sideways slip
                // gives 0.2.
                float tLat = absLat < 0.0F ? 0.0F : absLat < 0.5F ? (absLat - 0.0F) * 0.8F : 0.4F;
                // Both friction components oppose their slip direction through signum. signum is 0
                // at exactly zero speed, so a wheel with no slip in a direction gets no friction
                // in it.
                float fLong = brakeCoeff * normalForce * -Math.signum(vFwd);
                float fLat = tLat * normalForce * -Math.signum(vLat);
                // Friction is assembled in world axes along the flat ground frame, and the
                // vertical component is then overwritten with the normal force. The result is
                // rotated into body axes to match every other force contribution.
                vector tmp = VecMath.addScaled(force, tmpForwardAxis, fLong, force);
                tmp = VecMath.addScaled(tmp, tmpNormalAxis, fLat, tmp);
                tmp.y = normalForce;
                force = VecMath.rotate(tmp, state.orientation, tmp);
            } else {
                // Airborne wheels carry no load and show no oleo compression.
                gear.weight = 0.0F;
                gear.displacement = 0.0F;
                // A main wheel that has touched and then rises more than 0.15 counts as a bounced
                // landing; the nose wheel is excluded.
                if (gear != state.wheels[2] && gear.touched && gear.worldPos.y > 0.15F) {
                    state.landingAnalysis.bouncedLanding = true;
                }
            }
        } else if (gear.worldPos.y < 0.0F) {
            gear.damaged = true;
        }
        // gearFactor only switches the gear drag on or off. Any partial extension gets the full
        // 0.55·damping·ρ·v²/2, which with damping 2 is 0.55·ρ·v².
        if (state.gearFactor > 0.0F) {
            float dragForce = VecMath.lengthSquared(relVelocity) * 0.55F * gear.damping * state.airDensity * 0.5F;
            // The drag points against relVelocity, the aircraft's motion through the air in body
            // axes. It is applied at the gear position, so the torque below includes it.
            tmpWindVel = VecMath.normalize(relVelocity, tmpWindVel);
            force = VecMath.addScaled(force, tmpWindVel, -dragForce, force);
        }
        // The torque uses the gear's body-axis position, so it covers friction, normal force and
        // gear drag together.
        torque = VecMath.cross(gear.position, force, torque);
        gearForceOut.first = force;
        gearForceOut.second = torque;
        return gearForceOut;
    }

    /**
     * Computes aerodynamic force and torque of one body section.
     *
     * @param state current flight state
     * @param body the body section to analyze
     * @param relVelocity relative airflow velocity at the section
     * @param airDensity ambient air density in kg/m³
     * @param forceOut pre-allocated vector for the force result
     * @param torqueOut pre-allocated vector for the torque result
     * @param aoaOut single-element output array; receives the angle of attack in degrees
     * @return a VectorPair holding force and torque for this body
     */
    @SuppressLint("FloatMath")
    private static VectorPair computeSurfaceForces(
            FlightState state,
            BodyGeometry body,
            vector relVelocity,
            float airDensity,
            vector forceOut,
            vector torqueOut,
            float[] aoaOut) {
        // The section's world position, scaled by 0.02, becomes the noise lookup point, giving one
        // noise unit per 50. Nearby sections therefore sample correlated turbulence.
        tmpBodyVel = VecMath.rotateInverse(body.pivot, state.orientation, tmpBodyVel);
        tmpBodyVel = VecMath.add(tmpBodyVel, state.worldPosition, tmpBodyVel);
        tmpBodyVel = VecMath.scale(tmpBodyVel, 0.02F, tmpBodyVel);
        // localized turbulence, tapered with altitude
        float baseTurbulence = (float) (Def.powFloat(Settings2.getInstance().turbulence, 0.6499999761581421) * 0.6F
                * Math.max(0.25, Math.min(1.0, 1.0 - (state.altFt - 15000.0F) / 15000.0F * 0.75)));
        // baseTurbulence is turbulence^0.65·0.6 times an altitude factor that is 1 up to 15000 ft
        // and falls linearly to its 0.25 floor at 30000 ft. localTurbulence raises it to the power
        // 2.5 and scales it from 0.25 at the ground to 1 from 225 ft up. With turbulence 1 at the
        // ground: 0.6, then 0.6^2.5 ≈ 0.279, times 0.25 ≈ 0.07.
        float localTurbulence = (float) ((float) Math.pow(baseTurbulence, 2.5)
                * Math.min(1.0, 0.25 + state.altFt / 300.0F));
        // z is scaled by 0.02 a second time, so the sample varies fifty times more slowly along z.
        // The call writes the three-component gust into windSample, used next, and returns the
        // scalar that modulates dynamic pressure.
        float windNoise = 2.0F * NoiseGenerator.noise(tmpBodyVel.x, tmpBodyVel.y, tmpBodyVel.z * 0.02F, windSample);
        tmpWindBody.set(windSample[0], windSample[1], windSample[2]);
        tmpWindBody = VecMath.rotateInverse(tmpWindBody, state.orientation, tmpWindBody);
        // The gust, turned into body axes, is added to the section airflow at three times
        // localTurbulence. flow, tmpDragVec and planeFlow all end up as the same object.
        vector flow = tmpDragVec = VecMath.addScaled(relVelocity, tmpWindBody, localTurbulence * 3.0F, tmpDragVec);
        // Removing the spanwise component along the bitangent leaves only the flow in the
        // section's chord-normal plane, so flow along a section's span produces no force there.
        vector planeFlow = VecMath.addScaled(tmpDragVec, body.bitangent,
                -VecMath.dot(tmpDragVec, body.bitangent), flow);
        float effectiveSpeedSq = VecMath.lengthSquared(planeFlow);
        float effectiveForwardSpeed = VecMath.dot(body.tangent, planeFlow);
        // Angle of attack in degrees from the flow's normal and chord components. Both are negated
        // because the incoming flow runs backwards along the chord; flow straight along -tangent
        // gives atan2(0, V) = 0 degrees.
        aoaOut[0] = -(float) Math.atan2(-VecMath.dot(body.normal, planeFlow), -effectiveForwardSpeed) * 57.29578F;
        // The section's coefficient table is sampled at that angle. All wing, body, fin and
        // fuselage sections share wingCoefficients.
        PoseTable.sampleVector(aoaOut[0], body.coefficients, aeroCoeffs);
        float liftCoeff = aeroCoeffs.lift;
        float parasiticDragCoeff = aeroCoeffs.drag;
        float momentCoeff = aeroCoeffs.moment;
        // Dynamic pressure 0.5·ρ·V² of the in-plane flow, scaled by 1 -
        // 0.2·windNoise·localTurbulence as a density flicker. With no turbulence it is plain
        // 0.5·ρ·V².
        float qInflow = 0.5F * ((1.0F - windNoise * 0.2F * localTurbulence) * airDensity) * effectiveSpeedSq;
        VecMath.set(tmpLiftAxis, 0.0F, 1.0F, 0.0F);
        tmpLiftAxis = VecMath.rotate(tmpLiftAxis, state.orientation, tmpLiftAxis);
        // Height is the section's world height divided by how closely its normal lines up with
        // world up, taken as an absolute value. A section whose normal lies nearly horizontal gets
        // a large height and so little or no ground effect.
        float heightAboveGround =
                Math.abs((state.worldPosition.y + body.pivot.y) / VecMath.dot(tmpLiftAxis, body.normal));
        // ground effect
        float groundEffect;
        if (heightAboveGround > 30.0F) {
            groundEffect = 1.0F;
        } else {
            // Within 30 the factor rises from 1 at 30 to 1.05^1.5 ≈ 1.076 at the ground; at 15 it
            // is 1.025^1.5 ≈ 1.038. It multiplies lift and divides induced drag.
            groundEffect = (float) Math.pow(Math.max(1.0F, 1.05F - heightAboveGround * 0.05F / 30.0F), 1.5);
        }
        // Induced drag is CL²/(π·AR), halved. body.spanAspect holds the product of the two induced-drag
        // factors given at initialisation.
        float inducedDragCoeff = liftCoeff * liftCoeff / (3.1415927F * body.spanAspect) * 0.5F;
        VecMath.set(tmpDragForce, 0.0F, 0.0F, 0.0F);
        VecMath.set(tmpLiftForce, 0.0F, 0.0F, 0.0F);
        // Drag acts along the unit in-plane flow direction, which is also the start of the lift
        // construction below.
        tmpDragForce = VecMath.scale(planeFlow, 1.0F / (float) Math.sqrt(effectiveSpeedSq), tmpDragForce);
        tmpLiftForce = VecMath.copy(tmpLiftForce, tmpDragForce);
        // Lift is (d × n) × d, which is perpendicular to the flow and lies in the plane of the
        // flow and the section normal. It therefore turns with the angle of attack instead of
        // staying along the normal.
        tmpLiftForce = VecMath.cross(tmpLiftForce, body.normal, tmpLiftForce);
        tmpLiftForce = VecMath.cross(tmpLiftForce, tmpDragForce, tmpLiftForce);
        // The drag coefficient is the induced part, reduced by ground effect, plus the table's
        // parasitic drag, all times area and dynamic pressure.
        tmpDragForce = VecMath.scale(tmpDragForce,
                (inducedDragCoeff / groundEffect + parasiticDragCoeff) * (body.area * qInflow), tmpDragForce);
        tmpLiftForce = VecMath.scale(tmpLiftForce, body.area * qInflow * (liftCoeff * groundEffect), tmpLiftForce);
        vector totalForce = VecMath.add(tmpDragForce, tmpLiftForce, forceOut);
        VecMath.set(tmpPitchMoment, 0.0F, 0.0F, 0.0F);
        // The table's moment coefficient times q·area·momentArm forms a pure couple about the
        // bitangent, which is subtracted from the r × F torque.
        tmpPitchMoment = VecMath.scale(body.bitangent, qInflow * body.area * body.momentArm * momentCoeff,
                tmpPitchMoment);
        // Torque about the centre of mass from the force applied at the section pivot, which for
        // elevons and rudders moves with deflection.
        vector totalTorque = VecMath.cross(body.pivot, totalForce, torqueOut);
        totalTorque = VecMath.addScaled(totalTorque, tmpPitchMoment, -1.0F, totalTorque);
        aeroForceOut.first = totalForce;
        aeroForceOut.second = totalTorque;
        return aeroForceOut;
    }

    /**
     * Sets sea-level pressure and temperature from the settings and derives the air density at the
     * aircraft's height, using a 0.0065 K/m lapse rate and the barometric power law. The height
     * includes a field elevation of 0 at KSC and 702 elsewhere. stepSimulation calls this at the
     * start of a tick and again before computing EAS.
     */
    public static FlightState updateAtmosphere(FlightState flightState) {
        Settings2 settings = Settings2.getInstance();
        // Millibars to pascals: 1013.25 mbar becomes 101325 Pa.
        flightState.seaLevelPressure = settings.pressureMilliBar * 100.0F;
        // Fahrenheit to kelvin: 59 °F gives 288.15 K.
        flightState.seaLevelTemperature = (settings.tempFarenheit + 459.67F) / 1.8F;
        float fieldElevation = settings.area == Def.Area.KSC ? 0.0F : 702.0F; // m
        // The temperature is clamped at 0 K so that the pressure power below never gets a negative
        // base.
        float localTemperature = Math.max(0.0F,
                flightState.seaLevelTemperature - (fieldElevation + flightState.worldPosition.y) * 0.0065F);
        if (localTemperature == 0.0F) {
            flightState.airDensity = 0.0F;
        } else {
            // Pressure falls as (T/T0)^5.2558, and density follows the ideal gas law using the
            // molar mass of air and the gas constant. At sea level, 59 °F and 1013.25 mbar this
            // gives 101325·0.0289644/8.31447/288.15 ≈ 1.225 kg/m³.
            float pressure = Math.max(0.0F, flightState.seaLevelPressure
                    * (float) Math.pow(localTemperature / flightState.seaLevelTemperature, 5.255781173706055));
            // The sea-level density is a fixed reference rather than being taken from the
            // settings; the EAS formula in stepSimulation divides by the same 1.225.
            flightState.seaLevelAirDensity = 1.225F; // kg/m^3
            flightState.airDensity = pressure * 0.0289644F / 8.31447F / localTemperature;
        }
        return flightState;
    }

    /**
     * Returns the state's own eyeOffset and, with g-force effects on, adds a rumble-driven
     * vertical jolt to it in place. Because the add writes into the stored field, every call
     * shifts eyeOffset again until the next step's lerp pulls it back.
     */
    public static vector getHeadPosition(FlightState flightState) {
        vector v = flightState.eyeOffset;
        if (Settings2.getInstance().gForces) {
            // The jolt is 10 times noseWheelRumble times a noise sample at twice the world x and
            // z, so it is zero whenever noseWheelRumble is zero.
            v.y += flightState.noseWheelRumble * 10.0F * NoiseGenerator.noise(flightState.worldPosition.x * 2.0F, 0.0F,
                    flightState.worldPosition.z * 2.0F, null);
        }
        return v;
    }

    /**
     * Applies the same jolt as getHeadPosition at a hundredth of the size (0.1 instead of 10),
     * written in place into eyePosition.
     */
    public static vector getHeadDisplacement(FlightState flightState) {
        vector v = flightState.eyePosition;
        if (Settings2.getInstance().gForces) {
            v.y += flightState.noseWheelRumble * 0.1F * NoiseGenerator.noise(flightState.worldPosition.x * 2.0F, 0.0F,
                    flightState.worldPosition.z * 2.0F, null);
        }
        return v;
    }

    // Entry point for the simulation step
    public static FlightState stepSimulation(FlightState flightState, vector ambientWind, vector gustState) {
        // Advances the flight by one 1/60 s tick in this order: atmosphere, achievement flags,
        // then forces from body, chute, sections, gears and contact points, then integration, head
        // motion, landing statistics, smoke, replay recording and chute animation. ambientWind is
        // added to the aircraft velocity to form the airflow, and gustState moves the chute. All
        // forces and torques are summed in body axes.
        VecMath.set(tmpGearForceA, 0.0F, 0.0F, 0.0F);
        VecMath.set(tmpGearForceB, 0.0F, 0.0F, 0.0F);
        flightState = updateAtmosphere(flightState);
        Settings2 settings = Settings2.getInstance();
        // dareDevil and bravery start true in initFlightModel and can only be cleared here, so one
        // tick outside the required weather clears them until the next init. Both need wind and
        // gust above 10 knots and turbulence above 0.5; dareDevil also needs at least 30 knots of
        // wind, 15 of gust and turbulence of 1.
        if (settings.getMaxWindKts() > 10.0F && settings.gustKts > 10.0F && settings.turbulence > 0.5F) {
            if (settings.getMaxWindKts() < 30.0F || settings.gustKts < 15.0F || settings.turbulence < 1.0F) {
                flightState.landingAnalysis.dareDevil = false;
            }
            // Angle between the runway heading and the wind direction in degrees, wrapped into
            // 0..360 and then folded to 0..180. A heading of 150 with a wind direction of 60
            // degrees gives 90, a pure crosswind.
            float windAngle = SimSettings.getInstance().getSelectedRunway().headingDeg
                    - settings.windDirectionRad * 57.29578F;
            while (windAngle < 0.0F) {
                windAngle += 360.0F;
            }
            float windAngle2 = windAngle % 360.0F;
            float crosswindAngleDeg = Math.abs(windAngle2 > 180.0F ? windAngle2 - 360.0F : windAngle2);
            // bravery survives only with a crosswind angle above 45 and up to 135 degrees, and
            // more than 15 knots of wind.
            if (crosswindAngleDeg <= 45.0F || !(crosswindAngleDeg <= 135.0F) || settings.getMaxWindKts() <= 15.0F) {
                flightState.landingAnalysis.bravery = false;
            }
        } else {
            flightState.landingAnalysis.bravery = false;
            flightState.landingAnalysis.dareDevil = false;
        }
        // stuckSpeedbrakeApproach needs landingFlagH set, with flagI of at least 0.79, on every
        // tick. updateControls holds the rudder halves at flagI·45 degrees while that flag is set.
        if (!settings.landingFlagH || settings.flagI < 0.79) {
            flightState.landingAnalysis.stuckSpeedbrakeApproach = false;
        }
        // noGuidanceApproach needs, on every tick, a full approach with landingFlagF or
        // landingFlagE set and the glideslope hidden.
        if (!settings.isFullApproach()
                || !settings.landingFlagF && !settings.landingFlagE
                || settings.isGlideslopeShown()) {
            flightState.landingAnalysis.noGuidanceApproach = false;
        }
        if (settings.clouds == Def.Clouds.OVERCAST) {
            // Inside an overcast band from 100 below cloudBaseFeet to 100 above ceilingFeet, air
            // density gains a flat 15 % plus a quarter of a noise sample. The noise part is
            // tapered to zero over the outer 50 at each edge; at ceilingFeet + 75 the taper is
            // 0.5.
            float y = flightState.worldPosition.y;
            if (y < settings.ceilingFeet + 100.0F && y > settings.cloudBaseFeet - 100.0F) {
                float cloudTaper = 1.0F;
                float cloudDensity = 0.25F * NoiseGenerator.noise(flightState.worldPosition.x * 0.02F,
                        flightState.worldPosition.y * 0.02F, flightState.worldPosition.z * 0.02F, null);
                if (y > settings.ceilingFeet) {
                    cloudTaper = Math.min(1.0F, Math.max(0.0F, 1.0F - (y - settings.ceilingFeet - 50.0F) * 0.02F));
                } else if (y < settings.cloudBaseFeet) {
                    cloudTaper = Math.min(1.0F, Math.max(0.0F, (y - settings.cloudBaseFeet + 100.0F) * 0.02F));
                }
                // The raised density feeds only this tick's forces. updateAtmosphere later in the
                // tick recomputes density without it, so EAS is unaffected.
                flightState.airDensity = (float) ((cloudTaper * cloudDensity + 1.15) * flightState.airDensity);
            }
        }
        if (flightState.gearDeployed) {
            // Gear extension ramps by 1/150 per tick and reaches 1.0 after 150 ticks, 2.5 s.
            // computeGearForces only runs its wheel model once the factor is exactly 1.
            flightState.gearFactor += 0.006666667F;
            if (flightState.gearFactor >= 1.0F) {
                flightState.gearFactor = 1.0F;
            }
        }
        float chuteTotalDragFactor = 0.0F;
        // Chute drag is ramped by time since deployment: nothing for 1 s, a linear rise to 1.66
        // (40 % of 4.15) at 2 s, a hold until 5.5 s, then a rise to 4.15 at 6.5 s. At 1.5 s the
        // factor is 0.5·0.4·4.15 = 0.83.
        if (flightState.chuteSystem.chute.state == chuteData.CHUTE_STATE.CHUTE_DEPLOYED) {
            float chuteDragState = flightState.replayTime - flightState.chuteSystem.deployTime;
            if (chuteDragState < 1.0F) {
                chuteTotalDragFactor = 0.0F;
            } else if (chuteDragState <= 2.0F) {
                chuteTotalDragFactor = (chuteDragState - 1.0F) * 0.4F * 4.15F;
            } else if (chuteDragState <= 5.5F) {
                chuteTotalDragFactor = 1.6600001F;
            } else if (chuteDragState <= 6.5F) {
                chuteTotalDragFactor = ((chuteDragState - 5.5F) * 0.6F + 0.4F) * 4.15F;
            } else {
                chuteTotalDragFactor = 4.15F;
            }
        }
        // Airflow in body axes is the aircraft velocity plus the ambient wind, both rotated into
        // the body frame. tmpRelWind is reused for the sections, the gear drag and EAS.
        tmpBodyWind = VecMath.rotate(flightState.worldVelocity, flightState.orientation, tmpBodyWind);
        tmpAirVel = VecMath.rotate(ambientWind, flightState.orientation, tmpAirVel);
        tmpRelWind = VecMath.add(tmpBodyWind, tmpAirVel, tmpRelWind);
        VecMath.set(tmpTotalForce, 0.0F, 0.0F, 0.0F);
        VecMath.set(tmpTotalTorque, 0.0F, 0.0F, 0.0F);
        float dragBase = VecMath.lengthSquared(tmpRelWind);
        // Body drag is 0.33·33·0.5 = 5.445 times ρ·v², applied opposite the unit airflow
        // direction.
        float bodyDrag = 0.33F * dragBase * 33.0F * flightState.airDensity * 0.5F;
        tmpDragDir = VecMath.normalize(tmpRelWind, tmpDragDir);
        tmpTotalForce = VecMath.addScaled(tmpTotalForce, tmpDragDir, -bodyDrag, tmpTotalForce);
        // The chute factor acts as a radius: the force is π·factor²·ρ·v²/2. Fully open at 4.15 the
        // area term is about 54.1, and at the 1.66 hold about 8.66. tmpDragDir is scaled in place
        // here, which is why the body drag above must use it first.
        if (chuteTotalDragFactor > 0.0) {
            VecMath.set(tmpChuteAttach, 0.0F, 4.44733F, -10.514477F);
            float chuteDragForce = chuteTotalDragFactor * (3.1415927F * chuteTotalDragFactor) * (dragBase * 1.0F)
                    * flightState.airDensity * 0.5F;
            VecMath.scale(tmpDragDir, -chuteDragForce, tmpDragDir);
            // The chute force acts at its attachment point high and behind the centre of mass, so
            // it also adds a moment to the torque sum.
            VecMath.add(tmpTotalForce, tmpDragDir, tmpTotalForce);
            tmpChuteMoment = VecMath.cross(tmpChuteAttach, tmpDragDir, tmpChuteMoment);
            tmpTotalTorque = VecMath.add(tmpTotalTorque, tmpChuteMoment, tmpTotalTorque);
        }
        // Each section sees the body airflow plus the rotational velocity ω × r at its pivot. The
        // sum is negated so the vector points the way the air moves past the section.
        for (int i2 = 0; i2 < flightState.bladeCount; i2++) {
            tmpGearForceA = VecMath.set(tmpGearForceA, 0.0F, 0.0F, 0.0F);
            tmpGearForceB = VecMath.set(tmpGearForceB, 0.0F, 0.0F, 0.0F);
            BodyGeometry body = flightState.blades[i2];
            tmpWheelRelVel = VecMath.cross(flightState.angularVelocity, body.pivot, tmpWheelRelVel);
            tmpWheelRelVel = VecMath.add(tmpWheelRelVel, tmpRelWind, tmpWheelRelVel);
            tmpWheelRelVel = VecMath.scale(tmpWheelRelVel, -1.0F, tmpWheelRelVel);
            computeSurfaceForces(flightState, body, tmpWheelRelVel, flightState.airDensity, tmpGearForceA,
                    tmpGearForceB, aoaScratch);
            // Sections 25 and 45 are the outermost left and right wing sections built in
            // initFlightModel. Their angle of attack plus 2.75 degrees is published as wingtipAoa
            // and recorded in replay frames.
            if (i2 == 25) {
                flightState.wingtipAoa[0] = aoaScratch[0] + 2.75F;
            } else if (i2 == 45) {
                flightState.wingtipAoa[1] = aoaScratch[0] + 2.75F;
            }
            tmpTotalForce = VecMath.add(tmpTotalForce, tmpGearForceA, tmpTotalForce);
            tmpTotalTorque = VecMath.add(tmpTotalTorque, tmpGearForceB, tmpTotalTorque);
        }
        // noseWheelRumble is cleared before the gear pass so that only this tick's nose-wheel rumble
        // survives. It is cleared again unless both the main gear and the nose wheel are on the
        // ground.
        flightState.noseWheelRumble = 0.0F;
        // Every gear gets tmpRelWind for its drag, and its contact forces come back through
        // tmpGearForceA and tmpGearForceB.
        for (int i3 = 0; i3 < flightState.wheelCount; i3++) {
            tmpGearForceA = VecMath.set(tmpGearForceA, 0.0F, 0.0F, 0.0F);
            tmpGearForceB = VecMath.set(tmpGearForceB, 0.0F, 0.0F, 0.0F);
            computeGearForces(flightState.wheels[i3], flightState, tmpRelWind, tmpGearForceA, tmpGearForceB);
            tmpTotalForce = VecMath.add(tmpTotalForce, tmpGearForceA, tmpTotalForce);
            tmpTotalTorque = VecMath.add(tmpTotalTorque, tmpGearForceB, tmpTotalTorque);
        }
        if (!flightState.groundContact || !flightState.wheels[2].contact) {
            flightState.noseWheelRumble = 0.0F;
        }
        // extraFlag is reset each tick and is set only while a structural point is below ground.
        flightState.extraFlag = false;
        // Structural contact is only tested within 30 of the ground, which skips the 47-point loop
        // at altitude.
        if (flightState.worldPosition.y < 30.0F) {
            for (int i4 = 0; i4 < flightState.collisionPointCount; i4++) {
                tmpGearForceA = VecMath.set(tmpGearForceA, 0.0F, 0.0F, 0.0F);
                tmpGearForceB = VecMath.set(tmpGearForceB, 0.0F, 0.0F, 0.0F);
                Sample sample = flightState.collisionPoints[i4];
                vector localNormalForceScratch = VecMath.set(tmpGearForceA, 0.0F, 0.0F, 0.0F);
                vector localTorqueScratch = VecMath.set(tmpGearForceB, 0.0F, 0.0F, 0.0F);
                // World position of the structural point: the body offset rotated to world axes
                // plus the aircraft position. Only its height decides contact.
                tmpWheelPoint = VecMath.rotateInverse(sample.position, flightState.orientation, tmpWheelPoint);
                tmpWheelPoint = VecMath.add(tmpWheelPoint, flightState.worldPosition, tmpWheelPoint);
                tmpWheelVel = VecMath.cross(flightState.angularVelocity, sample.position, tmpWheelVel);
                tmpWheelVel = VecMath.rotateInverse(tmpWheelVel, flightState.orientation, tmpWheelVel);
                tmpWheelVel = VecMath.add(tmpWheelVel, flightState.worldVelocity, tmpWheelVel);
                tmpWheelVel = VecMath.copy(tmpHorizVel, tmpWheelVel);
                tmpHorizVel.y = 0.0F;
                tmpHorizVel = VecMath.normalize(tmpHorizVel, tmpHorizVel);
                // Any structural point below ground is a crash: crash, structureDamaged, frozen
                // and extraFlag are all set. A sink rate beyond 20 m/s also sets hardCrash.
                if (tmpWheelPoint.y < 0.0F) {
                    flightState.structureDamaged = true;
                    flightState.crash = true;
                    // a crash ends the flight where it happened: the frame loop steps it no more
                    flightState.frozen = true;
                    flightState.extraFlag = true;
                    if (flightState.worldVelocity.y < -20.0F) {
                        flightState.hardCrash = true;
                    }
                    // This is the wheels' spring-damper form with the collision point's 9.81e6
                    // rate; 5 cm of penetration gives 490,500 before damping. The clamp means the
                    // ground only pushes.
                    float normalForce = -tmpWheelPoint.y * sample.springRate
                            - flightState.worldVelocity.y * sample.dampingRate;
                    if (normalForce < 0.0F) {
                        normalForce = 0.0F;
                    }
                    localNormalForceScratch.y = normalForce;
                    localTorqueScratch = VecMath.cross(sample.position, localNormalForceScratch, localTorqueScratch);
                }
                contactForceScratch.first = localNormalForceScratch;
                contactForceScratch.second = localTorqueScratch;
                tmpTotalForce = VecMath.add(tmpTotalForce, tmpGearForceA, tmpTotalForce);
                tmpTotalTorque = VecMath.add(tmpTotalTorque, tmpGearForceB, tmpTotalTorque);
            }
        }
        // rotational integration
        tmpAngularAccel = VecMath.multiply(tmpTotalTorque, flightState.inertiaInverse, tmpAngularAccel);
        // Angular acceleration is the torque times the per-axis inverse inertia. ω, held in body
        // axes, gains it times 1/60 s.
        flightState.angularVelocity = VecMath.addScaled(flightState.angularVelocity, tmpAngularAccel, 0.016666668F,
                flightState.angularVelocity);
        // The tick's rotation is built from three half-angle quaternions, one per body axis, and
        // composed as roll·(yaw·pitch). At 0.6 rad/s about x the half-angle is 0.6·(1/60)·0.5 =
        // 0.005 rad.
        float sinX = (float) Math.sin(flightState.angularVelocity.x * 0.016666668F * 0.5F);
        float sinY = (float) Math.sin(flightState.angularVelocity.y * 0.016666668F * 0.5F);
        float sinZ = (float) Math.sin(flightState.angularVelocity.z * 0.016666668F * 0.5F);
        float cosX = (float) Math.cos(flightState.angularVelocity.x * 0.016666668F * 0.5F);
        float cosY = (float) Math.cos(flightState.angularVelocity.y * 0.016666668F * 0.5F);
        float cosZ = (float) Math.cos(flightState.angularVelocity.z * 0.016666668F * 0.5F);
        VecMath.set(tmpPitchQuat, cosX, sinX, 0.0F, 0.0F);
        VecMath.set(tmpYawQuat, cosY, 0.0F, sinY, 0.0F);
        VecMath.set(tmpRollQuat, cosZ, 0.0F, 0.0F, sinZ);
        tmpYawQuat = VecMath.multiply(tmpYawQuat, tmpPitchQuat, tmpYawQuat);
        tmpRollQuat = VecMath.multiply(tmpRollQuat, tmpYawQuat, tmpRollQuat);
        // a crash ends the flight where it happened: the wreck keeps the pose in which it hit
        if (!flightState.frozen) {
            // The orientation is post-multiplied by the tick rotation, so ω acts in body axes. It
            // is then renormalised so that rounding cannot slowly scale the quaternion.
            flightState.orientation = VecMath.multiply(flightState.orientation, tmpRollQuat, flightState.orientation);
            flightState.orientation = VecMath.normalize(flightState.orientation, flightState.orientation);
        }
        // linear integration
        tmpLinearAccel = VecMath.scale(tmpTotalForce, 1.0F / flightState.mass * 0.016666668F, tmpLinearAccel);
        // tmpLinearAccel holds this tick's velocity change F/m·(1/60) s in body axes and is turned
        // into world axes here. Gravity's share, 9.81/60 = 0.1635, is then taken off y.
        tmpLinearAccel = VecMath.rotateInverse(tmpLinearAccel, flightState.orientation, tmpLinearAccel);
        tmpLinearAccel.y -= 0.16350001F;
        // A frozen flight keeps its position, while its velocity below still integrates.
        if (!flightState.frozen) {
            flightState.worldPosition = VecMath.addScaled(flightState.worldPosition, flightState.worldVelocity,
                    0.016666668F, flightState.worldPosition);
            flightState.worldPosition = VecMath.addScaled(flightState.worldPosition, tmpLinearAccel, 0.5F,
                    flightState.worldPosition);
        }
        flightState.worldVelocity = VecMath.add(flightState.worldVelocity, tmpLinearAccel, flightState.worldVelocity);
        // acceleration is the world-axis acceleration including gravity: this tick's velocity
        // change times 60.
        VecMath.scale(tmpLinearAccel, 59.999996F, flightState.acceleration);
        // Adding gravity back and rotating into body axes gives the load the aircraft feels. In
        // level flight with lift equal to weight the change is 0, plus 0.1635, times 60 = 9.81, so
        // normalAcceleration settles at 1 g.
        tmpLinearAccel.y += 0.16350001F;
        tmpLinearAccel = VecMath.rotate(tmpLinearAccel, flightState.orientation, tmpLinearAccel);
        tmpLinearAccel = VecMath.scale(tmpLinearAccel, 59.999996F, tmpLinearAccel);
        // normalAcceleration is a 10 % exponential average of the body-y load in g, which softens
        // brief spikes before the g-load warning reads it.
        flightState.normalAcceleration = 0.9F * flightState.normalAcceleration + 0.1F * tmpLinearAccel.y / 9.81F;
        // head movement from the accelerations at the eye point
        vector viewPoint = getCockpitViewPoint();
        // Acceleration at the eye point: tangential α × r, plus centripetal ω × (ω × r), plus the
        // body-axis load computed above.
        tmpHeadTangential = VecMath.cross(flightState.angularVelocity, viewPoint, tmpHeadTangential);
        tmpHeadCentripetal = VecMath.cross(flightState.angularVelocity, tmpHeadTangential, tmpHeadCentripetal);
        tmpHeadAccel = VecMath.cross(tmpAngularAccel, viewPoint, tmpHeadAccel);
        tmpHeadAccel = VecMath.add(tmpHeadAccel, tmpHeadCentripetal, tmpHeadAccel);
        tmpHeadAccel = VecMath.add(tmpHeadAccel, tmpLinearAccel, tmpHeadAccel);
        tmpHeadAccel = VecMath.copy(tmpHeadShift, tmpHeadAccel);
        // Each axis is compressed with a signed square root and then scaled, giving net factors of
        // -0.3, -0.4 and -0.5 for x, y and z, so the head moves against the load. A load of 9.81
        // on y gives sqrt(9.81)·8·-0.05 ≈ -1.25.
        tmpHeadShift.x = Math.signum(tmpHeadShift.x) * (float) Math.pow(Math.abs(tmpHeadShift.x), 0.5) * 1.5F;
        tmpHeadShift.y = Math.signum(tmpHeadShift.y) * (float) Math.pow(Math.abs(tmpHeadShift.y), 0.5) * 8.0F;
        tmpHeadShift.z = Math.signum(tmpHeadShift.z) * (float) Math.pow(Math.abs(tmpHeadShift.z), 0.5) * 5.0F;
        tmpHeadShift.x *= -0.2F;
        tmpHeadShift.y *= -0.05F;
        tmpHeadShift.z *= -0.1F;
        // eyeOffset moves 10 % of the way toward its target each tick, which smooths the head
        // motion. eyePosition then adds a hundredth of it to the idle eye point when g-force
        // effects are on.
        flightState.eyeOffset = VecMath.lerp(flightState.eyeOffset, tmpHeadShift, 0.1F, flightState.eyeOffset);
        VecMath.addScaled(flightState.idleEyePosition, flightState.eyeOffset, settings.gForces ? 0.01F : 0.0F,
                flightState.eyePosition);
        // Density is recomputed at the new height, which also drops the cloud factor added earlier
        // in the tick.
        updateAtmosphere(flightState);
        // Equivalent airspeed in knots: the airflow speed scaled by the square root of density
        // over 1.225.
        float easKts = (float) (Math.sqrt(VecMath.lengthSquared(tmpRelWind) * flightState.airDensity / 1.225F)
                * 1.9438444375991821);
        // Jumps of more than 50 knots, such as the first tick from zero, are taken at once.
        // Smaller changes are blended 15 % per tick, so a reading of 200 moving toward 210 becomes
        // 201.5.
        if (Math.abs(easKts - flightState.easKts) > 50.0F) {
            flightState.easKts = easKts;
        } else {
            flightState.easKts = easKts * 0.15F + 0.85F * flightState.easKts;
        }
        for (int i5 = 0; i5 < 3; i5++) {
            // Wheel world points are refreshed for the post-integration pose, so altitude and
            // smoke use current positions.
            VecMath.rotateInverse(flightState.wheels[i5].position, flightState.orientation,
                    flightState.wheels[i5].worldPos);
            VecMath.add(flightState.wheels[i5].worldPos, flightState.worldPosition, flightState.wheels[i5].worldPos);
        }
        // altFt is the height of the lower main wheel, converted to feet.
        flightState.altFt = Math.min(flightState.wheels[0].worldPos.y, flightState.wheels[1].worldPos.y) * 3.28084F;
        // The nose wheel's first contact latches wong once. It stores the contact time, which arms
        // the score timer, together with EAS and the x angular rate in degrees per second.
        if (!flightState.wong && flightState.wheels[2].contact) {
            flightState.wong = true;
            flightState.noseTouchdownTime = flightState.replayTime;
            Def.logV("*** Wheight on nose wheel ***", new Object[0]);
            flightState.landingAnalysis.nosewheelTouchdownAirspeed = flightState.easKts;
            flightState.landingAnalysis.nosewheelTouchdownVerticalSpeed = flightState.angularVelocity.x * 57.29578F;
        }
        // groundContact means either main wheel touches; the nose wheel does not count.
        flightState.groundContact = flightState.wheels[0].contact || flightState.wheels[1].contact;
        // After the first touchdown, each wheel's peak load is kept together with its time since
        // touchdown, as is the widest centreline offset of the main-gear midpoint.
        if (flightState.wow) {
            analysis landing = flightState.landingAnalysis;
            if (flightState.wheels[0].weight > landing.maxWeightMainLeft) {
                landing.maxWeightMainLeft = flightState.wheels[0].weight;
                landing.maxWeightMainLeftTime = flightState.replayTime - (float) landing.touchdownTime;
            }
            if (flightState.wheels[1].weight > landing.maxWeightMainRight) {
                landing.maxWeightMainRight = flightState.wheels[1].weight;
                landing.maxWeightMainRightTime = flightState.replayTime - (float) landing.touchdownTime;
            }
            if (flightState.wheels[2].weight > landing.maxWeightNoseWheel) {
                landing.maxWeightNoseWheel = flightState.wheels[2].weight;
                landing.maxWeightNoseWheelTime = flightState.replayTime - (float) landing.touchdownTime;
            }
            float centerX = 0.5F * (flightState.wheels[0].worldPos.x + flightState.wheels[1].worldPos.x);
            if (Math.abs(centerX) > landing.maxDistToCenterline) {
                landing.maxDistToCenterline = Math.abs(centerX);
            }
            // Score.computeScore is called 2 s after nose touchdown, only without a crash and only
            // while landing.score is still null.
            if (flightState.wong && !flightState.crash && flightState.replayTime > flightState.noseTouchdownTime + 2.0F
                    && landing.score == null) {
                Score.computeScore();
            }
            // A wheel's smoke starts on its first contact and keeps running while the wheel stays
            // below 1. Once it rises above that, its 80 particles are reset to a waiting state and
            // the trail switches off until the wheel touches again.
            if (settings.tireSmokeEnabled) {
                if (flightState.wheels[0].contact) {
                    flightState.smoke.leftEnabled = true;
                }
                if (flightState.wheels[1].contact) {
                    flightState.smoke.rightEnabled = true;
                }
                if (flightState.wheels[2].contact) {
                    flightState.smoke.noseEnabled = true;
                }
                if (flightState.smoke.leftEnabled) {
                    if (flightState.wheels[0].worldPos.y < 1.0F) {
                        for (int i6 = 0; i6 < 80; i6++) {
                            updateSmokeParticle(flightState, flightState.wheels[0], ambientWind,
                                    flightState.smoke.leftParticles[i6], flightState.smoke.leftSprites[i6]);
                        }
                    } else {
                        Def.logV("resetting left smoke", new Object[0]);
                        for (int i6 = 0; i6 < 80; i6++) {
                            SmokeParticle p = flightState.smoke.leftParticles[i6];
                            // Reset lifetimes run from -10 to -6 in groups of 16, and offsets step
                            // from 0 to 0.9375 in sixteenths. The trail therefore re-emits in
                            // staggered waves, with waiting particles counting up to 0 before
                            // being placed.
                            p.lifetime = i6 % 160 / 16 - 10;
                            p.offset = i6 % 16 * 0.0625F;
                            VecMath.set(tmpSmokeAccel, 1.0F * Def.nextRandomFloat() - 0.5F,
                                    1.0F * Def.nextRandomFloat() - 0.0F, 2.0F * Def.nextRandomFloat() - 1.0F);
                            p.acceleration = new vector(tmpSmokeAccel);
                            p.windFactor = 0.95F - (float) Math.pow(Math.random(), 1.5) * 0.25F;
                            p.random = 1.0F + Def.nextRandomFloat();
                            updateSmokeVisual(p, flightState.smoke.leftSprites[i6], false);
                        }
                        flightState.smoke.leftEnabled = false;
                    }
                }
                if (flightState.smoke.rightEnabled) {
                    if (flightState.wheels[1].worldPos.y < 1.0F) {
                        for (int i6 = 0; i6 < 80; i6++) {
                            updateSmokeParticle(flightState, flightState.wheels[1], ambientWind,
                                    flightState.smoke.rightParticles[i6], flightState.smoke.rightSprites[i6]);
                        }
                    } else {
                        Def.logV("resetting right smoke", new Object[0]);
                        for (int i6 = 0; i6 < 80; i6++) {
                            SmokeParticle p = flightState.smoke.rightParticles[i6];
                            p.lifetime = i6 % 160 / 16 - 10;
                            p.offset = i6 % 16 * 0.0625F;
                            VecMath.set(tmpSmokeAccel, 1.0F * Def.nextRandomFloat() - 0.5F,
                                    1.0F * Def.nextRandomFloat() - 0.0F, 2.0F * Def.nextRandomFloat() - 1.0F);
                            p.acceleration = new vector(tmpSmokeAccel);
                            p.windFactor = 0.95F - (float) Math.pow(Math.random(), 1.5) * 0.25F;
                            p.random = 1.0F + Def.nextRandomFloat();
                            updateSmokeVisual(p, flightState.smoke.rightSprites[i6], false);
                        }
                        flightState.smoke.rightEnabled = false;
                    }
                }
                if (flightState.smoke.noseEnabled) {
                    if (flightState.wheels[2].worldPos.y < 1.0F) {
                        for (int i6 = 0; i6 < 80; i6++) {
                            updateSmokeParticle(flightState, flightState.wheels[2], ambientWind,
                                    flightState.smoke.noseParticles[i6], flightState.smoke.noseSprites[i6]);
                        }
                    } else {
                        Def.logV("resetting nose smoke", new Object[0]);
                        for (int i6 = 0; i6 < 80; i6++) {
                            SmokeParticle p = flightState.smoke.noseParticles[i6];
                            p.lifetime = i6 % 160 / 16 - 10;
                            p.offset = i6 % 16 * 0.0625F;
                            // Nose-wheel particles get no vertical random drift, and
                            // updateSmokeVisual draws them at the smaller nose size and alpha.
                            VecMath.set(tmpSmokeAccel, 1.0F * Def.nextRandomFloat() - 0.5F, 0.0F,
                                    2.0F * Def.nextRandomFloat() - 1.0F);
                            p.acceleration = new vector(tmpSmokeAccel);
                            p.windFactor = 0.95F - (float) Math.pow(Math.random(), 1.5) * 0.25F;
                            p.random = 1.0F + Def.nextRandomFloat();
                            updateSmokeVisual(p, flightState.smoke.noseSprites[i6], true);
                        }
                        flightState.smoke.noseEnabled = false;
                    }
                }
            }
        }
        // replayTime advances by exactly one tick. It times touchdowns, the chute ramp, the
        // position log and replay frames.
        flightState.replayTime += 0.016666668F;
        // At most one position per second of replay time is stored, up to POSITION_COUNT entries.
        if (flightState.replayTime > flightState.elapsedTime + 1.0F && flightState.index < replayType.POSITION_COUNT) {
            flightState.replay.positions[flightState.index++] = new vector(flightState.worldPosition);
            flightState.elapsedTime = flightState.replayTime;
        }
        // The overspeed limit is 322 knots EAS with the gear selected down and 350 otherwise. The
        // g warning needs a load below -1 or above 2.5 g while more than 10 ft up. Both warnings
        // latch into landingAnalysis until the next init.
        flightState.overspeedWarning = flightState.easKts > (flightState.gearDeployed ? 322 : 350);
        flightState.gloadWarning = (flightState.normalAcceleration < -1.0F || flightState.normalAcceleration > 2.5)
                && flightState.altFt > 10.0F;
        if (flightState.overspeedWarning) {
            flightState.landingAnalysis.overspeed = true;
        }
        if (flightState.gloadWarning) {
            flightState.landingAnalysis.gloadLimit = true;
        }
        flightState.valid = true;
        flightState.smoke.smokeEnabled = false;
        // smokeEnabled is true when any of the 240 sprites has a visible size. It decides whether
        // recordReplayFrame stores a smoke snapshot.
        if (settings.tireSmokeEnabled) {
            for (int i7 = 0; i7 < 80; i7++) {
                if (flightState.smoke.leftSprites[i7].size > 0.0F || flightState.smoke.rightSprites[i7].size > 0.0F
                        || flightState.smoke.noseSprites[i7].size > 0.0F) {
                    flightState.smoke.smokeEnabled = true;
                    break;
                }
            }
        }
        // The chute is animated after the flight state is final for this tick, so it uses the
        // updated position, velocity and orientation.
        updateChute(flightState, gustState);
        // If the replay array is shorter than REPLAY_STATE_COUNT, a full-size array is built that
        // keeps the existing frames and fills the rest with fresh ones. It is stored in
        // SimSettings' flightData.
        if (flightState.replay.replay.length < replayType.REPLAY_STATE_COUNT) {
            replayState[] states = new replayState[replayType.REPLAY_STATE_COUNT];
            System.arraycopy(flightState.replay.replay, 0, states, 0, flightState.replay.replay.length);
            for (int length = flightState.replay.replay.length; length < states.length; length++) {
                states[length] = new replayState();
            }
            SimSettings.getInstance().flightData.replay.replay = states;
        }
        flightState.timeTick++;
        // Before the ring wraps, replayIndex follows roundRobin; once it has wrapped, replayIndex
        // stays at 1799.
        flightState.replay.replayIndex =
                flightState.replay.roundRobin < replayType.REPLAY_STATE_COUNT ? flightState.replay.roundRobin % replayType.REPLAY_STATE_COUNT : 1799;
        // The frame to write is the roundRobin slot modulo REPLAY_STATE_COUNT. roundRobin itself
        // only advances when recordReplayFrame actually records.
        replayState frame = flightState.replay.replay[flightState.replay.roundRobin % replayType.REPLAY_STATE_COUNT];
        // Until the ring wraps, playback starts at slot 0; after that, the slot after the one being
        // written is the oldest frame. The next slot's soundFile is cleared below so that a stale
        // sound is not replayed from a slot about to be reused.
        flightState.replay.replayStartIndex =
                flightState.replay.roundRobin < replayType.REPLAY_STATE_COUNT ? 0 : (flightState.replay.roundRobin + 1) % replayType.REPLAY_STATE_COUNT;
        Log.v("FlightDynamics",
                "roundRobin: " + flightState.replay.roundRobin + " - replayIndex: " + flightState.replay.replayIndex
                + " - startIndex: " + flightState.replay.replayStartIndex);
        if (flightState.replay.replay.length < replayType.REPLAY_STATE_COUNT) {
            Log.w("FlightDynamics", "wrong replay length: " + flightState.replay.replay.length);
            flightState.replay = new replayType();
            Log.w("FlightDynamics",
                    "trying to fix: " + SimSettings.getInstance().flightData.replay.replay.length);
        }
        // Playback must find a frame at replayStartIndex. A start index past the array or an empty
        // slot throws an AssertionError that names the index, the length and the null check.
        if (flightState.replay.replayStartIndex >= flightState.replay.replay.length
                || flightState.replay.replay[flightState.replay.replayStartIndex] == null) {
            throw new AssertionError(new StringBuilder("fm.replay.replayStartIndex ")
                    .append(flightState.replay.replayStartIndex)
                    .append(" fm.replay.replay.length ").append(flightState.replay.replay.length)
                    .append(", replayStartIndex ").append(flightState.replay.replayStartIndex)
                    .append(", fm.replay.replay[fm.replay.replayStartIndex] == null ")
                    .append(flightState.replay.replay[flightState.replay.replayStartIndex] == null).toString());
        }
        flightState.replay.replay[(flightState.replay.roundRobin + 1) % replayType.REPLAY_STATE_COUNT].soundFile = null;
        // A frame is recorded once every ticksPerReplayStep ticks. A hard crash forces a frame on
        // every tick so the impact itself is captured, and so does the tick on which the flight
        // ends (frozen).
        if ((flightState.timeTick >= flightState.replay.replayTimeTicks + ticksPerReplayStep || flightState.hardCrash
                || flightState.frozen)
                && flightState.replay.replayIndex < replayType.REPLAY_STATE_COUNT) {
            recordReplayFrame(flightState, frame);
        }
        // With g-force effects on, eyePosition is rebuilt from the current cockpit view point
        // instead of idleEyePosition, so the overlay's side choice applies.
        if (settings.gForces) {
            VecMath.addScaled(getCockpitViewPoint(), flightState.eyeOffset,
                    Settings2.getInstance().gForces ? 0.01F : 0.0F, flightState.eyePosition);
        }
        return flightState;
    }

    /** Animates the drag chute and its pilot chute once the chute has left the armed state. */
    private static void updateChute(FlightState flightState, vector gustState) {
        // Nothing moves while the chute is still armed. Deployed and jettisoned chutes are
        // animated from the times that deployChute and jettisonChute stored.
        if (flightState.chuteSystem.chute.state == chuteData.CHUTE_STATE.CHUTE_ARMED) {
            return;
        }
        // deployTime holds the replayTime at deployment and jettisonTime the time at jettison, so
        // both are measured in seconds since the event.
        float sinceDeploy = flightState.replayTime - flightState.chuteSystem.deployTime;
        // Only a deployed chute follows the aircraft: its pivot is the attachment point in world
        // axes, and its wind is the gust plus the aircraft velocity. After jettison both keep
        // their last values and the pivot drifts on its own.
        if (flightState.chuteSystem.chute.state == chuteData.CHUTE_STATE.CHUTE_DEPLOYED) {
            VecMath.rotateInverse(flightState.chuteSystem.pivot, flightState.orientation,
                    flightState.chuteSystem.worldPivot);
            VecMath.add(flightState.chuteSystem.worldPivot, flightState.worldPosition,
                    flightState.chuteSystem.worldPivot);
            VecMath.add(gustState, flightState.worldVelocity, flightState.chuteSystem.windVelocity);
        }
        // For the first second the pilot chute restarts from the attachment point every tick. It
        // is then pushed out along the canopy's axis below, reaching 42 from the attachment point
        // at 1 s.
        if (sinceDeploy <= 1.0F) {
            flightState.chuteSystem.pilotWorldPivot.set(flightState.chuteSystem.pivot);
            VecMath.rotateInverse(flightState.chuteSystem.pilotWorldPivot, flightState.orientation,
                    flightState.chuteSystem.pilotWorldPivot);
            VecMath.add(flightState.chuteSystem.pilotWorldPivot, flightState.worldPosition,
                    flightState.chuteSystem.pilotWorldPivot);
        }
        float sinceJettison = flightState.replayTime - flightState.chuteSystem.jettisonTime;
        // Slow noise at the canopy's position, one noise unit per 200, supplies a wandering wind
        // vector for the sway.
        NoiseGenerator.noise(flightState.chuteSystem.worldPivot.x * 0.005F,
                flightState.chuteSystem.worldPivot.y * 0.005F, flightState.chuteSystem.worldPivot.z * 0.005F,
                chuteNoise);
        tmpChuteWind.x = chuteNoise[0];
        tmpChuteWind.y = chuteNoise[1];
        tmpChuteWind.z = chuteNoise[2];
        // sway grows along a smoothstep over about 6.7 s, starting 1 s after deployment. After
        // jettison it fades linearly to zero over 5 s.
        float sway = (flightState.chuteSystem.chute.state == chuteData.CHUTE_STATE.CHUTE_JETTISONED
                ? 1.0F - Math.max(0.0F, Math.min(1.0F, 0.2F * sinceJettison)) : 1.0F)
                * VecMath.smoothstep(Math.min(1.0F, Math.max(0.0F, (sinceDeploy - 1.0F) * 0.15F)));
        VecMath.addScaled(flightState.chuteSystem.windVelocity, tmpChuteWind, sway, tmpChuteDir);
        // Below 1 of relative wind, the direction is blended toward tmpChuteUp by the speed
        // itself. A stopped aircraft therefore leaves the canopy along that axis instead of
        // normalising a near-zero vector.
        float speed = VecMath.length(tmpChuteDir);
        if (speed < 1.0F) {
            VecMath.rotateInverse(tmpChuteUp, flightState.orientation, tmpChuteUp);
            VecMath.lerp(tmpChuteDir, tmpChuteUp, speed, tmpChuteDir);
        }
        VecMath.normalize(tmpChuteDir, tmpChuteDir);
        // The canopy spins about its own axis by up to 6 times a slow 2D noise value, scaled by
        // sway.
        float spin = NoiseGenerator.noise2d(0.55F, flightState.replayTime * 0.05F, null) * 6.0F * sway;
        // inflate starts at 1 and reaches 0 at 2 s after deployment; its square adds up to 0.17
        // rad of extra pitch while the canopy opens.
        float inflate = Math.max(0.0F, 1.0F - 0.5F * sinceDeploy);
        float inflateSq = inflate * inflate;
        // collapse is 0 while deployed. After jettison it rises as 1 - (1 - 0.33·t)², reaching 1
        // at about 3 s, and it pitches the canopy by up to π/2 and lowers it by up to 10.
        float collapse;
        if (flightState.chuteSystem.chute.state == chuteData.CHUTE_STATE.CHUTE_DEPLOYED) {
            collapse = 0.0F;
        } else {
            float remaining = 1.0F - Math.max(0.0F, Math.min(1.0F, sinceJettison * 0.33F));
            collapse = 1.0F - remaining * remaining;
        }
        // pilotLift follows a half cosine from 0 at 1 s to 1 at 3 s after deployment. It pitches
        // the pilot chute by up to π/2 and raises it by up to 3.
        float pilotLift = (float) (0.5 - 0.5
                * Math.cos(Math.max(0.0F, Math.min(1.0F, (sinceDeploy - 1.0F) * 0.5F)) * 3.1415927F));
        // The canopy orientation is a yaw to the heading of the chute direction, then a pitch from
        // its elevation plus the offsets, then the spin, normalised into the chute's orientation.
        VecMath.fromAxisAngle(tmpPitchRot,
                (float) Math.asin(tmpChuteDir.y) + 0.05F * (1.0F - collapse) + 0.17F * inflateSq
                        + 1.5707964F * collapse,
                VecMath.UNIT_X);
        VecMath.fromAxisAngle(tmpYawRot, (float) Math.atan2(tmpChuteDir.x, tmpChuteDir.z), VecMath.UNIT_Y);
        VecMath.fromAxisAngle(tmpSpinRot, spin, VecMath.UNIT_Z);
        VecMath.multiply(tmpYawRot, tmpPitchRot, tmpPitchRot);
        VecMath.multiply(tmpPitchRot, tmpSpinRot, tmpPitchRot);
        VecMath.normalize(tmpPitchRot, flightState.chuteSystem.chute.orientation);
        // The pilot chute uses the same yaw and spin with its own pitch, which blends toward π/2
        // as pilotLift rises.
        VecMath.fromAxisAngle(tmpPitchRot,
                inflateSq * 0.17F + ((float) Math.asin(tmpChuteDir.y) + 0.05F * (1.0F - pilotLift))
                        + 1.5707964F * pilotLift,
                VecMath.UNIT_X);
        VecMath.fromAxisAngle(tmpYawRot, (float) Math.atan2(tmpChuteDir.x, tmpChuteDir.z), VecMath.UNIT_Y);
        VecMath.fromAxisAngle(tmpSpinRot, spin, VecMath.UNIT_Z);
        VecMath.multiply(tmpYawRot, tmpPitchRot, tmpPitchRot);
        VecMath.multiply(tmpPitchRot, tmpSpinRot, tmpPitchRot);
        VecMath.normalize(tmpPitchRot, flightState.chuteSystem.chute.pilotOrientation);
        if (flightState.chuteSystem.chute.state == chuteData.CHUTE_STATE.CHUTE_JETTISONED) {
            // A jettisoned canopy drifts against gustState. fall is 1 while pivotWorld.y is at or
            // above 0 and drops to 0 at about -33, and the pivot sinks 1/30 per tick, 2 per
            // second.
            float fall = Math.min(1.0F, Math.max(0.0F, 1.0F + 0.03F * flightState.chuteSystem.chute.pivotWorld.y));
            VecMath.addScaled(flightState.chuteSystem.worldPivot, gustState, fall * -0.016666668F,
                    flightState.chuteSystem.worldPivot);
            flightState.chuteSystem.worldPivot.y -= 0.033333335F;
        }
        // After deployment the pilot chute is pulled along the canopy's axis: during the first
        // second by 42 times the elapsed time, later at 42 plus the aircraft velocity, weighted by
        // pull. pull is 1 until 2 s and fades to 0 at 3 s.
        if (flightState.replayTime - flightState.chuteSystem.deployTime > 0.0F) {
            float drift = Math.min(1.0F, Math.max(0.0F, 0.125F * flightState.chuteSystem.pilotWorldPivot.y));
            float pull = Math.min(1.0F,
                    Math.max(0.0F, 1.0F - (flightState.replayTime - flightState.chuteSystem.deployTime - 2.0F)));
            tmpPilotDir.set(0.0F, 0.0F, 1.0F);
            VecMath.rotateInverse(tmpPilotDir, flightState.chuteSystem.chute.orientation, tmpPilotDir);
            if (flightState.replayTime - flightState.chuteSystem.deployTime <= 1.0F) {
                VecMath.addScaled(flightState.chuteSystem.pilotWorldPivot, tmpPilotDir, sinceDeploy * -42.0F,
                        flightState.chuteSystem.pilotWorldPivot);
            } else {
                VecMath.scale(tmpPilotDir, -42.0F, tmpPilotDir);
                VecMath.add(tmpPilotDir, flightState.worldVelocity, tmpPilotDir);
                VecMath.addScaled(flightState.chuteSystem.pilotWorldPivot, tmpPilotDir, 0.016666668F * pull,
                        flightState.chuteSystem.pilotWorldPivot);
            }
            // As pull fades, the pilot chute drifts against gustState, scaled by drift, which is 0
            // at height 0 and 1 from 8 up. After the first second it also sinks 0.05 per tick, 3
            // per second.
            VecMath.addScaled(flightState.chuteSystem.pilotWorldPivot, gustState,
                    drift * -0.016666668F * (1.0F - pull), flightState.chuteSystem.pilotWorldPivot);
            if (flightState.replayTime - flightState.chuteSystem.deployTime > 1.0F) {
                flightState.chuteSystem.pilotWorldPivot.y -= 0.050000004F;
            }
        }
        // The rendered pivots are the simulated ones offset by collapse and pilotLift. They are
        // kept as separate fields so the offsets never feed back into the next tick.
        flightState.chuteSystem.chute.pivotWorld.set(flightState.chuteSystem.worldPivot);
        flightState.chuteSystem.chute.pivotWorld.y -= collapse * 10.0F;
        flightState.chuteSystem.chute.pilotPivotWorld.set(flightState.chuteSystem.pilotWorldPivot);
        flightState.chuteSystem.chute.pilotPivotWorld.y += pilotLift * 3.0F;
    }

    /** Stores the current state into the given replay frame and advances the ring buffer. */
    private static void recordReplayFrame(FlightState flightState, replayState frame) {
        // Copies everything playback needs from the live state into the given slot: pose,
        // velocity, cameras, surface angles, wheel data, flags and smoke. replayTimeTicks marks
        // this tick, so stepSimulation waits ticksPerReplayStep ticks before taking the next
        // frame.
        flightState.replay.replayTimeTicks = flightState.timeTick;
        frame.time = flightState.replayTime;
        frame.chuteData.set(flightState.chuteSystem.chute);
        VecMath.set(frame.position, flightState.worldPosition.x, flightState.worldPosition.y,
                flightState.worldPosition.z);
        VecMath.set(frame.velocity, flightState.worldVelocity.x, flightState.worldVelocity.y,
                flightState.worldVelocity.z);
        frame.flybyCamPosition.set(flightState.flybyCamPosition);
        frame.flybyCamLookAt.set(flightState.flybyCamLookAt);
        // The quaternion is stored in w, x, y, z order, the same order stepSimulation uses when it
        // builds its rotation quaternions.
        VecMath.set(frame.orientation, flightState.orientation.w, flightState.orientation.x,
                flightState.orientation.y, flightState.orientation.z);
        VecMath.set(frame.headPosition, flightState.eyeOffset.x, flightState.eyeOffset.y, flightState.eyeOffset.z);
        frame.leftElevon = flightState.leftElevon;
        frame.rightElevon = flightState.rightElevon;
        frame.leftRudder = flightState.leftRudder;
        frame.rightRudder = flightState.rightRudder;
        frame.gearFactor = flightState.gearFactor;
        frame.wheelDisplacements[0] = flightState.wheels[0].displacement;
        frame.wheelDisplacements[1] = flightState.wheels[1].displacement;
        frame.wheelDisplacements[2] = flightState.wheels[2].displacement;
        frame.wheelRotations[0] = flightState.wheels[0].rotation;
        frame.wheelRotations[1] = flightState.wheels[1].rotation;
        frame.wheelRotations[2] = flightState.wheels[2].rotation;
        frame.gearDamaged[0] = flightState.wheels[0].damaged;
        frame.gearDamaged[1] = flightState.wheels[1].damaged;
        frame.gearDamaged[2] = flightState.wheels[2].damaged;
        frame.easKts = flightState.easKts;
        frame.altFt = flightState.altFt;
        frame.normalAcceleration = flightState.normalAcceleration;
        frame.speedbrakeCommand = flightState.speedbrakeControl;
        frame.crash = flightState.crash;
        frame.wow = flightState.wow;
        frame.wong = flightState.wong;
        frame.wheelstop = flightState.wheelstop;
        frame.groundContact = flightState.groundContact;
        frame.taemPhase = flightState.guide.taemPhase;
        frame.gloadWarning = flightState.gloadWarning;
        frame.overspeedWarning = flightState.overspeedWarning;
        frame.tireBlown = flightState.tireBlown;
        frame.structureDamaged = flightState.structureDamaged;
        frame.hardCrash = flightState.hardCrash;
        frame.smokeVisible = flightState.smoke.smokeEnabled;
        frame.wingtipAoa[0] = flightState.wingtipAoa[0];
        frame.wingtipAoa[1] = flightState.wingtipAoa[1];
        frame.noseWheelRumble = flightState.noseWheelRumble;
        frame.kubrickTime = flightState.kubrickTime;
        frame.kubrickPerspective = flightState.kubrickPerspective;
        // Smoke positions and ages are snapshotted only while smoke is visible and the VM's heap
        // limit exceeds smokeReplayMinMemory. Slot 0 is the unemitted snapshot from
        // initFlightModel, so frames without smoke point there. The index stops at 448, after
        // which that last slot is overwritten.
        if (flightState.smoke.smokeEnabled
                && Runtime.getRuntime().maxMemory() > Settings2.getInstance().smokeReplayMinMemory) {
            smokeParticlesReplayState smokeFrame = flightState.replay.smokeReplay[flightState.replay.smokeReplayIndex];
            for (int i = 0; i < 80; i++) {
                smokeFrame.smokePositionLeft[i].set(flightState.smoke.leftSprites[i].position);
                smokeFrame.smokeAgeLeft[i] = flightState.smoke.leftParticles[i].lifetime;
                smokeFrame.smokePositionRight[i].set(flightState.smoke.rightSprites[i].position);
                smokeFrame.smokeAgeRight[i] = flightState.smoke.rightParticles[i].lifetime;
                smokeFrame.smokePositionNose[i].set(flightState.smoke.noseSprites[i].position);
                smokeFrame.smokeAgeNose[i] = flightState.smoke.noseParticles[i].lifetime;
            }
            frame.smokeParticlesStateIndex = flightState.replay.smokeReplayIndex;
            if (flightState.replay.smokeReplayIndex < 448) {
                flightState.replay.smokeReplayIndex++;
            }
        } else {
            frame.smokeParticlesStateIndex = 0;
        }
        // roundRobin counts recorded frames without wrapping; wherever it is used as a slot it is
        // taken modulo REPLAY_STATE_COUNT.
        flightState.replay.roundRobin++;
    }

    /**
     * Returns the left wingtip angle of attack. It is the live value when replayTime is 0, and
     * otherwise interpolated from the replay array, reading frames as if they were 4 ticks apart.
     * The frame index is the ticks between the state's replayTime and the requested time divided
     * by 4, kept between 0 and replayIndex - 2.
     */
    public static float interpolateLeftWingtipAoa(FlightState flightState, float replayTime) {
        float aoa = 0.0F;
        if (replayTime == 0.0F) {
            if (flightState != null && flightState.wingtipAoa != null) {
                aoa = flightState.wingtipAoa[0];
            }
        } else {
            // For a time 1 s behind the current replayTime: 60 ticks / 4 gives index 15, with
            // interp 0 because 60/4 - 15 = 0. The index counts from slot 0, not from
            // replayStartIndex.
            int index = (int) Def.maxFloat(0.0, Def.minInt(flightState.replay.replayIndex - 2,
                    (int) ((flightState.replayTime - replayTime) * 60.0F) / 4));
            float interp = Def.maxFloat(0.0,
                    Def.minFloat(1.0, (flightState.replayTime - replayTime) * 60.0F / 4.0F - index));
            replayState from = flightState.replay.replay[index];
            replayState to = flightState.replay.replay[index + 1];
            float base = from.wingtipAoa[0];
            aoa = (to.wingtipAoa[0] - from.wingtipAoa[0]) * interp + base;
        }
        return aoa;
    }

    /**
     * Right-wing twin of interpolateLeftWingtipAoa, reading element 1 of wingtipAoa with the same
     * index and blend.
     */
    public static float interpolateRightWingtipAoa(FlightState flightState, float replayTime) {
        float aoa = 0.0F;
        if (replayTime == 0.0F) {
            if (flightState != null && flightState.wingtipAoa != null) {
                aoa = flightState.wingtipAoa[1];
            }
        } else {
            int index = (int) Def.maxFloat(0.0, Def.minInt(flightState.replay.replayIndex - 2,
                    (int) ((flightState.replayTime - replayTime) * 60.0F) / 4));
            float interp = Def.maxFloat(0.0,
                    Def.minFloat(1.0, (flightState.replayTime - replayTime) * 60.0F / 4.0F - index));
            replayState from = flightState.replay.replay[index];
            replayState to = flightState.replay.replay[index + 1];
            float base = from.wingtipAoa[1];
            aoa = (to.wingtipAoa[1] - from.wingtipAoa[1]) * interp + base;
        }
        return aoa;
    }

    // Playback of the recorded history
    public static String seekReplayFrame(FlightState flightState, int replayFrame) {
        // Puts the state at a replay position given in ticks and returns the sound file of the
        // earlier frame. frameLow is the frame before the position and interp the fraction toward
        // the next; with ticksPerReplayStep 10, tick 25 gives frameLow 2 and interp 0.5. Frames
        // are counted from replayStartIndex and wrapped modulo REPLAY_STATE_COUNT. Outside the
        // recorded range nothing is changed.
        String soundFile = "";
        flightState.timeTick = replayFrame;
        int frameLow = replayFrame / ticksPerReplayStep;
        float interp = (float) replayFrame / ticksPerReplayStep - frameLow;
        // Before the ring wraps, frames up to replayIndex are valid. After wrapping every slot
        // holds a frame, so any frameLow below REPLAY_STATE_COUNT is accepted.
        if (flightState.replay.replayStartIndex == 0 && frameLow <= flightState.replay.replayIndex
                || flightState.replay.replayStartIndex > 0 && frameLow < replayType.REPLAY_STATE_COUNT) {
            // Progress is frameLow over replayIndex - 2, so frame 99 of 200 recorded frames reads
            // 0.5.
            flightState.replay.replayPercentage = frameLow / (flightState.replay.replayIndex - 2.0F);
            replayState from = flightState.replay.replay[Math.abs(flightState.replay.replayStartIndex + frameLow) % replayType.REPLAY_STATE_COUNT];
            replayState to = flightState.replay.replay[Math.abs(frameLow + flightState.replay.replayStartIndex + 1) % replayType.REPLAY_STATE_COUNT];
            // The fly-by camera jumps with the earlier frame instead of blending, and shares that
            // frame's vectors by reference.
            flightState.flybyCamPosition = from.flybyCamPosition;
            flightState.flybyCamLookAt = from.flybyCamLookAt;
            VecMath.lerp(from.position, to.position, interp, flightState.worldPosition);
            VecMath.lerp(from.velocity, to.velocity, interp, flightState.worldVelocity);
            VecMath.slerp(from.orientation, to.orientation, interp, flightState.orientation);
            VecMath.lerp(from.headPosition, to.headPosition, interp, flightState.eyeOffset);
            flightState.replayTime = from.time * (1.0F - interp) + to.time * interp;
            // Discrete state such as chute state, flags and phase comes from the earlier frame,
            // while continuous values are blended. Gear damage shows if either frame has it.
            flightState.chuteSystem.chute.state = from.chuteData.state;
            VecMath.lerp(from.chuteData.pivotWorld, to.chuteData.pivotWorld, interp,
                    flightState.chuteSystem.chute.pivotWorld);
            VecMath.slerp(from.chuteData.orientation, to.chuteData.orientation, interp,
                    flightState.chuteSystem.chute.orientation);
            VecMath.lerp(from.chuteData.pilotPivotWorld, to.chuteData.pilotPivotWorld, interp,
                    flightState.chuteSystem.chute.pilotPivotWorld);
            VecMath.slerp(from.chuteData.pilotOrientation, to.chuteData.pilotOrientation, interp,
                    flightState.chuteSystem.chute.pilotOrientation);
            flightState.leftElevon = from.leftElevon * (1.0F - interp) + to.leftElevon * interp;
            flightState.rightElevon = from.rightElevon * (1.0F - interp) + to.rightElevon * interp;
            flightState.leftRudder = from.leftRudder * (1.0F - interp) + to.leftRudder * interp;
            flightState.rightRudder = from.rightRudder * (1.0F - interp) + to.rightRudder * interp;
            flightState.gearFactor = from.gearFactor * (1.0F - interp) + to.gearFactor * interp;
            flightState.wheels[0].displacement =
                    from.wheelDisplacements[0] * (1.0F - interp) + to.wheelDisplacements[0] * interp;
            flightState.wheels[1].displacement =
                    from.wheelDisplacements[1] * (1.0F - interp) + to.wheelDisplacements[1] * interp;
            flightState.wheels[2].displacement =
                    from.wheelDisplacements[2] * (1.0F - interp) + to.wheelDisplacements[2] * interp;
            flightState.wheels[0].rotation = from.wheelRotations[0] * (1.0F - interp) + to.wheelRotations[0] * interp;
            flightState.wheels[1].rotation = from.wheelRotations[1] * (1.0F - interp) + to.wheelRotations[1] * interp;
            flightState.wheels[2].rotation = from.wheelRotations[2] * (1.0F - interp) + to.wheelRotations[2] * interp;
            flightState.wheels[0].damaged = from.gearDamaged[0] || to.gearDamaged[0];
            flightState.wheels[1].damaged = from.gearDamaged[1] || to.gearDamaged[1];
            flightState.wheels[2].damaged = from.gearDamaged[2] || to.gearDamaged[2];
            flightState.easKts = from.easKts * (1.0F - interp) + to.easKts * interp;
            flightState.altFt = from.altFt * (1.0F - interp) + to.altFt * interp;
            flightState.normalAcceleration =
                    from.normalAcceleration * (1.0F - interp) + to.normalAcceleration * interp;
            flightState.speedbrakeControl = from.speedbrakeCommand * (1.0F - interp) + to.speedbrakeCommand * interp;
            flightState.crash = from.crash;
            flightState.wow = from.wow;
            flightState.wong = from.wong;
            flightState.wheelstop = from.wheelstop;
            flightState.groundContact = from.groundContact;
            flightState.gloadWarning = from.gloadWarning;
            flightState.overspeedWarning = from.overspeedWarning;
            flightState.tireBlown = from.tireBlown;
            flightState.structureDamaged = from.structureDamaged;
            flightState.hardCrash = from.hardCrash;
            flightState.smoke.smokeEnabled = from.smokeVisible;
            // speedbrakeActual is rebuilt from the blended rudder halves as updateControls does:
            // halves at +22.5 and -22.5 degrees give 45/2/45 = 0.5.
            flightState.speedbrakeActual =
                    (flightState.leftRudder - flightState.rightRudder) / 0.017453292F / 2.0F / 45.0F;
            flightState.wingtipAoa[0] = from.wingtipAoa[0] + (to.wingtipAoa[0] - from.wingtipAoa[0]) * interp;
            flightState.wingtipAoa[1] = from.wingtipAoa[1] + (to.wingtipAoa[1] - from.wingtipAoa[1]) * interp;
            flightState.noseWheelRumble = from.noseWheelRumble + (to.noseWheelRumble - from.noseWheelRumble) * interp;
            flightState.kubrickTime = from.kubrickTime;
            flightState.kubrickPerspective = from.kubrickPerspective;
            // Smoke is restored only with tire smoke on and enough heap, reading the snapshots
            // that each of the two frames points at.
            if (Settings2.getInstance().tireSmokeEnabled
                    && Runtime.getRuntime().maxMemory() > Settings2.getInstance().smokeReplayMinMemory) {
                smokeParticlesReplayState smokeFrom = flightState.replay.smokeReplay[from.smokeParticlesStateIndex];
                smokeParticlesReplayState smokeTo = flightState.replay.smokeReplay[to.smokeParticlesStateIndex];
                for (int i3 = 0; i3 < 80; i3++) {
                    flightState.smoke.leftSprites[i3].position.x =
                            smokeFrom.smokePositionLeft[i3].x * (1.0F - interp) + smokeTo.smokePositionLeft[i3].x * interp;
                    flightState.smoke.rightSprites[i3].position.x =
                            smokeFrom.smokePositionRight[i3].x * (1.0F - interp) + smokeTo.smokePositionRight[i3].x * interp;
                    flightState.smoke.noseSprites[i3].position.x =
                            smokeFrom.smokePositionNose[i3].x * (1.0F - interp) + smokeTo.smokePositionNose[i3].x * interp;
                    flightState.smoke.leftSprites[i3].position.y =
                            smokeFrom.smokePositionLeft[i3].y * (1.0F - interp) + smokeTo.smokePositionLeft[i3].y * interp;
                    flightState.smoke.rightSprites[i3].position.y =
                            smokeFrom.smokePositionRight[i3].y * (1.0F - interp) + smokeTo.smokePositionRight[i3].y * interp;
                    flightState.smoke.noseSprites[i3].position.y =
                            smokeFrom.smokePositionNose[i3].y * (1.0F - interp) + smokeTo.smokePositionNose[i3].y * interp;
                    flightState.smoke.leftSprites[i3].position.z =
                            smokeFrom.smokePositionLeft[i3].z * (1.0F - interp) + smokeTo.smokePositionLeft[i3].z * interp;
                    flightState.smoke.rightSprites[i3].position.z =
                            smokeFrom.smokePositionRight[i3].z * (1.0F - interp) + smokeTo.smokePositionRight[i3].z * interp;
                    flightState.smoke.noseSprites[i3].position.z =
                            smokeFrom.smokePositionNose[i3].z * (1.0F - interp) + smokeTo.smokePositionNose[i3].z * interp;
                    // 999 marks a particle that has not been emitted yet
                    if (smokeFrom.smokeAgeLeft[i3] > 0 && smokeTo.smokeAgeLeft[i3] > 0) {
                        // Ages blend only when both frames hold emitted particles; a 999 in either
                        // frame makes the particle unemitted.
                        if (smokeFrom.smokeAgeLeft[i3] != 999 && smokeTo.smokeAgeLeft[i3] != 999) {
                            flightState.smoke.leftParticles[i3].lifetime = (int) (smokeFrom.smokeAgeLeft[i3]
                                    * (1.0F - interp) + smokeTo.smokeAgeLeft[i3] * interp);
                        } else {
                            flightState.smoke.leftParticles[i3].lifetime = 999;
                        }
                    } else {
                        // When either age is zero or negative the smaller one is kept, so the
                        // particle shows the earlier of its two stages instead of a blend.
                        flightState.smoke.leftParticles[i3].lifetime =
                                Math.min(smokeFrom.smokeAgeLeft[i3], smokeTo.smokeAgeLeft[i3]);
                    }
                    if (smokeFrom.smokeAgeRight[i3] > 0 && smokeTo.smokeAgeRight[i3] > 0) {
                        if (smokeFrom.smokeAgeRight[i3] != 999 && smokeTo.smokeAgeRight[i3] != 999) {
                            flightState.smoke.rightParticles[i3].lifetime = (int) (smokeFrom.smokeAgeRight[i3]
                                    * (1.0F - interp) + smokeTo.smokeAgeRight[i3] * interp);
                        } else {
                            flightState.smoke.rightParticles[i3].lifetime = 999;
                        }
                    } else {
                        flightState.smoke.rightParticles[i3].lifetime =
                                Math.min(smokeFrom.smokeAgeRight[i3], smokeTo.smokeAgeRight[i3]);
                    }
                    if (smokeFrom.smokeAgeNose[i3] > 0 && smokeTo.smokeAgeNose[i3] > 0) {
                        if (smokeFrom.smokeAgeNose[i3] != 999 && smokeTo.smokeAgeNose[i3] != 999) {
                            flightState.smoke.noseParticles[i3].lifetime = (int) (smokeFrom.smokeAgeNose[i3]
                                    * (1.0F - interp) + smokeTo.smokeAgeNose[i3] * interp);
                        } else {
                            flightState.smoke.noseParticles[i3].lifetime = 999;
                        }
                    } else {
                        flightState.smoke.noseParticles[i3].lifetime =
                                Math.min(smokeFrom.smokeAgeNose[i3], smokeTo.smokeAgeNose[i3]);
                    }
                    // Sizes and alphas are recomputed from the restored ages.
                    updateSmokeVisual(flightState.smoke.leftParticles[i3], flightState.smoke.leftSprites[i3], false);
                    updateSmokeVisual(flightState.smoke.rightParticles[i3], flightState.smoke.rightSprites[i3], false);
                    updateSmokeVisual(flightState.smoke.noseParticles[i3], flightState.smoke.noseSprites[i3], true);
                }
            }
            flightState.guide.taemPhase = from.taemPhase;
            soundFile = from.soundFile;
            // Wheel world points are rebuilt from the blended pose, so ground and smoke code see
            // positions consistent with it.
            for (int i4 = 0; i4 < 3; i4++) {
                flightState.wheels[i4].worldPos = VecMath.rotateInverse(flightState.wheels[i4].position,
                        flightState.orientation, flightState.wheels[i4].worldPos);
                flightState.wheels[i4].worldPos = VecMath.add(flightState.wheels[i4].worldPos,
                        flightState.worldPosition, flightState.wheels[i4].worldPos);
            }
            // eyePosition is rebuilt from the current cockpit view point and the blended head
            // offset.
            VecMath.addScaled(getCockpitViewPoint(), flightState.eyeOffset,
                    Settings2.getInstance().gForces ? 0.01F : 0.0F, flightState.eyePosition);
        }
        return soundFile;
    }

    /**
     * Resets the state to the start of a flight and builds every structure the other methods
     * index: 57 aerodynamic sections, 3 gears, 47 structural contact points, the replay ring, the
     * smoke particles and the fade curve. startOffsetX shifts the start sideways. The aircraft
     * starts at height 0, at z -13716, moving at 100 m/s along +z.
     */
    public static void initFlightModel(FlightState flightState, float startOffsetX) {
        flightState.valid = false;
        // An infinite noseTouchdownTime keeps the score timer from firing until the nose wheel has
        // touched.
        flightState.noseTouchdownTime = Float.POSITIVE_INFINITY;
        flightState.extraFlag = false;
        Log.v("FlightDynamics", "initFlightModel");
        // The idle eye point equals cockpitViewLeft, and the idle eye orientation is pitched by
        // 0.0873 rad, about 5 degrees.
        flightState.idleEyePosition = VecMath.set(flightState.idleEyePosition, -1.0F, 2.24F, 10.0F);
        flightState.idleEyeOrientation = VecMath.fromAxisAngle(flightState.idleEyeOrientation, -0.08726389F, unitX);
        flightState.eyeOffset = VecMath.set(flightState.eyeOffset, 0.0F, 0.0F, 0.0F);
        flightState.angularVelocity = VecMath.set(flightState.angularVelocity, 0.0F, 0.0F, 0.0F);
        // A zero angle gives the identity orientation, with body axes aligned to world axes and
        // the nose along +z.
        flightState.orientation = VecMath.fromAxisAngle(flightState.orientation, 0.0F, unitX);
        flightState.worldPosition = VecMath.set(flightState.worldPosition, startOffsetX, 0.0F, -13716.0F);
        flightState.worldVelocity = VecMath.set(flightState.worldVelocity, 0.0F, 0.0F, 100.0F);
        // Each axis of the inverse inertia is 1/(mass·k), with k 102.2, 106.5 and 13.1. The same
        // torque therefore turns the aircraft about 7.8 times faster about z than about x.
        flightState.mass = 90573.0F;
        flightState.inertiaInverse = VecMath.set(flightState.inertiaInverse,
                1.0F / flightState.mass / 102.2F, 1.0F / flightState.mass / 106.5F, 1.0F / flightState.mass / 13.1F);
        updateAtmosphere(flightState);
        flightState.bladeCount = 57;
        flightState.blades = new BodyGeometry[flightState.bladeCount];
        for (int i = 0; i < flightState.bladeCount; i++) {
            flightState.blades[i] = new BodyGeometry();
        }
        // rudder halves
        initControlSurface(flightState.blades[0], 0.0F, 7.11F, -14.82F, 0.0F, 7.11F, -14.4F, 0.0F, 0.9F, -0.4358899F,
                1.0F, 0.0F, 0.0F, 0.4358899F, 0.9F, 1.0F, 9.0F, 0.5F, 1000.0F, PoseTable.rudderCoefficients);
        // Both halves share identical geometry. updateControls deflects blade 0 only to positive
        // angles and blade 1 only to negative ones, so together they act as rudder and split
        // speedbrake.
        initControlSurface(flightState.blades[1], 0.0F, 7.11F, -14.82F, 0.0F, 7.11F, -14.4F, 0.0F, 0.9F, -0.4358899F,
                1.0F, 0.0F, 0.0F, 0.4358899F, 0.9F, 1.0F, 9.0F, 0.5F, 1000.0F, PoseTable.rudderCoefficients);
        // left elevons
        initControlSurface(flightState.blades[2], 5.59F, -1.85F, -10.8F, 5.59F, -1.85F, -10.2F, 1.0F, 0.0F, 0.0F,
                0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 2.28F, 11.45F, 6.0F, 1000.0F,
                PoseTable.elevonCoefficients);
        // Inner and outer elevons on each side share one deflection but differ in position, moment
        // arm and area.
        initControlSurface(flightState.blades[3], 9.75F, -1.85F, -10.77F, 9.75F, -1.85F, -10.2F, 1.0F, 0.0F, 0.0F,
                0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 1.78F, 5.87F, 6.0F, 1000.0F,
                PoseTable.elevonCoefficients);
        // right elevons
        initControlSurface(flightState.blades[4], -5.59F, -1.85F, -10.8F, -5.59F, -1.85F, -10.2F, 1.0F, 0.0F, 0.0F,
                0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 2.28F, 11.45F, 6.0F, 1000.0F,
                PoseTable.elevonCoefficients);
        initControlSurface(flightState.blades[5], -9.75F, -1.85F, -10.77F, -9.75F, -1.85F, -10.2F, 1.0F, 0.0F, 0.0F,
                0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 1.78F, 5.87F, 6.0F, 1000.0F,
                PoseTable.elevonCoefficients);
        // left body and wing sections
        initControlSurface(flightState.blades[6], 0.15F, -1.490164F, 2.508637F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F, 0.0F,
                0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 30.0F, 9.0F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        // The body sections step outward by 0.3 with equal size. From index 11 the wing sections
        // step outward by 0.48, then by 0.658, moving aft and, mostly, shrinking in area toward
        // the tip. Each right-side section mirrors its left twin in x.
        initControlSurface(flightState.blades[7], 0.45000002F, -1.490164F, 2.508637F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 30.0F, 9.0F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[8], 0.75F, -1.490164F, 2.508637F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F, 0.0F,
                0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 30.0F, 9.0F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[9], 1.05F, -1.490164F, 2.508637F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F, 0.0F,
                0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 30.0F, 9.0F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[10], 1.3499999F, -1.490164F, 2.508637F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 30.0F, 9.0F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[11], 2.64F, -1.6292107F, 3.4004264F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 18.4075F, 8.8356F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[12], 3.1200001F, -1.6545792F, 1.8125672F, 0.0F, 0.0F, -3.0F, 1.0F,
                0.0F, 0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 16.2925F, 7.8204F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[13], 3.6000001F, -1.6799475F, 0.22470808F, 0.0F, 0.0F, -3.0F, 1.0F,
                0.0F, 0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 14.1775F, 6.8052F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[14], 4.08F, -1.705316F, -1.3631506F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 12.0625F, 5.79F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[15], 4.5600004F, -1.7306844F, -2.9510095F, 0.0F, 0.0F, -3.0F, 1.0F,
                0.0F, 0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 9.947501F, 4.774801F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[16], 5.129F, -1.7472669F, -3.9837828F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 8.565001F, 5.6357703F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[17], 5.787F, -1.7550633F, -4.47147F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 7.9150004F, 5.2080703F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[18], 6.445F, -1.7628597F, -4.959157F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 7.2650003F, 4.78037F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[19], 7.103F, -1.7706562F, -5.446844F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 6.6150002F, 4.35267F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[20], 7.761F, -1.7784526F, -5.934531F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 5.965F, 3.9249701F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[21], 8.419001F, -1.786249F, -6.4222183F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 5.3150005F, 3.49727F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[22], 9.077F, -1.7940456F, -6.9099054F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 4.6650004F, 3.06957F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[23], 9.735001F, -1.801842F, -7.3975925F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 4.0150003F, 2.64187F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[24], 10.393F, -1.8096384F, -7.8852797F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 3.3649998F, 2.21417F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[25], 11.051001F, -1.8174349F, -8.372967F, 0.0F, 0.0F, -3.0F, 1.0F,
                0.0F, 0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 2.7150004F, 1.7864702F, 2.0F,
                1.0F, PoseTable.wingCoefficients);
        // right body and wing sections
        initControlSurface(flightState.blades[26], -0.15F, -1.490164F, 2.508637F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 30.0F, 9.0F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[27], -0.45000002F, -1.490164F, 2.508637F, 0.0F, 0.0F, -3.0F, 1.0F,
                0.0F, 0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 30.0F, 9.0F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[28], -0.75F, -1.490164F, 2.508637F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 30.0F, 9.0F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[29], -1.05F, -1.490164F, 2.508637F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 30.0F, 9.0F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[30], -1.3499999F, -1.490164F, 2.508637F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 30.0F, 9.0F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[31], -2.64F, -1.6292107F, 3.4004264F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 18.4075F, 8.8356F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[32], -3.1200001F, -1.6545792F, 1.8125672F, 0.0F, 0.0F, -3.0F, 1.0F,
                0.0F, 0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 16.2925F, 7.8204F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[33], -3.6000001F, -1.6799475F, 0.22470808F, 0.0F, 0.0F, -3.0F, 1.0F,
                0.0F, 0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 14.1775F, 6.8052F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[34], -4.08F, -1.705316F, -1.3631506F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 12.0625F, 5.79F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[35], -4.5600004F, -1.7306844F, -2.9510095F, 0.0F, 0.0F, -3.0F, 1.0F,
                0.0F, 0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 9.947501F, 4.774801F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[36], -5.129F, -1.7472669F, -3.9837828F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 8.565001F, 5.6357703F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[37], -5.787F, -1.7550633F, -4.47147F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 7.9150004F, 5.2080703F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[38], -6.445F, -1.7628597F, -4.959157F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 7.2650003F, 4.78037F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[39], -7.103F, -1.7706562F, -5.446844F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 6.6150002F, 4.35267F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[40], -7.761F, -1.7784526F, -5.934531F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 5.965F, 3.9249701F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[41], -8.419001F, -1.786249F, -6.4222183F, 0.0F, 0.0F, -3.0F, 1.0F,
                0.0F, 0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 5.3150005F, 3.49727F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[42], -9.077F, -1.7940456F, -6.9099054F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 4.6650004F, 3.06957F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[43], -9.735001F, -1.801842F, -7.3975925F, 0.0F, 0.0F, -3.0F, 1.0F,
                0.0F, 0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 4.0150003F, 2.64187F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[44], -10.393F, -1.8096384F, -7.8852797F, 0.0F, 0.0F, -3.0F, 1.0F,
                0.0F, 0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 3.3649998F, 2.21417F, 2.0F, 1.0F,
                PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[45], -11.051001F, -1.8174349F, -8.372967F, 0.0F, 0.0F, -3.0F, 1.0F,
                0.0F, 0.0F, 0.0F, 0.9988484F, 0.04797813F, -0.04797813F, 0.9988484F, 2.7150004F, 1.7864702F, 2.0F,
                1.0F, PoseTable.wingCoefficients);
        // vertical fin sections
        initControlSurface(flightState.blades[46], 0.0F, 3.631F, -9.836748F, 0.0F, 0.0F, -3.0F, 0.0F, 1.0F, 0.0F,
                -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 3.7989998F, 2.8948379F, 2.0F, 1.0F, PoseTable.wingCoefficients);
        // Fin sections stack upward and aft with normals along -x, so sideways airflow produces
        // side force on them.
        initControlSurface(flightState.blades[47], 0.0F, 4.393F, -10.520248F, 0.0F, 0.0F, -3.0F, 0.0F, 1.0F, 0.0F,
                -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 3.677F, 2.801874F, 2.0F, 1.0F, PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[48], 0.0F, 5.1549997F, -11.203749F, 0.0F, 0.0F, -3.0F, 0.0F, 1.0F,
                0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 3.555F, 2.70891F, 2.0F, 1.0F, PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[49], 0.0F, 5.917F, -11.887248F, 0.0F, 0.0F, -3.0F, 0.0F, 1.0F, 0.0F,
                -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 3.4329998F, 2.6159458F, 2.0F, 1.0F, PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[50], 0.0F, 6.679F, -12.570748F, 0.0F, 0.0F, -3.0F, 0.0F, 1.0F, 0.0F,
                -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 3.3109999F, 2.522982F, 2.0F, 1.0F, PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[51], 0.0F, 7.441F, -13.254249F, 0.0F, 0.0F, -3.0F, 0.0F, 1.0F, 0.0F,
                -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 3.1890001F, 2.430018F, 2.0F, 1.0F, PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[52], 0.0F, 8.202999F, -13.937749F, 0.0F, 0.0F, -3.0F, 0.0F, 1.0F, 0.0F,
                -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 3.067F, 2.3370538F, 2.0F, 1.0F, PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[53], 0.0F, 8.965F, -14.621248F, 0.0F, 0.0F, -3.0F, 0.0F, 1.0F, 0.0F,
                -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 2.945F, 2.2440898F, 2.0F, 1.0F, PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[54], 0.0F, 9.727F, -15.304749F, 0.0F, 0.0F, -3.0F, 0.0F, 1.0F, 0.0F,
                -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 2.823F, 2.151126F, 2.0F, 1.0F, PoseTable.wingCoefficients);
        initControlSurface(flightState.blades[55], 0.0F, 10.489F, -15.988249F, 0.0F, 0.0F, -3.0F, 0.0F, 1.0F, 0.0F,
                -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 2.7010002F, 2.0581622F, 2.0F, 1.0F, PoseTable.wingCoefficients);
        // fuselage side area
        initControlSurface(flightState.blades[56], 0.0F, 0.0F, 3.0F, 0.0F, 0.0F, -3.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 1.0F, 29.29F, 75.0F, 1.0F, 1.0F, PoseTable.wingCoefficients);
        // landing gear
        flightState.wheelCount = 3;
        // Wheel 0 is the left main at x -3.91, wheel 1 the right main, and wheel 2 the nose gear
        // at z 18.34. stepSimulation, the smoke code and the replay all index them in this order.
        flightState.wheels = new LandingGear[flightState.wheelCount];
        for (int i3 = 0; i3 < flightState.wheelCount; i3++) {
            flightState.wheels[i3] = new LandingGear();
        }
        // The mains get a 0.4 stroke, a 0.555 radius and a 200000 load limit. The nose gets a 0.56
        // stroke, a 0.405 radius and a 100000 limit, with a hundred times the mains' damping
        // fraction.
        initGearWheel(flightState.wheels[0], -3.91F, -5.16F, -2.0F, 0.4F, 0.555F, 200000.0F, 0.001F);
        initGearWheel(flightState.wheels[1], 3.91F, -5.16F, -2.0F, 0.4F, 0.555F, 200000.0F, 0.001F);
        initGearWheel(flightState.wheels[2], 0.0F, -3.81F, 18.34F, 0.56F, 0.405F, 100000.0F, 0.1F);
        // structural ground contact points
        flightState.collisionPointCount = 47;
        flightState.collisionPoints = new Sample[flightState.collisionPointCount];
        for (int i4 = 0; i4 < flightState.collisionPointCount; i4++) {
            flightState.collisionPoints[i4] = new Sample();
        }
        // Collision points come in pairs mirrored across x, and points on the centreline have x
        // equal to 0.
        setDamperPoint(flightState.collisionPoints[0], 0.061547F, 11.334139F, -14.902439F);
        setDamperPoint(flightState.collisionPoints[1], 11.75644F, -1.518812F, -7.722466F);
        setDamperPoint(flightState.collisionPoints[2], -1.377812F, -2.364369F, -5.203526F);
        setDamperPoint(flightState.collisionPoints[3], 3.24692F, -1.947208F, -10.834471F);
        setDamperPoint(flightState.collisionPoints[4], 0.0F, -1.98793F, -10.507867F);
        setDamperPoint(flightState.collisionPoints[5], -0.453336F, -1.977687F, 16.297573F);
        setDamperPoint(flightState.collisionPoints[6], 1.377655F, -2.331816F, -2.342615F);
        setDamperPoint(flightState.collisionPoints[7], 2.406495F, 2.426386F, 13.358839F);
        setDamperPoint(flightState.collisionPoints[8], -0.707251F, 0.462267F, 20.724728F);
        setDamperPoint(flightState.collisionPoints[9], -2.914138F, -2.284235F, -6.79757F);
        setDamperPoint(flightState.collisionPoints[10], 2.50596F, -0.327352F, -13.320915F);
        setDamperPoint(flightState.collisionPoints[11], -0.895063F, 3.433741F, 14.865876F);
        setDamperPoint(flightState.collisionPoints[12], -2.686011F, -2.250186F, -2.342615F);
        setDamperPoint(flightState.collisionPoints[13], 0.784949F, -1.816396F, 18.029116F);
        setDamperPoint(flightState.collisionPoints[14], -0.483592F, -0.871548F, 21.618124F);
        setDamperPoint(flightState.collisionPoints[15], 1.351742F, -1.244066F, 19.734915F);
        setDamperPoint(flightState.collisionPoints[16], -11.237385F, -1.567265F, -5.507601F);
        setDamperPoint(flightState.collisionPoints[17], 1.666556F, 0.932465F, 18.437984F);
        setDamperPoint(flightState.collisionPoints[18], -2.637307F, -1.38678F, -12.873421F);
        setDamperPoint(flightState.collisionPoints[19], 1.404199F, -2.328153F, -7.186255F);
        setDamperPoint(flightState.collisionPoints[20], -0.107429F, 11.535419F, -13.212451F);
        setDamperPoint(flightState.collisionPoints[21], -1.91191F, 1.671829F, 16.666847F);
        setDamperPoint(flightState.collisionPoints[22], 1.377812F, -2.364369F, -5.203526F);
        setDamperPoint(flightState.collisionPoints[23], -3.24692F, -1.947208F, -10.834471F);
        setDamperPoint(flightState.collisionPoints[24], -1.377655F, -2.331816F, -2.342615F);
        setDamperPoint(flightState.collisionPoints[25], 0.453336F, -1.977687F, 16.297573F);
        setDamperPoint(flightState.collisionPoints[26], -2.406495F, 2.426386F, 13.358839F);
        setDamperPoint(flightState.collisionPoints[27], 0.0F, -2.331071F, -7.186255F);
        setDamperPoint(flightState.collisionPoints[28], -0.061547F, 11.334139F, -14.902439F);
        setDamperPoint(flightState.collisionPoints[29], -11.75644F, -1.518812F, -7.722466F);
        setDamperPoint(flightState.collisionPoints[30], 0.895063F, 3.433741F, 14.865876F);
        setDamperPoint(flightState.collisionPoints[31], -0.784949F, -1.816396F, 18.029116F);
        setDamperPoint(flightState.collisionPoints[32], 2.686011F, -2.250186F, -2.342615F);
        setDamperPoint(flightState.collisionPoints[33], 0.483592F, -0.871548F, 21.618124F);
        setDamperPoint(flightState.collisionPoints[34], 0.0F, -2.070544F, 14.671941F);
        setDamperPoint(flightState.collisionPoints[35], 0.707251F, 0.462267F, 20.724728F);
        setDamperPoint(flightState.collisionPoints[36], 2.914138F, -2.284235F, -6.79757F);
        setDamperPoint(flightState.collisionPoints[37], -2.50596F, -0.327352F, -13.320915F);
        setDamperPoint(flightState.collisionPoints[38], 0.0F, -2.244682F, 6.240086F);
        setDamperPoint(flightState.collisionPoints[39], -1.351742F, -1.244066F, 19.734915F);
        setDamperPoint(flightState.collisionPoints[40], 0.0F, -2.381245F, -5.203526F);
        setDamperPoint(flightState.collisionPoints[41], 11.237385F, -1.567265F, -5.507601F);
        setDamperPoint(flightState.collisionPoints[42], -1.666556F, 0.932465F, 18.437984F);
        setDamperPoint(flightState.collisionPoints[43], 2.637307F, -1.38678F, -12.873421F);
        setDamperPoint(flightState.collisionPoints[44], 1.91191F, 1.671829F, 16.666847F);
        setDamperPoint(flightState.collisionPoints[45], -1.404199F, -2.328153F, -7.186255F);
        setDamperPoint(flightState.collisionPoints[46], 0.107429F, 11.535419F, -13.212451F);
        // wingTips share the position vectors of collision points 1 and 29, the outermost points
        // at x ±11.76, so they are references rather than copies.
        flightState.wingTips[0] = flightState.collisionPoints[1].position;
        flightState.wingTips[1] = flightState.collisionPoints[29].position;
        flightState.leftElevon = 0.0F;
        flightState.rightElevon = 0.0F;
        flightState.leftRudder = 0.0F;
        flightState.rightRudder = 0.0F;
        flightState.speedbrakeControl = 0.0F;
        flightState.speedbrakeActual = 0.0F;
        flightState.easKts = 0.0F;
        flightState.altFt = 0.0F;
        flightState.gearDeployed = false;
        flightState.gearFactor = 0.0F;
        // The chute starts armed, and updateChute ignores it until deployChute runs.
        flightState.chuteSystem.chute.state = chuteData.CHUTE_STATE.CHUTE_ARMED;
        flightState.chuteSystem.pivot.set(chuteAttachPoint);
        flightState.chuteSystem.deployed = false;
        flightState.crash = false;
        flightState.frozen = false;
        flightState.wong = false;
        flightState.wow = false;
        flightState.wheelstop = false;
        flightState.groundContact = false;
        flightState.gloadWarning = false;
        flightState.overspeedWarning = false;
        flightState.tireBlown = false;
        flightState.structureDamaged = false;
        flightState.hardCrash = false;
        // Replay time and the once-per-second position log restart from zero.
        flightState.replayTime = 0.0F;
        flightState.elapsedTime = 0.0F;
        flightState.index = 0;
        flightState.landingAnalysis.touchdownTime = 0.0;
        flightState.landingAnalysis.touchdownPointZ = 0.0F;
        flightState.landingAnalysis.touchdownPointX = 0.0F;
        flightState.landingAnalysis.touchdownAirspeed = 0.0F;
        flightState.landingAnalysis.touchdownVerticalSpeed = 0.0F;
        flightState.landingAnalysis.nosewheelTouchdownAirspeed = 0.0F;
        flightState.landingAnalysis.nosewheelTouchdownVerticalSpeed = 0.0F;
        flightState.landingAnalysis.maxWeightMainLeft = 0.0F;
        flightState.landingAnalysis.maxWeightMainLeftTime = 0.0F;
        flightState.landingAnalysis.maxWeightMainRight = 0.0F;
        flightState.landingAnalysis.maxWeightMainRightTime = 0.0F;
        flightState.landingAnalysis.maxWeightNoseWheel = 0.0F;
        flightState.landingAnalysis.maxWeightNoseWheelTime = 0.0F;
        flightState.landingAnalysis.maxDistToCenterline = 0.0F;
        flightState.landingAnalysis.wheelStopPointZ = 0.0F;
        flightState.landingAnalysis.maxGroundspeed = 0.0F;
        flightState.landingAnalysis.overspeed = false;
        flightState.landingAnalysis.gloadLimit = false;
        flightState.landingAnalysis.dataSaved = false;
        flightState.landingAnalysis.score = null;
        flightState.landingAnalysis.bouncedLanding = false;
        // These achievement flags start true, and stepSimulation can only clear them.
        flightState.landingAnalysis.bravery = true;
        flightState.landingAnalysis.dareDevil = true;
        flightState.landingAnalysis.stuckSpeedbrakeApproach = true;
        flightState.landingAnalysis.noGuidanceApproach = true;
        flightState.landingAnalysis.barrellRolls = 0;
        flightState.landingAnalysis.rollState = Def.RollState.LEVEL;
        flightState.landingAnalysis.hacGroundtrack = 0.0F;
        flightState.landingAnalysis.hacGlideslope = 0.0F;
        flightState.landingAnalysis.finalGroundtrack = 0.0F;
        flightState.landingAnalysis.finalGlideslope = 0.0F;
        flightState.landingAnalysis.preflareGlideslope = 0.0F;
        flightState.normalAcceleration = 1.0F;
        // One control update with dt 1 and neutral inputs derives the deflections and the section
        // geometry before the first step.
        updateControls(flightState, 1.0F, 0.0F, 0.0F);
        flightState.navRangeSeed = Def.nextRandomFloat() * 1000.0F;
        flightState.navAzimuthSeed = Def.nextRandomFloat() * 1000.0F;
        flightState.gearState = Def.GearState.GEAR_NOT_ARMED;
        flightState.testTime = 0.0;
        flightState.replay.replayIndex = 0;
        flightState.replay.replayTimeTicks = 0;
        flightState.replay.roundRobin = 0;
        flightState.replay.replayStartIndex = 0;
        flightState.replay.replayPercentage = 0.0F;
        flightState.timeTick = 0;
        // A fresh ring of REPLAY_STATE_COUNT empty frames replaces any previous recording.
        flightState.replay.replay = new replayState[replayType.REPLAY_STATE_COUNT];
        for (int i5 = 0; i5 < replayType.REPLAY_STATE_COUNT; i5++) {
            flightState.replay.replay[i5] = new replayState();
            flightState.replay.replay[i5].soundFile = null;
        }
        flightState.smoke.leftEnabled = false;
        flightState.smoke.rightEnabled = false;
        flightState.smoke.noseEnabled = false;
        initSmokeParticles(flightState, flightState.smoke.leftParticles, flightState.smoke.leftSprites);
        initSmokeParticles(flightState, flightState.smoke.rightParticles, flightState.smoke.rightSprites);
        initSmokeParticles(flightState, flightState.smoke.noseParticles, flightState.smoke.noseSprites);
        // With enough heap, smoke snapshot slot 0 is an unemitted state with every age at 999, and
        // live snapshots start at index 1.
        if (Runtime.getRuntime().maxMemory() > Settings2.getInstance().smokeReplayMinMemory) {
            flightState.replay.smokeReplay[0] = new smokeParticlesReplayState();
            for (int i6 = 0; i6 < 80; i6++) {
                flightState.replay.smokeReplay[0].smokeAgeLeft[i6] = 999;
                flightState.replay.smokeReplay[0].smokeAgeRight[i6] = 999;
                flightState.replay.smokeReplay[0].smokeAgeNose[i6] = 999;
            }
            flightState.replay.smokeReplayIndex = 1;
        }
        // The fade curve is shared by all particles and rebuilt on every init. For example, index
        // 35 gives 0.125·cos(π/2)+0.125 = 0.125.
        smokeFadeCurve[0] = 0.0F;
        for (int i9 = 1; i9 < 70; i9++) {
            smokeFadeCurve[i9] = (float) (Math.cos(i9 / 70.0F * 3.1415927F) * 0.125 + 0.125);
        }
    }

    /**
     * Puts each of the 80 particles of one wheel into a waiting state with random drift. The nose
     * set is recognised by array identity and gets no vertical drift.
     */
    private static void initSmokeParticles(FlightState flightState, SmokeParticle[] p, PointSprite[] q) {
        for (int i = 0; i < 80; i++) {
            boolean isNose;
            if (p == flightState.smoke.noseParticles) {
                isNose = true;
            } else {
                isNose = false;
            }
            // Starting lifetimes are -6 for particle 0, -5 for particles 1 to 16, and so on up to
            // -1 for particle 79, because Java's cast truncates toward zero. Particles therefore
            // emit in groups over the first ticks of smoke.
            p[i].lifetime = (int) (-5.0F + i % 80 * 5.0F / 80.0F) - 1;
            p[i].offset = i % 16.0F * 5.0F / 80.0F;
            p[i].acceleration = new vector(Def.nextRandomFloat() * 1.0F - 0.5F,
                    isNose ? 0.0F : Def.nextRandomFloat() * 1.0F - 0.0F, 2.0F * Def.nextRandomFloat() - 1.0F);
            // windFactor lies between 0.70 and 0.95 and favours the high end because the random
            // value is raised to 1.5. A higher value keeps a particle's earlier velocity longer.
            p[i].windFactor = 0.95F - (float) Math.pow(Def.nextRandomFloat(), 1.5) * 0.25F;
            p[i].random = Def.nextRandomFloat() + 1.0F;
            q[i].color = new Color();
            updateSmokeVisual(p[i], q[i], isNose);
        }
    }

    /**
     * Integrates the pilot commands into control surface deflections and wheel brakes.
     *
     * @param flightState current flight state
     * @param dt actuator rate scale
     * @param rollInput roll command
     * @param pitchInput pitch command
     */
    public static void updateControls(FlightState flightState, float dt, float rollInput, float pitchInput) {
        // Turns roll and pitch inputs and the rudder and speedbrake settings into rate-limited
        // surface angles, wheel brakes and nose steering. It then rotates the affected sections so
        // the next stepSimulation sees them. With throttle assist or during replay, yaw and brakes
        // are derived from roll; with yaw assist or during replay, the elevator trim follows the
        // speedbrake.
        Settings2 settings = Settings2.getInstance();
        SimSettings sim = SimSettings.getInstance();
        float yaw;
        if (!sim.isThrottleAssistOn() && !sim.replayActive) {
            // On the ground with accelerometer control and no tilt braking, yaw starts at zero and
            // is taken from differential braking further down.
            if (flightState.wow && !settings.wheelbrakesTilt && settings.control == Def.Control.ACCELEROMETER) {
                yaw = 0.0F;
            } else {
                yaw = flightState.rudderControl;
            }
        } else {
            // Assisted yaw is -2 times roll, scaled by height: full at 0 ft and zero at 50 ft and
            // above, capped at 1. At 25 ft with roll -0.5 it is 0.5·1 = 0.5.
            yaw = Math.min(1.0F, Math.max(0.0F, 50.0F - flightState.altFt) / 50.0F * -rollInput * 2.0F);
            if (sim.replayActive && flightState.wong) {
                yaw *= 0.2F;
            }
            // Replay braking is 0.4 once the nose is down. A differential of 2 times yaw is added
            // only while both mains are in contact, and each brake is clamped to 0..1.
            if (sim.replayActive) {
                float baseBrake;
                if (!flightState.wong) {
                    baseBrake = 0.0F;
                } else {
                    baseBrake = 0.4F;
                }
                float differential;
                if (flightState.wheels[0].contact && flightState.wheels[1].contact) {
                    differential = 2.0F;
                } else {
                    differential = 0.0F;
                }
                flightState.wheels[0].brake = Math.min(1.0F, Math.max(0.0F, -yaw * differential + baseBrake));
                flightState.wheels[1].brake = Math.min(1.0F, Math.max(0.0F, baseBrake + differential * yaw));
            }
        }
        float trim = 0.0F;
        // Trim comes from the speedbrake tables. Airborne it is speedbrakeTrim at the current
        // setting. On the ground, the ground table's change from a fixed index (27 at KSC, 35
        // elsewhere) is added to the airborne value at that index. At KSC with speedbrakeActual
        // 0.27 the ground terms cancel, leaving 0.084366.
        if (sim.isYawAssistOn() || sim.replayActive) {
            if (flightState.wow) {
                int index;
                if (settings.area == Def.Area.KSC) {
                    index = 27;
                } else {
                    index = 35;
                }
                float airTrim = speedbrakeTrim[index];
                float groundTrim = speedbrakeTrimGround[index];
                trim = speedbrakeTrimGround[(int) (flightState.speedbrakeActual * 100.0F)] - groundTrim + airTrim;
            } else {
                trim = speedbrakeTrim[(int) (flightState.speedbrakeActual * 100.0F)];
            }
        }
        if (!sim.replayActive) {
            float baseBrake;
            if (settings.control == Def.Control.ACCELEROMETER) {
                // Without tilt braking the brakes are set elsewhere, and on the ground yaw reads
                // their difference: right brake full and left off gives 0.25.
                if (!settings.wheelbrakesTilt) {
                    if (flightState.wow) {
                        yaw = (flightState.wheels[1].brake - flightState.wheels[0].brake) * 0.25F;
                    }
                } else {
                    if (flightState.wong) {
                        // Tilt braking: once the nose is down, pitch input below 0.5 brakes both
                        // wheels by 0.5 - pitch. Yaw then splits the brakes by ±2·yaw, and each is
                        // clamped to 0..1.
                        baseBrake = (float) Math.max(0.0, (0.5 - pitchInput) * 1.0);
                    } else {
                        baseBrake = 0.0F;
                    }
                    flightState.wheels[0].brake = Math.min(1.0F, Math.max(0.0F, -yaw * 2.0F + baseBrake));
                    flightState.wheels[1].brake = Math.min(1.0F, Math.max(0.0F, baseBrake + 2.0F * yaw));
                }
            } else if (flightState.wow) {
                if (sim.isThrottleAssistOn()) {
                    yaw = -rollInput * 0.2F;
                } else {
                    yaw = flightState.rudderControl;
                }
                if (sim.isPitchBraking()) {
                    if (flightState.wong) {
                        baseBrake = (float) Math.max(0.0, (0.5 - pitchInput) * 1.0);
                    } else {
                        baseBrake = 0.0F;
                    }
                } else {
                    baseBrake = Math.max(0.0F, (flightState.speedbrakeControl - 0.5F) * 1.0F);
                }
                flightState.wheels[0].brake = Math.min(1.0F, Math.max(0.0F, -yaw * 2.0F + baseBrake));
                flightState.wheels[1].brake = Math.min(1.0F, Math.max(0.0F, baseBrake + 2.0F * yaw));
            }
        }
        float elevatorDeg;
        if (flightState.wong) {
            // Once the nose wheel is down, the elevons are driven to -10 degrees and roll input is
            // ignored.
            elevatorDeg = -10.0F;
        } else {
            // Airborne pitch is trim plus half the pitch input, times 33 degrees; pitch 1 with no
            // trim asks for 16.5 degrees.
            elevatorDeg = (trim + 0.5F * pitchInput) * 33.0F;
        }
        float aileronDeg;
        if (flightState.wong) {
            aileronDeg = 0.0F;
        } else {
            aileronDeg = 18.0F * rollInput;
        }
        // Rudder and speedbrake share the two rudder halves. A speedbrake setting of 0.5 opens
        // them to +22.5 and -22.5 degrees, and a rudder command shifts both halves the same way.
        float rudderDeg = yaw * 27.0F;
        float speedbrakeDeg = 45.0F * flightState.speedbrakeControl;
        // Nose steering follows differential braking at 2 degrees per unit of brake difference,
        // limited to ±9 degrees.
        float steerDeg = (flightState.wheels[1].brake - flightState.wheels[0].brake) * 2.0F;
        // Elevon targets mix pitch and roll and are clamped to -18..33 degrees. With elevator 10
        // and aileron 18, the left asks for -8 and the right for 28.
        float leftElevonTarget = Math.max(-18.0F, Math.min(33.0F, elevatorDeg - aileronDeg)) * 0.017453292F;
        float rightElevonTarget = Math.max(-18.0F, Math.min(33.0F, elevatorDeg + aileronDeg)) * 0.017453292F;
        float leftRudderTarget = Math.max(-45.0F, Math.min(45.0F, -rudderDeg + speedbrakeDeg)) * 0.017453292F;
        float rightRudderTarget = Math.max(-45.0F, Math.min(45.0F, -rudderDeg - speedbrakeDeg)) * 0.017453292F;
        float steerTarget = Math.max(-9.0F, Math.min(9.0F, steerDeg)) * 0.017453292F;
        float leftElevonError = flightState.leftElevon - leftElevonTarget;
        float rightElevonError = flightState.rightElevon - rightElevonTarget;
        float leftRudderError = flightState.leftRudder - leftRudderTarget;
        float rightRudderError = flightState.rightRudder - rightRudderTarget;
        LandingGear noseGear = flightState.wheels[2];
        float steerError = noseGear.steerAngle - steerTarget;
        boolean slowActuators = settings.landingFlagG;
        // Per call, each surface moves at most rate·dt. With dt 0.1, the elevons move up to 2
        // degrees and the rudders 1 degree.
        float elevonRate = (slowActuators ? 13.9F : 20.0F) * 0.017453292F * dt;
        float rudderRate = (slowActuators ? 6.0F : 10.0F) * 0.017453292F * dt;
        // Each surface moves toward its target at a limited rate of degrees per unit dt.
        // a hydraulics failure (landingFlagG) slows the elevons to 13.9 and the rudders to 6.
        float leftElevonStep = Math.min(elevonRate, Math.max(-elevonRate, leftElevonError));
        float rightElevonStep = Math.min(elevonRate, Math.max(-elevonRate, rightElevonError));
        float leftRudderStep = Math.min(rudderRate, Math.max(-rudderRate, leftRudderError));
        float rightRudderStep = Math.min(rudderRate, Math.max(-rudderRate, rightRudderError));
        float steerStep = Math.min(rudderRate, Math.max(-rudderRate, steerError));
        // Errors are current minus target, so subtracting the clamped step moves each surface
        // toward its target without overshooting.
        flightState.leftElevon -= leftElevonStep;
        flightState.rightElevon -= rightElevonStep;
        flightState.leftRudder -= leftRudderStep;
        flightState.rightRudder -= rightRudderStep;
        // landingFlagH overrides both halves with a fixed split of flagI·45 degrees, ignoring the
        // rudder and speedbrake commands.
        if (settings.landingFlagH) {
            flightState.leftRudder = settings.flagI * 45.0F * 0.017453292F;
            flightState.rightRudder = -flightState.leftRudder;
        }
        // speedbrakeActual is the mean opening of the two halves as a fraction of 45 degrees. It
        // indexes the trim tables on the next call.
        flightState.speedbrakeActual = (flightState.leftRudder - flightState.rightRudder) / 0.017453292F / 2.0F / 45.0F;
        // Blade 0 takes only positive and blade 1 only negative angles. A pure rudder command
        // therefore deflects just one half, while the speedbrake opens both.
        updateControlSurface(flightState.blades[0], Math.max(0.0F, flightState.leftRudder));
        updateControlSurface(flightState.blades[1], Math.min(0.0F, flightState.rightRudder));
        updateControlSurface(flightState.blades[2], flightState.leftElevon);
        updateControlSurface(flightState.blades[3], flightState.leftElevon);
        updateControlSurface(flightState.blades[4], flightState.rightElevon);
        updateControlSurface(flightState.blades[5], flightState.rightElevon);
        // The nose gear steers by the rate-limited step, using the rudder rate.
        updateGearCompression(noseGear, noseGear.steerAngle - steerStep);
    }

    /**
     * Particles are visible from lifetime 0 to 69. Size grows from 3 to 16.8 times the particle's
     * random factor, and alpha follows smokeFadeCurve. Nose particles are drawn at 0.75 size and
     * half alpha. Lifetime 30 with random 1.5 gives size 13.5 and alpha 38.
     */
    private static PointSprite updateSmokeVisual(SmokeParticle p, PointSprite s, boolean nose) {
        if (p.lifetime >= 0 && p.lifetime < 70) {
            float ft = p.lifetime / 60.0F;
            float f = (nose ? 0.5F : 1.0F) * smokeFadeCurve[p.lifetime];
            s.size = (nose ? 0.75F : 1.0F) * ((ft * 12.0F + 3.0F) * p.random);
            s.color.set(255, 255, 255, (int) (f * 255.0F));
        } else {
            // Waiting, unemitted and expired particles get zero size and zero alpha, so nothing is
            // drawn for them.
            s.size = 0.0F;
            s.color.set(255, 255, 255, 0);
        }
        return s;
    }

    /**
     * Ages the particle by one tick and places it by stage. Waiting particles ride just ahead of
     * the wheel, age 0 emits at ground level behind it, and ages 1 to 69 drift in a wake vortex
     * and the wind. The nose wheel is recognised by its x being exactly 0.
     */
    private static void updateSmokeParticle(
            FlightState flightState,
            LandingGear wheel,
            vector wind,
            SmokeParticle p,
            PointSprite s) {
        p.lifetime++;
        boolean nose;
        if (wheel.position.x == 0.0F) {
            nose = true;
        } else {
            nose = false;
        }
        updateSmokeVisual(p, s, nose);
        if (p.lifetime < 0) {
            // A waiting particle sits offset/60 s of travel ahead of the wheel, at a height tied
            // to its size.
            p.origin = VecMath.addScaled(wheel.worldPos, flightState.worldVelocity, 0.016666668F * p.offset, p.origin);
            s.position.x = p.origin.x;
            s.position.y = s.size * 0.1F;
            s.position.z = p.origin.z;
        } else if (p.lifetime == 0) {
            // On emission the origin is placed (offset - 0.1)/60 s of travel behind the wheel, on
            // the ground. The particle's frame is fixed: forward along the horizontal velocity and
            // swirl sideways, negated for wheels at negative x so the two mains mirror each other.
            p.origin = VecMath.addScaled(wheel.worldPos, flightState.worldVelocity, -0.016666668F * (p.offset - 0.1F),
                    p.origin);
            p.origin.y = 0.0F;
            p.forward.x = flightState.worldVelocity.x;
            p.forward.y = 0.0F;
            p.forward.z = flightState.worldVelocity.z;
            s.position.x = p.origin.x;
            s.position.y = s.size * 0.1F;
            s.position.z = p.origin.z;
            // Local position starts at x -0.44 for main wheels. Local x runs along swirl, y points
            // up and z runs along forward.
            VecMath.set(p.position, nose ? 0.0F : -0.44F, 0.0F, 0.0F);
            // The initial velocity is the aircraft velocity in body axes, which the windFactor
            // blend then bleeds toward the vortex field.
            p.velocity = VecMath.rotate(flightState.worldVelocity, flightState.orientation, p.velocity);
            p.forward = VecMath.normalize(p.forward, p.forward);
            p.swirl = VecMath.cross(worldUp, p.forward, p.swirl);
            if (wheel.position.x < 0.0F) {
                p.swirl = VecMath.scale(p.swirl, -1.0F, p.swirl);
            }
        } else if (p.lifetime < 70) {
            float t = p.lifetime / 60.0F;
            // Main-wheel smoke circles vortexCenter in the local x-y plane at a speed falling as
            // 1/distance: a tangential term (-dY, dX)/d² plus an inward pull of 0.4 of that. Nose
            // smoke gets no vortex.
            float dX = p.position.x - vortexCenter.x;
            float dY = p.position.y - vortexCenter.y;
            float distSq = dY * dY + dX * dX;
            float x;
            float y;
            if (nose) {
                x = 0.0F;
                y = 0.0F;
            } else {
                x = -dY / distSq * 1.0F - dX / distSq * 0.4F;
                y = dX / distSq * 1.0F - dY / distSq * 0.4F;
            }
            // Random drift is added, y gets a sink that grows with age at 0.125 per second, and
            // the whole field is scaled by 200.
            x = x + p.acceleration.x * 0.1F;
            y = y + p.acceleration.y * 0.1F;
            float z = p.acceleration.z * 0.1F;
            VecMath.set(tmpCurveVec, x * 200.0F, (y - 0.125F * t) * 200.0F, z * 200.0F);
            vector curve = tmpCurveVec;
            // Main-wheel smoke also gets a forward push of aircraft speed minus
            // 1000·sqrt(distance), clamped at zero, so it only acts near the vortex core. At a
            // distance of 0.01 the push is reduced by 100, so at 80 m/s it vanishes.
            if (!nose) {
                double baseZ = curve.z;
                curve.z = (float) (Math.max(0.0,
                        VecMath.length(flightState.worldVelocity) - Math.pow(distSq, 0.25) * 1000.0) + baseZ);
            }
            // Velocity relaxes toward the field by 1 - windFactor per tick, between 5 % and 30 %.
            float windFactor = p.windFactor;
            p.velocity.x = p.velocity.x * windFactor + curve.x * (1.0F - windFactor);
            p.velocity.y = p.velocity.y * windFactor + curve.y * (1.0F - windFactor);
            p.velocity.z = (1.0F - windFactor) * curve.z + p.velocity.z * windFactor;
            p.position.x += p.velocity.x * 0.016666668F;
            p.position.y += p.velocity.y * 0.016666668F;
            p.position.z += p.velocity.z * 0.016666668F;
            // account for the particle's size
            if (p.position.y < s.size * 0.1F) {
                p.position.y = s.size * 0.1F;
            }
            // World position is the origin plus the local offset along swirl and forward, minus
            // the ambient wind times the age in seconds.
            s.position.x = p.origin.x + p.swirl.x * p.position.x + p.forward.x * p.position.z - wind.x * t;
            s.position.y = p.origin.y + p.position.y - wind.y * t;
            s.position.z = p.origin.z + p.swirl.z * p.position.x + p.forward.z * p.position.z - wind.z * t;
        }
    }

    public static void deployChute(FlightState flightState) {
        // Deployment is immediate, but stepSimulation's drag ramp gives no chute force for the
        // first second.
        flightState.chuteSystem.chute.state = chuteData.CHUTE_STATE.CHUTE_DEPLOYED;
        // deployTime takes the deployment time, from which the drag ramp and the chute animation
        // are timed.
        flightState.chuteSystem.deployTime = flightState.replayTime;
    }

    public static void jettisonChute(FlightState flightState) {
        // Copies the chute's current data into pilotChute, then stamps jettisonTime, from which
        // the sway fade, the collapse and the drop in updateChute are timed.
        flightState.chuteSystem.chute.state = chuteData.CHUTE_STATE.CHUTE_JETTISONED;
        flightState.chuteSystem.pilotChute.set(flightState.chuteSystem.chute);
        flightState.chuteSystem.jettisonTime = flightState.replayTime;
    }
}
