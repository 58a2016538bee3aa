/*
 * Serializes a video stream's strf chunk field by field, in file order, as little-endian values,
 * with the two shorts going through ShortIo. openWrite sizes this chunk at 48 bytes and sets
 * chunkSize and headerSize to 40. setOption calls write again at the same offset to overwrite
 * width, height and image size.
 */
package net.dorlevia.avi;

import java.io.IOException;

public final class VideoStreamFormat extends AviStruct
{
	public int chunkId;
	public int chunkSize;
	public int headerSize;
	public int width;
	public int height;
	public short planes;
	public short bitCount;
	public int compression;
	public int imageSize;
	public int xPelsPerMeter;
	public int yPelsPerMeter;
	public int colorsUsed;
	public int colorsImportant;
	
	@Override
	public final void write(final AviFileOutput writer) throws IOException
	{	
		ByteUtils.writeInt(chunkId, writer);
		ByteUtils.writeInt(chunkSize, writer);
		ByteUtils.writeInt(headerSize, writer);
		ByteUtils.writeInt(width, writer);
		ByteUtils.writeInt(height, writer);
		ShortIo.writeShort(planes, writer);
		ShortIo.writeShort(bitCount, writer);
		ByteUtils.writeInt(compression, writer);
		ByteUtils.writeInt(imageSize, writer);
		ByteUtils.writeInt(xPelsPerMeter, writer);
		ByteUtils.writeInt(yPelsPerMeter, writer);
		ByteUtils.writeInt(colorsUsed, writer);
		ByteUtils.writeInt(colorsImportant, writer);
	}
}
