/*
 * Plays mono 16-bit samples through Java Sound on a daemon thread so callers don't block. play
 * stops any earlier preview, copies the samples and starts a worker; stop clears the shared
 * playing flag and interrupts it. The worker quits once the flag clears or it is no longer the
 * current worker, and reports failures through lastError.
 */
package net.bravirix.tstar.client.voice;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public final class VoicePreviewPlayer {
	private final AtomicBoolean playing = new AtomicBoolean(false);
	private volatile Thread worker;
	private volatile String lastError = "";

	public boolean isPlaying() {
		return playing.get();
	}

	public String getLastError() {
		return lastError;
	}

	public void clearLastError() {
		lastError = "";
	}

	public synchronized boolean play(short[] samples, int sampleRate) {
		// Runs even for rejected input, so a bad call still ends the previous preview.
		stop();
		if (samples == null || samples.length == 0 || sampleRate <= 0) {
			lastError = "No preview audio available.";
			return false;
		}

		short[] copy = samples.clone();
		playing.set(true);
		worker = new Thread(() -> runPlayback(copy, sampleRate), "tstar-voice-preview");
		worker.setDaemon(true);
		worker.start();
		return true;
	}

	public synchronized void stop() {
		playing.set(false);
		Thread t = worker;
		if (t != null) {
			t.interrupt();
		}

		worker = null;
	}

	private void runPlayback(short[] samples, int sampleRate) {
		AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
		try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
			line.open(format);
			line.start();
			// Holds 1024 samples per write, so 2500 samples go out as 1024, 1024, then 452.
			byte[] bytes = new byte[2048];
			for (int index = 0; playing.get() && worker == Thread.currentThread() && index < samples.length; ) {
				int batchSamples = Math.min(bytes.length / 2, samples.length - index);
				// Encode as 16-bit signed little-endian PCM
				int bi = 0;
				for (int i = 0; i < batchSamples; i++) {
					short s = samples[index + i];
					bytes[bi++] = (byte) (s & 0xFF);
					bytes[bi++] = (byte) ((s >> 8) & 0xFF);
				}

				line.write(bytes, 0, batchSamples * 2);
				index += batchSamples;
			}

			line.drain();
			line.stop();
			lastError = "";
		} catch (Exception e) {
			lastError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
		} finally {
			synchronized (this) {
				// Only the current worker clears the flag, so an old thread finishing late can't
				// mark a newer preview as stopped.
				if (worker == Thread.currentThread()) {
					playing.set(false);
				}
			}
		}
	}
}
