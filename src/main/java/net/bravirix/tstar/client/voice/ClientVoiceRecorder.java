/*
 * Captures up to six seconds of mono 16-bit microphone audio on a background daemon thread, then
 * resamples it to 48 kHz, limits its length, peak-normalizes it and saves it as a WAV.
 * startRecording launches the worker and stopRecording only lowers a flag that the capture loop
 * checks. While capturing, the worker publishes elapsed time through a volatile field and a
 * per-read amplitude bar array under the spectrum lock, which other threads poll through the
 * getters. When the worker ends, the saved path and samples, or an error message, are left in
 * fields for the caller to read.
 */
package net.bravirix.tstar.client.voice;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import net.bravirix.tstar.voice.VoiceAudioIO;

public final class ClientVoiceRecorder {
	private static final int TARGET_SAMPLE_RATE = 48000;
	private static final int[] CAPTURE_RATE_CANDIDATES = new int[] {48000, 44100, 32000, 22050, 16000, 8000};
	private static final int CHANNELS = 1;
	private static final int MAX_SECONDS = 6;
	/**
	 * Sized for the highest candidate rate: 48000 * 6 = 288000 samples.
	 */
	private static final int MAX_CAPTURE_SAMPLES = CAPTURE_RATE_CANDIDATES[0] * MAX_SECONDS;
	private static final int BARS = 384;

	/**
	 * Guarded by its own monitor: written by the worker and copied by readers.
	 */
	private final float[] spectrum = new float[BARS];
	private final AtomicBoolean recording = new AtomicBoolean(false);
	private Thread worker;
	private volatile double elapsedSeconds;
	private volatile String lastError;
	private volatile Path lastRecordedFile;
	/**
	 * Always assigned a finished array rather than filled in place.
	 */
	private volatile short[] lastRecordedSamples = new short[0];

	public boolean isRecording() {
		return recording.get();
	}

	public double getElapsedSeconds() {
		return elapsedSeconds;
	}

	public String getLastError() {
		return lastError;
	}

	public Path getLastRecordedFile() {
		return lastRecordedFile;
	}

	public short[] getLastRecordedSamples() {
		// Copied so callers cannot alter the stored clip.
		return Arrays.copyOf(lastRecordedSamples, lastRecordedSamples.length);
	}

	public float[] getSpectrumSnapshot() {
		synchronized (spectrum) {
			return Arrays.copyOf(spectrum, spectrum.length);
		}
	}

	public void clearError() {
		lastError = null;
	}

	public void stopRecording() {
		// Only lowers the flag; the worker notices on its next loop check, after any read in
		// progress returns.
		recording.set(false);
	}

	public boolean startRecording(Path gameDir, AudioDeviceInfo device, Consumer<Path> onSaved) {
		if (isRecording()) {
			return false;
		}

		// Reset before the flag goes up, so pollers do not see the previous run's error or time
		// next to isRecording true.
		lastError = null;
		elapsedSeconds = 0.0D;
		recording.set(true);
		worker = new Thread(() -> runCapture(gameDir, device, onSaved), "tstar-voice-recorder");
		// Daemon, so an unfinished capture does not keep the JVM alive.
		worker.setDaemon(true);
		worker.start();
		return true;
	}

	private void runCapture(Path gameDir, AudioDeviceInfo device, Consumer<Path> onSaved) {
		short[] bufferSamples = new short[MAX_CAPTURE_SAMPLES];
		int total = 0;
		try {
			CaptureLine opened = openLine(device);
			TargetDataLine line = opened.line();
			AudioFormat format = opened.format();
			// Clamped to at least 1 so the buffer size and the elapsed-time division stay
			// positive.
			int captureRate = Math.max(1, (int) format.getSampleRate());
			// The buffer is resized to the rate that actually opened, e.g. 44100 * 6 = 264600
			// samples.
			int maxCaptureSamples = captureRate * MAX_SECONDS;
			bufferSamples = new short[maxCaptureSamples];
			line.start();
			// 2048 bytes hold 1024 16-bit samples per read.
			byte[] readBuffer = new byte[2048];
			while (recording.get() && total < maxCaptureSamples) {
				int read = line.read(readBuffer, 0, readBuffer.length);
				// An empty read just goes back to re-check the flag and the cap.
				if (read <= 0) {
					continue;
				}

				// 16-bit signed little-endian PCM
				int sampleCount = read / 2;
				// The cap is also checked per sample, so samples past it are dropped in the middle
				// of a buffer.
				for (int i = 0; i < sampleCount && total < maxCaptureSamples; i++) {
					int lo = readBuffer[i * 2] & 0xFF;
					// lo is masked to stop sign extension while hi keeps its sign, e.g. bytes
					// 0x34, 0xFF give (-1 << 8) | 0x34 = -204.
					int hi = readBuffer[i * 2 + 1];
					bufferSamples[total++] = (short) ((hi << 8) | lo);
				}

				// Based on the capture rate, e.g. 22050 samples at 44100 Hz is 0.5 s.
				elapsedSeconds = total / (double) captureRate;
				// The bars reflect only the latest read, not the whole clip.
				updateSpectrum(readBuffer, read);
			}

			line.stop();
			line.close();
			// The flag goes false before processing and writing, so lastRecordedFile and onSaved
			// follow a little after isRecording turns false.
			recording.set(false);
			// Stopped before any sample arrived: nothing is saved and the previous clip fields
			// stay as they were.
			if (total <= 0) {
				return;
			}

			short[] recorded = Arrays.copyOf(bufferSamples, total);
			// Output is always 48 kHz, whichever candidate rate opened.
			short[] resampled = VoiceAudioIO.resampleLinear(recorded, captureRate, TARGET_SAMPLE_RATE);
			// Peaks are scaled to 26000 out of the 16-bit maximum 32767.
			short[] normalized = VoiceAudioIO.normalizePeak(VoiceAudioIO.limitToMaxDuration(resampled, TARGET_SAMPLE_RATE), 26000);
			lastRecordedSamples = normalized;
			Path written = RecordedClipWriter.writeRecordedClip(gameDir, normalized, TARGET_SAMPLE_RATE);
			lastRecordedFile = written;
			if (onSaved != null) {
				onSaved.accept(written);
			}
		} catch (Throwable t) {
			recording.set(false);
			// Falls back to the exception's simple class name when it carries no message.
			lastError = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
		}
	}

	// Tries each candidate rate in order and returns the first line that opens.
	private CaptureLine openLine(AudioDeviceInfo device) throws Exception {
		Mixer mixer = null;
		// With no device, or a device lacking mixer info, the system default capture line is used.
		if (device != null && device.mixerInfo() != null) {
			mixer = AudioSystem.getMixer(device.mixerInfo());
		}

		// Shadows the field; only the last rate's failure is rethrown.
		Exception lastError = null;
		for (int rate : CAPTURE_RATE_CANDIDATES) {
			// Signed little-endian, matching the byte decoding in runCapture and updateSpectrum.
			AudioFormat format = new AudioFormat(rate, 16, CHANNELS, true, false);
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
			try {
				TargetDataLine line = mixer != null
					? (TargetDataLine) mixer.getLine(info)
					: (TargetDataLine) AudioSystem.getLine(info);
				line.open(format);
				return new CaptureLine(line, format);
			} catch (Exception e) {
				lastError = e;
			}
		}

		if (lastError != null) {
			throw lastError;
		}

		throw new IllegalStateException("No supported recording format");
	}

	// Mean absolute amplitude per block of samples, scaled into [0, 1].
	private void updateSpectrum(byte[] readBuffer, int read) {
		int sampleCount = read / 2;
		if (sampleCount <= 0) {
			return;
		}

		float[] bars = new float[BARS];
		// With 1024 samples and 384 bars, block is 1024 / 384 = 2, so bars cover samples 0 to 767
		// and the rest of the read is not counted; with fewer than 384 samples, block is 1 and
		// bars past sampleCount stay 0.
		int block = Math.max(1, sampleCount / BARS);
		for (int b = 0; b < BARS; b++) {
			int from = b * block;
			int to = Math.min(sampleCount, from + block);
			if (from >= to) {
				continue;
			}

			double sumAbs = 0.0D;
			for (int i = from; i < to; i++) {
				int lo = readBuffer[i * 2] & 0xFF;
				int hi = readBuffer[i * 2 + 1];
				short s = (short) ((hi << 8) | lo);
				sumAbs += Math.abs(s) / 32768.0D;
			}

			// The mean is scaled by 1.8 and then capped, e.g. a mean of 0.25 gives 0.45, and any
			// mean above about 0.556 saturates at 1.
			bars[b] = (float) Math.min(1.0D, (sumAbs / (to - from)) * 1.8D);
		}

		// The copy happens under the lock so a snapshot never mixes two reads.
		synchronized (spectrum) {
			System.arraycopy(bars, 0, spectrum, 0, BARS);
		}
	}

	/**
	 * Pairs the opened line with the format that succeeded, whose rate drives buffer sizing and
	 * resampling.
	 */
	private record CaptureLine(TargetDataLine line, AudioFormat format) {
	}
}
