/*
 * Drives one protector bot each server tick: it counts down its cooldowns, picks the nearest
 * living player other than itself, then runs a fixed chain of helpers that guard, heal, hinder and
 * chase that player. Trapping and block placement share buildQueue and buildState: handleTrapping
 * fills the queue and processBuildQueue places one block from it per tick. Most steps swap the
 * bot's main-hand item and call swing, so the item seen in hand is whatever the last step that
 * tick set. When the queue is not empty, most steps skip lookAt, and both trapping and the sword
 * swap are held off.
 */
package net.bravirix.tstar.mansave;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps all per-bot state; one instance belongs to one MansaveBot, and tick is its only public
 * entry point.
 */
public class MansaveAI {
    private final MansaveBot bot;
    /**
     * Each timer but stuckTimer counts ticks down to zero at the start of tick, and zero means the
     * action may run again; stuckTimer instead counts consecutive ticks without movement.
     */
    private int healTimer = 0, pearlCooldown = 0, fireworkCooldown = 0, stuckTimer = 0;
    private int potionTimer = 0, trapTimer = 0, rodTimer = 0;
    /**
     * Holds the chest item taken off when the elytra goes on; it is put back on landing, and a
     * golden chestplate is used instead when it is empty.
     */
    private ItemStack savedChestplate = ItemStack.EMPTY;
    /**
     * Position from the previous tick, compared against to detect being stuck.
     */
    private Vec3 lastPos = Vec3.ZERO;

    /**
     * Positions still to be filled with buildState, one per tick by processBuildQueue.
     */
    private final Queue<BlockPos> buildQueue = new LinkedList<>();
    private BlockState buildState = Blocks.AIR.defaultBlockState();

    public MansaveAI(MansaveBot bot) {
        this.bot = bot;
    }

    public void tick() {
        if (healTimer > 0) healTimer--;
        if (pearlCooldown > 0) pearlCooldown--;
        if (fireworkCooldown > 0) fireworkCooldown--;
        if (potionTimer > 0) potionTimer--;
        if (trapTimer > 0) trapTimer--;
        if (rodTimer > 0) rodTimer--;

        // With no other living player, the method returns here, so cooldowns still tick down but
        // nothing else runs.
        ServerPlayer target = getNearestPlayerToProtect();
        if (target == null) return;

        // The bot counts as stuck when it moved less than 0.1 blocks (0.01 squared) while its
        // movement velocity is non-zero; after 21 such ticks in a row, handleUnstuck runs every
        // tick until it mines something.
        if (bot.position().distanceToSqr(lastPos) < 0.01 && !bot.getMovement().velocity.equals(Vec3.ZERO)) {
            stuckTimer++;
        } else {
            stuckTimer = 0;
        }
        lastPos = bot.position();

        if (stuckTimer > 20) handleUnstuck();

        handleFallProtection(target);
        handleHealing(target);
        handleFireProtection(target);
        handleHazardRemoval(target);
        handlePotions(target);
        handleFishingRod(target);
        handleTrapping(target);

        processBuildQueue();

        boolean inCombat = handleCombat(target);
        if (!inCombat) {
            // Outside combat and building, the hand goes back to the sword, but a netherite
            // pickaxe or shovel is left alone.
            if (buildQueue.isEmpty() && bot.getItemBySlot(EquipmentSlot.MAINHAND).getItem() != Items.NETHERITE_SWORD && bot.getItemBySlot(EquipmentSlot.MAINHAND).getItem() != Items.NETHERITE_PICKAXE && bot.getItemBySlot(EquipmentSlot.MAINHAND).getItem() != Items.NETHERITE_SHOVEL) {
                bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
            }
            handleElytraFlight(target);
            // While gliding, walking is skipped; the bot only faces the target and keeps apart
            // from other protectors.
            if (bot.isFallFlying()) {
                if (buildQueue.isEmpty()) bot.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
                applySwarmSeparation();
                return;
            }

            double dist = bot.distanceTo(target);
            // The bot follows until it is within 4 blocks, then stands still facing the player.
            if (dist > 4.0) {
                dumbStarMove(target.position());
            } else {
                bot.getMovement().stopWalk();
                if (buildQueue.isEmpty()) bot.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
            }
            applySwarmSeparation();
        }
    }

    /**
     * Targets the block at eye height one block ahead along the facing direction and the block
     * under it. Both calls run, not short-circuited, so both can be mined in one tick; stuckTimer
     * is reset only when something was actually mined.
     */
    private void handleUnstuck() {
        BlockPos forwardEye = BlockPos.containing(bot.getEyePosition().add(bot.getForward().scale(1.0)));
        BlockPos forwardFeet = forwardEye.below();
        boolean mined = false;
        if (mineIfSolid(forwardEye)) mined = true;
        if (mineIfSolid(forwardFeet)) mined = true;
        if (mined) { bot.swing(InteractionHand.MAIN_HAND); stuckTimer = 0; }
    }

    /**
     * A negative destroy speed marks an unbreakable block, which is skipped, as is air. Shovel
     * blocks get the shovel and everything else the pickaxe. The block is destroyed at once with
     * drops, and true is returned.
     */
    private boolean mineIfSolid(BlockPos pos) {
        BlockState state = bot.level().getBlockState(pos);
        if (!state.isAir() && state.getDestroySpeed(bot.level(), pos) >= 0) {
            if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
                bot.setItemSlot(EquipmentSlot.MAINHAND, bot.getGodShovel());
            } else {
                bot.setItemSlot(EquipmentSlot.MAINHAND, bot.getGodPickaxe());
            }
            bot.level().destroyBlock(pos, true);
            return true;
        }
        return false;
    }

    /**
     * Places one queued block per tick, so a nine-block panic box takes nine ticks. The held item
     * is switched to the block's item only when it differs.
     */
    private void processBuildQueue() {
        if (!buildQueue.isEmpty()) {
            BlockPos targetPos = buildQueue.poll();
            if (targetPos != null) {
                if (bot.getItemBySlot(EquipmentSlot.MAINHAND).getItem() != buildState.getBlock().asItem()) {
                    bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(buildState.getBlock().asItem()));
                }
                bot.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(targetPos));
                placeBlockSafe(targetPos, buildState);
            }
        }
    }

    /**
     * The first effect the player lacks, in the listed order, picks the potion. If the player
     * already has all three effects, nothing is thrown and potionTimer stays at zero, so the check
     * repeats next tick.
     */
    private void handlePotions(ServerPlayer player) {
        if (potionTimer > 0) return;

        Holder<Potion> potionToThrow = null;

        // Priority: slow falling, then slowness, then regeneration
        if (!player.hasEffect(MobEffects.SLOW_FALLING)) {
            potionToThrow = Potions.SLOW_FALLING;
        }
        else if (!player.hasEffect(MobEffects.SLOWNESS)) {
            potionToThrow = Potions.SLOWNESS;
        }
        else if (!player.hasEffect(MobEffects.REGENERATION)) {
            potionToThrow = Potions.STRONG_REGENERATION;
        }

        if (potionToThrow != null) {
            ItemStack splash = PotionContents.createItemStack(Items.SPLASH_POTION, potionToThrow);
            ThrownSplashPotion potion = new ThrownSplashPotion(bot.level(), bot, splash);
            potion.setItem(splash);

            // The normalized direction gets 0.2 added to y to lift the arc; the same aim is used
            // for the heal and fire potions.
            Vec3 dir = player.position().subtract(bot.position()).normalize();
            potion.shoot(dir.x, dir.y + 0.2, dir.z, 1.0f, 1.0f);
            bot.level().addFreshEntity(potion);

            bot.setItemSlot(EquipmentSlot.MAINHAND, splash); // Visual flair
            bot.swing(InteractionHand.MAIN_HAND);
            potionTimer = 60; // 3 seconds cooldown
        }
    }

    /**
     * Runs only every 100 to 199 ticks. Example: with the player 10 blocks due east, pull is
     * (-1.5, 0.4, 0), added to the player's current velocity.
     */
    private void handleFishingRod(ServerPlayer player) {
        if (rodTimer > 0) return;
        // Only pull when the player is at least 6 blocks away
        if (bot.distanceTo(player) < 6.0) return;

        // "Fishing Rod" Action: Reel them in
        bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.FISHING_ROD));
        bot.swing(InteractionHand.MAIN_HAND);
        bot.level().playSound(null, bot.getX(), bot.getY(), bot.getZ(), SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.NEUTRAL, 1.0f, 1.0f);

        // Add velocity towards self
        Vec3 pull = bot.position().subtract(player.position()).normalize().scale(1.5).add(0, 0.4, 0);
        player.setDeltaMovement(player.getDeltaMovement().add(pull));
        // Marks the player so the changed velocity is sent to their client.
        player.hurtMarked = true;

        rodTimer = 100 + bot.getRandom().nextInt(100);
    }

    /**
     * Runs when no box is being built, the cooldown is done, the player is within 10 blocks, and
     * there is a non-air block under the player. The cooldown is reset even when the chosen
     * placement is skipped because the space is not free.
     */
    private void handleTrapping(ServerPlayer player) {
        if (!buildQueue.isEmpty()) return; // Don't interrupt actual building
        if (trapTimer > 0) return;
        if (bot.distanceTo(player) > 10.0) return; // Only trap nearby players

        BlockPos pPos = player.blockPosition();
        BlockPos below = pPos.below();

        if (bot.level().isOutsideBuildHeight(pPos) || bot.level().isOutsideBuildHeight(below)) return;

        // Skip when there is no ground below the player
        if (bot.level().getBlockState(below).isAir()) return;

        // Each of the six actions has equal chance; floor swaps use replaceBlockSafe, while blocks
        // at the player's own position use placeBlockSafe.
        int action = bot.getRandom().nextInt(6);

        switch (action) {
            case 0: // Soul sand
                replaceBlockSafe(below, Blocks.SOUL_SAND.defaultBlockState());
                break;
            case 1: // Cobweb
                placeBlockSafe(pPos, Blocks.COBWEB.defaultBlockState());
                break;
            case 2: // Water
                placeBlockSafe(pPos, Blocks.WATER.defaultBlockState());
                break;
            case 3: // Panic Box
                // Nine positions are queued: four walls at foot level, four at head level, and a
                // roof two blocks above the feet, all in dirt.
                buildState = Blocks.DIRT.defaultBlockState();
                // Queue walls + roof
                buildQueue.add(pPos.north()); buildQueue.add(pPos.south());
                buildQueue.add(pPos.east()); buildQueue.add(pPos.west());
                buildQueue.add(pPos.north().above()); buildQueue.add(pPos.south().above());
                buildQueue.add(pPos.east().above()); buildQueue.add(pPos.west().above());
                buildQueue.add(pPos.above(2)); // Roof
                break;
            case 4: // Slime Block
                replaceBlockSafe(below, Blocks.SLIME_BLOCK.defaultBlockState());
                break;
            case 5: // Hay block
                replaceBlockSafe(below, Blocks.HAY_BLOCK.defaultBlockState());
                break;
        }

        // The next trap comes after 60 to 119 ticks.
        trapTimer = 60 + bot.getRandom().nextInt(60); // Randomized trap frequency
    }

    /**
     * Overwrites any breakable block, whatever it holds; flag 3 updates neighbours and sends the
     * change to clients.
     */
    private void replaceBlockSafe(BlockPos pos, BlockState state) {
        BlockState current = bot.level().getBlockState(pos);
        if (current.getDestroySpeed(bot.level(), pos) >= 0) {
            bot.level().setBlock(pos, state, 3);
            bot.swing(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * Places only into replaceable space such as air or fluid, so existing solid blocks are never
     * overwritten.
     */
    private void placeBlockSafe(BlockPos pos, BlockState state) {
        if (bot.level().getBlockState(pos).canBeReplaced()) {
            bot.level().setBlock(pos, state, 3);
            bot.swing(InteractionHand.MAIN_HAND);
        }
    }

    private void applySwarmSeparation() {
        Vec3 separation = getSwarmSeparation();
        if (!separation.equals(Vec3.ZERO)) bot.getMovement().velocity = bot.getMovement().velocity.add(separation);
    }

    /**
     * For each other living protector within 2 blocks (4 squared), a push away from it is added.
     * Its strength falls linearly from 0.15 at contact to 0 at 2 blocks; for example, at 1 block
     * it is (1 - 0.5) * 0.15 = 0.075.
     */
    private Vec3 getSwarmSeparation() {
        Vec3 separation = Vec3.ZERO;
        int count = 0;
        for (MansaveBot other : MansaveManager.getProtectors()) {
            if (other != bot && other.isAlive()) {
                double distSqr = other.position().distanceToSqr(bot.position());
                if (distSqr < 4.0) {
                    Vec3 push = bot.position().subtract(other.position()).normalize();
                    double strength = 1.0 - (Math.sqrt(distSqr) / 2.0);
                    separation = separation.add(push.scale(strength * 0.15));
                    count++;
                }
            }
        }
        return count > 0 ? separation : Vec3.ZERO;
    }

    /**
     * Scans mobs within 20 blocks of the bot, keeping living Enemy mobs that either target the
     * player or are within 12 blocks (144 squared) of them. The kept mob nearest the player wins,
     * and it must also be under 20 blocks (400 squared) from the player. Returning true makes tick
     * skip following the player.
     */
    private boolean handleCombat(ServerPlayer player) {
        Mob targetMob = null;
        double closestDist = 400.0;
        List<Mob> mobs = bot.level().getEntitiesOfClass(Mob.class, bot.getBoundingBox().inflate(20.0));
        for (Mob mob : mobs) {
            if (!mob.isAlive() || !(mob instanceof Enemy)) continue;
            double dist = mob.distanceToSqr(player);
            if ((mob.getTarget() == player || dist < 144.0) && dist < closestDist) {
                closestDist = dist;
                targetMob = mob;
            }
        }
        if (targetMob != null) {
            if (buildQueue.isEmpty() && bot.getItemBySlot(EquipmentSlot.MAINHAND).getItem() != Items.NETHERITE_SWORD) bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
            double distToMob = bot.distanceTo(targetMob);
            if (distToMob > 2.5) {
                dumbStarMove(targetMob.position());
            } else {
                bot.getMovement().stopWalk();
                if (buildQueue.isEmpty()) bot.lookAt(EntityAnchorArgument.Anchor.EYES, targetMob.getEyePosition());
                // Within 2.5 blocks, an attack lands only on ticks divisible by 10, which gives
                // one hit every half second.
                if (bot.tickCount % 10 == 0) {
                    bot.swing(InteractionHand.MAIN_HAND);
                    bot.attack(targetMob);
                }
            }
            applySwarmSeparation();
            return true;
        }
        return false;
    }

    /**
     * Walks and sprints straight toward the point and rises in water or lava. On the ground, every
     * branch jumps unless the block two above the bot's feet is solid, so the bot hops as it
     * walks.
     */
    private void dumbStarMove(Vec3 targetPos) {
        Vec3 dirToTarget = targetPos.subtract(bot.position()).normalize();
        if (buildQueue.isEmpty()) bot.lookAt(EntityAnchorArgument.Anchor.EYES, targetPos);
        bot.setSprinting(true);
        bot.getMovement().walk(dirToTarget);
        if (bot.isInWater() || bot.isInLava()) bot.getMovement().jump();
        if (bot.onGround()) {
            BlockPos pos = bot.blockPosition();
            BlockPos ahead = pos.relative(bot.getDirection());
            if (bot.level().getBlockState(pos.above(2)).isSolid()) return;
            if (bot.horizontalCollision || bot.level().getBlockState(ahead).isSolid()) {
                if (bot.level().getBlockState(ahead.above()).isSolid()) {
                    bot.getMovement().jump();
                } else {
                    bot.getMovement().jump();
                }
            } else {
                bot.getMovement().jump();
            }
        }
    }

    /**
     * The target counts as far when it is more than 25 blocks away; on the ground that only
     * triggers a jump, and flight starts once airborne.
     */
    private void handleElytraFlight(ServerPlayer target) {
        if (target == null) return;
        double distToTarget = bot.distanceTo(target);
        boolean farAway = distToTarget > 25.0;

        if (farAway && bot.onGround()) bot.getMovement().jump();
        // Since && binds before ||, flight starts when airborne and not in water and either
        // falling faster than 0.3 down with fallDistance over 2, or the target is far.
        boolean shouldFly = (!bot.onGround() && !bot.isInWater() && (bot.getMovement().velocity.y < -0.3 && bot.fallDistance > 2.0) || (farAway && !bot.onGround() && !bot.isInWater()));

        if (shouldFly && !bot.isFallFlying()) {
            savedChestplate = bot.getItemBySlot(EquipmentSlot.CHEST);
            bot.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
            bot.startFallFlying();
            bot.sendDirtyMetadata();
        } else if (bot.onGround() && bot.isFallFlying()) {
            bot.stopFallFlying();
            bot.setItemSlot(EquipmentSlot.CHEST, savedChestplate.isEmpty() ? new ItemStack(Items.GOLDEN_CHESTPLATE) : savedChestplate);
            bot.sendDirtyMetadata();
        }

        if (bot.isFallFlying()) {
            // Altitude is needed while the target is no more than 5 blocks below the bot.
            boolean needsAltitude = target.getY() >= bot.getY() - 5.0;
            boolean fallingTooFast = bot.getMovement().velocity.y < -0.6;
            boolean losingSpeed = bot.getMovement().velocity.horizontalDistance() < 0.4;

            // Rockets are used only when the target is far. The boost adds 0.7 of the look
            // direction horizontally and half of its y plus 0.3 upward, then waits 60 to 99 ticks.
            if (fireworkCooldown <= 0 && farAway && (needsAltitude || fallingTooFast || losingSpeed)) {
                bot.swing(InteractionHand.MAIN_HAND);
                FireworkRocketEntity rocket = new FireworkRocketEntity(bot.level(), new ItemStack(Items.FIREWORK_ROCKET), bot);
                bot.level().addFreshEntity(rocket);
                Vec3 look = bot.getLookAngle();
                bot.getMovement().velocity = bot.getMovement().velocity.add(look.x * 0.7, (look.y * 0.5) + 0.3, look.z * 0.7);
                fireworkCooldown = 60 + bot.getRandom().nextInt(40);
            } else if (farAway) {
                // Raising X rotation tips the nose down to trade height for speed, and lowering it
                // pulls up when falling faster than 0.6.
                if (!needsAltitude && bot.getMovement().velocity.y > -0.2) bot.setXRot(bot.getXRot() + 2.0f);
                else if (bot.getMovement().velocity.y < -0.6) bot.setXRot(bot.getXRot() - 2.0f);
            }
        }
    }

    /**
     * Triggers when the player falls faster than 0.7 per tick while airborne. A ray cast 50 blocks
     * down finds the ground, and the space above the hit is the landing spot. Within 5 blocks (25
     * squared) of it, the bot puts a cobweb there; farther away, it throws a pearl toward it at
     * most once every 20 ticks.
     */
    private void handleFallProtection(ServerPlayer player) {
        if (player.getDeltaMovement().y < -0.7 && !player.onGround()) {
            BlockHitResult hit = bot.level().clip(new ClipContext(player.position(), player.position().add(0, -50, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.getType() == HitResult.Type.BLOCK) {
                BlockPos landingSpot = hit.getBlockPos().above();
                if (bot.distanceToSqr(Vec3.atCenterOf(landingSpot)) < 25.0) {
                    if (bot.level().getBlockState(landingSpot).canBeReplaced()) {
                        bot.level().setBlock(landingSpot, Blocks.COBWEB.defaultBlockState(), 3);
                        bot.swing(InteractionHand.MAIN_HAND);
                    }
                } else if (pearlCooldown <= 0) {
                    throwPearlAt(Vec3.atCenterOf(landingSpot));
                    pearlCooldown = 20;
                }
            }
        }
    }

    /**
     * Throws strong healing every 10 ticks while the player is hurt and not burning, so it takes
     * turns with handleFireProtection through the shared healTimer.
     */
    private void handleHealing(ServerPlayer player) {
        if (healTimer <= 0 && player.getHealth() < player.getMaxHealth() && !player.isOnFire()) {
            ItemStack splash = PotionContents.createItemStack(Items.SPLASH_POTION, Potions.STRONG_HEALING);
            ThrownSplashPotion potion = new ThrownSplashPotion(bot.level(), bot, splash);
            potion.setItem(splash);
            Vec3 dir = player.position().subtract(bot.position()).normalize();
            potion.shoot(dir.x, dir.y + 0.2, dir.z, 1.0f, 1.0f);
            bot.level().addFreshEntity(potion);
            bot.swing(InteractionHand.MAIN_HAND);
            healTimer = 10;
        }
    }

    private void handleFireProtection(ServerPlayer player) {
        // Runs after handleHealing in tick; healing skips a burning player, so this step gets the
        // free timer and then holds both for 20 ticks.
        if (player.isOnFire() && healTimer <= 0) {
            ItemStack splashWater = PotionContents.createItemStack(Items.SPLASH_POTION, Potions.WATER);
            ThrownSplashPotion potion = new ThrownSplashPotion(bot.level(), bot, splashWater);
            potion.setItem(splashWater);
            Vec3 dir = player.position().subtract(bot.position()).normalize();
            potion.shoot(dir.x, dir.y + 0.2, dir.z, 1.0f, 1.0f);
            bot.level().addFreshEntity(potion);
            bot.setItemSlot(EquipmentSlot.MAINHAND, splashWater);
            bot.swing(InteractionHand.MAIN_HAND);
            healTimer = 20;
        }
    }

    /**
     * Every 5 ticks, scans a 7 by 5 by 7 box around both the bot and the player, which is 245
     * positions each. Cactus and fire are removed without drops, and outside the Nether water is
     * placed over lava when the space above it is replaceable.
     */
    private void handleHazardRemoval(ServerPlayer player) {
        if (bot.tickCount % 5 != 0) return;
        boolean inNether = bot.level().dimension() == Level.NETHER;
        BlockPos[] centers = {bot.blockPosition(), player.blockPosition()};
        for (BlockPos center : centers) {
            for (int x = -3; x <= 3; x++) {
                for (int y = -2; y <= 2; y++) {
                    for (int z = -3; z <= 3; z++) {
                        BlockPos p = center.offset(x, y, z);
                        BlockState state = bot.level().getBlockState(p);
                        if (state.is(Blocks.CACTUS) || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
                            bot.level().destroyBlock(p, false);
                            bot.swing(InteractionHand.MAIN_HAND);
                        } else if (!inNether && state.is(Blocks.LAVA)) {
                            BlockPos aboveLava = p.above();
                            if (bot.level().getBlockState(aboveLava).canBeReplaced()) {
                                bot.level().setBlock(aboveLava, Blocks.WATER.defaultBlockState(), 3);
                                bot.swing(InteractionHand.MAIN_HAND);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Launched from the bot at speed 1.5, so the bot teleports to where the pearl lands; the aim
     * is taken from its eyes with the same 0.2 upward lift.
     */
    private void throwPearlAt(Vec3 target) {
        ThrownEnderpearl pearl = new ThrownEnderpearl(bot.level(), bot, new ItemStack(Items.ENDER_PEARL));
        Vec3 dir = target.subtract(bot.getEyePosition()).normalize();
        pearl.shoot(dir.x, dir.y + 0.2, dir.z, 1.5f, 1.0f);
        bot.level().addFreshEntity(pearl);
        bot.level().playSound(null, bot.getX(), bot.getY(), bot.getZ(), SoundEvents.ENDER_PEARL_THROW, SoundSource.NEUTRAL, 1.0f, 1.0f);
    }

    /**
     * Compares squared distances over the server's player list, skipping the bot itself and dead
     * players; it returns null when no one else qualifies.
     */
    private ServerPlayer getNearestPlayerToProtect() {
        ServerPlayer best = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayer p : bot.getServer().getPlayerList().getPlayers()) {
            if (p != bot && p.isAlive()) {
                double d = bot.distanceToSqr(p);
                if (d < bestDist) { best = p; bestDist = d; }
            }
        }
        return best;
    }
}
