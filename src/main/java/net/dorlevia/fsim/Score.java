/*
 * Grades a finished orbiter landing and reports it. The constructor reads a FlightState's landing
 * analysis and guidance error totals, sets failure flags and penalty points, picks a verdict,
 * message and landing type, and folds a weighted set of deductions into a score that is then
 * rescaled exponentially. computeScore builds or reuses the Score kept on the shared SimSettings
 * flight data and records it once, guarded by the analysis dataSaved flag. submitToGameService
 * records it too if that has not happened, then posts leaderboard values and achievements through
 * either the Amazon games client or the GameHelper's client. stringForType and
 * replayInsertForPlayer turn landing types into display text.
 */
package net.dorlevia.fsim;

import android.util.Log;

import com.a.a.orbiter.FsimRenderer;
import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;

import java.util.HashMap;

import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.flight.analysis;
import net.dorlevia.fsim.util.GameHelper;

/**
 * Instances are mutable result holders: the constructor fills every public field except
 * prevLandingStatus, which computeScore sets, and isSubmitted, which submitToGameService sets.
 */
public final class Score {
	
	public static final String TAG = "Score";

	public String message;
	public String shortText;
	/**
	 * Final points: 0 for a hard crash, structure damage or a missed runway, otherwise the
	 * exponentially rescaled value, which is never negative.
	 */
	public int score;
	/**
	 * CRASH only for a hard crash; the other failure branches keep the CRASHLAND default, and
	 * bounced or overrun landings become ALIVE.
	 */
	public Def.LANDING_TYPE landingType;
	/**
	 * Landing type of the previously recorded landing, copied from the stats map by computeScore;
	 * the constructor leaves it unset.
	 */
	public Def.LANDING_TYPE prevLandingStatus;
	public String touchdownPosition;
	public String touchdownCenterline;
	/**
	 * Set once submitToGameService has posted this landing, so a later call with the same Score
	 * skips posting.
	 */
	public boolean isSubmitted = false;
	
	/**
	 * Expects status.landingAnalysis and status.guide to be filled in for the finished landing.
	 * numPrevLandings only feeds the ordinal in the success message. As a side effect it writes
	 * five accuracy percentages back into the shared analysis object, which later code can read.
	 */
	public Score(FlightState status, int numPrevLandings) {
		analysis data = status.landingAnalysis;
		
		// Each accuracy is 100 minus three times the mean error (error sum over sample count),
		// floored at 0; e.g. a mean error of 10 gives 70, and a mean of about 33.3 or more gives
		// 0. These values are read again near the end for deductions.
		data.hacGroundtrack = Def.maxFloat(0.0, 100.0 - 3.0 * (status.guide.hacGroundTrackError / status.guide.hacGroundTrackErrorSamples));
		data.finalGroundtrack = Def.maxFloat(0.0, 100.0 - 3.0 * (status.guide.finalGroundTrackError / status.guide.finalGroundTrackErrorSamples));
		data.preflareGlideslope = Def.maxFloat(0.0, 100.0 - 3.0 * (status.guide.flareGlideslopeError / status.guide.flareGlideslopeErrorSamples));
		data.finalGlideslope = Def.maxFloat(0.0, 100.0 - 3.0 * (status.guide.finalGlideslopeError / status.guide.finalGlideslopeErrorSamples));
		data.hacGlideslope = Def.maxFloat(0.0, 100.0 - 3.0 * (status.guide.hacGlideslopeError / status.guide.hacGlideslopeErrorSamples));
		
		// The plain references are the thresholds above which gear weight is deducted near the
		// end; the WITH_CHUTE references, compared after multiplying by 2.2046225, are the limits
		// that set weightCrash.
		final int REFERENCE_MASS_MAIN_WHEEL = 100000;
		final int REFERENCE_MASS_NOSEWHEEL = 30000;
		final int REFERENCE_MASS_MAIN_WHEEL_WITH_CHUTE = 220000;
		final int REFERENCE_MASS_NOSEWHEEL_WITH_CHUTE = 90000;

		boolean tdMissedRunway, tdRolledOffRunway, tdRunwayOverrun, tdTooFast, tdVSpeedCrash,
				tdPitchlimitCrash, tdVSpeedNoseCrash, weightCrash, softLanding;
		weightCrash = tdMissedRunway = tdRolledOffRunway = tdRunwayOverrun = false;
		tdTooFast = false;
		tdVSpeedCrash = tdVSpeedNoseCrash = tdPitchlimitCrash = false;
		// cleared by any criterion that makes the landing a hard one
		softLanding = true;
		// numWarnings chooses between perfect, good and safe; structurePenaltyPoints is subtracted
		// from the raw score before rescaling, 50000 for lesser criteria and 100000 for
		// failure-level ones.
		int numWarnings = 0;
		int structurePenaltyPoints = 0;
		// touchdown point on the runway
		if (Def.absFloat(data.touchdownPointZ * 3.28084F) > 8500 || Def.absFloat(data.touchdownPointX * 3.28084F) > 150) {
			// Positions are scaled by 3.28084 to match the feet in the messages; beyond 8500 ft
			// along or 150 ft across the runway counts as missing it, which later forces the score
			// to 0.
			tdMissedRunway = true;
		} else if (Def.absFloat(data.touchdownPointZ * 3.28084F) > 7500) {
			// Between 7500 and 8500 ft along the axis is the overrun: survivable, but never a soft
			// landing.
			tdRunwayOverrun = true;
			softLanding = false;
			structurePenaltyPoints += 100000;
		}
		// Shifts the along-runway coordinate so the nominal zone spans 2500 to 2700; e.g. a
		// touchdown at -5500 ft gives 2000 and is reported as 500 ft before the zone, while -4000
		// ft gives 3500 and is reported as 800 ft after it.
		float touchdownPointAdjusted = 7500 + data.touchdownPointZ * 3.28084F;
		if (touchdownPointAdjusted < 2500) {
			touchdownPosition = String.format("%d ft before the touchdown zone", (int)(-5000 - 3.28084F * data.touchdownPointZ));
			numWarnings++;
			structurePenaltyPoints += 50000;
		} else if (touchdownPointAdjusted > 2700) {
			touchdownPosition = String.format("%d ft after the touchdown zone", (int)(4800 + 3.28084F * data.touchdownPointZ));
			numWarnings++;
			structurePenaltyPoints += 50000;
		} else {
			touchdownPosition = String.format("within the nominal touchdown zone");			
		}
		// The lateral tolerance is plus or minus 10 ft after truncation to int, so 10.9 ft still
		// counts as on centerline.
		if ((int) (data.touchdownPointX * 3.28084F) < -10) {
			touchdownCenterline = String.format("%d ft left of centerline", (int)(-data.touchdownPointX * 3.28084F));
			numWarnings++;
			structurePenaltyPoints += 50000;
		} else if ((int) (data.touchdownPointX * 3.28084F) > 10) {
			touchdownCenterline = String.format("%d ft right of centerline", (int)(data.touchdownPointX * 3.28084F));
			numWarnings++;
			structurePenaltyPoints += 50000;
		} else {
			touchdownCenterline = String.format("on centerline");			
		}
		
		// tire speed
		if ((int) (data.touchdownAirspeed) < 195 || (int) (data.touchdownAirspeed) > 205) {
			// Anything outside 195 to 205 after truncation is one warning; e.g. 205.9 truncates to
			// 205 and passes.
			numWarnings++;
			structurePenaltyPoints += 50000;
		}
		// The analysis groundspeedLimit flag becomes a failure that blocks every success grade in
		// the verdict chain below.
		if (data.groundspeedLimit) {
			tdTooFast = true;
			softLanding = false;
			structurePenaltyPoints += 100000;
		}

		// vertical speed criteria
		if ((int) (data.touchdownVerticalSpeed * 3.28084F) > 10) {
			// Above 10 after scaling to feet is a crash-level sink rate; 7 to 10 only spoils the
			// soft landing.
			tdVSpeedCrash = true;
			structurePenaltyPoints += 100000;			
		} else if ((int) (data.touchdownVerticalSpeed * 3.28084F) > 6) {
			softLanding = false;
			structurePenaltyPoints += 50000;
		}

		// pitch criteria
		if ((int) (data.nosewheelTouchdownAirspeed) > 200) {
			// Nosewheel airspeed is compared unscaled: above 200 flags an early derotation, 181 to
			// 200 only makes the landing hard.
			tdPitchlimitCrash = true;
			structurePenaltyPoints += 100000;			
		} else if ((int) (data.nosewheelTouchdownAirspeed) > 180) {
			softLanding = false;
			structurePenaltyPoints += 50000;
		}

		// nosewheel vertical speed criteria
		if ((int) (data.nosewheelTouchdownVerticalSpeed) > 10) {
			// Unscaled nosewheel sink rate: above 10 is a failure, 9 or 10 only makes the landing
			// hard.
			tdVSpeedNoseCrash = true;
			structurePenaltyPoints += 100000;
		} else if ((int) (data.nosewheelTouchdownVerticalSpeed) > 8) {
			softLanding = false;
			structurePenaltyPoints += 50000;
		}

		// gear weight
		if ((int) (data.maxWeightMainLeft * 2.2046225F) > REFERENCE_MASS_MAIN_WHEEL_WITH_CHUTE || 
			(int) (data.maxWeightMainRight * 2.2046225F) > REFERENCE_MASS_MAIN_WHEEL_WITH_CHUTE || 
			(int) (data.maxWeightNoseWheel * 2.2046225F) > REFERENCE_MASS_NOSEWHEEL_WITH_CHUTE) {
		 // Entered when any strut exceeds its WITH_CHUTE limit, and each strut over it adds
		 // 100000. The 75000 nose tier is reached only when a main strut is over its limit and the
		 // nose is not.
		 weightCrash = true;
		 if ((int) (data.maxWeightMainLeft * 2.2046225F) > REFERENCE_MASS_MAIN_WHEEL_WITH_CHUTE)
			 structurePenaltyPoints += 100000;
		 if ((int) (data.maxWeightMainRight * 2.2046225F) > REFERENCE_MASS_MAIN_WHEEL_WITH_CHUTE)
			 structurePenaltyPoints += 100000;
		 if ((int) (data.maxWeightNoseWheel * 2.2046225F) > REFERENCE_MASS_NOSEWHEEL_WITH_CHUTE)
			 structurePenaltyPoints += 100000;
		 else if ((int) (data.maxWeightNoseWheel * 2.2046225F) > 75000) {
			 structurePenaltyPoints += 50000;
		 }
		}

		// rolled off the side or past the end of the runway
		if ((int) (data.maxDistToCenterline * 3.28084F) > 150 || 
			(Def.absFloat(data.wheelStopPointZ * 3.28084F) > 8500 && data.wheelStopPointZ != 0)) {
			// A zero wheelStopPointZ is excluded from the end-of-runway test, so only a recorded
			// stop point beyond 8500 ft counts; drifting more than 150 ft from centerline at any
			// time also counts.
			tdRolledOffRunway = true;
			structurePenaltyPoints += 100000;
		}
		
		// Defaults used by every failure branch below: zero base points and CRASHLAND, with only
		// the hard crash changing the type and short text.
		score = 0;
		landingType = Def.LANDING_TYPE.CRASHLAND;
		shortText = "Crash landing";
		
		// The first matching condition wins, so the message names the highest failure in this
		// order. Bounced and overrun landings survive as ALIVE with a base of 0, and only the
		// final else awards base points.
		if (status.hardCrash) {
			message = "You've crashed";
			shortText = "CRASH";
			landingType = Def.LANDING_TYPE.CRASH;
		} else if (status.structureDamaged) {
			message = "You've damaged the orbiter";
		} else if (status.tireBlown) {
			message = "A tire blew";
		} else if (data.overspeed) {
			message = "You've exceeded the airspeed limit";
		} else if (data.gloadLimit) {
			message = "You've exceeded the G-load limit";			
		} else if (tdMissedRunway) {
			message = "You've missed the runway";
		} else if (tdRolledOffRunway) {
			message = "You've rolled off the runway";
		} else if (tdVSpeedCrash) {
			message = "You've touched down too hard";
		} else if (tdTooFast) {
			message = "You've exceeded the groundspeed limit";
		} else if (tdVSpeedNoseCrash) {
			message = "The nosegear came down too fast";
		} else if (tdPitchlimitCrash) {
			message = "You've derotated too early";
		} else if (weightCrash) {
			message = "You've exceeded the gear-strut weight limits";
		} else if (data.bouncedLanding) {
			message = "You've made a bounced landing";
			landingType = Def.LANDING_TYPE.ALIVE;
			shortText = "Bounced landing";			
		} else if (tdRunwayOverrun) {
			message = "You've touched down on the runway overrun";
			landingType = Def.LANDING_TYPE.ALIVE;			
		} else {
			// lower number of warnings is better
			
			String attempt;
			// English ordinal suffix for this landing's number; the teens always take th. E.g. 11
			// gives digit2 = 1 and th, 22 gives nd, 103 gives rd.
			int digit1 = (numPrevLandings + 1) % 10;
			int digit2 = ((numPrevLandings + 1) / 10) % 10;
			if (digit2 == 1) {
				attempt = "th";
			} else if (digit1 == 1) {
				attempt = "st";
			} else if (digit1 == 2) {
				attempt = "nd";			
			} else if (digit1 == 3) {
				attempt = "rd";				
			} else {
				attempt = "th";				
			}
			attempt = String.format("(this has been your %d%s successful landing)", numPrevLandings + 1, attempt);
			
			// A landing that is not soft but has no failure flag drops to the hard-landing grade
			// whatever its warning count.
			if (softLanding && numWarnings == 0) {
				shortText = "Perfect landing";
				message = String.format("Congratulations, you've made a perfect landing! %s", attempt);
				score = 1000000;
				landingType = Def.LANDING_TYPE.PERFECT;				
			} else if (softLanding && numWarnings == 1) {
				shortText = "Good landing";				
				message = String.format("You've made a good landing %s", attempt);
				score = 850000;
				landingType = Def.LANDING_TYPE.GOOD;				
			} else if (softLanding && numWarnings >= 2) {
				shortText = "Safe landing";
				message = String.format("You've made a safe landing %s", attempt);
				score = 700000;
				landingType = Def.LANDING_TYPE.SAFE;				
			} else {
				shortText = "Hard landing";				
				message = String.format("Phew! You've made it down alive.");
				score = 400000;
				landingType = Def.LANDING_TYPE.ALIVE;				
			}
		}
		
		// point adjustments for speed, distance, weight etc.
		score -= (int)((data.touchdownVerticalSpeed * 3.28084F) * 10000);
		score -= (int)(Def.absFloat(data.touchdownPointX) * 3.28084F * 1000);
		score -= (int)(Def.absFloat(4900 + data.touchdownPointZ * 3.28084F) * 100);
		// Airspeed error is squared: 205 costs 100 * 25 = 2500, and 210 costs 10000.
		score -= (int)(100 * Def.powFloat(data.touchdownAirspeed - 200, 2.0));
		// Nosewheel airspeed is measured against 150; nosewheel sink rate and gear weights are
		// used unscaled, and weight only counts above the plain reference, at half rate for each
		// main strut.
		score -= (int)(Def.absFloat(data.nosewheelTouchdownAirspeed - 150) * 1000);
		score -= (int)(data.nosewheelTouchdownVerticalSpeed * 5000);
		score -= (int)Def.maxFloat(0, data.maxWeightNoseWheel - REFERENCE_MASS_NOSEWHEEL);
		score -= (int)(Def.maxFloat(0, data.maxWeightMainLeft - REFERENCE_MASS_MAIN_WHEEL) * .5);
		score -= (int)(Def.maxFloat(0, data.maxWeightMainRight - REFERENCE_MASS_MAIN_WHEEL) * .5);
		// Maximum lateral excursion costs 4500 per scaled foot, e.g. 10 ft costs 45000.
		score -= (int)((data.maxDistToCenterline * 3.28084F) * 4500);

		// final adjustments for pattern accuracy and structure penalties
		Settings2 settings = Settings2.getInstance();
		
		// HAC accuracy only counts for full approaches
		if (settings.approach == Def.Approach.FULL && settings.getHacTurnAngleDeg() > 30) {
			// Applied only for a full approach whose HAC turn exceeds 30 degrees; otherwise only
			// the final and pre-flare accuracies count. Each lost accuracy point costs 1000.
			score -= (int)((100 - data.hacGroundtrack) * 1000);
			score -= (int)((100 - data.hacGlideslope) * 1000);			
		}
		score -= (int)((100 - data.finalGroundtrack) * 1000);
		score -= (int)((100 - data.finalGlideslope) * 1000);
		score -= (int)((100 - data.preflareGlideslope) * 1000);
		score -= structurePenaltyPoints;

		// rescale the total exponentially
		score = (int)(1150000 * Def.expFloat((score-1000000)/(float)(500000)));
		
		// The rescale maps a raw 1000000 to 1150000, and every 500000 below that divides by e, so
		// raw 500000 gives about 423000. Since the result never goes negative, these three cases
		// are forced to 0 explicitly.
		if (status.hardCrash || status.structureDamaged || tdMissedRunway) {
			score = 0;
		}
	}
	
	/**
	 * Computes and records the current landing at most once, using the analysis dataSaved flag; a
	 * Score already attached to the analysis is reused rather than rebuilt. Stats are loaded for
	 * the current user so the landing count and previous status come from stored history. The
	 * landing goes into the stats map, but saveStats is not called here, and nothing is recorded
	 * while a replay is active, though dataSaved is still set.
	 */
	public static void computeScore() {
		SimSettings settings = SimSettings.getInstance();
		FlightState status = settings.flightData;
		
		if (!status.landingAnalysis.dataSaved) {
			// Set before the work so a second call, or submitToGameService, does not record the
			// same landing again.
			status.landingAnalysis.dataSaved = true;
			
			HashMap<String,Object> statsData = UserDataStore.loadStats(Settings2.getInstance().getUserId());
			int attempts = UserDataStore.countLandings(statsData);
					
			Score score = status.landingAnalysis.score;
			if (score == null) {
				score = new Score(status, attempts);
			}

			// Assigned after construction, so a reused Score also gets the stored previous status.
			score.prevLandingStatus = (Def.LANDING_TYPE)statsData.get("lastLandingStatus");
			Log.v(TAG, "compute score - last landing status = " + score.prevLandingStatus);

			status.landingAnalysis.score = score;

			if (!SimSettings.getInstance().replayActive) {
				UserDataStore.recordLanding(score.score, score.landingType, (int)status.replayTime, statsData);
			}
		}
	}
	

	/**
	 * Looks up the localized label for a landing type; returns null when the app context is
	 * unavailable or the type has no case.
	 */
	public static String stringForType(Def.LANDING_TYPE ltType) {
		String text = null;

		if (FsimApp.getAppContext() != null) {			
			switch (ltType) {
				case CRASHLAND:
					text = FsimApp.getAppContext().getString(R.string.ltcrashland);
					break;
				case ALIVE:
					text = FsimApp.getAppContext().getString(R.string.ltalive);
					break;
				case SAFE:
					text = FsimApp.getAppContext().getString(R.string.ltsafe);
					break;
				case GOOD:
					text = FsimApp.getAppContext().getString(R.string.ltgood);
					break;
				case PERFECT:
					text = FsimApp.getAppContext().getString(R.string.ltperfect);
					break;
				case CRASH:
					text = FsimApp.getAppContext().getString(R.string.ltcrash);
					break;
				case BAILOUT:
					text = FsimApp.getAppContext().getString(R.string.ltbailout);
					break;
				case LANDING_TYPE_NONE:
					text = FsimApp.getAppContext().getString(R.string.ltnone);
					break;
				default:
					break;
			}
		}
				
		return text;
	}
	
	
	/**
	 * Submits the current landing once, only when a game service is configured and either the
	 * activity's GameHelper is signed in or the Amazon client is initialized. It records and saves
	 * the landing if computeScore has not. It then posts the approach-mode leaderboard for
	 * positive scores plus streak boards, and unlocks achievements by grade. Grade checks compare
	 * enum ordinals, so any type declared after SAFE counts as at least safe.
	 */
	public static void submitToGameService(GameHelper gameHelper) {
		SimSettings simSettings = SimSettings.getInstance();
		FlightState flightState = simSettings.flightData;
		analysis landingAnalysis = flightState.landingAnalysis;
		Score score = landingAnalysis.score;
		
		if ((score == null || !score.isSubmitted) &&
			Settings2.getInstance().gameCenterType != Settings2.GameCenterType.NONE && (
				(FsimRenderer.activity.gameHelper != null && FsimRenderer.activity.gameHelper.isSignedIn()) || 
				AmazonGamesClient.isInitialized())) 
		{
			Log.v(TAG, "submitting score");
			HashMap<String,Object> statsData = UserDataStore.loadStats(Settings2.getInstance().getUserId());
			// Without stored stats nothing is posted and isSubmitted stays false, so a later call
			// can try again.
			if (statsData != null) {
				Def.LANDING_TYPE lastStatus = (Def.LANDING_TYPE)statsData.get("lastLandingStatus");
				Log.v(TAG, "submitToGameService - last landing status = " + lastStatus);
				int attempts = UserDataStore.countLandings(statsData);

				score = landingAnalysis.score;
				if (score == null) {
					score = new Score(flightState, attempts);
				}
				Settings2 settings = Settings2.getInstance();

				// if landing not yet saved anywhere
				if (!landingAnalysis.dataSaved) {
					// Unlike computeScore, this path also calls saveStats after recording.
					landingAnalysis.dataSaved = true;
					UserDataStore.recordLanding(score.score, score.landingType, Math.round(flightState.replayTime), statsData);
					UserDataStore.saveStats(statsData);
				}

				// Read from the stats map after any recording above; unboxing throws
				// NullPointerException if a key is absent.
				int consSafe = (Integer)statsData.get("consecutiveSafeLandings");
				int consGood = (Integer)statsData.get("consecutiveGoodLandings");
				int consPerfect = (Integer)statsData.get("consecutivePerfectLandings");
				
		    	Log.v(TAG, "score: " + score.score + ", " + lastStatus.name() +
		    										 " - " + score.landingType.name());
		    	// A zero score posts nothing. The board is chosen by approach mode, and each
		    	// streak board needs a streak of at least 2.
		    	if (score.score > 0) {
		    		if (settings.isFullApproach()) {
			    		postHighScore(gameHelper, score.score, R.string.leaderboard_full, "Full_approaches");
		    		} else {
			    		postHighScore(gameHelper, score.score, R.string.leaderboard_final, "Final_approaches");
		    		}
	    			if (consSafe >= 2) {
			    		postHighScore(gameHelper, consSafe, R.string.leaderboard_safe, "Safe_landings");		    				
	    			}
	    			if (consGood >= 2) {
			    		postHighScore(gameHelper, consGood, R.string.leaderboard_good, "Good_landings");		    				
	    			}
	    			if (consPerfect >= 2) {
			    		postHighScore(gameHelper, consPerfect, R.string.leaderboard_perfect, "Perfect_landings");		    				
	    			}
	    		}
		    	// Grades are cumulative: a PERFECT landing also passes the SAFE and GOOD blocks
		    	// and unlocks their achievements, while each badge tied to the previous landing
		    	// needs the stored status at the same level.
		    	if (score.landingType.ordinal() >= Def.LANDING_TYPE.SAFE.ordinal()) {
		    		postAchievement(gameHelper, R.string.achievement_astronaut_candidate, "Astronaut_candidate");		    				
		    		if (settings.isFullApproach()) {
			    		postAchievement(gameHelper, R.string.achievement_space_flight_medal, "Space_Flight_Medal");		    				
		    		}
		    		if (lastStatus.ordinal() >= Def.LANDING_TYPE.SAFE.ordinal()) {
			    		postAchievement(gameHelper, R.string.achievement_astronaut_badge, "Astronaut_Badge");		    				
			    	}
		    		if (landingAnalysis.bravery) {
			    		postAchievement(gameHelper, R.string.achievement_exceptional_bravery_medal, "Exceptional_Bravery_Medal");		    				
		    		}
		    		if (landingAnalysis.dareDevil) {
			    		postAchievement(gameHelper, R.string.achievement_daredevil, "Daredevil");		    				
		    		}
		    		if (landingAnalysis.barrellRolls > 0) {
			    		postAchievement(gameHelper, R.string.achievement_stuntpilot, "Stunt_Pilot");		    				
		    		}
		    		if (landingAnalysis.stuckSpeedbrakeApproach) {
			    		postAchievement(gameHelper, R.string.achievement_exceptional_achievement_medal, "Exceptional_Achievement_Medal");		    				
		    		}
		    		if (landingAnalysis.noGuidanceApproach) {
			    		postAchievement(gameHelper, R.string.achievement_exceptional_service_medal, "Exceptional_Service_Medal");		    				
		    		}
		    	    // Counts this landing toward the 100-landing medal only when it is SAFE or
		    	    // better.
		    	    attempts++;
		    	}
		    	if (score.landingType.ordinal() >= Def.LANDING_TYPE.GOOD.ordinal()) {
		    		postAchievement(gameHelper, R.string.achievement_pilot, "Pilot");		    				
		    		if (settings.isFullApproach()) {
			    		postAchievement(gameHelper, R.string.achievement_silver_grade_astronaut_pin, "Silver_Grade_Astronaut_Pin");		    				
		    		}
		    		if (lastStatus.ordinal() >= Def.LANDING_TYPE.GOOD.ordinal()) {
			    		postAchievement(gameHelper, R.string.achievement_senior_astronaut_badge, "Senior_Astronaut_Badge");		    				
			    	}
		    	}
		    	if (score.landingType.ordinal() == Def.LANDING_TYPE.PERFECT.ordinal()) {
		    		postAchievement(gameHelper, R.string.achievement_commander, "Commander");		    				
		    		if (settings.isFullApproach()) {
			    		postAchievement(gameHelper, R.string.achievement_gold_grade_astronaut_pin, "Gold_Grade_Astronaut_Pin");		    				
		    		}
		    		if (lastStatus.ordinal() == Def.LANDING_TYPE.PERFECT.ordinal()) {
			    		postAchievement(gameHelper, R.string.achievement_master_astronaut_badge, "Master_Astronaut_Badge");		    				
			    	}
		    	}
		    	if (attempts >= 100) {
		    		postAchievement(gameHelper, R.string.achievement_distinguished_service_medal, "Distinguished_Service_Medal");	    				
	    		}
		    	// Set after all posts are issued; on the Amazon path the results arrive later in
		    	// callbacks that only log them.
		    	score.isSubmitted = true;
		    }
		}
	}

	
	/**
	 * Posts one leaderboard value: the Amazon key is used when the configured service is AMAZON,
	 * otherwise the board name comes from the Android resource string and goes through
	 * gameHelper's games client. The log line falls back to the Amazon key when gameHelper is
	 * null.
	 */
	private static void postHighScore(GameHelper gameHelper, int score, int resID_Android, String leaderboardKey_Amazon)
	{
    	Log.v(TAG, "postHighScore " + score + " - " + (gameHelper == null ? leaderboardKey_Amazon : 
    		gameHelper.getContext().getString(resID_Android)));

		if (Settings2.getInstance().gameCenterType == Settings2.GameCenterType.AMAZON)	{
			com.amazon.ags.api.leaderboards.LeaderboardsClient client = Def.gameClient.getLeaderboardsClient();
	        client.submitScore(leaderboardKey_Amazon, score).setCallback(new AGResponseCallback() {
				@Override
				public void onComplete(final RequestResponse callback)
	            {
	                // The response is only logged; a failed submission is not retried.
	                final SubmitScoreResponse response = (SubmitScoreResponse) callback;
	                if (response.isError()) {
	                	Log.e(TAG, "score could not be submitted: " + response);
	                } else {
	                	Log.v(TAG, "score successfully submitted: " + response);
	                }
	            }
	        });
	        
		} else {
	        gameHelper.getGamesClient().a(new com.a.a.k.a() {}, gameHelper.getContext().getString(resID_Android), score);			    		
		}
	}

	
	private static void postAchievement(GameHelper gameHelper, int resID_Android, String achievementKey_Amazon)
	{
    	Log.v(TAG, "post Achievement: " + (gameHelper == null ? achievementKey_Amazon : 
    												gameHelper.getContext().getString(resID_Android)));
		// On Amazon the achievement is sent with progress 100; otherwise its resource string is
		// passed to gameHelper's games client.
		if (Settings2.getInstance().gameCenterType == Settings2.GameCenterType.AMAZON) {
			com.amazon.ags.api.achievements.AchievementsClient client = Def.gameClient.getAchievementsClient();
	    	client.updateProgress(achievementKey_Amazon, 100).setCallback(new AGResponseCallback() {
				@Override
				public void onComplete(final RequestResponse callback)
	            {
	                final UpdateProgressResponse response = (UpdateProgressResponse) callback;
	                if (response.isError()) {
	                	Log.e(TAG, "achievement could not be submitted: " + response);
	                } else {
	                	Log.v(TAG, "achievement successfully submitted: " + response);
	                }
	            }
	        });
			
		} else {
			gameHelper.getGamesClient().a(gameHelper.getContext().getString(resID_Android));			
		}
	}

	
	/**
	 * Builds caption text from this Score's landingType and the current settings. maxLength
	 * chooses the form: with 1, an empty text becomes a short headline and any other text is
	 * returned unchanged. With 2, an empty text becomes a full headline and any other text is
	 * replaced by a phrase. Every other value yields an empty string.
	 */
	public final String replayInsertForPlayer(String text, int maxLength) {
		Settings2 settings = Settings2.getInstance();
		SimSettings simSettings = SimSettings.getInstance();
		FlightState flightData = simSettings.flightData;
		String area, night;
		
		// Any area other than KSC is reported as Edwards.
		if (settings.area == Def.Area.KSC) {
			area = "the Kennedy Space Center";
		} else {
			area = "Edwards Air Force Base";			
		}
		// The trailing space lets night sit directly before landing in the format strings.
		if (settings.timeOfDay == Def.TimeOfDay.NIGHT) {
			night = "night ";
		} else {
			night = "";
		}
		
		switch (maxLength) {
		case 1:
			if (text.equals("")) {
				// Types without a case here, such as CRASH, give an empty headline.
				switch (landingType) {
				case GOOD:
				case SAFE:
				case PERFECT:				
					text = "Atlantis returns home";
					break;
				case ALIVE:
				case CRASHLAND:
					text = "Atlantis damaged";
					break;				
				default:
					text = "";
					break;
				}
			}
			break;

		case 2:
			// empty text gets a headline, otherwise a phrase following the player's name
			if (text.equals("")) {
				// Checks run in a fixed priority: replay, instrument failure, stuck speed brake,
				// the bravery flag, difficult approach, then the plain result. Each break leaves
				// the outer switch, so only the first match sets the text.
				if (simSettings.replayActive) {
					text = String.format("Autopilot performs a flawless landing at %s", area);
					break;
				}
				if (flightData.landingAnalysis.noGuidanceApproach) {
					switch (landingType) {
					case GOOD:
						text = "Flawless landing despite instrument failure";
						break;
					case SAFE:
						text = "Safe landing despite instrument failure";
						break;
					case PERFECT:
						text = "Perfect landing despite instrument failure";
						break;
					case CRASHLAND:
						text = "Instrument failure causes crash landing";
						break;
					case ALIVE:
						text = "Instrument failure causes hard landing";
						break;
					default:
						text = "";
						break;
					}
					break;
				}
				if (flightData.landingAnalysis.stuckSpeedbrakeApproach) {
					switch (landingType) {
					case GOOD:
						text = "Flawless landing despite stuck speed brake";
						break;
					case SAFE:
						text = "Safe landing despite stuck speed brake";
						break;
					case PERFECT:
						text = "Perfect landing despite stuck speed brake";
						break;
					case CRASHLAND:
						text = "Stuck speed brake causes crash landing";
						break;
					case ALIVE:
						text = "Stuck speed brake causes hard landing";
						break;
					default:
						text = "";
						break;
					}
					break;
				}
				if (flightData.landingAnalysis.bravery) {
					switch (landingType) {
					case GOOD:
						text = "Flawless landing despite bad weather";
						break;
					case SAFE:
						text = "Safe landing despite bad weather";
						break;
					case PERFECT:
						text = "Perfect landing despite bad weather";
						break;
					case CRASHLAND:
						text = "Bad weather causes crash landing";
						break;
					case ALIVE:
						text = "Bad weather causes hard landing";
						break;
					default:
						text = "";
						break;
					}
					break;
				}
				// The difficult-approach case needs a HAC turn of at least 90 degrees and an orbit
				// rate different from 42532.
				if (settings.hacOrbit.rate != 42532 && settings.getHacTurnAngleDeg() >= 90) {
					switch (landingType) {
					case GOOD:
						text = "Flawless landing despite difficult approach";
						break;
					case SAFE:
						text = "Safe landing despite difficult approach";
						break;
					case PERFECT:
						text = "Perfect landing despite difficult approach";
						break;
					case CRASHLAND:
						text = "Crash landing after difficult approach";
						break;
					case ALIVE:
						text = "Hard landing after difficult approach";
						break;
					default:
						text = "";
						break;
					}
					break;
				}
				
				switch (landingType) {
				case GOOD:
					text = String.format("Flawless %slanding at %s", night, area);				
					break;
				case SAFE:
					text = String.format("Touches down safely at %s", area);				
					break;
				case PERFECT:				
					// A time of day other than DAY or NIGHT gives an empty headline for a perfect
					// landing.
					switch (settings.timeOfDay) {
					case DAY:
						text = String.format("Picture perfect landing at %s", area);				
						break;
					case NIGHT:
						text = String.format("Perfect night landing at %s", area);				
						break;
					default:
						text = "";
						break;
					}
					break;
				case ALIVE:
					text = String.format("Hard landing at %s", area);
					break;
				case CRASHLAND:
					text = String.format("Crash landing at %s", area);
					break;
				default:
					text = "";
					break;
				}
				break;
			}
			
			// Same priority as the headline, but worded as a predicate; a replay always wins, and
			// its wording depends only on the approach mode.
			if (simSettings.replayActive) {
				if (settings.approach == Def.Approach.FULL) {
					text = "takes a nap as Atlantis lands herself";					
				} else {
					text = "sits back and relaxes as Atlantis lands herself";										
				}
				break;
			}
			if (flightData.landingAnalysis.noGuidanceApproach) {
				switch (landingType) {
				case GOOD:
					text = "makes a flawless landing despite instrument failure";
					break;
				case SAFE:
					text = "touches down safely despite instrument failure";
					break;
				case PERFECT:
					text = "makes a perfect landing despite instrument failure";
					break;
				case CRASHLAND:
					text = "crash-lands after instrument failure";
					break;
				case ALIVE:
					text = "makes a hard landing after instrument failure";
					break;
				default:
					text = "";
					break;
				}
				break;
			}
			if (flightData.landingAnalysis.stuckSpeedbrakeApproach) {
				switch (landingType) {
				case GOOD:
					text = "makes a flawless landing despite stuck speed brake";
					break;
				case SAFE:
					text = "touches down safely despite stuck speed brake";
					break;
				case PERFECT:
					text = "makes a perfect landing despite stuck speed brake";
					break;
				case CRASHLAND:
					text = "crash-lands with stuck speed brake";
					break;
				case ALIVE:
					text = "makes a hard landing with stuck speed brake";
					break;
				default:
					text = "";
					break;
				}
				break;
			}
			if (flightData.landingAnalysis.bravery) {
				switch (landingType) {
				case GOOD:
					text = "makes a flawless landing despite bad weather";
					break;
				case SAFE:
					text = "touches down safely despite bad weather";
					break;
				case PERFECT:
					text = "makes a perfect landing despite bad weather";
					break;
				case CRASHLAND:
					text = "crash-lands in bad weather";
					break;
				case ALIVE:
					text = "makes a hard landing in bad weather";
					break;
				default:
					text = "";
					break;
				}
				break;
			}
			if (settings.hacOrbit.rate != 42532 && settings.getHacTurnAngleDeg() >= 90) {
				switch (landingType) {
				case GOOD:
					text = "makes a flawless landing despite difficult approach";
					break;
				case SAFE:
					text = "touches down safely despite difficult approach";
					break;
				case PERFECT:
					text = "makes a perfect landing despite difficult approach";
					break;
				case CRASHLAND:
					text = "crash-lands after difficult approach";
					break;
				case ALIVE:
					text = "makes a hard landing after difficult approach";
					break;
				default:
					text = "";
					break;
				}
				break;
			}

			switch (landingType) {
			case GOOD:
				text = String.format("makes a flawless %slanding at %s", night, area);				
				break;
			case SAFE:
				text = String.format("touches down safely at %s", area);				
				break;
			case PERFECT:
				switch (settings.timeOfDay) {
				case DAY:
					text = String.format("makes a picture perfect landing at %s", area);				
					break;
				case NIGHT:
					text = String.format("makes a perfect night landing at %s", area);				
					break;
				default:
					text = "";
					break;
				}
				break;
			case ALIVE:
				text = String.format("makes a hard landing at %s", area);
				break;
			case CRASHLAND:
				text = String.format("crash-lands at %s", area);
				break;
			default:
				text = "";
				break;
			}
			break;

		// Lengths other than 1 and 2 discard the input text.
		default:
			text = "";
			break;
		}

		return text;
	}
}
