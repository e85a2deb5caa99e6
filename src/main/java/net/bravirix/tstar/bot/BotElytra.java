package net.bravirix.tstar.bot;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.TerminatorStarMod;

/**
 * Headless elytra navigation for bots.
 *
 * Pipeline:
 * ─────────
 * GROUND phase
 *   • When the target is more than 80 blocks away and the bot can see the sky,
 *     a random flight destination toward the target is chosen.
 *   • The elytra is welded into the chest slot, the bot jumps, and after a short
 *     delay startFallFlying() fires together with a rocket.
 *
 * FLIGHT phase (FallFlying)
 *   • Bot uses a 12-block look-ahead and adds +1.2 upward pitch bias when a
 *     block is detected ahead.
 *   • Rockets are fired when stalling, falling, or below the destination altitude.
 *
 * LANDING phase
 *   • Within 12 blocks of the destination or 30 blocks of the target the bot
 *     stops gliding and the original chest item is restored.
 */
public class BotElytra {

    // ── Per-bot state ─────────────────────────────────────────────────────────

    private static class ElytraState {
        Vec3    flightTarget        = null;
        int     fireworkCooldown    = 0;
        boolean isPathing           = false;
        int     launchDelay         = -1;

        /** Original chest item before elytra was welded in; restored on landing. */
        ItemStack savedChestplate   = ItemStack.EMPTY;
    }

    private static final Map<UUID, ElytraState> states = new HashMap<>();

    // ── Entry point ───────────────────────────────────────────────────────────

    /** Called once per game tick for each bot. */
    public static void tick(Bot bot, ServerPlayer target) {
        ElytraState state = states.computeIfAbsent(bot.getUUID(), k -> new ElytraState());
        BotManagerImpl mgr = TerminatorStarMod.getInstance().getManager();

        if (target == null || !mgr.isBotUseElytra()) {
            forceLandAndReset(bot, state);
            return;
        }

        if (state.fireworkCooldown > 0) state.fireworkCooldown--;

        double distToTarget = bot.distanceTo(target.position());

        if (bot.isFallFlying()) {
            tickInFlight(bot, target, state, distToTarget);
        } else {
            tickGround(bot, target, state, distToTarget);
        }
    }

    // ── Ground phase ──────────────────────────────────────────────────────────

    private static void tickGround(Bot bot, ServerPlayer target, ElytraState state, double distToTarget) {

        // Still wearing the elytra while on the ground and not waiting to launch – restore plate
        if (bot.getItemBySlot(EquipmentSlot.CHEST).getItem() == Items.ELYTRA && state.launchDelay < 0) {
            restoreChestplate(bot, state);
            return;
        }

        if (distToTarget <= 80.0 || !bot.level().canSeeSky(bot.blockPosition())) {
            state.isPathing   = false;
            state.launchDelay = -1;
            return;
        }

        if (!state.isPathing) {
            Random rand = new Random();

            Vec3 dirToTarget = target.position().subtract(bot.position()).normalize();
            // Rotates the horizontal direction 90 degrees; with the target straight above or
            // below, the horizontal part is zero and the lateral offset adds nothing.
            Vec3 perpVec     = new Vec3(-dirToTarget.z, 0, dirToTarget.x).normalize();

            // Waypoint lies 45 to 80 blocks toward the target, 10 to 50 blocks to either side, and
            // 10 to 150 blocks above the target's Y.
            double forwardDist  = 45.0 + (rand.nextDouble() * 35.0);
            double lateralOffset = 10.0 + (rand.nextDouble() * 40.0);
            if (rand.nextBoolean()) lateralOffset = -lateralOffset;

            Vec3 baseSpot = bot.position()
                    .add(dirToTarget.scale(forwardDist))
                    .add(perpVec.scale(lateralOffset));

            double altitudeOffset = 10.0 + (rand.nextDouble() * 140.0);
            double ty = target.getY() + altitudeOffset;

            state.flightTarget = new Vec3(baseSpot.x, ty, baseSpot.z);
            state.isPathing    = true;
            // Counts 3, 2, 1, 0 on later ground ticks, so the glide starts on the fourth tick
            // after the weld.
            state.launchDelay  = 3; // quick weld

            ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
            // Copied so the saved stack is independent of the worn one; if an elytra was already
            // worn nothing is saved, so landing later puts on a diamond chestplate instead.
            state.savedChestplate = (chest.getItem() == Items.ELYTRA) ? ItemStack.EMPTY : chest.copy();
            bot.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
            bot.broadcastEquipment();
            bot.jump();
            return;
        }

        if (state.launchDelay > 0) {
            state.launchDelay--;
            return;
        }

        if (state.launchDelay == 0) {
            state.launchDelay = -1;

            // Keep horizontal velocity, add an upward push, then start gliding
            Vec3 vel = bot.getDeltaMovement();
            // Replaces any vertical speed with a fixed upward push.
            bot.setDeltaMovement(vel.x, 0.5, vel.z);
            bot.startFallFlying();
            fireFirework(bot, state);
        }
    }

    // ── In-flight ──────────────────────────────────────────────────────────────

    private static void tickInFlight(Bot bot, ServerPlayer target, ElytraState state, double distToTarget) {

        // A glide not started by this class ends at once.
        if (!state.isPathing || state.flightTarget == null) {
            land(bot, state);
            return;
        }

        double distToWaypoint = bot.position().distanceTo(state.flightTarget);

        // Lands within 12 blocks of the waypoint or 30 blocks of the target.
        if (distToWaypoint < 12.0 || distToTarget < 30.0) {
            land(bot, state);
            return;
        }

        Vec3 toTarget = state.flightTarget.subtract(bot.position()).normalize();

        // Radar check for walls
        Vec3 lookAhead = bot.getEyePosition().add(toTarget.scale(12.0));
        HitResult hit  = bot.level().clip(new ClipContext(
                bot.getEyePosition(), lookAhead,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bot));

        if (hit.getType() == HitResult.Type.BLOCK) {
            // Replacing Y before normalizing forces a steep climb; (1, 0, 0) becomes about (0.64,
            // 0.77, 0), roughly 50 degrees up.
            toTarget = new Vec3(toTarget.x, 1.2, toTarget.z).normalize();
        }

        bot.lookAt(bot.getEyePosition().add(toTarget));

        // Smart Rockets (stalling or needing altitude)
        double speed = bot.getDeltaMovement().horizontalDistance();
        // Velocities are in blocks per tick.
        boolean stallingOrFalling = speed < 0.5 || bot.getDeltaMovement().y < -0.4;
        boolean needsAltitude     = state.flightTarget.y > (bot.getY() + 5.0);

        if (state.fireworkCooldown <= 0 && (stallingOrFalling || needsAltitude)) {
            fireFirework(bot, state);
        }
    }

    // ── Firework helper ────────────────────────────────────────────────────────

    /**
     * Saves the entire item in the bot's main hand, swaps in a firework
     * rocket, launches it, then restores the original item on the next
     * server task.
     */
    private static void fireFirework(Bot bot, ElytraState state) {
        // Save the bot's current main hand contents exactly
        ItemStack saved = bot.getMainHandItem().copy();

        // Temporarily place a firework rocket in the main hand
        bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.FIREWORK_ROCKET));
        bot.swing(InteractionHand.MAIN_HAND);

        // Add the boost entity
        FireworkRocketEntity rocket = new FireworkRocketEntity(
                bot.level(), new ItemStack(Items.FIREWORK_ROCKET), bot);
        bot.level().addFreshEntity(rocket);

        // Restore the bot's original item on the next server task
        bot.getServer().execute(() -> bot.setItemSlot(EquipmentSlot.MAINHAND, saved));

        // 60 ticks is 3 seconds at 20 ticks per second; the launch rocket also starts this, so no
        // flight rocket follows for 60 ticks.
        state.fireworkCooldown = 60;
    }

    // ── Landing ────────────────────────────────────────────────────────────────

    private static void land(Bot bot, ElytraState state) {
        state.isPathing   = false;
        state.launchDelay = -1;
        bot.stopFallFlying();
        restoreChestplate(bot, state);
    }

    private static void forceLandAndReset(Bot bot, ElytraState state) {
        state.isPathing     = false;
        state.launchDelay   = -1;
        state.flightTarget  = null;
        // Restores only when an elytra is worn or an item is pending, so calling this every tick
        // does not keep overwriting the chest slot.
        if (bot.isFallFlying()) bot.stopFallFlying();
        if (bot.getItemBySlot(EquipmentSlot.CHEST).getItem() == Items.ELYTRA
                || !state.savedChestplate.isEmpty()) {
            restoreChestplate(bot, state);
        }
    }

    private static void restoreChestplate(Bot bot, ElytraState state) {
        // An empty saved stack (nothing worn before, or an elytra) is always replaced with a
        // diamond chestplate, never left empty.
        ItemStack restore = state.savedChestplate.isEmpty()
                ? new ItemStack(Items.DIAMOND_CHESTPLATE)
                : state.savedChestplate;
        bot.setItemSlot(EquipmentSlot.CHEST, restore);
        bot.broadcastEquipment();
        state.savedChestplate = ItemStack.EMPTY;
    }
}
