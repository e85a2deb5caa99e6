/*
 * Keeps the most recent audio samples in a fixed-size circular array and hands out copies of
 * random contiguous stretches of them. Every public method is synchronized on the instance, so
 * pushes and clip reads never interleave on writePos and size.
 */
package net.bravirix.tstar.voice;

import java.util.Random;

public class ShortRingBuffer {

    private final short[] data;
    private int writePos = 0;
    private int size = 0;

    public ShortRingBuffer(int capacity) {
        // Capacities below 1 become 1, so the modulo steps in randomClip never divide by zero.
        data = new short[Math.max(1, capacity)];
    }

    public synchronized void clear() {
        writePos = 0;
        size = 0;
    }

    public synchronized int size() {
        return size;
    }

    public synchronized void push(short[] samples) {
        if (samples == null || samples.length == 0) {
            return;
        }

        for (short s : samples) {
            data[writePos] = s;
            writePos++;
            if (writePos >= data.length) {
                writePos = 0;
            }
            // Size stops at capacity; after that, each sample overwrites the oldest one.
            if (size < data.length) {
                size++;
            }
        }
    }

    public synchronized short[] randomClip(Random random, int minLen, int maxLen) {
        if (size <= 0) {
            return new short[0];
        }

        int safeMin = Math.max(1, minLen);
        int safeMax = Math.max(safeMin, maxLen);
        int len = safeMin + random.nextInt((safeMax - safeMin) + 1);
        // For example, minLen 0 and maxLen 5 give lengths 1 to 5, then clamped to the samples
        // held.
        len = Math.min(len, size);
        if (len <= 0) {
            return new short[0];
        }

        // For example, capacity 8, writePos 2 and size 5 give (2 - 5 + 8) % 8 = 5.
        int oldestIndex = (writePos - size + data.length) % data.length;
        int maxStartOffset = Math.max(0, size - len);
        // The start stays at most size - len samples past the oldest, so the clip ends at or
        // before the newest sample.
        int startOffset = maxStartOffset == 0 ? 0 : random.nextInt(maxStartOffset + 1);
        int start = (oldestIndex + startOffset) % data.length;

        short[] out = new short[len];
        for (int i = 0; i < len; i++) {
            out[i] = data[(start + i) % data.length];
        }
        return out;
    }
}
