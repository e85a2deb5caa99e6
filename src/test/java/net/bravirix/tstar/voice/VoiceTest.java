/*
 * Tests voice playback by writing synthetic WAV tones and feeding them to Host.run as mic speech,
 * as files in the recording folders, or as paths chosen in the manager screen. Each "audio player
 * … played" line is parsed into a bot id hash, a sample count and a peak. assertClipLength bounds
 * each sample count by the pitch ratios. The tests cover the loudness and mode gate on in-game
 * speech, the upload and local recording folders, and the screen's record, import, preview and
 * delete flow.
 */
package net.bravirix.tstar.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravirix.tstar.Host;

class VoiceTest {
    /**
     * Groups: 1 the bot's id, 2 the sample count, 3 the peak sample value.
     */
    private static final Pattern PLAYED = Pattern.compile("audio player on entity \\S+ \\((\\S+)\\) played \\d+ frames \\([\\d.]+ s, (\\d+) samples, peak (\\d+)");

    @TempDir
    Path dir;

    // A 220 Hz tone, 16-bit mono.
    private static Path wav(Path file, int rate, double seconds, int amplitude) throws IOException {
        // Frame count: for example 48000 × 5 = 240000 samples, stored in 480000 bytes.
        int n = (int) (rate * seconds);
        byte[] b = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            // A sine at the given amplitude; the tests use at most 12000, well inside the short
            // range.
            short s = (short) (amplitude * Math.sin(2 * Math.PI * 220 * i / rate));
            // Low byte first, then high byte, matching the little-endian format given to
            // AudioFormat below.
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        Files.createDirectories(file.getParent());
        // Signed 16-bit mono at the given rate, with n frames in the stream.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), new AudioFormat(rate, 16, 1, true, false), n),
                AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    // {bot uuid, samples, peak} of each playback in the text.
    private static List<long[]> played(String text) {
        List<long[]> out = new ArrayList<>();
        Matcher m = PLAYED.matcher(text);
        while (m.find()) out.add(new long[] {m.group(1).hashCode(), Long.parseLong(m.group(2)), Long.parseLong(m.group(3))});
        return out;
    }

    // Each playback is the clip, or the clip pitch-shifted by a ratio in [0.62, 1.12].
    private static void assertClipLength(List<long[]> plays, long clip) {
        assertFalse(plays.isEmpty());
        // For a 96000-sample clip the accepted range is 96000 / 1.12 − 1 ≈ 85713 up to 96000 /
        // 0.62 + 1 ≈ 154839; a higher pitch gives fewer samples.
        for (long[] p : plays) assertTrue(p[1] >= clip / 1.12 - 1 && p[1] <= clip / 0.62 + 1, "samples " + p[1] + " for a clip of " + clip);
    }

    @Test
    void inGameSpeechIsKeptOnlyWhenArmedAndLoudAndBotsReplayItProcessed() throws Exception {
        // The same 5 s tone at two amplitudes, 12000 and 1000, on either side of the keep level.
        Path loud = wav(dir.resolve("loud.wav"), 48000, 5, 12000);
        Path quiet = wav(dir.resolve("quiet.wav"), 48000, 5, 1000);
        // Equal minimum and maximum crop fix every kept clip at 2 s. Only the last loud speech
        // happens with persona on and the source set to in-game recording.
        String out = Host.run(dir.resolve("world"),
                "/bot gameplay voicepersona false", "/bot gameplay voicemindelay 0", "/bot gameplay voicemaxdelay 1",
                "/bot gameplay voicemincrop 2", "/bot gameplay voicemaxcrop 2", "/bot gameplay voicefxreverse true",
                "/bot gameplay voicefxradio false", "/bot create Alice 2", "wait 20",
                "mic " + loud, "wait 25",                                                          // persona off
                "/bot gameplay voicepersona true", "/bot gameplay voicesource upload", "mic " + loud, "wait 25", // disk mode
                "/bot gameplay voicesource in_game_recording", "mic " + quiet, "wait 25",          // below the keep level
                "mic " + loud, "wait 30");
        assertTrue(out.contains("Gameplay [voiceFxReverse] = true"), out);
        // 5 s of speech reported as 250 frames, which is 20 ms per frame.
        assertTrue(out.contains("[voicechat] Player spoke loud.wav: 250 frames (5.00 s)"), out);
        // nothing was kept before the last speech; then both bots replay 2 s clips, compressed and at 40 % volume
        assertTrue(out.indexOf("audio player") > out.lastIndexOf("spoke loud.wav"), out);
        List<long[]> plays = played(out);
        // A 2 s clip at 48 kHz is 96000 samples.
        assertClipLength(plays, 96000);
        Set<Long> bots = new HashSet<>();
        for (long[] p : plays) {
            bots.add(p[0]);
            // The bound works out to (long)(0.82 × 32767 × 0.88 × 0.4) + 1 = 9458, below the
            // recorded amplitude of 12000.
            assertTrue(p[2] > 0 && p[2] <= (long) (0.82 * 32767 * 0.88 * 0.4) + 1, "peak " + p[2]);
        }
        // Two distinct id hashes: each of Alice's two bots replayed at least once.
        assertEquals(2, bots.size(), out);
    }

    @Test
    void diskModesReplayTheClipsOfTheirFolderAndSkipOthers() throws Exception {
        // The upload folder holds one good 1 s clip, a fake WAV, a silent 2 s clip and a text
        // file; the record folder holds one 3 s clip.
        Path uploads = dir.resolve("recording/upload");
        wav(uploads.resolve("one.wav"), 44100, 1, 12000);
        Files.writeString(uploads.resolve("bad.wav"), "not audio");
        // A playback of this clip (96000 samples) would fall outside the 1 s range checked below,
        // so it must not play.
        wav(uploads.resolve("silent.wav"), 48000, 2, 0);
        Files.writeString(uploads.resolve("notes.txt"), "not audio");
        wav(dir.resolve("recording/record/three.wav"), 48000, 3, 12000);
        String out = Host.run(dir.resolve("world"),
                "/bot gameplay voicemindelay 0", "/bot gameplay voicemaxdelay 1", "/bot create Bob 1", "wait 20",
                "/bot gameplay voicesource upload", "/bot gameplay voicesync", "wait 40",
                "/bot gameplay voicesource local_recording", "/bot gameplay voicesync", "wait 40",
                "/bot gameplay voicesource UPLOAD", "/bot gameplay voicesource bogus");
        assertTrue(out.contains("Voice clip bad.wav skipped"), out);
        int upload = out.indexOf("Gameplay [voicesync] = ok (upload)");
        int local = out.indexOf("Gameplay [voiceSourceMode] = local_recording");
        int localSync = out.indexOf("Gameplay [voicesync] = ok (local_recording)");
        assertTrue(upload > 0 && local > upload && localSync > local, out);
        // The 1 s clip recorded at 44.1 kHz plays as 48000 samples, so output is at 48 kHz.
        assertClipLength(played(out.substring(upload, local)), 48000);
        String after = out.substring(localSync);
        // Between the local sync and the switch back, only the 3 s clip plays: 3 × 48000 = 144000
        // samples.
        assertClipLength(played(after.substring(0, after.indexOf("Gameplay [voiceSourceMode] = upload"))), 144000);
        assertTrue(after.contains("Gameplay [voiceSourceMode] = in_game_recording"), out);
    }

    @Test
    void botManagerScreenRecordsImportsPreviewsListsAndDeletesClips() throws Exception {
        // A 10 s tone given to the host as the mic, longer than the 6 s recording limit.
        Path mic = wav(dir.resolve("speech.wav"), 48000, 10, 12000);
        Path upload = wav(dir.resolve("long.wav"), 48000, 8, 12000);
        Path notes = Files.writeString(dir.resolve("notes.txt"), "not audio");
        String shot = "screenshot " + dir.resolve("s.png");
        // The clipboard lines supply the file path the Choose… button reads.
        String out = Host.run(dir.resolve("world"), List.of("-Dsounddevice.mic=" + mic),
                "wait 10", "key o", "click 30 171",                     // Vocals tab
                "click 796 138", "click 926 302", "wait 40",           // Local Recording, record (6 s max)
                "click 893 138", "clipboard " + notes, "click 889 278",    // Upload, Choose... a .txt
                "scroll -10", shot, "scroll 10",                        // the Vocal Status row, below the viewport
                "clipboard " + upload, "click 889 278", "click 345 324",     // Choose... the WAV, crop start
                "click 827 374", "click 911 374", "wait 10", shot,       // Import, Preview
                "click 40 196", shot,                                   // Voice Mgmt tab
                "click 818 165", "wait 10", "click 905 165", "wait 2", shot); // Preview, Delete the upload
        // Choosing the text file is refused by extension.
        assertTrue(out.contains("Only WAV/MP3 files are supported"), out);
        assertTrue(out.contains("Upload Crop Start: 1.98s"), out);
        assertTrue(out.contains("Upload Crop End: 6.00s"), out); // after the import, still in the file's timeline
        // The imported length is 6.00 − 1.98 = 4.02 s.
        assertTrue(out.contains("Upload | 4.02s"), out);
        assertTrue(out.contains("Local Recording | 6.00s"), out);
        // 4.02 s × 48000 = 192960 samples, played once by the Vocals tab preview and once by the
        // Voice Mgmt preview.
        assertEquals(2, out.split("speaker played 192960 samples", -1).length - 1, out); // the crop's preview, twice
        String last = out.substring(out.lastIndexOf("Screen text"));
        // The last screen dump, taken after Delete, still lists the recording but no longer the
        // upload.
        assertTrue(last.contains("Local Recording | 6.00s") && !last.contains("Upload | 4.02s"), out);
        try (var files = Files.list(dir.resolve("recording/upload"))) {
            // Deleting in the screen also removes the uploaded file from disk.
            assertEquals(0, files.count());
        }
        try (var files = Files.list(dir.resolve("recording/record"))) {
            Path recorded = files.findFirst().orElseThrow();
            // The 10 s mic input is cut at the 6 s limit: 6 × 48000 = 288000 frames.
            assertEquals(288000, AudioSystem.getAudioFileFormat(recorded.toFile()).getFrameLength());
        }
    }
}
