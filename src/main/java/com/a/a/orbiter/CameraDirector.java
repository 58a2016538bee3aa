/*
 * Chooses and animates automatic camera shots, writing the chosen shot into the shared FlightState
 * and pushing field-of-view and sweep values into SimSettings. Each update call first moves a
 * flyby pivot ahead of the aircraft. Unless alternate mode is on, it then applies flight-phase
 * rules that request a shot through setPerspective, falls back to a random pick from the day or
 * night successor tables, and commits the request only once the current shot has run long enough.
 * The field perspective holds the requested shot, flight.kubrickPerspective the shot on screen,
 * and flight.kubrickTime the replay time when that shot began. updateCameraView maps the shot on
 * screen to a numbered camera view, and the end of update sets per-shot parameters that change
 * with the time since the switch.
 */
package com.a.a.orbiter;

import android.util.Log;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.Def.KUBRICK_PERSPECTIVE;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.flight.chuteData.CHUTE_STATE;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.vector;

/**
 * Camera director class, used to provide automatic camera positions
 */
public final class CameraDirector
{
	/**
	 * The requested shot, written by update and setPerspective. It is copied into
	 * flight.kubrickPerspective only when the commit rules in update allow, so it can differ from
	 * the shot on screen for several calls.
	 */
	public Def.KUBRICK_PERSPECTIVE perspective;
	public Settings2 config = Settings2.getInstance();
	public SimSettings simulation = SimSettings.getInstance();
	/**
	 * flight is taken from the simulation singleton when the instance is built; updateCameraView
	 * reloads it if the field is later set to null.
	 */
	public FlightState flight = simulation.flightData;
	
	/**
	 * Flyby pivot position seen by the previous normal-mode update, so the commit rules can tell
	 * whether a new pivot has been placed since then.
	 */
	public vector lastPos = new vector();
	
	/**
	 * Scratch vectors shared by every instance and reused by each update to avoid allocation.
	 * Their contents only mean something within one call, so two instances must not update at the
	 * same time.
	 */
	private static final vector relPos = new vector();
	private static final vector tmpVel = new vector();
	private static final vector offset = new vector();
	/**
	 * World up direction used by the cross products that build the pivot's side and vertical
	 * offsets; it is never written.
	 */
	private static final vector upAxis = new vector(0f, 1f, 0f);
	private static final vector sideOffset = new vector();
	private static final vector sideDir = new vector();
	private static final vector forward = new vector();
	
	/**
	 * Successor tables indexed by the ordinal of the shot on screen: entry i lists the shots the
	 * random fallback may pick after shot i. The night table is used at night or above an overcast
	 * base, and most of its entries drop the threshold-track and tower shots.
	 */
	public static final PerspectiveSet[] dayOptions = new PerspectiveSet[KUBRICK_PERSPECTIVE.values().length];
	public static final PerspectiveSet[] nightOptions = new PerspectiveSet[KUBRICK_PERSPECTIVE.values().length];
	
	/**
	 * These flags make the phase 2 to 6 front shot and the phase 6 window shot fire once each;
	 * reset leaves them unchanged.
	 */
	public boolean frontShown;
	public boolean windowShown;
	
	/**
	 * Fills the static perspective option tables
	 */
	public CameraDirector()
	{
		// Day options

		dayOptions[KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE,
						KUBRICK_PERSPECTIVE.P_SPOT_FRONT, KUBRICK_PERSPECTIVE.P_SPOT_BACK,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE1, KUBRICK_PERSPECTIVE.P_SPOT_SIDE2,
						KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK, KUBRICK_PERSPECTIVE.P_TOWER,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		// PerspectiveSet is an inner class, so each set needs an enclosing CameraDirector; that is
		// why the static tables are filled here and refilled by each new instance. Every entry
		// holds at least two shots, so the modulo pick in update never divides by zero.
		dayOptions[KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE,
						KUBRICK_PERSPECTIVE.P_SPOT_FRONT, KUBRICK_PERSPECTIVE.P_SPOT_BACK,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE1, KUBRICK_PERSPECTIVE.P_SPOT_SIDE2,
						KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK, KUBRICK_PERSPECTIVE.P_TOWER,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		// Both orbit shots lead only to cockpit, threshold-track or tower shots, so the random
		// path never goes from one orbit straight into another.
		dayOptions[KUBRICK_PERSPECTIVE.P_SPOT_CLOSE_IN_AND_CIRCLE.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK, KUBRICK_PERSPECTIVE.P_TOWER);

		dayOptions[KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK, KUBRICK_PERSPECTIVE.P_TOWER);

		dayOptions[KUBRICK_PERSPECTIVE.P_FLYBY.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK, KUBRICK_PERSPECTIVE.P_TOWER,
						KUBRICK_PERSPECTIVE.P_SPOT_FRONT, KUBRICK_PERSPECTIVE.P_SPOT_SIDE1,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE2);

		// The front spot may only be followed by a cockpit shot, both by day and by night.
		dayOptions[KUBRICK_PERSPECTIVE.P_SPOT_FRONT.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED);

		dayOptions[KUBRICK_PERSPECTIVE.P_SPOT_BACK.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK, KUBRICK_PERSPECTIVE.P_TOWER,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		dayOptions[KUBRICK_PERSPECTIVE.P_SPOT_SIDE1.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK, KUBRICK_PERSPECTIVE.P_TOWER,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		dayOptions[KUBRICK_PERSPECTIVE.P_SPOT_SIDE2.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK, KUBRICK_PERSPECTIVE.P_TOWER,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		dayOptions[KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE, KUBRICK_PERSPECTIVE.P_SPOT_BACK,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE1, KUBRICK_PERSPECTIVE.P_SPOT_SIDE2,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		dayOptions[KUBRICK_PERSPECTIVE.P_SPOT_GEAR.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK, KUBRICK_PERSPECTIVE.P_TOWER,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		dayOptions[KUBRICK_PERSPECTIVE.P_TOWER_ZOOM_OUT.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE, KUBRICK_PERSPECTIVE.P_SPOT_FRONT,
						KUBRICK_PERSPECTIVE.P_SPOT_BACK, KUBRICK_PERSPECTIVE.P_SPOT_SIDE1,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE2, KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK,
						KUBRICK_PERSPECTIVE.P_TOWER, KUBRICK_PERSPECTIVE.P_FLYBY);

		dayOptions[KUBRICK_PERSPECTIVE.P_THRESHOLD.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE, KUBRICK_PERSPECTIVE.P_SPOT_FRONT,
						KUBRICK_PERSPECTIVE.P_SPOT_BACK, KUBRICK_PERSPECTIVE.P_SPOT_SIDE1,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE2, KUBRICK_PERSPECTIVE.P_FLYBY);

		dayOptions[KUBRICK_PERSPECTIVE.P_RUNWAY.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_FRONT, KUBRICK_PERSPECTIVE.P_SPOT_BACK,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE1, KUBRICK_PERSPECTIVE.P_SPOT_SIDE2,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		dayOptions[KUBRICK_PERSPECTIVE.P_SPOT_RUNWAY_OVERHEAD.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_FRONT, KUBRICK_PERSPECTIVE.P_SPOT_BACK,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE1, KUBRICK_PERSPECTIVE.P_SPOT_SIDE2,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		dayOptions[KUBRICK_PERSPECTIVE.P_SPOT_RUNWAY_REFLECTION.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_FRONT, KUBRICK_PERSPECTIVE.P_SPOT_BACK,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE1, KUBRICK_PERSPECTIVE.P_SPOT_SIDE2,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		dayOptions[KUBRICK_PERSPECTIVE.P_TOWER.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE, KUBRICK_PERSPECTIVE.P_SPOT_FRONT,
						KUBRICK_PERSPECTIVE.P_SPOT_BACK, KUBRICK_PERSPECTIVE.P_SPOT_SIDE1,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE2, KUBRICK_PERSPECTIVE.P_FLYBY);

		// As with the two other cockpit entries, the window shot leads only to outside shots.
		dayOptions[KUBRICK_PERSPECTIVE.P_COCKPIT_WINDOW.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE, KUBRICK_PERSPECTIVE.P_SPOT_FRONT,
						KUBRICK_PERSPECTIVE.P_SPOT_BACK, KUBRICK_PERSPECTIVE.P_SPOT_SIDE1,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE2, KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK,
						KUBRICK_PERSPECTIVE.P_TOWER, KUBRICK_PERSPECTIVE.P_FLYBY);

		// Night options

		nightOptions[KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE, KUBRICK_PERSPECTIVE.P_SPOT_FRONT,
						KUBRICK_PERSPECTIVE.P_SPOT_BACK, KUBRICK_PERSPECTIVE.P_SPOT_SIDE1,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE2, KUBRICK_PERSPECTIVE.P_FLYBY);

		// At night the cockpit entries lose the threshold-track and tower choices and keep the
		// spot and flyby shots.
		nightOptions[KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE, KUBRICK_PERSPECTIVE.P_SPOT_FRONT,
						KUBRICK_PERSPECTIVE.P_SPOT_BACK, KUBRICK_PERSPECTIVE.P_SPOT_SIDE1,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE2, KUBRICK_PERSPECTIVE.P_FLYBY);

		// At night both orbit shots lead only to the two cockpit shots.
		nightOptions[KUBRICK_PERSPECTIVE.P_SPOT_CLOSE_IN_AND_CIRCLE.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED);

		nightOptions[KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED);

		nightOptions[KUBRICK_PERSPECTIVE.P_FLYBY.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_FRONT, KUBRICK_PERSPECTIVE.P_SPOT_SIDE1,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE2);

		nightOptions[KUBRICK_PERSPECTIVE.P_SPOT_FRONT.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED);

		nightOptions[KUBRICK_PERSPECTIVE.P_SPOT_BACK.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		nightOptions[KUBRICK_PERSPECTIVE.P_SPOT_SIDE1.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		nightOptions[KUBRICK_PERSPECTIVE.P_SPOT_SIDE2.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		nightOptions[KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE, KUBRICK_PERSPECTIVE.P_SPOT_BACK,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE1, KUBRICK_PERSPECTIVE.P_SPOT_SIDE2,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		nightOptions[KUBRICK_PERSPECTIVE.P_SPOT_GEAR.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		nightOptions[KUBRICK_PERSPECTIVE.P_TOWER_ZOOM_OUT.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE, KUBRICK_PERSPECTIVE.P_SPOT_FRONT,
						KUBRICK_PERSPECTIVE.P_SPOT_BACK, KUBRICK_PERSPECTIVE.P_SPOT_SIDE1,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE2, KUBRICK_PERSPECTIVE.P_FLYBY);

		nightOptions[KUBRICK_PERSPECTIVE.P_THRESHOLD.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE, KUBRICK_PERSPECTIVE.P_SPOT_FRONT,
						KUBRICK_PERSPECTIVE.P_SPOT_BACK, KUBRICK_PERSPECTIVE.P_SPOT_SIDE1,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE2, KUBRICK_PERSPECTIVE.P_FLYBY);

		nightOptions[KUBRICK_PERSPECTIVE.P_RUNWAY.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_FRONT, KUBRICK_PERSPECTIVE.P_SPOT_BACK,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE1, KUBRICK_PERSPECTIVE.P_SPOT_SIDE2,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		nightOptions[KUBRICK_PERSPECTIVE.P_SPOT_RUNWAY_OVERHEAD.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_FRONT, KUBRICK_PERSPECTIVE.P_SPOT_BACK,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE1, KUBRICK_PERSPECTIVE.P_SPOT_SIDE2,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		nightOptions[KUBRICK_PERSPECTIVE.P_SPOT_RUNWAY_REFLECTION.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_FRONT, KUBRICK_PERSPECTIVE.P_SPOT_BACK,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE1, KUBRICK_PERSPECTIVE.P_SPOT_SIDE2,
						KUBRICK_PERSPECTIVE.P_FLYBY);

		nightOptions[KUBRICK_PERSPECTIVE.P_TOWER.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE, KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED,
						KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE, KUBRICK_PERSPECTIVE.P_SPOT_FRONT,
						KUBRICK_PERSPECTIVE.P_SPOT_BACK, KUBRICK_PERSPECTIVE.P_SPOT_SIDE1,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE2, KUBRICK_PERSPECTIVE.P_FLYBY);

		nightOptions[KUBRICK_PERSPECTIVE.P_COCKPIT_WINDOW.ordinal()] =
				new PerspectiveSet(KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE, KUBRICK_PERSPECTIVE.P_SPOT_FRONT,
						KUBRICK_PERSPECTIVE.P_SPOT_BACK, KUBRICK_PERSPECTIVE.P_SPOT_SIDE1,
						KUBRICK_PERSPECTIVE.P_SPOT_SIDE2, KUBRICK_PERSPECTIVE.P_FLYBY);
		
		// Logged once per construction, which is also when the tables are rebuilt.
		Log.v("Kubrick", "Kubrick initialized");
	}
	
	/**
	 * Starts the sequence on the close-in orbit with its clock at zero. Because the requested and
	 * current shots are set equal, no switch is pending. It also gives update the non-null current
	 * shot that the random fallback reads through ordinal().
	 */
	public void reset()
	{
		flight.kubrickTime = 0;
		perspective = KUBRICK_PERSPECTIVE.P_SPOT_CLOSE_IN_AND_CIRCLE;
		flight.kubrickPerspective = perspective;
	}
	
	/**
	 * Set during each normal-mode update when a flight-phase rule claims the camera; while it is
	 * true the random fallback is skipped.
	 */
	boolean inView = false;
	
	/**
	 * Automatically sets camera perspective
	 */
	public void update()
	{
		// The lead vector offset is the velocity plus 1.67 times the acceleration. It is forced to
		// a length of at least 100, so the pivot placed three lead lengths ahead is at least 300
		// units away. Example: a velocity of length 40 with no acceleration is scaled by 2.5 to
		// length 100.
		if (!simulation.isAltModeOn())
		{
			// relPos points from the aircraft to the current pivot.
			VecMath.subtract(flight.flybyCamPosition, flight.worldPosition, relPos);
			tmpVel.x = flight.acceleration.x;
			tmpVel.y = flight.acceleration.y;
			tmpVel.z = flight.acceleration.z;

			VecMath.addScaled(flight.worldVelocity, flight.acceleration, 1.67f, offset);
			float d = VecMath.length(offset);
			if (d < 1.0f)
			{
				// With almost no motion, the lead falls back to 100 units along the body axis,
				// taken through the inverse orientation. d is set to match, so the pass test below
				// uses 100.
				offset.set(0.0f, 0.0f, 100.0f);
				VecMath.rotateInverse(offset, flight.orientation, offset);
				d = 100.0f;
			}
			else if (d < 100.0f)
			{
				VecMath.scale(offset, 100.0f / d, offset);
				d = 100.0f;
			}

			// A new pivot is placed when the aircraft has passed it by more than four times d
			// squared along the lead vector, when flybyCamPosition.y holds the value -1000, or when the
			// aircraft is within 20 units of it (400 is 20 squared).
			if (VecMath.dot(relPos, offset) < -4 * d * d || flight.flybyCamPosition.y == -1000 || VecMath.lengthSquared(relPos) < 400)
			{
				// If the lead stays the same, the pivot starts at a dot product of 3·d² and the
				// pass test fires after about 7·d of forward travel, which is 700 units when d is
				// 100.
				VecMath.scale(offset, 3.0f, flight.flybyCamPosition);
				VecMath.add(flight.worldPosition, flight.flybyCamPosition, flight.flybyCamPosition);

				// t_s keeps its sign and moves 1 further from zero, so its magnitude is always at
				// least 1: a -0.2 becomes -1.2 and a 0.3 becomes 1.3. t_u ends below -0.4 or at
				// 0.6 and above: a -0.1 becomes -0.5 and a 0.1 becomes 0.7.
				float t_s = Def.nextRandomFloat() * 1.0f - 0.5f;
				t_s = t_s < 0.0f ? t_s - 1.f : t_s + 1.f;
				float t_u = Def.nextRandomFloat() * 1.0f - 0.4f;
				t_u = t_u < 0.0f ? t_u - 0.4f : t_u + 0.6f;

				// sideDir = forward × up is horizontal and perpendicular to the travel direction,
				// and sideOffset = sideDir × forward is the part of up perpendicular to forward.
				// Neither is renormalised, so both have a length equal to the sine of the angle
				// between forward and up. That is 1 in level flight and 0 in vertical travel,
				// which leaves the pivot on the lead line.
				VecMath.normalize(offset, forward);
				VecMath.cross(forward, upAxis, sideDir);
				VecMath.cross(sideDir, forward, sideOffset);
				// Both offsets share this scale: a draw of 0.5 gives 65, and with t_s = 1.2 the
				// camera sits 78 units to the side in level flight.
				float offsetScale = 50.0f + Def.nextRandomFloat() * 30f;

				VecMath.scale(sideOffset, offsetScale * t_u, sideOffset);
				VecMath.scale(sideDir, offsetScale * t_s, sideDir);

				// flybyCamLookAt keeps the pivot position on the lead line, before the sideways
				// and vertical offsets are added below.
				flight.flybyCamLookAt.set(flight.flybyCamPosition);

				VecMath.add(flight.flybyCamPosition, sideOffset, flight.flybyCamPosition);
				VecMath.add(flight.flybyCamPosition, sideDir, flight.flybyCamPosition);

				// Below world height 50, the camera and its look-at point are pinned to height 2,
				// which replaces the random vertical offset.
				if (flight.worldPosition.y < 50.0f)
				{
					flight.flybyCamPosition.y = 2.0f;
					flight.flybyCamLookAt.y = 2.0f;
				}
			}
		}

		// Automatic camera view selection
		if (simulation.isAltModeOn())
		{
			// Alternate mode runs none of the rules; only the view mapping and the per-shot
			// parameters at the end are applied to the current shot.
			if ((config.videoRecording && config.autoEditWhenRecording) || simulation.isExternalView())
				updateCameraView();
		}
		else
		{
			// Both values are the time since the current shot started. One is checked against
			// switchDelay before a random pick, the other against the 3-unit minimum before a
			// commit.
			float timeInPerspective = flight.replayTime - flight.kubrickTime;
			float lastPerspectivePeriod = flight.replayTime - flight.kubrickTime;
	
			// The rules below run in order, and each may overwrite the request through
			// setPerspective, so the last matching rule wins. Rules that set inView also block the
			// random fallback. Below phase 2 the fallback is blocked even though no rule requests
			// a shot.
			inView = false;
			
			if (flight.guide.taemPhase < 2)
				inView = true;
			
			// Kubrick sequence
			
			if (flight.guide.taemPhase >= 2 && flight.guide.taemPhase <= 6 && !frontShown)
			{
				// frontShown limits this request to once; later rules in the same call may still
				// overwrite it.
				setPerspective(KUBRICK_PERSPECTIVE.P_SPOT_FRONT);
				frontShown = true;
			}
			
			if (flight.guide.taemPhase == 7 && config.clouds == Def.Clouds.CLEAR)
			{
				// This is requested on every phase 7 call in clear skies; once the shot is
				// current, setPerspective ignores the repeats.
				setPerspective(KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK);
			}
			
			if (flight.guide.taemPhase == 6 && !windowShown)
			{
				setPerspective(KUBRICK_PERSPECTIVE.P_COCKPIT_WINDOW);
				windowShown = true;
			}
	
			// Below 2300ft add cockpit
			if (flight.altFt < 2300 && flight.altFt >= 1300)
			{
				// A wide cockpit shot already on screen is kept; otherwise the zoomed one is
				// requested.
				if (flight.kubrickPerspective != KUBRICK_PERSPECTIVE.P_COCKPIT_WIDE)
					setPerspective(KUBRICK_PERSPECTIVE.P_COCKPIT_ZOOMED);
	
				inView = true;
			}
	
			// Below 1300ft add tower or external
			if (flight.altFt < 1300 && flight.altFt >= 320)
			{
				// This test uses TimeOfDay.DAY only, while the random fallback also counts flight
				// above an overcast base as night.
				if (config.timeOfDay == Def.TimeOfDay.DAY)
				{
					// Special case for KSC33
					if (config.area == Def.Area.KSC && config.kscRunway == Def.KscRunway.KSC33)
						setPerspective(KUBRICK_PERSPECTIVE.P_TOWER_ZOOM_OUT);
					else
						// View from opposite the landing threshold
						setPerspective(KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK);
				}
				else
				{
					setPerspective(KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE);
				}
	
				inView = true;
			}
	
			// Camera option tied to the landing gear extension event
			if (flight.altFt < 320.0 && flight.altFt >= 200.0)
			{
				// The gear spot is requested only while the gear is still up in the 320 to 200
				// band.
				if (!flight.gearDeployed)
				{
					setPerspective(KUBRICK_PERSPECTIVE.P_SPOT_GEAR);
					inView = true;
				}
			}
	
			// Behind vehicle on final
			if (flight.worldPosition.z >= -3352.8f && flight.worldPosition.z < -2590.8f && Math.abs(flight.worldPosition.x) < 60.0f && flight.altFt < 500 && flight.altFt > 10)
			{
				// The box is 762 units long in z and 120 wide in x. With altitude between 10 and
				// 500, it overrides the altitude bands above.
				setPerspective(KUBRICK_PERSPECTIVE.P_SPOT_BACK);
				inView = true;
			}
	
			// At threshold
			if (flight.worldPosition.z >= -2438.4001f && flight.worldPosition.z < -1981.2001f && Math.abs(flight.worldPosition.x) < 30.0f && flight.altFt < 200 && flight.altFt > 10)
			{
				// The box is 457.2 long and 60 wide. It ends at z -1981.2001, exactly where the
				// over-runway rule starts, so the two boxes never overlap.
				setPerspective(KUBRICK_PERSPECTIVE.P_THRESHOLD);
				inView = true;
			}
	
			// Over runway
			if (flight.worldPosition.z >= -1981.2001f && !flight.wow)
			{
				// This matches any x and altitude once z reaches -1981.2001 while airborne, and it
				// overrides the threshold request.
				setPerspective(KUBRICK_PERSPECTIVE.P_RUNWAY);
				inView = true;
			}
			
			// On runway
			if (flight.wow)
				inView = true;
	
			// Runway reflection view two seconds after touchdown while the chute is armed
			if (flight.wow && flight.chuteSystem.chute.state == CHUTE_STATE.CHUTE_ARMED && flight.replayTime >= flight.landingAnalysis.touchdownTime + 2.0)
			{
				// The over-runway rule stops matching once wow is true, so nothing later in the
				// airborne rules competes with this one.
				setPerspective(KUBRICK_PERSPECTIVE.P_SPOT_RUNWAY_REFLECTION);
				inView = true;
			}
	
			// Front view a few seconds after chute deployment
			if (flight.wow && flight.chuteSystem.chute.state == CHUTE_STATE.CHUTE_DEPLOYED && !flight.wong && (flight.replayTime >= flight.chuteSystem.deployTime + 4.0f))
			{
				// This matches only after four time units of deployed chute and only while wong is
				// false.
				setPerspective(KUBRICK_PERSPECTIVE.P_SPOT_FRONT);
				inView = true;
			}
	
			// Slowly decelerating
			if (flight.wong && flight.easKts < 80)
			{
				// Bands of equivalent airspeed below 80: 45 knots gives the threshold track, 20
				// the tower and 5 the first side spot. These rules come last, so they win over the
				// reflection rule when both match.
				if (flight.easKts  > 60)
					setPerspective(KUBRICK_PERSPECTIVE.P_SPOT_RUNWAY_OVERHEAD);
				else if (flight.easKts  > 30)
					setPerspective(KUBRICK_PERSPECTIVE.P_OPPOSITE_THRESHOLD_TRACK);
				else if (flight.easKts  > 10)
					setPerspective(KUBRICK_PERSPECTIVE.P_TOWER);
				else
					setPerspective(KUBRICK_PERSPECTIVE.P_SPOT_SIDE1);
	
				inView = true;
			}
	
			// Minimum time in a shot before the random fallback may replace it. Example: a circle
			// shot that began at replay time 10 cannot be replaced by a random pick before 26.
			float switchDelay = 8.0f;
	
			if (flight.kubrickPerspective == KUBRICK_PERSPECTIVE.P_SPOT_CIRCLE)
				switchDelay = 16.0f;
			else if (flight.kubrickPerspective == KUBRICK_PERSPECTIVE.P_SPOT_CLOSE_IN_AND_CIRCLE)
				switchDelay = 17.0f;
	
			// If not switching perspective and having enough time in perspective, randomly select another
			if (!(lastPerspectivePeriod < switchDelay) && (perspective == flight.kubrickPerspective && !inView))
			{
				// This compares worldPosition.y with config.cloudBaseFeet directly.
				boolean isNight = config.timeOfDay == Def.TimeOfDay.NIGHT || (config.clouds == Def.Clouds.OVERCAST && flight.worldPosition.y > config.cloudBaseFeet);				
				PerspectiveSet[] options = isNight ? nightOptions : dayOptions;
				
				// The pick comes from the entry of the shot on screen. No entry lists its own
				// shot, so the pick always differs from the current one. Example: with a count of
				// 4 and a draw of 10, index 2 is used.
				int index = Def.nextPositiveInt() % options[flight.kubrickPerspective.ordinal()].count;
				perspective = options[flight.kubrickPerspective.ordinal()].perspectives[index];
			}
	
			// A pending request switches only after 3 time units in the current shot. A switch
			// into or out of flyby is also held back while VecMath.equals finds the pivot
			// unchanged from lastPos, so flyby changes line up with a fresh pivot. Example: a shot
			// that began at 10 and a request at 12 give a switch no earlier than 13.
			boolean flipPerspective = perspective != flight.kubrickPerspective;
			
			// Switch only to a new perspective after the current one was shown long enough
			if (flight.kubrickPerspective == perspective)
				flipPerspective = false;
			else if (timeInPerspective < 3.0)
				flipPerspective = false;
			else if (flight.kubrickPerspective == KUBRICK_PERSPECTIVE.P_FLYBY && VecMath.equals(flight.flybyCamPosition, lastPos))
				flipPerspective = false;
			else if (perspective == KUBRICK_PERSPECTIVE.P_FLYBY && VecMath.equals(flight.flybyCamPosition, lastPos))
				flipPerspective = false;
	
			if (flipPerspective)
			{
				// The switch restarts the shot clock, so tr in the parameter block below starts
				// again from zero.
				flight.kubrickTime = flight.replayTime;
				flight.kubrickPerspective = perspective;
			}
	
			// This is recorded after the commit check, so the next call compares against this
			// call's pivot.
			lastPos.set(simulation.flightData.flybyCamPosition);
	
			if ((config.videoRecording && config.autoEditWhenRecording) || simulation.isExternalView())
				updateCameraView();
		}

		if ((config.videoRecording && config.autoEditWhenRecording) || simulation.isExternalView())
		{
			// tr counts eighths of the time spent in the shot: 4 units after a switch, tr is 0.5.
			// The setters are driven on every call, so values move linearly with tr, and yawSign
			// from hacOrbit flips the sign of most pitch values.
			float tr = (flight.replayTime - flight.kubrickTime) / 8.0f;
			float yawSign = config.hacOrbit.sign;
	
			switch (flight.kubrickPerspective)
			{
				case P_SPOT_CLOSE_IN_AND_CIRCLE:
					simulation.setExternalFov(75.0f);					
					// At tr 0 this gives throttle 1000, pitch -30·yawSign and bank -20. At tr 1 it
					// gives throttle 62.5, pitch 150·yawSign and bank 10, a 180 sweep every 8
					// units.
					simulation.setThrottleValue(2000.0f / (tr * 30.0f + 2.0f));
					simulation.setPitchControl(yawSign * (180.0f * tr - 30.0f));
					simulation.setBankControl(tr * 30.0f - 20.0f);
					break;
	
				case P_SPOT_CIRCLE:
					simulation.setExternalFov(75.0f);					
					simulation.setThrottleValue(100.0f);
					// This uses the same 180 sweep per 8 units as the close-in orbit, but starts
					// from -240 with a fixed throttle of 100.
					simulation.setPitchControl(yawSign * (180.0f * tr - 240.0f));
					simulation.setBankControl(tr * 30.0f - 20.0f);
					break;
	
				case P_COCKPIT_WIDE:
					simulation.setExternalFov(80.0f);
					// Roll drifts from -0.02 at tr 0 to 0.02 at tr 1.
					simulation.setRollControl(tr * 0.04f - 0.02f);
					simulation.setYawControl(0.0f);
					simulation.setPitchControl(0.0f);
					simulation.setBankControl(0.0f);
					break;
	
				case P_COCKPIT_ZOOMED:
					simulation.setExternalFov(50.0f);
					simulation.setRollControl(tr * 0.04f - 0.02f);
					simulation.setYawControl(0.0f);
					simulation.setPitchControl(0.0f);
					simulation.setBankControl(2.5f);
					break;
	
				case P_SPOT_FRONT:
					simulation.setExternalFov(7.5f);
					simulation.setThrottleValue(400.0f - 10.0f * tr);
					simulation.setPitchControl(yawSign * (175.0f + tr * 10.0f));
					simulation.setBankControl(tr * 6.0f + 2.0f);
					break;
	
				case P_SPOT_SIDE1:
					simulation.setExternalFov(75.0f);
					simulation.setThrottleValue(100.0f - tr * 10.0f);
					simulation.setPitchControl(yawSign * 90.0f);
					simulation.setBankControl(45.0f);
					break;
	
				case P_SPOT_SIDE2:
					simulation.setExternalFov(75.0f);
					simulation.setThrottleValue(100.0f - tr * 10.0f);
					simulation.setPitchControl(-yawSign * 90.0f);
					simulation.setBankControl(45.0f);
					break;
	
				case P_SPOT_BACK:
					simulation.setExternalFov(60.0f);
					simulation.setThrottleValue(100.0f - tr * 10.0f);
					simulation.setPitchControl(yawSign * (10.0f * tr - 5.0f));
					simulation.setBankControl(tr * 20.0f - 5.0f);
					break;
	
				case P_OPPOSITE_THRESHOLD_TRACK:
					// The fov is wider on the ground (1.0) than in the air (0.5).
					simulation.setExternalFov(flight.wow ? 1.0f : 0.5f);
					break;
	
				case P_TOWER:
					if (flight.wow)
						simulation.setExternalFov(1.5f);
					else
						simulation.setExternalFov(0.75f);
					break;
	
				case P_TOWER_ZOOM_OUT:
					// The fov grows by 18 every 8 units without a cap: 2 at the switch, 20 at tr 1
					// and 38 at tr 2.
					simulation.setExternalFov(2.0f + 18.0f * tr);
					break;
	
				case P_SPOT_GEAR:
					simulation.setExternalFov(25.0f);
					simulation.setThrottleValue(100.0f);
					// Pitch starts at 180 - 10·yawSign and passes through 180 at tr 0.5.
					simulation.setPitchControl(180.0f - yawSign * (10.0f - 20.0f * tr));
					simulation.setBankControl(tr * 10.0f - 20.0f);
					break;
	
				case P_THRESHOLD:
					simulation.setExternalFov(10.0f);
					break;
	
				case P_RUNWAY:
					simulation.setExternalFov(2.5f);
					break;
	
				case P_SPOT_RUNWAY_OVERHEAD:
					simulation.setExternalFov(30.0f);
					simulation.setThrottleValue(200.0f);
					// Pitch sweeps 180 per 8 units from -90, in the direction of yawSign; bank
					// falls from 80 to 45 at tr 1.
					simulation.setPitchControl(-90.0f + yawSign * (180.0f * tr));
					simulation.setBankControl(80.0f - tr * 35.0f);
					break;
	
				case P_FLYBY:
					simulation.setExternalFov(60.0f);
					break;
	
				case P_SPOT_RUNWAY_REFLECTION:
					simulation.setExternalFov(30.0f);
					simulation.setThrottleValue(200.0f);
					// Pitch is a fixed ±90 chosen by runway: KSC33 and EDW22L give -90, and any
					// other runway gives +90.
					simulation.setPitchControl((config.area == Def.Area.KSC ? (config.kscRunway == Def.KscRunway.KSC33 ? 1 : -1) : (config.edwRunway == Def.EdwRunway.EDW22L ? 1 : -1)) * -90);
					simulation.setBankControl(0.0f);
					break;
	
				case P_COCKPIT_WINDOW:
					// Only a sign of exactly 1 takes the first set of values; any other value
					// takes the second.
					if (yawSign == 1.0f)
					{
						simulation.setExternalFov(90.0f);
						simulation.setYawControl(-0.1f);
						simulation.setRollControl(-0.1f);
						simulation.setPitchControl(-35.0f - tr * 10.0f);
						simulation.setBankControl(0.0f);
					}
					else
					{
						simulation.setExternalFov(90.0f);
						simulation.setYawControl(0.01f);
						simulation.setRollControl(-0.01f);
						simulation.setPitchControl(10.0f * tr + 50.0f);
						simulation.setBankControl(0.0f);
					}
					break;
			}
		}
	}
	
	/**
	 * Sets perspective only if it is not already set
	 */
	private void setPerspective(KUBRICK_PERSPECTIVE perspective)
	{
		// If the requested shot is already on screen, this.perspective is left as it was, so an
		// earlier request from the same update stays pending. Example: with the zoomed cockpit on
		// screen, a front request followed by a zoomed-cockpit request leaves the front shot
		// pending.
		if (flight.kubrickPerspective != perspective)
			this.perspective = perspective;
	}

	/**
	 * Counts the updateCameraView calls made while no shot is current.
	 */
	private int tick = 0;

	/**
	 * Picks a perspective if none is set and switches to the matching camera view
	 */
	private void updateCameraView()
	{
		if (flight == null)
			flight = SimSettings.getInstance().flightData;

		// A random pick is made on the first such call and on every 500th one after it; otherwise
		// the previous request is reused. The assignment below makes the current shot non-null, so
		// this branch runs again only if kubrickPerspective becomes null again.
		if (flight.kubrickPerspective == null)
		{
			// Time between changes
			if (tick++ % 500 == 0)
			{
				boolean isNight = config.timeOfDay == Def.TimeOfDay.NIGHT || (config.clouds == Def.Clouds.OVERCAST && flight.worldPosition.y > config.cloudBaseFeet);				
				PerspectiveSet[] options = isNight ? nightOptions : dayOptions;
				
				// Get random options set
				int selection = (int) (options.length * Math.random());
				
				// Get random perspective from that set
				int index = Def.nextPositiveInt() % options[selection].count;
				// selection ranges over the whole table because there is no current shot to index
				// by. Math.random is below 1, so selection stays between 0 and options.length - 1.
				perspective = options[selection].perspectives[index];
			}
			
			flight.kubrickPerspective = perspective;
		}

		// All spot shots share view 1 and are told apart only by the parameters set at the end of
		// update. Both tower shots share view 6 and the three cockpit shots share view 0.
		switch (flight.kubrickPerspective)
		{
			case P_SPOT_CLOSE_IN_AND_CIRCLE:
			case P_SPOT_CIRCLE:
			case P_SPOT_FRONT:
			case P_SPOT_SIDE1:
			case P_SPOT_SIDE2:
			case P_SPOT_BACK:
			case P_SPOT_GEAR:
			case P_SPOT_RUNWAY_OVERHEAD:
			case P_SPOT_RUNWAY_REFLECTION:
				simulation.setCameraView(1);
				break;

			case P_COCKPIT_WIDE:
			case P_COCKPIT_ZOOMED:
			case P_COCKPIT_WINDOW:
				simulation.setCameraView(0);
				break;

			case P_OPPOSITE_THRESHOLD_TRACK:
				simulation.setCameraView(4);
				break;

			case P_TOWER:
			case P_TOWER_ZOOM_OUT:
				simulation.setCameraView(6);
				break;

			case P_THRESHOLD:
				simulation.setCameraView(3);
				break;

			case P_RUNWAY:
				simulation.setCameraView(5);
				break;

			case P_FLYBY:
				simulation.setCameraView(2);
				break;
		}
	}
	
	/**
	 * A fixed list of candidate successor shots; count always equals the array length and serves
	 * as the modulus for random picks.
	 */
	final class PerspectiveSet
	{
		public KUBRICK_PERSPECTIVE[] perspectives;
		public int count;
	
		public PerspectiveSet(KUBRICK_PERSPECTIVE... perspectives)
		{
			// The caller's array is copied element by element, so later writes to the argument
			// array do not change the set.
			this.perspectives = new KUBRICK_PERSPECTIVE[perspectives.length];
			
			for (int i = 0; i < perspectives.length; i++)
				this.perspectives[i] = perspectives[i];
			
			count = perspectives.length;
		}
	}	
}
