/*
 * Groups one stream's header with its format structure, that structure's size and its
 * StreamFormat, and prints them for logging.
 */
package net.dorlevia.avi;

public final class StreamEntry {
	public enum StreamFormat {RGB24, MJPEG, H264, PCM, AACLC, AACELD};

	public StreamHeader header = new StreamHeader();
	public AviStruct stream;
	public int formatSize;
	public StreamFormat format;


	@Override
	public String toString() {
		return "sh=" + header +
				", sf=" + stream +
				", sf_size=" + formatSize +
				", format=" + format;

	}

}
