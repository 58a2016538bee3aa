/*
 * Drives the title screen into a quick flight and runs the renderer frame by frame on the test
 * thread. It then starts replay recording and renders until the recorder leaves offscreen mode.
 * The MJPEG test checks the on-screen status, the AVI's RIFF layout and that the bundled player
 * reads the first and last frames. The H.264 test checks the MP4's tracks and durations, and that
 * recording does not start when the movies folder is a file.
 */
package com.a.a.orbiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.TrackBox;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.dorlevia.avi.AviWriter;
import net.dorlevia.avi.MjpegActivity;
import net.dorlevia.avi.MjpegCodec;
import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.DeviceEncoders;
import net.dorlevia.fsim.FsimActivity;
import net.dorlevia.fsim.GLESActivity;
import net.dorlevia.fsim.R;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.StartProgram;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Recording a replay from the flight screen, as its record button does, and playing the AVI back. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaRecordingTest {
	private GLESActivity activity;
	private FsimRenderer renderer;

	/** The live mixer's thread does not block on Robolectric's AudioTrack: stop it. */
	@After
	public void stopMixer() {
		FsimRenderer.audioPlayer.getTrackPlayer().stop();
	}

	/**
	 * Flies a quick flight for two seconds, then records its replay from the start; the recorder
	 * chooses the codec from the device's encoders (the settings hold the other one before).
	 */
	private void flyAndStartRecording(Def.Codec chosen) {
		// Presets the other codec so the final check proves the recorder made the choice: for
		// MJPEG_PCM this writes H264_AAC first.
		Settings2.getInstance().codec = chosen == Def.Codec.H264_AAC ? Def.Codec.MJPEG_PCM : Def.Codec.H264_AAC;
		// the weak-audio dialog would pause the flight on a slow host
		Settings2.getInstance().showAudioHint = false;
		FsimActivity title = Robolectric.buildActivity(FsimActivity.class).setup().get();
		title.onQuickFlightClick(null);
		// The quick-flight click only starts an intent; the intent it recorded is used to build
		// the flight screen.
		activity = Robolectric.buildActivity(GLESActivity.class, shadowOf(title).getNextStartedActivity()).setup().get();
		renderer = activity.getSurfaceView().getRenderer();
		// No GL thread runs here, so the surface callbacks are called by hand before any frame.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1280, 720);
		StartProgram.frames(renderer, null, 120);
		FsimRenderer.stopAnimation();
		activity.onStartRecordingClick(null);
		// Runs what the click posted to the main thread, so the codec choice has been made before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(chosen, Settings2.getInstance().codec);
	}

	/**
	 * Renders until the recorder leaves offscreen mode (the replay's end), at most limit frames;
	 * returns the frames captured (the last one stops the recording instead).
	 */
	private int recordToTheEnd(int limit) {
		int n = 0;
		// Stops early at the limit; the assert then fails rather than return a short count.
		while (FsimRenderer.recordingOffscreen && n < limit) {
			StartProgram.frames(renderer, null, 1);
			n++;
		}
		assertFalse("the recording stops at the replay's end", FsimRenderer.recordingOffscreen);
		// For example, if recording ends during the 200th call this returns 199; if it had already
		// stopped, it returns -1.
		return n - 1;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void mjpegRecordingGivesAnAviThatThePlayerReads() throws Exception {
		flyAndStartRecording(Def.Codec.MJPEG_PCM);
		View status = activity.findViewById(R.id.llRecStatus);
		TextView eta = (TextView) activity.findViewById(R.id.tvRecETA);
		assertEquals(View.VISIBLE, status.getVisibility());
		// Sleeps, then idles so posted status updates run; this soon after the start there is no
		// estimate yet.
		sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("--:-- left", eta.getText().toString());
		StartProgram.frames(renderer, null, 30);
		// More than a second later, with 30 frames captured, the estimate and the progress bar
		// have values.
		sleep(1100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(eta.getText().toString(), eta.getText().toString().matches("\\d+:\\d\\d left"));
		assertTrue(((ProgressBar) activity.findViewById(R.id.pbRecording)).getProgress() > 0);
		int recorded = 30 + recordToTheEnd(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, status.getVisibility());

		// the README's way of playing the file
		String path = Settings2.getInstance().movieFile;
		assertTrue(path, path.endsWith(".avi") && new File(path).exists());
		assertMoviChunksLineUp(Files.readAllBytes(new File(path).toPath()));
		Intent play = new Intent(activity, MjpegActivity.class).putExtra("URL", path)
				.putExtra("layout", R.layout.mjpeg_player).putExtra("mjpegView", R.id.mjpegView)
				.putExtra("rlNavigation", R.id.rlNavigation).putExtra("sbPosition", R.id.sbPosition)
				.putExtra("ivPlay", R.id.ivPlay).putExtra("ivPause", R.id.ivPause)
				.putExtra("fadein", android.R.anim.fade_in).putExtra("fadeout", android.R.anim.fade_out);
		MjpegActivity player = Robolectric.buildActivity(MjpegActivity.class, play).setup().get();
		// The player's opened movie is a private field, read by reflection to compare frame
		// counts.
		Field f = MjpegActivity.class.getDeclaredField("movie");
		f.setAccessible(true);
		AviWriter movie = (AviWriter) f.get(player);
		assertEquals(recorded, movie.mainHeader.totalFrames);
		// One 30 fps frame's share of the sample rate, times 2 and 2, by integer division: at
		// 22050 Hz this is 735 × 4 = 2940 bytes.
		int pcmBytes = Settings2.getInstance().getVideoPresetConfig().sampleRate / 30 * 2 * 2;
		// Steps straight from the first frame to the last: 0 and 89 for 90 frames.
		for (int i = 0; i < recorded; i += recorded - 1) {
			// Stream 0 is the frame's JPEG picture, decoded with native graphics so its real width
			// is known; stream 1 is that frame's audio.
			Bitmap frame = MjpegCodec.decode(movie.readFrame(i, 0));
			assertEquals(960, frame.getWidth());
			assertEquals(pcmBytes, movie.readFrame(i, 1).length);
		}
		player.onBackPressed();
	}

	/** Walks the movi list as a RIFF reader does: each 'rec ' list holds exactly its chunks, then idx1. */
	private static void assertMoviChunksLineUp(byte[] avi) {
		ByteBuffer b = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
		// ISO-8859-1 maps each byte to one char, so string indexes are byte offsets; p lands just
		// after the 'movi' fourcc.
		int p = new String(avi, StandardCharsets.ISO_8859_1).indexOf("movi") + 4;
		while (new String(avi, p, 4, StandardCharsets.ISO_8859_1).equals("LIST")) {
			// A list spans its 8-byte header plus the size field, and its chunks start after the
			// 4-byte 'rec ' type.
			int end = p + 8 + b.getInt(p + 4);
			int q = p + 12;
			// Each chunk takes an 8-byte header plus data padded to an even length, so size 2941
			// takes 2942 bytes.
			while (q < end)
				q += 8 + ((b.getInt(q + 4) + 1) & ~1);
			// Overrunning or stopping short of the list's end means a size field is wrong.
			assertEquals(end, q);
			p = end;
		}
		assertEquals("idx1", new String(avi, p, 4, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void h264RecordingGivesAnMp4WithAVideoAndAnAudioTrack() throws Exception {
		// Registered before the flight so the encoders are in place when the recorder picks the
		// codec.
		DeviceEncoders.register();
		flyAndStartRecording(Def.Codec.H264_AAC);
		int recorded = recordToTheEnd(1000);
		String path = Settings2.getInstance().movieFile;
		assertTrue(path, path.endsWith(".mp4"));
		IsoFile mp4 = new IsoFile(path);
		List<String> handlers = new ArrayList<String>();
		for (TrackBox track : mp4.getMovieBox().getBoxes(TrackBox.class)) {
			handlers.add(track.getMediaBox().getHandlerBox().getHandlerType());
		}
		assertEquals("[vide, soun]", handlers.toString());
		// one picture for every frame recorded, at the preset's 30 fps, and the sound as long, less
		// what the encoder still holds (under one AAC frame of 1024 samples at 22050 Hz)
		List<TrackBox> tracks = mp4.getMovieBox().getBoxes(TrackBox.class);
		assertEquals(recorded, tracks.get(0).getSampleTableBox().getSampleSizeBox().getSampleCount());
		MediaHeaderBox video = tracks.get(0).getMediaBox().getMediaHeaderBox();
		MediaHeaderBox audio = tracks.get(1).getMediaBox().getMediaHeaderBox();
		// Both sides are in whole milliseconds: 90 frames give 3000 ms.
		assertEquals(recorded * 1000L / 30, video.getDuration() * 1000 / video.getTimescale());
		// The tolerance is 1024 × 1000 / 22050, which is 46 ms by integer division.
		assertEquals(recorded * 1000L / 30, audio.getDuration() * 1000 / audio.getTimescale(), 1024 * 1000 / 22050);
		mp4.close();

		// with no folder to write the movie to (storage gone), the recording does not start and
		// the replay plays on screen
		File movies = new File(Def.moviesDir);
		// Empties the folder so it can be deleted, then puts a plain file at its path so no movie
		// can be written there.
		for (File f : movies.listFiles()) f.delete();
		assertTrue(movies.delete() && movies.createNewFile());
		activity.onStartRecordingClick(null);
		StartProgram.frames(renderer, null, 10);
		assertFalse(FsimRenderer.recordingOffscreen);
		// Turns the file back into a folder so later tests can record.
		assertTrue(movies.delete() && movies.mkdir());
	}
}
