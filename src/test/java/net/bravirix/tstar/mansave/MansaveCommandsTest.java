/*
 * Checks the /mansave commands through Host.run: a spawned protector named Guard moves toward the
 * player, and clear removes it and reports how many it removed, including zero.
 */
package net.bravirix.tstar.mansave;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravirix.tstar.Host;

class MansaveCommandsTest {
    @TempDir
    Path dir;

    @Test
    void spawnedProtectorFollowsThePlayerAndClearRemovesIt() throws Exception {
        // The player moves to x 15, and 80 wait steps pass before the first listing.
        String out = Host.run(dir.resolve("world"), "wait 20", "/mansave spawn Guard", "tp 15 64 0", "wait 80",
                "entities", "/mansave clear", "entities");
        // Captures the x of the first Guard line; [\d.]+ takes no sign, so a negative x would not
        // match.
        Matcher guard = Pattern.compile("Guard \\[minecraft:overworld\\] ([\\d.]+) ").matcher(out);
        assertTrue(guard.find(), out);
        // An x above 8.0 means the protector reached past the halfway mark toward the player's x
        // of 15.
        assertTrue(Double.parseDouble(guard.group(1)) > 8.0, "the protector walks after the player: " + out);
        assertTrue(out.contains("Removed 1 Mansave Protectors."), out);
        // The search starts at the removal reply, so any Guard line in the later listing fails the
        // test.
        assertTrue(out.indexOf("Guard [", out.indexOf("Removed 1")) < 0, "gone after clear: " + out);
    }

    @Test
    void clearWithNoProtectors() throws Exception {
        // Only five wait steps and no spawn, so clear finds nothing and must still reply with a
        // count of 0.
        String out = Host.run(dir.resolve("world"), "wait 5", "/mansave clear");
        assertTrue(out.contains("Removed 0 Mansave Protectors."), out);
    }
}
