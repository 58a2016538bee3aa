/*
 * Turns one Android Bitmap per call into H.264 output bytes through a MediaCodec encoder held in
 * static fields. The first encode after a stop builds and starts the codec from that call's size,
 * bit rate and frame rate, so later calls' rates do not reconfigure it. stop releases the codec
 * and clears started, so the next encode builds a new one. Each call converts the pixels to a luma
 * plane plus interleaved chroma, pads that to the encoder's aligned stride and slice height,
 * queues it, then drains the output the codec returns within a bounded number of waits.
 */
package net.dorlevia.avi;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.a.a.orbiter.ScreenRecorder;
import net.dorlevia.fsim.util.ByteFifo;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class H264Encoder {
	public enum CodecMode { ENCODE, DECODE };

	private static ScreenRecorder.EncoderInfo encoder;
	private static MediaCodec mediaCodec;
	private static boolean started = false;
	private static CodecMode mode;
	private static ByteFifo chunk;	
	
	// H264
	private static int frameNum = 0;

	/**
	 * Does nothing unless a codec was started; afterwards mediaCodec and chunk stay null until
	 * encode runs again.
	 */
	public static void stop() {
		if (started) {
			mediaCodec.stop();
			mediaCodec.release();
			mediaCodec = null;
			chunk = null;
			started = false;
		}
	}

	public static byte[] encode(Bitmap bitmap, int width, int height, int bitRate, int frameRate) throws IOException {		
		Log.v("H264", "bitrate: " + bitRate + " framerate: " + frameRate);
		
		if (started == false ) {
			mode = CodecMode.ENCODE;

			if (mode == CodecMode.ENCODE) {
				encoder = ScreenRecorder.findEncoder("video/avc", width, height);
				mediaCodec = MediaCodec.createByCodecName(encoder.codecInfo.getName());
				MediaFormat videoFormat = MediaFormat.createVideoFormat(encoder.mimeType, encoder.width, encoder.height);
				videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
				videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
				videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoder.colorFormat);
				// MediaFormat takes this interval in seconds, so a key frame is requested every 75
				// seconds of stream time.
				videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 75);
				videoFormat.setInteger(MediaFormat.KEY_STRIDE, encoder.alignedWidth);
				videoFormat.setInteger(MediaFormat.KEY_SLICE_HEIGHT, encoder.alignedHeight);
				Log.d("H264", "Configuring videoCodec with input format " + videoFormat);
				mediaCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				mediaCodec.start();
				chunk = new ByteFifo(512 * 1024);
			}
			
			started = true;
		}


		ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
		ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();

		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// Y takes width*height bytes and the chroma pairs take half that, e.g. 1280x720 gives
		// 921,600 + 460,800 = 1,382,400 bytes.
		byte[] outData = new byte[width * height * 3 / 2];
		convertToYuv(outData, pixels, width, height);
		// The codec reads rows at the aligned stride and the chroma plane after the aligned slice
		// height, so the packed frame is laid out that way before it is queued.
		int stride = encoder.alignedWidth, sliceHeight = encoder.alignedHeight;
		if (stride != width || sliceHeight != height) {
			// For a 1280x720 frame with stride 1280 and slice height 736, the buffer is 1,413,120
			// bytes and chroma starts at 942,080 instead of 921,600; padding rows stay zero from
			// the new array.
			byte[] aligned = new byte[stride * sliceHeight * 3 / 2];
			int copyWidth = Math.min(width, stride), copyHeight = Math.min(height, sliceHeight);
			for (int row = 0; row < copyHeight; row++) {
				System.arraycopy(outData, row * width, aligned, row * stride, copyWidth);
			}
			for (int row = 0; row < copyHeight / 2; row++) {
				System.arraycopy(outData, width * height + row * width, aligned, stride * sliceHeight + row * stride, copyWidth);
			}
			outData = aligned;
		}
	
		chunk.size = 0;
		// Waits up to 1000 microseconds for an input buffer; if none is free this frame is not
		// queued, but the output loop still runs and can return bytes from earlier frames.
		int inIndex = mediaCodec.dequeueInputBuffer(1000);
		if (inIndex >= 0) {
			Log.v("H264", "input buffer length " + inputBuffers[inIndex].capacity() + " data length " + outData.length);
			inputBuffers[inIndex].clear();
			inputBuffers[inIndex].put(outData);
			mediaCodec.queueInputBuffer(inIndex, 0, outData.length, 0, 0);
		}

		// Each output buffer copies bufferInfo.size bytes from bufferInfo.offset into chunk; the
		// eleventh INFO_TRY_AGAIN_LATER or any unlisted code ends the loop, so a call can return
		// zero, one or several encoded buffers.
		int retries = 0;
		do {
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 1000);
			if (outIndex >= 0) {
				byte[] data = new byte[bufferInfo.size];
				outputBuffers[outIndex].position(bufferInfo.offset);
				outputBuffers[outIndex].get(data, 0, bufferInfo.size);
				Log.v("H264", "frame " + frameNum + " | " + outIndex + " len: " + bufferInfo.size);
				chunk.append(data);
				mediaCodec.releaseOutputBuffer(outIndex, false);
			} else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputBuffers = mediaCodec.getOutputBuffers();
			} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat oformat = mediaCodec.getOutputFormat();
			} else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				Log.v("H264", "INFO_TRY_AGAIN_LATER");
				if (++retries > 10) break;
			} else {
				break;
			}
		} while (true);

		return chunk.toArray();
	}

	/**
	 * Fills yuv in place: a full-resolution Y plane first, then from width*height one Cr,Cb byte
	 * pair for each even row and even pixel index.
	 */
	private static void convertToYuv(byte[] yuv, int[] rgb, int width, int height) {
		int i, j;

		int Y, Cb, Cr;
		int r, g, b, p = 0, index = 0, cIndex = width * height;

		for (i = 0; i < height; i++) {
			for (j = 0; j < width; j++) {
				r = (rgb[p] & 0xff0000) >> 16;
				g = (rgb[p] & 0xff00) >> 8;
				b = (rgb[p] & 0xff) >> 0;

				// Coefficients are scaled by 256 and rounded by the +128 before the shift; white
				// (255,255,255) gives (56100 + 128) >> 8 = 219, plus 16 = 235.
				Y = ( (  66 * r + 129 * g +  25 * b + 128) >> 8) + 16;
				Cb = ( (  38 * -r - 74 * g  + 112 * b + 128) >> 8) + 128;
				Cr = ( (  112 * r  - 94 * g  - 18 * b + 128) >> 8) + 128;

				// NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
				//    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
				//    pixel AND every other scanline.
				// ---Y---
				yuv[index++] = (byte) ((Y < 0 ) ? 0 : (( Y > 255) ? 255 : Y));
				if (i % 2 == 0 && p % 2 == 0) {
					yuv[cIndex++] = (byte) ((Cr < 0) ? 0 : ((Cr > 255) ? 255 : Cr));
					yuv[cIndex++] = (byte) ((Cb < 0) ? 0 : ((Cb > 255) ? 255 : Cb));
				}
				p++;
			}
		}
	}

}
