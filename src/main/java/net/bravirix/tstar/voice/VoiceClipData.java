/*
 * Holds one replayable voice clip: 16-bit PCM samples with their peak and RMS already measured, a
 * pick weight, the source mode (null becomes IN_GAME_RECORDING), an origin key, the sample rate
 * and the creation time.
 */
package net.bravirix.tstar.voice;

import java.util.UUID;

public class VoiceClipData {

    final UUID sourceId;
    final short[] samples;
    final int peak;
    final double rms;
    /**
     * Relative pick chance in VoiceClipLibrary.getWeightedRandom, where a negative value counts as
     * 0.
     */
    final double weight;
    final VoiceSourceMode mode;
    final String sourceKey;
    final int sampleRate;
    final long createdAtMillis;

    public VoiceClipData(UUID sourceId, short[] samples, int peak, double rms, double weight, VoiceSourceMode mode,
                         String sourceKey, int sampleRate, long createdAtMillis) {
        this.sourceId = sourceId;
        this.samples = samples;
        this.peak = peak;
        this.rms = rms;
        this.weight = weight;
        this.mode = mode == null ? VoiceSourceMode.IN_GAME_RECORDING : mode;
        this.sourceKey = sourceKey;
        this.sampleRate = sampleRate;
        this.createdAtMillis = createdAtMillis;
    }
}
