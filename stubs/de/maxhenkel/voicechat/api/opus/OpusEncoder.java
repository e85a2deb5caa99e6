// Stand-in for Simple Voice Chat's API (de.maxhenkel.voicechat.api): plain replacement so the mod runs without the voice chat mod.
// Encodes 20 ms frames (960 samples, 48 kHz mono) through the Concentus Opus codec.
package de.maxhenkel.voicechat.api.opus;

import java.util.Arrays;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

public class OpusEncoder {

    public static final int SAMPLE_RATE = 48000;
    public static final int FRAME_SIZE = 960;

    private io.github.jaredmdobson.concentus.OpusEncoder encoder;

    public OpusEncoder() {
        try {
            encoder = new io.github.jaredmdobson.concentus.OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            throw new IllegalStateException("Opus encoder: " + e.getMessage(), e);
        }
    }

    // One frame; a shorter input is padded with silence.
    public byte[] encode(short[] pcm) {
        if (encoder == null) {
            throw new IllegalStateException("Opus encoder closed");
        }
        short[] frame = pcm.length == FRAME_SIZE ? pcm : Arrays.copyOf(pcm, FRAME_SIZE);
        byte[] out = new byte[1500];
        try {
            int len = encoder.encode(frame, 0, FRAME_SIZE, out, 0, out.length);
            return Arrays.copyOf(out, len);
        } catch (OpusException e) {
            throw new IllegalStateException("Opus encode: " + e.getMessage(), e);
        }
    }

    public void close() {
        encoder = null;
    }
}
