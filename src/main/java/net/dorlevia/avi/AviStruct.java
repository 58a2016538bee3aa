/*
 * Base for AVI structures that write themselves to an AviFileOutput.
 */
package net.dorlevia.avi;

import java.io.IOException;

public abstract class AviStruct {
	public abstract void write(AviFileOutput output) throws IOException;
}
