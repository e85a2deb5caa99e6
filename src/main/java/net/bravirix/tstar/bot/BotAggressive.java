/*
 * Runs short scripted attacks ("capacities") in which a bot that is targeting a player drops its
 * normal behaviour: a TNT ambush inside a cave, a bow burst, and a firework-crossbow shot. Each
 * running attack is a mutable state object kept in one of three maps keyed by bot UUID. A second
 * map from player to bot lets the start methods refuse a player who already has an attack running.
 * Start methods pick or check a bot, halt its movement, combat and mining, and copy its held
 * items. tick then advances every map once per server tick through a small step machine timed by
 * server tick numbers. When an attack ends or becomes invalid, cleanup puts back the saved items
 * and frees the player's slot.
 */
package net.bravirix.tstar.bot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class BotAggressive {

    private static final boolean ENABLED = false;

    private static final int CHECK_INTERVAL_TICKS = 40;
    private static final int STILL_TRIGGER_TICKS = 100;
    private static final int CRAFTING_TRIGGER_WINDOW_TICKS = 60;
    private static final int PLAYER_TRACK_REFRESH_TICKS = 10;

    /**
     * Fuse given to the primed TNT: 40 ticks is 2 seconds at 20 ticks per second, which is longer
     * than ESCAPE_TICKS, so the bot stops fleeing 16 ticks before the blast.
     */
    private static final int TNT_FUSE_TICKS = 40;
    /**
     * First of the distances behind the player that findAmbushStartPosSameCave tries for the bot's
     * starting spot.
     */
    private static final double AMBUSH_SPAWN_DISTANCE = 8.0;
    /**
     * Straight-line distance in blocks between bot and player feet at which the bot tries to place
     * TNT.
     */
    private static final double TNT_TRIGGER_DISTANCE = 3.0;
    /**
     * Blocks the bot is teleported toward the player on each tick of the approach: 0.55 per tick
     * is 11 blocks per second.
     */
    private static final double APPROACH_STEP = 0.55;
    /**
     * Blocks moved away per tick while fleeing: over ESCAPE_TICKS that adds up to at most 0.9 * 24
     * = 21.6 blocks, if every step finds a valid spot.
     */
    private static final double ESCAPE_STEP = 0.90;
    /**
     * Ticks after ignition during which the bot flees before the ambush ends.
     */
    private static final int ESCAPE_TICKS = 24;

    /**
     * Lowest bot progression phase allowed to use the firework crossbow.
     */
    private static final int FIREWORK_CROSSBOW_MIN_PHASE = 5;
    /**
     * Ticks between starting the crossbow charge and firing.
     */
    private static final int FIREWORK_CROSSBOW_CHARGE_TICKS = 25;

    /**
     * Lowest bot progression phase allowed to start a bow burst.
     */
    private static final int BOW_BURST_MIN_PHASE = 4;
    /**
     * Ticks the bow is drawn before each arrow is fired.
     */
    private static final int BOW_CHARGE_TICKS = 20;

    private final BotManagerImpl manager;
    private final MinecraftServer server;
    private final Random random = new Random();

    /**
     * Per-player tracker; the start methods here only stamp the last aggression tick, and only
     * when an entry already exists.
     */
    private final Map<UUID, PlayerAggressionTracker> playerTrackers = new HashMap<>();
    /**
     * Absolute server tick until which a player is on cooldown, written only by automatic TNT
     * ambushes.
     */
    private final Map<UUID, Long> playerCooldownUntil = new HashMap<>();
    /**
     * Absolute server tick until which a bot may not be picked again, checked by
     * selectEligibleCapacityBot unless cooldowns are ignored.
     */
    private final Map<UUID, Long> botCooldownUntil = new HashMap<>();
    /**
     * Running TNT ambushes keyed by bot UUID; a key here marks the bot as busy.
     */
    private final Map<UUID, ActiveTntAmbush> activeAmbushesByBot = new HashMap<>();
    /**
     * Running firework-crossbow attacks keyed by bot UUID.
     */
    private final Map<UUID, ActiveFireworkCrossbow> activeFireworkCrossbows = new HashMap<>();
    /**
     * Running bow bursts keyed by bot UUID.
     */
    private final Map<UUID, ActiveBowBurst> activeBowBursts = new HashMap<>();
    /**
     * Player UUID to the bot running an attack on that player; every cleanup path removes the
     * player's entry.
     */
    private final Map<UUID, UUID> activeBotByPlayer = new HashMap<>();

    /**
     * Keeps the manager for bot lookups and settings, and caches its server for tick counts and
     * player lookups.
     */
    public BotAggressive(BotManagerImpl manager) {
        this.manager = manager;
        this.server = manager.getServer();
    }

    /**
     * Lower-cases with Locale.ROOT so "TNT-Craft" matches too; a null name becomes "" and falls to
     * the default branch, whose message shows the raw input.
     */
    public DebugResult debugExecuteCapacity(ServerPlayer player, String capacity) {
        String cap = capacity == null ? "" : capacity.toLowerCase(Locale.ROOT);
        return switch (cap) {
            case "tnt-craft" -> debugExecuteTntCraft(player);
            case "bow-burst" -> debugExecuteBowBurst(player);
            default -> new DebugResult(false, "Unknown capacity: " + capacity + ". Valid: tnt-craft, bow-burst");
        };
    }

    /**
     * Checks are ordered cheapest first; the bot search ignores cooldowns, accepts any phase of at
     * least 1 and skips the aggression check, and the ambush itself sets no cooldowns.
     */
    public DebugResult debugExecuteTntCraft(ServerPlayer player) {
        if (!isValidDebugPlayer(player)) return new DebugResult(false, "You must be a living non-bot player.");
        if (!isPlayerInCave(player)) return new DebugResult(false, "Player is not in a cave.");
        if (activeBotByPlayer.containsKey(player.getUUID())) return new DebugResult(false, "Another capacity is already active for this player.");

        // The server tick count is the clock for every stored timestamp in this class.
        long now = server.getTickCount();
        Bot chosen = selectEligibleCapacityBot(player, now, true, 1, true);
        if (chosen == null) return new DebugResult(false, "No eligible bot found (alive, targeting you, same dimension, not busy).");

        // The bot is halted before the position search, so if no start spot is found the bot stays
        // halted with no ambush recorded.
        prepareCapacityBot(chosen);
        if (!startTntAmbush(player, chosen, now, true)) {
            return new DebugResult(false, "Failed to find valid same-cave ambush start position.");
        }

        return new DebugResult(true, "Triggered tnt-craft with bot '" + chosen.getBotName() + "'.");
    }

    /**
     * Registers the attack with nextActionTick equal to now, so step 0 runs on the next
     * tickFireworkCrossbows pass.
     */
    public DebugResult debugExecuteFireworkCrossbow(ServerPlayer player) {
        if (!isFireworkCrossbowEnabled()) return new DebugResult(false, "firework-crossbow is WIP and currently disabled.");
        if (!isValidDebugPlayer(player)) return new DebugResult(false, "You must be a living non-bot player.");
        if (activeBotByPlayer.containsKey(player.getUUID())) return new DebugResult(false, "Another capacity is already active for this player.");

        long now = server.getTickCount();
        Bot chosen = selectEligibleCapacityBot(player, now, true, FIREWORK_CROSSBOW_MIN_PHASE, true);
        if (chosen == null) return new DebugResult(false, "No eligible bot found (alive, targeting you, same dimension, not busy).");

        prepareCapacityBot(chosen);
        activeBotByPlayer.put(player.getUUID(), chosen.getUUID());
        // Main and off hand are copied here because steps 0 and 1 overwrite both slots and cleanup
        // restores these copies.
        activeFireworkCrossbows.put(chosen.getUUID(), new ActiveFireworkCrossbow(
                chosen.getUUID(),
                player.getUUID(),
                now,
                now,
                chosen.getMainHandItem().copy(),
                chosen.getOffhandItem().copy(),
                0));

        return new DebugResult(true, "Triggered firework-crossbow with bot '" + chosen.getBotName() + "'.");
    }

    /**
     * Shot count comes from the raw aggression level; bowBurstShots clamps it, so a level of 0
     * still gives 2 shots.
     */
    public DebugResult debugExecuteBowBurst(ServerPlayer player) {
        if (!isValidDebugPlayer(player)) return new DebugResult(false, "You must be a living non-bot player.");
        if (activeBotByPlayer.containsKey(player.getUUID())) return new DebugResult(false, "Another capacity is already active for this player.");

        long now = server.getTickCount();
        Bot chosen = selectEligibleCapacityBot(player, now, true, BOW_BURST_MIN_PHASE, true);
        if (chosen == null) return new DebugResult(false, "No eligible bot found (alive, targeting you, same dimension, not busy).");

        prepareCapacityBot(chosen);
        // Example: aggression 7 gives 2 + round(6 * 4/9) = 2 + round(2.67) = 5 shots.
        int shots = bowBurstShots(chosen.getAggressionLevel());
        activeBotByPlayer.put(player.getUUID(), chosen.getUUID());
        activeBowBursts.put(chosen.getUUID(), new ActiveBowBurst(
                chosen.getUUID(),
                player.getUUID(),
                now,
                chosen.getMainHandItem().copy(),
                shots,
                0));

        return new DebugResult(true, "Triggered bow-burst with bot '" + chosen.getBotName() + "' (" + shots + " shots).");
    }

    /**
     * Repeats the selector's checks for one given bot, except that it ignores cooldowns and the
     * aggression check, and returns true only when the burst has been registered.
     */
    public boolean tryStartBowBurst(Bot bot, ServerPlayer player, long now) {
        if (bot == null || player == null || !bot.isAlive() || bot.isRemoved() || !player.isAlive()) return false;
        if (bot.level().dimension() != player.level().dimension()) return false;
        if (bot.getProgression().getPhase() < BOW_BURST_MIN_PHASE) return false;
        if (!Objects.equals(bot.getTargetPlayer(), player.getUUID())) return false;
        if (activeBotByPlayer.containsKey(player.getUUID())) return false;
        // Busy covers this class's three maps and the manager's cave-ambush reservation, so one
        // bot never runs two attacks.
        if (isBotBusy(bot)) return false;

        prepareCapacityBot(bot);
        int shots = bowBurstShots(Math.max(1, bot.getAggressionLevel()));
        activeBotByPlayer.put(player.getUUID(), bot.getUUID());
        activeBowBursts.put(bot.getUUID(), new ActiveBowBurst(
                bot.getUUID(),
                player.getUUID(),
                now,
                bot.getMainHandItem().copy(),
                shots,
                0));

        // Stamps the tracker only if one exists; a missing tracker does not stop the burst.
        PlayerAggressionTracker tracker = playerTrackers.get(player.getUUID());
        if (tracker != null) {
            tracker.setLastAggressionEventTick(now);
        }
        return true;
    }

    public void recordCraftingTableUse(ServerPlayer player) {

    }

    /**
     * Advances all running attacks using the current server tick.
     */
    public void tick() {
        long now = server.getTickCount();

        tickCapacities(now);
    }

    /**
     * Each method walks its own map with an explicit iterator, so finished or invalid entries can
     * be removed during the loop.
     */
    private void tickCapacities(long now) {
        tickTntAmbushes(now);
        tickFireworkCrossbows(now);
        tickBowBursts(now);
    }

    private void tryStartTntAmbushAuto(ServerPlayer player, long now) {
        Bot bot = selectEligibleCapacityBot(player, now, false, 1, false);
        if (bot == null) return;

        int aggression = bot.getAggressionLevel();
        double chance = 0.015 * aggression; // level1: 1.5%, level10: 15%
        if (random.nextDouble() >= chance) return;

        startTntAmbush(player, bot, now, false);
    }

    private void refreshPlayerTrackers(long now) {
        List<UUID> online = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player instanceof Bot) continue;
            UUID id = player.getUUID();
            online.add(id);
            PlayerAggressionTracker tracker = playerTrackers.computeIfAbsent(id, ignored -> newTracker(player, now, id));

            if (now % PLAYER_TRACK_REFRESH_TICKS == 0L) {
                Vec3 lastPos = tracker.lastPos();
                Vec3 current = player.position();
                if (lastPos == null || current.distanceToSqr(lastPos) > 0.04) {
                    tracker.setLastMovedTick(now);
                    tracker.setLastPos(current);
                }
            }

            if (player.containerMenu instanceof CraftingMenu) {
                tracker.setLastCraftingTableUseTick(now);
            }
        }

        playerTrackers.keySet().retainAll(online);
        playerCooldownUntil.keySet().retainAll(online);
        activeBotByPlayer.keySet().retainAll(online);
    }

    private boolean isPlayerVulnerable(ServerPlayer player, long now) {
        PlayerAggressionTracker tracker = playerTrackers.get(player.getUUID());
        if (tracker == null) return false;

        boolean standingStill = now - tracker.lastMovedTick() >= STILL_TRIGGER_TICKS;
        boolean craftedRecently = now - tracker.lastCraftingTableUseTick() <= CRAFTING_TRIGGER_WINDOW_TICKS;
        return standingStill || craftedRecently;
    }

    /**
     * Filters the manager's bots to live ones in the player's dimension that target this player,
     * have a positive aggression level unless bypassed, have reached minPhase, are not busy and
     * are off cooldown unless ignored. It returns one of them at random, or null.
     */
    private Bot selectEligibleCapacityBot(ServerPlayer player, long now, boolean ignoreCooldown, int minPhase, boolean bypassDebugRequirements) {
        List<Bot> eligibleBots = manager.fetch().stream()
                .filter(t -> t instanceof Bot)
                .map(t -> (Bot) t)
                .filter(LivingEntity::isAlive)
                .filter(bot -> !bot.isRemoved())
                .filter(bot -> bot.level().dimension() == player.level().dimension())
                .filter(bot -> Objects.equals(bot.getTargetPlayer(), player.getUUID()))
                .filter(bot -> bypassDebugRequirements || bot.getAggressionLevel() > 0)
                .filter(bot -> bot.getProgression().getPhase() >= minPhase)
                .filter(bot -> !isBotBusy(bot))
                .filter(bot -> ignoreCooldown || !isOnBotCooldown(bot.getUUID(), now))
                .toList();

        if (eligibleBots.isEmpty()) return null;
        // nextInt picks uniformly; the empty check above guarantees the bound is positive.
        return eligibleBots.get(random.nextInt(eligibleBots.size()));
    }

    /**
     * Unlike isCapacityControllingBot, this also counts the manager's cave-ambush reservation, so
     * reserved bots are never picked for an attack.
     */
    private boolean isBotBusy(Bot bot) {
        UUID id = bot.getUUID();
        return activeAmbushesByBot.containsKey(id)
                || activeFireworkCrossbows.containsKey(id)
                || activeBowBursts.containsKey(id)
                || manager.isBotReservedForCaveAmbush(id);
    }

    /**
     * True only for bots driven by one of this class's three attack maps, not for manager
     * reservations.
     */
    public boolean isCapacityControllingBot(Bot bot) {
        if (bot == null) return false;
        UUID id = bot.getUUID();
        return activeAmbushesByBot.containsKey(id)
                || activeFireworkCrossbows.containsKey(id)
                || activeBowBursts.containsKey(id);
    }

    /**
     * Stops walking, sprinting, item use, weapon use, mining and blocking so none of them fights
     * the scripted steps; a null bot is ignored.
     */
    private void prepareCapacityBot(Bot bot) {
        if (bot == null) return;
        bot.getMovement().stopWalk();
        bot.setSprinting(false);
        bot.stopUsingItem();
        bot.getCombat().cancelWeaponUseForCapacity();
        bot.getMining().cancelMiningForCapacity();
        if (bot.getCombat().isBlocking) {
            bot.getCombat().stopBlock();
        }
    }

    /**
     * Finds the start spot first and returns false without touching cooldowns or maps if none
     * exists. Otherwise it records the attack, teleports the bot behind the player, and puts TNT
     * in its hand.
     */
    private boolean startTntAmbush(ServerPlayer player, Bot bot, long now, boolean ignoreCooldown) {
        ServerLevel level = player.level();
        BlockPos standPos = findAmbushStartPosSameCave(level, player);
        if (standPos == null) return false;

        if (!ignoreCooldown) {
            // Cooldown is stored as an absolute tick: at now = 1000 with aggression 5 it ends at
            // 2200. Levels outside 1..10 add Integer.MAX_VALUE, which the long sum holds without
            // overflow.
            long cooldownUntil = now + cooldownTicksFor(bot.getAggressionLevel());
            playerCooldownUntil.put(player.getUUID(), cooldownUntil);
            botCooldownUntil.put(bot.getUUID(), cooldownUntil);
        }

        activeBotByPlayer.put(player.getUUID(), bot.getUUID());
        PlayerAggressionTracker tracker = playerTrackers.get(player.getUUID());
        if (tracker != null) {
            tracker.setLastAggressionEventTick(now);
        }

        // Adding 0.5 centres the bot in the block, and 0.1 sets it just above the floor.
        bot.teleportTo(standPos.getX() + 0.5, standPos.getY() + 0.1, standPos.getZ() + 0.5);
        bot.lookAt(EntityAnchorArgument.Anchor.EYES, player.getEyePosition());
        bot.sneak();
        // Copied before setItem replaces the held stack, so cleanup can hand the original back.
        ItemStack oldMainhand = bot.getMainHandItem().copy();
        bot.setItem(new ItemStack(Items.TNT));

        activeAmbushesByBot.put(bot.getUUID(), new ActiveTntAmbush(bot.getUUID(), player.getUUID(), standPos, now, oldMainhand));
        return true;
    }

    /**
     * Each ambush moves through approach, placement, ignition and escape. The bot sneaks toward
     * the player until within 3 blocks, then places TNT and sets ignition for 2 ticks later. After
     * lighting it switches to flint and steel and flees, and ends 24 ticks after ignition.
     */
    private void tickTntAmbushes(long now) {
        Iterator<Map.Entry<UUID, ActiveTntAmbush>> it = activeAmbushesByBot.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ActiveTntAmbush> entry = it.next();
            ActiveTntAmbush ambush = entry.getValue();
            // findBot scans the manager's list and yields null once the bot is gone, which the
            // validity check turns into a cancel.
            Bot bot = findBot(ambush.botId);
            ServerPlayer player = server.getPlayerList().getPlayer(ambush.playerId);

            // Rechecked every tick: the ambush is cancelled as soon as the player leaves the cave
            // or the stand or TNT spot is no longer in the player's cave.
            if (!isTntAmbushStillValid(ambush, bot, player)) {
                cancelTntAmbush(it, ambush, bot);
                continue;
            }

            // The validity check has confirmed bot and player share a dimension, so the player's
            // level is also the bot's.
            ServerLevel level = player.level();
            if (!ambush.placedTnt) {
                bot.lookAt(EntityAnchorArgument.Anchor.EYES, player.getEyePosition());
                bot.sneak();
                moveBotTowardPlayer(bot, player, level, APPROACH_STEP);

                // Uses full 3D distance between feet positions, so a height gap also delays
                // placement.
                if (bot.position().distanceTo(player.position()) <= TNT_TRIGGER_DISTANCE) {
                    // The bot's block position sets which side of the player is tried first.
                    BlockPos tntPos = findTntPlacementPos(level, player, bot.blockPosition());
                    // Failing to find or fill a TNT spot cancels the whole ambush rather than
                    // retrying next tick.
                    if (tntPos == null || !placeTnt(level, tntPos)) {
                        cancelTntAmbush(it, ambush, bot);
                        continue;
                    }
                    ambush.tntPos = tntPos;
                    ambush.placedTnt = true;
                    // Example: TNT placed at tick 500 is lit on the first pass at tick 502 or
                    // later.
                    ambush.igniteAtTick = now + 2L;
                    bot.setItem(new ItemStack(Items.TNT));
                    bot.swing(InteractionHand.MAIN_HAND);
                }
            } else if (!ambush.ignitedTnt && now >= ambush.igniteAtTick) {
                // Placement always sets tntPos, so this guards against a placed ambush with no
                // recorded spot.
                if (ambush.tntPos == null) {
                    cancelTntAmbush(it, ambush, bot);
                    continue;
                }
                igniteTnt(level, ambush.tntPos, bot);
                ambush.ignitedTnt = true;
                ambush.ignitedAtTick = now;
                bot.setItem(new ItemStack(Items.FLINT_AND_STEEL));
                bot.swing(InteractionHand.MAIN_HAND);
            } else if (ambush.ignitedTnt) {
                runAwayFromPlayer(bot, player, level);
            }

            // Checked after the step logic: ignited at tick t, the bot flees on ticks t+1 to t+24
            // and is released on t+24.
            if (ambush.ignitedTnt && now - ambush.ignitedAtTick >= ESCAPE_TICKS) {
                bot.setSprinting(false);
                bot.stand();
                // Hands back the item saved when the ambush started.
                bot.setItem(ambush.oldMainhand);
                activeBotByPlayer.remove(ambush.playerId);
                it.remove();
            }
        }
    }

    /**
     * Both the stand spot and, once placed, the TNT spot must stay in the same cave region as the
     * player's current block.
     */
    private boolean isTntAmbushStillValid(ActiveTntAmbush ambush, Bot bot, ServerPlayer player) {
        if (bot == null || player == null) return false;
        if (!bot.isAlive() || bot.isRemoved() || !player.isAlive()) return false;
        if (bot.level().dimension() != player.level().dimension()) return false;
        if (!isPlayerInCave(player)) return false;
        ServerLevel level = player.level();
        if (!CaveRegionDetector.isSameCave(level, player.blockPosition(), ambush.standPos)) return false;
        return ambush.tntPos == null || CaveRegionDetector.isSameCave(level, player.blockPosition(), ambush.tntPos);
    }

    /**
     * Restores the bot only if it still exists, but always frees the player's slot and removes the
     * entry through the iterator. Removing through the iterator is what lets the caller keep
     * looping over the map.
     */
    private void cancelTntAmbush(Iterator<Map.Entry<UUID, ActiveTntAmbush>> it, ActiveTntAmbush ambush, Bot bot) {
        if (bot != null && bot.isAlive() && !bot.isRemoved()) {
            bot.setSprinting(false);
            bot.stand();
            bot.setItem(ambush.oldMainhand);
        }
        activeBotByPlayer.remove(ambush.playerId);
        it.remove();
    }

    /**
     * Step 0 equips crossbow and rocket, starts charging and plays the loading sound; step 1 fires
     * 25 ticks later; any later step cleans up 4 ticks after that. Example: started at tick t, it
     * fires at t+25 and ends at t+29.
     */
    private void tickFireworkCrossbows(long now) {
        Iterator<Map.Entry<UUID, ActiveFireworkCrossbow>> it = activeFireworkCrossbows.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ActiveFireworkCrossbow> entry = it.next();
            ActiveFireworkCrossbow state = entry.getValue();
            Bot bot = findBot(state.botId);
            ServerPlayer player = server.getPlayerList().getPlayer(state.playerId);

            // Only life and dimension are checked here; unlike the TNT ambush, this attack has no
            // cave condition.
            if (!isBasicCapacityContextValid(bot, player)) {
                cleanupFireworkCrossbow(state, bot, it);
                continue;
            }
            // Waits until the scheduled tick; validity is still checked every tick.
            if (now < state.nextActionTick) continue;

            switch (state.step) {
                case 0 -> {
                    bot.stand();
                    bot.setSprinting(false);
                    bot.getMovement().stopWalk();
                    bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
                    bot.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.FIREWORK_ROCKET));
                    bot.lookAt(EntityAnchorArgument.Anchor.EYES, player.getEyePosition());
                    bot.startUsingItem(InteractionHand.MAIN_HAND);
                    bot.level().playSound(null, bot.blockPosition(), SoundEvents.CROSSBOW_LOADING_START.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
                    state.step = 1;
                    state.nextActionTick = now + FIREWORK_CROSSBOW_CHARGE_TICKS;
                }
                case 1 -> {
                    bot.stopUsingItem();
                    // Items are set again before firing because the slots may have changed during
                    // the 25-tick charge.
                    bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
                    bot.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.FIREWORK_ROCKET));
                    bot.lookAt(EntityAnchorArgument.Anchor.EYES, player.getEyePosition());
                    shootFireworkFromCrossbow(bot, player);
                    bot.swing(InteractionHand.MAIN_HAND);
                    state.step = 2;
                    state.nextActionTick = now + 4L;
                }
                default -> cleanupFireworkCrossbow(state, bot, it);
            }
        }
    }

    /**
     * Restores both hands from the copies taken at start; the map entry and player slot are freed
     * even when the bot is gone.
     */
    private void cleanupFireworkCrossbow(
            ActiveFireworkCrossbow state,
            Bot bot,
            Iterator<Map.Entry<UUID, ActiveFireworkCrossbow>> it
    ) {
        if (bot != null && bot.isAlive() && !bot.isRemoved()) {
            bot.stopUsingItem();
            bot.setItemSlot(EquipmentSlot.MAINHAND, state.oldMainhand);
            bot.setItemSlot(EquipmentSlot.OFFHAND, state.oldOffhand);
            bot.stand();
            bot.setSprinting(false);
        }
        activeBotByPlayer.remove(state.playerId);
        it.remove();
    }

    /**
     * Step 0 draws the bow for 20 ticks and step 1 fires one arrow. While shots remain it returns
     * to step 0 after a 4 to 8 tick pause, otherwise it moves to step 2 one tick later, where
     * cleanup runs. Example: 2 shots from tick t fire at t+20 and between t+44 and t+48.
     */
    private void tickBowBursts(long now) {
        Iterator<Map.Entry<UUID, ActiveBowBurst>> it = activeBowBursts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ActiveBowBurst> entry = it.next();
            ActiveBowBurst state = entry.getValue();
            Bot bot = findBot(state.botId);
            ServerPlayer player = server.getPlayerList().getPlayer(state.playerId);

            if (!isBasicCapacityContextValid(bot, player)) {
                cleanupBowBurst(state, bot, it);
                continue;
            }
            if (now < state.nextActionTick) continue;

            switch (state.step) {
                case 0 -> {
                    bot.stand();
                    bot.setSprinting(false);
                    bot.getMovement().stopWalk();
                    bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
                    bot.lookAt(EntityAnchorArgument.Anchor.EYES, player.getEyePosition());
                    bot.startUsingItem(InteractionHand.MAIN_HAND);
                    state.step = 1;
                    state.nextActionTick = now + BOW_CHARGE_TICKS;
                }
                case 1 -> {
                    bot.stopUsingItem();
                    bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
                    bot.lookAt(EntityAnchorArgument.Anchor.EYES, player.getEyePosition());
                    shootBowArrow(bot, player);
                    bot.swing(InteractionHand.MAIN_HAND);

                    // Counts down from the total set at start; this reaching zero is what ends the
                    // burst.
                    state.shotsRemaining--;
                    if (state.shotsRemaining > 0) {
                        state.step = 0;
                        // nextInt(5) yields 0 to 4, so the pause before the next draw is 4 to 8
                        // ticks.
                        state.nextActionTick = now + 4L + random.nextInt(5);
                    } else {
                        state.step = 2;
                        state.nextActionTick = now + 1L;
                    }
                }
                default -> cleanupBowBurst(state, bot, it);
            }
        }
    }

    /**
     * Restores only the main hand, since the bow burst never touches the off hand.
     */
    private void cleanupBowBurst(
            ActiveBowBurst state,
            Bot bot,
            Iterator<Map.Entry<UUID, ActiveBowBurst>> it
    ) {
        if (bot != null && bot.isAlive() && !bot.isRemoved()) {
            bot.stopUsingItem();
            bot.setItemSlot(EquipmentSlot.MAINHAND, state.oldMainhand);
            bot.stand();
            bot.setSprinting(false);
        }
        activeBotByPlayer.remove(state.playerId);
        it.remove();
    }

    /**
     * Shared check for the crossbow and bow attacks: both entities present, alive, not removed and
     * in the same dimension.
     */
    private boolean isBasicCapacityContextValid(Bot bot, ServerPlayer player) {
        if (bot == null || player == null) return false;
        if (!bot.isAlive() || bot.isRemoved() || !player.isAlive()) return false;
        return bot.level().dimension() == player.level().dimension();
    }

    /**
     * Spawns the rocket 0.1 below the bot's eye and aims at 55% of the player's height. Random
     * error on each axis grows with horizontal distance, and the aim is raised by 8% of that
     * distance. Example: at 10 blocks the error is 0.10, so each axis shifts by up to ±0.05, and
     * the lift is 0.8.
     */
    private void shootFireworkFromCrossbow(Bot bot, ServerPlayer player) {
        Vec3 eye = bot.getEyePosition();
        FireworkRocketEntity rocket = new FireworkRocketEntity(bot.level(), new ItemStack(Items.FIREWORK_ROCKET), bot);
        rocket.setPos(eye.x, eye.y - 0.1, eye.z);

        double dx = player.getX() - eye.x;
        double dy = player.getY(0.55) - eye.y;
        double dz = player.getZ() - eye.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        double inaccuracy = 0.04 + dist * 0.006;
        dx += (bot.getRandom().nextDouble() - 0.5) * inaccuracy;
        dy += (bot.getRandom().nextDouble() - 0.5) * inaccuracy;
        dz += (bot.getRandom().nextDouble() - 0.5) * inaccuracy;
        // Speed 1.65 with the vanilla inaccuracy value 0.65 on top of the manual error above.
        rocket.shoot(dx, dy + dist * 0.08, dz, 1.65F, 0.65F);

        bot.level().playSound(
                null,
                bot.getX(),
                bot.getY(),
                bot.getZ(),
                SoundEvents.CROSSBOW_SHOOT,
                SoundSource.PLAYERS,
                1.0F,
                1.0F / (bot.level().getRandom().nextFloat() * 0.4F + 0.8F)
        );
        bot.level().addFreshEntity(rocket);
        // Registered with ExplosiveProjectileManager together with the target player's UUID once
        // the rocket has been added to the world.
        ExplosiveProjectileManager.registerImpactFirework(rocket, player.getUUID(), 45, 1.65F, false);
    }

    /**
     * Aims 0.15 below the player's eye from the arrow's own spawn height. Horizontal spread is
     * min(0.22, 0.02 + 0.005 * dist) scaled by the manager's inaccuracy multiplier, and vertical
     * spread is 35% of that. The aim is lifted by 0.24 * dist + 0.0032 * dist² to make up for
     * arrow drop.
     */
    private void shootBowArrow(Bot bot, ServerPlayer player) {
        Arrow arrow = new Arrow(bot.level(), bot, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
        double dx = player.getX() - bot.getX();
        double dy = player.getEyeY() - 0.15 - arrow.getY();
        double dz = player.getZ() - bot.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);

        // Spread reaches its 0.22 cap at 40 blocks; at 20 blocks it is 0.12 before the multiplier.
        double spread = Math.min(0.22, 0.02 + dist * 0.005) * manager.getProjInaccuracyMultiplier();
        double verticalSpread = spread * 0.35;
        dx += (bot.getRandom().nextDouble() - 0.5) * spread;
        dy += (bot.getRandom().nextDouble() - 0.5) * verticalSpread;
        dz += (bot.getRandom().nextDouble() - 0.5) * spread;

        // Example: at 20 blocks the lift is 4.8 + 1.28 = 6.08.
        double lift = dist * 0.24 + dist * dist * 0.0032;
        arrow.shoot(dx, dy + lift, dz, 1.8F, 0.25F);

        bot.level().playSound(
                null,
                bot.getX(),
                bot.getY(),
                bot.getZ(),
                SoundEvents.ARROW_SHOOT,
                SoundSource.PLAYERS,
                1.0F,
                1.0F / (bot.level().getRandom().nextFloat() * 0.4F + 0.8F)
        );
        bot.level().addFreshEntity(arrow);
    }

    /**
     * Rechecks the spot before writing the block; flag 3 updates neighbours and sends the change
     * to clients.
     */
    private boolean placeTnt(ServerLevel level, BlockPos tntPos) {
        if (!isValidTntPlacement(level, tntPos)) return false;
        level.setBlock(tntPos, Blocks.TNT.defaultBlockState(), 3);
        level.playSound(null, tntPos, SoundEvents.GRASS_PLACE, SoundSource.BLOCKS, 1.0F, 1.0F);
        return true;
    }

    /**
     * Does nothing if the block is no longer TNT. It otherwise removes the block and spawns primed
     * TNT at its centre, owned by the bot and with a 40-tick fuse.
     */
    private void igniteTnt(ServerLevel level, BlockPos tntPos, Bot bot) {
        if (!level.getBlockState(tntPos).is(Blocks.TNT)) return;
        level.removeBlock(tntPos, false);
        PrimedTnt primed = new PrimedTnt(
                level,
                tntPos.getX() + 0.5,
                tntPos.getY(),
                tntPos.getZ() + 0.5,
                bot
        );
        primed.setFuse(TNT_FUSE_TICKS);
        level.addFreshEntity(primed);
        level.playSound(null, tntPos, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    /**
     * Looks for a stand spot behind the player, opposite their flat look direction, using +Z when
     * they look straight up or down. It tries distances 8, 7.5, 8.5, 9, then side offsets 0, ±1,
     * ±2, then heights 0, +1, -1. It returns the first valid spot within 6 to 12 blocks of the
     * player.
     */
    private BlockPos findAmbushStartPosSameCave(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 lookFlat = new Vec3(look.x, 0.0, look.z);
        if (lookFlat.lengthSqr() < 1.0E-6) {
            lookFlat = new Vec3(0.0, 0.0, 1.0);
        } else {
            lookFlat = lookFlat.normalize();
        }
        // Rotates the look direction 90 degrees in the horizontal plane to get the sideways axis.
        Vec3 side = new Vec3(-lookFlat.z, 0.0, lookFlat.x);

        double[] behindDistances = {AMBUSH_SPAWN_DISTANCE, 7.5, 8.5, 9.0};
        double[] sideOffsets = {0.0, 1.0, -1.0, 2.0, -2.0};
        int[] yOffsets = {0, 1, -1};
        for (double dist : behindDistances) {
            for (double sideOffset : sideOffsets) {
                for (int yOff : yOffsets) {
                    // Example: a player at (0, 30, 0) facing +X gives a first anchor at (-8, 30,
                    // 0).
                    Vec3 anchor = player.position().subtract(lookFlat.scale(dist)).add(side.scale(sideOffset));
                    BlockPos pos = BlockPos.containing(anchor.x, player.getY() + yOff, anchor.z);
                    if (!isValidCaveStandPos(level, player, pos)) continue;
                    double distSq = pos.distSqr(player.blockPosition());
                    // distSqr compares block positions, so 36 and 144 mean 6 and 12 blocks.
                    if (distSq < 36.0 || distSq > 144.0) continue;
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * A bot can stand at pos only if feet and head blocks have no collision and no fluid, and the
     * block below is solid and not lava. The spot must also lie in the same cave region as the
     * player's block.
     */
    private boolean isValidCaveStandPos(ServerLevel level, ServerPlayer player, BlockPos pos) {
        if (pos == null) return false;
        BlockState feet = level.getBlockState(pos);
        BlockState head = level.getBlockState(pos.above());
        BlockState below = level.getBlockState(pos.below());
        if (!feet.getCollisionShape(level, pos).isEmpty()) return false;
        if (!head.getCollisionShape(level, pos.above()).isEmpty()) return false;
        if (!feet.getFluidState().isEmpty() || !head.getFluidState().isEmpty()) return false;
        if (!below.isSolid() || below.is(Blocks.LAVA)) return false;
        return CaveRegionDetector.isSameCave(level, player.blockPosition(), pos);
    }

    /**
     * Tries the player's own block, then the blocks in front of and behind it along the
     * bot-to-player direction, then the four cardinal neighbours. The first that takes TNT, is in
     * the player's cave and lies within 4 blocks of the bot's block wins.
     */
    private BlockPos findTntPlacementPos(ServerLevel level, ServerPlayer player, BlockPos botPos) {
        Vec3 toPlayer = player.position().subtract(Vec3.atCenterOf(botPos));
        Vec3 flat = new Vec3(toPlayer.x, 0.0, toPlayer.z);
        // atan2(-x, z) turns the flat offset into a yaw angle; a player due east of the bot gives
        // -90 degrees, which maps to EAST.
        Direction forward = Direction.fromYRot(Math.toDegrees(Math.atan2(-flat.x, flat.z)));
        BlockPos center = player.blockPosition();

        BlockPos[] candidates = new BlockPos[] {
                center,
                center.relative(forward),
                center.relative(forward.getOpposite()),
                center.north(),
                center.south(),
                center.east(),
                center.west()
        };

        for (BlockPos candidate : candidates) {
            if (!isValidTntPlacement(level, candidate)) continue;
            if (!CaveRegionDetector.isSameCave(level, player.blockPosition(), candidate)) continue;
            if (botPos.distSqr(candidate) > 16.0) continue;
            return candidate;
        }
        return null;
    }

    /**
     * Moves in a straight line without pathfinding; if no nearby spot is valid, the bot stays
     * where it is this tick.
     */
    private void moveBotTowardPlayer(Bot bot, ServerPlayer player, ServerLevel level, double step) {
        Vec3 from = bot.position();
        Vec3 to = player.position();
        Vec3 dir = to.subtract(from);
        // Skips the step when bot and player share a position, since that direction cannot be
        // normalized.
        if (dir.lengthSqr() < 1.0E-6) return;
        Vec3 next = from.add(dir.normalize().scale(step));
        tryTeleportToNearbySafe(bot, player, level, next, true);
    }

    /**
     * Flees along the full 3D line from the player, defaulting to +X when both are at the same
     * point, and faces 2 blocks ahead along that line.
     */
    private void runAwayFromPlayer(Bot bot, ServerPlayer player, ServerLevel level) {
        Vec3 from = bot.position();
        Vec3 away = from.subtract(player.position());
        if (away.lengthSqr() < 1.0E-6) {
            away = new Vec3(1.0, 0.0, 0.0);
        }
        Vec3 next = from.add(away.normalize().scale(ESCAPE_STEP));
        bot.setSprinting(true);
        bot.lookAt(from.add(away.normalize().scale(2.0)));
        tryTeleportToNearbySafe(bot, player, level, next, false);
    }

    /**
     * Tries up to nine spots around desired: heights 0, +1, -1 in the outer loop, then side
     * offsets 0, +0.45, -0.45 across the bot-to-player line. It teleports to the first spot that
     * passes isValidCaveStandPos and does nothing if none does.
     */
    private void tryTeleportToNearbySafe(Bot bot, ServerPlayer player, ServerLevel level, Vec3 desired, boolean sneak) {
        int[] yOffsets = {0, 1, -1};
        double[] sideOffsets = {0.0, 0.45, -0.45};
        Vec3 toPlayer = player.position().subtract(bot.position());
        Vec3 flat = new Vec3(toPlayer.x, 0.0, toPlayer.z);
        Vec3 side = flat.lengthSqr() < 1.0E-6
                ? new Vec3(1.0, 0.0, 0.0)
                : new Vec3(-flat.z, 0.0, flat.x).normalize();

        for (int yOff : yOffsets) {
            for (double sideOffset : sideOffsets) {
                Vec3 candidateV = desired.add(side.scale(sideOffset));
                BlockPos candidate = BlockPos.containing(candidateV.x, desired.y + yOff, candidateV.z);
                if (!isValidCaveStandPos(level, player, candidate)) continue;
                bot.teleportTo(candidate.getX() + 0.5, candidate.getY() + 0.1, candidate.getZ() + 0.5);
                if (sneak) bot.sneak();
                return;
            }
        }
    }

    /**
     * The block must be replaceable, the block under it solid, and neither one lava.
     */
    private boolean isValidTntPlacement(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockState below = level.getBlockState(pos.below());
        return state.canBeReplaced() && below.isSolid() && !state.is(Blocks.LAVA) && !below.is(Blocks.LAVA);
    }

    private boolean isOnPlayerCooldown(UUID playerId, long now) {
        return playerCooldownUntil.getOrDefault(playerId, Long.MIN_VALUE) > now;
    }

    /**
     * A bot with no entry defaults to Long.MIN_VALUE and is never on cooldown; the strict
     * comparison ends the cooldown on the stored tick itself.
     */
    private boolean isOnBotCooldown(UUID botId, long now) {
        return botCooldownUntil.getOrDefault(botId, Long.MIN_VALUE) > now;
    }

    /**
     * Counts as a cave only below Y 60 with zero sky light at both feet and head; a player at Y 40
     * under an open shaft still gets sky light and is not in a cave.
     */
    private boolean isPlayerInCave(ServerPlayer player) {
        BlockPos pos = player.blockPosition();
        if (pos.getY() >= 60) return false;
        int skyFeet = player.level().getBrightness(LightLayer.SKY, pos);
        int skyHead = player.level().getBrightness(LightLayer.SKY, pos.above());
        return skyFeet <= 0 && skyHead <= 0;
    }

    /**
     * Linear scan of the manager's list; returns null when no Bot has that UUID.
     */
    private Bot findBot(UUID botId) {
        for (var t : manager.fetch()) {
            if (t instanceof Bot bot && bot.getUUID().equals(botId)) {
                return bot;
            }
        }
        return null;
    }

    private boolean isValidDebugPlayer(ServerPlayer player) {
        return player != null && !(player instanceof Bot) && player.isAlive();
    }

    /**
     * Maps aggression 1 to 10 onto a cooldown in ticks at 20 ticks per second; any other value
     * yields Integer.MAX_VALUE.
     */
    private int cooldownTicksFor(int aggression) {
        return switch (aggression) {
            case 1 -> 2400;  // 120s
            case 2 -> 2100;  // 105s
            case 3 -> 1800;  // 90s
            case 4 -> 1500;  // 75s
            case 5 -> 1200;  // 60s
            case 6 -> 1000;  // 50s
            case 7 -> 800;   // 40s
            case 8 -> 650;   // 32.5s
            case 9 -> 500;   // 25s
            case 10 -> 400;  // 20s
            default -> Integer.MAX_VALUE;
        };
    }

    /**
     * Returns 0 while the crossbow gate is off. Otherwise it gives 0.20 at the minimum phase, plus
     * 0.20 per extra phase and 0.10 per aggression level above 1. Example: phase 6, aggression 3
     * gives 0.6, and high inputs can exceed 1.
     */
    public double fireworkCrossbowChancePerSecond(int phase, int aggression) {
        if (!isFireworkCrossbowEnabled()) return 0.0;
        if (phase < FIREWORK_CROSSBOW_MIN_PHASE || aggression <= 0) return 0.0;
        return 0.20
                + (phase - FIREWORK_CROSSBOW_MIN_PHASE) * 0.20
                + (Math.max(1, aggression) - 1) * 0.10;
    }

    private boolean isFireworkCrossbowEnabled() {
        return false;
    }

    /**
     * Clamps aggression to 1..10 and maps it linearly onto 2..6 shots; 1 gives 2, 5 gives 2 +
     * round(1.78) = 4, and 10 gives 6.
     */
    public int bowBurstShots(int aggression) {
        int clamped = Math.max(1, Math.min(10, aggression));
        return 2 + Math.round((clamped - 1) * (4.0F / 9.0F));
    }

    /**
     * A flat per-second chance for any positive aggression level, and zero otherwise.
     */
    public double bowBurstChancePerSecond(int aggression) {
        return aggression <= 0 ? 0.0 : 0.11;
    }

    private static PlayerAggressionTracker newTracker(ServerPlayer player, long now, UUID id) {
        return new PlayerAggressionTracker(id, player.position(), now);
    }

    /**
     * Outcome of a debug trigger: whether it started, plus a message for the caller.
     */
    public record DebugResult(boolean success, String message) {
    }

    /**
     * Mutable state of one ambush. placedTnt and then ignitedTnt select the phase, and the tick
     * fields stay -1 until their step happens.
     */
    private static final class ActiveTntAmbush {
        private final UUID botId;
        private final UUID playerId;
        private final BlockPos standPos;
        /**
         * Stays null until placement; the validity check skips the TNT-spot cave test while it is
         * null.
         */
        private BlockPos tntPos;
        private long igniteAtTick;
        private long ignitedAtTick;
        private boolean placedTnt;
        private boolean ignitedTnt;
        /**
         * Copy of the bot's main hand taken before TNT was equipped, handed back on finish or
         * cancel.
         */
        private final ItemStack oldMainhand;

        private ActiveTntAmbush(UUID botId, UUID playerId, BlockPos standPos, long startTick, ItemStack oldMainhand) {
            this.botId = botId;
            this.playerId = playerId;
            this.standPos = standPos;
            this.tntPos = null;
            this.igniteAtTick = -1;
            this.ignitedAtTick = -1;
            this.placedTnt = false;
            this.ignitedTnt = false;
            this.oldMainhand = oldMainhand;
        }
    }

    /**
     * Step 0 charges and step 1 fires; any other step value makes the next due tick clean up.
     */
    private static final class ActiveFireworkCrossbow {
        private final UUID botId;
        private final UUID playerId;
        private final long startedAtTick;
        /**
         * Step logic runs only once the server tick reaches this value.
         */
        private long nextActionTick;
        private final ItemStack oldMainhand;
        private final ItemStack oldOffhand;
        private int step;

        private ActiveFireworkCrossbow(
                UUID botId,
                UUID playerId,
                long startedAtTick,
                long nextActionTick,
                ItemStack oldMainhand,
                ItemStack oldOffhand,
                int step
        ) {
            this.botId = botId;
            this.playerId = playerId;
            this.startedAtTick = startedAtTick;
            this.nextActionTick = nextActionTick;
            this.oldMainhand = oldMainhand;
            this.oldOffhand = oldOffhand;
            this.step = step;
        }
    }

    /**
     * Step cycles between 0 and 1 once per shot, and step 2 triggers cleanup.
     */
    private static final class ActiveBowBurst {
        private final UUID botId;
        private final UUID playerId;
        private long nextActionTick;
        private final ItemStack oldMainhand;
        /**
         * Decremented after each arrow; the burst ends when it reaches zero.
         */
        private int shotsRemaining;
        private int step;

        private ActiveBowBurst(
                UUID botId,
                UUID playerId,
                long nextActionTick,
                ItemStack oldMainhand,
                int shotsRemaining,
                int step
        ) {
            this.botId = botId;
            this.playerId = playerId;
            this.nextActionTick = nextActionTick;
            this.oldMainhand = oldMainhand;
            this.shotsRemaining = shotsRemaining;
            this.step = step;
        }
    }
}
