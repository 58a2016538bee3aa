package net.dorlevia.avi;

import java.io.IOException;

/**
 * Four raw ints written in field order, little or big endian as ByteUtils.writeInt decides.
 */
public final class ExtendedHeader extends AviStruct {
	public int first;
	public int second;
	public int third;
	public int fourth;


	@Override
	public void write(AviFileOutput output) throws IOException {
		ByteUtils.writeInt(first, output);
		ByteUtils.writeInt(second, output);
		ByteUtils.writeInt(third, output);
		ByteUtils.writeInt(fourth, output);	
	}

}
