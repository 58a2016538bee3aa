/*
 * Converts between four-character codes, little-endian 32-bit integers and the per-stream data
 * chunk ids that the AVI reader and writer rely on.
 */
package net.dorlevia.avi;

import java.io.IOException;

import net.dorlevia.avi.StreamEntry.StreamFormat;

public final class ByteUtils
{
	 /**
	  * Packs the first four characters low byte first, so vids becomes 0x73646976; a string
	  * shorter than four characters throws.
	  */
	 public static int fourccToInt(final String str)
	    {
	        int result = 0;
	        result |= (str.charAt(0) & 0xFF) << 0;
	        result |= (str.charAt(1) & 0xFF) << 8;
	        result |= (str.charAt(2) & 0xFF) << 16;
	        result |= (str.charAt(3) & 0xFF) << 24;
	        return result;
	    }
	public static int readInt(final AviReader reader) throws IOException
	{
		int result = 0;
		// read() returns -1 at end of file, which the mask turns into 0xFF.
		result |= (reader.read() & 0xFF) << 0;
		result |= (reader.read() & 0xFF) << 8;
		result |= (reader.read() & 0xFF) << 16;
		result |= (reader.read() & 0xFF) << 24;
		return result;
	}
	public static void writeInt(final int value,final AviFileOutput writer) throws IOException
	{
		// Least significant byte first: 40 is written as 28 00 00 00.
		writer.write((value >> 0) & 0xFF);
		writer.write((value >> 8) & 0xFF);
		writer.write((value >> 16) & 0xFF);
		writer.write((value >> 24) & 0xFF);
	}
	
	public static int streamKind(final StreamFormat format)
	{
		int result;
		switch(format)
		{
		case RGB24:
		case MJPEG:
		case H264:
			result = fourccToInt("vids");
			break;
		case PCM:
		case AACELD:
		case AACLC:
			result = fourccToInt("auds");
			break;
		default:
			result = 0;
			break;
		}
		return result;
	}
	/**
	 * Builds a two-digit data chunk id: video stream 1 gives 01dc, audio stream 2 gives 02wb, and
	 * a format with no kind gives 0.
	 */
	public static int chunkId(final StreamFormat format,final int streamNumber)
	{
		int result = 0;
		if (streamKind(format) == fourccToInt("vids"))
		{
			result = fourccToInt(String.format("%02ddc",streamNumber));
		}
		else if (streamKind(format) == fourccToInt("auds"))
		{
			result = fourccToInt(String.format("%02dwb",streamNumber));
		}
		return result;
	}	
}
