/*
 * Converts between JPEG bytes and Bitmaps using static state. decode returns the last bitmap that
 * decoded successfully, so null or undecodable data repeats the previous frame, and null comes
 * back only before the first success.
 */
package net.dorlevia.avi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public final class MjpegCodec {
	private static String TAG = "Mjpeg";
	private static Bitmap lastBitmap;
	private static int frameCount = 1;
	private static int totalBytes = 0;

	public static Bitmap decode(byte[] data) {
		if (data != null) {
			Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (decoded != null) {
				lastBitmap = decoded;
			}
		}

		return lastBitmap;
	}

	public static byte[] encode(Bitmap bitmap, float quality) {
		ByteArrayOutputStream stream;
		stream = new ByteArrayOutputStream();
		// quality is a 0 to 1 fraction scaled to a JPEG percentage, e.g. 0.8 gives 80.
		bitmap.compress(Bitmap.CompressFormat.JPEG,
						(int) (quality * 100.0f), stream);
		totalBytes += stream.size();
		Log.v(TAG, "jpeg quality: [" + frameCount++ + "] " + quality * 100.0f + ", size: " + stream.size() + ", average: " + totalBytes / frameCount);
		return stream.toByteArray();
	}
}
