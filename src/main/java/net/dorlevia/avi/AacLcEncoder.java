/*
 * Encodes chunks of raw audio with one process-wide AAC MediaCodec encoder, which the first encode
 * call starts with its sample rate, bit rate and channel count. Each call puts its whole chunk
 * into one codec input buffer, then blocks for output and returns the second output buffer's
 * bytes, or null when the codec reports a status instead. The codec and its cached buffer arrays
 * are static and shared until stop.
 */
package net.dorlevia.avi;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes audio byte data to a single frame of AAC_LC form
 */
public final class AacLcEncoder {
	
	private static boolean started = false;
	private static MediaCodec codec;
	private static Direction mode;

	private static ByteBuffer[] inputBuffers;
	private static ByteBuffer[] outputBuffers;
	
	
	public enum Direction {
		ENCODE,
		DECODE
	}
	
	/**
	 * Clearing started makes the next encode create a fresh codec and fetch its buffer arrays
	 * again.
	 */
	public static void stop() {
		if (started) {
			 codec.stop();
			 codec.release();
			 started = false;			
		}
	}
	
	public static byte[] encode(byte[] src, int sampleRate, int bitrate, int channels) throws IOException {
		ByteBuffer outputBuffer;
		int inputBufferIndex, outputBufferIndex;

		if (!started) {
			mode = Direction.ENCODE;
			if (mode == Direction.ENCODE) {
				codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
				MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
				
				format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
				format.setInteger(MediaFormat.KEY_DURATION, 40000);
							
				codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);				
				codec.start();
				started = true;
				Log.v("AACLC", "samplerate: " + sampleRate + " bitrate: " + bitrate + " channels: " + channels);
				
				// These arrays are kept for the codec's lifetime; only the output array is
				// refreshed, on INFO_OUTPUT_BUFFERS_CHANGED.
				inputBuffers = codec.getInputBuffers();
				outputBuffers = codec.getOutputBuffers();
			}
		}
		
		// A timeout of -1 waits without limit for a free input buffer.
		inputBufferIndex = codec.dequeueInputBuffer(-1);
		if (inputBufferIndex >= 0) {
			ByteBuffer bb = inputBuffers[inputBufferIndex];
			
			Log.v("AACLC", "inputBuffer capacity: " + inputBuffers[inputBufferIndex].capacity() + " bb: " + bb.capacity() +" src length: " + src.length);
			
			// clear resets position and limit so src is written from index 0; src must fit the
			// capacity, or put throws BufferOverflowException.
			inputBuffers[inputBufferIndex].clear();
			bb.put(src);
			// Each chunk is queued without the end-of-stream flag.
			codec.queueInputBuffer(inputBufferIndex, 0, src.length, 0, 0);
		} else Log.e("AACLC", "dequeueInputBuffer returned -1");
		
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// Blocks until a buffer or status arrives; each status path below returns null.
		outputBufferIndex = codec.dequeueOutputBuffer(info, -1);
		Log.v("AACLC", "outputBufferIndex0: " + outputBufferIndex);
		if (outputBufferIndex >= 0) {
			// the first output buffer is read and discarded, the second one is returned
			byte[] dst = new byte[info.size];
			outputBuffer = outputBuffers[outputBufferIndex]; 
			outputBuffer.get(dst);
				
			codec.releaseOutputBuffer(outputBufferIndex, false);
			// Blocks for a second output buffer; a negative status value yields null.
			outputBufferIndex = codec.dequeueOutputBuffer(info, -1);
			if (outputBufferIndex < 0) {
				if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					outputBuffers = codec.getOutputBuffers();
				}
				return null;
			}
			outputBuffer = outputBuffers[outputBufferIndex];
			dst = new byte[info.size];
			outputBuffer.get(dst);
			codec.releaseOutputBuffer(outputBufferIndex, false);
			
			return dst;		
		
		} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			Log.v("AACLC", "INFO_OUTPUT_BUFFERS_CHANGED");
			outputBuffers = codec.getOutputBuffers();
		}
		else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
			Log.v("AACLC", "INFO_OUTPUT_FORMAT_CHANGED");
		} else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			Log.v("AACLC", "INFO_TRY_AGAIN_LATER");
		}
		
		return null;
	}

}
