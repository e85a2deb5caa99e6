/*
 * Imports a user-chosen WAV or MP3 into the voice upload folder. It checks that the file exists
 * and has an allowed extension, decodes it, crops it to the requested window, peak-normalizes it
 * to 26000 and writes a 48 kHz WAV. previewWav runs the same checks and decoding but neither crops
 * nor saves, so a UI can show the whole clip before a window is chosen.
 */
package net.bravirix.tstar.client.voice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.bravirix.tstar.voice.VoiceAudioIO;
import net.bravirix.tstar.voice.VoiceStoragePaths;

public final class UploadedClipImporter {
	private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");

	private UploadedClipImporter() {
	}

	public static ImportedClip importWav(Path gameDir, Path sourceFile, double cropStart, double cropEnd) throws Exception {
		if (sourceFile == null || !Files.isRegularFile(sourceFile)) {
			throw new IllegalArgumentException("Missing source file");
		}

		// Lowercased so extensions such as .WAV or .Mp3 also pass.
		String name = sourceFile.getFileName().toString().toLowerCase();
		if (!name.endsWith(".wav") && !name.endsWith(".mp3")) {
			throw new IllegalArgumentException("Only WAV/MP3 files are supported");
		}

		VoiceAudioIO.PcmClip clip = VoiceAudioIO.readAudio(sourceFile);
		short[] cropped = VoiceAudioIO.crop(clip.samples(), clip.sampleRate(), cropStart, cropEnd);
		short[] normalized = VoiceAudioIO.normalizePeak(cropped, 26000);
		VoiceStoragePaths.ensureAll(gameDir);
		Path out = VoiceStoragePaths.uploadDir(gameDir).resolve("upload_" + TS.format(LocalDateTime.now()) + ".wav");

		VoiceAudioIO.writeWav(out, normalized, 48000);
		// Duration comes from the sample count at 48 kHz, e.g. 96000 samples is 2.0 s;
		// previewSamples is the same array that was written.
		return new ImportedClip(out, normalized.length / 48000.0D, 48000, normalized);
	}

	public static VoiceAudioIO.PcmClip previewWav(Path sourceFile) throws Exception {
		if (sourceFile == null || !Files.isRegularFile(sourceFile)) {
			throw new IllegalArgumentException("Missing source file");
		}

		String name = sourceFile.getFileName().toString().toLowerCase();
		if (!name.endsWith(".wav") && !name.endsWith(".mp3")) {
			throw new IllegalArgumentException("Only WAV/MP3 files are supported");
		}

		// Returns the decoded clip unchanged, at its own sample rate.
		return VoiceAudioIO.readAudio(sourceFile);
	}

	public record ImportedClip(Path savedPath, double durationSeconds, int sampleRate, short[] previewSamples) {
	}
}
