/*
 * Tests pathing, cave detection and portal building in two ways: scripted Host runs that parse
 * printed entity rows and messages, and direct calls on a ServerLevel built in the test. The
 * script tests carve tunnels at y 50 and 51 with dig and read a bot's final position with last.
 * The direct tests check BotBuilding.buildNetherPortal's block layout, how far
 * CaveRegionDetector.isSameCave follows a tunnel, and that a CostSnapshot keeps its values after
 * the level changes.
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

import net.bravirix.tstar.Host;
import net.bravirix.tstar.pathfinding.CostSnapshot;
import net.bravirix.tstar.pathfinding.WorldCostCache;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Dijkstra paths (CostSnapshot), cave ambushes (CaveRegionDetector) and the bots' nether portals (BotBuilding). */
class CavesAndPortalsTest {
    @TempDir
    Path dir;

    // The last `entities` line of that name: dimension, x, y, z.
    private static String[] last(String out, String name) {
        // Only the last match is kept; the result is null if the name never appears, so a caller
        // indexing it would throw.
        Matcher m = Pattern.compile("(?m)^" + name + " \\[(\\S+)\\] (\\S+) (\\S+) (\\S+) ").matcher(out);
        String[] row = null;
        while (m.find()) row = new String[]{m.group(1), m.group(2), m.group(3), m.group(4)};
        return row;
    }

    private static void dig(List<String> in, int x, int z1, int z2) {
        // A 2-high tunnel along z at the given x; dig(in, 0, -11, 1) clears 13 columns, from z -11
        // to 1, at y 50 and 51.
        for (int z = z1; z <= z2; z++) in.addAll(List.of("setblock " + x + " 50 " + z + " minecraft:air", "setblock " + x + " 51 " + z + " minecraft:air"));
    }

    @Test
    void dijkstraModeLeadsTheBotAroundABedrockWallToThePlayer() throws Exception {
        // DIAGONAL is not a valid mode; its error message is asserted below.
        List<String> in = new ArrayList<>(List.of("wait 20", "/bot settings pathmode DIAGONAL", "/bot settings spawnmode NORMAL"));
        // A bedrock wall 7 wide from y 60 to 67 at z 20, between Bob's spawn at z 60.5 and the
        // player near the origin.
        for (int x = -3; x <= 3; x++) for (int y = 60; y <= 67; y++) in.add("setblock " + x + " " + y + " 20 minecraft:bedrock");
        in.addAll(List.of("/bot settings pathmode DIJKSTRA", "/bot spawn Bob 1 easy 0.5 64 60.5"));
        // Six dumps 60 ticks apart; only the last one is checked.
        for (int i = 0; i < 6; i++) in.addAll(List.of("wait 60", "entities"));
        String out = Host.run(dir.resolve("world"), in.toArray(String[]::new));
        assertTrue(out.contains("Invalid path mode. Use: ASTAR, DIJKSTRA, DUMB"), out);
        assertTrue(out.contains("Path mode set to DIJKSTRA"), out);
        String[] bob = last(out, "Bob");
        double x = Double.parseDouble(bob[1]), y = Double.parseDouble(bob[2]), z = Double.parseDouble(bob[3]);
        // Within 4 blocks horizontally of 0.5, 0.5, and at ground level 64 with 0.1 of slack.
        assertTrue(Math.hypot(x - 0.5, z - 0.5) < 4.0 && y >= 63.9, "reached the player on the ground: " + out);
    }

    @Test
    void tntCraftRunsInADugCaveAndRefusesInTheOpen() throws Exception {
        // This first tnt-craft comes while the player is still on the surface and is expected to
        // be refused.
        List<String> in = new ArrayList<>(List.of("wait 20", "/bot spawn Bob 1 easy -4.7 64 40.5", "wait 20", "/bot execute tnt-craft"));
        dig(in, 0, -11, 1);
        // The player is moved into the tunnel at y 50 before the second tnt-craft.
        in.addAll(List.of("tp 0.5 50 0.5", "/bot execute tnt-craft", "wait 15", "entities", "wait 65", "entities"));
        String out = Host.run(dir.resolve("world"), in.toArray(String[]::new));
        assertTrue(out.contains("[execute tnt-craft] Player is not in a cave."), out);
        assertTrue(out.contains("[execute tnt-craft] Triggered tnt-craft with bot 'Bob1'."), out);
        // A Bob row at y 50 with a negative z followed straight away by a tnt row: Bob came up the
        // tunnel behind the player and lit the TNT.
        assertTrue(Pattern.compile("Bob \\[minecraft:overworld\\] \\S+ 50\\.[01]0 -\\S+ .*\\ntnt \\[minecraft:overworld\\] ").matcher(out).find(),
                "the bot came up behind the player in the cave and lit a TNT: " + out);
        assertTrue(out.contains("Player died (killed by tnt)"), out);
    }

    @Test
    void tntAmbushStartsOnlyFromASpotInThePlayersDarkCave() throws Exception {
        List<String> in = new ArrayList<>(List.of("wait 20", "/bot spawn Bob 1 easy -4.7 64 60.5"));
        dig(in, 0, -1, 1);
        dig(in, 0, -11, -5); // a separate cave behind the player
        in.addAll(List.of("tp 0.5 50 0.5", "wait 20", "/bot execute tnt-craft"));
        dig(in, 0, -4, -2);  // joined, but through a cell under a shaft open to the sky
        for (int y = 52; y <= 63; y++) in.add("setblock 0 " + y + " -3 minecraft:air");
        // The attempt with the shaft open fails again; then the shaft's top at y 63 is closed and
        // the last attempt succeeds.
        in.addAll(List.of("/bot execute tnt-craft", "setblock 0 63 -3 minecraft:stone", "/bot execute tnt-craft"));
        in.addAll(List.of("tp 0.5 64 30", "wait 3", "entities")); // the player leaves the cave: the ambush is called off
        String out = Host.run(dir.resolve("world"), in.toArray(String[]::new));
        String failed = "[execute tnt-craft] Failed to find valid same-cave ambush start position.";
        int first = out.indexOf(failed);
        // Two separate failure messages: one for the separate caves and one for the sky-lit link.
        assertTrue(first >= 0 && out.indexOf(failed, first + 1) > first, "separate caves, then a sky-lit link: " + out);
        assertTrue(out.contains("[execute tnt-craft] Triggered tnt-craft with bot 'Bob1'."), "one dark cave: " + out);
        // Bob still appears, but no row shows him holding Tnt or Flint.
        assertTrue(Pattern.compile("(?m)^Bob \\[").matcher(out).find() && !Pattern.compile("(?m)^Bob .* holding (Tnt|Flint)").matcher(out).find(),
                "called off, the ambush gives the bot back what it held: " + out);
    }

    @Test
    void botsFollowThePlayerIntoTheNetherThroughThePortalTheyBuildAfterTheDelay() throws Exception {
        List<String> in = new ArrayList<>(List.of("wait 20", "/bot gamerule min_sec_range_nether_entering 2",
                "/bot gamerule max_sec_range_nether_entering 3", "/bot spawn Bob 1 easy -4.7 64 50.5", "wait 20"));
        // An obsidian frame 4 wide and 5 high at z 5 around a 2 by 3 portal at x 0..1, y 64..66.
        for (int x = -1; x <= 2; x++) for (int y = 63; y <= 67; y++) {
            boolean inside = x >= 0 && x <= 1 && y >= 64 && y <= 66;
            in.add("setblock " + x + " " + y + " 5 minecraft:" + (inside ? "nether_portal" : "obsidian"));
        }
        // 80 ticks in the portal; the bots' entrance: up to 20 ticks to notice, 2-3 s of delay, then 6-32 ticks.
        in.addAll(List.of("tp 0.5 64 5.5", "wait 85", "entities", "wait 25", "entities", "wait 100", "entities",
                "/bot remove", "tp 50.5 64 87.5", "wait 85", "entities")); // the bots' portal, in front of the player
        String out = Host.run(dir.resolve("world"), in.toArray(String[]::new));
        List<String> bob = new ArrayList<>(), player = new ArrayList<>();
        // Sorts rows by name and keeps the dimension and x, y, z of each.
        Matcher m = Pattern.compile("(?m)^(Bob|Player) \\[(\\S+)\\] (\\S+ \\S+ \\S+)").matcher(out);
        while (m.find()) (m.group(1).equals("Bob") ? bob : player).add(m.group(2) + " " + m.group(3));
        // The player's first two dumps, at ticks 85 and 110, both show him in the nether.
        assertEquals(List.of("minecraft:the_nether 0.50 64.00 0.50", "minecraft:the_nether 0.50 64.00 0.50"),
                player.subList(0, 2), "the player went through his portal: " + out);
        // Bob's dumps at ticks 85, 110 and 210 show the overworld twice, then the nether; after
        // /bot remove he has no more rows.
        assertEquals(List.of("minecraft:overworld", "minecraft:overworld", "minecraft:the_nether"),
                bob.stream().map(r -> r.split(" ")[0]).toList(), "the bot waits for the delay, then comes: " + out);
        // The player's fourth row, taken after he stood 85 ticks at the bots' portal in the
        // nether, must put him in the overworld at this point.
        assertEquals("minecraft:overworld 404.50 64.00 700.50", player.get(3), "their portal takes the player back: " + out);
    }

    @Test
    void netherPortalIsTwoWideThreeHighLitAlongXInAnObsidianFrame() {
        // A level used directly for setting and reading blocks, with no host running.
        ServerLevel level = new ServerLevel(null, Level.NETHER);
        BlockPos base = new BlockPos(10, 64, -3);
        new BotBuilding(null).buildNetherPortal(level, base);
        // Checks every cell of a box one block larger than the frame on each x and y side, for z
        // -1 to 1.
        for (int dx = -2; dx <= 3; dx++) for (int dy = -2; dy <= 4; dy++) for (int dz = -1; dz <= 1; dz++) {
            BlockState state = level.getBlockState(base.offset(dx, dy, dz));
            // The frame spans x -1..2 and y -1..3 in the base's z plane, 4 by 5; the inside spans
            // x 0..1 and y 0..2, a 2 by 3 portal on axis X.
            boolean frame = dz == 0 && dx >= -1 && dx <= 2 && dy >= -1 && dy <= 3;
            boolean inside = frame && dx >= 0 && dx <= 1 && dy >= 0 && dy <= 2;
            if (inside) assertEquals(Direction.Axis.X, state.getValue(NetherPortalBlock.AXIS), state.toString());
            else if (frame) assertTrue(state.is(Blocks.OBSIDIAN), dx + "," + dy + ": " + state);
            else assertFalse(state.is(Blocks.OBSIDIAN) || state.is(Blocks.NETHER_PORTAL), dx + "," + dy + "," + dz + ": " + state);
        }
    }

    @Test
    void isSameCaveFollowsATunnelAsFarAsTheBedAmbushLooks() {
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD);
        for (int x = 0; x <= 130; x++) {
            // A 2-high air tunnel 131 blocks long from x 0 to 130.
            level.setBlock(new BlockPos(x, 40, 0), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(new BlockPos(x, 41, 0), Blocks.AIR.defaultBlockState(), 3);
        }
        level.setBlock(new BlockPos(130, 40, 0), Blocks.RED_BED.defaultBlockState(), 3); // a solid spot counts by its neighbours
        level.setBlock(new BlockPos(130, 40, 3), Blocks.AIR.defaultBlockState(), 3);     // a pocket beside the tunnel's end
        assertTrue(CaveRegionDetector.isSameCave(level, new BlockPos(0, 40, 0), new BlockPos(130, 40, 0)));
        // z 1 and 2 are left as they are, so the pocket at z 3 is not joined to the tunnel and
        // counts as another cave.
        assertFalse(CaveRegionDetector.isSameCave(level, new BlockPos(0, 40, 0), new BlockPos(130, 40, 3)));
    }

    @Test
    void costSnapshotCopiesTheCacheCostsAndIsImpassableOutside() {
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD);
        level.setBlock(new BlockPos(2, 64, 0), Blocks.BEDROCK.defaultBlockState(), 3);
        WorldCostCache.getInstance().clear(); // its sections are shared by every level
        // Radius 4 around the origin; the checks below show the copy spans one block more, so (5,
        // 59, -5) is inside and x 6 is outside.
        CostSnapshot snap = CostSnapshot.captureFromCache(level, new BlockPos(0, 64, 0), 4);
        assertEquals(0, snap.getCost(0, 64, 0));                 // air
        assertEquals(-1, snap.getCost(2, 64, 0));                // bedrock
        assertTrue(snap.getCost(0, 63, 0) > 0);                  // grass: solid, mined at a cost
        assertTrue(snap.getCost(5, 59, -5) > 0);                 // the extra block around the radius is copied
        assertEquals(-1, snap.getCost(6, 64, 0));                // outside the copy
        level.setBlock(new BlockPos(0, 63, 0), Blocks.AIR.defaultBlockState(), 3);
        assertTrue(snap.getCost(0, 63, 0) > 0, "an immutable copy");
    }
}
