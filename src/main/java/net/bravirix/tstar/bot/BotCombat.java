/*
 * Runs a bot's fighting: melee swings with humanized timing, range, aim and miss chance, offhand
 * shield or totem handling, timed crossbow and trident charges, a boost jump off a nearby bot, and
 * a single lava placement that is later removed. Callers drive it one step per call through the
 * handle and tick methods, which keep their progress in the public counters and flags here.
 * Charges swap the main hand to a crossbow, trident or lava bucket, and restorePreferredMainHand
 * puts the preferred item back afterwards. Crossbow, trident and hit-boost cooldowns count down
 * only when their handler is called, while melee pacing uses the server tick count.
 */
package net.bravirix.tstar.bot;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.TerminatorStarMod;
import net.bravirix.tstar.api.Terminator;

public class BotCombat {
    private final Bot bot;
    public boolean hasShield = false;
    public boolean isBlocking = false;
    /**
     * True from a block() call until its scheduled cooldown task clears it; while set, startBlock
     * refuses to raise the shield.
     */
    public boolean blockCooldown = false;
    public long lastAttackTime = 0;
    /**
     * Server tick of the last melee hit that actually lowered a ServerPlayer's health; the
     * constructor sets it to the creation tick.
     */
    private long lastSuccessfulPlayerHitTick = 0;
    /**
     * Earliest server tick at which performMeleeAttack may go on; it is pushed forward both after
     * a swing and after a hesitation.
     */
    private long nextMeleeAttackTick = 0;
    private final Random meleeRandom;
    /**
     * Fixed extra ticks from 0 to 3, added to every melee cooldown.
     */
    private final int meleeRhythmBiasTicks;

    /**
     * Counted down by one per handleCrossbowCombat call and set to 100 after each shot.
     */
    public int crossbowCooldown = 0;
    public int crossbowChargeTicks = 0;
    public boolean isChargingCrossbow = false;

    public int hitBoostCooldown = 0;
    public LivingEntity mobAttacker = null;

    public int tridentCooldown = 0;
    public int tridentChargeTicks = 0;
    public boolean isChargingTrident = false;
    /**
     * The bot's last thrown trident, watched by tickTridentPickup until it is discarded.
     */
    public ThrownTrident thrownTrident = null;
    public int tridentFlightTicks = 0;

    /**
     * Lava is placed only while this is true and lavaUsedThisRun is false. The bucket comes back
     * when cleanup happens within reach; otherwise lavaUsedThisRun blocks further placements, and
     * nothing here sets it back to false.
     */
    public boolean hasLavaBucket = true;
    public boolean lavaUsedThisRun = false;
    /**
     * Non-null while a lava block placed by this bot is waiting to be removed.
     */
    public BlockPos placedLavaPos = null;
    public int lavaCleanupTicks = 0;
    public boolean lavaHitPlayer = false;

    public BotCombat(Bot bot) {
        this.bot = bot;
        // Seeded per bot so each bot keeps its own stable attack rhythm
        long seed = bot.getUUID().getLeastSignificantBits() ^ bot.getUUID().getMostSignificantBits();
        this.meleeRandom = new Random(seed);
        // The bias is the first draw from the seeded sequence, so two bots with the same UUID get
        // the same bias.
        this.meleeRhythmBiasTicks = this.meleeRandom.nextInt(4);
        // Starting at the creation tick makes a new bot count as having just landed a hit.
        this.lastSuccessfulPlayerHitTick = bot.getServer().getTickCount();
    }

    public long getLastSuccessfulPlayerHitTick() {
        return lastSuccessfulPlayerHitTick;
    }

    public void setShield(boolean enable) {
        // The totem rule wins over enable: the offhand gets a new totem and any active block is
        // ended first.
        if (bot.shouldHoldTotemInOffhand()) {
            this.hasShield = false;
            if (isBlocking) stopBlock();
            bot.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING));
            bot.broadcastEquipment();
            return;
        }

        // Without the progression unlock the offhand is emptied, whatever enable says.
        if (!bot.getProgression().canUseShield()) {
            this.hasShield = false;
            if (isBlocking) stopBlock();
            bot.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            bot.broadcastEquipment();
            return;
        }

        this.hasShield = enable;
        if (enable) {
            bot.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        } else {
            bot.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
        bot.broadcastEquipment();
    }

    public boolean hasUsableShield() {
        // hasShield alone is not enough: the offhand must really hold a shield and the totem rule
        // must not apply.
        return hasShield && bot.getItemBySlot(EquipmentSlot.OFFHAND).getItem() == Items.SHIELD && !bot.shouldHoldTotemInOffhand();
    }

    /**
     * Timed block: the shield goes up now, comes down after time ticks, and blockCooldown then
     * stays set for cooldown more ticks. For example, block(20, 40) blocks for 20 ticks and
     * refuses new block calls for about 60 ticks in all.
     */
    public void block(int time, int cooldown) {
        if (!hasShield || blockCooldown || isBlocking) return;
        // startBlock can still refuse, for example when hasUsableShield is false. The cooldown is
        // set and stopBlock is scheduled anyway.
        startBlock();
        // This is set only after startBlock, because startBlock refuses to run while blockCooldown
        // is true.
        blockCooldown = true;

        afterTicks(time, () -> {
           stopBlock();
           afterTicks(cooldown, () -> blockCooldown = false);
        });
    }

    // Runs the task on the server thread after the given number of ticks (at least the next tick).
    private void afterTicks(int ticks, Runnable task) {
        bot.getServer().execute(ticks <= 1 ? task : () -> afterTicks(ticks - 1, task));
    }

    public void startBlock() {
        if (!hasUsableShield() || blockCooldown || isBlocking) return;
        isBlocking = true;
        bot.startUsingItem(InteractionHand.OFF_HAND);
        bot.sendDirtyMetadata();
    }

    public void stopBlock() {
        // Runs unconditionally. stopUsingItem ends whatever item is in use, so calling it during a
        // crossbow or trident charge also stops that charge's item use.
        isBlocking = false;
        bot.stopUsingItem();
        bot.sendDirtyMetadata();
    }

    /**
     * Drops all weapon use in progress. Any block ends, and crossbow and trident charges reset
     * without firing, while their cooldowns stay as they are.
     */
    public void cancelWeaponUseForCapacity() {
        if (isBlocking) {
            stopBlock();
        }
        isChargingCrossbow = false;
        crossbowChargeTicks = 0;
        isChargingTrident = false;
        tridentChargeTicks = 0;
        bot.stopUsingItem();
        clearSwimCombatStateIfDry();
    }

    /**
     * Non-living entities are ignored.
     */
    public void attack(Entity target) {
        if (target instanceof LivingEntity living) {
            attackLiving(living);
        }
    }

    public void attackLiving(LivingEntity target) {
        performMeleeAttack(target);
    }

    public void attackEntity(ServerPlayer target) {
        performMeleeAttack(target);
    }

    private void performMeleeAttack(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        long now = bot.getServer().getTickCount();
        if (now < nextMeleeAttackTick) return;

        // When the manager is not a BotManagerImpl, humanize is 0. That zeroes every random term
        // below, leaving a 3.2 range, a 10 to 13 tick cooldown, no aim offset, no hesitation and
        // no misses.
        BotManagerImpl impl = TerminatorStarMod.getInstance().getManager() instanceof BotManagerImpl i ? i : null;
        double humanize = impl != null ? impl.getHumanizeMultiplier() : 0.0;
        double missChanceBase = impl != null ? impl.getMeleeMissChance() : 0.12;
        double delayJitterBase = impl != null ? impl.getMeleeDelayJitter() : 4.0;
        double rangeJitterBase = impl != null ? impl.getMeleeRangeJitter() : 0.35;
        double aimOffsetBase = impl != null ? impl.getMeleeAimOffset() : 0.25;
        double spamVarianceBase = impl != null ? impl.getMeleeSpamProtectionVariance() : 3.0;

        // For example, rangeJitter 0.35, humanize 1 and a roll of 0.5 give a penalty of 0.175 and
        // an allowed range of 3.025. The 2.2 floor only binds once the penalty exceeds 1.0.
        double rangePenalty = rangeJitterBase * humanize * meleeRandom.nextDouble();
        double allowedRange = Math.max(2.2, 3.2 - rangePenalty);
        // Distance is measured to the target's feet position.
        if (bot.distanceTo(target.position()) > allowedRange) return;

        prepareMeleeMainHand();

        // The aim point is the middle of the target's bounding box. The jitter below moves it only
        // horizontally, by up to aimOffset times humanize on each axis.
        Vec3 targetPos = target.position().add(0.0, target.getBbHeight() / 2.0, 0.0);
        if (humanize > 0.0 && aimOffsetBase > 0.0) {
            double aimVariance = aimOffsetBase * humanize;
            targetPos = targetPos.add(
                (meleeRandom.nextDouble() * 2.0 - 1.0) * aimVariance,
                0.0,
                (meleeRandom.nextDouble() * 2.0 - 1.0) * aimVariance
            );
        }
        // The sight check uses the jittered point, so a large offset can skip this tick without
        // setting any cooldown.
        if (!bot.canSee(targetPos)) return;

        // Occasional short hesitation before swinging
        if (humanize > 0.0 && meleeRandom.nextDouble() < 0.3 * humanize) {
            // The hesitation chance is 0.3 times humanize, for example 30 percent at humanize 1.
            // It delays the next try by 1 to 4 ticks without a swing.
            nextMeleeAttackTick = now + 1 + meleeRandom.nextInt(4);
            return;
        }
        int dynamicCooldown = computeDynamicMeleeCooldown(humanize, delayJitterBase, spamVarianceBase);
        // The cooldown is set before the miss roll, so a miss costs the same wait as a hit.
        nextMeleeAttackTick = now + dynamicCooldown;
        lastAttackTime = now;

        bot.swing(InteractionHand.MAIN_HAND);
        // A miss still plays the swing but deals no damage. For example, 0.12 times humanize 1.5
        // gives 0.18, and the chance is capped at 0.9.
        double effectiveMissChance = Math.min(0.9, missChanceBase * humanize);
        if (effectiveMissChance > 0.0 && meleeRandom.nextDouble() < effectiveMissChance) return;

        float damage = getAttackDamage();
        float beforeHealth = target.getHealth();
        target.hurt(bot.level().damageSources().playerAttack(bot), damage);
        // Only ServerPlayer targets count. The small tolerance means a hurt call that leaves
        // health unchanged does not update the hit tick.
        if (target instanceof ServerPlayer && target.getHealth() + 0.0001F < beforeHealth) {
            lastSuccessfulPlayerHitTick = now;
        }
        // Fire aspect is applied whenever the target is still alive, even if its health did not
        // drop.
        applyFireAspect(target);

        // Knockback points from bot to target, scaled to 0.4 horizontally, with a fixed 0.25
        // upward push.
        Vec3 kb = target.position().subtract(bot.position()).normalize().scale(0.4);
        target.push(kb.x, 0.25, kb.z);

        bot.level().playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /**
     * A preferred item always wins and is swapped in only if its item or components differ from
     * the current one. Without a preferred item, a held tool is removed so the bot fights
     * bare-handed; other held items stay.
     */
    private void prepareMeleeMainHand() {
        ItemStack preferred = bot.getInventoryController().getPreferredMainHandItem();
        ItemStack current = bot.getItemBySlot(EquipmentSlot.MAINHAND);

        if (!preferred.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(current, preferred)) {
                bot.setItemSlot(EquipmentSlot.MAINHAND, preferred);
            }
            return;
        }

        if (BotGearScoring.isTool(current)) {
            bot.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }

    /**
     * Worked example: bias 2, jitter 4, humanize 1 and a roll of 0.5 give 10 + 2 + 2 = 14. The
     * spam branch then fires with 50 percent chance and adds up to 3 more. All added terms are
     * non-negative unless a tuning value or humanize is negative, so only then can the floor of 6
     * bind.
     */
    private int computeDynamicMeleeCooldown(double humanize, double delayJitterBase, double spamVarianceBase) {
        int cooldown = 10 + meleeRhythmBiasTicks;
        cooldown += (int) Math.round(delayJitterBase * humanize * meleeRandom.nextDouble());
        if (humanize > 0.0 && spamVarianceBase > 0.0 && meleeRandom.nextDouble() < 0.5 * humanize) {
            cooldown += (int) Math.round(spamVarianceBase * humanize * meleeRandom.nextDouble());
        }
        return Math.max(6, cooldown);
    }

    /**
     * The larger of the sword-based value and the attack attribute is used, then scaled by
     * difficulty. For example, a sword with a +6 modifier gives 7; against an attribute of 1, 7
     * wins, and a 1.5 multiplier makes it 10.5. A non-sword gives a base of 1.
     */
    public float getAttackDamage() {
        ItemStack stack = bot.getItemBySlot(EquipmentSlot.MAINHAND);
        float baseDamage = 1.0f + getMainHandAttackDamage(stack);
        float attrDamage = (float) bot.getAttributeValue(Attributes.ATTACK_DAMAGE);
        float finalDamage = Math.max(attrDamage, baseDamage);
        finalDamage *= bot.getProgression().getDifficulty().getAttackMultiplier();
        return finalDamage;
    }

    private float getMainHandAttackDamage(ItemStack stack) {
        if (!BotGearScoring.isSword(stack)) return 0.0f;
        // A one-element array lets the lambda add to the total, since it cannot assign a captured
        // local.
        float[] total = new float[]{0.0f};
        stack.forEachModifier(EquipmentSlot.MAINHAND, (holder, modifier) -> {
            if (holder.is(Attributes.ATTACK_DAMAGE)) {
                total[0] += (float) modifier.amount();
            }
        });
        return total[0];
    }

    private void applyFireAspect(LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        // Each fire aspect level gives 4 seconds of burning. Bot targets use igniteAndSync and
        // other entities use the standard ignite call.
        int fireAspectLevel = getEnchantmentLevel(bot.getItemBySlot(EquipmentSlot.MAINHAND), Enchantments.FIRE_ASPECT);
        if (fireAspectLevel <= 0) return;
        if (target instanceof Bot botTarget) {
            botTarget.igniteAndSync(fireAspectLevel * 4.0F);
        } else {
            target.igniteForSeconds(fireAspectLevel * 4.0F);
        }
    }

    /**
     * Returns the level of the first matching enchantment, or 0 for a null or empty stack or when
     * the enchantment is absent.
     */
    private int getEnchantmentLevel(ItemStack stack, ResourceKey<Enchantment> key) {
        if (stack == null || stack.isEmpty()) return 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
            if (entry.getKey().is(key)) {
                return entry.getIntValue();
            }
        }
        return 0;
    }

    public boolean canBlockDamage(DamageSource source) {
        // Tagged damage types are rejected before any direction check.
        if (source.is(DamageTypeTags.BYPASSES_SHIELD) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_FALL)) return false;

        // Damage with a position can be blocked only when that position lies within 90 degrees of
        // the 3D look vector, so dot > 0. A source straight behind gives a dot of -1 and is not
        // blocked. A source with no position is always blockable.
        Vec3 sourcePos = source.getSourcePosition();
        if (sourcePos != null) {
            Vec3 botPos = bot.position();
            Vec3 botLook = bot.getLookAngle();
            Vec3 vecToSource = sourcePos.subtract(botPos).normalize();
            double dot = botLook.dot(vecToSource);
            return dot > 0.0;
        }
        return true;
    }

    /**
     * Returns true on calls that start or continue a charge, and false while on cooldown or idle.
     * A charge starts only at 12 to 20 blocks with the target in sight, with a 1 percent chance
     * per call. Distance and sight are not checked again while charging.
     */
    public boolean handleCrossbowCombat(LivingEntity target, double distToTarget) {
        if (!bot.getProgression().canUseCrossbow()) return false;
        if (crossbowCooldown > 0) {
            crossbowCooldown--;
            return false;
        }

        if (!isChargingCrossbow) {
            if (distToTarget >= 12 && distToTarget <= 20 && bot.canSee(target.position())) {
                if (Math.random() < 0.01) {
                    startCrossbowCharge();
                    return true;
                }
            }
            return false;
        } else {
            // While charging the bot stops walking and aims at 80 percent of the target's eye
            // height. In water it keeps swimming horizontally toward the target instead of
            // standing still.
            bot.getMovement().stopWalk();
            bot.lookAt(target.position().add(0, target.getEyeHeight() * 0.8, 0));

            if (bot.isBotInWater()) {
                bot.setShiftKeyDown(false);
                bot.setSwimming(true);
                bot.setPose(Pose.SWIMMING);
                bot.getMovement().setShouldBeSwimming(true);
                Vec3 botPos = bot.position();
                Vec3 flatTarget = new Vec3(target.getX(), botPos.y, target.getZ());
                Vec3 dir = flatTarget.subtract(botPos).normalize();
                bot.getMovement().walk(dir);
            } else {
                clearSwimCombatStateIfDry();
            }

            crossbowChargeTicks++;
            // Loading sounds play on charging calls 1, 10 and 20, and the shot fires on call 25.
            if (crossbowChargeTicks == 1 || crossbowChargeTicks == 10 || crossbowChargeTicks == 20) {
                bot.level().playSound(null, bot.blockPosition(), SoundEvents.CROSSBOW_LOADING_MIDDLE.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
            }

            if (crossbowChargeTicks >= 25) {
                performCrossbowShot(target);
                resetCrossbowState();
            }
            return true;
        }
    }

    private void startCrossbowCharge() {
        isChargingCrossbow = true;
        crossbowChargeTicks = 0;
        // The crossbow replaces whatever was in the main hand; resetCrossbowState restores the
        // preferred item afterwards.
        bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
        bot.broadcastEquipment();
        bot.startUsingItem(InteractionHand.MAIN_HAND);
        bot.level().playSound(null, bot.blockPosition(), SoundEvents.CROSSBOW_LOADING_START.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private void performCrossbowShot(LivingEntity target) {
        bot.stopUsingItem();
        // The arrow is built from new arrow and crossbow stacks; nothing is taken from the bot's
        // inventory here.
        Arrow arrow = new Arrow(bot.level(), bot, new ItemStack(Items.ARROW), new ItemStack(Items.CROSSBOW));
        double dx = target.getX() - bot.getX();
        double dy = target.getY(1.0 / 3.0) - arrow.getY();
        double dz = target.getZ() - bot.getZ();
        double distToTarget = Math.sqrt(dx * dx + dz * dz);
        // Aim is at one third of the target's height. Spread grows with horizontal distance: at 16
        // blocks it is 0.05 + 0.24 = 0.29 times the manager multiplier, and each axis moves by up
        // to half that either way.
        double inaccuracy = (0.05 + distToTarget * 0.015) * TerminatorStarMod.getInstance().getManager().getProjInaccuracyMultiplier();
        dx += (bot.getRandom().nextDouble() - 0.5) * inaccuracy;
        dy += (bot.getRandom().nextDouble() - 0.5) * inaccuracy;
        dz += (bot.getRandom().nextDouble() - 0.5) * inaccuracy;
        // The lift added to dy is 0.2 per block of horizontal distance, so 3.2 at 16 blocks, fired
        // at speed 1.6.
        arrow.shoot(dx, dy + distToTarget * 0.2f, dz, 1.6f, 1.0f);
        bot.level().playSound(null, bot.getX(), bot.getY(), bot.getZ(), SoundEvents.CROSSBOW_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0f / (bot.level().getRandom().nextFloat() * 0.4f + 0.8f));
        bot.level().addFreshEntity(arrow);
        bot.swing(InteractionHand.MAIN_HAND);
    }

    private void resetCrossbowState() {
        isChargingCrossbow = false;
        crossbowChargeTicks = 0;
        crossbowCooldown = 100;
        bot.stopUsingItem();
        clearSwimCombatStateIfDry();
        bot.getInventoryController().restorePreferredMainHand();
    }

    /**
     * hitBoostCooldown is set to 50 before the 15 percent roll, so failed rolls also wait 50
     * calls. A boost also needs the player 4 to 12 blocks away and the bot on the ground.
     */
    public void handleRiskyHitBoost(ServerPlayer player) {
        if (hitBoostCooldown > 0) {
            hitBoostCooldown--;
            return;
        }
        hitBoostCooldown = 50;
        if (new Random().nextFloat() > 0.15f) {
            return;
        }
        double distToPlayer = bot.distanceTo(player.position());
        if (distToPlayer > 12.0 || distToPlayer < 4.0) {
            return;
        }
        if (!bot.onGround()) {
            return;
        }

        // A nearby bot standing behind this one "hits" it toward the player
        for (Terminator t : TerminatorStarMod.getInstance().getManager().fetch()) {
            // The first other live bot that qualifies is used, and the loop then stops.
            if (t instanceof Bot booster && t != bot && booster.isBotAlive()) {
                double distToBooster = bot.position().distanceTo(booster.position());
                if (distToBooster > 1.2 && distToBooster < 3.0) {
                    Vec3 dirToPlayer = player.position().subtract(bot.position()).normalize();
                    Vec3 dirFromBooster = bot.position().subtract(booster.position()).normalize();
                    double dot = dirToPlayer.dot(dirFromBooster);
                    // A dot above 0.8 means the booster lies within about 37 degrees of the line
                    // running from the player back through this bot.
                    if (dot > 0.8) {
                        bot.jump();
                        booster.swing(InteractionHand.MAIN_HAND);
                        booster.lookAt(bot.position());
                        Vec3 boostDir = dirToPlayer.scale(0.8);
                        // Only the horizontal parts of the 3D direction are used, so the
                        // horizontal push falls below 0.8 when the player is above or below the
                        // bot.
                        bot.setVelocity(new Vec3(boostDir.x, 0.35, boostDir.z));
                        bot.level().playSound(null, bot.blockPosition(), SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 0.5F, 1.5F);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same flow as the crossbow, with a range of 15 to 25 blocks, sounds on calls 1 and 10, a
     * throw on call 20, and a cooldown of 120.
     */
    public boolean handleTridentCombat(LivingEntity target, double distToTarget) {
        if (!bot.getProgression().canUseTrident()) return false;
        if (tridentCooldown > 0) {
            tridentCooldown--;
            return false;
        }

        if (!isChargingTrident) {
            if (distToTarget >= 15 && distToTarget <= 25 && bot.canSee(target.position())) {
                if (Math.random() < 0.01) {
                    startTridentCharge();
                    return true;
                }
            }
            return false;
        } else {
            bot.getMovement().stopWalk();
            bot.lookAt(target.position().add(0, target.getEyeHeight() * 0.8, 0));

            if (bot.isBotInWater()) {
                bot.setShiftKeyDown(false);
                bot.setSwimming(true);
                bot.setPose(Pose.SWIMMING);
                bot.getMovement().setShouldBeSwimming(true);
                Vec3 botPos = bot.position();
                Vec3 flatTarget = new Vec3(target.getX(), botPos.y, target.getZ());
                Vec3 dir = flatTarget.subtract(botPos).normalize();
                bot.getMovement().walk(dir);
            } else {
                clearSwimCombatStateIfDry();
            }

            tridentChargeTicks++;
            if (tridentChargeTicks == 1 || tridentChargeTicks == 10) {
                bot.level().playSound(null, bot.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.5F, 0.8F);
            }

            if (tridentChargeTicks >= 20) {
                performTridentThrow(target);
                resetTridentState();
            }
            return true;
        }
    }

    private void startTridentCharge() {
        isChargingTrident = true;
        tridentChargeTicks = 0;
        ItemStack tridentStack = new ItemStack(Items.TRIDENT);
        // Both the held trident and the one thrown later are separate stacks with Loyalty III,
        // added only when the level is a ServerLevel.
        if (bot.level() instanceof ServerLevel sl) {
            Holder.Reference<Enchantment> holder = sl.registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(Enchantments.LOYALTY);
            tridentStack.enchant(holder, 3);
        }
        bot.setItemSlot(EquipmentSlot.MAINHAND, tridentStack);
        bot.broadcastEquipment();
        bot.startUsingItem(InteractionHand.MAIN_HAND);
    }

    private void performTridentThrow(LivingEntity target) {
        bot.stopUsingItem();
        ItemStack tridentStack = new ItemStack(Items.TRIDENT);
        if (bot.level() instanceof ServerLevel sl) {
            Holder.Reference<Enchantment> holder = sl.registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(Enchantments.LOYALTY);
            tridentStack.enchant(holder, 3);
        }
        ThrownTrident trident = new ThrownTrident(bot.level(), bot, tridentStack);
        // Pickup is disallowed; the bot's own retrieval happens in tickTridentPickup, which
        // discards the entity.
        trident.pickup = AbstractArrow.Pickup.DISALLOWED;
        double dx = target.getX() - bot.getX();
        double dy = target.getY(1.0 / 3.0) - trident.getY();
        double dz = target.getZ() - bot.getZ();
        double distToTarget = Math.sqrt(dx * dx + dz * dz);
        // At 20 blocks the spread is 0.05 + 0.4 = 0.45 times the multiplier. The lift is 0.15 per
        // block, so 3.0, and the throw speed is 2.5.
        double inaccuracy = (0.05 + distToTarget * 0.02) * TerminatorStarMod.getInstance().getManager().getProjInaccuracyMultiplier();
        dx += (bot.getRandom().nextDouble() - 0.5) * inaccuracy;
        dy += (bot.getRandom().nextDouble() - 0.5) * inaccuracy;
        dz += (bot.getRandom().nextDouble() - 0.5) * inaccuracy;
        trident.shoot(dx, dy + distToTarget * 0.15, dz, 2.5f, 1.0f);
        bot.level().playSound(null, bot.getX(), bot.getY(), bot.getZ(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
        bot.level().addFreshEntity(trident);
        thrownTrident = trident;
        tridentFlightTicks = 0;
        bot.swing(InteractionHand.MAIN_HAND);
    }

    private void resetTridentState() {
        isChargingTrident = false;
        tridentChargeTicks = 0;
        tridentCooldown = 120;
        bot.stopUsingItem();
        clearSwimCombatStateIfDry();
        bot.getInventoryController().restorePreferredMainHand();
    }

    private void clearSwimCombatStateIfDry() {
        // Does nothing unless shouldForceDryPhysics is true.
        if (!bot.shouldForceDryPhysics()) return;
        bot.getMovement().setShouldBeSwimming(false);
        bot.setSwimming(false);
        bot.setSprinting(false);
        bot.setShiftKeyDown(false);
        // The bot leaves the swimming pose and its dimensions are recomputed.
        if (bot.getPose() == Pose.SWIMMING) {
            bot.setPose(Pose.STANDING);
            bot.refreshDimensions();
        }
        Vec3 vel = bot.getMovement().velocity;
        // While airborne, upward velocity is removed and horizontal motion is kept.
        if (!bot.onGround() && vel.y > 0.0) {
            bot.getMovement().velocity = new Vec3(vel.x, 0.0, vel.z);
            bot.setDeltaMovement(bot.getMovement().velocity);
        }
        bot.sendDirtyMetadata();
    }

    /**
     * One step per call. A dead trident is cleared silently, and after 160 calls the trident is
     * forced back with a pickup sound. Calls 1 to 19 only count up.
     */
    public void tickTridentPickup() {
        if (thrownTrident == null) return;
        tridentFlightTicks++;
        if (!thrownTrident.isAlive()) {
            clearTrackedTrident(false);
            return;
        }
        if (tridentFlightTicks > 160) {
            clearTrackedTrident(true);
            return;
        }
        if (tridentFlightTicks < 20) return;

        Vec3 toBot = bot.position().subtract(thrownTrident.position());
        Vec3 tridentVelocity = thrownTrident.getDeltaMovement();
        double velocityMagnitude = tridentVelocity.length();
        boolean tridentStopped = thrownTrident.onGround() || velocityMagnitude < 0.1;
        boolean tridentReturning = false;
        // Both vectors must be non-zero before normalizing. A dot above 0.35 means the trident is
        // moving within about 69 degrees of the direction toward the bot.
        if (toBot.lengthSqr() > 1.0E-6 && velocityMagnitude > 1.0E-6) {
            tridentReturning = tridentVelocity.normalize().dot(toBot.normalize()) > 0.35;
        }

        if (tridentReturning) {
            // A returning trident is caught as soon as its slightly grown box touches the bot's
            // box grown by 0.9.
            if (thrownTrident.getBoundingBox().inflate(0.35).intersects(bot.getBoundingBox().inflate(0.9))) {
                clearTrackedTrident(true);
                return;
            }
        }

        // Otherwise pickup also needs the trident to have stopped, or to have been returning for
        // at least 90 calls, and to be within 3 blocks. For example, an outward-flying, moving
        // trident returns here.
        if (!tridentStopped && (!tridentReturning || tridentFlightTicks < 90)) return;

        double distToTrident = Math.sqrt(toBot.lengthSqr());
        if (distToTrident > 3.0) return;
        clearTrackedTrident(true);
    }

    private void clearTrackedTrident(boolean playPickupSound) {
        if (thrownTrident == null) return;
        if (playPickupSound) {
            bot.level().playSound(null, bot.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5F, 1.0F);
        }
        // Discarding only removes the entity; no item is added to the bot here.
        thrownTrident.discard();
        thrownTrident = null;
        tridentFlightTicks = 0;
    }

    public boolean handleLavaBucketCombat(LivingEntity target, double distToTarget) {
        // Cleanup runs first on every call, even when placement is not allowed, so placed lava
        // still gets removed.
        tickLavaCleanup(target);
        if (!bot.getProgression().canUseLavaBucket()) return false;
        if (!hasLavaBucket || lavaUsedThisRun) return false;
        if (placedLavaPos != null) return false;

        // Placement is tried at 3 to 6 blocks with the target in sight, with a 0.5 percent chance
        // per call.
        if (distToTarget >= 3.0 && distToTarget <= 6.0 && bot.canSee(target.position())) {
            if (Math.random() < 0.005) {
                return attemptLavaPlace(target);
            }
        }
        return false;
    }

    private boolean attemptLavaPlace(LivingEntity target) {
        Vec3 eyePos = bot.getEyePosition();
        Vec3 lookDir = target.position().subtract(eyePos).normalize();
        Vec3 targetPos = eyePos.add(lookDir.scale(4.0));

        // The ray goes 4 blocks from the eyes toward the target's feet. With no block hit within
        // that distance, nothing is placed and false is returned.
        BlockHitResult result = bot.level().clip(new ClipContext(eyePos, targetPos, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, bot));
        if (result.getType() == HitResult.Type.BLOCK) {
            // Lava goes into the cell in front of the hit face, and only if that cell is
            // replaceable.
            BlockPos placePos = result.getBlockPos().relative(result.getDirection());
            if (bot.level().getBlockState(placePos).canBeReplaced()) {
                bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.LAVA_BUCKET));
                bot.broadcastEquipment();
                // Flag 3 both updates neighbours and sends the change to clients.
                bot.level().setBlock(placePos, Blocks.LAVA.defaultBlockState(), 3);
                bot.swing(InteractionHand.MAIN_HAND);
                bot.level().playSound(null, placePos, SoundEvents.BUCKET_EMPTY_LAVA, SoundSource.PLAYERS, 1.0F, 1.0F);
                placedLavaPos = placePos;
                lavaCleanupTicks = 0;
                lavaHitPlayer = false;
                hasLavaBucket = false;
                bot.getInventoryController().restorePreferredMainHand();
                return true;
            }
        }
        return false;
    }

    private void tickLavaCleanup(LivingEntity target) {
        if (placedLavaPos == null) return;
        lavaCleanupTicks++;

        if (!lavaHitPlayer && target instanceof ServerPlayer player) {
            // Being on fire from any source also counts as being caught.
            if (player.isInLava() || player.isOnFire()) {
                lavaHitPlayer = true;
            }
        }

        // Lava stays longer once it has caught the player
        int cleanupTime = lavaHitPlayer ? 60 : 5;
        if (lavaCleanupTicks >= cleanupTime) {
            double distToLava = bot.position().distanceTo(Vec3.atCenterOf(placedLavaPos));
            // Reach is measured before the block is removed. The bucket comes back only when the
            // bot is within 5 blocks of the lava's centre and can see it.
            boolean canReach = distToLava <= 5.0 && bot.canSee(Vec3.atCenterOf(placedLavaPos));

            if (bot.level().getBlockState(placedLavaPos).is(Blocks.LAVA)) {
                bot.level().setBlock(placedLavaPos, Blocks.AIR.defaultBlockState(), 3);
                bot.level().playSound(null, placedLavaPos, SoundEvents.BUCKET_FILL_LAVA, SoundSource.PLAYERS, 1.0F, 1.0F);
                if (canReach) {
                    hasLavaBucket = true;
                } else {
                    lavaUsedThisRun = true;
                }
            } else {
                // When the lava block is already gone, the bucket is counted as used for this run.
                lavaUsedThisRun = true;
            }

            placedLavaPos = null;
            lavaCleanupTicks = 0;
            lavaHitPlayer = false;
        }
    }
}
