/*
 * Loads vertex and index data from raw app resources into native-order direct buffers or plain
 * arrays, and packs Java values into buffers. Both directions are driven by VertexFormat
 * descriptors. The leaf formats each read or write one byte, short or float. CompositeFormat runs
 * its members in order, so its byte size is their sum and nested composites flatten into one
 * interleaved element. offsetOf and sliceMember find a member inside a composite by object
 * identity, and sliceMember caches the slices it makes in bufferCache.
 */
package net.dorlevia.fsim.simulation;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.dorlevia.fsim.FsimApp;
import net.dorlevia.fsim.R;

public final class VertexArrays {

	private static final class ByteFormat implements VertexFormat {
		public void readInto(DataInputStream stream, ByteBuffer output) throws IOException {
			output.put(stream.readByte());
		}
		public int byteSize() {return 1;}
		public int componentCount() {return 1;}
		/**
		 * Takes the first value in the list. A Float or Double is rounded and an Integer is used
		 * as is. A value outside -255..255 throws, and any other type is logged, removed and
		 * writes nothing.
		 */
		public void writeFrom(ArrayList<Object> input, ByteBuffer output) {
			int value = 0;
			try {
				Object next = input.remove(0);
				if (next instanceof Float || next instanceof Double)
					value = Math.round(((Number)next).floatValue());
				else
					value = ((Integer)next).intValue();
				if (value > 0xff || value < -0xff)
					throw new IllegalArgumentException();
				output.put(((byte)value));
			} catch(ClassCastException ex) {
				Log.v("GLArrayHelper", ex.getMessage());
			}
		}
	};

	private static final class FloatFormat implements VertexFormat {
		public void readInto(DataInputStream stream, ByteBuffer output) throws IOException {
			output.putFloat(stream.readFloat());
		}
		public int byteSize() {return 4;}
		public int componentCount() {return 1;}
		/**
		 * Each writeFrom removes its values from the head of the list, so the list shrinks as data
		 * is written; here the value must be a Float.
		 */
		public void writeFrom(ArrayList<Object> input, ByteBuffer output) {
			output.putFloat(((Float)input.remove(0)).floatValue());
		}
	};
	
	private static final class ShortFormat implements VertexFormat {
		public void readInto(DataInputStream stream, ByteBuffer output) throws IOException {
			output.putShort(stream.readShort());
		}
		public int byteSize() {return 2;}
		public int componentCount() {return 1;}
		/**
		 * Needs a Short; an Integer here throws ClassCastException.
		 */
		public void writeFrom(ArrayList<Object> input, ByteBuffer output) {
			output.putShort(((Short)input.remove(0)).shortValue());
		}
	};

	/**
	 * The leaf formats are shared instances, and composites match their members by identity, so
	 * lookups work only with these constants.
	 */
	public final static VertexFormat FLOAT_FORMAT = new FloatFormat();
	public static final VertexFormat SHORT_FORMAT = new ShortFormat();
	public final static VertexFormat BYTE_FORMAT = new ByteFormat();

	public static final VertexFormat VEC3_FORMAT = new CompositeFormat(VertexArrays.FLOAT_FORMAT,
			VertexArrays.FLOAT_FORMAT, VertexArrays.FLOAT_FORMAT);

	public static final VertexFormat			VEC2_FORMAT				= new CompositeFormat(VertexArrays.FLOAT_FORMAT, VertexArrays.FLOAT_FORMAT);

	public final static VertexFormat UV_FORMAT = new CompositeFormat(FLOAT_FORMAT, FLOAT_FORMAT);
	/**
	 * Same layout as VEC3_FORMAT but a separate object, so offsetOf and sliceMember can tell a
	 * normal from a position.
	 */
	public final static VertexFormat NORMAL_FORMAT = new CompositeFormat(FLOAT_FORMAT, FLOAT_FORMAT, FLOAT_FORMAT);
	public final static VertexFormat COLOR_FORMAT = new CompositeFormat(BYTE_FORMAT, BYTE_FORMAT, BYTE_FORMAT, BYTE_FORMAT);

	public static final VertexFormat			SCALAR_FORMAT			= new CompositeFormat(VertexArrays.FLOAT_FORMAT);

	/**
	 * 32 bytes per vertex, with the position at byte 0, the normal at 12 and the UV at 24.
	 */
	public static final	VertexFormat			VERTEX_FORMAT			= new CompositeFormat(
			VertexArrays.VEC3_FORMAT,VertexArrays.NORMAL_FORMAT,
			VertexArrays.UV_FORMAT);
	
	public static final	VertexFormat			POS_UV_FORMAT			= new CompositeFormat(
			VertexArrays.VEC3_FORMAT, VertexArrays.UV_FORMAT);
	
	public static final VertexFormat			POS_UV_UV_FORMAT		= new CompositeFormat(
			VertexArrays.VEC3_FORMAT,
			VertexArrays.UV_FORMAT,
			VertexArrays.UV_FORMAT);
	
	public static final VertexFormat			POS_COLOR_FORMAT		= new CompositeFormat(
			VertexArrays.VEC3_FORMAT,
			VertexArrays.COLOR_FORMAT);

	public static final VertexFormat 			POS_NORMAL_FORMAT 		= new CompositeFormat(VertexArrays.VEC3_FORMAT, VertexArrays.NORMAL_FORMAT);

	public static final VertexFormat			VEC2_COLOR_FORMAT		= new CompositeFormat(VertexArrays.VEC2_FORMAT,	VertexArrays.COLOR_FORMAT);

	public static final VertexFormat			VEC2_UV_FORMAT			= new CompositeFormat(VertexArrays.VEC2_FORMAT,	VertexArrays.UV_FORMAT);

	public static final VertexFormat			VEC2_UV_COLOR_FORMAT	= new CompositeFormat(VertexArrays.VEC2_FORMAT,
			VertexArrays.UV_FORMAT, VertexArrays.COLOR_FORMAT);

	public static final VertexFormat POS_COLOR_SCALAR_FORMAT = new CompositeFormat(VEC3_FORMAT, COLOR_FORMAT, SCALAR_FORMAT);
	
	public static final VertexFormat			POS_NORMAL_COLOR_FORMAT	= new CompositeFormat(
			VertexArrays.VEC3_FORMAT,
			VertexArrays.NORMAL_FORMAT,
			VertexArrays.COLOR_FORMAT);

	public static ByteBuffer loadBuffer(int id, VertexFormat format) throws IOException {
		final DataInputStream stream = new DataInputStream(
				new BufferedInputStream(
						FsimApp.getAppContext().getResources().openRawResource(
								id)));
		// The leading int minus 4 is taken as the payload size. A header of 28 gives 24 bytes,
		// which VEC3_FORMAT (12 bytes) reads as 2 elements, and any remainder that is not a whole
		// element is left unread.
		int byteCount = stream.readInt() - 4;
		int elementCount = byteCount / format.byteSize();
		Log.v("GLArrayHelper", "createBufferFromResource: " + id + " calc-size: " + byteCount + " stream-size:" + stream.available() + " elementCount: " + elementCount);
		// Native order, so values read big-endian from the stream are stored in the platform's
		// byte order.
		ByteBuffer buffer = ByteBuffer.allocateDirect(byteCount);
		buffer.order(ByteOrder.nativeOrder());
		for (int i = 0; i < elementCount; i++) {
			format.readInto(stream, buffer);
		}
		stream.close();
        // Rewound so readers start at the beginning. The stream is closed only on success, and an
        // IOException reaches the caller.
        buffer.rewind();
		return buffer;
	}

	public static float[] loadFloatArray(int id) {
		// Uses the same header rule as loadBuffer. An IOException is printed and rethrown as
		// AssertionError, so callers handle no checked exception.
		try {		 
		 DataInputStream stream = new DataInputStream(
					new BufferedInputStream(
							FsimApp.getInstance().getApplicationContext().getResources().openRawResource(
									id)));
		 int byteCount = stream.readInt() - 4;
		 int elementCount = byteCount / FLOAT_FORMAT.byteSize();
		 Log.v("GLArrayHelper", "createArrayFromResource: " + id + " calc-size: " + byteCount + " stream-size:" + stream.available() + " elementCount: " + elementCount);
		 float[] result = new float[elementCount];
		 for (int i = 0; i < elementCount; i++) {
			 result[i] = stream.readFloat();
		 }
		 stream.close();
		 return result;
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError("Error while creating float array from resource.");
		}
	}
	

	/**
	 * Always reads the chute triangle index resource, whatever the caller wants.
	 */
	public static short[] loadShortArray() {
		try {
		 DataInputStream stream = new DataInputStream(
					new BufferedInputStream(
							FsimApp.getInstance().getApplicationContext().getResources().openRawResource(
									R.raw.chute_triangle_indices_bin)));
		 int byteCount = stream.readInt() - 4;
		 int elementCount = byteCount / SHORT_FORMAT.byteSize();
		 Log.v("GLArrayHelper", "createBufferFromResource: 2131034113 calc-size: " + byteCount + " stream-size:" + stream.available() + " elementCount: " + elementCount);
		 short[] result = new short[elementCount];
		 for (int i = 0; i < elementCount; i++) {
			 result[i] = stream.readShort();
		 }
		 stream.close();
		 return result;
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError("Error while creating short array from resource.");
		}
	}

	/**
	 * Does nothing for null input. Otherwise it writes the floats from position 0 in the buffer's
	 * byte order and rewinds. The buffer needs at least input.length*4 bytes, or
	 * BufferOverflowException is thrown.
	 */
	public static void copyFloats(float[] input, ByteBuffer output) {
		if ( input != null ) {
			output.rewind();
			output.asFloatBuffer().put(input);
			output.rewind();
		}
	}
	
	/**
	 * Returns a rewound, native-order direct buffer with 2 bytes per short, or null for null
	 * input.
	 */
	public static synchronized ByteBuffer toShortBuffer(final short[] input) {
		if (input == null) {
			return null;
		}
		ByteBuffer result = ByteBuffer.allocateDirect(input.length * SHORT_FORMAT.byteSize());
		result.order(ByteOrder.nativeOrder());
		result.asShortBuffer().put(input);
        result.rewind();
        return result;
	}
	
	/**
	 * Packs the given values into a new direct buffer using the given format.
	 * 
	 * @param inputValues parameter list of serial packed values
	 */
	public static ByteBuffer packToBuffer(Object[] inputValues, VertexFormat format) {
		// The size is the value count times byteSize/componentCount. 6 floats with VEC3_FORMAT
		// give 6*12/3 = 24 bytes, and 7 values with POS_COLOR_FORMAT give 7*16/7 = 16. Each
		// writeFrom takes one whole element, so a count that is not a whole number of elements
		// runs out of values on the last one.
		ByteBuffer result = ByteBuffer.allocateDirect(
				inputValues.length * format.byteSize() / format.componentCount());
		result.order(ByteOrder.nativeOrder());
		final ArrayList<Object> valueList = new ArrayList<Object>(
				Arrays.asList(inputValues));
		
		while (valueList.size() > 0) {
			format.writeFrom(valueList, result);
		}
		result.rewind();
		
		return result;
	}

	/**
	 * Works like packToBuffer but fills an existing buffer from position 0, so the buffer must
	 * already be large enough.
	 */
	public static ByteBuffer packInto(Object[] inputValues, VertexFormat format, ByteBuffer output) {
		output.rewind();
		final ArrayList<Object> valueList = new ArrayList<Object>(
				Arrays.asList(inputValues));
		while (valueList.size() > 0) {
			format.writeFrom(valueList, output);
		}
		output.rewind();
		return output;
	}
	
	private static final class CompositeFormat implements VertexFormat {
		public final VertexFormat[] members;
		private final int totalBytes;
		
		public CompositeFormat(VertexFormat... members) {
			// The total is worked out once here, so byteSize() stays a constant lookup.
			this.members = members.clone();
			int totalSize = 0;
			for (VertexFormat member : members)
				totalSize += member.byteSize();
			totalBytes = totalSize;
		}

		public void readInto(DataInputStream stream, ByteBuffer output) throws IOException {
			for (VertexFormat member : members)
				member.readInto(stream, output);
		}
		
        public int byteSize() {
	        return totalBytes;
        }

		/**
		 * Counts leaf values, such as 7 for POS_COLOR_FORMAT (3 floats and 4 bytes).
		 */
		public int componentCount() {
			int result = 0;
			for (VertexFormat member : members) {
				result += member.componentCount();
			}
	        return result;
        }

		public void writeFrom(ArrayList<Object> input, ByteBuffer output) {
			for (VertexFormat member : members) {
				member.writeFrom(input, output);
			}
		}
	};

	/**
	 * Calculates the byte offset of the given member in the given
	 * composite format.
	 * 
	 * @param format the composite format
	 * @param member the member format
	 * @return the number of bytes from the beginning of the composite to the
	 *         beginning of the member
	 */
	public static int offsetOf (VertexFormat format, VertexFormat member) {
		return offsetOf(format, member, false, 0);
	}
	
	/**
	 * Like {@link #offsetOf(VertexFormat, VertexFormat)} for the occurrence of the
	 * member with the given index; index 0 is the topmost member.
	 */
	public static int offsetOf (VertexFormat format, VertexFormat member, int memberIndex) {
		return offsetOf(format, member, false, memberIndex);
	}

	public static int componentOffsetOf (VertexFormat format, VertexFormat member) {
		return offsetOf(format, member, true, 0);
	}

	/**
	 * Walks the members in order and adds each one's bytes, or bytes/4 for component offsets,
	 * until it reaches the memberIndex-th identity match. A null member matches every slot, so
	 * memberIndex then picks by position. A match on the first member returns 0 whatever
	 * memberIndex is. offsetOf(VERTEX_FORMAT, UV_FORMAT) is 24, and componentOffsetOf gives 6.
	 */
	private static int offsetOf(VertexFormat format, VertexFormat member, boolean componentOffset, int memberIndex) {
		// only composite formats are supported
		if (!(format instanceof CompositeFormat))
			throw new AssertionError();
		int offset = 0, check = 0;
		for (VertexFormat subFormat : ((CompositeFormat) format).members) {
			if (subFormat == member && offset == 0) {
				return 0;
			}
			// a null member matches every member
			if (subFormat == member || member == null) {
				if (memberIndex == check++) {
					return offset;
				}
			}
				
			offset += componentOffset ? 
					subFormat.byteSize() / FLOAT_FORMAT.byteSize()
					: subFormat.byteSize();
		}
		// When nothing matches it throws, and the message names memberIndexOutOfBounds only when
		// the index reaches the member count.
		throw new AssertionError(memberIndex >= ((CompositeFormat) format).members.length ? "memberIndexOutOfBounds" : "");
	}
	
	/**
	 * The number of 4-byte units in one element, such as 8 for VERTEX_FORMAT.
	 */
	public static int elementCount(VertexFormat format) {
		return (format.byteSize() / FLOAT_FORMAT.byteSize());
	}
	
	/**
	 * Slices are cached by buffer identity and start position, so repeated calls return the same
	 * slice object. FsimRenderer.initScene clears the cache when it replaces the scene's buffers.
	 */
	public static final HashMap<BufferKey,ByteBuffer> bufferCache = new HashMap<BufferKey,ByteBuffer>();
	
	public final static ByteBuffer sliceMember(ByteBuffer input, VertexFormat inputFormat, VertexFormat slice) {
		return sliceMember(input, inputFormat, slice, 0); 
	}
	
	/**
	 * Returns a view that starts at the slice member of element index. UV in POS_UV_FORMAT (20
	 * bytes) at index 1 starts at 20+12 = 32. The first member at index 0 returns input itself, no
	 * match also returns input, and a non-composite format returns null. The view runs to the
	 * buffer's limit, not just over one member.
	 */
	public final static ByteBuffer sliceMember(ByteBuffer input, VertexFormat inputFormat, VertexFormat slice, int index) {
		if (inputFormat instanceof CompositeFormat) {
			int offset = 0;
			for (VertexFormat subFormat : ((CompositeFormat)inputFormat).members) {
				if (subFormat == slice && offset == 0 && index == 0)
					return input;
				if (subFormat == slice || slice == null) {
					input.position(inputFormat.byteSize() * index + offset);
					// The shared lookupKey saves a key allocation per call; a copy goes into the
					// map so that later lookups do not change keys already stored.
					lookupKey.buffer = input;
					lookupKey.position = input.position();
					BufferKey cacheKey;
					ByteBuffer result = bufferCache.get(lookupKey);
					if (result == null) {
						result = input.slice();
						result.order(ByteOrder.nativeOrder());
						cacheKey = new BufferKey(lookupKey);
						bufferCache.put(cacheKey, result);
					}
					// Resets input to position 0, so the caller's position is not kept.
					input.rewind();
					return result;
				}
				offset += subFormat.byteSize();
			}
			return input;
		}
		return null;
	}
	
	/**
	 * Static object for efficient cache key lookups.
	 */
	private final static BufferKey lookupKey = new BufferKey();

	/**
	 * Made of buffer identity plus start position, so two buffers with equal content get separate
	 * entries.
	 */
	private static final class BufferKey {
		private ByteBuffer buffer;
		private int position;

		private BufferKey() {}
		
		private BufferKey(BufferKey original) {
			buffer = original.buffer;
			position = original.position;
		}

		@Override
		public final int hashCode() {
			return System.identityHashCode(buffer) ^ position;
		}

		@Override
		public final boolean equals(Object other) {
			try {
				BufferKey m = (BufferKey)other;
				if (this.buffer == m.buffer && this.position == m.position)
					return true;
				else return false;
			} catch (ClassCastException ex) {
				return false;
			}
		}
	}

	public static interface VertexFormat {
		/**
		 * Reads one element from the stream and writes it to the buffer.
		 * @param stream the data stream to read from
		 * @param output the buffer to write the data to
		 */
		public void readInto(DataInputStream stream, ByteBuffer output) throws IOException;
		/**
		 * Removes one element's values from the head of input and writes them at output's current
		 * position.
		 */
		public void writeFrom(ArrayList<Object> input, ByteBuffer output);
		/**
		 * Number of leaf values in one element.
		 */
		public int componentCount();
		/**
		 * Bytes in one element.
		 */
		public int byteSize();
	}
}
