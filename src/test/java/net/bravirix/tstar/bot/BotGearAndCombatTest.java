/*
 * Runs the example host on scripted input and registers extra named input lines in
 * HostExample.EXTRA_INPUT that run Java code against the live bot, to check item swaps, shield
 * timing and elytra flight. Each custom line runs when the script reaches it, so its place among
 * wait lines sets the tick it samples. Samples go into CopyOnWriteArrayList or AtomicInteger
 * holders and are checked after run returns.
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostExample;
import net.bravirix.tstar.api.TerminatorStarAPI;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** A bot's gear (inventory, armor), its shield and its elytra. */
class BotGearAndCombatTest {
    @TempDir
    Path dir;

    /**
     * Takes the first bot the manager returns; each test creates one bot, so this is that bot.
     * Iterator.next throws NoSuchElementException if none exists.
     */
    private static Bot bot() {
        return (Bot) TerminatorStarAPI.getBotManager().fetch().iterator().next();
    }

    private void run(List<String> lines) throws Exception {
        // Joins the lines with newlines and feeds them to the host as a UTF-8 input stream.
        HostExample.run(dir.resolve("world"), new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void betterSwordAndArmorPickedUpAreSwappedInNotCopied() throws Exception {
        List<String> inventory = new CopyOnWriteArrayList<>();
        // Drops a diamond sword and a diamond chestplate as item entities at the bot's feet.
        HostExample.EXTRA_INPUT.put("drop", () -> {
            Bot bot = bot();
            for (ItemStack stack : List.of(new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.DIAMOND_CHESTPLATE)))
                bot.level().addFreshEntity(new ItemEntity(bot.level(), bot.getX(), bot.getY(), bot.getZ(), stack));
        });
        // Records the held item, the chest slot and the name of each non-empty inventory slot.
        HostExample.EXTRA_INPUT.put("inventory", () -> {
            inventory.add("holding " + bot().getMainHandItem().getHoverName().getString());
            inventory.add("wearing " + bot().getItemBySlot(EquipmentSlot.CHEST).getHoverName().getString());
            for (int i = 0; i < bot().getInventory().getContainerSize(); i++)
                if (!bot().getInventory().getItem(i).isEmpty()) inventory.add(bot().getInventory().getItem(i).getHoverName().getString());
        });
        // The bot, hunting only mobs (none here), stays by the items dropped at its feet.
        run(List.of("wait 5", "/bot gameplay targetpriority -5", "/bot create Alice", "wait 20", "/bot give minecraft:cobblestone", "/bot armor iron", "drop", "wait 60", "inventory"));
        // Sorted so that the comparison ignores slot order.
        Collections.sort(inventory);
        assertEquals(List.of("Cobblestone", "Diamond Chestplate", "Diamond Sword", "Iron Boots", "Iron Chestplate", "Iron Helmet", "Iron Leggings",
                "holding Diamond Sword", "wearing Diamond Chestplate"), inventory,
                "one of each, the cobblestone and the iron chestplate kept in the sword's and chestplate's slots");
    }

    @Test
    void blockHoldsTheShieldForItsTimeThenWaitsOutTheCooldown() throws Exception {
        List<Boolean> blocking = new CopyOnWriteArrayList<>();
        HostExample.EXTRA_INPUT.put("block", () -> {
            bot().setShield(true);
            // Trace: block at tick 0 gives true; at 15 still true; at 40 false, since the 30 ticks
            // are over; block at 40 is refused, so false; block at 80 gives true again.
            bot().block(30, 40);
            blocking.add(bot().isBotBlocking());
        });
        HostExample.EXTRA_INPUT.put("blocking", () -> blocking.add(bot().isBotBlocking()));
        // Phase 4 carries a shield; the bot, hunting only mobs (none here), leaves its shield alone.
        run(List.of("wait 5", "/bot gameplay targetpriority -5", "/bot create Alice 1 difficulty.easy 4", "wait 20",
                "block", "wait 15", "blocking", "wait 25", "blocking", "block", "wait 40", "block"));
        assertEquals(List.of(true, true, false, false, true), blocking,
                "blocks 30 ticks, refuses again until 40 ticks after, then blocks: " + blocking);
    }

    @Test
    void aWoundedBotKeepsRaisingItsShieldEachCycle() throws Exception {
        List<Boolean> blocking = new CopyOnWriteArrayList<>();
        HostExample.EXTRA_INPUT.put("shield", () -> {
            // Keeps the player alive so the fight lasts through all 200 samples.
            overworldPlayer().setInvulnerable(true);
            blocking.add(bot().isBotBlocking());
        });
        List<String> in = new ArrayList<>(List.of("wait 5", "/bot gameplay bothealth 10", "/bot create Alice 1 difficulty.easy 4", "wait 20",
                "tp 20.5 64 0.5")); // the bot leaves its creator's side and comes to fight
        // 200 consecutive sampling lines, one a tick.
        in.addAll(Collections.nCopies(200, "shield"));
        run(in);
        int raised = 0;
        // Counts false-to-true edges; for example [false, true, true, false, true] gives 2.
        for (int i = 1; i < blocking.size(); i++) if (blocking.get(i) && !blocking.get(i - 1)) raised++;
        assertTrue(raised >= 3, "the shield goes up each 20-tick cycle of the fight, not once: " + blocking);
    }

    private static net.minecraft.server.level.ServerPlayer overworldPlayer() {
        // The first player that is not a Bot; orElseThrow fails if only bots are online.
        return bot().getServer().getPlayerList().getPlayers().stream().filter(p -> !(p instanceof Bot)).findFirst().orElseThrow();
    }

    @Test
    void elytraStaysOnThroughTheLaunchDelayAndTheBotGlides() throws Exception {
        AtomicInteger gliding = new AtomicInteger();
        HostExample.EXTRA_INPUT.put("glide", () -> {
            // Counts only ticks in which the bot is fall flying and still has the elytra in its
            // chest slot.
            if (bot().isFallFlying() && bot().getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) gliding.incrementAndGet();
        });
        List<String> in = new ArrayList<>(List.of("wait 5", "/bot gameplay botuseelytra true", "/bot gameplay allowpearl false",
                "/bot gameplay allowredistribution false", "/bot create Alice", "wait 20", "/bot armor iron", "tp 150 64 0")); // over 80 blocks, open sky
        in.addAll(Collections.nCopies(60, "glide")); // one a tick
        run(in);
        assertTrue(gliding.get() >= 30, "the bot took off with the elytra on and kept it on over its iron chestplate: " + gliding.get() + " of 60 ticks");
    }
}
