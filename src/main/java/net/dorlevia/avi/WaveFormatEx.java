package net.dorlevia.avi;

import java.io.IOException;

/**
 * Audio stream format information (WAVEFORMATEX)
 */
public final class WaveFormatEx extends AviStruct {

	public int fourCC;
	public short formatTag;				// integer identifying the format class (aac vs pcm)
	public short channels;				// number of channels
	public int samplesPerSec;			// sample rate
	public int avgBytesPerSec;			// average data-transfer rate
	public short blockAlign;			// block alignment
	public short bitsPerSample;			// bits per sample
	public short cbSize;				// size in bytes of extra information (after this field)

	@Override
	public final void write (AviFileOutput op) throws IOException {
		ByteUtils.writeInt (fourCC, op);
		// size of the structure that follows
		ByteUtils.writeInt (18, op);
		ShortIo.writeShort (formatTag, op);
		ShortIo.writeShort (channels, op);
		ByteUtils.writeInt (samplesPerSec, op);
		ByteUtils.writeInt (avgBytesPerSec, op);
		ShortIo.writeShort (blockAlign, op);
		ShortIo.writeShort (bitsPerSample, op);
		// cbSize is written, but no extra bytes follow it here, so the declared size stays 18 only
		// if cbSize is 0.
		ShortIo.writeShort (cbSize, op);							 
	}

	@Override
	public final String toString () {
		return "fcc="+fourCC+", wFormatTag="+formatTag+", nChannels="+channels+", nSamplesPerSec="+
			samplesPerSec+", nAvgBytesPerSec="+avgBytesPerSec+", nBlockAlign="+blockAlign+
			", wBitsPerSample="+bitsPerSample+", cbSize="+cbSize;
	}
		
}
