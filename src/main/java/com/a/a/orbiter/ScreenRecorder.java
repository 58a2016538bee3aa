/*
 * Records a replay as video. captureFrame draws a timed title insert and a faint watermark into an
 * offscreen texture framebuffer, reads the pixels back upright, and passes them with one frame of
 * mixed audio to an encoder. It then shows the frame as an on-screen preview. With an H.264
 * encoder, MediaCodec output goes to raw H.264 and ADTS AAC temp files that finishFiles muxes into
 * an mp4; otherwise AviWriter writes MJPEG and PCM into an AVI. Call order is startRecording,
 * initGlResources on the GL thread, captureFrame for each frame, then stopRecording, with state
 * shared through FsimRenderer statics.
 */
package com.a.a.orbiter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.math.QuadGeometry;
import com.lannonia.gl.RenderState;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import net.dorlevia.avi.AacEldEncoder;
import net.dorlevia.avi.AacLcEncoder;
import net.dorlevia.avi.StreamEntry;
import net.dorlevia.avi.AviWriter;
import net.dorlevia.avi.ByteUtils;
import net.dorlevia.avi.DebugLog;
import net.dorlevia.avi.H264Encoder;
import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.GLESActivity;
import net.dorlevia.fsim.R;
import net.dorlevia.fsim.Score;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.simulation.ReplayManager;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.simulation.VertexArrays;
import net.dorlevia.fsim.types.flight.FlightDynamics;
import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.util.ByteFifo;
import net.dorlevia.fsim.util.StorageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InlinedApi")
public final class ScreenRecorder {

	/**
	 * Count of frames captured since startRecording reset it to 0. It sets the insert animation
	 * timing, the AVI frame number and the ETA, and captureFrame advances it only when its main
	 * branch runs.
	 */
	private int frameIndex = 0;
	
	/**
	 * Number of frames the whole replay should produce, filled in by estimateFileSizeMb. It stays
	 * -1 until that runs, and it is the numerator of the ETA estimate.
	 */
	private int totalFrames = -1;
	/**
	 * Wall-clock start of capture, set at the end of startRecording and put back to -1 by
	 * finishFiles; the ETA measures elapsed time from here.
	 */
	private long startTimeMillis = -1;
		
	/**
	 * One moving bar of the insert background. offset is its left x in clip space, width its x
	 * extent, speed the x step added per captured frame, and thickness scales its vertex colours.
	 */
	private final class Stripe {
		public float offset;
		public float width;
		public float speed;
		public int thickness;
		public Stripe() {}
		public Stripe(float offset, float width, float speed, int thickness) {
			this.offset = offset;
			this.width = width;
			this.speed = speed;
			this.thickness = thickness;
		}
	}
	/**
	 * Fixed pool of 128 stripes. The constructor configures only the first 28 (two rows of 2, 4
	 * and 8); the others keep zero width, speed and thickness.
	 */
	private Stripe[] stripes = new Stripe[128];
	/**
	 * Scratch bitmap, paint and canvas that the score text is drawn into before it is converted to
	 * one luminance byte per pixel in textLumaBuffer and uploaded; each is rebuilt only when the
	 * text texture size changes.
	 */
	private Bitmap textBitmap;
	private Paint textPaint = new Paint();
	private Canvas textCanvas;
	private ByteBuffer textLumaBuffer;
	
	/**
	 * Staging buffer for the profile icon texture, 256 x 256 RGBA, or 262144 bytes.
	 */
	private ByteBuffer iconBuffer;
	/**
	 * Offscreen size the GL resources were last built for. When the preset size differs,
	 * setOffscreenRendering clears glReady so that initGlResources builds everything again.
	 */
	private int recordWidth = -1;
	private int recordHeight = -1;
	
	/**
	 * Static streams for the H.264 path. The encoders append to the two temp files through the
	 * output streams, while the input streams opened on the same files at start still sit at
	 * offset 0 when finishFiles reads them back and muxes them into mp4Out.
	 */
	private static FileOutputStream videoTmpOut;
	private static FileOutputStream audioTmpOut;
	private static FileOutputStream mp4Out;
	private static FileInputStream videoTmpIn;
	private static FileInputStream audioTmpIn;
	private static File audioTmpFile;
	private static File videoTmpFile;

	/**
	 * Colour format picked for the video encoder in startRecording. bitmapToYuv switches on it, so
	 * it must be set before the first frame is encoded.
	 */
	private static int colorFormat = -1;
	/**
	 * Result of findEncoder: the chosen codec, the requested mime type and size, the picked colour
	 * format and capabilities, and the size after encoder-specific alignment.
	 */
	public static final class EncoderInfo {
		public MediaCodecInfo codecInfo;
		public String mimeType;
		public int colorFormat;
		public int width;
		public int height;
		public MediaCodecInfo.CodecCapabilities capabilities;
		public int alignedWidth;
		public int alignedHeight;
	}
	/**
	 * Single shared instance that every findEncoder call overwrites and returns.
	 */
	private static EncoderInfo encoderInfo = new EncoderInfo();

	/**
	 * Reusable FIFO for encoded output. encodeVideoFrame and encodeAudioChunk each reset its size
	 * to 0, fill it from their encoder and flush it to their temp file, so it only ever holds one
	 * call's data. It is created only on the H.264 path.
	 */
	ByteFifo audioBuffer;
	private MediaCodec videoEncoder;
	private MediaCodec audioEncoder;
	private MediaFormat videoFormat;
	private MediaFormat audioFormat;
	/**
	 * ARGB bitmap that receives the read-back frame; captureFrame replaces it each frame with a
	 * vertically flipped copy.
	 */
	private Bitmap frameBitmap;
	/**
	 * Direct buffer of width*height*4 bytes for glReadPixels. For example, 1280 x 720 needs
	 * 3686400 bytes.
	 */
	private ByteBuffer pixelBuffer;
	/**
	 * Builds the 7-byte ADTS header placed in front of each encoded AAC chunk before it goes to
	 * the audio temp file.
	 */
	private AdtsWriter adtsWriter;
	
	int sampleCount = 0;
	private int startIndex;
	private AviWriter aviWriter;
	private Timer etaTimer;
	private int etaTick = 0;
	private boolean glReady = false;
	/**
	 * Last 25 ETA values in seconds. estimateSecondsLeft shifts in one value per call and returns
	 * their mean.
	 */
	private long[] etaHistory = new long[25];

	/**
	 * One video frame's worth of interleaved audio samples, and the same samples as 16-bit bytes;
	 * both are sized in startRecording.
	 */
	private int[] pcmSamples;
	private byte[] pcmBytes;

	
	/**
	 * Builds the insert stripe pattern. For levels 1 to 3 it makes two rows of 2, 4 and 8 stripes.
	 * Example for level 2: width is 1.5*rnd/4 with rnd in [0.75, 1.0), so between 0.28125 and
	 * 0.375; speed is 0.00025, or 0.000375 in the second row; thickness is 40.
	 */
	public ScreenRecorder() {
		
		for (int i = 0; i < 128; i++) {
			stripes[i] = new Stripe();
		}
		int index = 0;
		for (int level = 1; level < 4; level++) {
			int stripesPerLevel = (1 << level);
			float stripeWidthBase = 0.95f - 0.1f * level;
			for (int r = 0; r < 2; r++) {
				for (int i = 0; i < stripesPerLevel; i++, index++) {
					float rnd = Def.nextRandomFloat() * 0.25f + stripeWidthBase;
					float width = 1.5f * rnd / stripesPerLevel;
					float speed = 0.001f / stripesPerLevel;
					if (r != 0) speed *= 1.5f;
					// Places stripe i at its evenly spaced slot across the 2-unit clip width,
					// moved back by 100 steps of its own motion and a quarter of its width.
					float offset = -1.0f + 2.0f * i / stripesPerLevel - 100 * speed - width / 4;
					// advance each stripe as if it had already been moving for a while
					for (int t = 0; t < 532; t++) {
						offset += speed;
						// Keeps each stripe in a 2-unit cycle: once it is fully past the left edge
						// it jumps right by 2, and once past the right edge it jumps left by 2.
						// captureFrame applies the same wrap.
						if (offset + width < -1.0) offset += 2.0f;
						else if (offset > 1.0) offset -= 2.0f;
					}
					// Thicker stripes on coarser levels: 72 for level 1, 40 for level 2, 24 for
					// level 3.
					stripes[index] = new Stripe(offset, width, speed, 8 + (128 >> level));
				}
			}
		}
	}

	
	/**
	 * Switches FsimRenderer's viewport between the video preset size and the on-screen viewport.
	 * It returns at once when the flag already has the requested value, so repeated calls do not
	 * touch glReady.
	 */
	private void setOffscreenRendering(boolean offscreen) {
		if (offscreen == FsimRenderer.recordingOffscreen) return;
		FsimRenderer.recordingOffscreen = offscreen;
		if (offscreen) {
			FsimRenderer.viewportWidth = Settings2.getInstance().getVideoPresetConfig().width;
			FsimRenderer.viewportHeight = Settings2.getInstance().getVideoPresetConfig().height;
			// A new preset size invalidates the offscreen textures and buffers sized for the old
			// one.
			if (recordWidth != FsimRenderer.viewportWidth || recordHeight != FsimRenderer.viewportHeight) {
				glReady = false;
				recordWidth = FsimRenderer.viewportWidth;
				recordHeight = FsimRenderer.viewportHeight;
			}
		} else {
			FsimRenderer.viewportWidth = Settings2.getInstance().viewport.width();
			FsimRenderer.viewportHeight = Settings2.getInstance().viewport.height();
		}
		if (offscreen) { Log.v("Recording", "*** EAGLVIEW: now rendering to offscreen buffer"); }
		else { Log.v("Recording", "*** EAGLVIEW: now rendering to screen"); }
	}

	/**
	 * Sets up the outputs and encoders for the current video preset and switches rendering
	 * offscreen. On any setup failure it calls abortRecording and returns before rendering is
	 * switched, so captureFrame keeps skipping capture.
	 */
	public final void startRecording() {
		FsimRenderer.surfaceView.setKeepScreenOn(true);
		// H.264 in an mp4 where the device has an H.264 encoder, MJPEG in an AVI where it has none.
		FsimRenderer.settings.codec = findEncoder("video/avc", FsimRenderer.settings.getVideoPresetConfig().width,
				FsimRenderer.settings.getVideoPresetConfig().height).codecInfo != null ? Def.Codec.H264_AAC : Def.Codec.MJPEG_PCM;
		// Runs after the codec is chosen because the estimate branches on it. It also fills
		// totalFrames for the ETA.
		float fileSize = estimateFileSizeMb();
		StorageHelper.getInstance();
		Log.v("Recording", "guessed file size: " + fileSize + ", free external memory: " + StorageHelper.getFreeSpaceMb());
		Settings2.getInstance().videoRecording = true;
		// The audio player is running and resynced before it is switched to offline mode further
		// down.
		if (FsimRenderer.audioPlayer.paused) {
			FsimRenderer.audioPlayer.resume();
		}
		FsimRenderer.audioPlayer.resync();
		if (SimSettings.getInstance().flightData.landingAnalysis.score != null) {
			ScoreTexture.renderScoreBitmap(SimSettings.getInstance().flightData.landingAnalysis.score, true);
		}
		frameIndex = 0;
		int pixels = FsimRenderer.settings.getVideoPresetConfig().width
				* FsimRenderer.settings.getVideoPresetConfig().height;
		// Four bytes per pixel, matching the RGBA read-back in captureFrame.
		pixelBuffer = ByteBuffer.allocateDirect(pixels * 4);
		if (FsimRenderer.settings.codec == Def.Codec.H264_AAC) {
			FsimRenderer.settings.movieFile = ReplayManager.buildReplayPath("mp4");
			String movies = Def.moviesDir;
			audioTmpFile = new File(movies + "/audio.tmp");
			videoTmpFile = new File(movies + "/video.tmp");
			// Each temp file gets an output stream and an input stream. The input streams stay at
			// offset 0 and later read back everything the encoders wrote. A failure to open any
			// file aborts before any encoder exists.
			try {
			audioTmpOut = new FileOutputStream(audioTmpFile);
			videoTmpOut = new FileOutputStream(videoTmpFile);
			audioTmpIn = new FileInputStream(audioTmpFile);
			videoTmpIn = new FileInputStream(videoTmpFile);
			mp4Out = new FileOutputStream(new File(FsimRenderer.settings.movieFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				abortRecording();
				return;
			}
		} else {
			FsimRenderer.settings.movieFile = ReplayManager.buildReplayPath("avi");
		}
		Log.v("Recording", "creating movie file: " + FsimRenderer.settings.movieFile + ", codec: " + FsimRenderer.settings.codec.name());
		try {
			if (FsimRenderer.settings.codec == Def.Codec.H264_AAC) {
				// Looked up again; this returns the same shared EncoderInfo as the check above.
				EncoderInfo encoderInfo = findEncoder("video/avc",
						FsimRenderer.settings.getVideoPresetConfig().width,
						FsimRenderer.settings.getVideoPresetConfig().height);
				videoEncoder = MediaCodec.createByCodecName(encoderInfo.codecInfo.getName());
				videoFormat = MediaFormat.createVideoFormat(
						encoderInfo.mimeType, encoderInfo.width, encoderInfo.height);
				// Preset bitrates are in kbit/s, so 2000 becomes 2000000 bit/s.
				videoFormat.setInteger(MediaFormat.KEY_BIT_RATE,
						FsimRenderer.settings.getVideoPresetConfig().videoBitrate * 1000);
				videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FsimRenderer.settings.getVideoPresetConfig().frameRate);
				videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderInfo.colorFormat);
				colorFormat = encoderInfo.colorFormat;
				// The key-frame interval is given in seconds, so a key frame is requested every
				// second.
				videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
				// Stride and slice height use the unaligned size, matching the tightly packed
				// buffers that bitmapToYuv produces.
				videoFormat.setInteger("stride", encoderInfo.width);
				videoFormat.setInteger("slice-height", encoderInfo.height);
				Log.d("Recording", "Configuring encoder with input format " + videoFormat);
				videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				
				// This lookup overwrites the shared EncoderInfo, including its colour format. The
				// static colorFormat was already copied from the video lookup, so the video
				// conversion is unaffected.
				encoderInfo = findEncoder("audio/mp4a-latm",
						FsimRenderer.settings.getVideoPresetConfig().width,
						FsimRenderer.settings.getVideoPresetConfig().height);
				audioEncoder = MediaCodec.createByCodecName(encoderInfo.codecInfo.getName());
				audioFormat = MediaFormat.createAudioFormat(encoderInfo.mimeType,
				        FsimRenderer.settings.getVideoPresetConfig().sampleRate, 2);
				audioFormat.setInteger(MediaFormat.KEY_BIT_RATE,
				        FsimRenderer.settings.getVideoPresetConfig().audioBitrate * 1000);
				audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
				        MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				// Duration in microseconds of one video frame, for example 1000000/30 = 33333 at
				// 30 fps.
				audioFormat.setInteger(MediaFormat.KEY_DURATION,
				        1000000 / FsimRenderer.settings.getVideoPresetConfig().frameRate);
				Log.d("Recording", "mime: " + encoderInfo.codecInfo.getName() + ", Configuring encoder with input format " + audioFormat);
				audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

				// Both encoders are started only after both are configured, so a configure failure
				// leaves neither running.
				videoEncoder.start();
				audioEncoder.start(); 

				adtsWriter = new AdtsWriter(FsimRenderer.settings.getVideoPresetConfig().sampleRate, FsimRenderer.settings.getVideoPresetConfig().channels);

				// Capacity is videoBitrate*1024 bytes; for example, 2000 kbit/s gives 2048000
				// bytes.
				audioBuffer = new ByteFifo(FsimRenderer.settings.getVideoPresetConfig().videoBitrate * 1024);
			} else {
				aviWriter = new AviWriter();
				aviWriter.openWrite(FsimRenderer.settings.movieFile, StreamEntry.StreamFormat.MJPEG, StreamEntry.StreamFormat.PCM);
				aviWriter.setOption(AviWriter.Option.V_QUALITY, FsimRenderer.settings.getVideoPresetConfig().quality);
				aviWriter.setOption(AviWriter.Option.V_WIDTH, FsimRenderer.settings.getVideoPresetConfig().width);
				aviWriter.setOption(AviWriter.Option.V_HEIGHT, FsimRenderer.settings.getVideoPresetConfig().height);
				aviWriter.setOption(AviWriter.Option.V_FRAMERATE, FsimRenderer.settings.getVideoPresetConfig().frameRate);
				aviWriter.setOption(AviWriter.Option.A_SAMPLERATE, FsimRenderer.settings.getVideoPresetConfig().sampleRate);
				aviWriter.setOption(AviWriter.Option.A_CHANNELS, FsimRenderer.settings.getVideoPresetConfig().channels);
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			Toast.makeText(FsimRenderer.surfaceView.getContext(), "This setting is not supported by the device", Toast.LENGTH_LONG).show();
			abortRecording();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			abortRecording();
			return;
		}
		// Samples per video frame for all channels, using integer division. Example: 44100 Hz at
		// 30 fps gives 1470 samples per channel, times 2 channels is 2940 ints, and pcmBytes is
		// 5880 bytes.
		int bufferLength = (FsimRenderer.settings.getVideoPresetConfig().sampleRate / FsimRenderer.settings.getVideoPresetConfig().frameRate) * FsimRenderer.settings.getVideoPresetConfig().channels;
		pcmSamples = new int[bufferLength];
		pcmBytes = new byte[pcmSamples.length * 2];
		frameBitmap = Bitmap.createBitmap(FsimRenderer.settings.getVideoPresetConfig().width, FsimRenderer.settings.getVideoPresetConfig().height, Bitmap.Config.ARGB_8888);
		
		// recordFromStart rewinds the renderer's frame index so the whole replay is captured;
		// startIndex records where capture began.
		if (Settings2.getInstance().recordFromStart) {
			FsimRenderer.frameIndex = 0;
		}
		startIndex = FsimRenderer.frameIndex;
		// Order: audio goes offline, the viewport goes offscreen, then the clock is reset before
		// the start time is taken, so the ETA and the replay timing begin together.
		FsimRenderer.audioPlayer.startOffline();
		setOffscreenRendering(true);
		FsimRenderer.surfaceView.getRenderer().resetClock();
		startTimeMillis = System.currentTimeMillis();
		setStatusVisible(true);
	}

	/**
	 * Undoes the early part of startRecording when the output cannot be set up, and tells the
	 * surface view that recording has stopped.
	 */
	private void abortRecording() {
		FsimRenderer.surfaceView.setKeepScreenOn(false);
		Settings2.getInstance().videoRecording = false;
		// Posted so that the callback runs on the view's thread rather than on the caller's.
		FsimRenderer.surfaceView.post(new Runnable() {
		@Override
		public final void run() {
			FsimRenderer.surfaceView.onRecordingStopped();
		}
		});
	}

	/**
	 * Restores realtime audio and on-screen rendering, clears the recording flag and the FOV
	 * cache, then finalises the file. Hiding the status view also cancels the ETA timer.
	 */
	public final void stopRecording() {
		setStatusVisible(false);
		FsimRenderer.stopAnimation();
		FsimRenderer.audioPlayer.startRealtime();
		setOffscreenRendering(false);
		Settings2.getInstance().videoRecording = false;
		SimSettings.getInstance().resetFovCache();
		finishFiles();
	}

	/**
	 * Same sequence as stopRecording, followed by a refresh of the surface view.
	 */
	public final void stopRecordingAndRefresh() {
		setStatusVisible(false);
		FsimRenderer.stopAnimation();
		FsimRenderer.audioPlayer.startRealtime();
		setOffscreenRendering(false);
		Settings2.getInstance().videoRecording = false;
		SimSettings.getInstance().resetFovCache();
		finishFiles();
		FsimRenderer.surfaceView.refresh(true);
	}

	/**
	 * All view work is posted to the status view's thread. Showing the view themes it by time of
	 * day and starts a Timer that first fires after 10 ms and then every second; hiding it cancels
	 * that timer. Each tick posts back to the view thread before touching the TextViews.
	 */
	private void setStatusVisible(final boolean visible) {
		final View statusView = ((GLESActivity)FsimRenderer.surfaceView.getContext()).recordStatusView;
		statusView.post(new Runnable() {
			@Override
			public final void run() {
				statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
				if (visible) {
					final TextView tvTxt = (TextView)((GLESActivity)FsimRenderer.surfaceView.getContext()).findViewById(R.id.tvRecStatusTxt);
					final LinearLayout llRoot = (LinearLayout)((GLESActivity)FsimRenderer.surfaceView.getContext()).findViewById(R.id.llRecStatus);
					final TextView tvBullet = (TextView)((GLESActivity)FsimRenderer.surfaceView.getContext()).findViewById(R.id.tvRecBullet);
					final TextView tvEta = (TextView)((GLESActivity)FsimRenderer.surfaceView.getContext()).findViewById(R.id.tvRecETA);
					if (Settings2.getInstance().timeOfDay==Def.TimeOfDay.DAY) {
						tvTxt.setTextColor(Color.WHITE);
						tvBullet.setTextColor(Color.WHITE);
						tvEta.setTextColor(Color.WHITE);
						llRoot.setBackgroundResource(R.drawable.record_status_bg);
					} else {
						tvTxt.setTextColor(Color.RED);
						tvBullet.setTextColor(Color.RED);
						tvEta.setTextColor(Color.RED);
						llRoot.setBackgroundResource(R.drawable.record_status_bg_night);
					}
					etaTick = 0;
					etaTimer = new Timer();
					etaTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						tvBullet.post(new Runnable() {
						@Override
						public void run() {
							// Blink curve: a is tick/5, and the alpha is sin(a) + sin(3a)/3 + 0.5
							// clamped to 0..1. Tick 0 gives 0.5; tick 8 gives a = 1.6, so 0.9996 -
							// 0.332 + 0.5 = 1.17, which is clamped to 1.0.
							float a = etaTick++ / 5.0f;
							float alpha = Def.maxFloat(0.0, Def.minFloat(1.0,
									Math.sin(a) + (1.0f/3.0f) * Math.sin(a * 3.0f) + 0.5));
							tvBullet.setAlpha(alpha);
							long eta = estimateSecondsLeft();
							// Dashes are shown until 25 frames are captured. After that the ETA
							// appears as minutes and zero-padded seconds; for example, 125 s shows
							// as 2 and 05.
							if (frameIndex < 25) {
								tvEta.setText(String.format(statusView.getContext().getString(R.string.rec_eta), "--", "--"));
							} else {
								tvEta.setText(String.format(statusView.getContext().getString(R.string.rec_eta), Long.toString(eta / 60), String.format("%02d", eta % 60)));
							}
						}
						});
					}
					}, 10, 1000);
				} else {
					etaTimer.cancel();
				}
			}
		});
	}
	
	/**
	 * Finalises the output for this recording's codec, then posts onRecordingStopped. An
	 * IOException on the AVI path skips the remaining patching but still reaches that post.
	 */
	private void finishFiles() {
		FsimRenderer.surfaceView.setKeepScreenOn(false);
		startTimeMillis = -1;
		try {
			if (FsimRenderer.settings.codec == Def.Codec.H264_AAC) {
				// mux the temporary video and audio streams into the mp4 file
				try {
					// A timescale of frameRate*1000 with 1000 ticks per frame gives frameRate
					// frames per second; for example, 30000/1000 = 30.
					final H264TrackImpl h264Track = new H264TrackImpl(new FileDataSourceImpl(videoTmpIn.getChannel()), "eng",
							FsimRenderer.settings.getVideoPresetConfig().frameRate * 1000L, 1000);
					// The AAC track is parsed from the ADTS headers that encodeAudioChunk put in
					// front of each chunk.
					final AACTrackImpl aacTrack = new AACTrackImpl(new FileDataSourceImpl(audioTmpIn.getChannel()));
					Movie movie = new Movie();
					movie.addTrack(h264Track);
					movie.addTrack(aacTrack);
					Container out = new DefaultMp4Builder().build(movie);
					Log.v("Recording", "writing mp4 container");
					out.writeContainer(mp4Out.getChannel());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					Toast.makeText(FsimRenderer.surfaceView.getContext(), "Error: Out of memory while muxing video", Toast.LENGTH_LONG).show();
				} finally {
					// mp4Out is closed whether or not muxing succeeded.
					try {
						mp4Out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The encoders are stopped and released only after muxing has finished.
				videoEncoder.stop();
				videoEncoder.release();
				audioEncoder.stop();
				audioEncoder.release();
			} else {
				// write the idx1 index and patch the RIFF and movi sizes
				AviWriter writer = aviWriter;
				writer.writer.flush();
				// The end of the movie data is where the idx1 chunk begins; the movi size patch
				// below is computed from it.
				writer.writer.seekToEnd();
				int moviEnd = writer.writer.position();
				ByteUtils.writeInt(ByteUtils.fourccToInt("idx1"), writer.writer);
				// Each index entry is 16 bytes, with one entry per stream per frame plus the 'rec '
				// entry. Example: 300 frames with 1 audio stream gives 900 entries, or 14400 bytes.
				ByteUtils.writeInt(writer.index.length * 16, writer.writer);
				for (int i = 0; i < writer.index.length; i++) {
					writer.index[i].write(writer.writer);
				}
				// The RIFF size at offset 4 excludes the 8-byte RIFF id and size field; for
				// example, a fileEnd of 1000000 writes 999992.
				int fileEnd = writer.writer.position();
				writer.writer.seek(4);
				ByteUtils.writeInt(fileEnd - 8, writer.writer);
				// The movi list size counts from just after its own size field. Example:
				// moviOffset 2048 and moviEnd 900000 give 897948.
				writer.writer.seek(writer.moviOffset);
				ByteUtils.writeInt(moviEnd - writer.moviOffset - 4, writer.writer);
				writer.writer.close();
				H264Encoder.stop();
				AacEldEncoder.stop();
				AacLcEncoder.stop();
				DebugLog.log("closed compress\n", new Object[0]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		FsimRenderer.surfaceView.post(new Runnable() {
		@Override
		public final void run() {
			FsimRenderer.surfaceView.onRecordingStopped();
		}
		});

	}
			
	/**
	 * Builds the GL objects that recording uses: the score text and icon textures, the record and
	 * insert textures, a framebuffer with depth and stencil, a vertex buffer of screen quads and
	 * the render states captureFrame applies. It needs a current GL context. glReady is set on
	 * entry, so later calls return at once until setOffscreenRendering clears it.
	 */
	public final void initGlResources() {
		if (glReady) return;
		glReady = true;
		int[] dims = new int[1];
		GLES11.glGetIntegerv(GLES11.GL_MAX_TEXTURE_SIZE, dims, 0);
		// The text texture width is capped at 2048 and its height is a sixteenth of that: 2048 x
		// 128, or 1024 x 64 where the limit is 1024.
		int maxTexsizeX = Math.min(2048, dims[0]);
		int maxTexsizeY = maxTexsizeX / 16;
		// Power-of-two texture sizes; for example, a 1280 x 720 preset gives 2048 x 1024.
		FsimRenderer.recordTexWidth = nextPowerOfTwo(Settings2.getInstance().getVideoPresetConfig().width);
		FsimRenderer.recordTexHeight = nextPowerOfTwo(Settings2.getInstance().getVideoPresetConfig().height);
		// Font sizes are halved when the text texture is narrower than 2048.
		int fontsizeShort = maxTexsizeX == 2048 ? 60 : 30;
		int fontsizeLong = maxTexsizeX == 2048 ? 40 : 20;
		Score score = SimSettings.getInstance().flightData.landingAnalysis.score;
		String playersName = Settings2.getInstance().pilotsName;
		// With no score both strings are empty, so only blank text is drawn.
		String t = score == null ? "" : score.replayInsertForPlayer(playersName, 1);
		String n = score == null ? "" : score.replayInsertForPlayer(playersName, 2);
		float[] da = new float[1];
		int textureName = FsimRenderer.textTexture;
		// Skips the text upload entirely if the size query returned 0.
		if (maxTexsizeX > 0 && maxTexsizeY > 0) {
		if (textLumaBuffer == null || maxTexsizeX * maxTexsizeY != textLumaBuffer.capacity()) {
			textLumaBuffer = ByteBuffer.allocateDirect(maxTexsizeX * maxTexsizeY);
			textLumaBuffer.order(ByteOrder.nativeOrder());
		}
		if (textBitmap == null || textCanvas == null || maxTexsizeX * maxTexsizeY * 4 != textBitmap.getByteCount()) {
			textBitmap = Bitmap.createBitmap(maxTexsizeX, maxTexsizeY, Bitmap.Config.ARGB_8888);
			textCanvas = new Canvas(textBitmap);
		}
		textCanvas.save();
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(fontsizeShort);
		Rect bounds = new Rect();
		textPaint.getTextBounds(t, 0, t.length(), bounds);
		int capwidthT = bounds.width();
		int capheightT = bounds.height();
		// The first line's baseline is its cap height plus 10 px. The second line's baseline is
		// both cap heights plus 20 px plus 0.3 of its own cap height.
		textCanvas.drawText(t, 0, capheightT + 10, textPaint);
		textPaint.setTextSize(fontsizeLong);
		textPaint.getTextBounds(n, 0, n.length(), bounds);
		int capwidthN = bounds.width();
		int capheightN = bounds.height();
		textCanvas.drawText(n, 0, (capheightN * 0.3f) + (capheightT + capheightN + 20), textPaint);
			
		da[0] = Math.max(capwidthT, capwidthN) / maxTexsizeX;
		textCanvas.restore();
		
		textLumaBuffer.rewind();
		int[] textPixels = new int[maxTexsizeX * maxTexsizeY];
		textBitmap.getPixels(textPixels, 0, maxTexsizeX, 0, 0, maxTexsizeX, maxTexsizeY);
		// convert to a vertically flipped luminance texture
		for (int y = 0; y < maxTexsizeY; y++) {
			int ys0 = y * maxTexsizeX;
			// ys1 is (H-1-y)*W, so output row 0 reads the bitmap's bottom row; with H = 128, y = 0
			// reads row 127.
			int ys1 = (maxTexsizeY-1) * maxTexsizeX - ys0;
			for (int x = 0; x < maxTexsizeX; x++) {
				int argb = textPixels[ys1 + x];
				int g = (argb >> 8) & 255;
				// Luminance is (B + R + 2G)/4. White gives (255 + 255 + 510) >> 2 = 255, and pure
				// red gives 63.
				textLumaBuffer.put((byte)(((argb & 255) + (((argb >> 16) & 255) + g + g)) >> 2));
			}
		}
		textLumaBuffer.rewind();
		Def.checkGlErrors("before textureimagedata");
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureName);
		// The minifying filter uses mipmaps, so mipmap generation is switched on before the
		// upload.
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR_MIPMAP_LINEAR);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_TRUE);
		GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_LUMINANCE,
				maxTexsizeX, maxTexsizeY, 0, GLES11.GL_LUMINANCE, GLES11.GL_UNSIGNED_BYTE, textLumaBuffer);
		Def.checkGlErrors("after textureimagedata");
		}
		
		// da has a lower bound of 0.333. The four x values belong to vertices 26 to 29 of
		// stripeQuads (6 floats per vertex), which lie in the strip drawn in the alpha-only pass
		// of captureFrame. With da = 0.333 they are -0.58375 and -0.25075.
		da[0] = Math.max(0.333f, da[0]);
		QuadGeometry.stripeQuads[156] = -1.0f + 1.25f * da[0];
		QuadGeometry.stripeQuads[162] = -1.0f + 1.25f * da[0];
		QuadGeometry.stripeQuads[168] = -1.0f + 2.25f * da[0];
		QuadGeometry.stripeQuads[174] = -1.0f + 2.25f * da[0];
		
		textureName = FsimRenderer.iconTexture;
		Bitmap icon = Settings2.getInstance().profileBitmap;
		// The icon texture is only uploaded when a profile bitmap exists, scaled to 256 x 256.
		if (icon != null) {
		if (iconBuffer == null || 256 * 256 * 4 != iconBuffer.capacity()) {
			iconBuffer = ByteBuffer.allocateDirect(256 * 256 * 4);
			iconBuffer.order(ByteOrder.nativeOrder());
		}
		Bitmap.createScaledBitmap(icon, 256, 256, true).copyPixelsToBuffer(iconBuffer);
		iconBuffer.rewind();
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureName);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR_MIPMAP_LINEAR);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_TRUE);
		GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA,
				256, 256, 0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_BYTE, iconBuffer);
		}
		
		//
		// Create a full-screen framebuffer for capturing and flipping.
		//
		Def.checkGlErrors("before createRecordingFramebuffer");
		// Clears any pending error flag so that each renderbuffer check below sees only the error
		// from its own call.
		GLES11.glGetError();
		
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, FsimRenderer.recordTexture);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_FALSE);
		// Allocates the power-of-two record texture with no pixel data; it only serves as a colour
		// target.
		GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, FsimRenderer.recordTexWidth, FsimRenderer.recordTexHeight,
				0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_BYTE, null);
		GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, FsimRenderer.recordTexWidth, FsimRenderer.recordTexHeight,
				0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_BYTE, null);
		// Texture for the replay insert, a quarter of the framebuffer height.
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, FsimRenderer.insertTexture);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES11.GL_FALSE);
		// The insert texture is a quarter of the record texture's height, for example 2048 x 256.
		GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, FsimRenderer.recordTexWidth, FsimRenderer.recordTexHeight / 4,
				0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_BYTE, null);
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
		
		GLES11Ext.glGenFramebuffersOES(1, FsimRenderer.framebufferIds, 0);
		GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, FsimRenderer.framebufferIds[0]);
		GLES11Ext.glFramebufferTexture2DOES(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_COLOR_ATTACHMENT0_OES,
				GLES11.GL_TEXTURE_2D, FsimRenderer.recordTexture, 0);

		GLES11Ext.glGenRenderbuffersOES(1, FsimRenderer.depthRenderbufferIds, 0);
		GLES11Ext.glBindRenderbufferOES(GLES11Ext.GL_RENDERBUFFER_OES, FsimRenderer.depthRenderbufferIds[0]);
		boolean packedDepthStencil = true;
		GLES11Ext.glRenderbufferStorageOES(GLES11Ext.GL_RENDERBUFFER_OES, GLES11Ext.GL_DEPTH24_STENCIL8_OES,
				FsimRenderer.recordTexWidth, FsimRenderer.recordTexHeight);
		// Fallback chain: 32-bit depth, then 24-bit if that failed, then 16-bit. If all fail, the
		// recording is cancelled and the rest of the setup is skipped.
		if (GLES11.glGetError() != 0) {
			// no packed depth/stencil, fall back to smaller depth formats
			packedDepthStencil = false;
			GLES11Ext.glRenderbufferStorageOES(GLES11Ext.GL_RENDERBUFFER_OES, GLES11Ext.GL_DEPTH_COMPONENT32_OES,
					FsimRenderer.recordTexWidth, FsimRenderer.recordTexHeight);
			if (GLES11.glGetError() != 0) {
				GLES11Ext.glRenderbufferStorageOES(GLES11Ext.GL_RENDERBUFFER_OES, GLES11Ext.GL_DEPTH_COMPONENT24_OES,
						FsimRenderer.recordTexWidth, FsimRenderer.recordTexHeight);
			}
			if (GLES11.glGetError() != 0) {
				GLES11Ext.glRenderbufferStorageOES(GLES11Ext.GL_RENDERBUFFER_OES, GLES11Ext.GL_DEPTH_COMPONENT16_OES,
						FsimRenderer.recordTexWidth, FsimRenderer.recordTexHeight);
			}
			if (GLES11.glGetError() != 0) {
				FsimRenderer.settings.cancelRecording();
				Toast.makeText(FsimRenderer.surfaceView.getContext(), "Video recording is not supported on this device", Toast.LENGTH_LONG).show();
				return;
			}
		}
		GLES11Ext.glFramebufferRenderbufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_DEPTH_ATTACHMENT_OES,
				GLES11Ext.GL_RENDERBUFFER_OES, FsimRenderer.depthRenderbufferIds[0]);
		// With packed depth and stencil, the same renderbuffer is also attached as stencil;
		// otherwise a separate 8-bit stencil renderbuffer is made.
		if (packedDepthStencil) {
			GLES11Ext.glFramebufferRenderbufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_STENCIL_ATTACHMENT_OES,
					GLES11Ext.GL_RENDERBUFFER_OES, FsimRenderer.depthRenderbufferIds[0]);
		} else {
			GLES11Ext.glGenRenderbuffersOES(1, FsimRenderer.stencilRenderbufferIds, 0);
			GLES11Ext.glBindRenderbufferOES(GLES11Ext.GL_RENDERBUFFER_OES, FsimRenderer.stencilRenderbufferIds[0]);
			GLES11Ext.glRenderbufferStorageOES(GLES11Ext.GL_RENDERBUFFER_OES, GLES11Ext.GL_STENCIL_INDEX8_OES,
					FsimRenderer.recordTexWidth, FsimRenderer.recordTexHeight);
			if (GLES11.glGetError() != 0) {
				FsimRenderer.settings.cancelRecording();
				Toast.makeText(FsimRenderer.surfaceView.getContext(), "Video recording is not supported on this device", Toast.LENGTH_LONG).show();
				return;
			}
			GLES11Ext.glFramebufferRenderbufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_STENCIL_ATTACHMENT_OES,
					GLES11Ext.GL_RENDERBUFFER_OES, FsimRenderer.stencilRenderbufferIds[0]);
		}

		// Vertex buffer of three quads with x, y, u, v per vertex. Vertices 0-3 cover clip space
		// and sample only the filled part of the record texture (u up to 1280/2048 = 0.625).
		// Vertices 4-7 span y ±0.5625 with v reversed and are used for the screen preview.
		// Vertices 8-11 cover the bottom quarter, y -1 to -0.5, and are used to composite the
		// insert.
		GLES11.glGenBuffers(1, FsimRenderer.quadVertexBufferIds, 0);
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, FsimRenderer.quadVertexBufferIds[0]);
		float viewWidth = FsimRenderer.viewportWidth;
		float viewHeight = FsimRenderer.viewportHeight;
		QuadGeometry.fill(QuadGeometry.recordQuads,
				-1.0f, 1.0f, 0.0f, viewHeight / FsimRenderer.recordTexHeight,
				1.0f, 1.0f, viewWidth / FsimRenderer.recordTexWidth, viewHeight / FsimRenderer.recordTexHeight,
				1.0f, -1.0f, viewWidth / FsimRenderer.recordTexWidth, 0.0f,
				-1.0f, -1.0f, 0.0f, 0.0f,
				-1.0f, 0.5625f, 0.0f, 0.0f,
				1.0f, 0.5625f, viewWidth / FsimRenderer.recordTexWidth, 0.0f,
				1.0f, -0.5625f, viewWidth / FsimRenderer.recordTexWidth, viewHeight / FsimRenderer.recordTexHeight,
				-1.0f, -0.5625f, 0.0f, viewHeight / FsimRenderer.recordTexHeight,
				-1.0f, -1.0f, 0.0f, 0.0f,
				1.0f, -1.0f, viewWidth / FsimRenderer.recordTexWidth, 0.0f,
				1.0f, -0.5f, viewWidth / FsimRenderer.recordTexWidth, viewHeight / FsimRenderer.recordTexHeight,
				-1.0f, -0.5f, 0.0f, viewHeight / FsimRenderer.recordTexHeight);
		ByteBuffer buffer = VertexArrays.packToBuffer(QuadGeometry.recordQuads, VertexArrays.VEC2_UV_FORMAT);
		GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, buffer.capacity(), buffer, GLES11.GL_STATIC_DRAW);
		GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
		
		// A second framebuffer whose only attachment is the insert texture, with no depth buffer;
		// captureFrame draws the insert into it.
		GLES11Ext.glGenFramebuffersOES(1, FsimRenderer.insertFramebufferIds, 0);
		GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, FsimRenderer.insertFramebufferIds[0]);
		GLES11Ext.glFramebufferTexture2DOES(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_COLOR_ATTACHMENT0_OES,
				GLES11.GL_TEXTURE_2D, FsimRenderer.insertTexture, 0);
		
		FsimRenderer.textureFramebufferState = new RenderState();
		FsimRenderer.textureFramebufferState.vertexDimensions = 2;
		FsimRenderer.textureFramebufferState.texture = FsimRenderer.recordTexture;
		FsimRenderer.textureFramebufferState.arrayBuffer = FsimRenderer.quadVertexBufferIds[0];
		FsimRenderer.textureFramebufferState.lightingEnabled = false;
		FsimRenderer.textureFramebufferState.depthTest = false;
		FsimRenderer.textureFramebufferState.name = "renderTextureFramebufferState";
		FsimRenderer.stripeState = new RenderState();
		FsimRenderer.stripeState.vertexDimensions = 2;
		FsimRenderer.stripeState.textureEnabled = false;
		FsimRenderer.stripeState.texCoordArray = false;
		FsimRenderer.stripeState.colorArray = true;
		// Packed once here; captureFrame repacks it into the same buffer for every stripe.
		FsimRenderer.stripeVertices = VertexArrays.packToBuffer(QuadGeometry.stripeQuads, VertexArrays.VEC2_COLOR_FORMAT);
		FsimRenderer.stripeState.vertexData = FsimRenderer.stripeVertices;
		FsimRenderer.stripeState.lightingEnabled = false;
		FsimRenderer.stripeState.depthTest = false;
		FsimRenderer.stripeState.name = "renderStripeState";
		
		FsimRenderer.textInsertState = new RenderState();
		FsimRenderer.textInsertState.vertexDimensions = 2;
		FsimRenderer.textInsertVertices = VertexArrays.packToBuffer(QuadGeometry.textInsertQuads, VertexArrays.VEC2_UV_FORMAT);
		FsimRenderer.textInsertState.vertexData = FsimRenderer.textInsertVertices;
		FsimRenderer.textInsertState.texture = FsimRenderer.insertBackgroundTexture;
		FsimRenderer.textInsertState.lightingEnabled = false;
		FsimRenderer.textInsertState.depthTest = false;
		// Additive blending, so each text copy adds to what is already in the insert.
		FsimRenderer.textInsertState.blendEnabled = true;
		FsimRenderer.textInsertState.blendSrc = GLES11.GL_ONE;
		FsimRenderer.textInsertState.blendDst = GLES11.GL_ONE;
		FsimRenderer.textInsertState.name = "renderTextInsertState";
		
		FsimRenderer.watermarkState = new RenderState();
		FsimRenderer.watermarkState.vertexDimensions = 2;
		FsimRenderer.watermarkVertices = VertexArrays.packToBuffer(QuadGeometry.watermarkQuads, VertexArrays.VEC2_UV_FORMAT);
		FsimRenderer.watermarkState.vertexData = FsimRenderer.watermarkVertices;
		FsimRenderer.watermarkState.texture = FsimRenderer.watermarkTexture;
		FsimRenderer.watermarkState.lightingEnabled = false;
		FsimRenderer.watermarkState.depthTest = false;
		FsimRenderer.watermarkState.blendEnabled = true;
		FsimRenderer.watermarkState.blendSrc = GLES11.GL_SRC_ALPHA;
		FsimRenderer.watermarkState.blendDst = GLES11.GL_ONE_MINUS_SRC_ALPHA;
		// Watermark drawn at alpha 32 of 255, about 12.5 percent.
		FsimRenderer.watermarkState.color.set(255, 255, 255, 32);
		FsimRenderer.watermarkState.name = "renderWatermarkInsertState";
		
		Def.checkGlErrors("createRecordingFramebufferTest end");
		
	}

	/**
	 * Called for each offscreen frame. It composites the insert and the watermark, reads the
	 * pixels back, encodes the frame and one frame of audio, and draws the record texture to the
	 * screen as a preview. Until startRecording creates frameBitmap and pcmBytes, only the score
	 * shadow is drawn.
	 */
	public final void captureFrame() {
		if (SimSettings.getInstance().flightData.landingAnalysis.score != null && FsimRenderer.settings.showScore
				&& FsimRenderer.isAnimating() && FsimRenderer.cameraMode == 3) {
			ScoreTexture.drawShadow();
		}
		if (frameBitmap != null && pcmBytes != null) {
			// An identity orthographic projection makes the vertex data map directly to clip
			// space.
			GLES10.glMatrixMode(GLES10.GL_PROJECTION);
			GLES10.glLoadIdentity();
			GLES10.glOrthof(-1.0f, 1.0f, -1.0f, 1.0f, 0.0f, 1.0f);
			GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
			GLES10.glLoadIdentity();
			// the replay insert fades in and out over the first frames of the recording
			float insertTime = frameIndex / 30.0f - 3.0f;
			int insertAlpha = 0;
			// insertTime is frameIndex/30 - 3. Frame 98 gives 0.267 and alpha 4, and frame 128
			// reaches 255. The fade-out runs from frame 315 (7.5) to frame 345 (8.5), where the
			// alpha is 0.
			if (insertTime > 0.25f) {
				insertAlpha = (int) Math.min(255.0f, VecMath.saturate(insertTime - 0.25f) * 255.0f);
			}
			if (insertTime > 7.5f) {
				insertAlpha = (int) (VecMath.saturate(8.5f - insertTime) * 255.0f);
			}
			if (insertTime > 8.5f) {
				insertAlpha = 0;
			}
			// Only recordings made from the start show the insert.
			if (!Settings2.getInstance().recordFromStart) {
				insertAlpha = 0;
			}
			if (insertAlpha > 0) {
				// The insert framebuffer is cleared to transparent and the stripes are added on
				// top with additive blending, shifted 0.16 to the right.
				GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, FsimRenderer.insertFramebufferIds[0]);
				GLES11Ext.glFramebufferTexture2DOES(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_COLOR_ATTACHMENT0_OES,
						GLES11.GL_TEXTURE_2D, FsimRenderer.insertTexture, 0);
				FsimRenderer.applyState(FsimRenderer.textureFramebufferState);
				GLES11.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
				GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
				FsimRenderer.stripeState.blendEnabled = true;
				FsimRenderer.stripeState.blendSrc = GLES10.GL_ONE;
				FsimRenderer.stripeState.blendDst = GLES10.GL_ONE;
				GLES11.glPushMatrix();
				GLES11.glTranslatef(0.16f, 0.0f, 0.0f);
				FsimRenderer.applyState(FsimRenderer.stripeState);
				for (int i = 0; i < 128; i++) {
					stripes[i].offset += stripes[i].speed;
					if (stripes[i].offset + stripes[i].width < -1.0) {
						stripes[i].offset += 2.0f;
					} else if (stripes[i].offset > 1.0f) {
						stripes[i].offset -= 2.0f;
					}
					// Stripe quad: the lower edge is at y -0.9289 and the upper edge at -0.7156.
					// The upper vertices get colour (t, t/12, t/24) from thickness t and the lower
					// ones a quarter of that; for thickness 40 the upper colour is (40, 3.33,
					// 1.67).
					QuadGeometry.stripeQuads[0] = stripes[i].offset;
					QuadGeometry.stripeQuads[1] = -0.9288889f;
					QuadGeometry.stripeQuads[6] = stripes[i].offset + stripes[i].width;
					QuadGeometry.stripeQuads[7] = -0.9288889f;
					QuadGeometry.stripeQuads[12] = stripes[i].offset + stripes[i].width;
					QuadGeometry.stripeQuads[13] = -0.71555555f;
					QuadGeometry.stripeQuads[18] = stripes[i].offset;
					QuadGeometry.stripeQuads[19] = -0.71555555f;
					QuadGeometry.stripeQuads[14] = (float) stripes[i].thickness;
					QuadGeometry.stripeQuads[20] = (float) stripes[i].thickness;
					QuadGeometry.stripeQuads[15] = stripes[i].thickness / 12.0f;
					QuadGeometry.stripeQuads[21] = stripes[i].thickness / 12.0f;
					QuadGeometry.stripeQuads[16] = stripes[i].thickness / 24.0f;
					QuadGeometry.stripeQuads[22] = stripes[i].thickness / 24.0f;
					QuadGeometry.stripeQuads[2] = stripes[i].thickness / 4.0f;
					QuadGeometry.stripeQuads[8] = stripes[i].thickness / 4.0f;
					QuadGeometry.stripeQuads[3] = stripes[i].thickness / 12.0f / 4.0f;
					QuadGeometry.stripeQuads[9] = stripes[i].thickness / 12.0f / 4.0f;
					QuadGeometry.stripeQuads[4] = stripes[i].thickness / 24.0f / 4.0f;
					QuadGeometry.stripeQuads[10] = stripes[i].thickness / 24.0f / 4.0f;
					FsimRenderer.stripeVertices = VertexArrays.packInto(QuadGeometry.stripeQuads, VertexArrays.VEC2_COLOR_FORMAT, FsimRenderer.stripeVertices);
					GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 0, 4);
					// draw the wrapped copy of the stripe
					QuadGeometry.stripeQuads[0] -= 2.0f;
					QuadGeometry.stripeQuads[6] -= 2.0f;
					QuadGeometry.stripeQuads[12] -= 2.0f;
					QuadGeometry.stripeQuads[18] -= 2.0f;
					FsimRenderer.stripeVertices = VertexArrays.packInto(QuadGeometry.stripeQuads, VertexArrays.VEC2_COLOR_FORMAT, FsimRenderer.stripeVertices);
					GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 0, 4);
				}
				// Alpha-blended strip over vertices 12-19, followed by an opaque white strip over
				// vertices 24-31 with colour writes masked, so that pass replaces only the insert
				// texture's alpha.
				FsimRenderer.stripeState.blendSrc = GLES10.GL_SRC_ALPHA;
				FsimRenderer.stripeState.blendDst = GLES10.GL_ONE_MINUS_SRC_ALPHA;
				FsimRenderer.applyState(FsimRenderer.stripeState);
				GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 12, 8);
				FsimRenderer.stripeState.blendSrc = GLES10.GL_ONE;
				FsimRenderer.stripeState.blendDst = GLES10.GL_ZERO;
				FsimRenderer.stripeState.color.set(255, 255, 255, 255);
				FsimRenderer.applyState(FsimRenderer.stripeState);
				GLES11.glColorMask(false, false, false, true);
				GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 24, 8);
				GLES11.glColorMask(true, true, true, true);
				GLES11.glPopMatrix();
				// Back in the record framebuffer, the insert texture is blended over the
				// bottom-quarter quad at alpha insertAlpha.
				GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, FsimRenderer.framebufferIds[0]);
				GLES11Ext.glFramebufferTexture2DOES(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_COLOR_ATTACHMENT0_OES,
						GLES11.GL_TEXTURE_2D, FsimRenderer.recordTexture, 0);
				FsimRenderer.textureFramebufferState.texture = FsimRenderer.insertTexture;
				FsimRenderer.textureFramebufferState.blendEnabled = true;
				FsimRenderer.textureFramebufferState.blendSrc = GLES10.GL_SRC_ALPHA;
				FsimRenderer.textureFramebufferState.blendDst = GLES10.GL_ONE_MINUS_SRC_ALPHA;
				FsimRenderer.textureFramebufferState.color.set(255, 255, 255, insertAlpha);
				FsimRenderer.applyState(FsimRenderer.textureFramebufferState);
				GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 8, 4);
				FsimRenderer.textureFramebufferState.color.set(255, 255, 255, 255);
				// Second pass: the insert is cleared and rebuilt from the background, the opaque
				// icon and the two text lines, then composited again.
				if (insertAlpha > 0) {
					GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, FsimRenderer.insertFramebufferIds[0]);
					GLES11Ext.glFramebufferTexture2DOES(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_COLOR_ATTACHMENT0_OES,
							GLES11.GL_TEXTURE_2D, FsimRenderer.insertTexture, 0);
					GLES11.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
					GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
					FsimRenderer.textInsertState.color.set(255, 255, 255, 255);
					FsimRenderer.textInsertState.blendEnabled = true;
					FsimRenderer.textInsertState.blendSrc = GLES10.GL_ONE;
					FsimRenderer.textInsertState.blendDst = GLES10.GL_ONE_MINUS_SRC_ALPHA;
					FsimRenderer.textInsertState.vertexData = FsimRenderer.insertQuadVertices;
					FsimRenderer.textInsertState.texture = FsimRenderer.insertBackgroundTexture;
					FsimRenderer.applyState(FsimRenderer.textInsertState);
					GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 0, 4);
					FsimRenderer.textInsertState.texture = FsimRenderer.iconTexture;
					FsimRenderer.textInsertState.blendEnabled = false;
					FsimRenderer.applyState(FsimRenderer.textInsertState);
					GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 4, 4);
					// Both lines ease in; the second lags by 0.1 in the curve argument, which is
					// 1/3 of insertTime, or 10 frames.
					float slide1 = Def.easeCurve(0.3f * insertTime - 1.3f, 30.0);
					float slide2 = Def.easeCurve(0.3f * insertTime - 1.4f, 30.0);
					float blur1 = Def.absFloat((double) slide1);
					float blur2 = Def.absFloat((double) slide2);
					// the faster the text moves, the more copies are drawn for motion blur
					int steps1;
					// A power of two from 2 to 256 picked by thresholds from 1/512 to 1/8; for
					// example, blur 0.01 gives 16 copies.
					if (blur1 < 0.001953125f) {
						steps1 = 2;
					} else if (blur1 < 0.00390625f) {
						steps1 = 4;
					} else if (blur1 < 0.0078125f) {
						steps1 = 8;
					} else if (blur1 < 0.015625f) {
						steps1 = 16;
					} else if (blur1 < 0.03125f) {
						steps1 = 32;
					} else if (blur1 < 0.0625f) {
						steps1 = 64;
					} else if (blur1 < 0.125f) {
						steps1 = 128;
					} else {
						steps1 = 256;
					}
					int steps2;
					if (blur2 < 0.001953125f) {
						steps2 = 2;
					} else if (blur2 < 0.00390625f) {
						steps2 = 4;
					} else if (blur2 < 0.0078125f) {
						steps2 = 8;
					} else if (blur2 < 0.015625f) {
						steps2 = 16;
					} else if (blur2 < 0.03125f) {
						steps2 = 32;
					} else if (blur2 < 0.0625f) {
						steps2 = 64;
					} else if (blur2 < 0.125f) {
						steps2 = 128;
					} else {
						steps2 = 256;
					}
					// Each copy adds 256/steps per channel, so the copies together sum to 256 (16
					// copies of 16, for example). Alpha 0 under ONE/ONE blending leaves the
					// insert's alpha unchanged.
					FsimRenderer.textInsertState.color.set(256 / steps1, 256 / steps1, 256 / steps1, 0);
					FsimRenderer.textInsertState.vertexData = FsimRenderer.textQuadVertices;
					FsimRenderer.textInsertState.texture = FsimRenderer.textTexture;
					FsimRenderer.textInsertState.blendEnabled = true;
					FsimRenderer.textInsertState.blendSrc = GLES10.GL_ONE;
					FsimRenderer.textInsertState.blendDst = GLES10.GL_ONE;
					FsimRenderer.applyState(FsimRenderer.textInsertState);
					GLES11.glPushMatrix();
					// The copies start at the slide position and step right by blur/steps each, so
					// together they spread over blur.
					GLES11.glTranslatef(0.019f + slide1 + 0.16f, -0.005f, 0.0f);
					for (int i = 0; i < steps1; i++) {
						GLES11.glTranslatef(blur1 / steps1, 0.0f, 0.0f);
						GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 0, 4);
					}
					GLES11.glPopMatrix();
					FsimRenderer.textInsertState.color.set(256 / steps2, 256 / steps2, 256 / steps2, 0);
					FsimRenderer.applyState(FsimRenderer.textInsertState);
					GLES11.glPushMatrix();
					GLES11.glTranslatef(0.02f + slide2 + 0.16f, 0.005f, 0.0f);
					for (int i = 0; i < steps2; i++) {
						GLES11.glTranslatef(blur2 / steps2, 0.0f, 0.0f);
						GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 4, 4);
					}
					GLES11.glPopMatrix();
					FsimRenderer.textInsertState.color.set(255, 255, 255, 255);
					GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, FsimRenderer.framebufferIds[0]);
					GLES11Ext.glFramebufferTexture2DOES(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_COLOR_ATTACHMENT0_OES,
							GLES11.GL_TEXTURE_2D, FsimRenderer.recordTexture, 0);
					FsimRenderer.textureFramebufferState.texture = FsimRenderer.insertTexture;
					FsimRenderer.textureFramebufferState.blendEnabled = true;
					// Premultiplied composite: colour and alpha are both insertAlpha, blended with
					// ONE/ONE_MINUS_SRC_ALPHA.
					FsimRenderer.textureFramebufferState.color.set(insertAlpha, insertAlpha, insertAlpha, insertAlpha);
					FsimRenderer.textureFramebufferState.blendSrc = GLES10.GL_ONE;
					FsimRenderer.textureFramebufferState.blendDst = GLES10.GL_ONE_MINUS_SRC_ALPHA;
					FsimRenderer.applyState(FsimRenderer.textureFramebufferState);
					GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 8, 4);
					FsimRenderer.textureFramebufferState.color.set(255, 255, 255, 255);
				}
			}
			// The watermark is drawn on every captured frame, with or without the insert.
			FsimRenderer.applyState(FsimRenderer.watermarkState);
			GLES11.glPushMatrix();
			GLES11.glTranslatef(-0.008333334f, 0.014814815f, 0.0f);
			GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 0, 4);
			GLES11.glPopMatrix();
			final ProgressBar bar = (ProgressBar) ((GLESActivity) FsimRenderer.surfaceView.getContext()).findViewById(R.id.pbRecording);
			bar.post(new Runnable() {
				@Override
				public final void run() {
					bar.setProgress((int) (FsimRenderer.simulation.flightData.replay.replayPercentage * 100.0f));
				}
			});
			// Reads the preset-sized area from whichever framebuffer is bound at this point.
			pixelBuffer.rewind();
			GLES11.glReadPixels(0, 0, FsimRenderer.settings.getVideoPresetConfig().width, FsimRenderer.settings.getVideoPresetConfig().height,
					GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, pixelBuffer);
			pixelBuffer.rewind();
			// force every pixel to be opaque
			for (int i = 3; i < pixelBuffer.capacity(); i += 4) {
				pixelBuffer.put(i, (byte) -1);
			}
			frameBitmap.copyPixelsFromBuffer(pixelBuffer);
			Matrix matrix = new Matrix();
			// GL rows start at the bottom, so the frame is flipped vertically. createBitmap
			// returns a new bitmap, which replaces frameBitmap for the next frame.
			matrix.postScale(1.0f, -1.0f);
			frameBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, FsimRenderer.settings.getVideoPresetConfig().width,
					FsimRenderer.settings.getVideoPresetConfig().height, matrix, false);
			// Mixes exactly one frame's worth of audio into pcmBytes so that audio stays in step
			// with video.
			pcmBytes = FsimRenderer.audioPlayer.getTrackPlayer().mixToBytes(pcmSamples, pcmBytes);
			try {
				if (FsimRenderer.settings.codec == Def.Codec.H264_AAC) {
					// Skipped when audioBuffer was never created, which means the H.264 setup did
					// not get that far.
					if (audioBuffer != null) {
						encodeVideoFrame(frameBitmap);
						encodeAudioChunk(pcmBytes);
					}
				} else {
					aviWriter.writeFrame(frameIndex, frameBitmap, pcmBytes);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The default framebuffer gets the screen viewport. The projection's y runs from h/w
			// down to -h/w, so the reversed-v quad 4-7 shows the frame letterboxed and upright.
			FsimRenderer.textureFramebufferState.texture = FsimRenderer.recordTexture;
			GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, 0);
			GLES10.glViewport(0, 0, Settings2.getInstance().viewport.width(), Settings2.getInstance().viewport.height());
			GLES11.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
			FsimRenderer.applyState(FsimRenderer.textureFramebufferState);
			GLES10.glMatrixMode(GLES10.GL_PROJECTION);
			float screenWidth = Settings2.getInstance().viewport.width();
			float screenHeight = Settings2.getInstance().viewport.height();
			GLES10.glLoadIdentity();
			GLES10.glOrthof(-1.0f, 1.0f, screenHeight / screenWidth, -screenHeight / screenWidth, 0.0f, 1.0f);
			GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
			GLES10.glLoadIdentity();
			GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 4, 4);
			frameIndex++;
		}
	}
			
	/**
	 * Smallest power of two that is at least in. For example, 720 gives 1024, 1024 stays 1024, and
	 * 0 or negative values give 1. Inputs above 1<<30 reach the AssertionError.
	 */
	private static int nextPowerOfTwo(int in) {
		for (int shift = 0; shift < 32; shift++) {
			if (in <= (1 << shift)) return (1 << shift);
		}
		throw new AssertionError();
	}


	/**
	 * Fills in and returns the single static EncoderInfo, so a second call overwrites the result
	 * of the first. The first encoder that lists mimeType is chosen. If none is found, it is
	 * returned at once with codecInfo null.
	 */
	public static EncoderInfo findEncoder(String mimeType, int width, int height) {
		encoderInfo.width = width;
		encoderInfo.height = height;
		encoderInfo.mimeType = mimeType;
		encoderInfo.codecInfo = null;
		int numCodecs = MediaCodecList.getCodecCount();
		Log.v("Recording", "Number of codecs: " + numCodecs);
		// Logs every codec name before the search.
		for (int i = 0; i < numCodecs; i++) {
			Log.v("Recording", "codec[" + i + "] = " + MediaCodecList.getCodecInfoAt(i).getName());
		}
		// The loop condition stops at the first encoder that lists the mime type.
		for (int i = 0; i < numCodecs && encoderInfo.codecInfo == null; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {
				continue;
			}
			boolean matching = false;
			String[] codecTypes = codecInfo.getSupportedTypes();
			for (int j = 0; j < codecTypes.length && !matching; j++) {
				if (codecTypes[j].equals(mimeType)) {
					matching = true;
				}
			}
			if (matching == false) {
				continue;
			}
			encoderInfo.codecInfo = codecInfo;
		}
		if (encoderInfo.codecInfo == null) return encoderInfo;
		Log.d("Recording", "Found " + encoderInfo.codecInfo.getName() + " supporting " + mimeType);
		// Stays 0 if none of the listed formats is accepted by the switch below.
		encoderInfo.colorFormat = 0;
		Log.v("Recording", "ci info " + encoderInfo.codecInfo);
		Log.v("Recording", "getCapabilitiesForType " + encoderInfo.codecInfo.getCapabilitiesForType(mimeType));
		encoderInfo.capabilities = encoderInfo.codecInfo.getCapabilitiesForType(mimeType);
		Log.v("Recording", "colorFormats length = " + encoderInfo.capabilities.colorFormats.length);
		for (int i = 0; i < encoderInfo.capabilities.colorFormats.length; i++) {
			int cf = encoderInfo.capabilities.colorFormats[i];
			String name = "undefined";
			Log.v("Recording", "field length: " + MediaCodecInfo.CodecCapabilities.class.getDeclaredFields().length);
			// look up the constant name of the color format for the log
			for (Field field : MediaCodecInfo.CodecCapabilities.class.getDeclaredFields()) {
				try {
					field.setAccessible(true);
					// field.get(null) throws NullPointerException for instance fields; that
					// exception is caught and the field is skipped.
					if (field.get(null).getClass() == Integer.class
							&& ((Integer) field.get(Integer.class)).intValue() == encoderInfo.capabilities.colorFormats[i]) {
						name = field.getName();
						break;
					}
				} catch (NullPointerException e) {
					// instance fields and null values are skipped
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			Log.v("Recording", "colorFormats[" + i + "][" + cf + "] " + name);
			// Accepts the five formats named in the logs. The loop does not stop on a match, so
			// the last accepted format in the list wins.
			switch(cf) {
			case 21:
				Log.v("Recording", "using COLOR_FormatYUV420SemiPlanar");
				encoderInfo.colorFormat = cf;
				break;
			case 20:
				Log.v("Recording", "using COLOR_FormatYUV420PackedPlanar");
				encoderInfo.colorFormat = cf;
				break;
			case 19:
				Log.v("Recording", "using COLOR_FormatYUV420Planar");
				encoderInfo.colorFormat = cf;
				break;
			case 39:
				Log.v("Recording", "using COLOR_FormatYUV420PackedSemiPlanar");
				encoderInfo.colorFormat = cf;
				break;
			case 2130706688:
				Log.v("Recording", "using COLOR_TI_FormatYUV420PackedSemiPlanar");
				encoderInfo.colorFormat = cf;
				break;
			default:
				Log.d("Recording", "Skipping unsupported color format " + cf);
				break;
			}
		}
		Log.d("Recording", "Using color format " + encoderInfo.colorFormat);
		
		if (encoderInfo.codecInfo.getName().equals("OMX.TI.DUCATI1.VIDEO.H264E")) {
			// round the width down to a multiple of 16 for this encoder
			encoderInfo.width &= ~0xF;
		}
		// Aligned size starts equal to the possibly masked width and the requested height.
		encoderInfo.alignedWidth = encoderInfo.width;
		encoderInfo.alignedHeight = encoderInfo.height;
		
		// align dimensions to 16 x 16 for Nvidia encoders
		if (encoderInfo.codecInfo.getName().startsWith("OMX.Nvidia.")) {
			// Rounds up to a multiple of 16; for example, 1080 becomes 1088 and 720 stays 720.
			encoderInfo.alignedWidth = (encoderInfo.alignedWidth + 15) / 16 * 16;
			encoderInfo.alignedHeight = (encoderInfo.alignedHeight + 15) / 16 * 16;
		}

		return encoderInfo;
	}
	
	/**
	 * Fills a 7-byte ADTS header, with no CRC, for each raw AAC chunk. The same header array is
	 * returned on every call, so it must be copied before the next buildHeader.
	 */
	private static final class AdtsWriter {
		public enum AacProfile { AAC_MAIN, AAC_LC, AAC_SSR, AAC_LTP};
		/**
		 * An ADTS sample-rate index is a position in this table.
		 */
		public static final int[] SAMPLE_RATES = {
				96000, 88200, 64000, 48000,
				44100, 32000, 24000, 22050,
				16000, 12000, 11025, 8000
		};
		public boolean mpeg4 = true;
		public boolean noCrc = true;
		public AacProfile profile = AacProfile.AAC_LC;
		/**
		 * Index 4 is 44100 Hz in the table; the constructor replaces it.
		 */
		private byte sampleRateIndex = 4;
		public boolean privateBit = true;
		private byte channelConfig = 0;
		public int frameLength;
		public byte[] header = new byte[7];

		public AdtsWriter(int samplesPerSecond, int numChannels) {
			setSampleRateIndex(samplesPerSecond);
			channelConfig = (byte) numChannels;
		}

		/**
		 * Sets -1 when the rate is not in the table.
		 */
		private void setSampleRateIndex(int pcmSampleRate) {
			for(byte i = 0; i < SAMPLE_RATES.length; i++)
				if(SAMPLE_RATES[i] == pcmSampleRate) {
					sampleRateIndex = i;
					return;
				}
			sampleRateIndex = -1;
		}

		/**
		 * frameLength includes the header, 7 bytes without CRC. Example for 371 bytes of AAC at
		 * 44100 Hz, stereo, LC: frameLength 378, header[2] = 0x50, header[3] = 0x80, header[4] =
		 * 0x2F, header[5] = 0x40.
		 */
		public final byte[] buildHeader(byte[] aacData) {
			int inputSize = aacData.length;
			frameLength = inputSize + (noCrc?7:9);
			for (int i=0; i<header.length; i++) {
				header[i]=0;
			}
			// Sync word 0xFFF in the first 12 bits. With mpeg4 true, the id bit stays clear; with
			// noCrc true, the protection-absent bit is set.
			header[0] = (byte) 0xFF;
			header[1] = (byte) 0xF0;
			if(!mpeg4)
				header[1] |= 0x8;
			if(noCrc)
				header[1] |= 0x1;
			header[2] |= profile.ordinal() << 6;
			header[2] |= sampleRateIndex << 2;
			if(!privateBit)
				header[2] |= 0x2;
			// Only the low two bits of the channel configuration land in header[3], in its top two
			// bits.
			header[3] |= channelConfig << 6;
			// The 13-bit frame length is split over three bytes: 2 bits, then 8 bits, then 3 bits.
			header[3] |= (frameLength >> 11) & 0x3;
			header[4] |= (frameLength >> 3) & 0xff;
			header[5] |= (frameLength & 0x7) << 5;
			return header;
		}
	}
	
	/**
	 * Converts the bitmap to the encoder's YUV layout and queues it, drains all output produced so
	 * far into audioBuffer, and appends that to the video temp file. Codec-config buffers are
	 * written as well, unlike in encodeAudioChunk.
	 */
	private void encodeVideoFrame(Bitmap frameBitmap) {
		ByteBuffer[] videoInputBuffers = videoEncoder.getInputBuffers();
		ByteBuffer[] videoOutputBuffers = videoEncoder.getOutputBuffers();
		byte[] dataYuv = bitmapToYuv(frameBitmap,
				FsimRenderer.settings.getVideoPresetConfig().width,
				FsimRenderer.settings.getVideoPresetConfig().height);
		audioBuffer.size = 0;
		// If no input buffer frees up within 1 ms, this frame is not queued, but output is still
		// drained.
		int inputBufIndex = videoEncoder.dequeueInputBuffer(1000);
		if (inputBufIndex >= 0) {
			Log.v("Recording", "input buffer length " + videoInputBuffers[inputBufIndex].capacity() + " data length " + dataYuv.length);
			videoInputBuffers[inputBufIndex].clear();
			videoInputBuffers[inputBufIndex].put(dataYuv);
			// submit data frame to encoder...
			videoEncoder.queueInputBuffer(inputBufIndex, 0, dataYuv.length, 0, 0);
		}
		// read all data from encoder
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		// One BufferInfo is reused for every output buffer in this call.
		int outputBufIndex, timeoutCount = 0;
		while (true) {
			outputBufIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, 1000);
			if (outputBufIndex >= 0) {
			byte[] bytes2 = new byte[bufferInfo.size];
			videoOutputBuffers[outputBufIndex].position(bufferInfo.offset);
			videoOutputBuffers[outputBufIndex].get(bytes2, 0, bufferInfo.size);
			audioBuffer.append(bytes2);
			videoEncoder.releaseOutputBuffer(outputBufIndex, false);
			} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			videoOutputBuffers = videoEncoder.getOutputBuffers();
			} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			videoFormat = videoEncoder.getOutputFormat();
			} else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER && ++timeoutCount <= 10) {
			// keep polling
			} else {
			// end of frame
			break;
			}
		}
		try {
			byte[] tmp = audioBuffer.toArray();
			videoTmpOut.write(tmp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queues one frame of PCM, drains the encoded AAC, puts an ADTS header in front and appends
	 * the result to the audio temp file.
	 */
	private void encodeAudioChunk(byte[] dataPcm) {
		ByteBuffer[] audioInputBuffers = audioEncoder.getInputBuffers();
		ByteBuffer[] audioOutputBuffers = audioEncoder.getOutputBuffers();
		audioBuffer.size = 0;
		int inputBufIndex = audioEncoder.dequeueInputBuffer(1000);
		int timeoutCount = 0;
		// When the chunk is larger than the input buffer it is split in two. For example, with
		// 5880 bytes and a capacity of 4096, the parts are 4096 and 1784 bytes.
		if (inputBufIndex >= 0 && dataPcm.length > audioInputBuffers[inputBufIndex].capacity()) {
			// split the chunk when it does not fit into one input buffer
			byte[] dataPcm1 = new byte[audioInputBuffers[inputBufIndex].capacity()];
			byte[] dataPcm2 = new byte[dataPcm.length - audioInputBuffers[inputBufIndex].capacity()];
			System.arraycopy(dataPcm, 0, dataPcm1, 0, dataPcm1.length);
			System.arraycopy(dataPcm, audioInputBuffers[inputBufIndex].capacity(), dataPcm2, 0, dataPcm2.length);
			if (inputBufIndex >= 0) {
				audioInputBuffers[inputBufIndex].clear();
				audioInputBuffers[inputBufIndex].put(dataPcm1);
				audioEncoder.queueInputBuffer(inputBufIndex, 0, dataPcm1.length, 0, 0);
			}
			// The second part is queued only if another input buffer frees up within 1 ms.
			inputBufIndex = audioEncoder.dequeueInputBuffer(1000);
			if (inputBufIndex >= 0) {
				audioInputBuffers[inputBufIndex].clear();
				audioInputBuffers[inputBufIndex].put(dataPcm2);
				audioEncoder.queueInputBuffer(inputBufIndex, 0, dataPcm2.length, 0, 0);
			}
		} else if (inputBufIndex >= 0) {
			audioInputBuffers[inputBufIndex].clear();
			audioInputBuffers[inputBufIndex].put(dataPcm);
			audioEncoder.queueInputBuffer(inputBufIndex, 0, dataPcm.length, 0, 0);
		}
		// read all data from encoder...
		while (true) {
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// inputBufIndex is reused here to hold the output buffer index.
			inputBufIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, 1000);
			if (inputBufIndex >= 0) {
			byte[] bytes2 = new byte[bufferInfo.size];
			audioOutputBuffers[inputBufIndex].position(bufferInfo.offset);
			audioOutputBuffers[inputBufIndex].get(bytes2, 0, bufferInfo.size);
			// The codec-config buffer is not audio, so it is not appended; every buffer is released.
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
			audioBuffer.append(bytes2);
			}
			audioEncoder.releaseOutputBuffer(inputBufIndex, false);
			} else if (inputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			audioOutputBuffers = audioEncoder.getOutputBuffers(); 
			} else if (inputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			audioFormat = audioEncoder.getOutputFormat();
			} else if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER && ++timeoutCount <= 10) {
			// keep polling
			} else {
			// end of frame
			break;
			}
		}
		try {
			// Nothing is written when the encoder gave no audio data.
			if (audioBuffer.size != 0) {
				// prepend the ADTS header to the encoded data
				int dataSize = audioBuffer.size;
				byte[] header = adtsWriter.buildHeader(audioBuffer.toArray());
				// Shifts the buffered data right by the header length within the same array and
				// writes the header at the front; 371 data bytes become 378.
				System.arraycopy(audioBuffer.buffer, 0, audioBuffer.buffer, header.length, header.length + dataSize);
				System.arraycopy(header, 0, audioBuffer.buffer, 0, header.length);
				audioBuffer.size += header.length;
				byte[] tmp = audioBuffer.toArray();
				audioTmpOut.write(tmp);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts the bitmap's ARGB pixels to the YUV 4:2:0 layout named by colorFormat. For an
	 * accepted format the result is width*height*3/2 bytes; for any other format it returns null
	 * after logging the format name.
	 */
	private static byte[] bitmapToYuv(Bitmap bitmap, int width, int height) {
		int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		byte[] data = null;

		switch (colorFormat) {
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
			// Planar layout: the Y plane, then a quarter-size U plane, then the V plane. For 1280
			// x 720, U starts at 921600, V at 1152000, and the total is 1382400 bytes.
			data = new byte[width * height * 3 / 2];
			for (int h = 0; h < height; h++) {
				for (int w = 0; w < width; w++) {
					int r = (argb[h * width + w] & 0x00ff0000) >> 16;
					int g = (argb[h * width + w] & 0x0000ff00) >> 8;
					int b = (argb[h * width + w] & 0x000000ff) >> 0;

					// Integer BT.601 conversion: white gives Y 235 and U = V = 128, and black
					// gives Y 16.
					int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
					int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
					int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

					y = y < 0 ? 0 : (y > 255 ? 255 : y);
					data[h * width + w] = (byte) y;

					// Chroma comes from the top-left pixel of each 2 x 2 block, not from an
					// average of the block.
					if ((w & 1) == 0 && (h & 1) == 0) {
						if (v < 0 || v > 255) {
							Log.v("Recording", "V out of range: " + v);
						}
						if (u < 0 || u > 255) {
							Log.v("Recording", "U out of range: " + u);
						}

						v = v < 0 ? 0 : (v > 255 ? 255 : v);
						u = u < 0 ? 0 : (u > 255 ? 255 : u);

						data[width * height + (h / 2) * (width / 2) + (w / 2)] = (byte) u;
						data[width * height + (width / 2) * (height / 2) + (h / 2) * (width / 2) + (w / 2)] = (byte) v;
					}
				}
			}
			break;

		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
			data = new byte[width * height * 3 / 2];
			convertToYuvSemiPlanar(data, argb, width, height);
			break;
			
		default:
			Field[] fields = MediaCodecInfo.CodecCapabilities.class.getDeclaredFields();
			String name = "undefined";
			for (Field field : fields) {
				try {
					if (((Integer)field.get(Integer.class)).intValue() == colorFormat) {
						name = field.getName();
						break;
					}
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			Log.d("Recording", "Skipping unsupported color format (2) [" + colorFormat + "] " + name);
			data = null;
			break;
		}

		return data;
	}
	
    /**
     * Writes the Y plane, then U and V interleaved as pairs, with one pair per 2 x 2 block; the
     * output needs width*height*3/2 bytes.
     */
    private static void convertToYuvSemiPlanar(byte[] yuv420sp, int[] argb, int width, int height) {
        final int frameSize = width * height;

        int yIndex = 0;
        int uvIndex  = frameSize;

        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;

                // RGB to YUV conversion
                Y = ( (  66 * R + 129 * G +  25 * B + 128) >> 8) + 16;
                U = ( ( -38 * R -  74 * G + 112 * B + 128) >> 8) + 128;
                V = ( ( 112 * R -  94 * G -  18 * B + 128) >> 8) + 128;

                // A plane of Y followed by interleaved U and V samples, taken on every
                // other scanline and every other pixel.
                Y = (Y < 0) ? 0 : ((Y > 255) ? 255 : Y);
                yuv420sp[yIndex++] = (byte) Y;
                // index & 1 matches the column parity when the width is even.
                if ((j & 0x1) == 0  &&  (index & 0x1) == 0)
                {
                    V = (V<0) ? 0 : ((V > 255) ? 255 : V);
                    U = (U<0) ? 0 : ((U > 255) ? 255 : U);
                    yuv420sp[uvIndex++] = (byte) U;
                    yuv420sp[uvIndex++] = (byte) V;
                }

                index ++;
            }
        }
    }

	/**
	 * Estimates the output size in MB and sets totalFrames, using integer arithmetic. Example: 100
	 * replay steps past the first two, 6 ticks per step at 30 fps gives 100*6*30/60 = 300 frames,
	 * or 10 s. At 2000 and 128 kbit/s that is 2500000 + 160000 bytes, about 2.54 MB.
	 */
	public final float estimateFileSizeMb() {
		totalFrames = (FsimRenderer.aircraft.replay.replayIndex - 2)
				* FlightDynamics.ticksPerReplayStep
				* FsimRenderer.settings.getVideoPresetConfig().frameRate / 60;
		float videoDurationSeconds = (float) totalFrames / FsimRenderer.settings.getVideoPresetConfig().frameRate;
		float approximateSizeBytes = -1.0f;
		if (FsimRenderer.settings.codec == Def.Codec.H264_AAC) {
			// video size + audio size
			float videoSizeBytes = FsimRenderer.settings.getVideoPresetConfig().videoBitrate * videoDurationSeconds * 1000.0f / 8.0f;
			approximateSizeBytes =
				videoDurationSeconds * FsimRenderer.settings.getVideoPresetConfig().audioBitrate * 1000.0f / 8.0f + videoSizeBytes;
		} else if (FsimRenderer.settings.codec == Def.Codec.MJPEG_PCM) {
			// video size + 16 bit PCM audio size
			float videoSizeBytes = totalFrames * FsimRenderer.settings.getVideoPresetConfig().frameSizeKb * 1024.0f;
			approximateSizeBytes =
				videoDurationSeconds * FsimRenderer.settings.getVideoPresetConfig().sampleRate
				* FsimRenderer.settings.getVideoPresetConfig().channels * 2.0f + videoSizeBytes;
		}
		return approximateSizeBytes / 1024.0f / 1024.0f;
	}

	/**
	 * Remaining time is elapsed*total/done - elapsed, in seconds. Example: 10000 ms elapsed for
	 * 100 of 1000 frames gives 100000 - 10000 = 90000 ms, or 90 s. The result is the mean of the
	 * last 25 calls, which the status timer makes once per second.
	 */
	public final long estimateSecondsLeft() {
		long etaValue = 0;
		long etaCurrent = 0;
		if (frameIndex > 0) {
			etaCurrent = ((System.currentTimeMillis() - startTimeMillis) * totalFrames / frameIndex - System.currentTimeMillis() + startTimeMillis) / 1000;
		}
		// On the first frame the whole history is filled with the current value, so the mean is
		// not pulled toward zero.
		if (frameIndex == 1) {
			for (int i=0; i<etaHistory.length; i++) {
				etaHistory[i] = etaCurrent;
			}
		}
		// shift buffer
		System.arraycopy(etaHistory, 1, etaHistory, 0, etaHistory.length-1);
		etaHistory[etaHistory.length-1] = etaCurrent;
		// average over the history
		for (int i=0; i<etaHistory.length; i++) {
			etaValue += etaHistory[i];
		}
		return etaValue / etaHistory.length;
	}
}
