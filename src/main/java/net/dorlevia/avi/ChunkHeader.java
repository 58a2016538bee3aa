/*
 * Writes a chunk id and its size as two little-endian ints, the 8-byte header used for JUNK and
 * data chunks.
 */
package net.dorlevia.avi;

import java.io.IOException;

public final class ChunkHeader extends AviStruct
{
	public int chunkId;
	public int chunkSize;
	
	@Override
	public final void write(final AviFileOutput writer) throws IOException
	{
		ByteUtils.writeInt(chunkId, writer);
		ByteUtils.writeInt(chunkSize, writer);
	}
}
