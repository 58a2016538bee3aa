/*
 * Holds one AVI stream header and writes it field by field: five ints, two shorts through ShortIo,
 * eight ints, then four shorts. That is 64 bytes in all if each int is four bytes, with 56 of them
 * following fourcc and size.
 */
package net.dorlevia.avi;

import java.io.IOException;

public final class StreamHeader extends AviStruct {
    /**
     * Stream type codes built from four-character strings, for comparison against type.
     */
    public static final int VIDEO_TYPE = ByteUtils.fourccToInt("vids");
    public static final int AUDIO_TYPE = ByteUtils.fourccToInt("auds");
    public static final int MIDI_TYPE = ByteUtils.fourccToInt("mids");
    public static final int TEXT_TYPE = ByteUtils.fourccToInt("txts");

    public int fourcc;
    public int size;
    public int type;
	public int handler;
	public int flags;
	public short priority;
	public short language;
	public int initialFrames;
	public int scale;
	/**
	 * As in AVI, rate divided by scale is the stream's units per second, e.g. rate 30 and scale 1
	 * mean 30 frames per second for video.
	 */
	public int rate;
	public int start;
	public int length;
	public int suggestedBufferSize;
	public int quality;
	public int sampleSize;
	public short left;
	public short top;
	public short right;
	public short bottom;


    /**
     * The order of calls is the on-disk layout; moving a field or changing a short to an int
     * shifts every later offset.
     */
    @Override
	public void write(AviFileOutput output) throws IOException {
		ByteUtils.writeInt(fourcc, output);
		ByteUtils.writeInt(size, output);
		ByteUtils.writeInt(type, output);
		ByteUtils.writeInt(handler, output);
		ByteUtils.writeInt(flags, output);
		ShortIo.writeShort(priority, output);
		ShortIo.writeShort(language, output);	
		ByteUtils.writeInt(initialFrames, output);
		ByteUtils.writeInt(scale, output);
		ByteUtils.writeInt(rate, output);
		ByteUtils.writeInt(start, output);
		ByteUtils.writeInt(length, output);
		ByteUtils.writeInt(suggestedBufferSize, output);
		ByteUtils.writeInt(quality, output);
		ByteUtils.writeInt(sampleSize, output);
		ShortIo.writeShort(left, output);
		ShortIo.writeShort(top, output);
		ShortIo.writeShort(right, output);
		ShortIo.writeShort(bottom, output);
    }

	@Override
	public String toString() {
		return "fcc=" + fourcc +
			", size=" + size +
			", Type=" + type +
			", Handler=" + handler +
			", Flags=" + flags +
			", Priority=" + priority +
			", Language=" + language +
			", InitialFrames=" + initialFrames +
			", Scale=" + scale +
			", Rate=" + rate +
			", Start=" + start +
			", Length=" + length +
			", SuggestedBufferSize=" + suggestedBufferSize +
			", Quality=" + quality +
			", SampleSize=" + sampleSize +
			", left=" + left +
			", top=" + top +
			", right=" + right +
			", bottom=" + bottom;
	}
}
