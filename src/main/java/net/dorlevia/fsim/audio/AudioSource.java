package net.dorlevia.fsim.audio;

/**
 * State of one mixer voice; positions and steps are 32.32 fixed point, so 1L << 32 is one sample
 * per output sample.
 */
public final class AudioSource
{
    public volatile SoundBuffer buffer;            // attached sound buffer
    public volatile long positionStep;             // current per-sample position step used while playing (32.32 fixed point)
    public volatile long nominalPositionStep;      // original (unscaled) per-sample step
    public volatile long stepCounter;              // step counter, reset whenever the step changes
    public float volume;                  // final linear volume (gain * distanceGain)
    public float pan;                     // panning
    public volatile boolean loop;                  // loop mode
    public float gain;                    // base gain
    public float pitch;                   // pitch multiplier
    public float cachedGain = Float.NaN;  // cached gain
    public float cachedPan = Float.NaN;   // cached pan

    public int filterState;               // lowpass filter state
    /**
     * 65536 leaves the lowpass fully open; smaller values smooth more.
     */
    public volatile int smoothing;                 // lowpass smoothing factor (up to 65536)

    public float distanceGain;            // current gain based on distance (computed by spatial)
    public float dopplerShift;            // current doppler shift value
    public float referenceDistance;       // distance at which sound is heard at max volume (no attenuation)
    public float rolloffFactor;           // rolloff factor

    public float bufferSampleRate;        // sample rate of the attached buffer
    public float outputSampleRate;        // the audio output's sample rate
    public volatile long samplePosition;  // playback position in 32.32 fixed point format. | 31 .. 0 | 63 .. 32 | = | fraction | full position |

	public enum SourceState {STOPPED, PAUSED, PLAYING};

	public volatile SourceState state;

	// pitch used for the last step update
	public float rate;
    
	@Override
    public final String toString()
    {
        return String.format("gain: %s, pitch: %s, dgain: %s, shift: %s, rd: %s, rolloffFactor: %s, osr: %s, bsr: %s, buf: %s, sp: %s, cpr: %s, tpr: %s, loop: %s",
                gain, pitch, distanceGain, dopplerShift, referenceDistance, rolloffFactor, outputSampleRate, bufferSampleRate, buffer, samplePosition, positionStep, nominalPositionStep, loop);
    }
}
