/*
 * Logging helpers for the AVI code: formatted verbose messages under one tag when enabled, hex
 * dumps of byte arrays shortened at both ends, and readable fourcc strings.
 */
package net.dorlevia.avi;

import android.util.Log;

import java.nio.Buffer;
import java.nio.CharBuffer;

public final class DebugLog
{
	public static boolean enabled = true;

	public static void log(final String format, final Object... args)
	{
		// When disabled, the format string is never expanded.
		if (enabled)
		{
			Log.v("javilib", String.format(format, args));
		}
	}

	private static void appendHex(final CharBuffer r, byte b)
	{
		// Each byte becomes two uppercase hex digits and a space, so 0x0A gives 0A.
		lastByte = (b & 0xFF);
		r.put(hexDigits[lastByte >> 4]); // High nybble
		r.put(hexDigits[lastByte & 0xF]); // Low nybble
		r.put(' '); // Separator
	}

	public static String hexDump(final byte[] data)
	{
		String result;
		CharBuffer r;
		int i;

		if (data == null)
		{
			result = "null";
		}
		else
		{
			// Arrays over 200 bytes show their first and last 100 bytes around "..". The buffer
			// holds exactly 200 × 3 + 3 = 603 chars.
			if (data.length > hexDumpFragmentLength * 2)
			{
				r = CharBuffer.allocate((hexDumpFragmentLength * 2) * 3 + 3);
				for (i = 0; i < hexDumpFragmentLength; ++i)
				{
					appendHex(r, data[i]);
				}
				r.put('.'); // Separator
				r.put('.'); // Separator
				r.put(' '); // Separator
				for (i = data.length - hexDumpFragmentLength; i < data.length; ++i)
				{
					appendHex(r, data[i]);
				}
			}
			else
			{
				r = CharBuffer.allocate(data.length * 3);
				for (i = 0; i < data.length; ++i)
				{
					appendHex(r, data[i]);
				}
			}
			((Buffer) r).rewind();

			// The rewind matters because CharBuffer.toString returns only the chars from the
			// current position on. For {0x0A, 0xFF} the result is [2] 0A FF with a trailing space.
			result = "[" + data.length + "] " + r.toString();
		}
		return result;
	}

	private static final char[] hexDigits = new char[]
	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', };
	private static int lastByte = 0;
	private static final char[] binaryDigits = new char[]
	{ '0', '1', };
	private static final char[] decimalDigits = new char[]
	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', };
	private static final int hexDumpFragmentLength = 100;
	
	public static String fourccString(int i)
	{
		// Prints the four bytes as characters, low byte first, followed by the decimal value and a
		// newline, such as fcc: vids 1935960438.
		return (String.format("fcc: %c%c%c%c %d\n", (i >> 0) & 0xff, (i >> 8) & 0xff, (i >> 16) & 0xff, (i >> 24) & 0xff, i));
	}
	public static void logFourcc(int i)
	{
		log("%s",fourccString(i));
	}
}
