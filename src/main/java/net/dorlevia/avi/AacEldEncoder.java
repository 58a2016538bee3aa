/*
 * Encodes raw audio bytes with one process-wide AAC-ELD MediaCodec encoder, which the first encode
 * call creates and which stays in use until stop. Each call appends its input to a byte fifo and
 * feeds the fifo to the codec in buffer-sized pieces, draining output whenever no input buffer is
 * free. It then reuses the fifo to gather the output and returns it as one array. The codec, flag
 * and fifo are static, so all callers share one encoder, and the first call's sample rate, bit
 * rate and channel count hold until stop.
 */
package net.dorlevia.avi;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import net.dorlevia.fsim.util.ByteFifo;

/**
 * Encoder for AAC-ELD
 */
@SuppressLint("InlinedApi")
public final class AacEldEncoder {
	
	public enum Direction {
		ENCODE,
		DECODE
	}

	private static boolean started = false;	
	private static MediaCodec codec;
	private static Direction mode;
	private static ByteFifo pending; 
	
	
	/**
	 * Resetting started makes the next encode build a new codec and fifo with that call's
	 * settings; it does nothing if the encoder was never started.
	 */
	public static void stop() {
		if (started) {
			codec.stop();
			codec.release();
			codec = null;
			started = false;			
		}
	}
	
	public static byte[] encode(byte[] data, int sampleRate, int bitsPerSecond, int channels) throws IOException {
		if (!started) {
			mode = Direction.ENCODE;
			if (mode == Direction.ENCODE) {
				codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
				MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);	
				format.setInteger(MediaFormat.KEY_BIT_RATE, bitsPerSecond);
				format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD);
				format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
				format.setInteger(MediaFormat.KEY_DURATION, 40000);
				codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);				
				codec.start();				
				
				Log.v("AACELD", "samplerate: " + sampleRate + " bitrate: " + bitsPerSecond + " channels: " + channels);
				
				started = true;

				// The fifo holds pending input first and collected output afterwards.
				pending = new ByteFifo(1024*1024);
				
				Log.v("AACELD", "audio encoder started");
			}
		}

		pending.append(data);
		Log.v("AACELD", "buffer length after add = "+ pending.size);
		
		ByteBuffer[] inputBuffers = codec.getInputBuffers();
		ByteBuffer[] outputBuffers = codec.getOutputBuffers();
		int inputBufferIndex;
		int outputBufferIndex;
		ByteArrayOutputStream drained = new ByteArrayOutputStream();
				
		// feed all pending input, one codec buffer at a time
		do {		
			
			// Waits at most 1000 microseconds; when no input buffer is free, ready output is
			// drained so the codec can free input buffers, then the loop retries.
			inputBufferIndex = codec.dequeueInputBuffer(1000);			
			if (inputBufferIndex >= 0) {
				
				// Rewinding makes put write from the buffer start, matching the offset 0 passed to
				// queueInputBuffer.
				inputBuffers[inputBufferIndex].position(0);								
				
				Log.v("AACELD", "capacity = " + inputBuffers[inputBufferIndex].capacity());
				
				byte[] source;
				// Each pass queues at most one buffer's capacity: with capacity 4096 and 10000
				// pending bytes, the passes queue 4096, 4096, then 1808. Equal sizes take the else
				// branch, which queues everything.
				if (inputBuffers[inputBufferIndex].capacity() < pending.size) {
					source = new byte[inputBuffers[inputBufferIndex].capacity()];
					pending.take(source);
					Log.v("AACELD", "length = "+ source.length +", buffer length = "+ pending.size);
					inputBuffers[inputBufferIndex].put(source);
					codec.queueInputBuffer(inputBufferIndex, 0, source.length, 0, 0);
				} else {
					// With nothing pending, as when data is empty and a buffer is free, this
					// queues a zero-length buffer and the loop then ends.
					source = new byte[pending.size];
					Log.v("AACELD", "capacity = "+ inputBuffers[inputBufferIndex].capacity() +", data length = "+
							source.length +", buffer length = "+ pending.size);
					pending.take(source);
					Log.v("AACELD", "length = "+ source.length +", buffer length = "+ pending.size);
					inputBuffers[inputBufferIndex].put(source);	
					codec.queueInputBuffer(inputBufferIndex, 0, source.length, 0, 0);
				}				
			} else {
				MediaCodec.BufferInfo drainInfo = new MediaCodec.BufferInfo();
				outputBufferIndex = codec.dequeueOutputBuffer(drainInfo, 1000);
				if (outputBufferIndex >= 0) {
					byte[] encoded = new byte[drainInfo.size];
					outputBuffers[outputBufferIndex].position(0);
					outputBuffers[outputBufferIndex].get(encoded, 0, drainInfo.size);
					drained.write(encoded, 0, encoded.length);
					codec.releaseOutputBuffer(outputBufferIndex, false);
				} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// Later indices refer to the new array, so the old one must be replaced before
					// the next read.
					outputBuffers = codec.getOutputBuffers();
				}
			}
			Log.v("AACELD", "buffer.length = "+ pending.size);
			
		} while(pending.size > 0);
		
		pending.size = 0;
		// Output drained while feeding goes first, keeping the bytes in the order the codec
		// produced them.
		pending.append(drained.toByteArray());
		
		// collect all available encoded output into the same buffer
		while (true) {
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Stops at the first negative result, such as no buffer within 1000 microseconds;
			// output not ready by then comes back from a later call.
			outputBufferIndex = codec.dequeueOutputBuffer(info, 1000);			
			if (outputBufferIndex >= 0) {				
				byte[] encoded;
				// Configuration data is appended like encoded frames, so the returned bytes can
				// hold it ahead of the audio.
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {					
					// codec configuration data
					encoded = new byte[info.size];
					outputBuffers[outputBufferIndex].position(0); 
					outputBuffers[outputBufferIndex].get(encoded, 0, info.size);
					pending.append(encoded);

				} else {
					encoded = new byte[info.size];
					outputBuffers[outputBufferIndex].position(0); 
					outputBuffers[outputBufferIndex].get(encoded, 0, info.size);
					pending.append(encoded);
				}
				
				codec.releaseOutputBuffer(outputBufferIndex, false);				
			} else {
				break;
			}
		}

		byte[] result = pending.toArray();
		// Clearing the size leaves the fifo empty for the next call's input.
		pending.size = 0;
		return result;
	}
	
}
