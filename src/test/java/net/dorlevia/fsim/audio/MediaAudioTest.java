/*
 * Runs the audio layer under Robolectric against the shared FlightState singleton, which setUp
 * seeds with three wheels, 300 kt EAS and tick 100. The first two tests drive Audio3 offline.
 * updateAudio places the sources from the camera and the flight state, and then either one frame
 * is mixed to bytes and its channels compared, or a replay jump is simulated with resync and a
 * later tick. The third test turns 3D audio off and uses shadow hooks to watch SoundPlayer create
 * MediaPlayer instances and log the clip in the replay ring.
 */
package net.dorlevia.fsim.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.a.a.orbiter.FsimRenderer;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.flight.LandingGear;
import net.dorlevia.fsim.types.vecmath.vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaAudioTest {
	private FlightState flight;

	@Before
	public void setUp() {
		Settings2.getInstance().audio3D = true;
		flight = SimSettings.getInstance().flightData;
		flight.wheels = new LandingGear[] { new LandingGear(), new LandingGear(), new LandingGear() };
		flight.easKts = 300;
		flight.timeTick = 100;
	}

	/** Left and right energy of one captured video frame of mixed PCM (stereo, 16-bit LE). */
	private static long[] mixFrame(Audio3 audio) {
		byte[] pcm = audio.getTrackPlayer().mixToBytes(new int[1470], new byte[2940]);
		// The 2940 bytes hold 1470 16-bit samples. Each byte pair is rebuilt little-endian (low
		// byte masked, high byte shifted with its sign), and sample i/2 goes to index 0 or 1 by
		// its parity, so the interleaved left and right samples are summed separately.
		long[] e = new long[2];
		for (int i = 0; i < pcm.length; i += 2)
			e[(i / 2) % 2] += Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
		return e;
	}

	@Test
	public void mixerOutputIsNotSilentAndPansWithThePosition() {
		Audio3 audio = new Audio3(RuntimeEnvironment.getApplication());
		audio.initialize();
		audio.startOffline();
		vector camera = new vector(0, 0, 0);
		// The camera stays put and the orbiter moves from x = +300 to x = -300, so only the side
		// changes between the two mixes.
		flight.worldPosition.set(300, 0, 0);
		audio.updateAudio(camera, 3, false);
		long[] a = mixFrame(audio);
		flight.worldPosition.set(-300, 0, 0);
		audio.updateAudio(camera, 3, false);
		long[] b = mixFrame(audio);
		assertTrue(a[0] + a[1] > 0 && b[0] + b[1] > 0);
		// the wind moves from one channel to the other as the orbiter passes the camera
		assertTrue((a[0] - a[1]) * (b[0] - b[1]) < 0);
	}

	@Test
	public void replayedRadioAndEffectsPlayAgainAtTheirTimes() {
		Audio3 audio = new Audio3(RuntimeEnvironment.getApplication());
		audio.initialize();
		audio.startOffline();
		vector camera = new vector(0, 0, 0);
		audio.playRadio(Audio3.AUDIO_CLIP.AUDIOCLIP_GEAR_DOWN, Audio3.AUDIO_MODE.NOW);
		flight.gearDeployed = true;
		audio.updateAudio(camera, 0, false);
		assertEquals(1, audio.radioCount);
		assertTrue(audio.effectCount >= 2);

		// jump in the replay to 4 ticks after the calls: both restart 1470 samples into their clips
		audio.resync();
		flight.timeTick = 104;
		audio.updateAudio(camera, 0, true);
		// samplePosition keeps the whole-sample index in its high 32 bits, which is why it is
		// shifted by 32 before the comparison with 1470.
		AudioSource radio = audio.sourceHandles[Audio3.AUDIO_SOURCE.AUDIOSOURCE_RADIO.ordinal()];
		AudioSource gear = audio.sourceHandles[Audio3.AUDIO_SOURCE.AUDIOSOURCE_GEAR_DEPLOY_INSIDE.ordinal()];
		assertEquals(AudioSource.SourceState.PLAYING, radio.state);
		// The radio source must still hold the gear-down clip buffer, so the jump restarted the
		// same call instead of leaving the source idle.
		assertEquals(audio.clipBuffers[Audio3.AUDIO_CLIP.AUDIOCLIP_GEAR_DOWN.ordinal()], radio.buffer);
		assertEquals(1470, radio.samplePosition >> 32);
		assertEquals(AudioSource.SourceState.PLAYING, gear.state);
		assertEquals(1470, gear.samplePosition >> 32);
	}

	@Test
	public void without3dAudioSoundPlayerPlaysTheClipsAndAgainAfterAReplayJump() throws Exception {
		Settings2.getInstance().audio3D = false;
		FsimRenderer.audioPlayer = new Audio3(RuntimeEnvironment.getApplication());
		FsimRenderer.audioPlayer.startPlayback(true);
		String clip = "sts115-011359-touch";
		// Every data source reports a 100 ms duration and no preparation delay, and the create
		// listener collects each new player so the test can count them.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(100, 0);
			}
		});
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		SoundPlayer.init();
		SoundPlayer soundBank = new SoundPlayer();
		soundBank.playSound(clip, Def.AudioMode.NOW);
		// Queued main-looper work is run before the player is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		// The sound file is logged in the replay frame at roundRobin modulo the 1800-slot ring.
		assertEquals(clip, flight.replay.replay[flight.replay.roundRobin % 1800].soundFile);

		soundBank.playSound(clip, Def.AudioMode.NOW);
		// Repeating the same clip before refresh creates no second player. After refresh, the same
		// call creates a second player and starts it.
		assertEquals(1, players.size());
		soundBank.refresh();
		soundBank.playSound(clip, Def.AudioMode.NOW);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, players.size());
		assertTrue(players.get(1).isPlaying());
	}
}
