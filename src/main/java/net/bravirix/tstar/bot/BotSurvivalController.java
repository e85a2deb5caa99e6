/*
 * Runs a bot's survival behaviour once per tick. Each call adds food exhaustion for movement and
 * charging, then takes the first action that applies: a fire escape, continuing an eat already in
 * progress, a golden apple during combat, or eating food chosen by progression phase. A fire
 * escape sprints away from the fire source for a fixed number of ticks and then places a water
 * block. A separate recovery step removes that water a set number of ticks later, even after other
 * actions have taken over. Eating is a timed state: startEating saves both hands and holds the
 * food, and tickEating counts down, then applies the food and restores the hands.
 */
package net.bravirix.tstar.bot;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.TerminatorStarMod;

/**
 * Handles bot hunger and fire-escape survival logic.
 */
public class BotSurvivalController {

    /**
     * Every eat lasts this many tickEating calls, whatever the food, so golden apples take as long
     * as any other food.
     */
    private static final int BASE_EAT_TICKS = 32;
    /**
     * Set when a golden apple is consumed and decremented once per tick, so at least this many
     * ticks pass before another golden apple can start.
     */
    private static final int GAPPLE_COOLDOWN_TICKS = 240;
    private static final int FIRE_ESCAPE_MOVE_TICKS = 8;

    private final Bot bot;
    private final Random random = new Random();

    /**
     * A value above zero means an eat is in progress; startEating refuses to begin another while
     * it stays above zero.
     */
    private int eatingTicks = 0;
    private int gappleCooldown = 0;
    private boolean eatingGoldenApple = false;
    /**
     * These three stacks are copies taken in startEating and restored in tickEating, then reset to
     * EMPTY.
     */
    private ItemStack currentFood = ItemStack.EMPTY;
    private ItemStack savedMainHand = ItemStack.EMPTY;
    private ItemStack savedOffHand = ItemStack.EMPTY;

    private boolean fireEscapeActive = false;
    private int fireEscapeTicks = 0;
    /**
     * The point the bot walks away from; captured once per escape and cleared by resetFireEscape.
     */
    private Vec3 fireEscapeSource = null;
    /**
     * Water placed by an escape that is still waiting to be picked up; null when nothing is
     * pending.
     */
    private BlockPos fireEscapeWaterPos = null;
    private int fireEscapeWaterCleanupTicks = 0;

    private static final int FIRE_ESCAPE_WATER_PICKUP_TICKS = 12;

    public BotSurvivalController(Bot bot) {
        this.bot = bot;
    }

    public boolean isEating() {
        return eatingTicks > 0;
    }

    /**
     * True while eating or during the walk-and-place stage of an escape; a pending water pickup
     * does not count.
     */
    public boolean isBusyWithSurvivalAction() {
        return eatingTicks > 0 || fireEscapeActive;
    }

    public void tick() {
        BotManagerImpl manager = TerminatorStarMod.getInstance().getManager();
        if (manager == null || !this.bot.isBotAlive()) {
            return;
        }

        // Exhaustion and the cooldown are updated before any early return, so both continue during
        // escapes and eating.
        this.tickExhaustionDrain();

        if (this.gappleCooldown > 0) {
            this.gappleCooldown--;
        }

        this.tickFireEscapeWaterRecovery();

        // The escape preempts eating; eatingTicks is left untouched, so an eat in progress pauses
        // and resumes after the escape.
        if (this.shouldHandleFireEscape(manager)) {
            this.tickFireEscape();
            return;
        } else {
            // Runs on every tick that needs no escape, which abandons a half-finished escape once
            // the bot stops burning or reaches water.
            this.resetFireEscape();
        }

        if (this.eatingTicks > 0) {
            this.tickEating();
            return;
        }

        // Checked before the auto-eat toggle, so golden apples work with auto-eat off; the apple
        // is a new stack, not one taken from an inventory.
        if (manager.isAutoGoldenAppleEnabled() && this.shouldUseGoldenApple()) {
            this.startEating(new ItemStack(Items.GOLDEN_APPLE), true);
            return;
        }

        if (!manager.isAutoEatEnabled()) {
            return;
        }

        if (this.shouldEat()) {
            ItemStack food = this.selectPhaseFood(this.bot.getProgression().getPhase());
            if (!food.isEmpty()) {
                this.startEating(food, false);
            }
        }
    }

    private boolean shouldEat() {
        // Food level 17 does not trigger eating; 16 does.
        return this.bot.getFoodData().getFoodLevel() <= 16;
    }

    /**
     * Counts ticks since placement and acts on the twelfth. It removes the block only if it is
     * still water, and clears the pending position either way.
     */
    private void tickFireEscapeWaterRecovery() {
        if (this.fireEscapeWaterPos == null) return;

        this.fireEscapeWaterCleanupTicks++;
        if (this.fireEscapeWaterCleanupTicks < FIRE_ESCAPE_WATER_PICKUP_TICKS) return;

        if (this.bot.level().getBlockState(this.fireEscapeWaterPos).is(Blocks.WATER)) {
            // The bucket is shown only for the pickup swing; the previous main-hand item is put
            // back afterwards.
            ItemStack oldMain = this.bot.getItemBySlot(EquipmentSlot.MAINHAND).copy();
            this.bot.getMovement().stopWalk();
            this.bot.setSprinting(false);
            this.bot.lookAt(Vec3.atCenterOf(this.fireEscapeWaterPos));
            this.bot.setXRot(90.0F);
            this.bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BUCKET));
            this.bot.broadcastEquipment();
            this.bot.level().setBlock(this.fireEscapeWaterPos, Blocks.AIR.defaultBlockState(), 3);
            this.bot.swing(InteractionHand.MAIN_HAND);
            this.bot.level().playSound(null, this.fireEscapeWaterPos,
                SoundEvents.BUCKET_FILL,
                SoundSource.PLAYERS, 1.0F, 1.0F);
            this.bot.setItemSlot(EquipmentSlot.MAINHAND, oldMain);
            this.bot.broadcastEquipment();
        }

        this.fireEscapeWaterPos = null;
        this.fireEscapeWaterCleanupTicks = 0;
    }

    /**
     * Sums a cost for each active condition. For example, sprinting while moving on the ground
     * gives 0.02 + 0.01 = 0.03, and the same in mid-air gives 0.032.
     */
    private void tickExhaustionDrain() {
        float exhaustion = 0.0F;
        
        if (this.bot.isSprinting()) {
            exhaustion += 0.02F;
        }
        
        // The threshold is a squared speed, so the move cost applies above 0.05 blocks per tick
        // horizontally.
        if (this.bot.getDeltaMovement().horizontalDistanceSqr() > 0.0025) {
            exhaustion += 0.01F;
        }
        
        if (!this.bot.onGround()) {
            exhaustion += 0.002F;
        }
        
        if (this.bot.getCombat().isChargingCrossbow || this.bot.getCombat().isChargingTrident) {
            exhaustion += 0.003F;
        }
        
        if (exhaustion > 0.0F) {
            this.bot.causeFoodExhaustion(exhaustion);
        }
    }

    /**
     * Requires no cooldown, phase 5 or higher, health 14 or less, and combat. Phase 5 at 14.0
     * health in combat qualifies; 14.5 health does not.
     */
    private boolean shouldUseGoldenApple() {
        if (this.gappleCooldown > 0) {
            return false;
        }
        if (this.bot.getProgression().getPhase() < 5) {
            return false;
        }
        if (this.bot.getHealth() > 14.0F) {
            return false;
        }
        return this.isInCombat();
    }

    /**
     * Counts as combat if the live target is within 16 blocks, or the recorded mob attacker is
     * within 12.
     */
    private boolean isInCombat() {
        if (this.bot.getTarget() != null && this.bot.getTarget().isAlive() && this.bot.distanceTo(this.bot.getTarget().position()) < 16.0) {
            return true;
        }
        LivingEntity mob = this.bot.getCombat().mobAttacker;
        return mob != null && mob.isAlive() && this.bot.distanceTo(mob.position()) < 12.0;
    }

    /**
     * Phase 3 or below gives carrot or potato at even odds. Phases 4–5 give beef, carrot or potato
     * at a third each. Phase 6 and above give beef 3 in 4 and carrot 1 in 4.
     */
    private ItemStack selectPhaseFood(int phase) {
        if (phase <= 3) {
            return this.random.nextBoolean() ? new ItemStack(Items.CARROT) : new ItemStack(Items.POTATO);
        }
        if (phase <= 5) {
            int roll = this.random.nextInt(3);
            if (roll == 0) {
                return new ItemStack(Items.COOKED_BEEF);
            }
            return roll == 1 ? new ItemStack(Items.CARROT) : new ItemStack(Items.POTATO);
        }
        return this.random.nextInt(4) < 3 ? new ItemStack(Items.COOKED_BEEF) : new ItemStack(Items.CARROT);
    }

    /**
     * An escape needs the option enabled, phase 3 or higher, the bot burning, a dimension other
     * than the Nether, and the bot in neither lava nor water.
     */
    private boolean shouldHandleFireEscape(BotManagerImpl manager) {
        if (!manager.isFireWaterEscapeEnabled()) {
            return false;
        }
        if (this.bot.getProgression().getPhase() < 3) {
            return false;
        }
        if (!this.bot.isBotOnFire()) {
            return false;
        }
        if (this.bot.level().dimension() == Level.NETHER) {
            return false;
        }
        if (this.bot.isBotInLava()) {
            return false;
        }
        return !this.bot.isBotInWater();
    }

    /**
     * Spans several ticks. The first FIRE_ESCAPE_MOVE_TICKS calls sprint away; later calls stop
     * and wait for the ground, then place water and reset.
     */
    private void tickFireEscape() {
        this.fireEscapeActive = true;

        if (this.bot.getCombat().isBlocking) {
            this.bot.getCombat().stopBlock();
        }

        if (this.fireEscapeSource == null) {
            this.fireEscapeSource = this.bot.getLastFireSourcePos();
            if (this.fireEscapeSource == null) {
                // Without a recorded source, the fallback point is one block behind the bot, so
                // the escape walks forward.
                this.fireEscapeSource = this.bot.position().subtract(this.bot.getForward().normalize());
            }
        }

        if (this.fireEscapeTicks < FIRE_ESCAPE_MOVE_TICKS) {
            Vec3 away = this.bot.position().subtract(this.fireEscapeSource);
            // The vertical part is dropped so the walk stays horizontal. If the bot stands on the
            // source, the walk falls back to +x.
            away = new Vec3(away.x, 0.0, away.z);
            if (away.lengthSqr() < 1.0E-4) {
                away = new Vec3(1.0, 0.0, 0.0);
            }
            away = away.normalize().scale(0.45);
            this.bot.lookAt(this.bot.position().add(away));
            this.bot.getMovement().walk(away);
            this.bot.setSprinting(true);
            this.fireEscapeTicks++;
            return;
        }

        this.bot.getMovement().stopWalk();
        this.bot.setSprinting(false);

        // While airborne, the tick count is already at its limit, so each call skips the walk and
        // returns here until the bot lands.
        if (!this.bot.onGround()) {
            return;
        }

        ItemStack oldMain = this.bot.getItemBySlot(EquipmentSlot.MAINHAND).copy();
        // Tries the feet block, then the block above. If neither can be replaced, it returns
        // without resetting and retries on the next tick.
        BlockPos waterPos = this.bot.blockPosition();
        if (!this.bot.level().getBlockState(waterPos).canBeReplaced()) {
            BlockPos above = waterPos.above();
            if (!this.bot.level().getBlockState(above).canBeReplaced()) {
                return;
            }
            waterPos = above;
        }

        this.bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WATER_BUCKET));
        this.bot.broadcastEquipment();
        this.bot.setXRot(90.0F);
        // Flag 3 makes setBlock notify neighbours and send the change to clients.
        this.bot.level().setBlock(waterPos, Blocks.WATER.defaultBlockState(), 3);
        this.bot.swing(InteractionHand.MAIN_HAND);
        
        // The pickup step finds this position and removes the water after
        // FIRE_ESCAPE_WATER_PICKUP_TICKS.
        this.fireEscapeWaterPos = waterPos;
        this.fireEscapeWaterCleanupTicks = 0;
        
        this.bot.setItemSlot(EquipmentSlot.MAINHAND, oldMain);
        this.bot.broadcastEquipment();

        // After the reset, a bot that is still burning and out of water starts a fresh escape on
        // the next tick.
        this.resetFireEscape();
    }

    private void resetFireEscape() {
        this.fireEscapeActive = false;
        this.fireEscapeTicks = 0;
        this.fireEscapeSource = null;
    }

    private void startEating(ItemStack food, boolean goldenApple) {
        if (food == null || food.isEmpty() || this.eatingTicks > 0) {
            return;
        }

        this.eatingGoldenApple = goldenApple;
        this.currentFood = food.copy();
        // Both hands are saved even though only the main hand changes; both are restored when
        // eating ends.
        this.savedMainHand = this.bot.getItemBySlot(EquipmentSlot.MAINHAND).copy();
        this.savedOffHand = this.bot.getItemBySlot(EquipmentSlot.OFFHAND).copy();

        if (this.bot.getCombat().isBlocking) {
            this.bot.getCombat().stopBlock();
        }

        this.bot.getMovement().stopWalk();
        this.bot.setSprinting(false);
        this.bot.setItemSlot(EquipmentSlot.MAINHAND, this.currentFood.copy());
        this.bot.startUsingItem(InteractionHand.MAIN_HAND);
        this.bot.swing(InteractionHand.MAIN_HAND);
        this.eatingTicks = BASE_EAT_TICKS;
    }

    /**
     * Keeps the bot stationary on each call. The eat finishes on the call that brings the count to
     * zero, the 32nd for BASE_EAT_TICKS.
     */
    private void tickEating() {
        if (this.bot.getCombat().isBlocking) {
            this.bot.getCombat().stopBlock();
        }

        this.bot.getMovement().stopWalk();
        this.bot.setSprinting(false);
        this.eatingTicks--;

        if (this.eatingTicks > 0) {
            return;
        }

        this.bot.stopUsingItem();
        this.applyFoodEffects(this.currentFood, this.eatingGoldenApple);
        this.bot.level().playSound(
            null,
            this.bot.blockPosition(),
            SoundEvents.GENERIC_EAT.value(),
            SoundSource.PLAYERS,
            0.9F,
            1.0F
        );
        // Restored as copies so the saved fields can be cleared right after.
        this.bot.setItemSlot(EquipmentSlot.MAINHAND, this.savedMainHand.copy());
        this.bot.setItemSlot(EquipmentSlot.OFFHAND, this.savedOffHand.copy());
        this.currentFood = ItemStack.EMPTY;
        this.savedMainHand = ItemStack.EMPTY;
        this.savedOffHand = ItemStack.EMPTY;
        this.eatingGoldenApple = false;
    }

    private void applyFoodEffects(ItemStack food, boolean goldenApple) {
        FoodData foodData = this.bot.getFoodData();
        if (goldenApple) {
            foodData.eat(4, 9.6F);
            this.bot.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
            this.bot.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 0));
            this.gappleCooldown = GAPPLE_COOLDOWN_TICKS;
            return;
        }

        if (food.is(Items.COOKED_BEEF)) {
            foodData.eat(8, 12.8F);
        } else if (food.is(Items.CARROT)) {
            foodData.eat(3, 3.6F);
        } else if (food.is(Items.POTATO)) {
            foodData.eat(1, 1.2F);
        } else {
            foodData.eat(2, 2.0F);
        }
    }
}
