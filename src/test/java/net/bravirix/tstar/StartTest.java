/*
 * Starts the host in its own JVM, waits 40, and runs "/bot list". It checks the stdout for the
 * startup lines, the player's join, an empty bot list and the stop message.
 */
package net.bravirix.tstar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path dir;

    @Test
    void modStartsThroughItsEntrypointsAndAnswersBotList() throws Exception {
        String out = Host.run(dir.resolve("world"), "wait 40", "/bot list");
        assertTrue(out.contains("Terminator* initialization complete!"), out);
        assertTrue(out.contains("BotManager initialized."), out);
        assertTrue(out.contains("[JOIN_READY] player name='Player'"), out);
        assertTrue(out.contains("Active bots: 0"), out);
        assertTrue(out.contains("Stopping bots..."), out);
    }
}
