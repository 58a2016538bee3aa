/*
 * Wraps a file output stream with positioning through its channel, so AviWriter can jump back,
 * overwrite sizes and counts in headers it already wrote, then return to the end and keep
 * appending.
 */
package net.dorlevia.avi;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class AviFileOutput extends FileOutputStream
{
	AviFileOutput(final String fileName) throws FileNotFoundException
	{
		super(fileName);
	}
	
	public final void seek(int distanceBytes) throws IOException
	{
		// Positions are cast to and from int, so offsets beyond Integer.MAX_VALUE cannot be
		// expressed here.
		getChannel().position(distanceBytes);
	}
	
	public final void seekToEnd() throws IOException
	{		
		getChannel().position(getChannel().size());
	}
	public final int position() throws IOException
	{		
		return (int)getChannel().position();
	}
}
