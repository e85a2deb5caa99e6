/*
 * Keeps a bounded, insertion-ordered list of clips and picks one clip of a requested mode at
 * random, in proportion to weight. Every public method is synchronized on the library, so an add,
 * pick or clear from one thread never sees another half done. VoiceDiskClipScanner replaces a disk
 * mode's clips by calling clearMode and then addClip for each cached clip.
 */
package net.bravirix.tstar.voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

// Clips bots can replay, oldest evicted first when full. Used from the server thread and the voice chat thread.
public class VoiceClipLibrary {

    private final int capacity;
    private final List<VoiceClipData> clips = new ArrayList<>();

    public VoiceClipLibrary(int capacity) {
        // Clamped to at least 1 so the eviction loop in addClip always leaves room; a capacity of
        // 0 or less gives a one-clip library.
        this.capacity = Math.max(1, capacity);
    }

    public synchronized void addClip(VoiceClipData clip) {
        if (clip == null || clip.samples == null || clip.samples.length == 0) {
            return;
        }
        while (clips.size() >= capacity) {
            clips.remove(0);
        }
        clips.add(clip);
    }

    public synchronized VoiceClipData getWeightedRandom(VoiceSourceMode mode, Random random) {
        VoiceSourceMode wanted = mode == null ? VoiceSourceMode.IN_GAME_RECORDING : mode;
        List<VoiceClipData> matching = new ArrayList<>();
        double total = 0.0;
        for (VoiceClipData clip : clips) {
            if (clip.mode == wanted) {
                matching.add(clip);
                total += Math.max(0.0, clip.weight);
            }
        }
        if (matching.isEmpty()) {
            return null;
        }
        // Every matching weight is zero or negative, so there is no proportion to follow and the
        // pick is uniform.
        if (total <= 0.0) {
            return matching.get(random.nextInt(matching.size()));
        }

        // Example: weights 1 and 3 give total 4; a draw of 0.5 gives r = 2.0, minus 1 is 1.0,
        // minus 3 is -2.0, so the second clip wins; the chances are 1/4 and 3/4.
        double r = random.nextDouble() * total;
        for (VoiceClipData clip : matching) {
            r -= Math.max(0.0, clip.weight);
            if (r < 0.0) {
                return clip;
            }
        }
        // Guards against floating-point rounding leaving r at or above 0 after the last
        // subtraction.
        return matching.get(matching.size() - 1);
    }

    public synchronized void clearMode(VoiceSourceMode mode) {
        clips.removeIf(clip -> clip.mode == mode);
    }

    public synchronized void clear() {
        clips.clear();
    }
}
