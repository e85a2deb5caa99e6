/*
 * Checks persistent bots across two separate host JVMs started by Host.run on the same world
 * folder: the first run builds up bots and stops, and the second starts on what was saved. Results
 * come from the second run's stdout and from the saved NBT file, which is read after that run has
 * stopped as well.
 */
package net.bravirix.tstar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** Persistent bots: two starts of the host on the same world folder. */
class PersistenceTest {
    @TempDir
    Path dir;

    @Test
    void botsComeBackAfterARestartWithNamesGroupPhaseAndGearButClearedOnesDoNot() throws Exception {
        Path world = dir.resolve("world");
        // Alice is created and removed, then clearpersistent runs before Bob's group of 2 is
        // created with a trailing 3 and given diamond armor. Only the Bob bots may come back.
        Host.run(world, "wait 20", "/bot settings persistentbots true", "/bot create Alice 1", "wait 30", "/bot remove",
                "/bot settings clearpersistent", "/bot create Bob 2 difficulty.medium 3", "wait 30", "/bot armor diamond", "wait 5");
        String out = Host.run(world, "wait 30", "entities", "/bot list", "/bot group phaseprogression Bob false");

        // The bots are restored when the player reconnects, and both come back.
        assertTrue(out.contains("[PERSIST] Recreated 2 bots for reconnect of Player"), out);
        assertTrue(out.contains("Active bots: 2\n- Bob") && !out.contains("Alice"), out);
        // Counts output lines starting with "Bob [" and ending "armor 20". A full diamond set
        // gives 3 + 8 + 6 + 3 = 20 armor points.
        assertEquals(2, Pattern.compile("(?m)^Bob \\[.* armor 20$").matcher(out).results().count(), out); // diamond armor
        assertTrue(out.contains("Group 'Bob' phase progression set to false (2 bot(s))."), out);
        // The file, saved at the stop from the restored bots themselves.
        CompoundTag saved = NbtIo.readCompressed(world.resolve("data/tstar_persistent_bots.dat"), NbtAccounter.unlimitedHeap());
        List<CompoundTag> bots = saved.getList("bots").orElseThrow();
        assertEquals(2, bots.size());
        for (CompoundTag bot : bots) {
            // The trailing 3 from the first run's create command survives as the phase of both
            // bots.
            assertEquals(3, bot.getIntOr("phase", 0));
            assertEquals("Bob", bot.getStringOr("group_name", ""));
            assertEquals("minecraft:diamond_chestplate", bot.getCompound("chest").orElseThrow().getStringOr("id", ""));
        }
    }

    @Test
    void withTheSettingOffNothingIsRestored() throws Exception {
        Path world = dir.resolve("world");
        // Persistence is switched off after the bot exists, so the setting in force at the stop
        // decides.
        Host.run(world, "wait 20", "/bot create Bob 1", "wait 30", "/bot settings persistentbots false");
        String out = Host.run(world, "wait 30", "/bot list");

        assertTrue(out.contains("Active bots: 0"), out);
        assertFalse(out.contains("[PERSIST]"), out);
    }

    @Test
    void aDamagedFileDoesNotStopTheServerAndIsWrittenAnew() throws Exception {
        Path file = dir.resolve("world/data/tstar_persistent_bots.dat");
        Files.createDirectories(file.getParent());
        // Plain text where a compressed tag file is expected, so loading fails.
        Files.writeString(file, "not a tag file");
        String out = Host.run(dir.resolve("world"), "wait 20", "/bot create Bob 1", "wait 30", "/bot list");

        assertTrue(out.contains("Failed to load persistent bot storage"), out);
        assertTrue(out.contains("Active bots: 1\n- Bob1"), out);
        // At the stop the file is rewritten as a readable tag file that lists the one bot.
        assertEquals(1, NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getList("bots").orElseThrow().size());
    }
}
