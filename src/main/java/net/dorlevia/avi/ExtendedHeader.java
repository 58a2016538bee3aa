package net.dorlevia.avi;

import java.io.IOException;

/**
 * One idx1 index entry: chunk id, flags, offset and size, four raw ints written in field order,
 * little or big endian as ByteUtils.writeInt decides.
 */
public final class ExtendedHeader extends AviStruct {
	public int chunkId;
	public int flags;
	public int offset;
	public int size;


	@Override
	public void write(AviFileOutput output) throws IOException {
		ByteUtils.writeInt(chunkId, output);
		ByteUtils.writeInt(flags, output);
		ByteUtils.writeInt(offset, output);
		ByteUtils.writeInt(size, output);	
	}

}
