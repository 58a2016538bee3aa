/*
 * Pairs a replay time tick with the effect source that sounded then.
 */
package net.dorlevia.fsim.audio;

public final class effectReplayItem
{
	int timeTick;
	Audio3.AUDIO_SOURCE sourceId; //audio effect id
	
	public final void set(int timeTickp,  Audio3.AUDIO_SOURCE sourceIdp)
	{ 
		timeTick=timeTickp;
		sourceId=sourceIdp;
	}
}
