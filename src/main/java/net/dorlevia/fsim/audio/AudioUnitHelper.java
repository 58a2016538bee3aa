/*
 * Static helpers that load WAV assets into SoundBuffer sample arrays and set the AudioSource
 * fields AudioMixer reads: state, loop, position, step, volume, pan and smoothing. updateStep
 * turns pitch and sample rates into a 32.32 fixed-point step per output sample. applySpatial
 * derives distance gain, pan, a doppler factor and low-pass smoothing from the source's offset and
 * velocity relative to the listener; setPitch and setGain fold those values into the step and the
 * volume.
 */
package net.dorlevia.fsim.audio;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import net.dorlevia.fsim.types.vecmath.VecMath;
import net.dorlevia.fsim.types.vecmath.vector;

public final class AudioUnitHelper
{
	
    /* Misc. functions */

    public static boolean loadSample(AssetManager am, String path, SoundBuffer destBuffer)
    {
        // Reads the whole asset in chunks of up to 16 KB, drops a 44-byte header when the data
        // starts with "RIFF", and views the rest as shorts in native byte order; on an I/O error
        // it returns false before destBuffer is touched.
        try
        {
            path="sounds/"+path+".wav";
            Log.v("audioUnitHelper","path: "+path+", AssetManager: "+am);
            int length = (int)am.openFd(path).getLength();
            InputStream is = am.open(path, AssetManager.ACCESS_BUFFER);
            final int readSize = 0x4000;
            ByteBuffer rawSamples = ByteBuffer.allocateDirect(length);
            rawSamples.order(ByteOrder.nativeOrder());
            byte[] buf = new byte[readSize];
            int offset = 0;
            int read;
            boolean wav=false;
            while (offset < length)
            {

                read = is.read(buf, 0, Math.min(readSize, length - offset));
                if(offset==0){
                	// WAV-Erkennung
                	String wavId=""+(char)buf[0]+""+(char)buf[1]+""+(char)buf[2]+""+(char)buf[3];
                	if(wavId.equals("RIFF")){
                		wav=true;
                	}
                	
                }
                // Only the first chunk has the 44-byte WAV header.
                int skip = (wav && offset == 0) ? 44 : 0;
                offset += read;
                // The first chunk's header bytes are not stored, so rawSamples holds length - 44
                // bytes of audio for a WAV file.
                rawSamples.put(buf, skip, read - skip);
            }
            is.close();

            rawSamples.rewind();
            ShortBuffer sb = rawSamples.asShortBuffer();
            // The 44-byte header takes 22 shorts.
            destBuffer.samples = new short[wav ? length / 2 - 22 : length / 2];
            // E.g. an 88,244-byte WAV gives 88244 / 2 - 22 = 44,100 samples.
            sb.get(destBuffer.samples);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static void resetSource(AudioSource src)
    {
        src.buffer = null;
        src.loop = false;
        // A step of 1 << 32 advances one buffer sample per output sample; position, volume and pan
        // keep their previous values.
        src.positionStep = 1L << 32;
        src.nominalPositionStep = 1L << 32;
        src.stepCounter = 0L;
        src.state = AudioSource.SourceState.STOPPED;
        src.gain = 1.0f;
        src.pitch = 1.0f;

        src.distanceGain = 1.0f;
        src.dopplerShift = 1.0f;
        src.referenceDistance = 1.0f;
        src.rolloffFactor = 0.0f;
        src.filterState = 0;
        src.smoothing = 65536;
        src.outputSampleRate = 22050.0f;
    }

    public static void attachBuffer(AudioSource src, SoundBuffer buf)
    {
        src.buffer = buf;
        src.samplePosition = 0;
        src.bufferSampleRate = 22050.0f;
        // The step uses only the stored pitch, not dopplerShift; attaching also restarts playback
        // from the first sample.
        updateStep(src, src.pitch);
    }

    private static void updateStep(AudioSource src, float pitch)
    {
        src.rate = pitch;
        // E.g. equal rates and pitch 1.5 give 1.5 * 2^32 = 0x1_80000000, so each output sample
        // advances one and a half buffer samples.
        src.nominalPositionStep = (long)((src.bufferSampleRate / src.outputSampleRate * pitch) * (1L << 32));
        src.positionStep = src.nominalPositionStep;
        src.stepCounter = 0L;
    }

    public static void setPitch(AudioSource src, float pitch)
    {
        src.pitch = pitch;
        // Doppler from the last applySpatial call takes effect only when this runs.
        updateStep(src, src.pitch * src.dopplerShift);
    }

    public static int setGain(AudioSource src, float gain)
    {
        src.gain = gain;
        // The mixer uses volume, so a new distanceGain is heard only after setGain runs again.
        src.volume = src.gain * src.distanceGain;
        return AL10_AL_TRUE;
    }

    public static int startSource(AudioSource src)
    {
        if (src.buffer == null)
        {
            Log.v("audioUnitHelper","SourceStart called, source="+src+", buffer is NULL!");}
        else
        if(src.buffer.samples == null){
            Log.v("audioUnitHelper","SourceStart called, source="+src+", buffer="+src.buffer+".mData is NULL! ");
        }

        // A source without a buffer is still marked PLAYING; the mixer skips it, so it stays
        // silent. samplePosition is not reset here.
        if (src.state != AudioSource.SourceState.PLAYING)
        {
            src.state = AudioSource.SourceState.PLAYING;
        }

        return AL10_AL_NO_ERROR;
    }

    public static int stopSource(AudioSource src)
    {
        if (src == null)
        {
            return -2010;
        }

        AudioSource.SourceState prev = src.state;
        if (prev == AudioSource.SourceState.PLAYING)
        {
        }

        // The position is kept, so a later startSource resumes where it stopped unless
        // rewindSource runs first.
        src.state = AudioSource.SourceState.STOPPED;
        return AL10_AL_NO_ERROR;
    }

    public static int pauseSource(AudioSource src)
    {
        // Only a playing source becomes PAUSED; a stopped one stays STOPPED.
        if (src.state == AudioSource.SourceState.PLAYING)
        {
            src.state = AudioSource.SourceState.PAUSED;
        }

        return AL10_AL_NO_ERROR;
    }

    public static void rewindSource(AudioSource src)
    {
        src.samplePosition = 0;
    }

    public static boolean isLooping(AudioSource src)
    {
        return src.loop != false;
    }

    public static void enableLoop(AudioSource src)
    {
        src.loop = true;
    }

    public static void setDistanceModel(AudioSource src)
    {
        // With these values a source 600 units away gets gain 200 / (200 + 0.5 * 400) = 0.5.
        src.referenceDistance = 200.0f;
        src.rolloffFactor = 0.5f;
    }

    public static void seek(AudioSource src, int seconds)
    {
        src.samplePosition = (long)(seconds) << 32;
    }

    public static SoundBuffer getBuffer(AudioSource src)
    {
        return src.buffer;
    }

    public static AudioSource.SourceState getState(AudioSource src)
    {
        return src.state;
    }

	/* return codes */
	public static final int AL10_AL_TRUE                        = 1;

	public static final int AL10_AL_NO_ERROR                    = 0;

	    // reused scratch vector
	    private static vector scratch = new vector();

    /**
     * Only sources[0] is updated; sourceOffset is the offset from listener to source.
     */
    public static int applySpatial(AudioSource[] sources, vector sourceOffset, vector sourceVelocity, vector listenerSide)
    {
        float dist = VecMath.length(sourceOffset);
        
        VecMath.normalize(sourceOffset, scratch);
        // pan is the cosine between the direction to the source and listenerSide, within -1..1
        // when listenerSide has unit length.
        float pan = VecMath.dot(scratch, listenerSide);
        // A positive radial speed means the source moves away from the listener along the offset
        // direction.
        float radialSpeed =  VecMath.dot(scratch, sourceVelocity);
        
        
        
        // doppler factor, clamped to [0.125, 8]
        final float SPEED_OF_SOUND = 343.3f;
        // Clamping the radial speed at -343.3 keeps the divisor from reaching zero.
        float f = SPEED_OF_SOUND / (SPEED_OF_SOUND + Math.max(-SPEED_OF_SOUND, radialSpeed));
        // E.g. a source receding at 343.3 gives 343.3 / 686.6 = 0.5; approaching speeds raise f,
        // and the clamp holds it within 0.125..8.
        f = (float)Math.min(8, Math.max(0.125f, f));

        AudioSource src=sources[0];
        // The min caps gain at 1 for sources nearer than referenceDistance.
        src.distanceGain = Math.min(1.0f,src.referenceDistance/(src.referenceDistance+src.rolloffFactor*(dist-src.referenceDistance)));
        float smoothingFactor=(float)Math.pow(src.distanceGain, (2*src.bufferSampleRate)/src.outputSampleRate);
        
        // Smoothing falls with gain: equal rates and gain 0.5 give 0.5^2 = 0.25, i.e. 16384, a
        // stronger low-pass for distant sources; the clamp keeps it within 1..65536.
        src.smoothing=(int)Math.min(65536,Math.max(1, smoothingFactor*65536));
       src.dopplerShift=f;
        
        
        
        
        src.pan=pan;
        
        // NOTE: the gain is applied in AudioMixer
        return 1;
    }
}
