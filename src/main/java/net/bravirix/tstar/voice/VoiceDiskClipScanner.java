/*
 * Keeps a cache keyed by file path, holding each file's last-modified time, size and decoded clip
 * (or null), for the disk mode scanned last. scanAndImportIfDue scans at most once per 5 seconds
 * while the mode stays the same, and a mode switch clears the cache and scans at once. Each scan
 * lists the .wav and .mp3 files, drops cache entries for files that are gone and decodes new or
 * changed files through importClip. Only when something changed does it rebuild that mode's clips
 * in the library from the whole cache. The synchronized methods keep the cache and timestamps
 * consistent between callers.
 */
package net.bravirix.tstar.voice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.bravirix.tstar.TerminatorStarMod;

// Imports the clips of the disk modes (record folder / upload folder) into the clip library, rescanning now and then.
public class VoiceDiskClipScanner {

    private static final long RESCAN_INTERVAL_MILLIS = 5000L;

    private final Map<Path, DiskClip> known = new HashMap<>();
    private VoiceSourceMode lastMode;
    private long lastScanMillis;

    public synchronized void clear() {
        known.clear();
        lastMode = null;
        lastScanMillis = 0L;
    }

    public synchronized void scanAndImportIfDue(Path gameDir, VoiceSourceMode mode, VoiceClipLibrary library) {
        // IN_GAME_RECORDING has no folder here (only the record and upload folders), so no scan is
        // made for it.
        if (gameDir == null || mode == null || mode == VoiceSourceMode.IN_GAME_RECORDING) {
            return;
        }
        long now = System.currentTimeMillis();
        if (mode == lastMode && now - lastScanMillis < RESCAN_INTERVAL_MILLIS) {
            return;
        }
        // The stamp is set before scanning, so a scan that fails partway still waits the full
        // interval.
        lastScanMillis = now;

        // A mode switch counts as a change, so the new mode's clips in the library are replaced
        // even if its folder turns out empty.
        boolean changed = mode != lastMode;
        if (changed) {
            known.clear();
            lastMode = mode;
        }

        Path dir = mode == VoiceSourceMode.LOCAL_RECORDING ? VoiceStoragePaths.recordDir(gameDir) : VoiceStoragePaths.uploadDir(gameDir);
        List<Path> files = listAudioFiles(dir);
        // retainAll returns true when any cached file has vanished, which forces a rebuild so that
        // deleted files leave the library.
        changed |= known.keySet().retainAll(files);

        for (Path file : files) {
            long modified;
            long size;
            try {
                modified = Files.getLastModifiedTime(file).toMillis();
                size = Files.size(file);
            } catch (IOException e) {
                // An unreadable file is skipped this round, and any cache entry it already has is
                // kept.
                continue;
            }
            DiskClip old = known.get(file);
            // Same time and size means no decoding again, and this includes files that gave a null
            // clip before.
            if (old != null && old.modified == modified && old.size == size) {
                continue;
            }
            known.put(file, new DiskClip(modified, size, importClip(file, mode, modified)));
            changed = true;
        }

        if (changed) {
            // The rebuild is wholesale: the library has no per-file removal, so the mode is
            // cleared and every cached clip is added again.
            library.clearMode(mode);
            for (DiskClip disk : known.values()) {
                if (disk.clip != null) {
                    library.addClip(disk.clip);
                }
            }
        }
    }

    private static List<Path> listAudioFiles(Path dir) {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            for (Path path : stream.sorted().toList()) {
                String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                // The extension check is case-insensitive, so NAME.WAV counts; directories and
                // other non-regular entries are skipped.
                if (Files.isRegularFile(path) && (name.endsWith(".wav") || name.endsWith(".mp3"))) {
                    out.add(path);
                }
            }
        } catch (IOException e) {
            // A listing failure returns whatever was collected so far, and the caller then treats
            // any file not listed as removed.
            TerminatorStarMod.LOGGER.warn("Voice clip folder {} could not be listed: {}", dir, e.getMessage());
        }
        return out;
    }

    // Null when the file cannot be decoded or holds only silence (kept as known so it is not decoded again).
    private static VoiceClipData importClip(Path file, VoiceSourceMode mode, long modified) {
        VoiceAudioIO.PcmClip pcm;
        try {
            pcm = VoiceAudioIO.readAudio(file);
        } catch (IOException e) {
            TerminatorStarMod.LOGGER.warn("Voice clip {} skipped: {}", file.getFileName(), e.getMessage());
            return null;
        }

        // Samples are cut to the maximum duration before peak and RMS are measured, so both
        // describe the samples actually stored.
        short[] samples = VoiceAudioIO.limitToMaxDuration(pcm.samples(), pcm.sampleRate());
        int peak = 0;
        double sumSq = 0.0;
        for (short s : samples) {
            peak = Math.max(peak, Math.abs(s));
            sumSq += (double) s * s;
        }
        // An empty sample array also ends here, so the RMS division below never divides by zero.
        if (peak == 0) {
            return null;
        }
        // Example: samples 3 and -4 give sumSq 25 and rms sqrt(12.5), about 3.54, with peak 4.
        double rms = Math.sqrt(sumSq / samples.length);
        String key = file.toAbsolutePath().toString();
        // The name-based UUID comes from the absolute path, so the same file gets the same id on
        // every rescan; every disk clip gets weight 1.0.
        return new VoiceClipData(
            UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)),
            samples,
            peak,
            rms,
            1.0,
            mode,
            key,
            pcm.sampleRate(),
            modified
        );
    }

    /**
     * Cache entry: modified and size tell whether a file changed, and clip is null for a file that
     * could not be used.
     */
    private static final class DiskClip {

        private final long modified;
        private final long size;
        private final VoiceClipData clip;

        private DiskClip(long modified, long size, VoiceClipData clip) {
            this.modified = modified;
            this.size = size;
            this.clip = clip;
        }
    }
}
