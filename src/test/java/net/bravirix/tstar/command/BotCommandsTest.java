/*
 * Types /bot commands through Host.run and checks the replies and the "entities" listings in the
 * text it returns. Every run gets JVM properties that send skin look-ups to a closed local port.
 * inOrder requires each expected part to appear after the end of the previous match. positions
 * turns listing lines for a name into coordinate triples. Argument-parser refusals such as range
 * errors are checked among the replies, in the order the commands were typed.
 */
package net.bravirix.tstar.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravirix.tstar.Host;

/** The /bot commands typed by the player into the start (bots spawn once the skin look-up has failed fast). */
class BotCommandsTest {
    // Skin look-ups go to a closed local port, never to Mojang.
    private static final List<String> NO_MOJANG = List.of("-Dtstar.mojang.apiUrl=http://127.0.0.1:1", "-Dtstar.mojang.sessionUrl=http://127.0.0.1:1");

    /**
     * JUnit gives each test a fresh directory, holding the world folder.
     */
    @TempDir
    Path dir;

    /**
     * Every test in this class runs with the NO_MOJANG properties.
     */
    private String run(String... lines) throws Exception {
        return Host.run(dir.resolve("world"), NO_MOJANG, lines);
    }

    /** Each part appears, in this order. */
    private static void inOrder(String out, String... parts) {
        // Search start; moving it past each match means a repeated part needs its own later
        // occurrence: "Invalid difficulty." must appear twice.
        int at = 0;
        for (String part : parts) {
            int i = out.indexOf(part, at);
            assertTrue(i >= 0, "missing after " + at + ": " + part + "\n" + out);
            at = i + part.length();
        }
    }

    /** x, y, z of each `entities` line of that name. */
    private static List<double[]> positions(String out, String name) {
        // (?m) lets ^ match at each line start, and the space after the name keeps "Alice" from
        // matching a line for a name like "Alice1". The name goes into the pattern unescaped, so
        // it must contain no regex metacharacters.
        Matcher m = Pattern.compile("(?m)^" + name + " \\[\\S+\\] (\\S+) (\\S+) (\\S+)").matcher(out);
        // One x, y, z triple per matching line, in output order.
        return m.results().map(r -> new double[] {Double.parseDouble(r.group(1)), Double.parseDouble(r.group(2)), Double.parseDouble(r.group(3))}).toList();
    }

    @Test
    void createAndSpawnJoinBotsInTheirGroupAtThePlaceAndTheCommandRefusesBadAmountsAndDifficulties() throws Exception {
        // Every command naming X is out of range or has a bad difficulty, so none spawns a bot;
        // this is checked by the absence of X1 below.
        List<String> lines = new ArrayList<>(List.of("wait 20",
                "/bot create Alice 2",
                "/bot create Eve 1 difficulty.hard Steve 2 4",
                "/bot create X 101", "/bot create X 1 difficulty.foo",
                "/bot spawn X 26 difficulty.easy 0 64 0", "/bot spawn X 1 difficulty.bar 0 64 0",
                "/bot spawn Finn 1 difficulty.medium 4 64 4"));
        // a listing every tick: the first one that shows Finn has it where it spawned, a tick or two of walking aside
        for (int i = 0; i < 40; i++) lines.addAll(List.of("wait 1", "entities"));
        lines.addAll(List.of("/bot list", "/bot group phaseprogression Alice true"));
        String out = run(lines.toArray(String[]::new));
        // create caps the amount at 100 and spawn caps it at 25, and both refuse an unknown
        // difficulty. Only Alice (2), Eve (1) and Finn (1) spawn, giving 4 active bots.
        inOrder(out, "Spawning 2 bot(s) on EASY...", "Spawning 1 bot(s) on HARD...",
                "Integer must not be more than 100, found 101", "Invalid difficulty.",
                "Integer must not be more than 25, found 26", "Invalid difficulty.",
                "Spawning 1 bot(s) on MEDIUM at 4.0 64.0 4.0...", "Active bots: 4");
        assertTrue(out.contains("- Alice1 (HP: 20.0)") && out.contains("- Alice2 (HP: 20.0)") && out.contains("- Eve1 (HP: 20.0)"), out);
        assertTrue(out.contains("Group 'Alice' phase progression set to true (2 bot(s))."), out);
        assertFalse(out.contains("X1"), out);
        // manhunt spawn: a ring of radius 5.2 around the given point, one bot at angle 0 (+-0.5 at random, +-0.3 of walking)
        double[] finn = positions(out, "Finn").get(0);
        // At angle 0, x is 4.0 + 5.2 = 9.2 and z stays 4.0. The 0.8 tolerance is the 0.5 random
        // offset plus 0.3 for walking, while y must be exactly 64.0.
        assertTrue(Math.abs(finn[0] - 9.2) <= 0.8 && finn[1] == 64.0 && Math.abs(finn[2] - 4.0) <= 0.8, out);
        // the last listing (each one begins with the player)
        assertEquals(2, positions(out.substring(out.lastIndexOf("\nPlayer [")), "Alice").size(), out);
    }

    @Test
    void listShowsHealthAndRemoveAndDeleteallTakeBotsOut() throws Exception {
        // "/bot remove" with no name takes out the two bots that remain. deleteall without confirm
        // only warns, so Carl's two bots survive until the confirmed call.
        String out = run("wait 20", "/bot create Alice 2", "/bot create Bob 1", "wait 40",
                "/bot list", "/bot remove Alice1", "/bot list", "entities", "/bot remove", "/bot list",
                "/bot create Carl 2", "wait 40", "/bot deleteall", "/bot list", "/bot deleteall confirm", "/bot list", "entities");
        // "Alice [" falls between "Active bots: 2" and "Removed all", inside the single entities
        // listing taken while only Alice2 and Bob1 exist.
        inOrder(out, "Active bots: 3", "- Bob1 (HP: 20.0)", "Removed 1 bots.", "Active bots: 2", "Alice [", "Removed all 2 bots.", "Active bots: 0",
                "This will permanently delete all 2 bots (no respawn)!", "Type /bot deleteall confirm to proceed.", "Active bots: 2", "- Carl",
                "Permanently deleted 2 bots. They will NOT respawn.", "Active bots: 0");
        // Exactly one Alice line in the whole output: the one from the first listing, since the
        // last listing follows deleteall.
        assertEquals(1, positions(out, "Alice").size(), out);
        String end = out.substring(out.lastIndexOf("Active bots: 0"));
        // The tail from the last "Active bots: 0" holds only the final listing, and it shows no
        // bot of any group.
        assertTrue(positions(end, "Carl").isEmpty() && positions(end, "Alice").isEmpty() && positions(end, "Bob").isEmpty(), out);
    }

    @Test
    void aGuestWhoIsNoOperatorIsRefusedTheBotCommands() throws Exception {
        // The guest lines run as a second player who is not an operator. Both of their commands
        // fail as unknown, and the bot is still there afterwards.
        String out = run("wait 20", "/bot create Alice 1", "wait 40", "guest /bot list", "guest /bot deleteall confirm", "/bot list");
        inOrder(out, "Guest joined the game", "Unknown command", "Unknown command", "Active bots: 1");
        assertFalse(out.contains("Permanently deleted"), out);
    }

    @Test
    void aBotSpawnedAboveLavaStandsOnTheFirstSolidBlockAboveIt() throws Exception {
        // Normal spawn mode places the bot at the given point instead of on the manhunt ring, so
        // it stays over the lava column at 20.5, 20.5.
        List<String> lines = new ArrayList<>(List.of("wait 20", "setblock 20 63 20 minecraft:lava", "setblock 20 66 20 minecraft:stone",
                "/bot settings spawnmode normal", "/bot spawn Lara 1 difficulty.easy 20.5 64 20.5"));
        for (int i = 0; i < 20; i++) lines.addAll(List.of("wait 2", "entities"));
        String out = run(lines.toArray(String[]::new));
        // The earliest listing puts the bot at y 67.0, the top face of the stone block at y 66,
        // above the lava at y 63.
        assertEquals(67.0, positions(out, "Lara").get(0)[1], out); // on the stone, not on the lava
    }

    @Test
    void targetTeleportAndSpawnpointCommandsMoveBotsAndAnUnknownBotIsReported() throws Exception {
        // Respawn is on and bot health is 1, so one attack kills Alice. The wait of 105 covers
        // death and respawn before the last listing, and the "x" coordinate fails number parsing.
        String out = run("wait 20", "/bot settings respawn true", "/bot gameplay bothealth 1", "/bot create Alice 1", "wait 40",
                "/bot target Player", "/bot cleartarget", "tp 30.5 64 30.5", "/bot tp Alice1 Player", "/bot tp Nobody Player", "entities",
                "tp -20.5 64 10.5", "/bot tpall", "entities",
                "/bot setspawnpoint 40.5 64 40.5 Alice1", "/bot setspawnpoint 1 2 x Alice1", "attack Alice", "wait 105", "entities");
        inOrder(out, "Bots targeting Player", "Targets cleared.", "Teleported Alice1 to Player", "Bot 'Nobody' not found.",
                "Teleported 1 bots to you.", "Set spawnpoint for Alice1 to 40.5 64.0 40.5", "Expected number", "Alice died (killed by Player)");
        List<double[]> alice = positions(out, "Alice");
        // One listing after the tp, one after tpall and one after the respawn, each with Alice.
        assertEquals(3, alice.size(), out);
        // After "/bot tp" the bot is within one block of the player's 30.5, 30.5.
        assertTrue(Math.abs(alice.get(0)[0] - 30.5) < 1 && Math.abs(alice.get(0)[2] - 30.5) < 1, out);
        // After tpall it is near -20.5, 10.5, so x + 20.5 is close to zero.
        assertTrue(Math.abs(alice.get(1)[0] + 20.5) < 1 && Math.abs(alice.get(1)[2] - 10.5) < 1, out);
        // respawned at its spawnpoint (a few steps on)
        assertTrue(Math.abs(alice.get(2)[0] - 40.5) < 4 && Math.abs(alice.get(2)[2] - 40.5) < 4, out);
    }

    @Test
    void armorAndGiveChangeTheBotsEquipmentAndBadTiersOrItemsAreRefused() throws Exception {
        String out = run("wait 20", "/bot create Alice 1", "wait 40",
                "/bot armor leather", "/bot give minecraft:bow", "wait 1", "entities", "/bot armor wood", "/bot give minecraft:nosuch");
        // "armor 7" is the total armor points of a full leather set (1 + 3 + 2 + 1).
        inOrder(out, "Equipped leather armor on all bots.", "Gave Bow to all bots.", "holding Bow armor 7",
                "Unknown tier: wood", "Unknown item 'minecraft:nosuch'");
    }

    @Test
    void settingsGameruleAndGameplayReplyWithTheirValueAndRefuseBadValues() throws Exception {
        // Each valid setting is paired with a bad value where one is tested: greediness above 10,
        // node cap below 50, a nether range below 0 and voice volume above 2.0.
        String out = run("wait 5",
                "/bot settings pathmode dijkstra", "/bot settings pathmode FOO", "/bot settings greediness 2.5", "/bot settings greediness 11",
                "/bot settings smoothness 120", "/bot settings respawn false", "/bot settings mobtarget true", "/bot settings debugastar true",
                "/bot settings allowtowering true", "/bot settings spawnmode normal", "/bot settings spawnmode FOO",
                "/bot settings astar nodes 5000", "/bot settings astar nodes 10", "/bot settings astar dynamic false",
                "/bot settings astar fallback true", "/bot settings astar async false", "/bot settings persistentbots true",
                "/bot settings clearpersistent", "/bot settings foo",
                "/bot gamerule min_sec_range_nether_entering 10", "/bot gamerule max_sec_range_nether_entering -1",
                "/bot gameplay voicevolume 1.5", "/bot gameplay voicevolume 3", "/bot gameplay voicepersona true",
                "/bot gameplay voicemicname \"My Mic\"", "/bot gameplay voicemindelay 30", "/bot gameplay targetmode farthest",
                "/bot gameplay gearpersistence keep_and_drop", "/bot gameplay gearpersistence foo");
        // Replies repeat the stored value in its parsed form: the quoted mic name comes back
        // without quotes and the delay 30 comes back as 30.0. An unknown settings word gets the
        // parser's generic refusal.
        inOrder(out, "Path mode set to DIJKSTRA", "Invalid path mode. Use: ASTAR, DIJKSTRA, DUMB", "A* Greediness set to 2.5",
                "Double must not be more than 10.0, found 11.0", "Smooth aim set to 120ms", "Bot respawning set to false",
                "Mob targeting set to true", "A* Debug set to true", "Allow towering set to true", "Spawn mode set to NORMAL",
                "Invalid spawn mode: FOO", "A* node cap set to 5000", "Integer must not be less than 50, found 10",
                "A* dynamic mode: false", "A* fallback to Dumb*: true", "A* async threading: false", "Persistent bots set to true",
                "Persistent bot snapshots cleared.", "Incorrect argument for command",
                "Gamerule min_sec_range_nether_entering set to 10", "Integer must not be less than 0, found -1",
                "Gameplay [voiceVolume] = 1.5", "Double must not be more than 2.0, found 3.0", "Gameplay [voicePersona] = true",
                "Gameplay [voiceMicName] = My Mic", "Gameplay [voiceMinDelaySeconds] = 30.0", "Gameplay [targetMode] = farthest",
                "Gameplay [gearPersistence] = keep_and_drop", "Invalid gear persistence mode.");
    }
}
