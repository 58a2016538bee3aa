/*
 * Registers an H.264 and an AAC encoder with Robolectric so that code asking the platform for a
 * video/avc or audio/mp4a-latm encoder finds one. register() calls add() once for each format.
 * add() puts an encoder entry into ShadowMediaCodecList and binds the same name to a Codec
 * callback in ShadowMediaCodec. Each callback keeps its own state: Aac counts the input bytes it
 * has taken across calls, and Avc counts frames so that its idr_pic_id alternates. register() has
 * to run in each test before any encoder is looked up.
 */
package net.dorlevia.fsim;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stands in for a device's H.264 (video/avc) and AAC (audio/mp4a-latm) encoders, which Robolectric
 * does not list. Plain stand-ins: they take the frames and give a stream that the mp4 muxer accepts,
 * every picture a grey IDR picture of a 16x16 stream, every audio frame (one per 1024 samples) the
 * same short AAC frame.
 */
public final class DeviceEncoders {
    private DeviceEncoders() {
    }

    /** Lists both encoders for this run (Robolectric forgets them after each test). */
    public static void register() {
        // These sizes and rates only shape the listed capabilities. Avc's output is 16x16 whatever
        // it is fed, and Aac reads its channel count from the format passed to configure.
        add("standin.avc.encoder", MediaFormat.createVideoFormat("video/avc", 960, 540), new Avc());
        add("standin.aac.encoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new Aac());
    }

    private static void add(String name, MediaFormat format, ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true);
        // Only video capabilities get a color format list; audio entries have none.
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) caps.setColorFormats(new int[] {21});
        // The name given here must match the one in addEncoder below, because ShadowMediaCodec
        // finds the Codec by that name.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(caps.build()).build());
        // The input buffers are 1 << 20 = 1,048,576 bytes and the output buffers 1 << 12 = 4096
        // bytes. One Avc frame, 384 sample bytes plus its three headers, fits in an output buffer.
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 12, codec));
    }

    /**
     * The AAC encoder: as a device's, one frame for each 1024 samples taken, what is left over
     * carried to the next buffer; every frame the same short frame.
     */
    private static final class Aac implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * PCM bytes covered by one AAC frame; for stereo, 1024 × 2 × 2 = 4096.
         */
        private int frameBytes;
        /**
         * Bytes taken but not yet turned into a frame, carried from one process call to the next.
         */
        private int pending;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // 16-bit samples for each channel
            frameBytes = 1024 * 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Cleared on every configure, so a reconfigured codec does not start with bytes left
            // from its last run.
            pending = 0;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // At most one frame per call. With stereo (4096), 6000 bytes in gives a frame and
            // leaves 1904; a further 3000 makes 4904, which gives another frame and leaves 808. A
            // call that stays below 4096 writes nothing.
            pending += in.remaining();
            if (pending >= frameBytes) {
                pending -= frameBytes;
                out.put(new byte[] {0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c});
            }
        }
    }

    /** The H.264 encoder: every frame becomes a grey IDR picture of a 16x16 stream. */
    private static final class Avc implements ShadowMediaCodec.CodecConfig.Codec {
        private int frame;

        /**
         * Writes a 4-byte start code and the header byte, then packs the 0/1 string most
         * significant bit first. For example, "010" becomes "0101", is padded to "01010000", and
         * is written as 0x50. Any character other than 0 or 1 makes parseInt throw.
         */
        private static void nal(ByteBuffer out, int header, String bits) {
            // The appended 1 is the RBSP stop bit that H.264 requires before the zero padding.
            bits += "1";
            while (bits.length() % 8 != 0) bits += "0";
            out.put(new byte[] {0, 0, 0, 1, (byte) header});
            // Chunks above 127 become negative through the byte cast, but their bit pattern is
            // unchanged.
            for (int i = 0; i < bits.length(); i += 8) out.put((byte) Integer.parseInt(bits.substring(i, i + 8), 2));
        }

        /**
         * The input is ignored. Every call writes SPS, PPS and one IDR slice, so each output
         * buffer decodes by itself.
         */
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // SPS: baseline, level 3.0, poc type 2, one 16x16 macroblock; PPS: CAVLC defaults
            nal(out, 0x67, "01000010" + "11000000" + "00011110" + "1" + "1" + "011" + "010" + "0" + "1" + "1" + "1" + "1" + "0" + "0");
            nal(out, 0x68, "1" + "1" + "0" + "0" + "1" + "1" + "1" + "0" + "00" + "1" + "1" + "1" + "0" + "0" + "0");
            // IDR slice: first_mb 0, type I, pps 0, frame_num 0, idr_pic_id alternating, qp delta 0,
            // then its one macroblock as I_PCM, its samples mid grey
            String slice = "1" + "0001000" + "1" + "0000" + (frame++ % 2 == 0 ? "1" : "010") + "0" + "0" + "1" + "000011010";
            while (slice.length() % 8 != 0) slice += "0";
            // The sample count is 16 × 16 luma plus 2 × 8 × 8 chroma, 384 bytes, each 10000000
            // (128).
            nal(out, 0x65, slice + "10000000".repeat(16 * 16 + 2 * 8 * 8));
        }
    }
}
