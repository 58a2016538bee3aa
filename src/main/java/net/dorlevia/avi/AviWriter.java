/*
 * Builds an AVI file on disk and pulls single frames back out of one. openWrite must run first: it
 * creates the stream entries, writes the RIFF, hdrl and movi headers, and records in chunkOffsets
 * where each header landed. setOption then edits those headers in place, but only until the first
 * frame is written. Each writeFrame call appends one rec list, encodes each stream's payload into
 * it, and after each chunk rewrites that stream's header; at the end it rewrites the main header
 * so the counts stay current. readFrame works instead from index, reader and moviStart, which
 * openWrite does not set.
 */
package net.dorlevia.avi;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;

import net.dorlevia.avi.StreamEntry.StreamFormat;

/**
 * Writes and reads an AVI file. mainHeader.streamCount holds the number of streams and
 * mainHeader.totalFrames counts writeFrame calls. chunkOffsets[0] is where the main header sits,
 * chunkOffsets[i*2+1] is stream i's header and chunkOffsets[i*2+2] is its format block, so headers
 * can be rewritten in place.
 */
public final class AviWriter
{
	/**
	 * Results of the public methods; the shown methods return only NONE, OPTION and FORMAT.
	 */
	public static enum Status
	{
		NONE, COMPRESSION, OPEN, READING, WRITING, FORMAT, ALLOC, FOUND, OPTION
	};

	/**
	 * Settings for setOption: V_ entries act on vids streams, and width, height and frame rate
	 * also change the main header; A_ entries act on auds stream formats.
	 */
	public static enum Option
	{
		V_WIDTH, V_HEIGHT, V_QUALITY, V_FRAMERATE, V_BITRATE, A_SAMPLERATE, A_BITSPERSAMPLE, A_BITRATE, A_CHANNELS
	};

	public AviWriter()
	{
	}

	public MainHeader mainHeader;
	public StreamEntry[] streams;
	public ExtendedHeader[] index;
	/**
	 * While writing, one more than the highest frame number written so far; readFrame scans only
	 * the first frameCount index entries.
	 */
	public int frameCount;
	public int microsPerFrame;
	/**
	 * openWrite sets this 8 bytes back from the end of the movi list header, and writeFrame
	 * measures every index offset against it.
	 */
	public int moviOffset;

	public AviFileOutput writer;
	public AviReader reader;

	/**
	 * Base that readFrame adds to an index offset to find a frame's 4-byte length.
	 */
	public int moviStart;
	/** RIFF size of the file being read, for MjpegActivity's bounds checks. */
	public int movieSize;
	/**
	 * readFrame replaces this with a new array on every call, so a later call does not overwrite
	 * an array already returned.
	 */
	byte[] frameBuffer;
	public int[] chunkOffsets;

	/* Change an option of the opened file and rewrite the affected headers */
	public final Status setOption(final Option option, final int value) throws IOException
	{
		// totalFrames rises with every writeFrame, so options are accepted only before the first
		// frame is written.
		if (mainHeader.totalFrames != 0)
		{
			DebugLog.log("Can't change params after we have already started writing frames\n");
			return Status.OPTION;
		}
		else
		{
			switch (option)
			{
			case V_WIDTH:
				// frameBytes assumes 3 bytes per pixel: a width of 640 and a height of 480 give
				// 921600.
				mainHeader.width = value;
				mainHeader.frameBytes = mainHeader.width * mainHeader.height * 3;
				for (int i = 0; i < mainHeader.streamCount; ++i)
				{
					// Only video streams take the new size, and each one's format block is
					// rewritten at its chunkOffsets slot.
					if (ByteUtils.streamKind(streams[i].format) == ByteUtils.fourccToInt("vids"))
					{
						((VideoStreamFormat)streams[i].stream).width = value;
						streams[i].header.suggestedBufferSize = mainHeader.frameBytes;
						// The right and bottom edges of the stream's frame rectangle follow width
						// and height.
						streams[i].header.right = (short)value;
						((VideoStreamFormat)streams[i].stream).imageSize = mainHeader.frameBytes;
						writer.seek(chunkOffsets[i * 2 + 1 + 1]);
						streams[i].stream.write(writer);
					}
				}
				break;
			case V_HEIGHT:
				mainHeader.height = value;
				mainHeader.frameBytes = mainHeader.width * mainHeader.height * 3;
				for (int i = 0; i < mainHeader.streamCount; ++i)
				{
					if (ByteUtils.streamKind(streams[i].format) == ByteUtils.fourccToInt("vids"))
					{
						((VideoStreamFormat)streams[i].stream).height = value;
						streams[i].header.suggestedBufferSize = mainHeader.frameBytes;
						streams[i].header.bottom = (short)value;
						((VideoStreamFormat)streams[i].stream).imageSize = mainHeader.frameBytes;
						writer.seek(chunkOffsets[i * 2 + 1 + 1]);
						streams[i].stream.write(writer);
					}
				}
				break;
			// value × 1000 goes into quality, the same field V_QUALITY sets, so whichever is set
			// last wins; writeFrame passes quality to the H.264 encoder.
			case V_BITRATE:
				for (int i = 0; i < mainHeader.streamCount; ++i)
				{
					if (ByteUtils.streamKind(streams[i].format) == ByteUtils.fourccToInt("vids"))
					{
						streams[i].header.quality = value * 1000;
						writer.seek(chunkOffsets[i * 2 + 1 + 1]);
						streams[i].stream.write(writer);
					}
				}
				break;
			// A value of 75 becomes 7500, which writeFrame divides by 10000 to give 0.75 for
			// MJPEG.
			case V_QUALITY:
				for (int i = 0; i < mainHeader.streamCount; ++i)
				{
					if (ByteUtils.streamKind(streams[i].format) == ByteUtils.fourccToInt("vids"))
					{
						streams[i].header.quality = value * 100;
						writer.seek(chunkOffsets[i * 2 + 1 + 1]);
						streams[i].stream.write(writer);
					}
				}
				break;
			case V_FRAMERATE:
				// Integer division: 15 gives 66666 microseconds, and a value of 0 throws
				// ArithmeticException.
				mainHeader.microSecPerFrame = (int)(1000000 / value);
				for (int i = 0; i < mainHeader.streamCount; ++i)
				{
					if (ByteUtils.streamKind(streams[i].format) == ByteUtils.fourccToInt("vids"))
					{
						// scale takes the frame time while rate stays at the 1000000 set by
						// openWrite, so rate / scale = 1000000 / 66666 = 15, the frame rate
						// writeFrame hands the H.264 encoder.
						streams[i].header.scale = mainHeader.microSecPerFrame;
						writer.seek(chunkOffsets[i * 2 + 1 + 1]);
						streams[i].stream.write(writer);
					}
				}
				break;
			case A_SAMPLERATE:
				for (int i = 0; i < mainHeader.streamCount; ++i)
				{
					if (ByteUtils.streamKind(streams[i].format) == ByteUtils.fourccToInt("auds"))
					{
						WaveFormatEx wave = ((WaveFormatEx)streams[i].stream);
						wave.samplesPerSec = value;
						// A scale of 1 and a rate equal to the sample rate make one stream tick
						// per sample.
						streams[i].header.scale = 1;
						streams[i].header.rate = value;
						// Only PCM (handler 0) derives avgBytesPerSec from the sample rate: 44100
						// × a blockAlign of 4 gives 176400. AAC streams keep their value, which
						// A_BITRATE sets.
						if (streams[i].header.handler == 0)
						{
							wave.avgBytesPerSec = wave.samplesPerSec * wave.blockAlign;
						}
						writer.seek(chunkOffsets[i * 2 + 1 + 1]);
						streams[i].stream.write(writer);
					}
				}
				break;
			case A_BITSPERSAMPLE:
				for (int i = 0; i < mainHeader.streamCount; ++i)
				{
					if (ByteUtils.streamKind(streams[i].format) == ByteUtils.fourccToInt("auds"))
					{
						WaveFormatEx wave = ((WaveFormatEx)streams[i].stream);
						wave.bitsPerSample = (short)value;
						// blockAlign is the number of bytes per sample frame: 2 channels × 16 bits
						// / 8 = 4.
						wave.blockAlign = (short)(wave.channels * wave.bitsPerSample / 8);
						if (streams[i].header.handler == 0)
						{
							wave.avgBytesPerSec = wave.samplesPerSec * wave.blockAlign;
						}
						writer.seek(chunkOffsets[i * 2 + 1 + 1]);
						streams[i].stream.write(writer);
					}
				}
				break;
			case A_CHANNELS:
				for (int i = 0; i < mainHeader.streamCount; ++i)
				{
					if (ByteUtils.streamKind(streams[i].format) == ByteUtils.fourccToInt("auds"))
					{
						WaveFormatEx wave = ((WaveFormatEx)streams[i].stream);
						boolean isAac = ((streams[i].header.handler == ByteUtils.fourccToInt("AAC ")) || (streams[i].header.handler == ByteUtils
								.fourccToInt("AACL")));
						wave.channels = (short)value;
						// AAC streams keep the fixed 0x1000 alignment from openWrite; other audio
						// recomputes it from channels and bit depth.
						wave.blockAlign = (short)(isAac ? (short)0x1000 : (short)(wave.channels * wave.bitsPerSample / 8));
						if (streams[i].header.handler == 0)
						{
							wave.avgBytesPerSec = wave.samplesPerSec * wave.blockAlign;
						}
						writer.seek(chunkOffsets[i * 2 + 1 + 1]);
						streams[i].stream.write(writer);
					}
				}
				break;
			case A_BITRATE:
				for (int i = 0; i < mainHeader.streamCount; ++i)
				{
					if (ByteUtils.streamKind(streams[i].format) == ByteUtils.fourccToInt("auds"))
					{
						WaveFormatEx wave = ((WaveFormatEx)streams[i].stream);
						// value × 1000 / 8: 128 gives 16000 avgBytesPerSec, for any audio handler.
						wave.avgBytesPerSec = (value * 1000) / 8;
						writer.seek(chunkOffsets[i * 2 + 1 + 1]);
						streams[i].stream.write(writer);
					}
				}
				break;
			default:
				DebugLog.log("unsupported option\n");
				break;
			}
			// The main header is rewritten after every accepted option, including audio-only ones.
			// The write position is left just past it, which is harmless because writeFrame seeks
			// to the end before appending.
			writer.seek(chunkOffsets[0]);
			mainHeader.write(writer);
			return Status.NONE;
		}
	}

	/* Read a single frame of the given stream from the avi file */
	public final synchronized byte[] readFrame(int frame, final int stream) throws IOException
	{
		// hasError starts true so the search runs at least once, and it is set again whenever the
		// target frame's chunk is empty, restarting the scan one frame earlier. The method is
		// synchronized because the reader position and frameBuffer are shared between callers.
		boolean hasError = true;
		int curFrame = -1;
		int i = 0;

		/* Find the index entry of the requested frame */
		while (hasError && frame >= 0)
		{
			hasError = false;
			i = 0;
			curFrame = -1;
			while (curFrame < frame && i < frameCount)
			{
				// Matches data chunk ids whose four bytes are digit, digit, d or w, then b or c,
				// such as 00dc or 01wb; rec list entries fail this test and are skipped.
				boolean isDc = (Character.isDigit(((index[i].chunkId >> 0) & 0xff)) && Character.isDigit(((index[i].chunkId >> 8) & 0xff)) && (((
						(index[i].chunkId >> 16) & 0xff) == 'd') || (((index[i].chunkId >> 16) & 0xff) == 'w')) && ((((index[i].chunkId >> 24) & 0xff) == 'b') || (((index[i].chunkId >> 24) & 0xff) == 'c')));
				// The two digits give the stream number: 01wb yields 0 × 10 + 1 = 1.
				if (isDc && (((((index[i].chunkId >> 0) & 0xff) - 48) * 10 + (((index[i].chunkId >> 8) & 0xff) - 48)) == stream))
				{
					// If the entry about to become the requested frame has size 0, the request
					// drops to frame - 1. Asking for frame 5 when its chunk is empty returns frame
					// 4's data, or an earlier frame's if that one is empty too.
					if (curFrame == frame - 1 && index[i].size == 0)
					{
						--frame;
						hasError = true;
					}
					else
					{
						++curFrame;
					}
				}
				// i ends one past the entry that matched last, which is why the lookup below uses
				// index[i - 1].
				++i;
			}
		}

		// When fewer than frame + 1 chunks of this stream are found, curFrame stays short and null
		// is returned.
		if (curFrame != frame)
		{
			DebugLog.log("cur_frame != frame\n");
			return null;
		}
		// The 4 bytes at moviStart + offset are read little-endian as the payload length, and a
		// new buffer of that size is filled from the bytes that follow.
		reader.seek(moviStart + index[i - 1].offset);
		int size = ByteUtils.readInt(reader);
		frameBuffer = new byte[size];
		reader.read(frameBuffer);

		return frameBuffer;
	}

	/* Close the reader of this avi file */
	public final Status close() throws IOException
	{
		// Closes only reader; the output stream opened by openWrite is not touched here.
		reader.close();
		return Status.NONE;
	}

	/* Open a file for compressing with one stream per given format and write its headers */
	public final Status openWrite(final String fileName, final StreamFormat... formats) throws IOException
	{
		int i;
		// chunkIndex is reused for each RIFF and LIST header below, with its fields reset before
		// every write.
		ChunkIndex chunkIndex = new ChunkIndex();
		ChunkHeader streamList = new ChunkHeader();

		Log.v("Avi", "openwrite begin");
		// FileOutputStream creates the file, or truncates an existing file of that name.
		writer = new AviFileOutput(fileName);
		frameCount = 0;
		// One slot for the main header plus two per stream, so two streams need 5 slots; -1 marks
		// a header not yet written.
		chunkOffsets = new int[formats.length * 2 + 1];
		for (i = 0; i < formats.length * 2 + 1; ++i)
		{
			chunkOffsets[i] = -1;
		}

		index = null;
		mainHeader = new MainHeader();
		mainHeader.chunkId = ByteUtils.fourccToInt("avih");
		mainHeader.maxBytesPerSec = 56;
		// 66667 microseconds per frame is about 15 frames per second, until V_FRAMERATE changes
		// it.
		mainHeader.microSecPerFrame = 66667;
		mainHeader.flags = 0;
		mainHeader.paddingGranularity = 0;
		mainHeader.initialFrames = 48;
		// totalFrames starts at 0, which keeps setOption open until writeFrame runs.
		mainHeader.totalFrames = 0;
		mainHeader.suggestedBufferSize = 0;
		mainHeader.streamCount = formats.length;
		mainHeader.frameBytes = 0;
		mainHeader.width = 0;
		mainHeader.height = 0;
		mainHeader.reserved[0] = 0;
		mainHeader.reserved[1] = 0;
		mainHeader.reserved[2] = 0;
		mainHeader.reserved[3] = 0;

		streams = new StreamEntry[formats.length];
		Log.v("Avi", "eval streams... ");
		for (i = 0; i < mainHeader.streamCount; ++i)
		{
			streams[i] = new StreamEntry();

			streams[i].format = formats[i];
			streams[i].header.fourcc = ByteUtils.fourccToInt("strh");
			streams[i].header.size = 56;
			// streamKind yields vids for RGB24, MJPEG and H264, auds for PCM, AACLC and AACELD,
			// and 0 for anything else.
			streams[i].header.type = ByteUtils.streamKind(formats[i]);
			Log.v("Avi",
					"type: "
							+ (Character.toString((char)((streams[i].header.type >> 0) & 0xff))
									+ Character.toString((char)((streams[i].header.type >> 8) & 0xff))
									+ Character.toString((char)((streams[i].header.type >> 16) & 0xff)) + Character.toString((char)((streams[i].header.type >> 24) & 0xff))));

			// A format with no kind stops here with FORMAT; the file already exists but nothing
			// has been written to it yet.
			if (streams[i].header.type == 0)
			{
				DebugLog.log("streams[%d].sh.Type\n", i);
				return Status.FORMAT;
			}
			// Handler by format: RGB24 gets DIB, MJPEG gets MJPG, H264 gets AVC1, AACLC gets AACL,
			// AACELD gets AAC and PCM gets 0. setOption and writeFrame test these handlers rather
			// than the format.
			streams[i].header.handler =
					((formats[i] == StreamFormat.RGB24) ? ByteUtils.fourccToInt("DIB ")
							: (formats[i] == StreamFormat.MJPEG) ? ByteUtils.fourccToInt("MJPG") : (formats[i] == StreamFormat.H264) ? ByteUtils.fourccToInt("AVC1")
									: (formats[i] == StreamFormat.PCM) ? 0 : (formats[i] == StreamFormat.AACLC) ? ByteUtils.fourccToInt("AACL")
											: (formats[i] == StreamFormat.AACELD) ? ByteUtils.fourccToInt("AAC ") : 0);
			Log.v("Avi", "handler: [" + i + "] " + DebugLog.fourccString(streams[i].header.handler));
			streams[i].header.flags = 0;
			streams[i].header.priority = 0;
			streams[i].header.language = 0;
			streams[i].header.initialFrames = 0;
			// scale 66667 over rate 1000000 matches the main header's 15 fps; audio streams
			// override both below.
			streams[i].header.scale = 66667;
			streams[i].header.rate = 1000000;
			streams[i].header.start = 0;
			streams[i].header.length = 0;
			streams[i].header.suggestedBufferSize = 0;
			// A quality of 10000 becomes 1.0 once writeFrame divides it for MJPEG.
			streams[i].header.quality = 10000;
			streams[i].header.sampleSize = 0;
			streams[i].header.left = 0;
			streams[i].header.top = 0;
			streams[i].header.right = 0;
			streams[i].header.bottom = 0;

			if (streams[i].header.type == ByteUtils.fourccToInt("vids"))
			{
				streams[i].stream = new VideoStreamFormat();
				// 48 bytes in all, the size of what VideoStreamFormat.write emits; the chunk size
				// and header size both get 48 - 8 = 40.
				streams[i].formatSize = 40 - 4 + 12;
				((VideoStreamFormat)streams[i].stream).chunkId = ByteUtils.fourccToInt("strf");
				((VideoStreamFormat)streams[i].stream).chunkSize = streams[i].formatSize - 8;
				((VideoStreamFormat)streams[i].stream).headerSize = streams[i].formatSize - 8;
				((VideoStreamFormat)streams[i].stream).width = 0;
				((VideoStreamFormat)streams[i].stream).height = 0;
				((VideoStreamFormat)streams[i].stream).planes = 1;
				((VideoStreamFormat)streams[i].stream).bitCount = 24;
				((VideoStreamFormat)streams[i].stream).compression =
						(streams[i].format == StreamFormat.MJPEG) ? ByteUtils.fourccToInt("MJPG")
								: (streams[i].format == StreamFormat.H264) ? ByteUtils.fourccToInt("AVC1") : (streams[i].format == StreamFormat.PCM) ? 0
										: (streams[i].format == StreamFormat.AACLC) ? ByteUtils.fourccToInt("AACL")
												: (streams[i].format == StreamFormat.AACELD) ? ByteUtils.fourccToInt("AAC ") : 0;
				((VideoStreamFormat)streams[i].stream).imageSize = 0;
				((VideoStreamFormat)streams[i].stream).xPelsPerMeter = 0;
				((VideoStreamFormat)streams[i].stream).yPelsPerMeter = 0;
				((VideoStreamFormat)streams[i].stream).colorsUsed = 0;
				((VideoStreamFormat)streams[i].stream).colorsImportant = 0;
			}
			else if (streams[i].header.type == ByteUtils.fourccToInt("auds"))
			{
				Log.v("Avi", "auds...");
				streams[i].stream = new WaveFormatEx();
				streams[i].formatSize = 18;
				// Audio defaults are 22050 Hz, 2 channels and 16 bits. PCM therefore gets a
				// blockAlign of 4 and avgBytesPerSec of 88200, while AAC gets formatTag 0xFF and
				// blockAlign 0x1000.
				streams[i].header.scale = 1;
				streams[i].header.rate = 22050;

				boolean isAac = ((streams[i].header.handler == ByteUtils.fourccToInt("AAC ")) || (streams[i].header.handler == ByteUtils.fourccToInt("AACL")));
				((WaveFormatEx)streams[i].stream).fourCC = ByteUtils.fourccToInt("strf");
				((WaveFormatEx)streams[i].stream).formatTag = (short)(isAac ? 0xFF : 1);
				((WaveFormatEx)streams[i].stream).channels = 2;
				((WaveFormatEx)streams[i].stream).samplesPerSec = 22050;
				((WaveFormatEx)streams[i].stream).bitsPerSample = 16;
				((WaveFormatEx)streams[i].stream).blockAlign = (short)(isAac ? 0x1000 : ((WaveFormatEx)streams[i].stream).channels
						* ((WaveFormatEx)streams[i].stream).bitsPerSample / 8);
				((WaveFormatEx)streams[i].stream).avgBytesPerSec = ((WaveFormatEx)streams[i].stream).samplesPerSec
						* ((WaveFormatEx)streams[i].stream).blockAlign;
				((WaveFormatEx)streams[i].stream).cbSize = 0;
			}
		}

		// The file opens with RIFF AVI, then the hdrl list, whose size is filled in at offset 16
		// once its content is known.
		chunkIndex.chunkId = ByteUtils.fourccToInt("RIFF");
		chunkIndex.size = 0;
		chunkIndex.listType = ByteUtils.fourccToInt("AVI ");
		chunkIndex.write(writer);

		chunkIndex.chunkId = ByteUtils.fourccToInt("LIST");
		chunkIndex.size = 0;
		chunkIndex.listType = ByteUtils.fourccToInt("hdrl");
		chunkIndex.write(writer);
		// The main header follows the hdrl list header directly, so chunkOffsets[0] holds the same
		// position as headerListStart.
		int headerListStart = writer.position();

		chunkOffsets[0] = writer.position();
		mainHeader.write(writer);
		// Each stream gets an strl list holding its stream header and then its format block; both
		// positions are kept in chunkOffsets for later rewrites.
		for (int list, chunk, i2 = 0; i2 < mainHeader.streamCount; ++i2)
		{
			chunkIndex.chunkId = ByteUtils.fourccToInt("LIST");
			chunkIndex.size = 0;
			chunkIndex.listType = ByteUtils.fourccToInt("strl");
			chunkIndex.write(writer);
			list = writer.position();

			chunkOffsets[i2 * 2 + 1] = writer.position();
			streams[i2].header.write(writer);
			chunkOffsets[i2 * 2 + 1 + 1] = writer.position();
			streams[i2].stream.write(writer);
			chunk = writer.position();
			// The size goes 8 bytes before the list content: with list at 100 and chunk at 212,
			// the value 116 is written at 92, and the position returns to the end.
			writer.seek(list - 8);
			ByteUtils.writeInt(chunk - list + 4, writer);
			writer.seek(chunk);
		}
		// Pads the header area with a JUNK chunk ending at 2016 + 8 = 2024: from position 300,
		// chunkSize is 1716, and an 8-byte header plus 1716 zeros follow. Headers already past
		// 2016 get no padding.
		if (writer.position() < 2048 - 32)
		{
			streamList.chunkId = ByteUtils.fourccToInt("JUNK");
			streamList.chunkSize = 2048 - 32 - writer.position();

			streamList.write(writer);
			for (i = 0; i < streamList.chunkSize; ++i)
			{
				writer.write(0);
			}
		}
		// headerListEnd is taken after the padding, so the JUNK chunk counts toward the hdrl size.
		int headerListEnd = writer.position();
		chunkIndex.chunkId = ByteUtils.fourccToInt("LIST");
		chunkIndex.size = 0;
		chunkIndex.listType = ByteUtils.fourccToInt("movi");
		chunkIndex.write(writer);
		moviOffset = writer.position() - 8;
		// Writes headerListEnd - headerListStart + 4 at offset 16, such as 2024 - 24 + 4 = 2004,
		// and leaves the position there; writeFrame seeks to the end before writing.
		writer.seek(16);
		ByteUtils.writeInt(headerListEnd - headerListStart + 4, writer);
		DebugLog.log("opened for compress\n");
		return Status.NONE;
	}

	/* Write a single frame to the avi file */
	public final Status writeFrame(int frame, final Bitmap bitmap, final byte[] auds) throws IOException
	{
		ChunkIndex chunkIndex = new ChunkIndex();
		ChunkHeader streamChunk = new ChunkHeader();
		byte[] video;

		// Negative frame numbers are rejected with OPTION before anything is written.
		if (frame < 0)
		{
			DebugLog.log("frame number less than 0\n");
			return Status.OPTION;
		}
		// With 2 streams and frameCount 3, frame 4 builds a 15-entry array: the 9 existing entries
		// are copied, 6 new ones are created, and frameCount becomes 5. Frame numbers skipped over
		// keep blank entries.
		if (frame + 1 > frameCount)
		{
			// The index has streamCount + 1 entries per frame. Slot 0 is the rec list and slot stream +
			// 1 belongs to each stream.
			ExtendedHeader[] tempIndex = new ExtendedHeader[(mainHeader.streamCount + 1) * (frame + 1)];
			for (int i = 0; i < frameCount * (mainHeader.streamCount + 1); ++i)
			{
				tempIndex[i] = index[i];
			}
			for (int i = frameCount * (mainHeader.streamCount + 1); i < (mainHeader.streamCount + 1) * (frame + 1); ++i)
			{
				tempIndex[i] = new ExtendedHeader();
			}
			index = tempIndex;
			frameCount = frame + 1;
		}
		// Data is always appended at the end, even when frame repeats an earlier number; only that
		// frame's index entries are replaced.
		writer.seekToEnd();
		chunkIndex.chunkId = ByteUtils.fourccToInt("LIST");
		chunkIndex.size = 0;
		chunkIndex.listType = ByteUtils.fourccToInt("rec ");
		chunkIndex.write(writer);
		// listStart is where the rec list's size is patched after all streams are written.
		int listStart = writer.position() - 8;
		for (int stream = 0; stream < mainHeader.streamCount; ++stream)
		{
			if (streams[stream].header.type == ByteUtils.fourccToInt("vids"))
			{
				if (streams[stream].header.handler == ByteUtils.fourccToInt("AVC1"))
				{
					Log.v("Avi", streams[stream].header.scale + " : " + streams[stream].header.rate);
					// The H.264 encoder gets rate / scale as its frame rate, which is 15 with the
					// defaults from openWrite.
					video = H264Encoder.encode(bitmap, mainHeader.width, mainHeader.height, streams[stream].header.quality, streams[stream].header.rate
							/ streams[stream].header.scale);
					// A null encoder result skips this stream for this frame: no chunk, no index
					// entry and no length increment.
					if (video == null)
					{
						Log.e("Avi", "video buffer is null!");
						continue;
					}
					Log.v("Avi", "H264 " + DebugLog.hexDump(video));
				}
				else
				{
					// Any video handler other than AVC1, including RGB24's, goes through MJPEG
					// encoding with quality scaled to 0 to 1.
					video = MjpegCodec.encode(bitmap, streams[stream].header.quality / 10000.0f);
				}
			}
			else if (streams[stream].header.type != ByteUtils.fourccToInt("auds") || auds == null)
			{
				// Streams that are neither video nor audio, and audio streams on calls without
				// audio data, add nothing for this frame.
				continue;
			}
			else if (streams[stream].header.handler == ByteUtils.fourccToInt("AACL"))
			{
				WaveFormatEx wave = ((WaveFormatEx)streams[stream].stream);
				Log.v("Avi", "AACL " + wave.samplesPerSec + " " + wave.avgBytesPerSec + " " + (int)wave.channels);
				video = AacLcEncoder.encode(auds, wave.samplesPerSec, wave.avgBytesPerSec, wave.channels);
				Log.v("Avi", "AACL " + DebugLog.hexDump(video));
			}
			else if (streams[stream].header.handler == ByteUtils.fourccToInt("AAC "))
			{
				WaveFormatEx wave = ((WaveFormatEx)streams[stream].stream);
				Log.v("Avi", "AACELD " + wave.samplesPerSec + " " + wave.avgBytesPerSec + " " + (int)wave.channels);
				video = AacEldEncoder.encode(auds, wave.samplesPerSec, wave.avgBytesPerSec, wave.channels);
				Log.v("Avi", "AACELD " + DebugLog.hexDump(video));
			}
			else
			{
				// PCM data is written as given.
				video = auds;
			}

			// The previous stream's header rewrite moved the position, so it returns to the end
			// before this chunk.
			writer.seekToEnd();
			if (streams[stream].header.type == ByteUtils.fourccToInt("vids"))
			{
				if (streams[stream].header.handler == ByteUtils.fourccToInt("MJPG"))
				{
					streamChunk.chunkId = ByteUtils.chunkId(StreamFormat.MJPEG, stream);
				}
				else if (streams[stream].header.handler == ByteUtils.fourccToInt("AVC1"))
				{
					streamChunk.chunkId = ByteUtils.chunkId(StreamFormat.H264, stream);
				}
				// The payload length; an odd payload gets one pad byte after it (RIFF word alignment).
				streamChunk.chunkSize = video.length;
			}
			else if (streams[stream].header.type == ByteUtils.fourccToInt("auds"))
			{
				if (streams[stream].header.handler == ByteUtils.fourccToInt("AACL"))
				{
					streamChunk.chunkId = ByteUtils.chunkId(StreamFormat.AACLC, stream);
				}
				else if (streams[stream].header.handler == ByteUtils.fourccToInt("AAC "))
				{
					streamChunk.chunkId = ByteUtils.chunkId(StreamFormat.AACELD, stream);
				}
				else
				{
					streamChunk.chunkId = ByteUtils.chunkId(StreamFormat.PCM, stream);
				}
				streamChunk.chunkSize = video.length;
			}
			streamChunk.write(writer);
			index[(mainHeader.streamCount + 1) * frame + stream + 1].chunkId = streamChunk.chunkId;
			// 0x10 is the AVI index key-frame flag, set on every data chunk.
			index[(mainHeader.streamCount + 1) * frame + stream + 1].flags = 0x10;
			// Offset = chunk start - (moviOffset + 4): with a chunk header ending at 2056 and
			// moviOffset 2028, 2056 - 12 - 2028 = 16.
			index[(mainHeader.streamCount + 1) * frame + stream + 1].offset = (writer.position() - 12) - moviOffset;
			// The index records the payload length without any pad byte.
			index[(mainHeader.streamCount + 1) * frame + stream + 1].size = streamChunk.chunkSize;
			writer.write(video);
			// A 1001-byte payload gets one zero; a 1002-byte payload gets none, since only length
			// % 2 bytes are added.
			if (video.length % 4 != 0)
			{
				for (int i = 0; i < video.length % 2; ++i)
				{
					writer.write(0);
				}
			}
			// Each chunk written adds one to the stream's length, and its header is rewritten in
			// place at once.
			++streams[stream].header.length;
			writer.seek(chunkOffsets[stream * 2 + 1]);
			streams[stream].header.write(writer);
		}
		writer.seekToEnd();
		// This frame's first index slot describes the rec list itself, flagged 1, the AVI list
		// flag.
		index[(mainHeader.streamCount + 1) * frame].chunkId = ByteUtils.fourccToInt("rec ");
		index[(mainHeader.streamCount + 1) * frame].flags = 1;
		// Uses the same shift as the chunk offsets: a listStart of 2040 and a moviOffset of 2028
		// give 4.
		index[(mainHeader.streamCount + 1) * frame].offset = (listStart - 8) - moviOffset;
		// The size counts from just past the size field to the file end: a listStart of 2040 and
		// an end of 3040 give 996.
		index[(mainHeader.streamCount + 1) * frame].size = writer.position() - listStart - 4;
		writer.seek(listStart);
		ByteUtils.writeInt(index[(mainHeader.streamCount + 1) * frame].size, writer);
		// Counts calls, not distinct frame numbers, so writing frame 2 twice adds 2; any nonzero
		// value makes setOption refuse further changes.
		++mainHeader.totalFrames;
		writer.seek(chunkOffsets[0]);
		mainHeader.write(writer);
		return Status.NONE;
	}
}
