/*
 * Drives a hosted server through scripted console lines on a flat world and parses the printed
 * entity rows to follow bots tick by tick. Each test builds a command list, often repeating a wait
 * and entities pair through lines, runs it with Host.run in a fresh temp world, and reads
 * positions and health back with track and max. Several tests split the output at a marker
 * message, so that rows before and after a setting change or an event are judged separately.
 */
package net.bravirix.tstar.bot;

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
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.bravirix.tstar.Host;

/** The bots' AI tick by tick on the flat world: chasing, stepping, mining, towering, melee, groups, respawn. */
class BotAiTest {
    /**
     * JUnit supplies a new directory per test, so each Host.run starts a fresh world.
     */
    @TempDir
    Path dir;

    // Each `entities` line of that name: x, y, z, health.
    private static List<double[]> track(String out, String name) {
        // The name goes into the regex unescaped, so it must be plain letters; (?m) anchors each
        // row at a line start and the bracketed dimension is skipped. For example, "Alice
        // [minecraft:overworld] 12.30 64.00 0.50 health 20.0" gives {12.3, 64.0, 0.5, 20.0}.
        Matcher m = Pattern.compile("(?m)^" + name + " \\[\\S+\\] (\\S+) (\\S+) (\\S+) health (\\S+)").matcher(out);
        List<double[]> rows = new ArrayList<>();
        while (m.find()) rows.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
                Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))});
        return rows;
    }

    private static double max(List<double[]> rows, int column) {
        // Column 0 is x, 1 is y and 3 is health. With no rows the result is NaN, which makes every
        // < or > comparison false and fails assertEquals, so a bot that never appears fails the
        // test.
        return rows.stream().mapToDouble(r -> r[column]).max().orElse(Double.NaN);
    }

    /**
     * Copies head and then appends the each lines times times in order; lines(in, 7, "wait 20",
     * "entities") adds 14 lines, an entities dump every 20 ticks.
     */
    private static List<String> lines(List<String> head, int times, String... each) {
        List<String> all = new ArrayList<>(head);
        for (int i = 0; i < times; i++) all.addAll(List.of(each));
        return all;
    }

    @ParameterizedTest
    @ValueSource(strings = {"ASTAR", "DIJKSTRA", "DUMB"})
    void chasesThePlayerOverAStepThroughAWallAndHitsHim(String mode) throws Exception {
        // The same course runs once per path mode; the mode's confirmation message is asserted
        // below.
        List<String> in = new ArrayList<>(List.of("wait 20", "/bot settings pathmode " + mode));
        for (int z = -6; z <= 6; z++) in.add("setblock 8 64 " + z + " minecraft:stone");          // a 1-block step
        for (int z = -3; z <= 3; z++) in.addAll(List.of("setblock 13 64 " + z + " minecraft:stone",
                "setblock 13 65 " + z + " minecraft:stone"));                                      // a 2-high wall
        in.addAll(List.of("/bot create Alice 1", "wait 10", "tp 20.5 64 0.5")); // the player runs: the bot stops idling
        String out = Host.run(dir.resolve("world"), lines(in, 7, "wait 20", "entities").toArray(String[]::new));
        assertTrue(out.contains("Path mode set to " + mode), out);
        // An x above 15 means the bot got past both the step at x 8 and the wall at x 13.
        assertTrue(max(track(out, "Alice"), 0) > 15.0, "past the step and the wall: " + out);
        // No crack line for any block at x 8, y 64, so the step was never damaged.
        assertFalse(out.contains("Block 8 64 "), "the step is jumped, not mined: " + out);
        // Crack stage 9 on a wall block at y 64 or 65 shows that at least one wall block was mined
        // through its last stage.
        assertTrue(Pattern.compile("Block 13 6[45] -?\\d \\(breaker \\d+\\) crack stage 9").matcher(out).find(), "mined through the wall: " + out);
        List<double[]> player = track(out, "Player");
        // The player's last row must show health below the 20 he started with.
        assertTrue(player.get(player.size() - 1)[3] < 20.0, "hit in melee range: " + out);
    }

    @Test
    void dijkstraMinesAFarWallAndTheBotTunnelsToAPlayerCloseBehindOne() throws Exception {
        // The player stands at z -8.5, behind a stone wall 5 wide and 3 high at z 8 that lies
        // between him and Bob's spawn at z 15.5.
        List<String> in = new ArrayList<>(List.of("wait 20", "/bot settings spawnmode NORMAL",
                "/bot settings pathmode DIJKSTRA", "tp 0.5 64 -8.5"));
        for (int x = -2; x <= 2; x++) for (int y = 64; y <= 66; y++) in.add("setblock " + x + " " + y + " 8 minecraft:stone");
        in.addAll(List.of("/bot spawn Bob 1 easy 0.5 64 15.5", "wait 80", "entities",  // flow field leads into the wall
                "setblock 0 64 12 minecraft:stone", "setblock 0 65 12 minecraft:stone", "tp 0.5 64 14.5", "wait 60", "entities"));
        String out = Host.run(dir.resolve("world"), in.toArray(String[]::new));
        // The first entities dump, with the player still at his start, splits the output: the far
        // wall's cracks must come before it and the near wall's after it.
        int moved = out.indexOf("Player [minecraft:overworld] 0.50 64.00 -8.50");
        assertTrue(moved > 0, out);
        String before = out.substring(0, moved), after = out.substring(moved);
        // Clears at x 0, z 8 on y 63 or 64 show that Bob dug through the bottom of the wall or
        // into the ground beneath it.
        assertTrue(Pattern.compile("Block 0 6[34] 8 \\(breaker \\d+\\) crack cleared").matcher(before).find(), "the far wall is mined: " + out);
        assertTrue(Pattern.compile("Block 0 64 12 \\(breaker \\d+\\) crack cleared").matcher(after).find(), "the near wall too: " + out);
        List<double[]> player = track(after, "Player");
        assertTrue(player.get(player.size() - 1)[3] < 20.0, "and the player is hit: " + out);
    }

    @Test
    void towersUpToAPlayerOnAPillarOnlyWhenTheSettingAllowsIt() throws Exception {
        List<String> in = new ArrayList<>(List.of("wait 20"));
        // A 4-high stone pillar at x 20; the player stands on its top at y 68, out of jumping
        // reach from the ground.
        for (int y = 64; y <= 67; y++) in.add("setblock 20 " + y + " 0 minecraft:stone");
        in.addAll(List.of("tp 20.5 68 0.5", "/bot settings allowtowering false", "/bot settings spawnmode NORMAL",
                "/bot spawn Alice 1 easy 18.5 64 0.5"));
        in = lines(in, 6, "wait 10", "entities");
        in.add("/bot settings allowtowering true");
        String out = Host.run(dir.resolve("world"), lines(in, 4, "wait 10", "entities").toArray(String[]::new));
        int on = out.indexOf("Allow towering set to true");
        // Both settings messages must appear, and on marks the switch, so rows are split at it.
        assertTrue(out.contains("Allow towering set to false") && on > 0, out);
        String before = out.substring(0, on), after = out.substring(on);
        // Staying below 65.5 keeps Alice within a jump of the ground at 64 while towering is off.
        assertTrue(max(track(before, "Alice"), 1) < 65.5, "only jumps while towering is off: " + out);
        // The player's health stays 20 in every row before the switch, so he was never reached.
        assertEquals(20.0, max(track(before, "Player"), 3), out);
        assertTrue(max(track(after, "Alice"), 1) >= 66.0, "pillars up with cobblestone: " + out);
        List<double[]> player = track(after, "Player");
        assertTrue(player.get(player.size() - 1)[3] < 20.0, "and hits the player up there: " + out);
    }

    @Test
    void enemyGroupsFightEachOtherAndADeletedGroupIsGone() throws Exception {
        // Red and Blue are enemy groups spawned 6 blocks apart near x 40, away from the player.
        // Run gets the ESCAPE role and spawns at x 5.5. FOO is expected to be rejected as a role.
        String out = Host.run(dir.resolve("world"), "wait 20", "/bot settings spawnmode NORMAL",
                "/bot group enemy add Red Blue", "/bot spawn Red 1 easy 40.5 64 0.5", "/bot spawn Blue 1 easy 46.5 64 0.5",
                "/bot group role Run ESCAPE", "/bot group role Run FOO", "/bot spawn Run 1 easy 5.5 64 0.5",
                "wait 60", "entities", "/bot group delete Red", "wait 2", "entities", "/bot list");
        assertTrue(out.contains("'Red' and 'Blue' are now enemies."), out);
        assertTrue(out.contains("Invalid role: FOO. Use HUNTER or ESCAPE."), out);
        int deleted = out.indexOf("Group 'Red' deleted permanently.");
        assertTrue(deleted > 0, out);
        String before = out.substring(0, deleted), after = out.substring(deleted);
        // A maximum below 20 for both means each had already taken damage in every row before the
        // delete.
        assertTrue(max(track(before, "Red"), 3) < 20.0 && max(track(before, "Blue"), 3) < 20.0, "they hit each other: " + out);
        assertEquals(20.0, max(track(before, "Player"), 3), "not the far player: " + out);
        // Run's x passing 8 shows it moved away from its spawn at 5.5.
        assertTrue(max(track(before, "Run"), 0) > 8.0, "the ESCAPE group runs from the player: " + out);
        // After the delete, Red has no rows while Blue still has some, and the list counts 2 bots,
        // Blue and Run, with no Red1.
        assertTrue(track(after, "Red").isEmpty() && !track(after, "Blue").isEmpty(), out);
        assertTrue(after.contains("Active bots: 2") && !after.contains("- Red1"), out);
    }

    @Test
    void aBotKilledByThePlayerRespawnsAtItsGroupSpawnpointOnlyWhileRespawnIsOn() throws Exception {
        // Three hits 11 ticks apart, so each attack lands after the previous hit's hurt cooldown;
        // with bothealth 2 they kill Alice.
        String[] kill = {"attack Alice", "wait 11", "attack Alice", "wait 11", "attack Alice"};
        List<String> in = new ArrayList<>(List.of("wait 20", "/bot gameplay bothealth 2", "/bot settings respawn true",
                "/bot create Alice 1", "/bot group spawnpoint set Alice 30.5 64 0.5", "wait 20"));
        in.addAll(List.of(kill));
        in.addAll(List.of("wait 2", "entities", "wait 100", "entities", "/bot list", "/bot settings respawn false"));
        in.addAll(List.of(kill));
        in.addAll(List.of("wait 110", "entities"));
        String out = Host.run(dir.resolve("world"), in.toArray(String[]::new));
        // A limit of -1 keeps trailing pieces, so two deaths give exactly three parts: before,
        // between and after.
        String[] parts = out.split("Alice died \\(killed by Player\\)", -1);
        assertEquals(3, parts.length, "killed twice: " + out);
        // Only the stretch after the first death up to the respawn-off message, so no rows from
        // the second kill are included.
        String afterFirst = parts[1].substring(0, parts[1].indexOf("Bot respawning set to false"));
        List<double[]> back = track(afterFirst, "Alice");
        // One row: the dump 2 ticks after the death has no Alice, and the one 100 ticks later has
        // her back.
        assertEquals(1, back.size(), "gone, then back: " + out);
        // Within 4 blocks of x 30.5, the group spawnpoint set above, not her creation point.
        assertTrue(Math.abs(back.get(0)[0] - 30.5) < 4.0, "back at the group spawnpoint: " + out);
        assertTrue(afterFirst.contains("Active bots: 1") && !afterFirst.contains("HP: 0.0"), "the dead bot left the list: " + out);
        // After the second death, the dump 110 ticks later has no Alice.
        assertTrue(track(parts[2], "Alice").isEmpty(), "stays dead with respawn off: " + out);
    }

    @Test
    void jumpsAStepAfterIdlingOnTheGroundForMoreThanSixSeconds() throws Exception {
        List<String> in = new ArrayList<>(List.of("wait 20", "/bot create Alice 1", "wait 150")); // idles by the player
        // A 1-block step across z -6..6 at x 8, placed after she has idled for 150 ticks.
        for (int z = -6; z <= 6; z++) in.add("setblock 8 64 " + z + " minecraft:stone");
        in.add("tp 20.5 64 0.5");
        String out = Host.run(dir.resolve("world"), lines(in, 5, "wait 10", "entities").toArray(String[]::new));
        // An x above 9 means she crossed the step at x 8.
        assertTrue(max(track(out, "Alice"), 0) > 9.0, "over the step: " + out);
    }

    @Test
    void climbingDownVinesOrDroppingOutOfACobwebHurtsOnlyForTheDropBelow() throws Exception {
        List<String> in = new ArrayList<>(List.of("wait 20", "/bot settings spawnmode NORMAL"));
        // A block of vines 9 by 7 from y 64 to 74; Vi spawns at its top.
        for (int x = 3; x <= 11; x++) for (int z = -3; z <= 3; z++) for (int y = 64; y <= 74; y++) {
            in.add("setblock " + x + " " + y + " " + z + " minecraft:vine");
        }
        // A cobweb layer at y 67 under Co's spawn at 70.6.
        for (int x = -3; x <= 3; x++) for (int z = 7; z <= 13; z++) in.add("setblock " + x + " 67 " + z + " minecraft:cobweb");
        in.addAll(List.of("/bot spawn Vi 1 easy 10.5 74 0.5", "/bot spawn Co 1 easy 0.5 70.6 10.5")); // 10 down the vines; 2.6 onto the web, 3 below it
        // 28 dumps 10 ticks apart cover 280 ticks.
        String out = Host.run(dir.resolve("world"), lines(in, 28, "wait 10", "entities").toArray(String[]::new));
        for (String bot : List.of("Vi", "Co")) {
            List<double[]> rows = track(out, bot);
            // Some row below 64.5 means the bot reached the ground.
            assertTrue(rows.stream().anyMatch(r -> r[1] < 64.5), bot + " got down: " + out);
            // Health exactly 20 in every row means no fall damage at all.
            assertTrue(rows.stream().allMatch(r -> r[3] == 20.0), bot + " unhurt: " + out);
        }
    }

    @Test
    void aBotTunnellingIntoAnUnbreakableWallGoesRoundItOnceThePlayerIsFar() throws Exception {
        List<String> in = new ArrayList<>(List.of("wait 20", "/bot settings spawnmode NORMAL"));
        // A barrier wall at x 3, 7 wide and 3 high, lies between Ba at x 6.5 and the player, who
        // later moves to x -10.5.
        for (int z = -3; z <= 3; z++) for (int y = 64; y <= 66; y++) in.add("setblock 3 " + y + " " + z + " minecraft:barrier");
        in.addAll(List.of("/bot spawn Ba 1 easy 6.5 64 0.5", "wait 60", "tp -10.5 64 0.5")); // no sight: it tunnels, then paths
        String out = Host.run(dir.resolve("world"), lines(in, 8, "wait 10", "entities").toArray(String[]::new));
        // The prefix "Block 3 6" matches any crack line at x 3 for y 60 to 69, so no wall block
        // was touched.
        assertFalse(out.contains("Block 3 6"), "the wall is not mined: " + out);
        // Some x below 0 means Ba got past the wall's side towards the player.
        assertTrue(track(out, "Ba").stream().anyMatch(r -> r[0] < 0.0), "round the wall: " + out);
    }
}
