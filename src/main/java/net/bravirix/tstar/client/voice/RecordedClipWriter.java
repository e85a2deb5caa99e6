/*
 * Writes recorded samples as a WAV into the record directory under the game folder, creating the
 * storage folders first and naming the file by local time down to the millisecond.
 */
package net.bravirix.tstar.client.voice;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.bravirix.tstar.voice.VoiceAudioIO;
import net.bravirix.tstar.voice.VoiceStoragePaths;

public final class RecordedClipWriter {
	private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");

	private RecordedClipWriter() {
	}

	public static Path writeRecordedClip(Path gameDir, short[] samples, int sampleRate) throws Exception {
		// Runs before the path is resolved so that the target directory exists.
		VoiceStoragePaths.ensureAll(gameDir);
		String fileName = "record_" + TS.format(LocalDateTime.now()) + ".wav";
		Path out = VoiceStoragePaths.recordDir(gameDir).resolve(fileName);
		VoiceAudioIO.writeWav(out, samples, sampleRate);
		return out;
	}
}
