/*
 * Reads the AVI file as a stream but allows random access through the channel: advance moves
 * relative to the current position, seek sets an absolute one, and position reports it cast to
 * int.
 */
package net.dorlevia.avi;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class AviReader extends FileInputStream
{
	AviReader(final String fileName) throws FileNotFoundException
	{
		super(fileName);
		
		Log.v("AviReader", "FileName: "+fileName);
	}
	
	public final void advance(int offset) throws IOException
	{
		getChannel().position(getChannel().position() + offset);
	}
	
	public final void seek(int distanceBytes) throws IOException
	{
		getChannel().position(distanceBytes);
	}
	public final int position() throws IOException
	{
		return (int)getChannel().position();
	}
}
