/*
 * Runs the host inside this JVM on a script of input lines, and lets the test act as a calling mod
 * by mapping some of those lines to code that the host runs on the server thread when the line
 * comes up. Each test gathers what it observes into `seen` (or into small local arrays, which a
 * lambda can write to) during the run and asserts on it afterwards, sometimes together with the
 * captured stdout. The agent is written into the manager's private field by reflection.
 * Controllers go through TerminatorStarAPI and are unregistered in finally blocks, so a failed run
 * does not leave them registered.
 */
package net.bravirix.tstar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostExample;
import net.bravirix.tstar.api.BotController;
import net.bravirix.tstar.api.TerminatorStarAPI;
import net.bravirix.tstar.api.Terminator;
import net.bravirix.tstar.api.agent.Agent;
import net.bravirix.tstar.api.event.BotEvents;
import net.bravirix.tstar.bot.Bot;
import net.bravirix.tstar.bot.BotDifficulty;
import net.bravirix.tstar.bot.BotManagerImpl;
import net.bravirix.tstar.bot.PlayerBlockTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** The Fabric event hooks and the API for other mods: the host runs in this JVM and the test plays the calling mod between input lines. */
class EventHooksAndApiTest {
    /**
     * JUnit gives each test a fresh directory, and runHere puts the world inside it, so each test
     * starts on a new world.
     */
    @TempDir
    Path dir;

    /**
     * Filled by the action lambdas and the agent in the order the script reaches them. The
     * assertions index into it by position, so adding or moving an action that writes here shifts
     * every index after it.
     */
    private final List<String> seen = new ArrayList<>();

    /** Runs the host here on the input lines; actions (line -> code) run on the server thread when their line comes. Returns stdout. */
    private String runHere(Map<String, Runnable> actions, String... lines) throws Exception {
        // EXTRA_INPUT is static, so it is cleared before the new actions go in and again in
        // finally; otherwise one test's actions could fire on another test's lines.
        HostExample.EXTRA_INPUT.clear();
        HostExample.EXTRA_INPUT.putAll(actions);
        // The real stdout is kept so it can be put back in finally. Without that, every later test
        // would print into a buffer nobody reads.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // The lines are joined with newlines and given a trailing one, so the last command is
            // a complete line too.
            byte[] input = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
            // A nonzero result from the host fails the test before any of the caller's assertions
            // run.
            assertEquals(0, HostExample.run(dir.resolve("world"), new ByteArrayInputStream(input)));
        } finally {
            System.setOut(console);
            HostExample.EXTRA_INPUT.clear();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The API hands out the manager through its interface; the cast gives access to fetch,
     * getServer, createBot and the private fields the tests reach by reflection.
     */
    private static BotManagerImpl manager() {
        return (BotManagerImpl) TerminatorStarAPI.getBotManager();
    }

    /**
     * Looks a bot up by its full name ("/bot spawn Bob 1" yields "Bob1"). Gives null when no bot
     * has that name, and callers that chain a method onto the result need the bot to exist.
     */
    private static Bot bot(String name) {
        return (Bot) manager().fetch().stream().filter(t -> t.getBotName().equals(name)).findFirst().orElse(null);
    }

    /**
     * The first player on the server list. The assertions see this player as "Player", and the
     * guest lines add a second one.
     */
    private static ServerPlayer player() {
        return manager().getServer().getPlayerList().getPlayers().get(0);
    }

    /** An agent as another mod would put in (there is no setter: reflection); it records the events and cancels damage when asked. */
    private final class RecordingAgent implements Agent {
        /**
         * Toggled by the script's actions and read on each hit, so it decides whether the next
         * damage event is cancelled.
         */
        boolean cancel;

        @Override public void onFallDamage(BotEvents.BotFallDamageEvent e) {}
        /**
         * Records the amount and the attacker's name before applying the flag, so a cancelled hit
         * is still recorded.
         */
        @Override public void onPlayerDamage(BotEvents.BotDamageByPlayerEvent e) {
            seen.add("damage " + e.getDamage() + " by " + e.getDamager().getName().getString());
            e.setCancelled(cancel);
        }
        @Override public void onBotKilledByPlayer(BotEvents.BotKilledByPlayerEvent e) { seen.add("killed by player"); }
        @Override public void onBotDeath(BotEvents.BotDeathEvent e) { seen.add("death"); }
        @Override public void stopAllTasks() {}
    }

    private void health(String name) {
        seen.add("health " + bot(name).getHealth());
    }

    /**
     * Expected `seen` order: 0 health, 1 first hit, 2 health after it, 3 health after "cancel", 4
     * cancelled hit, 5 health after it, then the killing hit, the kill and the death. The agent
     * goes in before the spawn, and respawn is off, so the bot stays dead after the last hit.
     */
    @Test
    void hittingAndKillingABotGoThroughTheAgentWhichCanCancelTheDamage() throws Exception {
        RecordingAgent agent = new RecordingAgent();
        runHere(Map.of(
                "install agent", () -> {
                    try {
                        // The manager has no setter for its agent, so the private field "agent" is
                        // set directly.
                        Field field = BotManagerImpl.class.getDeclaredField("agent");
                        field.setAccessible(true);
                        field.set(manager(), agent);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                },
                "health", () -> health("Bob1"),
                "cancel", () -> agent.cancel = true,
                "strong", () -> {
                    agent.cancel = false;
                    // A base attack of 100 makes the next hit lethal.
                    player().getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(100);
                }),
                "wait 20", "install agent", "/bot settings respawn false", "/bot spawn Bob 1 difficulty.easy 3 64 0", "wait 30",
                "health", "attack Bob", "health", "cancel", "wait 11", "health", "attack Bob", "health", "strong", "wait 11", "attack Bob");

        assertEquals("damage 1.0 by Player", seen.get(1), seen.toString());
        // substring(7) strips "health " from the entry, so "health 20.0" parses as 20.0. The plain
        // hit must lower health by more than half a point.
        assertTrue(Float.parseFloat(seen.get(2).substring(7)) < Float.parseFloat(seen.get(0).substring(7)) - 0.5F, seen.toString());
        assertEquals("damage 1.0 by Player", seen.get(4), seen.toString());
        // Index 3 is read after "cancel", so this compares the health before and after the
        // cancelled hit.
        assertTrue(Float.parseFloat(seen.get(5).substring(7)) >= Float.parseFloat(seen.get(3).substring(7)), seen.toString()); // cancelled
        // After the lethal hit the agent sees the damage of 100.0 first, then the kill by a
        // player, then the death. With respawn off, nothing is recorded after that.
        assertEquals(List.of("damage 100.0 by Player", "killed by player", "death"), seen.subList(6, seen.size()));
    }

    @Test
    void respawningFarAwayDelaysTheRedistributionOfBotsFartherThan150Blocks() throws Exception {
        // The player stands at x 180 next to the far bot, then dies and respawns far from both
        // bots. The near bot at x 40 is within 150 blocks of the respawn point and the far one is
        // not.
        runHere(Map.of(
                "die in lava", () -> player().die(player().damageSources().lava()),
                "cooldowns", () -> seen.add(bot("Far1").getAI().redistributionCooldown + " " + bot("Near1").getAI().redistributionCooldown)),
                "wait 20", "tp 180.5 64 0.5", "/bot spawn Far 1 difficulty.easy 180 64 0", "/bot spawn Near 1 difficulty.easy 40 64 0",
                "wait 30", "die in lava", "wait 5", "cooldowns");

        // One entry holding two numbers: the far bot's cooldown, then the near bot's.
        String[] cooldowns = seen.get(0).split(" ");
        int far = Integer.parseInt(cooldowns[0]); // distance / 10 * 20 ticks, the distance ~180 blocks
        // With the bot about 180 blocks away, 180 / 10 * 20 gives 360, hence the window of 300 to
        // 400.
        assertTrue(far > 300 && far < 400, seen.toString());
        assertEquals("0", cooldowns[1]);
    }

    @Test
    void aBotFightingNextToItsTargetIsNotSilentlyKilledForBeingFarFromAnotherPlayer() throws Exception {
        // The "guest" line brings in a second player who stays at the spawn. Then the host player
        // moves to x 250.5, and the bot is created two blocks from them.
        runHere(Map.of(
                "create", () -> manager().createBot(new Vec3(252.5, 64, 0.5), "Ann", null, null),
                "alive", () -> seen.add(String.valueOf(bot("Ann") != null && bot("Ann").isAlive()))),
                "wait 20", "guest /bot list", "/bot settings respawn false", "tp 250.5 64 0.5", "create", "wait 300", "alive");
        // After 300 waits the bot must still be alive: being about 250 blocks from the guest does
        // not remove it while it is next to its own target.
        assertEquals(List.of("true"), seen); // the guest at the spawn is 250 blocks away
    }

    @Test
    void aBotWithASkinRespawnsWithIt() throws Exception {
        // Collects the values of the bot's "textures" properties as a list string, so one texture
        // gives one bracketed entry.
        Runnable skin = () -> seen.add(bot("Sam").getGameProfile().properties().get("textures").stream().map(p -> p.value()).toList().toString());
        // The bot is created with a texture value and signature. It is killed with an attack of
        // 100 and respawns (respawn is on), and the texture is read once before and once after.
        runHere(Map.of(
                "create", () -> manager().createBot(new Vec3(3.5, 64, 0.5), "Sam", "dGV4dHVyZXM=", "c2lnbmF0dXJl"),
                "strong", () -> player().getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(100),
                "skin", skin),
                "wait 20", "/bot settings respawn true", "create", "wait 5", "skin", "strong", "attack Sam", "wait 130", "skin");
        // Two equal entries show the respawned bot kept the texture value it was created with.
        assertEquals(List.of("[dGV4dHVyZXM=]", "[dGV4dHVyZXM=]"), seen);
    }

    @Test
    void aBotWithoutTargetFallsBackOnAPlayerInItsOwnDimension() throws Exception {
        WalkSouth still = new WalkSouth("Tom", true); // no default AI: the bot keeps no target
        try {
            // The host player goes to the Nether at the same coordinates where the bot is created,
            // while the guest stays at the spawn in the bot's dimension.
            String out = runHere(Map.of(
                    "nether", () -> player().teleportTo(manager().getServer().getLevel(Level.NETHER), 60.5, 64, 0.5, Set.of(), 0, 0, false),
                    "create", () -> {
                        // The controller suppresses the default AI for "Tom", so the bot never
                        // picks a target of its own and has to fall back on a player.
                        TerminatorStarAPI.registerBotController(still);
                        ((Bot) manager().createBot(new Vec3(60.5, 64, 0.5), "Tom", null, null)).getProgression().setPhaseProgressionEnabled(true);
                    },
                    "phase", () -> seen.add(String.valueOf(bot("Tom").getProgression().getPhase()))),
                    "wait 20", "guest /bot list", "nether", "create", "wait 40", "phase");
            assertEquals(List.of("1"), seen, out); // the player in the Nether at the same numbers is no trigger; the guest is
            // No Nether message in the output means the player in the other dimension was never
            // taken as the target.
            assertFalse(out.contains("target entered the Nether"), out);
        } finally {
            // Runs even when the run or an assertion fails.
            TerminatorStarAPI.unregisterBotController(still);
        }
    }

    @Test
    void noCaveAmbushTeleportsABotInTheNetherWhereNoBedCanRecordIt() throws Exception {
        // A one-element array, because the lambda cannot assign to a local variable.
        double[] dist = new double[1];
        runHere(Map.of(
                "cave", () -> { // the player in a pocket off a tunnel to a ring-shaped gallery 50-60 blocks away, under the Nether's stone
                    ServerLevel nether = manager().getServer().getLevel(Level.NETHER);
                    // Carves two-block-high air at y 40-41: a ring between radius 50 and 60, a
                    // tunnel along z 0 from x 0 to 50 that reaches the ring, and a pocket along x
                    // 0 from z 0 to 2 where the player stands.
                    for (int x = -61; x <= 61; x++) for (int z = -61; z <= 61; z++) {
                        double r = Math.hypot(x, z);
                        if ((r >= 50 && r <= 60) || (z == 0 && x >= 0 && x <= 50) || (x == 0 && z >= 0 && z <= 2)) for (int y = 40; y <= 41; y++)
                            nether.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                    }
                    player().teleportTo(nether, 0.5, 40, 2.5, Set.of(), 0, 0, false);
                    // The bot starts in the tunnel at x 10.5, about 10 blocks from the player at
                    // (0.5, 2.5).
                    Bot.createBot(nether, new Vec3(10.5, 40, 0.5), "Bob", null, BotDifficulty.EASY);
                },
                "dist", () -> dist[0] = bot("Bob").distanceTo(player())),
                "wait 20", "cave", "wait 30", "dist");
        // Any point of the gallery is at least about 50 - 2.5 = 47.5 blocks from the player, so a
        // distance under 30 means the bot was not moved there.
        assertTrue(dist[0] < 30, "the bot stays in the tunnel: " + dist[0]);
    }

    @Test
    void usingACraftingTablePlacingAndBreakingBlocksAreRecorded() throws Exception {
        UUID bedOwner = UUID.randomUUID();
        // Foot and head lie one block apart along z, matching Direction.SOUTH in the bed record
        // built below.
        BlockPos foot = new BlockPos(7, 64, 7);
        BlockPos head = new BlockPos(7, 64, 8);
        // Script: using the crafting table at 3 64 3, placing cobblestone onto 5 63 5 (the block
        // then checked at 5 64 5), putting both bed halves down, recording the bed, and then
        // breaking an unrelated block before breaking the bed's foot.
        runHere(Map.of(
                "hold cobblestone", () -> player().setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.COBBLESTONE)),
                "cave bed", () -> { // a cave ambush bed of a bot, as tryStartOneCaveAmbush records it
                    try {
                        // Takes the first declared constructor of the nested record class, so the
                        // arguments below must match that constructor's parameter order.
                        Constructor<?> bed = Class.forName(BotManagerImpl.class.getName() + "$CaveAmbushBed").getDeclaredConstructors()[0];
                        bed.setAccessible(true);
                        Field beds = BotManagerImpl.class.getDeclaredField("caveAmbushBeds");
                        beds.setAccessible(true);
                        @SuppressWarnings("unchecked") Map<UUID, Object> map = (Map<UUID, Object>) beds.get(manager());
                        // The map is keyed by the bot's UUID. The arguments are that UUID, the
                        // player's UUID, the dimension, foot, head, facing and a final 1.
                        map.put(bedOwner, bed.newInstance(bedOwner, player().getUUID(), player().level().dimension().identifier(), foot, head, Direction.SOUTH, 1));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                },
                "check", () -> seen.add(PlayerBlockTracker.isPlayerPlaced(new BlockPos(3, 65, 3)) + " " + PlayerBlockTracker.isPlayerPlaced(new BlockPos(5, 64, 5))
                        + " " + player().level().getBlockState(new BlockPos(5, 64, 5)).getBlock().getId()
                        + " " + manager().isBotReservedForCaveAmbush(bedOwner) + " " + player().level().getBlockState(head).getBlock().getId())),
                "wait 5", "hold cobblestone", "setblock 3 64 3 minecraft:crafting_table", "use 3 64 3", "use 5 63 5",
                "setblock 7 64 7 minecraft:red_bed", "setblock 7 64 8 minecraft:red_bed", "cave bed", "break 9 63 9", "check", "break 7 64 7", "check");

        // Breaking 9 63 9 leaves the reservation and the bed in place. Breaking the foot ends the
        // reservation, and the head turns to air.
        assertEquals(List.of("true true minecraft:cobblestone true minecraft:red_bed", "true true minecraft:cobblestone false minecraft:air"), seen);
    }

    /** Another mod's controller: counts its ticks per bot and walks the bot towards +z. */
    private static final class WalkSouth implements BotController {
        final String name;
        final boolean suppress;
        /**
         * Concurrent map, since tick runs during the host's run while the test reads the counts
         * once it is over.
         */
        final Map<String, Integer> ticks = new ConcurrentHashMap<>();

        WalkSouth(String name, boolean suppress) {
            this.name = name;
            this.suppress = suppress;
        }

        @Override public boolean controls(Terminator bot) { return bot.getBotName().equals(name); }
        @Override public void tick(Terminator bot) {
            ticks.merge(bot.getBotName(), 1, Integer::sum);
            // Keeps the bot's current vertical velocity and sets only the horizontal motion: 0.2
            // along +z each tick.
            bot.walk(new Vec3(0, bot.getVelocity().y, 0.2));
        }
        @Override public boolean suppressDefaultAi(Terminator bot) { return suppress; }
    }

    @Test
    void aRegisteredControllerTicksItsBotInPlaceOfTheDefaultAiUntilUnregistered() throws Exception {
        // The first controller replaces the default AI for Bob1; the second runs alongside it for
        // Bob2.
        WalkSouth alone = new WalkSouth("Bob1", true);
        WalkSouth alongside = new WalkSouth("Bob2", false);
        List<Vec3> at = new ArrayList<>();
        int[] ticksAtUnregister = new int[1];
        Object[] managers = new Object[2];
        // Each call adds two positions, so the list ends as Bob1, Bob2 at the first mark, at
        // unregister, and at the final mark (indices 0-5).
        Runnable mark = () -> { at.add(bot("Bob1").position()); at.add(bot("Bob2").position()); };
        try {
            runHere(Map.of(
                    "register", () -> {
                        // Both routes to the manager are captured on the server thread, where it
                        // is set up, and compared after the run.
                        managers[0] = TerminatorStarAPI.getBotManager();
                        managers[1] = TerminatorStarMod.getInstance().getManager();
                        TerminatorStarAPI.registerBotController(alone);
                        TerminatorStarAPI.registerBotController(alongside);
                    },
                    "mark", mark,
                    "unregister", () -> {
                        mark.run();
                        // The tick count at hand-back, checked later to prove that no tick came
                        // after unregistering.
                        ticksAtUnregister[0] = alone.ticks.get("Bob1");
                        TerminatorStarAPI.unregisterBotController(alone);
                    }),
                    "wait 20", "register", "/bot spawn Bob 2 difficulty.easy 20 64 0", "wait 30", "mark", "wait 30", "unregister", "wait 40", "mark");
        } finally {
            // Unregistering a controller that is already gone happens on the normal path, since
            // "unregister" already removed "alone".
            TerminatorStarAPI.unregisterBotController(alone);
            TerminatorStarAPI.unregisterBotController(alongside);
        }

        assertNotNull(managers[0]);
        assertSame(managers[1], managers[0]);
        // Each controller ticked only the bot its controls method matched by name.
        assertEquals(Set.of("Bob1"), alone.ticks.keySet());
        assertEquals(Set.of("Bob2"), alongside.ticks.keySet());
        assertEquals(ticksAtUnregister[0], alone.ticks.get("Bob1")); // handed back: no more ticks
        Vec3 bob1 = at.get(0), bob1Later = at.get(2), bob1Freed = at.get(4);
        assertEquals(bob1.x, bob1Later.x, 0.01, at.toString()); // the default AI did not chase the player at x 0.5
        assertTrue(bob1Later.z > bob1.z + 2, at.toString()); // the controller walked it
        // Bob2 still moved more than 2 blocks towards the player at x 0.5, so the default AI ran
        // next to the controller.
        assertTrue(at.get(3).x < at.get(1).x - 2, at.toString()); // Bob2: controller and default AI both ran
        // Once handed back, Bob1 moves towards the player in x as well.
        assertTrue(bob1Freed.x < bob1Later.x - 2, at.toString()); // Bob1 back to the default AI
    }

    @Test
    void theInternalBridgeShowsCrackProgressOnTheBlock() throws Exception {
        BlockPos pos = new BlockPos(3, 63, 0);
        // Breaker 7 gets stage 5 and then -1 on the same block. Breaker 8 is passed a String where
        // a level belongs.
        String out = runHere(Map.of("crack", () -> {
                    var level = player().level();
                    TerminatorStarAPI.getInternalBridge().sendBlockDestructionPacket((short) 7, level, 5, pos);
                    TerminatorStarAPI.getInternalBridge().sendBlockDestructionPacket((short) 7, level, -1, pos);
                    TerminatorStarAPI.getInternalBridge().sendBlockDestructionPacket((short) 8, "not a level", 5, pos);
                }),
                "wait 5", "crack");

        // Stage -1 is printed as "crack cleared", right after the stage 5 line.
        assertTrue(out.contains("Block 3 63 0 (breaker 7) crack stage 5\nBlock 3 63 0 (breaker 7) crack cleared\n"), out);
        // The call with a non-level object prints nothing.
        assertFalse(out.contains("(breaker 8)"), out);
    }
}
