/*
 * Reads and writes 16-bit values as two bytes, low byte first, one byte per stream call;
 * StreamHeader uses writeShort for its short fields.
 */
package net.dorlevia.avi;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ShortIo {
	public static short readShort(FileInputStream input) throws IOException {
		short ret = 0;
		ret |= (input.read() << 0);
		ret |= (input.read() << 8);
		return ret;
	}

	public static void writeShort(short val, FileOutputStream output) throws IOException {
		output.write((val >> 0) & 0xFF);
		output.write((val >> 8) & 0xFF);
	}
}
