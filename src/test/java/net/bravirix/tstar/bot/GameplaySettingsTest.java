/*
 * Checks that /bot gameplay and settings commands change bot behaviour, using either Host.run's
 * printed output or HostExample with extra input lines that sample live entities at chosen ticks.
 * Health, held items and redistribution are read from entities rows, while the A* node cap, thrown
 * pearls and arrow aim are read directly through the bot manager and the overworld's entity list.
 * The pearl and arrow tests count on each sampling line taking one tick, so the number of lines
 * sets the time window.
 */
package net.bravirix.tstar.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostExample;
import net.bravirix.tstar.Host;
import net.bravirix.tstar.api.TerminatorStarAPI;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.phys.Vec3;

class GameplaySettingsTest {
    @TempDir
    Path dir;

    @Test
    void newBotsGetTheSetHealthAndHoldTheGivenItem() throws Exception {
        // bothealth is set before the create, so Alice spawns with 40 health.
        String out = Host.run(dir.resolve("world"), "wait 5", "/bot gameplay bothealth 40", "/bot create Alice",
                "wait 20", "/bot give minecraft:diamond_sword", "wait 40", "entities");
        assertTrue(out.contains("Gave Diamond Sword to all bots."), out);
        assertTrue(Pattern.compile("Alice \\[.*health 40\\.0 holding Diamond Sword").matcher(out).find(), out);
    }

    @Test
    void redistributionFollowsItsSetting() throws Exception {
        // Each call runs in its own world directory, named after the setting.
        assertTrue(botX("false") < 100, "a bot stays behind while redistribution is off");
        assertTrue(botX("true") > 150, "a bot far behind is moved near the player");
    }

    @Test
    void dynamicAStarAdjustsTheNodeCapFromTheBotsCalculations() throws Exception {
        AtomicInteger cap = new AtomicInteger();
        // Reads the current cap from the manager implementation when the script reaches the cap
        // line.
        HostExample.EXTRA_INPUT.put("cap", () -> cap.set(((BotManagerImpl) TerminatorStarAPI.getBotManager()).getAStarNodeCap()));
        String input = String.join("\n", "wait 5", "/bot settings astar dynamic true", "/bot create Alice", "wait 20",
                "tp 40 64 0", "wait 80", "cap");
        HostExample.run(dir.resolve("world"), new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        assertTrue(cap.get() > 2500, "fast calculations raise the cap from 2500: " + cap.get());
    }

    @Test
    void pearlCooldownMultiplierSpacesTheOffensivePearls() throws Exception {
        Map<String, Set<Integer>> pearls = new ConcurrentHashMap<>(); // thrower -> pearls seen
        // Keeps pearl ids per throwing bot's name in a set, so one pearl seen on many ticks counts
        // once.
        HostExample.EXTRA_INPUT.put("pearls", () -> overworld().getAllEntities().forEach(e -> {
            if (e instanceof ThrownEnderpearl p && p.getOwner() instanceof Bot b)
                pearls.computeIfAbsent(b.getName().getString(), k -> ConcurrentHashMap.newKeySet()).add(p.getId());
        }));
        List<String> in = new ArrayList<>(List.of("wait 5", "/bot gameplay pearldimension 1", "/bot gameplay allowredistribution false",
                "/bot gameplay pearlcooldownmult 5", "/bot create Alice", "wait 20", "tp 150 64 0"));
        in.addAll(Collections.nCopies(10, "pearls"));
        // Trace: with multiplier 0.1, Bob's cooldown is 30 ± 100 ticks, at most 130, which fits
        // inside the 150 sampled ticks; Alice's, at multiplier 5, is 1500 ± 100, so she throws
        // only once.
        in.addAll(List.of("/bot gameplay pearlcooldownmult 0.1", "/bot create Bob", "wait 20", "tp 130 64 165"));
        in.addAll(Collections.nCopies(150, "pearls")); // one a tick
        run(in);
        // A player 75..200 blocks away (farther bots are removed) draws a pearl whenever the cooldown,
        // 300 * multiplier +- 100 ticks, is over.
        assertEquals(1, pearls.getOrDefault("Alice", Set.of()).size(), "Alice's next pearl waits 1400+ ticks: " + pearls);
        assertTrue(pearls.getOrDefault("Bob", Set.of()).size() >= 2, "Bob's comes within 130 ticks: " + pearls);
    }

    @Test
    void projAccuracyScalesTheBowBurstsAimJitter() throws Exception {
        Map<String, List<Double>> miss = new ConcurrentHashMap<>(); // setting -> how far each arrow's line passes the player
        Set<Integer> seen = ConcurrentHashMap.newKeySet();
        for (String v : List.of("0", "2")) HostExample.EXTRA_INPUT.put("aim" + v, () -> {
            ServerPlayer player = overworld().getServer().getPlayerList().getPlayers().stream().filter(p -> !(p instanceof Bot)).findFirst().orElseThrow();
            for (Entity e : overworld().getAllEntities()) {
                if (e instanceof Arrow a && seen.add(a.getId())) { // shot last tick, not moved yet
                    Vec3 m = a.getDeltaMovement();
                    // The horizontal distance from the player to the arrow's line: the 2D cross
                    // product of the motion with the arrow-to-player offset, divided by the
                    // motion's horizontal length. For example, motion (1, 0, 0) and a z offset of
                    // 0.01 give 0.01.
                    double off = Math.abs(m.x * (player.getZ() - a.getZ()) - m.z * (player.getX() - a.getX())) / m.horizontalDistance();
                    miss.computeIfAbsent(v, k -> Collections.synchronizedList(new ArrayList<>())).add(off);
                }
            }
            // Point-blank, the arrow's own spread (about 0.0003 blocks here) is far below the bot's jitter (up to 0.02 at 2).
            Bot bot = (Bot) TerminatorStarAPI.getBotManager().fetch().iterator().next();
            player.setInvulnerable(true);
            // Puts the player 0.15 blocks towards negative x of the bot every tick, so each shot
            // is point-blank.
            player.teleportTo(bot.getX() - 0.15, bot.getY(), bot.getZ());
        });
        List<String> in = new ArrayList<>(List.of("wait 5", "/bot create Alice 1 difficulty.easy skin 4 10", "wait 20",
                "/bot gameplay projaccuracy 0", "aim0", "/bot execute bow-burst"));
        in.addAll(Collections.nCopies(163, "aim0")); // 6 shots, 24..28 ticks apart
        in.addAll(List.of("/bot gameplay projaccuracy 2", "aim2", "/bot execute bow-burst"));
        in.addAll(Collections.nCopies(162, "aim2"));
        run(in);
        // Each arrow is measured only once, through seen, so each burst must give exactly 6
        // distances.
        assertTrue(miss.getOrDefault("0", List.of()).size() == 6 && miss.getOrDefault("2", List.of()).size() == 6, "two bursts of 6: " + miss);
        // The threshold 0.0018 sits between the arrow's own spread and the jitter expected at 2.
        assertTrue(Collections.max(miss.get("0")) < 0.0018, "projaccuracy 0 aims straight: " + miss);
        assertTrue(Collections.max(miss.get("2")) > 0.0018, "projaccuracy 2 spreads: " + miss);
    }

    private static ServerLevel overworld() {
        return ((BotManagerImpl) TerminatorStarAPI.getBotManager()).getServer().overworld();
    }

    private void run(List<String> lines) throws Exception {
        HostExample.run(dir.resolve("world"), new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
    }

    private double botX(String allow) throws Exception {
        // Pearls are off, so only redistribution can move Alice; the player goes to x 300, far
        // beyond the 20-block redistribution distance.
        String out = Host.run(dir.resolve("world-" + allow), "wait 5", "/bot gameplay allowpearl false",
                "/bot gameplay redistdistance 20", "/bot gameplay allowredistribution " + allow,
                "/bot create Alice", "wait 20", "tp 300 64 0", "wait 100", "entities");
        // Takes Alice's x from the single entities dump.
        Matcher bot = Pattern.compile("Alice \\[minecraft:overworld\\] (-?[\\d.]+) ").matcher(out);
        assertTrue(bot.find(), out);
        return Double.parseDouble(bot.group(1));
    }
}
