/*
 * Builds a fixed tree of TransformNode parts for the orbiter model, poses its moving parts from
 * simulation values, sets the GL lights, and draws it. The private constructor builds the tree
 * once when the class initializes. After that, static setters write each node's angle, offset or
 * enabled flag: setGearPosition drives doors, struts and drag braces from one gear value,
 * updateWings moves the lower struts and torque arms, and the other setters copy control surface,
 * steering and wheel values. Linkage angles come from solveTriangle and rotateVector2, which share
 * static scratch arrays, so these methods expect one caller at a time. render lights the scene,
 * draws an optional horizon layer, then draws the tree in the aircraft's frame and, when
 * reflection is on, a mirrored copy.
 */
package com.a.a.orbiter;

import android.opengl.GLES11;
import android.util.Log;

import com.lannonia.gl.Horizon;
import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.quat;
import net.dorlevia.fsim.types.vecmath.vector;

public final class OrbiterModel {

	/**
	 * Created in a static initializer placed before every other static field of the class. The
	 * constructor therefore runs while legAngles, the down vectors, the lamp vectors and
	 * makeColor's array are still null, and it must not touch any of them.
	 */
	private static OrbiterModel instance = new OrbiterModel();

	/**
	 * Each node is assigned once by the constructor during class initialization. Any static method
	 * call initializes the class first, so these are set before a setter or render can read them.
	 */
	public static TransformNode orbiter;
	public static TransformNode leftElevon;
	public static TransformNode rightElevon;
	public static TransformNode leftRudder;
	public static TransformNode rightRudder;
	public static TransformNode noseLeftGeardoor;
	public static TransformNode noseRightGeardoor;
	public static TransformNode noseUpperShockStrut;
	public static TransformNode noseLowerDragbraceassembly;
	public static TransformNode noseSteeringAssembly;
	public static TransformNode noseUpperTorquearm;
	public static TransformNode noseLowerShockStrut;
	public static TransformNode noseLowerTorquearm;
	public static TransformNode noseWheels;
	public static TransformNode noseUpperDragbraceassembly;
	public static TransformNode mainLeftGeardoor;
	public static TransformNode mainLeftUpperShockStrut;
	public static TransformNode mainLeftLowerShockStrut;
	public static TransformNode mainLeftLowerTorquearm;
	public static TransformNode mainLeftWheels;
	public static TransformNode mainLeftLowerDragbraceassembly;
	public static TransformNode mainLeftUpperTorquearm;
	public static TransformNode mainLeftUpperDragbraceassembly;
	public static TransformNode mainRightGeardoor;
	public static TransformNode mainRightUpperShockStrut;
	public static TransformNode mainRightLowerShockStrut;
	public static TransformNode mainRightLowerTorquearm;
	public static TransformNode mainRightWheels;
	public static TransformNode mainRightLowerDragbraceassembly;
	public static TransformNode mainRightUpperTorquearm;
	public static TransformNode mainRightUpperDragbraceassembly;

	/**
	 * Each node's first number equals the previous node's first number plus twice its second, so
	 * the blocks sit end to end. For example, 0 + 2 × 11088 = 22176 for leftElevon, and 22176 + 2
	 * × 204 = 22584 for rightElevon. Inserting or resizing a node means shifting the starts of
	 * every node after it.
	 */
	private OrbiterModel() {

		orbiter = new TransformNode("orbiter", 0, 11088, new vector(0.0, 0.0, 0.0),
				new vector(1.0, 0.0, 0.0));
		leftElevon = new TransformNode("leftElevon", 22176, 204, new vector(
				-3.107802, -1.865744, -7.232407), new vector(-8.528582,
				0.45194495, 0.13302517));
		rightElevon = new TransformNode("rightElevon", 22584, 204,
				new vector(3.107802, -1.865744, -7.232407), new vector(
						8.528582, 0.45194495, 0.13302517));
		leftRudder = new TransformNode("leftRudder", 22992, 156, new vector(
				0, 10.843777, -13.503739), new vector(0, -5.069187, 3.630846));
		rightRudder = new TransformNode("rightRudder", 23304, 156,
				new vector(0, 10.843777, -13.503739), new vector(0,
						-5.069187, 3.630846));
		noseLeftGeardoor = new TransformNode("noseLeftGeardoor", 23616, 150,
				new vector(-0.611535, -1.331821, 20.90489), new vector(0,
						-0.51824605, -2.8807793));
		noseRightGeardoor = new TransformNode("noseRightGeardoor", 23916, 150,
				new vector(0.611535, -1.331821, 20.90489), new vector(0,
						-0.51824605, -2.8807793));
		noseUpperShockStrut = new TransformNode("noseUpperShockStrut", 24216,
				444, new vector(0, -1.572803, 18.286366), new vector(1.0, 0.0, 0.0));
		noseLowerDragbraceassembly = new TransformNode(
				"noseLowerDragbraceassembly", 25104, 84, new vector(0,
						-2.356331, 18.494797), new vector(1.0, 0.0, 0.0));
		noseSteeringAssembly = new TransformNode("noseSteeringAssembly", 25272,
				180, new vector(0, -2.762119, 18.364115), new vector(0,
						-0.09946084, 0.006801605));
		noseUpperTorquearm = new TransformNode("noseUpperTorquearm", 25632,
				132, new vector(0, -2.645187, 18.271395),
				new vector(1.0, 0.0, 0.0));
		// The lower shock struts get a zero first vector because updateWings replaces their offset
		// on every call.
		noseLowerShockStrut = new TransformNode("noseLowerShockStrut", 25896,
				312, new vector(0.0, 0.0, 0.0), new vector(1.0, 0.0, 0.0));
		noseLowerTorquearm = new TransformNode("noseLowerTorquearm", 26520, 132,
				new vector(0, -3.467408, 18.204514), new vector(1.0, 0.0, 0.0));
		noseWheels = new TransformNode("noseWheels", 26784, 1536, new vector(0,
				-3.412885, 18.304483), new vector(1.0, 0.0, 0.0));
		noseUpperDragbraceassembly = new TransformNode(
				"noseUpperDragbraceassembly", 29856, 228, new vector(0,
						-0.779562, 19.518013), new vector(1.0, 0.0, 0.0));
		mainLeftGeardoor = new TransformNode("mainLeftGeardoor", 30312, 60,
				new vector(-4.236076, -2.014269, 1.510952), new vector(0,
						-0.10681081, -3.853567));
		mainLeftUpperShockStrut = new TransformNode("mainLeftUpperShockStrut",
				30432, 504, new vector(0, -1.894434, -2.088207), new vector(1.0,
						0.0, 0.0));
		mainLeftLowerShockStrut = new TransformNode("mainLeftLowerShockStrut",
				31440, 408, new vector(0.0, 0.0, 0.0), new vector(1.0, 0.0, 0.0));
		mainLeftLowerTorquearm = new TransformNode("mainLeftLowerTorquearm",
				32256, 84, new vector(0, -4.525559, -2.158227), new vector(1.0,
						0.0, 0.0));
		mainLeftWheels = new TransformNode("mainLeftWheels", 32424, 1536,
				new vector(0, -4.607692, -2.000000), new vector(1.0, 0.0, 0.0));
		mainLeftLowerDragbraceassembly = new TransformNode(
				"mainLeftLowerDragbraceassembly", 35496, 84, new vector(0,
						-3.560296, -1.813707), new vector(1.0, 0.0, 0.0));
		mainLeftUpperTorquearm = new TransformNode("mainLeftUpperTorquearm",
				35664, 84, new vector(0, -3.965248, -2.242737),
				new vector(1.0, 0.0, 0.0));
		mainLeftUpperDragbraceassembly = new TransformNode(
				"mainLeftUpperDragbraceassembly", 35832, 228, new vector(0,
						-1.031373, -0.379585), new vector(1.0, 0.0, 0.0));
		mainRightGeardoor = new TransformNode("mainRightGeardoor", 36288, 60,
				new vector(4.236076, -2.014269, 1.510952), new vector(0,
						-0.10681081, -3.853567));
		mainRightUpperShockStrut = new TransformNode(
				"mainRightUpperShockStrut", 36408, 504, new vector(0,
						-1.894434, -2.088207), new vector(1.0, 0.0, 0.0));
		mainRightLowerShockStrut = new TransformNode(
				"mainRightLowerShockStrut", 37416, 408, new vector(0.0, 0.0, 0.0),
				new vector(1.0, 0.0, 0.0));
		mainRightLowerTorquearm = new TransformNode("mainRightLowerTorquearm",
				38232, 84, new vector(0, -4.525559, -2.158227), new vector(1.0,
						0.0, 0.0));
		mainRightWheels = new TransformNode("mainRightWheels", 38400, 1536,
				new vector(0, -4.607692, -2.000000), new vector(1.0, 0.0, 0.0));
		mainRightLowerDragbraceassembly = new TransformNode(
				"mainRightLowerDragbraceassembly", 41472, 84, new vector(0,
						-3.560296, -1.813707), new vector(1.0, 0.0, 0.0));
		mainRightUpperTorquearm = new TransformNode("mainRightUpperTorquearm",
				41640, 84, new vector(0, -3.965248, -2.242737), new vector(1.0,
						0.0, 0.0));
		mainRightUpperDragbraceassembly = new TransformNode(
				"mainRightUpperDragbraceassembly", 41808, 228, new vector(0,
						-1.031373, -0.379585), new vector(1.0, 0.0, 0.0));

		// Only the control surfaces, doors, upper struts and upper drag braces hang directly under
		// the root. Every other part reaches the root through an upper strut.
		orbiter.addChild(leftElevon);
		orbiter.addChild(rightElevon);
		orbiter.addChild(leftRudder);
		orbiter.addChild(rightRudder);
		orbiter.addChild(noseLeftGeardoor);
		orbiter.addChild(noseRightGeardoor);
		orbiter.addChild(noseUpperShockStrut);
		orbiter.addChild(noseUpperDragbraceassembly);
		orbiter.addChild(mainLeftGeardoor);
		orbiter.addChild(mainLeftUpperShockStrut);
		orbiter.addChild(mainLeftUpperDragbraceassembly);
		orbiter.addChild(mainRightGeardoor);
		orbiter.addChild(mainRightUpperShockStrut);
		orbiter.addChild(mainRightUpperDragbraceassembly);

		// The nose chain runs upper strut → steering assembly → lower strut → wheels and lower
		// torque arm. Steering therefore carries the lower strut and the wheels with it.
		noseUpperShockStrut.addChild(noseLowerDragbraceassembly);
		noseUpperShockStrut.addChild(noseSteeringAssembly);
		noseSteeringAssembly.addChild(noseUpperTorquearm);
		noseSteeringAssembly.addChild(noseLowerShockStrut);
		noseLowerShockStrut.addChild(noseLowerTorquearm);
		noseLowerShockStrut.addChild(noseWheels);

		// The main legs have no steering node. Their lower strut, lower drag brace and upper
		// torque arm hang straight from the upper strut.
		mainLeftUpperShockStrut.addChild(mainLeftLowerShockStrut);
		mainLeftUpperShockStrut.addChild(mainLeftLowerDragbraceassembly);
		mainLeftUpperShockStrut.addChild(mainLeftUpperTorquearm);
		mainLeftLowerShockStrut.addChild(mainLeftLowerTorquearm);
		mainLeftLowerShockStrut.addChild(mainLeftWheels);

		mainRightUpperShockStrut.addChild(mainRightLowerShockStrut);
		mainRightUpperShockStrut.addChild(mainRightLowerDragbraceassembly);
		mainRightUpperShockStrut.addChild(mainRightUpperTorquearm);
		mainRightLowerShockStrut.addChild(mainRightLowerTorquearm);
		mainRightLowerShockStrut.addChild(mainRightWheels);

		// Both main upper drag braces start hidden. setGearPosition re-enables them, together with
		// the nose brace and the struts, once its position is above zero.
		mainLeftUpperDragbraceassembly.enabled = false;
		mainRightUpperDragbraceassembly.enabled = false;

		orbiter.printTree("");
		Log.v("Orbiter", "initialized...");
	}

	public static OrbiterModel getInstance() {
		return instance;
	}

	/**
	 * Scratch outputs shared by every call to solveTriangle and rotateVector2. Each call
	 * overwrites them, so a caller must read legAngles and rotationPair before the next solve.
	 */
	private static float[] legAngles = new float[3];
	private static float[] rotationPair = new float[2];

	// Heron's formula gives the triangle's area, from which the angles at
	// both ends of the base follow
	private static void solveTriangle(float x1, float y1, float x2, float y2,
	        float mainTorqueArmSize, float lowerTorqueArmSize, float[] result) {

		// The base is the segment from (x1, y1) to (x2, y2). The two arm lengths are the other two
		// sides of the triangle.
		float distance = (float) Math.sqrt((y1 - y2) * (y1 - y2) + (x1 - x2)
		        * (x1 - x2));
		// Heron's formula. For arms 3 and 4 on a base of 5, s = 6 and area = √(1·3·6·2) = 6. If
		// the three lengths cannot close a triangle, the radicand is negative and every angle
		// comes out NaN.
		float s = (mainTorqueArmSize + lowerTorqueArmSize + distance) * 0.5f;
		float area = (float) Math.sqrt((s - distance)
		        * ((s - mainTorqueArmSize) * s * (s - lowerTorqueArmSize)));

		// From area = ½·arm·base·sin(angle): the 3-4-5 case gives asin(12/3/5) ≈ 53.13° for angleA
		// and asin(12/4/5) ≈ 36.87° for angleB. Because asin only returns 0..90°, an obtuse corner
		// is reported as its supplement.
		float angleA = (float) Math.asin(area * 2.0f / mainTorqueArmSize
		        / distance);
		float angleB = (float) Math.asin(area * 2.0f / lowerTorqueArmSize
		        / distance);
		// The base direction is taken from the slope alone, so it stays within ±90° and cannot
		// tell the two directions of the base apart. Equal x values give an infinite slope and
		// ±π/2.
		float angleC = (float) Math.atan((y1 - y2) / (x1 - x2));

		result[0] = angleA;
		result[1] = angleB;
		result[2] = angleC;

	}

	/**
	 * Counter-clockwise rotation by angle in radians. For example, (1, 0) rotated by π/2 gives (0,
	 * 1).
	 */
	private static void rotateVector2(float x, float y, float angle,
	        float[] result) {

		float a = (float) Math.cos(angle);
		float b = (float) Math.sin(angle);

		result[0] = a * x - b * y;
		result[1] = b * x + a * y;

	}

	public static TransformNode getOrbiter() {
		return orbiter;
	}

	/**
	 * The parameters share the fields' names, so the fields are reached through the class name.
	 * Note that the right elevon comes first. Only the right elevon keeps its sign; the left
	 * elevon and both rudders are negated.
	 */
	public static void setControlSurfaces(float rightElevon, float leftElevon,
	        float leftRudder, float rightRudder) {

		OrbiterModel.leftElevon.angle = -leftElevon;
		OrbiterModel.rightElevon.angle = rightElevon;
		OrbiterModel.leftRudder.angle = -leftRudder;
		OrbiterModel.rightRudder.angle = -rightRudder;

	}

	/**
	 * Takes one gear value. Each part moves over its own window of that value, staggered against
	 * the others, so the whole sequence plays out as the value grows.
	 */
	public static void setGearPosition(float position) {

		// At zero or below, the struts and drag braces are hidden. The doors stay as they are and
		// clamp to closed.
		mainLeftUpperShockStrut.enabled = position > 0.0f;
		mainRightUpperShockStrut.enabled = position > 0.0f;
		noseUpperShockStrut.enabled = position > 0.0f;
		mainLeftUpperDragbraceassembly.enabled = position > 0.0f;
		mainRightUpperDragbraceassembly.enabled = position > 0.0f;
		noseUpperDragbraceassembly.enabled = position > 0.0f;

		position = position * 2.5f; // doors finish moving before the legs
		// are fully extended

		noseLeftGeardoor.angle = Math.max(0, Math.min(80, 80.0f * position
		        / 0.2f));
		// After the 2.5 scaling, both nose doors reach 80° once the input is 0.08 (0.2 / 2.5). The
		// right door mirrors the left with a negative angle.
		noseRightGeardoor.angle = -Math.max(0, Math.min(80, 80.0f * position
		        / 0.2f));

		// The left main door is full at an input of 0.12. The right door starts at 0.04 and is
		// full at 0.16, so the two main doors do not move together.
		mainLeftGeardoor.angle = Math.max(0, Math.min(90, 90.0f * position
		        / 0.3f));
		mainRightGeardoor.angle = -Math.max(0, Math.min(90, 90.0f
		        * (position - 0.1f) / 0.3f));

		// Each strut runs from its full negative angle (retracted) to 0. The nose strut moves over
		// inputs 0.08–0.88, the left main over 0.12–0.88 and the right main over 0.16–1.0. At an
		// input of 0.5 the nose strut is at −49.875°, the left main at −50° and the right main at
		// about −59.5°.
		noseUpperShockStrut.angle = Math.max(0, Math.min(105,
		        105.f * (position - 0.2f) / 2.0f))
		        - 105.0f;
		mainLeftUpperShockStrut.angle = Math.max(0, Math.min(100,
		        100.f * (position - 0.3f) / 1.9f))
		        - 100.0f;
		mainRightUpperShockStrut.angle = Math.max(0, Math.min(100,
		        100.f * (position - 0.4f) / 2.1f))
		        - 100.0f;

		// The strut's brace point, given as a (z, y) pair relative to the strut pivot, is turned
		// by the strut's angle in radians (0.017453292 = π/180). The result lands in rotationPair:
		// index 1 is the y offset and index 0 the z offset.
		rotateVector2(0.2745f, -1.6658621f, -mainLeftUpperShockStrut.angle
		        * 0.017453292f, rotationPair);
		// solveTriangle's x and y here are the model's y and z. The fixed points repeat the
		// constructor vectors of mainLeftUpperDragbraceassembly and mainLeftUpperShockStrut, so a
		// change to either vector must be made in both places.
		solveTriangle(-1.031373f, -0.379585f, -1.894434f + rotationPair[1], rotationPair[0] + -2.088207f, 1.4725442f, 1.4376222f,
		        legAngles);
		// The solved corner angle plus the base direction, less a quarter turn and the arm's rest
		// angle, gives the brace rotation. 57.29578 = 180/π converts it to degrees.
		mainLeftUpperDragbraceassembly.angle = ((legAngles[0] + legAngles[2]
		        - (float) Math.PI * 0.5f - -1.054929f) * 57.29578f);
		// This brace hangs under the upper strut in the tree, so the strut's own angle is
		// subtracted from the solved angle.
		mainLeftLowerDragbraceassembly.angle = ((legAngles[2] - legAngles[1]
		        + (float) Math.PI * 0.5f - 2.086664f) * 57.29578f)
		        - mainLeftUpperShockStrut.angle;

		// The right leg reuses the left leg's geometry and the same scratch arrays. The left
		// results must already be stored in the nodes before this call overwrites legAngles.
		rotateVector2(0.2745f, -1.6658621f, -mainRightUpperShockStrut.angle
		        * 0.017453292f, rotationPair);
		solveTriangle(-1.031373f, -0.379585f, -1.894434f + rotationPair[1], rotationPair[0] + -2.088207f, 1.4725442f, 1.4376222f,
		        legAngles);
		mainRightUpperDragbraceassembly.angle = ((legAngles[0]
		        + legAngles[2] - (float) Math.PI * 0.5f - -1.054929f) * 57.29578f);
		mainRightLowerDragbraceassembly.angle = ((legAngles[2]
		        - legAngles[1] + (float) Math.PI * 0.5f - 2.086664f) * 57.29578f)
		        - mainRightUpperShockStrut.angle;

		// The nose leg repeats the same steps with its own arm point, pivots and arm lengths,
		// taken from noseUpperDragbraceassembly and noseUpperShockStrut.
		rotateVector2(0.20843124f, -0.7835281f, -noseUpperShockStrut.angle
		        * 0.017453292f, rotationPair);
		solveTriangle(-0.779562f, 19.518013f, -1.572803f + rotationPair[1], rotationPair[0] + 18.286366f, 1.0423805f, 0.8391724f,
		        legAngles);
		noseUpperDragbraceassembly.angle = ((legAngles[0]
		        + legAngles[2] - (float) Math.PI * 0.5f - -1.054929f) * 57.29578f);
		noseLowerDragbraceassembly.angle = ((legAngles[2]
		        - legAngles[1] + (float) Math.PI * 0.5f - 2.086664f) * 57.29578f)
		        - noseUpperShockStrut.angle;

	}

	public static void setWheelRotations(float nose, float left, float right) {
		noseWheels.angle = nose;
		mainLeftWheels.angle = left;
		mainRightWheels.angle = right;
	}

	/**
	 * Both are unit-length directions expressed in the rotated frame that updateWings uses through
	 * the quaternion.
	 */
	private static final vector downVectorA = new vector(0.0f,
	        -0.99766064f, 0.0683621f);
	private static final vector downVectorB = new vector(0.0f,
	        -0.99939084f, 0.034899097f);
	/**
	 * Reused on every call. The lower strut nodes' offset fields are set to these same objects,
	 * not copies.
	 */
	private static vector posK = new vector();
	private static vector posL = new vector();
	private static vector posM = new vector();

	// Moves the lower shock struts by the given compressions and solves the
	// torque arm angles that follow from them
	public static void updateWings(float wingK, float wingL, float wingM,
	        quat a) {

		// The fixed directions are taken into the frame given by a, scaled there, then turned back
		// with the forward rotation below.
		posK = VecMath.rotateInverse(downVectorA, a, posK);
		posL = VecMath.rotateInverse(downVectorB, a, posL);
		posM = VecMath.rotateInverse(downVectorB, a, posM);

		// x and z read the unscaled y, so y must be scaled last. Scaling y first would square
		// wingK into the other two components. A y of exactly zero makes x and z infinite or NaN.
		posK.x *= -(wingK / posK.y);
		posK.z *= -(wingK / posK.y);
		posK.y *= wingK;
		posL.x *= -(wingL / posL.y);
		posL.z *= -(wingL / posL.y);
		posL.y *= wingL;
		posM.x *= -(wingM / posM.y);
		posM.z *= -(wingM / posM.y);
		posM.y *= wingM;

		posK = VecMath.rotate(posK, a, posK);
		posL = VecMath.rotate(posL, a, posL);
		posM = VecMath.rotate(posM, a, posM);

		// Setting offset after the rotate keeps the tree consistent with this call's compression.
		// The torque arm solves below read the same vectors.
		noseLowerShockStrut.offset = posK;
		mainLeftLowerShockStrut.offset = posL;
		mainRightLowerShockStrut.offset = posM;

		// The fixed point lies near the constructor's mainLeftUpperTorquearm point. The moving
		// point is a nominal lower arm point shifted by the strut offset's y and z, with arm
		// lengths 0.378738 and 0.392571.
		solveTriangle(-3.967339f, -2.242896f, -4.528660f + posL.y, -2.146379f
		        + posL.z, 0.378738f, 0.392571f, legAngles);
		// Same angle-to-degrees pattern as the drag braces, with the torque arms' own rest angles.
		// The lower arm subtracts no parent angle here.
		mainLeftUpperTorquearm.angle = ((legAngles[0]
		        + legAngles[2] - (float) Math.PI * 0.5f - -0.984494f) * 57.29578f);
		mainLeftLowerTorquearm.angle = ((legAngles[2]
		        - legAngles[1] + (float) Math.PI * 0.5f - 0.676693f) * 57.29578f);

		solveTriangle(-3.967339f, -2.242896f, -4.528660f + posM.y, -2.146379f
		        + posM.z, 0.378738f, 0.392571f, legAngles);
		mainRightUpperTorquearm.angle = ((legAngles[0]
		        + legAngles[2] - (float) Math.PI * 0.5f - -0.984494f) * 57.29578f);
		mainRightLowerTorquearm.angle = ((legAngles[2]
		        - legAngles[1] + (float) Math.PI * 0.5f - 0.676693f) * 57.29578f);

		// The nose torque arms use their own points and arm lengths, and posK from downVectorA
		// instead of downVectorB.
		solveTriangle(-2.645967f, 18.258340f, -3.463521f + posK.y, 18.202946f
		        + posK.z, 0.444917f, 0.444069f, legAngles);
		noseUpperTorquearm.angle = ((legAngles[0]
		        + legAngles[2] - (float) Math.PI * 0.5f - -1.105332f) * 57.29578f);
		noseLowerTorquearm.angle = ((legAngles[2]
		        - legAngles[1] + (float) Math.PI * 0.5f - 1.239837f) * 57.29578f);

	}

	/**
	 * Only the steering node turns, carrying the lower strut, lower torque arm and wheels under
	 * it. The value is negated.
	 */
	public static void setNoseSteering(float steer) {
		noseSteeringAssembly.angle = -steer;
	}

	/**
	 * When gearOpen is false every door is shown. When it is true each door follows its leg's
	 * flag, and the struts always follow the flags. setGearPosition also writes the strut enabled
	 * flags, so whichever of the two runs last wins.
	 */
	public static void setDoorVisibility(boolean gearOpen, boolean leftFront,
	        boolean leftLow, boolean rightLow) {

		// Both nose doors follow leftFront.
		noseLeftGeardoor.enabled = gearOpen ? leftFront : true;
		noseRightGeardoor.enabled = gearOpen ? leftFront : true;
		noseUpperShockStrut.enabled = leftFront;
		mainLeftGeardoor.enabled = gearOpen ? leftLow : true;
		mainLeftUpperShockStrut.enabled = leftLow;
		mainRightGeardoor.enabled = gearOpen ? rightLow : true;
		mainRightUpperShockStrut.enabled = rightLow;

	}

	private static final float[] lightColor = new float[4];

	/**
	 * Returns the one shared array, overwritten on each call. Every use here passes it straight to
	 * a GL call, which reads the values at that moment. Two makeColor results must never be held
	 * at once.
	 */
	private static final float[] makeColor(float r, float g, float b, float a) {
		lightColor[0] = r;
		lightColor[1] = g;
		lightColor[2] = b;
		lightColor[3] = a;
		return lightColor;
	}

	/**
	 * Final only in the reference; applyLighting rewrites these in place on every night pass.
	 */
	private static final vector lampLeft = new vector(-73.0f, 2.0f, -2690.0f);
	private static final vector lampRight = new vector(73.0f, 2.0f, -2690.0f);
	private static final vector lampDirLeft = new vector(0.0499376f, 0.0f,
	        0.998752f);
	private static final vector lampDirRight = new vector(-0.0499376f, 0.0f,
	        0.998752f);
	private static final vector lightPosition = new vector();
	private static final vector lampViewLeft = new vector();
	private static final vector lampViewRight = new vector();
	private static final float[] zeroLight = new float[] { 0.0f, 0.0f, 0.0f,
	        0.0f };
	/**
	 * Created during class initialization after the constructor has run, and used only by render.
	 */
	private static final Horizon horizon = new Horizon();

	public static void applyLighting(boolean vcMode) {

		// Light 3 never adds ambient, and neither sun light adds specular. These calls run in
		// every branch.
		GLES11.glLightfv(GLES11.GL_LIGHT3, GLES11.GL_AMBIENT, zeroLight, 0);
		GLES11.glLightfv(GLES11.GL_LIGHT0, GLES11.GL_SPECULAR, zeroLight, 0);
		GLES11.glLightfv(GLES11.GL_LIGHT3, GLES11.GL_SPECULAR, zeroLight, 0);

		if (FsimRenderer.settings.timeOfDay == Def.TimeOfDay.DAY) {
			// The grey lighting applies when there are clouds and the aircraft is at or below the
			// middle of the layer (the average of cloudBaseFeet and ceilingFeet). Otherwise the
			// warmer clear-sky values are used.
			if (FsimRenderer.settings.clouds != Def.Clouds.CLEAR
			        && !(FsimRenderer.aircraft.worldPosition.y > (FsimRenderer.settings.cloudBaseFeet + FsimRenderer.settings.ceilingFeet) * 0.5f)) {
				GLES11.glLightfv(GLES11.GL_LIGHT0, GLES11.GL_AMBIENT,
				        makeColor(0.3f, 0.3f, 0.3f, 1.00f), 0);
				GLES11.glLightModelfv(GLES11.GL_LIGHT_MODEL_AMBIENT, makeColor(0.3f, 0.3f, 0.3f, 1.00f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT0, GLES11.GL_DIFFUSE,
				        makeColor(0.75f, 0.75f, 0.75f, 1.00f), 0);
				// Light 3's diffuse is a quarter of light 0's (0.1875 = 0.75 / 4). render points
				// it opposite the sun, below.
				GLES11.glLightfv(GLES11.GL_LIGHT3, GLES11.GL_DIFFUSE,
				        makeColor(0.1875f, 0.1875f, 0.1875f, 1.00f), 0);
			} else {
				GLES11.glLightfv(GLES11.GL_LIGHT0, GLES11.GL_AMBIENT,
				        makeColor(0.2625f, 0.3f, 0.33749998f, 1.00f), 0);
				GLES11.glLightModelfv(GLES11.GL_LIGHT_MODEL_AMBIENT, makeColor(0.2625f, 0.3f, 0.33749998f, 1.00f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT0, GLES11.GL_DIFFUSE,
				        makeColor(1.5f, 1.3499999f, 1.2f, 1.00f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT3, GLES11.GL_DIFFUSE,
				        makeColor(0.75f, 0.75f * 0.9f, 0.75f * 0.8f, 1.00f), 0);
			}
		} else {
			// The night in-cloud values are the day in-cloud values scaled by 0.05.
			if (FsimRenderer.settings.clouds != Def.Clouds.CLEAR
			        && !(FsimRenderer.aircraft.worldPosition.y > (FsimRenderer.settings.cloudBaseFeet + FsimRenderer.settings.ceilingFeet) * 0.5f)) {
				GLES11.glLightfv(GLES11.GL_LIGHT0, GLES11.GL_AMBIENT,
				        makeColor(0.05f * 0.3f, 0.05f * 0.3f, 0.05f * 0.3f, 1.00f), 0);
				GLES11.glLightModelfv(GLES11.GL_LIGHT_MODEL_AMBIENT, makeColor(0.05f * 0.3f, 0.05f * 0.3f, 0.05f * 0.3f, 1.00f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT0, GLES11.GL_DIFFUSE,
				        makeColor(0.05f * 0.75f, 0.05f * 0.75f, 0.05f * 0.75f, 1.00f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT3, GLES11.GL_DIFFUSE,
				        makeColor(0.05f * 0.1875f, 0.05f * 0.1875f, 0.05f * 0.1875f, 1.00f), 0);
			} else {
				GLES11.glLightfv(GLES11.GL_LIGHT0, GLES11.GL_AMBIENT,
				        makeColor(0.026250001f, 0.030000001f, 0.03375f, 1.00f), 0);
				GLES11.glLightModelfv(GLES11.GL_LIGHT_MODEL_AMBIENT, makeColor(0.026250001f, 0.030000001f, 0.03375f, 1.00f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT0, GLES11.GL_DIFFUSE,
				        makeColor(0.135f, 0.135f, 0.135f, 1.00f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT3, GLES11.GL_DIFFUSE,
				        makeColor(0.0675f, 0.0675f, 0.0675f, 1.00f), 0);
			}
			lampLeft.set(-73.0f, 2.0f, -2690.0f);
			lampRight.set(73.0f, 2.0f, -2690.0f);
			lampDirLeft.set(0.05f, 0.0f, 1.00f);
			lampDirRight.set(-0.05f, 0.0f, 1.00f);

			// The left and right vectors run from each lamp to the aircraft.
			VecMath.subtract(FsimRenderer.aircraft.worldPosition, lampLeft, lampViewLeft);
			VecMath.subtract(FsimRenderer.aircraft.worldPosition, lampRight, lampViewRight);

			// d is the lamp's distance to the aircraft, taken before the view vector is normalised.
			final float d = VecMath.length(lampViewLeft);

			VecMath.normalize(lampViewLeft, lampViewLeft);
			VecMath.normalize(lampViewRight, lampViewRight);
			// Raising the cosine to the 15th power narrows the beam. A view 18° off the lamp axis
			// (dot ≈ 0.951) keeps about 47%.
			final float aimLeft = (float) Math.pow(
			        VecMath.dot(lampDirLeft, lampViewLeft), 15.0);
			final float aimRight = (float) Math.pow(
			        VecMath.dot(lampDirRight, lampViewRight), 15.0);
			// Fades with distance and altitude, clamped to 0..1. At d = 2000 and altFt = 0 the
			// value is 1. At d = 4000 and altFt = 150 it is 1.5 − 1 − 0.25 = 0.25.
			final float attenuation = Def.maxFloat(0.0,
			        Def.minFloat(1.0, 1.5f - d / 4000.0f
			                - FsimRenderer.aircraft.altFt / 600.0f));

			// Both lamps, which stand at z = −2690, are switched off once the aircraft's z falls
			// below −2670.
			if (FsimRenderer.aircraft.worldPosition.z < -2670.0f) {
				FsimRenderer.orbiterState.lightEnabled[1] = false;
				FsimRenderer.orbiterState.lightEnabled[2] = false;
			} else {
				FsimRenderer.orbiterState.lightEnabled[1] = true;
				FsimRenderer.orbiterState.lightEnabled[2] = true;
			}

			// In vcMode the lamps add ambient and a weaker diffuse. Otherwise they add diffuse
			// only, eight times the vcMode value.
			if (vcMode) {
				GLES11.glLightfv(GLES11.GL_LIGHT1, GLES11.GL_AMBIENT, makeColor(
				        0.375f * attenuation * aimLeft, 0.375f * attenuation * aimLeft,
				        0.375f * attenuation * aimLeft, 1.0f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT1, GLES11.GL_DIFFUSE, makeColor(
				        0.75f * attenuation * aimLeft, 0.75f * attenuation * aimLeft,
				        0.75f * attenuation * aimLeft, 1.0f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT1, GLES11.GL_SPECULAR, makeColor(0.0f,
				        0.0f, 0.0f, 0.0f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT2, GLES11.GL_AMBIENT, makeColor(
				        0.375f * attenuation * aimRight, 0.375f * attenuation * aimRight,
				        0.375f * attenuation * aimRight, 1.0f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT2, GLES11.GL_DIFFUSE, makeColor(
				        0.75f * attenuation * aimRight, 0.75f * attenuation * aimRight,
				        0.75f * attenuation * aimRight, 1.0f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT2, GLES11.GL_SPECULAR, makeColor(0.0f,
				        0.0f, 0.0f, 0.0f), 0);
			} else {
				GLES11.glLightfv(GLES11.GL_LIGHT1, GLES11.GL_AMBIENT, makeColor(0.0f,
				        0.0f, 0.0f, 0.0f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT1, GLES11.GL_DIFFUSE, makeColor(
				        6.0f * attenuation * aimLeft, 6.0f * attenuation * aimLeft,
				        6.0f * attenuation * aimLeft, 1.0f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT1, GLES11.GL_SPECULAR, makeColor(0.0f,
				        0.0f, 0.0f, 0.0f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT2, GLES11.GL_AMBIENT, makeColor(0.0f,
				        0.0f, 0.0f, 0.0f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT2, GLES11.GL_DIFFUSE, makeColor(
				        6.0f * attenuation * aimRight, 6.0f * attenuation * aimRight,
				        6.0f * attenuation * aimRight, 1.0f), 0);
				GLES11.glLightfv(GLES11.GL_LIGHT2, GLES11.GL_SPECULAR, makeColor(0.0f,
				        0.0f, 0.0f, 0.0f), 0);
			}

			// The lamp positions become aircraft-relative and are rotated by the aircraft
			// orientation. They are then sent with w = 0, so GL treats each as a direction, not a
			// point.
			VecMath.subtract(lampLeft, FsimRenderer.aircraft.worldPosition, lampLeft);
			VecMath.subtract(lampRight, FsimRenderer.aircraft.worldPosition, lampRight);
			VecMath.rotate(lampLeft, FsimRenderer.aircraft.orientation, lampLeft);
			VecMath.rotate(lampRight, FsimRenderer.aircraft.orientation, lampRight);
			GLES11.glLightfv(GLES11.GL_LIGHT1, GLES11.GL_POSITION,
			        makeColor(lampLeft.x, lampLeft.y, lampLeft.z, 0.0f), 0);
			GLES11.glLightfv(GLES11.GL_LIGHT2, GLES11.GL_POSITION,
			        makeColor(lampRight.x, lampRight.y, lampRight.z, 0.0f), 0);
		}

		// y is fixed at 1000 and x and z scale with the sun values. When sunCotElevation is 1, the
		// horizontal part equals the vertical part.
		lightPosition.set(-1000.0f * FsimRenderer.sunDirX * FsimRenderer.sunCotElevation, 1000.0f,
		        -1000.0f * FsimRenderer.sunDirZ * FsimRenderer.sunCotElevation);
		// Under an overcast sky, below the cloud base, the sun light comes from straight overhead.
		if (FsimRenderer.settings.clouds == Def.Clouds.OVERCAST
		        && FsimRenderer.aircraft.worldPosition.y < FsimRenderer.settings.cloudBaseFeet) {
			lightPosition.x = 0.0f;
			lightPosition.y = 1000.0f;
			lightPosition.z = 0.0f;
		}
		GLES11.glLightfv(GLES11.GL_LIGHT0, GLES11.GL_POSITION, makeColor(
		        lightPosition.x, lightPosition.y, lightPosition.z, 0.0f), 0);
		// Light 3 shines from the exact opposite direction to light 0.
		GLES11.glLightfv(GLES11.GL_LIGHT3, GLES11.GL_POSITION, makeColor(
		        -lightPosition.x, -lightPosition.y, -lightPosition.z, 0.0f), 0);
	}

	/**
	 * The caller's modelview matrix is saved here and restored after the main pass. The reflection
	 * pass saves and restores it again.
	 */
	public static void render() {

		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
		GLES11.glPushMatrix();

		// GL transforms a light position by the modelview matrix current at the call. This first
		// pass sets the lights before any camera or aircraft transform.
		applyLighting(false);

		// White ambient and diffuse with no specular let the light colours chosen above decide the
		// model's shade.
		GLES11.glMaterialfv(GLES11.GL_FRONT_AND_BACK, GLES11.GL_SPECULAR,
		        makeColor(0.0F, 0.0F, 0.0F, 1.0F), 0);
		GLES11.glMaterialf(GLES11.GL_FRONT_AND_BACK, GLES11.GL_SHININESS,
		        1.0F);
		GLES11.glMaterialfv(GLES11.GL_FRONT_AND_BACK, GLES11.GL_AMBIENT,
		        makeColor(1.0F, 1.0F, 1.0F, 1.0F), 0);
		GLES11.glMaterialfv(GLES11.GL_FRONT_AND_BACK, GLES11.GL_DIFFUSE,
		        makeColor(1.0F, 1.0F, 1.0F, 1.0F), 0);

		// flapsPos lowers the whole scene here, the horizon included.
		GLES11.glTranslatef(-FsimRenderer.cameraPos.x, -FsimRenderer.cameraPos.y
		        - FsimRenderer.flapsPos, -FsimRenderer.cameraPos.z);

		// The same cloud mid-height that applyLighting uses to pick its in-cloud lighting.
		final float height = (FsimRenderer.settings.cloudBaseFeet + FsimRenderer.settings.ceilingFeet) * 0.5f;

		// Above the mid-height the horizon layer is drawn at −ceilingFeet − 50 with 1. Below it,
		// it is drawn at cloudBaseFeet − 50 with −1.
		if (FsimRenderer.settings.clouds == Def.Clouds.OVERCAST) {
			if (FsimRenderer.aircraft.worldPosition.y > height) {
				horizon.draw(1.0f,
				        -FsimRenderer.settings.ceilingFeet - 50.0F);
			} else {
				horizon.draw(-1.0f,
				        FsimRenderer.settings.cloudBaseFeet - 50.0f);
			}
		}

		FsimRenderer.orbiterState.cullMode = GLES11.GL_BACK;
		FsimRenderer.copyTo(FsimRenderer.orbiterState);

		// The model is drawn at the aircraft's world position in the orbiterRotation frame.
		GLES11.glTranslatef(FsimRenderer.aircraft.worldPosition.x, FsimRenderer.aircraft.worldPosition.y, FsimRenderer.aircraft.worldPosition.z);
		GLES11.glMultMatrixf(FsimRenderer.orbiterRotation.toFloatArray(), 0);

		FsimRenderer.orbiterState.alphaThreshold = 1.0F;

		FsimRenderer.orbiterState.cullMode = GLES11.GL_BACK;

		// Called again so the light positions are re-transformed by this model matrix.
		applyLighting(false);

		FsimRenderer.copyTo(FsimRenderer.orbiterState);
		orbiter.draw();
		GLES11.glPopMatrix();

		// The mirrored pass reuses the lights from the main pass; applyLighting is not called
		// again.
		if (FsimRenderer.settings.isReflectionEnabled()) {
			GLES11.glPushMatrix();
			GLES11.glTranslatef(-FsimRenderer.cameraPos.x, -FsimRenderer.cameraPos.y, -FsimRenderer.cameraPos.z);
			// Flipping y reverses triangle winding, which is why this pass culls front faces.
			GLES11.glScalef(1.0f, -1.0f, 1.0f);
			// flapsPos is added after the flip. Since the flip negates it, the mirrored model also
			// sits flapsPos lower, as in the main pass.
			GLES11.glTranslatef(FsimRenderer.aircraft.worldPosition.x, FsimRenderer.aircraft.worldPosition.y + FsimRenderer.flapsPos, FsimRenderer.aircraft.worldPosition.z);
			GLES11.glMultMatrixf(FsimRenderer.orbiterRotation.toFloatArray(), 0);

			FsimRenderer.orbiterState.cullMode = GLES11.GL_FRONT;

			FsimRenderer.copyTo(FsimRenderer.orbiterState);

			orbiter.draw();
			GLES11.glPopMatrix();
		}

		// Leaves GL in modelview mode on return; the call keeps the same mode render started with.
		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
	}

}
