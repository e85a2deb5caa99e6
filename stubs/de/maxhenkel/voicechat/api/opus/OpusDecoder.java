// Stand-in for Simple Voice Chat's API (de.maxhenkel.voicechat.api): plain replacement so the mod runs without the voice chat mod.
// Decodes Opus packets to 48 kHz mono PCM through the Concentus Opus codec.
package de.maxhenkel.voicechat.api.opus;

import java.util.Arrays;

import io.github.jaredmdobson.concentus.OpusException;

public class OpusDecoder {

    private static final int MAX_FRAME_SIZE = 5760;

    private io.github.jaredmdobson.concentus.OpusDecoder decoder;

    public OpusDecoder() {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(OpusEncoder.SAMPLE_RATE, 1);
        } catch (OpusException e) {
            throw new IllegalStateException("Opus decoder: " + e.getMessage(), e);
        }
    }

    public short[] decode(byte[] opus) {
        if (decoder == null) {
            throw new IllegalStateException("Opus decoder closed");
        }
        short[] out = new short[MAX_FRAME_SIZE];
        try {
            int samples = decoder.decode(opus, 0, opus.length, out, 0, MAX_FRAME_SIZE, false);
            return Arrays.copyOf(out, samples);
        } catch (OpusException e) {
            throw new IllegalStateException("Opus decode: " + e.getMessage(), e);
        }
    }

    public void close() {
        decoder = null;
    }
}
