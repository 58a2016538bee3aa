/*
 * Holds one clip's 16-bit PCM samples and its clip id.
 */
package net.dorlevia.fsim.audio;

public final class SoundBuffer
{
    public Audio3.AUDIO_CLIP clipId;
    public short[] samples;               // PCM-16 audio samples
}
