/*
 * Holds the fields of an AVI main header and writes sixteen ints in declaration order, from
 * chunkId through the four reserved values.
 */
package net.dorlevia.avi;

import java.io.IOException;

public final class MainHeader extends AviStruct {
	public int chunkId;
    public int maxBytesPerSec;
    public int microSecPerFrame;
    public int flags;
    public int paddingGranularity;
    public int initialFrames;
    public int totalFrames;
    public int suggestedBufferSize;
    public int streamCount;
    public int frameBytes;
    public int width;
    public int height;
    /**
     * write reads all four entries, so replacing this with a shorter array makes write throw.
     */
    public int[] reserved = new int[4];
    /** Filled by MjpegActivity's parser only (the on-disk avih id, size, dwPaddingGranularity and dwStreams); write() does not write them. */
    public int fcc;
    public int size;
    public int alignment;
    public int numStreams;


	@Override
	public void write(AviFileOutput output) throws IOException {
		// Nothing here computes values: microSecPerFrame, totalFrames and the other fields must be
		// set by the caller before writing.
		ByteUtils.writeInt(chunkId, output);
	    ByteUtils.writeInt(maxBytesPerSec, output);
	    ByteUtils.writeInt(microSecPerFrame, output);
	    ByteUtils.writeInt(flags, output);
	    ByteUtils.writeInt(paddingGranularity, output);
	    ByteUtils.writeInt(initialFrames, output);
	    ByteUtils.writeInt(totalFrames, output);
	    ByteUtils.writeInt(suggestedBufferSize, output);
	    ByteUtils.writeInt(streamCount, output);
	    ByteUtils.writeInt(frameBytes, output);
	    ByteUtils.writeInt(width, output);
	    ByteUtils.writeInt(height, output);
	    ByteUtils.writeInt(reserved[0], output);
	    ByteUtils.writeInt(reserved[1], output);
	    ByteUtils.writeInt(reserved[2], output);
	    ByteUtils.writeInt(reserved[3], output);
	}

}
