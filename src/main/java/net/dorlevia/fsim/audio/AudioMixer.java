/*
 * Software mixer that sums the samples of a set of AudioSource objects into interleaved stereo
 * 16-bit PCM at 22050 Hz and streams it to an AudioTrack from its own thread. start() stores the
 * sources and launches MixThread, which opens the track and then loops: wait while paused, fill an
 * int accumulator in mixSources, clamp it to shorts in mixToShorts, and hand it to track.write.
 * stop(), pause() and resume() steer that loop from other threads through the volatile running
 * flag and the paused flag guarded by pauseLock. mixSources advances each source's position and
 * filter state in place.
 */
package net.dorlevia.fsim.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Arrays;

import com.a.a.orbiter.FsimRenderer;
import net.dorlevia.fsim.R;
import net.dorlevia.fsim.Settings2;

public final class AudioMixer
{	
	public boolean disabled=false;
	private AudioTrack track;
	private Thread mixThread;
	/**
	 * Created by the MixThread constructor, so it exists only after start() has run with disabled
	 * false; pause() and resume() change paused only while holding it.
	 */
	private Object pauseLock;
	private boolean paused;
	
	private volatile boolean running;
	private int sampleRate;
	private int bufferSize;
	private AudioSource[] sources;
	private MixerStopListener stopListener=null;
	
	private final class MixThread implements Runnable
	{
		private int[] mixBuffer;
		private short[] outBuffer;
		
		public MixThread()
		{
			pauseLock = new Object();
			paused = false;
		}
		
		@Override
		public final void run()
		{
			bufferSize = AudioTrack.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			Log.v("AudioTrackPlayer","Model: "+Build.MODEL.toUpperCase()+", bufferSize: "+bufferSize);
			if(net.dorlevia.fsim.DeviceMode.isAlternate()){

				// smaller buffer for devices whose model starts with KFAP or KFTH
				if(Build.MODEL.toUpperCase().matches("^KF(AP|TH).+")){
					bufferSize=256;
				}

			}
			

			Log.v("AudioTrackPlayer","graph sample rate: "+sampleRate);
			// Open the AudioTrack, retrying with a doubled buffer on failure
			try
			{
				track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
						AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
						bufferSize, AudioTrack.MODE_STREAM);
			} catch (IllegalStateException e) {

				track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
						AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
						bufferSize*2, AudioTrack.MODE_STREAM);
			}
			track.play();
			
			int sampleBufferSize = Settings2.getInstance().getVideoPresetConfig().sampleRate * Settings2.getInstance().getVideoPresetConfig().bufferLength / 60;

			Log.v("AudioTrackPlayer","sampleBufferSize: "+sampleBufferSize+", bufferSize: "+bufferSize);
			
			outBuffer = new short[bufferSize];
			mixBuffer = new int[bufferSize];

			long slowLoopCount=0;
			long slowLoopTimeTotal=0;
			Log.v("AudioTrackPlayer", "sources length: " + sources.length);
			while (running) {

				// Wait until player is unpaused
				synchronized (pauseLock) {
					// Checking running here lets stop() end a paused thread: it clears running and
					// notifies, the wait returns, and the loop exits below.
					while (paused && running) {
						try {
							pauseLock.wait(); // will cause this Thread to block
												// until
							// another thread calls pauseLock.notifyAll()
						} catch (InterruptedException ieex) {
						}
					}
				}
				if (!running)
					break;
				long mixtime1=System.currentTimeMillis();
				outBuffer=mixToShorts(mixBuffer, outBuffer);
				long mixtime2=System.currentTimeMillis();
				
				long start=System.currentTimeMillis();
				// In stream mode write blocks until the track has room, which paces the loop to
				// the playback rate.
				track.write(outBuffer, 0, outBuffer.length);
				long end=System.currentTimeMillis();
				
				// Half of the buffer's playback time in milliseconds; with bufferSize 4096 at
				// 22050 Hz it is (long)(4096 / 22050 / 2 * 1000) = 92.
				long maxTime=(long)((float)bufferSize/sampleRate/2*1000);
				// Only passes whose mixing took over 10 ms are counted, and their running average
				// also includes the write time.
				if(mixtime2-mixtime1>10){
					
					slowLoopCount++;
					slowLoopTimeTotal+=mixtime2-mixtime1;
					slowLoopTimeTotal+=end-start;
					
					long avgLoopTime=slowLoopTimeTotal/slowLoopCount;
					// The hint fires after more than 20 slow passes whose average exceeds maxTime
					// by more than 15 ms, e.g. above 107 ms in the 4096 case.
					if(Settings2.getInstance().showAudioHint && slowLoopCount>20 && avgLoopTime>maxTime+15){
						
						// Cleared before posting, so the dialog is queued at most once while the
						// flag stays false.
						Settings2.getInstance().showAudioHint=false;
						final AudioMixer parent=AudioMixer.this;
						final Runnable r=new Runnable() {
							
							@Override
							public void run() {
								FsimRenderer.stopAnimation();
								
								final Settings2 settings = Settings2.getInstance();
								AlertDialog dialog = new AlertDialog.Builder(FsimRenderer.surfaceView.getContext())
								.setTitle(R.string.weakaudiotitle)
								.setMessage(R.string.weakaudiomsg)
								.setPositiveButton(R.string.weakaudiookbtn,
										new DialogInterface.OnClickListener()
										{
									@Override
									public void onClick(
											DialogInterface dialog,
											int which)
									{
										settings.audio3D = false;
										settings.saveSettings();
										parent.stop();
										FsimRenderer.activity.finish();
									}
										})
										.setNegativeButton(R.string.weakaudiocancelbtn, new DialogInterface.OnClickListener()
										{
									@Override
									public void onClick(
											DialogInterface dialog,
											int which)
									{
										settings.saveSettings();
										FsimRenderer.surfaceView.getRenderer().resumeAnimation();
									}
										}).create();
								dialog.show();
							}
							
						};
						
						// View.post runs the runnable on the UI thread, where the dialog has to be
						// built, instead of on the mix thread.
						FsimRenderer.surfaceView.post(r);
						
						
					}
					
					
					
				}

			}
			track.stop();
			if (stopListener != null)
				stopListener.onMixerStopped();
		}
	}

	public interface MixerStopListener
	{
		void onMixerStopped();
	}

	public final void start(AudioSource[] sources)
	{
		sampleRate = 22050;
		this.sources = sources;

		if (disabled)
			return;

		running = true;
		mixThread = new Thread(new MixThread());
		mixThread.start();
	}

	public final void stop()
	{
		running = false;
		if (pauseLock != null) {
			synchronized (pauseLock) {
				pauseLock.notifyAll();
			}
		}
	}

	public final void setStopListener(MixerStopListener listener)
	{
		stopListener = listener;
		// Setting a listener also ends the mix loop; the listener is called once the thread has
		// stopped the track.
		stop();
	}

	public final void pause()
	{
		if (disabled)
			return;

		synchronized (pauseLock) {
			Log.v("AudioTrackPlayer", "pause");
			paused = true;
			track.stop();
		}
	}

	public final void resume()
	{
		if (disabled)
			return;

		synchronized (pauseLock) {
			Log.v("AudioTrackPlayer", "resume");
			paused = false;
			pauseLock.notifyAll(); // Unblocks thread
			track.play();
		}
	}

	public final short[] mixToShorts(int[] buffer, short[] shorts)
	{
		// The accumulator comes back scaled by 256 from the 8-bit interpolation weight, so each
		// value is shifted right by 8 and clamped to the short range; e.g. 9,000,000 >> 8 = 35156,
		// stored as 32767.
		mixSources(buffer);

		for (int i = 0; i < buffer.length; i++) {
			int level = buffer[i] >> 8;
			if (level > 32767) {
				level = 32767;
			} else if (level < -32768) {
				level = -32768;
			}
			shorts[i] = (short) level;
		}

		return shorts;
	}

	public final byte[] mixToBytes(int[] buffer, byte[] bytes)
	{
		mixSources(buffer);

		for (int i = 0; i < buffer.length; i++) {
			int level = buffer[i] >> 8;
			if (level > 32767) {
				level = 32767;
			} else if (level < -32768) {
				level = -32768;
			}
			bytes[i * 2] = (byte) (level & 0xFF);
			bytes[i * 2 + 1] = (byte) ((level >> 8) & 0xFF);
		}

		return bytes;
	}

	private void mixSources(int[] buffer)
	{
		Arrays.fill(buffer, 0);
		for (int s = 0; s < sources.length; s++) {
			AudioSource src = sources[s];

			if (src.buffer == null)
				continue;

			long sampleLength = src.buffer.samples.length;
			short[] data = src.buffer.samples;
			// Position one past the last sample in 32.32 fixed point; with 1000 samples it is 1000
			// << 32.
			long upperBound = sampleLength << 32;

			// A non-looping source that ran past its end during the previous pass is stopped here,
			// before mixing, so it adds nothing this pass.
			if (src.state == AudioSource.SourceState.PLAYING && !src.loop) {
				if (src.samplePosition >= upperBound) {
					AudioUnitHelper.stopSource(src);
				}
			}

			// stop early on paused / stopped sources
			if (src.state != AudioSource.SourceState.PLAYING) {
				continue;
			}

			for (int i = 0; i < buffer.length / 2; i++) {
				long ci0 = src.samplePosition >> 32;
				long ci1 = ci0 + 1;		// doesn't wrap if sample at end of buffer
				// The top 8 bits of the 32-bit fraction give a 0..255 weight; position
				// 0x1_80000000 yields ci0 1 and ck 128, an even blend of samples 1 and 2.
				long ck = (src.samplePosition & 0x00FF000000L) >> 24;
				short sample0, sample1;

				if (src.loop) {
					// wrap indices when looping
					while (ci1 >= sampleLength) {
						ci1 -= sampleLength;
					}

					// Looping positions are wrapped below upperBound after each step, so ci0 stays
					// in range; ci1 wraps from the last sample to sample 0.
					sample0 = data[(int)ci0];
					sample1 = data[(int)ci1];
				} else {
					// check for underrun otherwise
					sample0 = (ci0 < sampleLength) ? data[(int)ci0] : 0;
					sample1 = (ci1 < sampleLength) ? data[(int)ci1] : 0;
				}

				// linear interpolation
				int sample = sample1 * (int)ck + sample0 * (256 - (int)ck);

				// apply filtering
				src.filterState += ((sample - src.filterState) >> 8) * src.smoothing >> 8;
				// The filter moves filterState by ((delta >> 8) * smoothing) >> 8, so smoothing
				// 65536 follows the input almost exactly and 16384 moves a quarter of the way per
				// frame, a low-pass whose strength applySpatial sets from distance.
				sample = src.filterState;

				// calculate current gain applying pan and volume
				float gain = sample * src.volume * 3.5f;
				// Panning only attenuates the far side: pan -0.5 keeps full left and halves right,
				// pan 0.5 halves left, pan 0 leaves both at full gain.
				int gainL, gainR;
				if (src.pan < 0.0f) {
					gainL = (int)gain;
					gainR = (int)(gain * (src.pan + 1.0f));
				} else {
					gainL = (int)(gain * (1.0f - src.pan));
					gainR = (int)gain;
				}

				// output gained samples
				buffer[i * 2] += gainL;
				buffer[i * 2 + 1] += gainR;

				// advance state
				src.samplePosition += src.positionStep;

				// handle looping
				if (src.loop) {
					// Subtracting upperBound keeps the fractional part, so a looping source
					// continues smoothly across the wrap.
					while (src.samplePosition >= upperBound) {
						src.samplePosition -= upperBound;
					}
				}
			}
		}
	}

}
