package net.dorlevia.avi;

import java.io.IOException;

/**
 * A RIFF or LIST header: chunk id, size and list type written as three ints in that order.
 */
public final class ChunkIndex extends AviStruct {
	public int chunkId;
	public int size;
	public int listType;

	@Override
	public void write(AviFileOutput output) throws IOException {
		ByteUtils.writeInt(chunkId, output);
		ByteUtils.writeInt(size, output);
		ByteUtils.writeInt(listType, output);	
	}

}
