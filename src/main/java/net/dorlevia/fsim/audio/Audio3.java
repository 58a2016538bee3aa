/*
 * Drives the simulator's sound. It loads each clip into a buffer and binds the buffers to fixed
 * playback sources. Each frame, updateAudio sets wind, rumble and tyre-squeak gain and pitch from
 * the flight state, and picks inside or outside sources by camera view. Radio calls go through
 * playRadio, which plays a clip at once, puts it in an eight-slot ring that playNextQueued drains,
 * or drops it, and spaces calls apart with radioBusyUntil. Radio clips and one-shot effects played
 * live are logged with their time tick, outside alt mode and up to 256 each, so replay mode can
 * restart them at the right sample offset. initialize must run before any source is used;
 * startPlayback calls it when needed.
 */
package net.dorlevia.fsim.audio;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.types.flight.NoiseGenerator;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.flight.chuteData;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.vector;
import net.dorlevia.fsim.simulation.SimSettings;

/**
 * Owns all audio state for one flight. The buffer, source, queued-flag and volume arrays are
 * indexed by enum ordinal, so adding an enum constant grows them automatically.
 */
public final class Audio3
{
	// Sources that loop continuously
	public static final AUDIO_SOURCE[] windAndRumbleSources = {
			AUDIO_SOURCE.AUDIOSOURCE_AIRFRAME_WIND_INSIDE,
			AUDIO_SOURCE.AUDIOSOURCE_GEAR_WIND_INSIDE,
			AUDIO_SOURCE.AUDIOSOURCE_AIRFRAME_WIND_OUTSIDE,
			AUDIO_SOURCE.AUDIOSOURCE_GEAR_WIND_OUTSIDE,
			AUDIO_SOURCE.AUDIOSOURCE_FLIGHTDECK_INSIDE,
			AUDIO_SOURCE.AUDIOSOURCE_RUMBLE_MAIN_INSIDE,
			AUDIO_SOURCE.AUDIOSOURCE_RUMBLE_NOSE_INSIDE
		};

	// Sounds that are played from the cockpit
	public static final AUDIO_SOURCE[] insideSources = {
		AUDIO_SOURCE.AUDIOSOURCE_AIRFRAME_WIND_INSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_GEAR_WIND_INSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_FLIGHTDECK_INSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_GEAR_DEPLOY_INSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_LEFT_INSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_RIGHT_INSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_NOSE_INSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_RUMBLE_MAIN_INSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_RUMBLE_NOSE_INSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_CHUTE_DEPLOY_INSIDE
	};

	// Sounds that are played from the outside
	public static final AUDIO_SOURCE[] outsideSources = {
		AUDIO_SOURCE.AUDIOSOURCE_AIRFRAME_WIND_OUTSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_GEAR_WIND_OUTSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_GEAR_DEPLOY_OUTSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_LEFT_OUTSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_RIGHT_OUTSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_NOSE_OUTSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_CHUTE_DEPLOY_OUTSIDE,
		AUDIO_SOURCE.AUDIOSOURCE_CHUTE_JETTISON_OUTSIDE
	};

	/**
	 * Sets how playRadio treats a clip when the radio source is already busy. When the radio is
	 * idle, every mode except IF_SILENT plays the clip at once.
	 */
	public enum AUDIO_MODE {
		/**
		 * Stops the radio source before the idle check, so the new clip takes the place of
		 * whatever was playing.
		 */
		NOW,
		/**
		 * Empties the queue first, so a clip arriving while the radio plays becomes the only
		 * waiting entry.
		 */
		NEXT,
		/**
		 * Plays only if the radio is idle; otherwise the clip is dropped and not marked as queued.
		 */
		IF_IDLE,
		/**
		 * Queued only when the queue is empty. Any mode without its own branch in playRadio gets
		 * this same limit of 0.
		 */
		QUEUE_0,
		/**
		 * Queued while at most 1 clip is waiting. QUEUE_2 to QUEUE_4 raise the limit to 2, 3 and
		 * 4.
		 */
		QUEUE_1,
		QUEUE_2,
		QUEUE_3,
		QUEUE_4,
		/**
		 * Plays only once radioBusyUntil has passed and is non-zero, so nothing plays this way
		 * until some other mode has started a clip since the last reset.
		 */
		IF_SILENT,
		REPLAY
	}

	/**
	 * The ordinal of each clip is its index into clipBuffers, clipQueued and the replay logs.
	 * AUDIOCLIP_NO_SOUND has no file and marks the radio as holding no clip.
	 */
	public enum AUDIO_CLIP {
		AUDIOCLIP_NO_SOUND,
		AUDIOCLIP_1000,
		AUDIOCLIP_12000,
		AUDIOCLIP_14000,
		AUDIOCLIP_2000_GEAR_ARMED,
		AUDIOCLIP_2000_PREFLARE,
		AUDIOCLIP_20_SEC_TO_LEFT_HAND_ROLL_CORRECTED,
		AUDIOCLIP_20_SEC_TO_RIGHT_HAND_ROLL,
		AUDIOCLIP_3000,
		AUDIOCLIP_3KNACKER,
		AUDIOCLIP_3_2_1_ROLLING_LEFT,
		AUDIOCLIP_3_2_1_ROLLING_RIGHT,
		AUDIOCLIP_400,
		AUDIOCLIP_500,
		AUDIOCLIP_5000,
		AUDIOCLIP_600,
		AUDIOCLIP_6000,
		AUDIOCLIP_700,
		AUDIOCLIP_7000,
		AUDIOCLIP_8000,
		AUDIOCLIP_9000,
		AUDIOCLIP_ABOUT_7_SEC_LEFT_ROLL_EDITED_CORRECTED,
		AUDIOCLIP_ABOUT_7_SEC_RIGHT_ROLL_EDITED,
		AUDIOCLIP_ADDED_ONE,
		AUDIOCLIP_ADDED_TWO,
		AUDIOCLIP_ALTITUDE_IS_GOOD,
		AUDIOCLIP_ALTITUDE_LOOKS_GOOD,
		AUDIOCLIP_ATLANTIS_HOUSTON_COPY_FIELD_IN_SIGHT,
		AUDIOCLIP_ATLANTIS_HOUSTON_ENERGY_APPROACHING_HAC,
		AUDIOCLIP_ATLANTIS_HOUSTON_ON_AT_180,
		AUDIOCLIP_ATLANTIS_HOUSTON_YOURE_ON_AT_90,
		AUDIOCLIP_COMING_DOWN_ON_BALL_BAR,
		AUDIOCLIP_COMING_UP_ON_THE_180,
		AUDIOCLIP_COPY_ON_AT_180,
		AUDIOCLIP_COPY_ON_AT_90,
		AUDIOCLIP_DEROTATING,
		AUDIOCLIP_EXPLOSION,
		AUDIOCLIP_FIVE,
		AUDIOCLIP_FOUR,
		AUDIOCLIP_GEAR_DOWN,
		AUDIOCLIP_HERE_COMES_THE_GEAR,
		AUDIOCLIP_HOUSTON_RUNWAY_IS_IN_SIGHT,
		AUDIOCLIP_I_AM_DITCHING_THEM_AS_WELL,
		AUDIOCLIP_I_AM_DITCHING_UP_FOR_NOW,
		AUDIOCLIP_I_AM_GONNA_DECLUTTER_DOWN,
		AUDIOCLIP_I_HAVE_PRETTY_DARN_GOOD_OVERLAYS,
		AUDIOCLIP_I_SEE_2_ON_2,
		AUDIOCLIP_LITTLE_INSIDE,
		AUDIOCLIP_LITTLE_OUTSIDE,
		AUDIOCLIP_LOOKS_GOOD,
		AUDIOCLIP_NOT_YET,
		AUDIOCLIP_NO_POST_LANDING_DELTAS,
		AUDIOCLIP_OK,
		AUDIOCLIP_OKAY,
		AUDIOCLIP_OK_40000,
		AUDIOCLIP_OK_5000_YOUR_RADAR_GOOD_MY_RADAR_GOOD,
		AUDIOCLIP_OK_COMING_16000_FOR_MLS,
		AUDIOCLIP_OK_TOUCH,
		AUDIOCLIP_ON_GLIDESLOPE,
		AUDIOCLIP_ON_THE_HAC,
		AUDIOCLIP_PASSING_12000,
		AUDIOCLIP_SEE_THE_NOSE_COMING_UP,
		AUDIOCLIP_SEVEN,
		AUDIOCLIP_SIX,
		AUDIOCLIP_SPEEDBREAKS_MOVING3,
		AUDIOCLIP_STAND_BY_ON_THE_CHUTE,
		AUDIOCLIP_THATS_THE_CHUTE,
		AUDIOCLIP_THERE_IS_THE_CHUTE,
		AUDIOCLIP_THERE_WE_GO,
		AUDIOCLIP_THE_100FT,
		AUDIOCLIP_THIRTY_TWO_THIRTY,
		AUDIOCLIP_THREE,
		AUDIOCLIP_TOUCH,
		AUDIOCLIP_TWO_FIFTY_FIVE,
		AUDIOCLIP_WELCOME_BACK_ECT,
		AUDIOCLIP_WELCOME_BACK_EDWARDS,
		AUDIOCLIP_WHEEL_STOP_HOUSTON,
		AUDIOCLIP_WIND,
		AUDIOCLIP_YOURE_ON_AND_ON,
		AUDIOCLIP_YOU_CAN_START_SET_IT_DOWN,
		AUDIOCLIP_YOU_GOT_IT,
		AUDIOCLIP_WIND_LOOP,
		AUDIOCLIP_GEAR_DEPLOY,
		AUDIOCLIP_FLIGHTDECK_LOOP,
		AUDIOCLIP_GEAR_DEPLOY_OUTSIDE,
		// Landing sound FX
		AUDIOCLIP_SQUEAK_MAIN,
		AUDIOCLIP_SQUEAK_NOSE,
		AUDIOCLIP_RUMBLE_MAIN,	// Main landing gear rumble
		AUDIOCLIP_RUMBLE_NOSE,
		// Drag chute
		AUDIOCLIP_CHUTE_DEPLOY_OUTSIDE,
		AUDIOCLIP_CHUTE_JETTISON_OUTSIDE,
		AUDIOCLIP_CHUTE_DEPLOY_INSIDE
	};

	// Each Source can have one buffer associated with it to play.
	public enum AUDIO_SOURCE {
		/**
		 * The one source shared by all radio calls. playRadioClip and replayRadio attach the
		 * wanted clip buffer to it each time.
		 */
		AUDIOSOURCE_RADIO,
		AUDIOSOURCE_AIRFRAME_WIND_INSIDE,
		AUDIOSOURCE_GEAR_WIND_INSIDE,
		AUDIOSOURCE_AIRFRAME_WIND_OUTSIDE,
		AUDIOSOURCE_GEAR_WIND_OUTSIDE,
		AUDIOSOURCE_FLIGHTDECK_INSIDE,
		AUDIOSOURCE_GEAR_DEPLOY_INSIDE,
		AUDIOSOURCE_GEAR_DEPLOY_OUTSIDE,
		AUDIOSOURCE_APU_OUTSIDE,
		AUDIOSOURCE_TIRE_SQUEAK_MAIN_LEFT_INSIDE,
		AUDIOSOURCE_TIRE_SQUEAK_MAIN_RIGHT_INSIDE,
		AUDIOSOURCE_TIRE_SQUEAK_NOSE_INSIDE,
		AUDIOSOURCE_TIRE_SQUEAK_MAIN_LEFT_OUTSIDE,
		AUDIOSOURCE_TIRE_SQUEAK_MAIN_RIGHT_OUTSIDE,
		AUDIOSOURCE_TIRE_SQUEAK_NOSE_OUTSIDE,
		AUDIOSOURCE_RUMBLE_MAIN_INSIDE,	// From wheels touching the runway
		AUDIOSOURCE_RUMBLE_NOSE_INSIDE,
		AUDIOSOURCE_CHUTE_DEPLOY_OUTSIDE,
		AUDIOSOURCE_CHUTE_JETTISON_OUTSIDE,
		AUDIOSOURCE_CHUTE_DEPLOY_INSIDE
	}

	/**
	 * The last radio clip started. playRadio ignores a request for this same clip, and stopAll
	 * sets it back to AUDIOCLIP_NO_SOUND.
	 */
	AUDIO_CLIP currentClip;
	/**
	 * Ring-buffer indices for radioQueue. queueTail minus queueHead equals queueSize modulo 8. The
	 * slots are found with & 7, so the raw counters may grow past 7.
	 */
	int queueSize, queueTail, queueHead;
	/**
	 * Absolute replayTime until which the radio counts as busy. pause turns it into the time
	 * remaining and resume turns it back into an absolute time.
	 */
	double radioBusyUntil; // How long to block incoming calls
	/**
	 * Latches that keep the gear-deploy, chute-deploy and chute-jettison one-shots to once per
	 * reset.
	 */
	boolean gearDeployPlayed, chuteDeployPlayed, chuteJettisonPlayed;
	/**
	 * Number of valid entries in effectReplay. playOneShot appends; resetState zeroes it.
	 */
	public int effectCount;
	/**
	 * Number of valid entries in radioReplay. initialize keeps it across its own resetState, so
	 * entries logged before initialization survive.
	 */
	public int radioCount;
	public boolean paused;
	public boolean initialized = false;

	/**
	 * The mixer that receives all source handles in startPlayback. Its disabled flag is true when
	 * rendering offline.
	 */
	private AudioMixer mTrackPlayer = new AudioMixer();
	/**
	 * One buffer per clip. Elements stay null until initialize runs.
	 */
	public SoundBuffer[] clipBuffers = new SoundBuffer[AUDIO_CLIP.values().length];
	/**
	 * One handle per AUDIO_SOURCE. Elements stay null until initialize runs.
	 */
	public AudioSource[] sourceHandles = new AudioSource[AUDIO_SOURCE.values().length];
	/**
	 * Set when a clip is played, queued or logged. It blocks repeats of that clip until
	 * resetState, except when alt mode is on.
	 */
	public boolean[] clipQueued = new boolean[AUDIO_CLIP.values().length];

	/**
	 * Circular queue of eight waiting radio clips, written at queueTail & 7 and read at queueHead
	 * & 7.
	 */
	AUDIO_CLIP radioQueue[] = new AUDIO_CLIP[8];
	public Context context;

	/** One left, one right, one nose */
	boolean squeakTriggered[] = new boolean[3];

	/**
	 * Log of one-shot effects for replay. Its items are created in initialize, and entries past
	 * 256 are not recorded.
	 */
	public effectReplayItem effectReplay[] = new effectReplayItem[256];
	/**
	 * Log of radio clips for replay. Its items are created in the constructor, because playRadio
	 * can record into it before initialize has run.
	 */
	public radioReplayItem radioReplay[] = new radioReplayItem[256];
	/**
	 * Per-source gain for the non-looping sources, indexed by AUDIO_SOURCE ordinal. Tyre-squeak
	 * entries are recomputed each frame; the rest stay at the 0.5 set by resetState.
	 */
	float sourceVolumes[] = new float[AUDIO_CLIP.values().length];	// Volume for each source
	// Scratch buffer
	int[] sampleScratch = new int[1470];

	/**
	 * Scratch vectors reused by updateAudio for spatial audio. Being static, they are shared by
	 * all instances.
	 */
	private static vector relativePosition = new vector();
	private static vector cameraTarget = new vector();
	private static vector sourceVelocity = new vector();
	private static vector upVector = new vector(0, 1, 0);
	private static vector sideVector = new vector();
	private static vector zeroVector = new vector(0, 0, 0);
	/**
	 * One-element array, because applySpatial takes an array of sources and updateAudio
	 * spatializes one outside source at a time.
	 */
	private static AudioSource[] tempSources = new AudioSource[1];

	/**
	 * NOTE! This initializes stuff-in-memory, not the sound system.
	 */
	public Audio3(Context context)
	{
		// Kept for asset loading and for the vibrator service.
		this.context = context;

		// Init stuff that needs it
		initialized = false;

		// Replay items are created here rather than in initialize, since the non-3D path logs
		// radio clips without ever initializing.
		for (int i = 0; i < radioReplay.length; i++)
			radioReplay[i] = new radioReplayItem();
	}

	/**
	 * Gives callers the mixer, for example to attach a stop listener or to pause it.
	 */
	public final AudioMixer getTrackPlayer() {
		return mTrackPlayer;
	}

	/**
	 * Decodes one asset into the clip's preallocated buffer. It tags the buffer with the clip even
	 * if loading fails, and returns false after logging. initialize ignores the result.
	 */
	private boolean loadClip(AUDIO_CLIP clip, String filename) {
		boolean success = AudioUnitHelper.loadSample(context.getAssets(), filename,
				clipBuffers[clip.ordinal()]);
		clipBuffers[clip.ordinal()].clipId = clip;
		if (!success)
			Log.e("Audio3", "**ERROR: Failed to load auio file " + filename);

		return success;
	}

	/**
	 * Start playback.
	 */
	public final void startPlayback(boolean live) {
		// The mixer is disabled when rendering offline (live false) and enabled for real-time
		// output.
		mTrackPlayer.disabled = !live;
		Log.v("Audio3", "not audio 3D? " + !Settings2.getInstance().audio3D + " realtime " + live);

		// With 3D audio off, real-time playback sets nothing up. Offline rendering continues even
		// with 3D audio off, so it still initializes and binds buffers.
		if (Settings2.getInstance().audio3D == false && live)
			return;

		// sourceHandles and clipBuffers are null until initialize, so this must come before any
		// attachBuffer call.
		if (!initialized)
			initialize();

		// Clears every source before the buffers are bound again, so a restart begins from a known
		// state.
		for (int i = 0; i < AUDIO_SOURCE.values().length; i++)
			AudioUnitHelper.resetSource(sourceHandles[i]);

		// Several sources share one buffer. Both wind pairs use AUDIOCLIP_WIND_LOOP and differ
		// only by the gain and pitch that updateAudio sets.
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_AIRFRAME_WIND_INSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_WIND_LOOP.ordinal()]);
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_GEAR_WIND_INSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_WIND_LOOP.ordinal()]);
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_FLIGHTDECK_INSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_FLIGHTDECK_LOOP.ordinal()]);
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_GEAR_DEPLOY_INSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_GEAR_DEPLOY.ordinal()]);
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_LEFT_INSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_SQUEAK_MAIN.ordinal()]);
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_RIGHT_INSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_SQUEAK_MAIN.ordinal()]);
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_NOSE_INSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_SQUEAK_NOSE.ordinal()]);

		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RUMBLE_MAIN_INSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_RUMBLE_MAIN.ordinal()]);
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RUMBLE_NOSE_INSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_RUMBLE_NOSE.ordinal()]);

		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_CHUTE_DEPLOY_INSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_CHUTE_DEPLOY_INSIDE.ordinal()]);

		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_AIRFRAME_WIND_OUTSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_WIND_LOOP.ordinal()]);
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_GEAR_WIND_OUTSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_WIND_LOOP.ordinal()]);
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_GEAR_DEPLOY_OUTSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_GEAR_DEPLOY_OUTSIDE.ordinal()]);
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_LEFT_OUTSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_SQUEAK_NOSE.ordinal()]);
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_RIGHT_OUTSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_SQUEAK_NOSE.ordinal()]);
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_NOSE_OUTSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_SQUEAK_NOSE.ordinal()]);
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_CHUTE_DEPLOY_OUTSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_CHUTE_DEPLOY_OUTSIDE.ordinal()]);
		AudioUnitHelper.attachBuffer(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_CHUTE_JETTISON_OUTSIDE.ordinal()],
				clipBuffers[AUDIO_CLIP.AUDIOCLIP_CHUTE_JETTISON_OUTSIDE.ordinal()]);

		// Special for sources depending on use
		for (int i = 0; i < windAndRumbleSources.length; i++)
			AudioUnitHelper.enableLoop(sourceHandles[windAndRumbleSources[i].ordinal()]);

		for (int i = 0; i < insideSources.length; i++) {
		}

		// Only the outside sources get a distance model, because only they are spatialized in
		// updateAudio.
		for (int i = 0; i < outsideSources.length; i++)
			AudioUnitHelper.setDistanceModel(sourceHandles[outsideSources[i].ordinal()]);

		// Add sources to the track player
		mTrackPlayer.start(sourceHandles);
		Log.v("Audio3", "start trackPlayer");
	}

	/**
	 * Restarts audio for offline rendering. Playback stops and the stop listener is removed before
	 * the sources are rebound.
	 */
	public final void startOffline() {
		stopAll();
		clearTrackListener();
		startPlayback(false);
		Log.v("Audio3", "*** AUDIO: Now rendering offline");
	}

	/**
	 * Same sequence as startOffline, but with the mixer enabled. This does nothing further when 3D
	 * audio is off.
	 */
	public final void startRealtime() {
		stopAll();
		clearTrackListener();
		startPlayback(true);
		Log.v("Audio3", "*** AUDIO: Now rendering in realtime");
	}

	/**
	 * Creates every buffer, source and effect-replay item, loads all clips from assets, then
	 * clears the playback state. Call it once before any source is used; startPlayback calls it
	 * when initialized is false.
	 */
	public final void initialize() {
		Log.v("Audio3", "initializing...");
		for (int i = 0; i < clipBuffers.length; i++)
			clipBuffers[i] = new SoundBuffer();
		for (int i = 0; i < sourceHandles.length; i++)
			sourceHandles[i] = new AudioSource();
		for (int i = 0; i < effectReplay.length; i++)
			effectReplay[i] = new effectReplayItem();

		// Set up buffers
		loadClip(AUDIO_CLIP.AUDIOCLIP_1000, "sts115-011328-1000");
		loadClip(AUDIO_CLIP.AUDIOCLIP_12000, "sts115-011232-12000");
		loadClip(AUDIO_CLIP.AUDIOCLIP_14000, "sts115-011224-14000");
		loadClip(AUDIO_CLIP.AUDIOCLIP_2000_GEAR_ARMED, "sts115-011322-2000_gear_armed");
		loadClip(AUDIO_CLIP.AUDIOCLIP_2000_PREFLARE, "sts115-011322-2000_preflare");
		loadClip(AUDIO_CLIP.AUDIOCLIP_20_SEC_TO_LEFT_HAND_ROLL_CORRECTED, "sts115-010957-20_sec_to_left_hand_roll_corrected");
		loadClip(AUDIO_CLIP.AUDIOCLIP_20_SEC_TO_RIGHT_HAND_ROLL, "sts115-010957-20_sec_to_right_hand_roll");
		loadClip(AUDIO_CLIP.AUDIOCLIP_3000, "sts115-011315-3000");
		loadClip(AUDIO_CLIP.AUDIOCLIP_3KNACKER, "sts115-004107-3knacker");
		loadClip(AUDIO_CLIP.AUDIOCLIP_3_2_1_ROLLING_LEFT, "sts115-011007-3_2_1_rolling_left");
		loadClip(AUDIO_CLIP.AUDIOCLIP_3_2_1_ROLLING_RIGHT, "sts115-011007-3_2_1_rolling_right");
		loadClip(AUDIO_CLIP.AUDIOCLIP_400, "sts115-011333-400");
		loadClip(AUDIO_CLIP.AUDIOCLIP_500, "sts115-011332-500");
		loadClip(AUDIO_CLIP.AUDIOCLIP_5000, "sts115-011305-5000");
		loadClip(AUDIO_CLIP.AUDIOCLIP_600, "sts115-011331-600");
		loadClip(AUDIO_CLIP.AUDIOCLIP_6000, "sts115-011301-6000");
		loadClip(AUDIO_CLIP.AUDIOCLIP_700, "sts115-011330-700");
		loadClip(AUDIO_CLIP.AUDIOCLIP_7000, "sts115-011256-7000");
		loadClip(AUDIO_CLIP.AUDIOCLIP_8000, "sts115-011252-8000");
		loadClip(AUDIO_CLIP.AUDIOCLIP_9000, "sts115-011245-9000");

		loadClip(AUDIO_CLIP.AUDIOCLIP_ABOUT_7_SEC_LEFT_ROLL_EDITED_CORRECTED, "sts115-011003-about_7_sec_left_roll_edited_corrected");
		loadClip(AUDIO_CLIP.AUDIOCLIP_ABOUT_7_SEC_RIGHT_ROLL_EDITED, "sts115-011003-about_7_sec_right_roll_edited");
		loadClip(AUDIO_CLIP.AUDIOCLIP_ADDED_ONE, "sts115-011357ADDED-ONE");
		loadClip(AUDIO_CLIP.AUDIOCLIP_ADDED_TWO, "sts115-011357ADDED-TWO");
		loadClip(AUDIO_CLIP.AUDIOCLIP_ALTITUDE_IS_GOOD, "sts115-003726-altitude_is_good");
		loadClip(AUDIO_CLIP.AUDIOCLIP_ALTITUDE_LOOKS_GOOD, "sts115-003556-altitude_looks_good");
		loadClip(AUDIO_CLIP.AUDIOCLIP_ATLANTIS_HOUSTON_COPY_FIELD_IN_SIGHT, "sts115-011226-atlantis_houston_copy_field_in_sight");
		loadClip(AUDIO_CLIP.AUDIOCLIP_ATLANTIS_HOUSTON_ENERGY_APPROACHING_HAC, "sts115-010840-atlantis_houston_energy_approaching_hac");
		loadClip(AUDIO_CLIP.AUDIOCLIP_ATLANTIS_HOUSTON_ON_AT_180, "sts115-011121-atlantis_houston_on_at_180");
		loadClip(AUDIO_CLIP.AUDIOCLIP_ATLANTIS_HOUSTON_YOURE_ON_AT_90, "sts115-011158-atlantis_houston_youre_on_at_90");
		loadClip(AUDIO_CLIP.AUDIOCLIP_COMING_DOWN_ON_BALL_BAR, "sts115-011337-coming_down_on_ball_bar");
		loadClip(AUDIO_CLIP.AUDIOCLIP_COMING_UP_ON_THE_180, "sts115-011056-coming_up_on_the_180");
		loadClip(AUDIO_CLIP.AUDIOCLIP_COPY_ON_AT_180, "sts115-011124-copy_on_at_180");
		loadClip(AUDIO_CLIP.AUDIOCLIP_COPY_ON_AT_90, "sts115-011202-copy_on_at_90");
		loadClip(AUDIO_CLIP.AUDIOCLIP_DEROTATING, "sts115-011401-derotating");
		loadClip(AUDIO_CLIP.AUDIOCLIP_EXPLOSION, "sts115-010615-explosion");
		loadClip(AUDIO_CLIP.AUDIOCLIP_FIVE, "sts115-011357-FIVE");
		loadClip(AUDIO_CLIP.AUDIOCLIP_FOUR, "sts115-011357-FOUR");
		loadClip(AUDIO_CLIP.AUDIOCLIP_GEAR_DOWN, "sts115-011334-gear_down");
		loadClip(AUDIO_CLIP.AUDIOCLIP_HERE_COMES_THE_GEAR, "sts115-011335-here_comes_the_gear");
		loadClip(AUDIO_CLIP.AUDIOCLIP_HOUSTON_RUNWAY_IS_IN_SIGHT, "sts115-011222-houston_runway_is_in_sight");
		loadClip(AUDIO_CLIP.AUDIOCLIP_I_AM_DITCHING_THEM_AS_WELL, "sts115-011237-i_am_ditching_them_as_well");
		loadClip(AUDIO_CLIP.AUDIOCLIP_I_AM_DITCHING_UP_FOR_NOW, "sts115-011236-i_am_ditching_up_for_now");
		loadClip(AUDIO_CLIP.AUDIOCLIP_I_AM_GONNA_DECLUTTER_DOWN, "sts115-011311-i_am_gonna_declutter_down");
		loadClip(AUDIO_CLIP.AUDIOCLIP_I_HAVE_PRETTY_DARN_GOOD_OVERLAYS, "sts115-011233-i_have_pretty_darn_good_overlays");
		loadClip(AUDIO_CLIP.AUDIOCLIP_I_SEE_2_ON_2, "sts115-011218-i_see_2_on_2");
		loadClip(AUDIO_CLIP.AUDIOCLIP_LITTLE_INSIDE, "sts115-011041-little_inside");
		loadClip(AUDIO_CLIP.AUDIOCLIP_LITTLE_OUTSIDE, "sts115-011041-little_outside");
		loadClip(AUDIO_CLIP.AUDIOCLIP_LOOKS_GOOD, "sts115-011011-looks_good");
		loadClip(AUDIO_CLIP.AUDIOCLIP_NOT_YET, "sts115-011352-not_yet");
		loadClip(AUDIO_CLIP.AUDIOCLIP_NO_POST_LANDING_DELTAS, "sts115-011500-no_post_landing_deltas");
		loadClip(AUDIO_CLIP.AUDIOCLIP_OK, "sts115-011305-ok");
		loadClip(AUDIO_CLIP.AUDIOCLIP_OKAY, "sts115-010905-okay");
		loadClip(AUDIO_CLIP.AUDIOCLIP_OK_40000, "sts115-011029-ok_40000");
		loadClip(AUDIO_CLIP.AUDIOCLIP_OK_5000_YOUR_RADAR_GOOD_MY_RADAR_GOOD, "sts115-011305-ok_5000_your_radar_good_my_radar_good");
		loadClip(AUDIO_CLIP.AUDIOCLIP_OK_COMING_16000_FOR_MLS, "sts115-011210-ok_coming_16000_for_mls");
		loadClip(AUDIO_CLIP.AUDIOCLIP_OK_TOUCH, "sts115-011408-ok_touch");
		loadClip(AUDIO_CLIP.AUDIOCLIP_ON_GLIDESLOPE, "sts115-011043-on_glideslope");
		loadClip(AUDIO_CLIP.AUDIOCLIP_ON_THE_HAC, "sts115-011040-on_the_hac");
		loadClip(AUDIO_CLIP.AUDIOCLIP_PASSING_12000, "sts115-011232-passing_12000");
		loadClip(AUDIO_CLIP.AUDIOCLIP_SEE_THE_NOSE_COMING_UP, "sts115-011348-see_the_nose_coming_up");
		loadClip(AUDIO_CLIP.AUDIOCLIP_SEVEN, "sts115-011357-SEVEN");
		loadClip(AUDIO_CLIP.AUDIOCLIP_SIX, "sts115-011357-SIX");
		loadClip(AUDIO_CLIP.AUDIOCLIP_SPEEDBREAKS_MOVING3, "sts115-011317-speedbreaks_moving3");
		loadClip(AUDIO_CLIP.AUDIOCLIP_STAND_BY_ON_THE_CHUTE, "sts115-011424-stand_by_on_the_chute");
		loadClip(AUDIO_CLIP.AUDIOCLIP_THATS_THE_CHUTE, "sts115-011426-thats_the_chute");
		loadClip(AUDIO_CLIP.AUDIOCLIP_THERE_IS_THE_CHUTE, "sts115-011400-there_is_the_chute");
		loadClip(AUDIO_CLIP.AUDIOCLIP_THERE_WE_GO, "sts115-011245-there_we_go");
		loadClip(AUDIO_CLIP.AUDIOCLIP_THE_100FT, "sts115-011344-the_100ft");
		loadClip(AUDIO_CLIP.AUDIOCLIP_THIRTY_TWO_THIRTY, "sts115-011349-thirty_two_thirty");
		loadClip(AUDIO_CLIP.AUDIOCLIP_THREE, "sts115-011357-THREE");
		loadClip(AUDIO_CLIP.AUDIOCLIP_TOUCH, "sts115-011359-touch");
		loadClip(AUDIO_CLIP.AUDIOCLIP_TWO_FIFTY_FIVE, "sts115-011345-two_fifty_five");
		loadClip(AUDIO_CLIP.AUDIOCLIP_WELCOME_BACK_ECT, "sts115-011456-welcome_back_ect");
		loadClip(AUDIO_CLIP.AUDIOCLIP_WELCOME_BACK_EDWARDS, "sts115-011456-welcome_back_edwards");
		loadClip(AUDIO_CLIP.AUDIOCLIP_WHEEL_STOP_HOUSTON, "sts115-011451-wheel_stop_houston");
		loadClip(AUDIO_CLIP.AUDIOCLIP_WIND, "sts115-wind");
		loadClip(AUDIO_CLIP.AUDIOCLIP_YOURE_ON_AND_ON, "sts115-011013-youre_on_and_on");
		loadClip(AUDIO_CLIP.AUDIOCLIP_YOU_CAN_START_SET_IT_DOWN, "sts115-011355-you_can_start_set_it_down");
		loadClip(AUDIO_CLIP.AUDIOCLIP_YOU_GOT_IT, "sts115-011151-you_got_it");
		loadClip(AUDIO_CLIP.AUDIOCLIP_WIND_LOOP, "wind_loop");
		loadClip(AUDIO_CLIP.AUDIOCLIP_GEAR_DEPLOY, "gear_deploy");
		loadClip(AUDIO_CLIP.AUDIOCLIP_FLIGHTDECK_LOOP, "flightdeck_loop");
		loadClip(AUDIO_CLIP.AUDIOCLIP_GEAR_DEPLOY_OUTSIDE, "gear_deploy_outside");
		loadClip(AUDIO_CLIP.AUDIOCLIP_SQUEAK_MAIN, "squeak_maingear");
		loadClip(AUDIO_CLIP.AUDIOCLIP_SQUEAK_NOSE, "squeak_nosegear");
		loadClip(AUDIO_CLIP.AUDIOCLIP_RUMBLE_MAIN, "maingear_rumble_loop");
		loadClip(AUDIO_CLIP.AUDIOCLIP_RUMBLE_NOSE, "nosegear_rumble_loop");
		loadClip(AUDIO_CLIP.AUDIOCLIP_CHUTE_DEPLOY_OUTSIDE, "chute-deploy");
		loadClip(AUDIO_CLIP.AUDIOCLIP_CHUTE_JETTISON_OUTSIDE, "chute-jettison");
		loadClip(AUDIO_CLIP.AUDIOCLIP_CHUTE_DEPLOY_INSIDE, "chute-deploy-inside");

		// resetState zeroes radioCount. Saving and restoring it keeps radio entries that were
		// logged before initialization, such as those from the non-3D path in playRadio.
		int temp = radioCount;
		resetState();
		radioCount = temp;
		initialized = true;
	}

	/**
	 * Starts a clip on the radio source. It logs the clip with the current timeTick for replay
	 * unless alt mode is on or the 256-entry log is full. With 3D audio off it only records
	 * currentClip and the log entry.
	 */
	private void playRadioClip(AUDIO_CLIP clip)
	{
		Log.v("Audio3", "Playing radio clip: " + clip.name());
		if (Settings2.getInstance().audio3D)
			AudioUnitHelper.attachBuffer(sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RADIO.ordinal()],
					clipBuffers[clip.ordinal()]);

		if (Settings2.getInstance().audio3D)
			AudioUnitHelper.startSource(sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RADIO.ordinal()]);
		currentClip = clip;

		if (!SimSettings.getInstance().isAltModeOn() && radioCount < radioReplay.length) {
			FlightState pFlight = SimSettings.getInstance().flightData;
			radioReplay[radioCount++].set(pFlight.timeTick, clip);
		}
	}

	/**
	 * Requests a radio call. With 3D audio off, the first request for each clip is only logged for
	 * replay. With 3D audio on, a clip that is new or in alt mode plays at once if the radio is
	 * idle; otherwise it is queued or dropped, depending on the mode and on how many clips are
	 * waiting.
	 */
	public final void playRadio(AUDIO_CLIP clip, AUDIO_MODE mode) {
		// If we are not using 3d audio, just add it to replay.
		if (!Settings2.getInstance().audio3D && clipQueued[clip.ordinal()] == false) {
			// The log has 256 entries; a request past that is marked queued but not recorded.
			if (radioCount < radioReplay.length) {
				FlightState pFlight = SimSettings.getInstance().flightData;
				radioReplay[radioCount++].set(pFlight.timeTick, clip);
			}
			clipQueued[clip.ordinal()] = true;
		}

		// Re-requesting the clip already playing does nothing, and a clip already played or queued
		// since the last reset is ignored outside alt mode.
		if (currentClip != clip
			&& (clipQueued[clip.ordinal()] == false || SimSettings.getInstance().isAltModeOn())
			&& Settings2.getInstance().audio3D) {
			FlightState pFlight = SimSettings.getInstance().flightData;

			// If IF_SILENT, return
			if (mode == AUDIO_MODE.IF_SILENT) {
				// Example: radioBusyUntil 50 and replayTime 45 gives a return. At replayTime 51
				// the call goes on.
				if (radioBusyUntil == 0 || radioBusyUntil > pFlight.replayTime)
					return;	// Not done yet
			} else if (mode == AUDIO_MODE.NOW) {
				// Stop immediately
				AudioUnitHelper.stopSource(sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RADIO.ordinal()]);
			} else if (mode == AUDIO_MODE.NEXT) {
				// Clear queue
				queueTail += 8 - queueSize;
				queueTail &= 7;
				queueSize = 0;
			}

			// If no clip is played, play now
			if (AudioUnitHelper.getState(sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RADIO.ordinal()])
				!= AudioSource.SourceState.PLAYING) {
				// Marks the clip before playing it, so later requests for it are ignored until
				// resetState.
				clipQueued[clip.ordinal()] = true;
				playRadioClip(clip);

				// Do not allow another play in this many seconds
				radioBusyUntil = pFlight.replayTime + 8 + (Def.nextPositiveInt() & 7);
			} else if (mode != AUDIO_MODE.IF_IDLE)	{
				// How many clips may already wait in the queue
				int test = 0;
				// Example: with QUEUE_2 and 2 clips waiting, 2 > 2 is false, so the clip is added
				// as the third; with 3 waiting it is dropped.
				if (mode == AUDIO_MODE.QUEUE_1)
					test = 1;
				if (mode == AUDIO_MODE.QUEUE_2)
					test = 2;
				if (mode == AUDIO_MODE.QUEUE_3)
					test = 3;
				if (mode == AUDIO_MODE.QUEUE_4)
					test = 4;

				// If there is a clip in queue beyond what can be reached, omit
				if (queueSize > test)
					return;

				// Marked even when the queue is full and nothing is stored, so the clip will not
				// be offered again.
				clipQueued[clip.ordinal()] = true;
				// Add to queue if there is room
				if (queueSize < 8) {
					// Writes into slot queueTail & 7 and then advances queueTail, so the clips
					// come out in order of arrival.
					radioQueue[queueTail++ & 7] = clip;
					queueSize++;
				}

				// Do not allow another play in this many seconds
				radioBusyUntil = pFlight.replayTime + 8 + (Def.nextPositiveInt() % 8);
			}
		}
	}

	/**
	 * Returns to the start-of-flight state. Sound stops, the gear and chute latches clear, every
	 * tyre is armed to squeak, all clips may be requested again, and both replay logs are emptied
	 * by zeroing their counts.
	 */
	public final void resetState() {
		Log.v("Audio3", "Audio reset: " + sourceVolumes.length + " - " + clipQueued.length
				+ " - " + AUDIO_CLIP.values().length);
		stopAll();

		gearDeployPlayed = false;
		// the tyres squeak at the first touchdown of each flight
		java.util.Arrays.fill(squeakTriggered, true);
		chuteDeployPlayed = false;
		chuteJettisonPlayed = false;
		// Zero means no radio call has played yet, which keeps IF_SILENT requests blocked until
		// some other mode plays a clip.
		radioBusyUntil = 0;
		for (int i = 0; i < AUDIO_CLIP.values().length; i++) {
			clipQueued[i] = false;
			sourceVolumes[i] = 0.5f;
		}

		this.radioCount = 0;
		this.effectCount = 0;
	}

	/**
	 * Stops every source and empties the radio queue. currentClip is cleared so the clip that was
	 * playing can be requested again. clipQueued flags are left unchanged.
	 */
	public final void stopAll() {
		queueSize = 0;
		queueTail = queueHead = 0;
		for (int i = 0; i < AUDIO_SOURCE.values().length; i++)
			AudioUnitHelper.stopSource(sourceHandles[i]);
		currentClip = AUDIO_CLIP.AUDIOCLIP_NO_SOUND;
	}

	/**
	 * Pauses the mixer and every playing source. It then turns radioBusyUntil into the time
	 * remaining, so the busy window does not run out during the pause. Example: busy until 100 at
	 * replayTime 90 leaves 10.
	 */
	public final void pause() {
		Log.v("Audio3", "Audio pause");
		paused = true;
		mTrackPlayer.pause();
		for (int i = 0; i < AUDIO_SOURCE.values().length; i++)
			if (AudioUnitHelper.getState(sourceHandles[i]) == AudioSource.SourceState.PLAYING) {
				AudioUnitHelper.pauseSource(sourceHandles[i]);
				Log.v("Audio3", "    pausing source " + i);
			}

		FlightState flight = SimSettings.getInstance().flightData;
		// Must be balanced by resume, which adds the new replayTime back.
		radioBusyUntil -= flight.replayTime;
	}

	/**
	 * Resumes the mixer and the paused one-shot sources. Looping sources are left paused, and
	 * updateAudio's startLooping restarts them on the next frame because their state is not
	 * PLAYING.
	 */
	public final void resume() {
		Log.v("Audio3", "Audio resume");
		paused = false;
		mTrackPlayer.resume();
		for (int i = 0; i < AUDIO_SOURCE.values().length; i++)
			if (AudioUnitHelper.getState(sourceHandles[i]) == AudioSource.SourceState.PAUSED &&
					!AudioUnitHelper.isLooping(sourceHandles[i])) {
				AudioUnitHelper.startSource(sourceHandles[i]);
				Log.v("Audio3", "    resuming source " + i);
			}

		FlightState flight = SimSettings.getInstance().flightData;
		// Continues the pause example: 10 remaining at replayTime 90 becomes busy until 100 again.
		radioBusyUntil += flight.replayTime;
	}

	/**
	 * Called repeatedly to drain the radio queue. It starts the oldest waiting clip only once the
	 * radio source is STOPPED, then sets radioBusyUntil 8 to 15 seconds ahead. While paused it
	 * does nothing.
	 */
	public final void playNextQueued() {
		if (paused)
			return;

		if (queueSize > 0 && AudioUnitHelper.getState(sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RADIO.ordinal()])
				== AudioSource.SourceState.STOPPED) {
			final AUDIO_CLIP pClip;
			if (queueSize > 0) {
				queueSize--;
				// Reads slot queueHead & 7 and advances the head, the counterpart to the tail
				// write in playRadio.
				pClip = radioQueue[queueHead++ & 7];
			} else {
				Log.v("Audio3", "ERROR: tried to pop from empty radioQueue");
				pClip = null;
			}

			playRadioClip(pClip);
			radioBusyUntil = SimSettings.getInstance().flightData.replayTime + 8 +
				(Def.nextPositiveInt() % 8);
		}
	}

	/**
	 * Starts a logged radio clip partway through, where ticks is how long ago it began. If the
	 * same buffer is already playing it is left alone, so per-frame calls do not restart it.
	 * Negative ticks mean the clip has not begun yet and are ignored.
	 */
	private void replayRadio(AUDIO_CLIP bufferId, int ticks)
	{
		if (ticks >= 0) {
			AudioSource pSource = sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RADIO.ordinal()];
			SoundBuffer pBuffer = AudioUnitHelper.getBuffer(pSource);
			if (AudioUnitHelper.getState(pSource) == AudioSource.SourceState.PLAYING) {
				if (pBuffer == clipBuffers[bufferId.ordinal()])
					return;
				Log.v("Audio3", "replayRadioBuffer: stop: " + bufferId.name());
				AudioUnitHelper.stopSource(pSource);
			}

			pBuffer = clipBuffers[bufferId.ordinal()];
			AudioUnitHelper.attachBuffer(sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RADIO.ordinal()],
					pBuffer);
			// A clip replayed past its end is skipped, not started.
			int samples = pBuffer.samples.length;
			// Treats ticks as 1/60 s and the clip as 22050 samples per second. Example: 120 ticks
			// gives 22050 × 120 / 60 = 44100 samples, which is 2 seconds in.
			int samplePosition = (int) (22050.0f * ticks / 60.0f);

			// Check that we are in range
			if (samplePosition < samples) {
				AudioUnitHelper.seek(sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RADIO.ordinal()],
					samplePosition);
				AudioUnitHelper.startSource(sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RADIO.ordinal()]);
				Log.v("Audio3", "replayRadioBuffer: start: " + bufferId.name());
			}
		}
	}

	/**
	 * Play a single sound from the start
	 */
	private void playOneShot(AUDIO_SOURCE source) {
		AudioSource handle = sourceHandles[source.ordinal()];

		AudioUnitHelper.rewindSource(handle);
		AudioUnitHelper.startSource(handle);

		if (!SimSettings.getInstance().isAltModeOn() && effectCount < effectReplay.length) {
			FlightState pFlight = SimSettings.getInstance().flightData;
			effectReplay[effectCount++].set(pFlight.timeTick, source);
		}
	}

	/**
	 * Start a looping sound if it isn't playing
	 */
	private void startLooping(AUDIO_SOURCE source) {
		if (AudioUnitHelper.getState(sourceHandles[source.ordinal()]) !=
				AudioSource.SourceState.PLAYING) {
			AudioUnitHelper.rewindSource(sourceHandles[source.ordinal()]);
			AudioUnitHelper.startSource(sourceHandles[source.ordinal()]);

			Log.v("Audio3", "starting looping source: " + source.name());
		}
	}

	/**
	 * Clears the played marks, so that with replayAllRadio each logged clip can be started once
	 * more.
	 */
	public final void resetRadioReplay() {
		for (int i = 0; i < radioReplay.length; i++)
			radioReplay[i].played = false;
	}

	/**
	 * After a replay time jump: stops every source and clears the radio played marks, so
	 * updateAudio starts the clips again at the new time.
	 */
	public final void resync() {
		stopAll();
		resetRadioReplay();
	}

	/**
	 * This calculates the render data for the next timetick.
	 * @param cameraPosition position of camera
	 * @param renderTick camera view; 0 renders from inside the cockpit
	 * @param replayMode set true for replay
	 */
	public final void updateAudio(vector cameraPosition, int renderTick, boolean replayMode)
	{
		// Bail out if we are paused
		if (paused)
			return;

		FlightState pFlight = SimSettings.getInstance().flightData;
		// Both user volumes are treated as percentages; the radio gets half of its value.
		float gain = Settings2.getInstance().getRadioVolume() * 0.01f;
		float gain2 = 0.01f * Settings2.getInstance().getEffectsVolume();

		AudioUnitHelper.setGain(sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RADIO.ordinal()], gain * 0.5f);

		// Replay recorded sounds or trigger new ones
		if (replayMode) {
			// Udate radio sounds
			for (int i = radioCount - 1; i >= 0; i--) {
				radioReplayItem pItem = radioReplay[i];
				if (Settings2.getInstance().replayAllRadio && !pItem.played
						&& pItem.timeTick <= pFlight.timeTick) {
					replayRadio(pItem.bufferId, pFlight.timeTick - pItem.timeTick);
					pItem.played = true;
				} else if (!Settings2.getInstance().replayAllRadio) {
					// Without replayAllRadio, only the newest item whose time has come is
					// replayed. The played flag is not used in this branch; replayRadio's
					// same-buffer check keeps it from restarting.
					if (pItem.timeTick <= pFlight.timeTick) {
						replayRadio(pItem.bufferId, pFlight.timeTick - pItem.timeTick);
						break;
					}
				}
			}

			// Replay other sound effects
			for (int i = 0; i < effectCount; i++) {
				effectReplayItem pItem = effectReplay[i];
				AUDIO_SOURCE source = pItem.sourceId;
				int dT = pFlight.timeTick - pItem.timeTick;

				// A negative dT means the effect lies in the future of the replay position, so it
				// waits.
				if (dT >= 0) {
					AudioSource pSource = sourceHandles[source.ordinal()];
					SoundBuffer pBuffer = AudioUnitHelper.getBuffer(pSource);
					// This source already playing
					if (AudioUnitHelper.getState(pSource) == AudioSource.SourceState.PLAYING)
						continue;

					int samples = pBuffer.samples.length;
					// Converts the 60-per-second tick offset with the source's own sample rate.
					// Example: dT 30 at 44100 Hz gives sample 22050.
					int sampleClip = (int) (dT * pSource.bufferSampleRate / 60.0F);

					// Check that we are in range
					if (sampleClip < samples) {
						AudioUnitHelper.seek(pSource, sampleClip);
						AudioUnitHelper.startSource(pSource);
						Log.v("Audio3", "replaySource: " + source.name());
					}
				}
			}
		} else {
			// Check that the vibrate setting is enabled
			boolean vibrate = Settings2.getInstance().vibrate
				&& !SimSettings.getInstance().isAltModeOn() && renderTick == 0;

			// Squeaky Tires
			if (pFlight.wheels[0].contact) {
				// Triggered on first contact
				if (squeakTriggered[0]) {
					playOneShot(AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_LEFT_INSIDE);
					playOneShot(AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_LEFT_OUTSIDE);
					if (vibrate) {
						Vibrator v = (Vibrator) context.getSystemService(
								Context.VIBRATOR_SERVICE);
						// A 200 ms pulse for each wheel that touches down.
						v.vibrate(200L);
					}
					squeakTriggered[0] = false;
				}
			} else {
				// It can only trip again once the wheel moves up off the ground
				if (pFlight.wheels[0].velocity.y > 0.1f)
					squeakTriggered[0] = true;
			}
			if (pFlight.wheels[1].contact) {
				if (squeakTriggered[1]) {
					playOneShot(AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_RIGHT_INSIDE);
					playOneShot(AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_RIGHT_OUTSIDE);
					if (vibrate) {
						Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(200L);
					}
					squeakTriggered[1] = false;
				}
			} else {
				if (pFlight.wheels[1].velocity.y > 0.1f)
					squeakTriggered[1] = true;
			}
			if (pFlight.wheels[2].contact) {
				if (squeakTriggered[2]) {
					playOneShot(AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_NOSE_INSIDE);
					playOneShot(AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_NOSE_OUTSIDE);
					if (vibrate) {
						Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(200L);
					}

					squeakTriggered[2] = false;
				}
			} else {
				if (pFlight.wheels[2].velocity.y > 0.1f)
					squeakTriggered[2] = true;
			}

			// gear_deploy: Play it once, when the gear first deploys
			if (pFlight.gearDeployed && gearDeployPlayed == false) {
				gearDeployPlayed = true;
				playOneShot(AUDIO_SOURCE.AUDIOSOURCE_GEAR_DEPLOY_INSIDE);
				playOneShot(AUDIO_SOURCE.AUDIOSOURCE_GEAR_DEPLOY_OUTSIDE);
			}

			// The chute latches work the same way: one deploy sound and one jettison sound per
			// reset.
			if (pFlight.chuteSystem.chute.state == chuteData.CHUTE_STATE.CHUTE_DEPLOYED
					&& !chuteDeployPlayed) {
				// Play chute deploy
				chuteDeployPlayed = true;
				playOneShot(AUDIO_SOURCE.AUDIOSOURCE_CHUTE_DEPLOY_INSIDE);
				playOneShot(AUDIO_SOURCE.AUDIOSOURCE_CHUTE_DEPLOY_OUTSIDE);
			}

			if (pFlight.chuteSystem.chute.state == chuteData.CHUTE_STATE.CHUTE_JETTISONED
					&& !chuteJettisonPlayed) {
				// Play chute jettison
				chuteJettisonPlayed = true;
				playOneShot(AUDIO_SOURCE.AUDIOSOURCE_CHUTE_JETTISON_OUTSIDE);
			}
		}

		// Update volume based on tire data
		sourceVolumes[AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_LEFT_INSIDE.ordinal()]
				= sourceVolumes[AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_LEFT_OUTSIDE.ordinal()]
				= Def.maxFloat(0.0, Def.minFloat(0.5, -pFlight.wheels[0].displacement * 100.0f));
		sourceVolumes[AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_RIGHT_INSIDE.ordinal()]
				= sourceVolumes[AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_MAIN_RIGHT_OUTSIDE.ordinal()]
				= Def.maxFloat(0.0, Def.minFloat(0.5, -pFlight.wheels[1].displacement * 100.0f));
		sourceVolumes[AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_NOSE_INSIDE.ordinal()]
				= sourceVolumes[AUDIO_SOURCE.AUDIOSOURCE_TIRE_SQUEAK_NOSE_OUTSIDE.ordinal()]
				= Def.maxFloat(0.0, Def.minFloat(0.5, -pFlight.wheels[2].displacement * 100.0f));

		// Some noise for the wind effects
		float weight = 1.0f;
		// Noise sampled from world position makes the wind waver slowly as the aircraft moves. The
		// second sample is offset by 1000 and taken at twice the frequency, so n1 and n2 differ.
		float n1 = weight * NoiseGenerator.noise(pFlight.worldPosition.x * 0.001f,
				pFlight.worldPosition.y * 0.001f, pFlight.worldPosition.z * 0.001f, null);
		float n2 = weight * NoiseGenerator.noise(pFlight.worldPosition.x * 0.002f + 1000.0f,
				pFlight.worldPosition.y * 0.002f, pFlight.worldPosition.z * 0.002f, null);

		// Example with zero noise: 200 kts gives (0.5) × 0.25 = 0.125 gain and 0.6 + 0.25 = 0.85
		// pitch. The caps of 0.5 and 2.0 are reached only at very high speed.
		float vol = Def.minFloat(0.5, (pFlight.easKts / 400.0f + 0.1f * n1) * 0.25f);
		float pitch = Def.minFloat(2.0, 0.6f + pFlight.easKts / 800.0f + 0.1f * n2);
		// Cockpit wind
		AudioUnitHelper.setGain(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_AIRFRAME_WIND_INSIDE.ordinal()],
				vol * gain2);
		AudioUnitHelper.setPitch(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_AIRFRAME_WIND_INSIDE.ordinal()],
				pitch);

		// Gear wind uses the same speed terms but a larger base pitch, and its gain scales by
		// gearFactor, so it is silent when gearFactor is 0.
		vol = Def.minFloat(0.5, (pFlight.easKts / 400.0f + 0.1f * n2) * 0.5f * pFlight.gearFactor);
		pitch = Def.minFloat(2.0, 0.8f + pFlight.easKts / 800.0f + 0.1f * n1);
		AudioUnitHelper.setGain(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_GEAR_WIND_INSIDE.ordinal()],
				vol * gain2);
		AudioUnitHelper.setPitch(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_GEAR_WIND_INSIDE.ordinal()],
				pitch);

		// Exterior wind
		vol = Def.minFloat(0.5, (pFlight.easKts / 400.0f + 0.1f * n1) * 0.25f);
		pitch = Def.minFloat(2.0, 0.6f + pFlight.easKts / 800.0f + 0.1f * n2);
		AudioUnitHelper.setGain(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_AIRFRAME_WIND_OUTSIDE.ordinal()],
				vol * gain2);
		AudioUnitHelper.setPitch(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_AIRFRAME_WIND_OUTSIDE.ordinal()],
				pitch);

		// Same formula as the inside gear wind, with the terms written in a different order.
		vol = Def.minFloat(0.5, (n2 * 0.1f + pFlight.easKts / 400.0f) * 0.5f * pFlight.gearFactor);
		pitch = Def.minFloat(2.0, n1 * 0.1f + (0.8f + pFlight.easKts / 800.0f));
		AudioUnitHelper.setGain(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_GEAR_WIND_OUTSIDE.ordinal()],
				vol * gain2);
		AudioUnitHelper.setPitch(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_GEAR_WIND_OUTSIDE.ordinal()],
				pitch);

		// Cockpit sound
		AudioUnitHelper.setGain(
				sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_FLIGHTDECK_INSIDE.ordinal()],
				0.5f * gain2);

		// If the camera is inside the cockpit
		if (renderTick == 0) {
			// turn off all outside sounds
			for (int i = 0; i < outsideSources.length; i++) {
				AudioSource pSource = sourceHandles[outsideSources[i].ordinal()];
				if (AudioUnitHelper.isLooping(pSource))
					AudioUnitHelper.pauseSource(pSource);
				else
					AudioUnitHelper.setGain(pSource, 0.0f);
			}

			// Inside loops are started if needed. Inside one-shots take the tyre-based or default
			// volume from sourceVolumes.
			for (int i = 0; i < insideSources.length; i++) {
				AudioSource pSource = sourceHandles[insideSources[i].ordinal()];
				// Turn on looping inside sounds
				if (AudioUnitHelper.isLooping(pSource))
					startLooping(insideSources[i]);
				else
					AudioUnitHelper.setGain(pSource, sourceVolumes[insideSources[i].ordinal()]
									* gain2);
			}

			// Calculate rumble sounds for wheels on runway
			// Ground speed relative to 67 m/sec
			float speedRatio = VecMath.length(pFlight.worldVelocity) / 67.0f;
			// Ramps from 0 to 1 as the speed ratio goes from 0.33 to 1.33
			float amplitude = Def.maxFloat(0.0, Def.minFloat(1.0, speedRatio - 0.33f));
			// Combined contact of the two main wheels
			float k = Def.maxFloat(0.0, Def.minFloat(0.5, -pFlight.wheels[0].displacement * 10.0f)
					+ Def.minFloat(0.5, -pFlight.wheels[1].displacement * 10.0f));
			// Once the nose wheel is loaded, the nose rumble carries the ground sound and the main
			// rumble is set to zero gain.
			if (pFlight.wheels[2].displacement != 0.0f) {
				AudioUnitHelper.setGain(
						sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RUMBLE_NOSE_INSIDE.ordinal()],
						amplitude * (0.5f * gain2));

				// Pitch follows ground speed
				AudioUnitHelper.setPitch(
						sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RUMBLE_NOSE_INSIDE.ordinal()],
						0.75f + (0.25f * (speedRatio)));

				AudioUnitHelper.setGain(
						sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RUMBLE_MAIN_INSIDE.ordinal()],
						0.0f * gain2);
			} else {
				AudioUnitHelper.setGain(
						sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RUMBLE_NOSE_INSIDE.ordinal()], 0.0f);

				// If neither main wheel is on runway, do not play maingear
				if (pFlight.wheels[0].displacement == 0.0f && pFlight.wheels[1].displacement == 0.0f) {
					AudioUnitHelper.setGain(
							sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RUMBLE_MAIN_INSIDE.ordinal()],
							0.0f);
				} else {
					AudioUnitHelper.setGain(
							sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RUMBLE_MAIN_INSIDE.ordinal()],
							amplitude * (gain2 * k) * 0.5f);

					// Pitch follows ground speed
					AudioUnitHelper.setPitch(
							sourceHandles[AUDIO_SOURCE.AUDIOSOURCE_RUMBLE_MAIN_INSIDE.ordinal()],
						0.75f + (0.25f * (speedRatio)));
				}
			}
		} else {
			// Turn off inside sounds if camera is outside
			for (int i = 0; i < insideSources.length; i++) {
				AudioSource pSource = sourceHandles[insideSources[i].ordinal()];
				if (AudioUnitHelper.isLooping(pSource))
					AudioUnitHelper.pauseSource(pSource);
				else
					AudioUnitHelper.setGain(pSource, 0.0f);
			}

			// Calculate relative position
			VecMath.subtract(pFlight.worldPosition, cameraPosition, relativePosition);

			// View 1 gets zero velocity; the other views pass the aircraft's world velocity as the
			// source velocity.
			if (renderTick == 1) {
				// Global sounds should treat camera as not translating through the universe
				sourceVelocity.set(0.0f, 0.0f, 0.0f);
			} else {
				sourceVelocity.set(pFlight.worldVelocity);
			}

			// Calculate camera target based on which camera is active
			switch (renderTick)
			{
			case 1:
				cameraTarget.set(pFlight.worldPosition);
				break;
			case 2:
				cameraTarget.set(pFlight.flybyCamLookAt);
				break;
			case 3:
				cameraTarget.set(cameraPosition.x, cameraPosition.y, cameraPosition.z - 1.0f);
				break;
			case 4:
				cameraTarget.set(cameraPosition.x, cameraPosition.y, cameraPosition.z + 1.0f);
				break;
			case 5:
			case 6:
				cameraTarget.set(0.0f, cameraPosition.y, cameraPosition.z);
				break;
			default:
				Log.v("Audio3", "error in Audio3 camera setting");
				break;
			}

			// Turns the target into a unit forward direction. Crossing world-up with it gives the
			// side vector that applySpatial receives.
			VecMath.subtract(cameraTarget, cameraPosition, cameraTarget);
			VecMath.normalize(cameraTarget, cameraTarget);
			VecMath.cross(upVector, cameraTarget, sideVector);

			// Turn on looping outside sounds, set volumes of other sounds
			for (int i = 0; i < outsideSources.length; i++) {
				// Every outside source is first placed with zero velocity. Only looping sources
				// are then placed again with sourceVelocity.
				tempSources[0] = sourceHandles[outsideSources[i].ordinal()];
				AudioUnitHelper.applySpatial(tempSources, relativePosition,
					zeroVector, sideVector);

				// Turn on looping outside sounds
				if (AudioUnitHelper.isLooping(tempSources[0])) {
					startLooping(outsideSources[i]);

					AudioUnitHelper.applySpatial(tempSources, relativePosition,
						sourceVelocity, sideVector);
				} else {
					// Set volume based on what the instantaneous value is
					AudioUnitHelper.setGain(tempSources[0],
						sourceVolumes[outsideSources[i].ordinal()] * gain2);
				}
			}
		}
	}

	/**
	 * Removes any stop listener from the mixer. startOffline and startRealtime call this before
	 * restarting.
	 */
	public final void clearTrackListener() {
		setTrackListener(null);
	}

	/**
	 * Passes the listener straight to the mixer; null clears it.
	 */
	public final void setTrackListener(AudioMixer.MixerStopListener listener) {
		mTrackPlayer.setStopListener(listener);
	}
}
