package net.bravirix.tstar.voice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

// Voice clip folders (recording/record, recording/upload, as the Bot Manager screen names them) under a root:
// the client's game directory or the server's directory (the same in singleplayer).
public final class VoiceStoragePaths {

    private VoiceStoragePaths() {}

    public static Path recordDir(Path gameDir) {
        return gameDir.resolve("recording").resolve("record");
    }

    public static Path uploadDir(Path gameDir) {
        return gameDir.resolve("recording").resolve("upload");
    }

    public static void ensureAll(Path gameDir) throws IOException {
        Files.createDirectories(recordDir(gameDir));
        Files.createDirectories(uploadDir(gameDir));
    }
}
