/*
 * Pairs a replay time tick with a radio clip and a played flag.
 */
package net.dorlevia.fsim.audio;

public final class radioReplayItem
{

	boolean played=false;
	int timeTick;
	Audio3.AUDIO_CLIP bufferId; //sound file (radio clip)

	public final void set(int timeTickp, Audio3.AUDIO_CLIP bufferIdp)
	{ 
		timeTick=timeTickp;
		bufferId=bufferIdp;
	}
	
}
