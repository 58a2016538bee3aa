/*
 * Plays short WAV assets one at a time through MediaPlayer, filtering repeats and queuing a few
 * sounds while one plays. playSound decides whether a sound plays now, waits in the queue or is
 * dropped. playImmediately prepares a player asynchronously, onPrepared starts it, and
 * onCompletion releases it after 350 ms and starts the next queued sound. The bookkeeping lives in
 * static fields that init() creates, so init() must run first. quietUntil moves 8 to 15 seconds
 * ahead whenever a sound starts or ends, and IF_SILENT sounds wait for it.
 */
package net.dorlevia.fsim.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import com.a.a.orbiter.FsimRenderer;
import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.FsimApp;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.flight.FlightState;

public final class SoundPlayer implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener {

	private static Set<MediaPlayer> players;
	private static String lastSound;
	/**
	 * Number of sounds started and not yet finished; callers increment it before playImmediately,
	 * which decrements it again when it cannot play.
	 */
	private static volatile int activeCount;
	/**
	 * Sounds already accepted; only reset() clears it, and outside alt mode a sound in it is
	 * refused again.
	 */
	private static Set<String> pendingSounds;
	private static ArrayList<String> queue;
	/**
	 * Zero until a sound has started and again after reset(); IF_SILENT sounds play only once it
	 * is set and has passed.
	 */
	private static double quietUntil;
	private static volatile boolean enabled;

	public static void init() {
		pendingSounds = new LinkedHashSet<String>();
		queue = new ArrayList<String>();
		players = new LinkedHashSet<MediaPlayer>();
		Collections.synchronizedSet(players);
		activeCount = 0;
		enabled = true;
		Log.v("Audio", "init audio");
	}

	public final void playImmediately(String sound) {
		Log.v("Audio", "play Sound Immediately " + sound + " - " + enabled);
		if (!enabled) {
			synchronized (this) {
				activeCount--;
			}
			return;
		}
		MediaPlayer player = null;
		try {
			synchronized (this) {
				AssetFileDescriptor afd = FsimApp.getAssetManager().openFd(
						"sounds/" + sound + ".wav");
				Log.v("Audio", "loading " + "sounds/" + sound + ".wav"
						+ afd.toString());
				// Prepare player
				player = new MediaPlayer();
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				player.setOnPreparedListener(this);
				player.setOnCompletionListener(this);
				players.add(player);
				lastSound = sound;
				if (!SimSettings.getInstance().isAltModeOn()) {
					FlightState flightState = SimSettings.getInstance().flightData;
					// Records the sound in replay slot roundRobin % 1800, except in alt mode.
					flightState.replay.replay[flightState.replay.roundRobin
							% 1800].soundFile = sound;

				}
				player.prepareAsync();
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (player != null)
				player.release();
			synchronized (this) {
				activeCount--;
			}
		}
	}

	public final void playSound(String sound,
			Def.AudioMode audioModeParam) {
		Def.AudioMode audioMode = audioModeParam;
		if (Settings2.getInstance().audio3D
				|| FsimRenderer.audioPlayer.getTrackPlayer().disabled) {
			return;
		}
		synchronized (this) {
			// Prevent a sound from playing twice
			if (sound.equals(lastSound)
					|| (pendingSounds.contains(sound) && !SimSettings.getInstance()
							.isAltModeOn())) {
				return;
			}
			// While the ringer is silent the sound is dropped, not queued.
			AudioManager am = (AudioManager) FsimApp.getInstance()
					.getSystemService(Context.AUDIO_SERVICE);
			if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
				return;
			Log.v("Audio", "nst: " + quietUntil + " - "
					+ (quietUntil > Def.currentTimeSeconds()));
			if (audioMode == Def.AudioMode.IF_SILENT) {
				if (quietUntil == 0
						|| quietUntil > Def.currentTimeSeconds()) {
					return;
				}
			} else if (audioMode == Def.AudioMode.NOW) {
				// stopAll clears enabled, so it is set again for this sound.
				stopAll();
				enabled = true;
			} else if (audioMode == Def.AudioMode.NEXT) {
				queue.clear();
			}
			if (activeCount == 0) {
				pendingSounds.add(sound);
				activeCount++;
				lastSound = sound;
				playImmediately(sound);
				// nextPositiveInt() % 8 is 0..7, so quietUntil lies 8 to 15 seconds ahead.
				quietUntil = Def.currentTimeSeconds() + 8
						+ (Def.nextPositiveInt() % 8);
			} else if (audioMode != Def.AudioMode.IF_IDLE) {
				// Queue the call
				int max = 0;
				if (audioMode == Def.AudioMode.QUEUE_1) {
					max = 1;
				} else if (audioMode == Def.AudioMode.QUEUE_2) {
					max = 2;
				} else if (audioMode == Def.AudioMode.QUEUE_3) {
					max = 3;
				} else if (audioMode == Def.AudioMode.QUEUE_4) {
					max = 4;
				}
				// The size test allows max + 1 entries: QUEUE_2 accepts at sizes 0, 1 and 2, so
				// three sounds can wait; other modes get max 0 and queue only into an empty queue.
				if (queue.size() <= max) {
					pendingSounds.add(sound);
					queue.add(sound);
				}
			}
		}
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		try {
			// Radio volume is a percentage: 75 becomes 0.75 for both channels.
			float volume = Settings2.getInstance().getRadioVolume() * 0.01f;
			mp.setVolume(volume, volume);
			mp.start();
			quietUntil = Def.currentTimeSeconds() + 8
					+ (Def.nextPositiveInt() % 8);
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void onCompletion(final MediaPlayer player) {
		final SoundPlayer owner = this;
		// Waits shortly before marking another sound
		Timer timer = new Timer();
		// The 350 ms delay keeps lastSound set a little longer, so the clip that just ended is
		// still refused as a repeat.
		timer.schedule(new TimerTask() {
			@Override
			public final void run() {
				synchronized (owner) {
					lastSound = null;
					activeCount--;
					if (activeCount < 0)
						activeCount = 0;

					if (players == null || player == null)
						return;

					players.remove(player);
					player.release();

					quietUntil = Def.currentTimeSeconds() + 8
							+ (Def.nextPositiveInt() % 8);

					// Starts the next queued sound only when nothing else is playing.
					if (activeCount == 0 && queue.size() > 0) {
						String queued = queue.get(0);
						queue.remove(0);
						activeCount++;
						playImmediately(queued);
					}
				}
			}
		}, 350);
	}

	public final void reset() {
		stopAll();
		quietUntil = 0;
		pendingSounds.clear();
		enabled = true;
	}

	/**
	 * After a replay jump: stops the clip and forgets what was played, so the sound of the new
	 * replay frame can play.
	 */
	public final void refresh() {
		reset();
		lastSound = null;
	}

	public final void stopAll() {
		synchronized (this) {
			if (queue == null)
				return;
			queue.clear();
			synchronized (this) {
				if (players == null) {
					return;
				}
				Set<MediaPlayer> newSet = new LinkedHashSet<MediaPlayer>(
						players);
				for (MediaPlayer p : newSet) {
					try {
						// Removing the listener keeps onCompletion from running for players
						// released here, which is why activeCount is reset directly below.
						p.setOnCompletionListener(null);
						p.stop();
						p.release();
					} catch (IllegalStateException ex) {
						ex.printStackTrace();
					}
				}
				players.clear();
				activeCount = 0;
				// Later playImmediately calls then decrement and return until reset(), resume() or
				// a NOW sound sets enabled again.
				enabled = false;
			}
		}
	}

	public final void pause() {
		synchronized (this) {
			enabled = false;
			if (players == null)
				return;

			Set<MediaPlayer> newSet = new LinkedHashSet<MediaPlayer>(players);
			for (MediaPlayer p : newSet) {
				try {
					p.pause();
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public final void resume() {
		synchronized (this) {
			enabled = true;
			if (players == null)
				return;

			Set<MediaPlayer> newSet = new LinkedHashSet<MediaPlayer>(players);
			for (MediaPlayer p : newSet) {
				try {
					p.start();
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				}
			}
			// Queued sounds held back while paused start here.
			if (activeCount == 0 && queue.size() > 0) {
				String queued = queue.get(0);
				queue.remove(0);
				activeCount++;
				playImmediately(queued);
			}
		}
	}

	@Override
	public final void finalize() throws Throwable {
		synchronized (this) {
			stopAll();
			// With the static collections null, methods that check for null return early.
			players = null;
			pendingSounds = null;
			queue = null;
			super.finalize();
		}
	}

}
