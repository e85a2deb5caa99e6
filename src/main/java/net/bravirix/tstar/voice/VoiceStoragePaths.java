package net.bravirix.tstar.voice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

// Voice clip folders under a root: the client's game directory or the server's directory (the same in singleplayer).
public final class VoiceStoragePaths {

    private VoiceStoragePaths() {}

    public static Path recordDir(Path gameDir) {
        return gameDir.resolve("tstar").resolve("voice").resolve("recordings");
    }

    public static Path uploadDir(Path gameDir) {
        return gameDir.resolve("tstar").resolve("voice").resolve("uploads");
    }

    public static void ensureAll(Path gameDir) throws IOException {
        Files.createDirectories(recordDir(gameDir));
        Files.createDirectories(uploadDir(gameDir));
    }
}
