package net.dorlevia.fsim.util;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import net.dorlevia.fsim.FsimApp;

/**
 * InputStream reading chunks of file from assets
 */
public final class SplitFileInputStream extends InputStream {
	/**
	 * A file with chunks > 1 is stored as baseName_00, baseName_01 and so on. A file with chunks
	 * <= 1 is opened under baseName alone.
	 */
	private String baseName;
	private int chunkCount, chunkIndex=0;
	private InputStream stream=null;

	public SplitFileInputStream(String baseName, int chunks) throws IOException {
		Log.v("SplitFileInputStream", "init: "+baseName);
		this.baseName = baseName;
		chunkCount = chunks;
		stream = FsimApp.getAssetManager().open(baseName+(chunks>1?"_00":""),AssetManager.ACCESS_STREAMING);
	}

	@Override
	public final int read() throws IOException {
		int c;
		// When a chunk reports end of stream, this opens the next one and keeps reading. It
		// returns -1 only at the end of the last chunk.
		while((c=stream.read())==-1 && chunkIndex<chunkCount-1) {
			stream.close();
			stream = FsimApp.getAssetManager().open(baseName+String.format("_%02d", ++chunkIndex),AssetManager.ACCESS_STREAMING);
		}
		return c;
	}

	@Override
	public final int available() throws IOException {
		return stream.available();
	}

	@Override
	public final void close() throws IOException {
		stream.close();
	}

	@Override
	public final void mark(int readlimit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean markSupported() {
		return false;
	}

	@Override
	public final int read(byte[] buffer, int offset, int length) throws IOException {
		int bread=0;
		bread = stream.read(buffer, offset, length);
		// The rest of a short read is filled by recursion, from the next chunk once the current
		// one reports its end. The result is -1 only if no bytes were read at all.
		if(bread<length && chunkIndex<chunkCount-1) {
			// end of the current chunk reports -1, which counts as nothing read
			if(bread<0) {
				bread=0;
				stream.close();
				stream = FsimApp.getAssetManager().open(baseName+String.format("_%02d", ++chunkIndex),AssetManager.ACCESS_STREAMING);
			}
			int next = read(buffer, offset+bread, length-bread);
			if(next>0)
				bread += next;
			else if(bread==0)
				bread = next;
		}
		return bread;
	}

	@Override
	public final int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public final synchronized void reset() throws IOException {
		// On the first chunk, reset is passed to the asset stream. On any later chunk, it reopens
		// baseName_00, which returns to the start rather than to a mark.
		if(chunkIndex==0)
			stream.reset();
		else {
			stream.close();
			stream = FsimApp.getAssetManager().open(baseName+"_00",AssetManager.ACCESS_STREAMING);
			chunkIndex=0;
		}
	}

	@Override
	public final long skip(long byteCount) throws IOException {
		long bskip=0;
		bskip = stream.skip(byteCount);
		// A short skip goes on in the current chunk, or moves on to the next chunk once the
		// current one is at its end, and skips the remainder there.
		if(bskip<byteCount && chunkIndex<chunkCount-1) {
			if(stream.read()==-1) {
				stream.close();
				stream = FsimApp.getAssetManager().open(baseName+String.format("_%02d", ++chunkIndex),AssetManager.ACCESS_STREAMING);
			} else
				bskip++;
			bskip += skip(byteCount-bskip);
		}
		return bskip;
	}
}
