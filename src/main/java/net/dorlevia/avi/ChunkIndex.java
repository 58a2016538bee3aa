package net.dorlevia.avi;

import java.io.IOException;

/**
 * One index entry: chunk id, flags and offset written as three ints in that order.
 */
public final class ChunkIndex extends AviStruct {
	public int chunkId;
	public int flags;
	public int offset;

	@Override
	public void write(AviFileOutput output) throws IOException {
		ByteUtils.writeInt(chunkId, output);
		ByteUtils.writeInt(flags, output);
		ByteUtils.writeInt(offset, output);	
	}

}
