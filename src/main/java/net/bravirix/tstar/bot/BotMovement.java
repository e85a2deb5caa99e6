/*
 * Runs the bot's movement physics each tick from its own velocity vector, which the entity's delta
 * movement does not feed back into. tick() first updates counters, fall damage, swim flags and the
 * stuck-block multiplier, then runs one physics branch (elytra, lava, water, climbing, ground or
 * air). That branch ends in applyVelocity, which moves the entity. Input methods such as walk,
 * jump, swimTowardNode and knockback only change the velocity field, and the next tick applies
 * drag and moves. Gap handling decides between jumping, stepping up and placing cobblestone, using
 * tick-stamped retry, cooldown and stuck counters kept across calls.
 */
package net.bravirix.tstar.bot;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Each instance belongs to exactly one bot and keeps all of its state in fields, so calls must
 * come from the thread that ticks that bot.
 */
public class BotMovement {
    private final Bot bot;
    
    // Physics state
    public Vec3 velocity = Vec3.ZERO;
    public Vec3 prevVelocity = Vec3.ZERO;
    /**
     * Set to 12 by jump(), counts down once per tick and is cleared to 0 while the bot is on the
     * ground.
     */
    public byte airborneFromJump;
    /**
     * Consecutive ticks on the ground, or 0 in the air. jump() needs at least 1 and jump(Vec3)
     * needs more than 1.
     */
    public int groundTicks;
    /**
     * Jump cooldown: set to 4 on a jump, so the next jump can fire 4 ticks later at the earliest.
     */
    public byte jumpTicks;
    /**
     * Starts at 60, so falls that land during the bot's first 60 ticks deal no damage.
     */
    public int noFallTicks = 60;
    
    // Ground friction
    private float lastGroundSlipperiness = 0.6F;
    
    // Stuck states (cobweb, berries, powder snow)
    private Vec3 stuckSpeedMultiplier = Vec3.ZERO;
    /**
     * True only while the feet block is cobweb, berry bush or powder snow. applyVelocity and walk
     * read it, and both depend on tick() refreshing it first.
     */
    private boolean wasStuckLastTick = false;

    // Fall tracking
    private double maxFallHeight = 0.0;
    private double fallStartY = 0.0;
    private boolean wasFalling = false;

    // Track if ACTUALLY in water last tick (not shouldBeSwimming)
    private boolean wasActuallyInWaterLastTick = false;
    /**
     * A placement at the same position within 16 ticks counts as a failed retry, not a new
     * attempt.
     */
    private static final int GAP_PLACE_RETRY_WINDOW_TICKS = 16;
    private static final int GAP_PLACE_COOLDOWN_TICKS = 10;
    private static final int GAP_STUCK_THRESHOLD_TICKS = 24;
    private BlockPos lastGapPlacePos = null;
    /**
     * Starts far in the past, so the first cooldown check passes and the escape logic does not
     * treat a placement as recent.
     */
    private int lastGapPlaceTick = -200;
    private int repeatedGapFailures = 0;
    private BlockPos lastStuckPos = null;
    /**
     * Counts consecutive handleGaps calls made while the bot stays in the same block position.
     */
    private int stuckTicks = 0;

    public BotMovement(Bot bot) {
        this.bot = bot;
    }

    /**
     * Order matters: counters and fall tracking read this tick's position first, then stuck state
     * is refreshed before any branch calls applyVelocity.
     */
    public void tick() {
        // Update counters
        if (airborneFromJump > 0) airborneFromJump--;
        if (jumpTicks > 0) jumpTicks--;
        if (noFallTicks > 0) noFallTicks--;

        // Fall damage tracking, only outside fluids and vehicles
        if (!bot.isBotInWater() && !bot.isBotInLava() && bot.getVehicle() == null) {
            // A small negative threshold keeps tiny downward drift on the ground from starting a
            // fall.
            boolean isFalling = velocity.y < -0.1 && !bot.onGround();

            if (isFalling && !wasFalling) {
                fallStartY = bot.getY();
                maxFallHeight = 0.0;
                wasFalling = true;
            } else if (isFalling) {
                // The fall is measured from where it started, not from the peak, and only the
                // largest drop seen is kept.
                double currentFall = fallStartY - bot.getY();
                if (currentFall > maxFallHeight) {
                    maxFallHeight = currentFall;
                }
            } else if (wasFalling && bot.onGround()) {
                // Damage is one point per block beyond 3. For example, a 5.5 block drop deals 2.5,
                // and a drop of exactly 3 deals nothing.
                if (maxFallHeight >= 3.0 && noFallTicks <= 0) {
                    BlockState landingBlock = bot.level().getBlockState(bot.blockPosition().below());
                    // A landing in air or fluid below the feet skips damage, but tracking is still
                    // reset.
                    boolean landedOnSolid = !landingBlock.isAir() && landingBlock.getFluidState().isEmpty();
                    if (landedOnSolid) {
                        float fallDamage = (float)(maxFallHeight - 3.0);
                        if (fallDamage > 0) {
                            bot.hurt(bot.damageSources().fall(), fallDamage);
                        }
                    }
                }
                resetFallTracking();
            } else if (!isFalling && !bot.onGround()) {
            }
        } else {
            // Entering fluid or a vehicle mid-fall throws away the tracked height, so it never
            // turns into damage later.
            if (wasFalling) {
                resetFallTracking();
            }
        }

        if (bot.onGround()) {
            groundTicks++;
            airborneFromJump = 0;
        } else {
            groundTicks = 0;
        }
        
        // Sync swimming state — only clear swimming when actually out of water and lava
        boolean actuallyInWater = bot.isBotInWater();

        // Swim flags are cleared only when the bot is in neither water nor lava, so swimming
        // survives a move from water into lava.
        if (!actuallyInWater && !bot.isBotInLava()) {
            // Leaving water — clear swimming flags and reset pose
            if (shouldBeSwimming() || bot.isSwimming()) {
                setShouldBeSwimming(false);
                bot.setSwimming(false);
                bot.setSprinting(false);
                bot.setPose(Pose.STANDING);
                bot.refreshDimensions();
                bot.sendDirtyMetadata();
            }
            // Transition out of water: drop any leftover upward velocity
            if (wasActuallyInWaterLastTick && velocity.y > 0) {
                velocity = new Vec3(velocity.x, 0, velocity.z);
            }
        }
        
        // Stuck detection — load block state once for all cobweb/berry/powder snow checks
        BlockPos pos = bot.blockPosition();
        BlockState stateAt = bot.level().getBlockState(pos);
        boolean inCobweb = stateAt.is(Blocks.COBWEB);
        boolean inSweetBerry = stateAt.is(Blocks.SWEET_BERRY_BUSH);
        boolean inPowderSnow = stateAt.is(Blocks.POWDER_SNOW);

        if (inCobweb) {
            stuckSpeedMultiplier = new Vec3(0.25, 0.05, 0.25);
            wasStuckLastTick = true;
        } else if (inSweetBerry) {
            stuckSpeedMultiplier = new Vec3(0.8, 0.75, 0.8);
            wasStuckLastTick = true;
        } else if (inPowderSnow) {
            stuckSpeedMultiplier = new Vec3(0.9, 1.5, 0.9);
            wasStuckLastTick = true;
        } else {
            stuckSpeedMultiplier = Vec3.ZERO;
            wasStuckLastTick = false;
        }
        
        // Riding skips all physics and leaves wasActuallyInWaterLastTick at its old value until
        // the bot dismounts.
        if (bot.getVehicle() != null) {
            velocity = Vec3.ZERO;
            prevVelocity = Vec3.ZERO;
            return;
        }
        
        // Apply modifiers and movement
        if (bot.isFallFlying()) {
            handleElytraMovement();
        } else if (bot.isBotInLava()) {
            handleLavaMovement();
        } else if (actuallyInWater) {
            // Only use water physics when ACTUALLY in water
            handleWaterMovement();
        } else if (isOnClimbable()) {
            handleClimbingMovement();
        } else if (bot.onGround()) {
            handleGroundMovement();
        } else {
            handleAirMovement();
        }

        // Saved after the branch so the next tick can spot the water-to-air transition.
        wasActuallyInWaterLastTick = actuallyInWater;
        prevVelocity = velocity;
    }
    
    private void handleElytraMovement() {
        Vec3 lookAngle = bot.getLookAngle();
        // Converts the pitch from degrees to radians.
        float leanAngle = bot.getXRot() * 0.017453292F;
        double moveHorLength = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        double lookHorLength = Math.sqrt(lookAngle.x * lookAngle.x + lookAngle.z * lookAngle.z);
        
        double gravity = 0.08;
        // cos² of pitch: 1 when level, 0 when looking straight up or down. At level pitch the net
        // gravity is 0.08 × (-1 + 0.75) = -0.02 per tick.
        double liftForce = Math.cos(leanAngle) * Math.cos(leanAngle);
        velocity = velocity.add(0, gravity * (-1.0 + liftForce * 0.75), 0);
        
        // While descending, turns part of the fall speed into movement along the look direction.
        // convert is positive because velocity.y is negative.
        if (velocity.y < 0 && lookHorLength > 0) {
            double convert = velocity.y * -0.1 * liftForce;
            velocity = velocity.add(
                lookAngle.x * convert / lookHorLength,
                convert,
                lookAngle.z * convert / lookHorLength
            );
        }
        
        // A negative pitch means looking up. This trades horizontal speed for climb, boosting the
        // vertical part 3.2 times.
        if (leanAngle < 0 && lookHorLength > 0) {
            double convert = moveHorLength * -Math.sin(leanAngle) * 0.04;
            velocity = velocity.add(
                -lookAngle.x * convert / lookHorLength,
                convert * 3.2,
                -lookAngle.z * convert / lookHorLength
            );
        }
        
        // Turns the horizontal velocity 10% toward the look direction, using the horizontal speed
        // measured before this tick's changes.
        if (lookHorLength > 0) {
            velocity = velocity.add(
                (lookAngle.x / lookHorLength * moveHorLength - velocity.x) * 0.1,
                0,
                (lookAngle.z / lookHorLength * moveHorLength - velocity.z) * 0.1
            );
        }
        
        // Drag
        velocity = new Vec3(velocity.x * 0.99, velocity.y * 0.98, velocity.z * 0.99);
        
        applyVelocity();
    }
    
    /**
     * Gravity, wall or head lift, then drag, in that order. With head in lava the net gain is
     * +0.05 before the 0.8 vertical drag.
     */
    private void handleLavaMovement() {
        double gravity = 0.02;
        double horizontalDrag = 0.5; // Much thicker than water
        
        // Check if eyes are actually in lava
        boolean headInLava = bot.isEyeInFluid(FluidTags.LAVA);
        
        // horizontalCollision allows lava climbing against walls
        boolean wall = bot.horizontalCollision;
        
        velocity = velocity.add(0, -gravity, 0);
        
        // Use the same "Strong Jump" if wall against OR if head in lava
        if (headInLava || wall) {
             // The lift is added before drag, so the drag below also reduces it.
             velocity = velocity.add(0, 0.07, 0); 
        }
        
        velocity = new Vec3(velocity.x * horizontalDrag, velocity.y * 0.8, velocity.z * horizontalDrag);
        
        applyVelocity();
    }
    
    /**
     * The defaults here give slow drifting. Charging an item or sprint-swimming swap in lighter
     * drag further down.
     */
    private void handleWaterMovement() {
        double gravity = 0.02;
        float horizontalDrag = 0.8F;
        float verticalDrag = 0.8F;
        
        velocity = velocity.add(0, -gravity, 0);
        
        // The vertical pitch is positive when looking down, so the buoyancy logic runs unless the
        // bot looks more than 45 degrees down.
        if (bot.getXRot() < 45.0f) {
            // Float upward unless looking steeply down
            boolean headInWater = bot.isEyeInFluid(FluidTags.WATER);
            // Near the surface means the eyes are out of water and the point 0.15 above the feet
            // holds no fluid.
            boolean nearSurface = !headInWater && bot.level().getFluidState(
                BlockPos.containing(bot.getX(), bot.getY() + 0.15, bot.getZ())).isEmpty();
            if (nearSurface) {
                // Gameplay-timed hold: 6 ticks rising (jump held) then 6 ticks sinking (jump released).
                int tick = bot.getServer() != null ? bot.getServer().getTickCount() : bot.tickCount;
                boolean holdUp = (tick % 12) < 6;
                bot.setJumping(holdUp);
                if (holdUp) {
                    // The 0.05 cap stops the push once the bot is already rising, so the bob stays
                    // small.
                    if (velocity.y < 0.05) velocity = velocity.add(0, 0.028, 0);
                } else {
                    // Going-up → going-down transition: damp upward velocity so the bot bobs at the surface
                    if (velocity.y > 0) velocity = new Vec3(velocity.x, velocity.y * 0.55, velocity.z);
                }
            } else if (velocity.y < 0.05) {
                // Deep underwater or below threshold — steady upward acceleration
                velocity = velocity.add(0, 0.04, 0);
            }
        }

        boolean hasDolphinsGrace = bot.hasEffect(MobEffects.DOLPHINS_GRACE);
        boolean isUsingItem = bot.getCombat().isChargingTrident || bot.getCombat().isChargingCrossbow;

        if (isUsingItem) {
            // matching player friction when charging item in water
            horizontalDrag = 0.9F;
            verticalDrag = 0.9F;
        } else if (shouldBeSwimming() && bot.isSprinting()) {
            // Sprint-swimming: steer vertical velocity toward the look direction
            Vec3 lookAngle = bot.getLookAngle();
            double lookY = lookAngle.y;
            double multiplier = lookY < -0.2 ? 0.085 : 0.06;
            // Checks the block 0.9 above the feet, roughly head height, for fluid.
            boolean airAbove = bot.level().getFluidState(
                BlockPos.containing(bot.getX(), bot.getY() + 1.0 - 0.1, bot.getZ())).isEmpty();
            if (lookY > 0.0 && jumpTicks == 0 && airAbove) {
                // No vertical steering into open air above water — only allow descent
            } else {
                // Smoothly steer velocity.y to match lookY at `multiplier` per tick
                velocity = velocity.add(0, (lookY - velocity.y) * multiplier, 0);
            }
            // Dolphin's Grace only changes drag here. swimTowardNode handles the acceleration.
            horizontalDrag = hasDolphinsGrace ? 0.96F : 0.9F;
            verticalDrag = hasDolphinsGrace ? 0.96F : 0.9F;
        }
        
        // Wall collision
        if (bot.horizontalCollision) {
            if (isOnClimbable()) {
                // Use same climbing speed as normal (0.2) so the bot actually
                // makes upward progress.
                velocity = new Vec3(velocity.x, 0.2, velocity.z);
            } else {
                // With water above, the bot climbs the wall regardless of look direction.
                // Otherwise it climbs only if already rising or looking up, so it does not hop out
                // at the surface by accident.
                BlockPos above = bot.blockPosition().above();
                boolean blockAboveIsWater = bot.level().getFluidState(above).is(FluidTags.WATER);
                if (blockAboveIsWater) {
                    velocity = new Vec3(velocity.x, 0.3, velocity.z);
                } else if (velocity.y > 0 || bot.getLookAngle().y > 0) {
                    velocity = new Vec3(velocity.x, 0.3, velocity.z);
                }
            }
        }
        
        velocity = new Vec3(velocity.x * horizontalDrag, velocity.y * verticalDrag, velocity.z * horizontalDrag);
        
        applyVelocity();
    }
    
    /**
     * Gravity is added, then the downward speed is capped at 0.15, so descent on a ladder settles
     * at a slow slide.
     */
    private void handleClimbingMovement() {
        // Climbing down is no fall
        bot.fallDistance = 0.0;
        resetFallTracking();
        velocity = velocity.add(0, -0.08, 0);
        
        double climbSpeed = 0.15;
        double horizDrag = 0.91;
        
        // Horizontal speed is clamped to ±0.15 and then damped. Vertical speed only has a floor,
        // so upward speed from jump() passes through.
        velocity = new Vec3(
            Math.max(-climbSpeed, Math.min(climbSpeed, velocity.x)) * horizDrag,
            Math.max(-climbSpeed, velocity.y),
            Math.max(-climbSpeed, Math.min(climbSpeed, velocity.z)) * horizDrag
        );
        
        // Pushing into a wall while on a climbable sets a fixed 0.2 ascent.
        if (bot.horizontalCollision) {
            velocity = new Vec3(velocity.x, 0.2, velocity.z);
        }
        
        applyVelocity();
    }
    
    private void handleGroundMovement() {
        // Samples the block half a block under the feet, which is the block being stood on.
        BlockPos groundPos = BlockPos.containing(bot.getX(), bot.getY() - 0.5, bot.getZ());
        BlockState state = bot.level().getBlockState(groundPos);
        float blockSlipperiness = state.getBlock().getFriction();
        
        // Block friction times 0.91. The default 0.6 gives 0.546 and ice (0.98) gives about 0.892.
        // The value is stored for walk(), and vertical speed is left as it is with no gravity in
        // this branch.
        lastGroundSlipperiness = blockSlipperiness * 0.91F;
        velocity = new Vec3(
            velocity.x * lastGroundSlipperiness, 
            velocity.y, 
            velocity.z * lastGroundSlipperiness
        );
        

        // Soul sand applies a further 0.4 on top of its friction. For example, 0.2 speed drops to
        // 0.2 × 0.546 × 0.4 ≈ 0.044.
        if (state.is(Blocks.SOUL_SAND)) {
            velocity = new Vec3(velocity.x * 0.4, velocity.y, velocity.z * 0.4);
        }
        
        applyVelocity();
    }
    
    private void handleAirMovement() {
        velocity = velocity.add(0, -0.08, 0);
        
        float horizDrag = 0.91F;
        float vertDrag = 0.98F;
        
        if (bot.isFallFlying()) {
            horizDrag = 0.99F;
            vertDrag = 0.98F;
        }
        
        velocity = new Vec3(velocity.x * horizDrag, velocity.y * vertDrag, velocity.z * horizDrag);
        
        applyVelocity();
    }
    
    /**
     * Every physics branch ends here, and so does a public caller who wants an immediate move.
     */
    public void applyVelocity() {
        Vec3 vel = velocity;
        
        // Stuck status multiplier (cobweb, etc.)
        if (wasStuckLastTick && stuckSpeedMultiplier.lengthSqr() > 0) {
            vel = vel.multiply(stuckSpeedMultiplier);
            velocity = new Vec3(vel.x, 0, vel.z);
            // Being slowed by one of these blocks cancels any fall in progress, so landing after
            // it deals no damage.
            bot.fallDistance = 0.0;
            resetFallTracking();
        }
        
        // Keeps the entity's delta movement matched to the vector actually moved this tick.
        bot.setDeltaMovement(vel);
        bot.move(MoverType.SELF, vel);
    }
    
    /**
     * Only the feet block counts, so a ladder beside the bot does not make it climb.
     */
    private boolean isOnClimbable() {
        BlockPos pos = bot.blockPosition();
        BlockState state = bot.level().getBlockState(pos);
        return state.is(BlockTags.CLIMBABLE);
    }
    
    public void walk(Vec3 dir) {
        walk(dir, false);
    }
    
    /**
     * The boolean parameter is ignored.
     */
    public void walk(Vec3 dir, boolean unused) {
        Vec3 horiz = new Vec3(dir.x, 0, dir.z);
        // A direction with almost no horizontal length is dropped, avoiding normalizing a
        // near-zero vector.
        if (horiz.lengthSqr() < 0.0001) return;
        horiz = horiz.normalize();
        
        // Sneaking gives 0.03 and sprinting gives 0.13. When both are true, sneaking wins.
        float baseSpeed = 0.1F;
        if (bot.isShiftKeyDown()) {
            baseSpeed *= 0.3F;
        } else if (bot.isSprinting()) {
            baseSpeed *= 1.3F;
        }
        
        float accel;
        if (bot.onGround()) {
            float slip = lastGroundSlipperiness;
            // The slip value is the one stored on the last ground tick. Before any ground tick it
            // is 0.6, giving 0.216/0.216 = 1. After walking on a default block it is 0.546, and
            // 0.216/0.163 ≈ 1.327 gives 0.1327 from base 0.1.
            accel = baseSpeed * (0.21600002F / (slip * slip * slip));
        } else if (bot.isBotInWater()) {
            // Same base acceleration for all swimming regardless of sprint
            accel = 0.02F;
        } else if (bot.isBotInLava()) {
            accel = 0.02F;
        } else {
            // In air: 0.026 when sprinting (0.02 * 1.3), 0.02 otherwise
            accel = bot.isSprinting() ? 0.026F : 0.02F;
        }
        
        // Stuck penalty (cobweb, berry bush, powder snow)
        if (wasStuckLastTick) {
            accel *= 0.4F;
        }
        
        // Only acceleration is added here. The friction or drag of the next tick decides the
        // resulting top speed.
        velocity = velocity.add(horiz.x * accel, 0, horiz.z * accel);
    }
    
    /**
     * Out of both fluids this does nothing.
     */
    public void swimUp() {
        if (bot.isBotInWater()) {
            velocity = velocity.add(0, 0.04, 0);
        } else if (bot.isBotInLava()) {
            velocity = velocity.add(0, 0.04, 0);
        }
    }

    // Steers toward a fixed path node in water using the player swim formula.
    public void swimTowardNode(Vec3 waypoint) {
        // Targets half a block above the node, so the bot's feet end up inside the node cell.
        Vec3 target = waypoint.add(0, 0.5, 0); // aim at upper-body
        double dx = target.x - bot.position().x;
        double dy = target.y - bot.position().y;
        double dz = target.z - bot.position().z;
        double horizLen = Math.sqrt(dx * dx + dz * dz);
        double totalLen = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The bot counts as arrived within 0.01 and gets no push.
        if (totalLen < 0.01) return;

        boolean fast = bot.isBotInWater() && bot.isSprinting() && shouldBeSwimming();
        boolean hasDolphinsGrace = bot.hasEffect(MobEffects.DOLPHINS_GRACE);

        // Horizontal acceleration — 0.02, or 0.03 with Dolphin's Grace
        float horizAccel = hasDolphinsGrace ? 0.03F : 0.02F;
        if (horizLen > 0.01) {
            velocity = velocity.add((dx / horizLen) * horizAccel, 0, (dz / horizLen) * horizAccel);
        }

        // The target must be more than 0.1 above before the bot tries to rise.
        boolean jumping = dy > 0.1;
        if (fast) {
            // Player swim formula: steer vertical velocity toward the normalized
            // direction to the node every tick.
            // Only steer upward when rising, submerged, or heading down.
            double lookAngleY = dy / totalLen;
            double multiplier = lookAngleY < -0.2 ? 0.085 : 0.06;
            boolean headInWater = bot.isEyeInFluid(FluidTags.WATER);
            // Upward steering is blocked only when the target is slightly above (dy between 0 and
            // 0.1) and the eyes are out of water. This stops bobbing at the surface.
            boolean canSteerUp = lookAngleY <= 0.0 || jumping || headInWater;
            if (canSteerUp) {
                // This is the same smoothing as sprint-swimming in handleWaterMovement, with the
                // node direction standing in for the look angle.
                velocity = velocity.add(0, (lookAngleY - velocity.y) * multiplier, 0);
            }
        } else if (jumping) {
            // Idle depth correction — gentle upward nudge as fallback
            velocity = velocity.add(0, 0.04, 0);
        }
    }
    
    public void stopWalk() {
        velocity = new Vec3(0, velocity.y, 0);
    }
    
    /**
     * Fluids are checked first, then climbables, then the ground. The climbable branch ignores the
     * jump cooldown.
     */
    public void jump() {
        if (bot.isBotInWater() || bot.isBotInLava()) {
            swimUp();
            return;
        }
        
        if (isOnClimbable()) {
            velocity = new Vec3(velocity.x, 0.2, velocity.z);
            return;
        }
        
        if (groundTicks > 0 && jumpTicks == 0) {
            jumpTicks = 4;
            airborneFromJump = 12;
            
            double jumpVelocity = 0.42;
            // The vertical speed is replaced, not added, so a jump always starts at 0.42 whatever
            // the earlier vertical motion was.
            velocity = new Vec3(velocity.x, jumpVelocity, velocity.z);
            
            if (bot.isSprinting()) {
                float yawRad = bot.getYRot() * 0.017453292F;
                // Adds a 0.2 push along the yaw. Yaw 0 gives +z and yaw 90 gives -x.
                velocity = velocity.add(-Math.sin(yawRad) * 0.2, 0, Math.cos(yawRad) * 0.2);
            }
        }
    }
    
    /**
     * Unlike jump(), this replaces the whole velocity, needs 2 ground ticks and leaves
     * airborneFromJump alone.
     */
    public void jump(Vec3 vel) {
        if (groundTicks > 1 && jumpTicks == 0) {
            jumpTicks = 4;
            velocity = vel;
        }
    }
    
    public void addFriction(double factor) {
        velocity = new Vec3(velocity.x * factor, velocity.y, velocity.z * factor);
    }
    
    public void setVelocity(Vec3 vel) {
        this.velocity = vel;
    }
    
    public void addVelocity(Vec3 vel) {
        this.velocity = this.velocity.add(vel);
    }
    
    public void resetFallTracking() {
        wasFalling = false;
        maxFallHeight = 0.0;
        fallStartY = 0.0;
    }

    public void knockback(double strength, double x, double z) {
        // Knockback strength multiplier
        strength *= 1.0;
        // The knockback direction is flattened to horizontal and scaled to strength before it is
        // applied.
        Vec3 impulse = new Vec3(x, 0, z).normalize().scale(strength);
        
        Vec3 current = velocity;
        // Horizontal speed is halved and the impulse subtracted. For example, strength 0.4, x 1, z
        // 0 and a current velocity (0.2, 0, 0) on the ground give (-0.3, 0.4, 0). In the air the
        // vertical speed is kept.
        velocity = new Vec3(
            current.x / 2.0 - impulse.x,
            (bot.onGround() ? Math.min(0.4, current.y + 0.4) : current.y),
            current.z / 2.0 - impulse.z
        );
    }
    
    public void handleObstacles() {
        // The probe is one block along the bot's horizontal facing, not along its velocity.
        BlockPos front = bot.blockPosition().relative(bot.getDirection());
        BlockPos frontUp = front.above();

        // A one-block step with free space above is taken with a sprint jump, and only from the
        // ground.
        if (isTrulySolid(front) && !isTrulySolid(frontUp)) {
            if (bot.onGround()) {
                bot.setSprinting(true);
                jump();
            }
        }
    }

    /**
     * Returns true when there is no solid floor under the block ahead.
     *
     * Returns false for a step-up (solid block ahead with free space above) and
     * when the floor ahead is still present.
     */
    public boolean shouldHandleGapAhead() {
        BlockPos currentPos = bot.blockPosition();
        BlockPos oneBlockAhead = currentPos.relative(bot.getDirection());
        BlockPos oneAheadAbove = oneBlockAhead.above();

        // Low wall (solid block, free space above): step-up is possible.
        // Treat as no gap.
        if (isTrulySolid(oneBlockAhead) && !isTrulySolid(oneAheadAbove)) {
            return false;
        }

        // Only one block of floor under the cell ahead is checked, so a half-height drop still
        // counts as a gap if that cell is not solid.
        if (isTrulySolid(oneBlockAhead.below())) {
            return false; // floor still present — not a traversal gap
        }

        // Air below one-ahead → gap
        return true;
    }

    public void handleGaps() {
        // Uses the server tick when one exists, so cooldowns and windows follow real server time.
        int nowTick = bot.getServer() != null ? bot.getServer().getTickCount() : bot.tickCount;
        BlockPos currentPos = bot.blockPosition();
        BlockPos oneBlockAhead = currentPos.relative(bot.getDirection());
        // The block to place is the floor cell under the next step.
        BlockPos placePos = oneBlockAhead.below();

        // Runs on every call, even when no gap follows, so stuckTicks keeps counting while the bot
        // stands still.
        if (handleGapLoopEscape(nowTick, currentPos)) {
            return;
        }

        // Only handle gaps when we can safely scaffold (prevents placing in air off cliffs).
        if (!shouldHandleGapAhead()) {
            repeatedGapFailures = 0;
            return;
        }
        // When the bot's AI reports it cannot place here, the gap is left alone and the failure
        // streak is cleared.
        if (!bot.getAI().canPlaceToweringBlocksNearTarget()) {
            repeatedGapFailures = 0;
            return;
        }

        // Case 1: Solid block ahead with clear space above (low wall) — step up
        BlockPos oneAheadAbove = oneBlockAhead.above();
        if (isTrulySolid(oneBlockAhead) && !isTrulySolid(oneAheadAbove)) {
            handleObstacles();
            return;
        }
        
        // Case 2: Clear Gap - Check if we can JUMP it first, place only if we physically can't
        boolean canJump = false;
        // Checks 2 to 5 blocks ahead for a landing with floor 1 or 2 below and two free cells for
        // the body. The nearest match is enough.
        for (int i = 2; i <= 5; i++) {
            BlockPos landingSpot = currentPos.relative(bot.getDirection(), i);
            boolean hasLanding = isTrulySolid(landingSpot.below()) || isTrulySolid(landingSpot.below(2));
            boolean landingHeadroom = hasClearBodySpace(landingSpot);
            if (hasLanding && landingHeadroom) {
                canJump = true;
                break;
            }
        }

        if (canJump) {
            bot.setSprinting(true);
            if (bot.onGround()) jump();
            repeatedGapFailures = 0;
        } else {
            // Blocks are placed only from the ground, so the bot never places while jumping over
            // the gap.
            if (!bot.onGround()) {
                return;
            }

            // Skip placing into liquid or non-replaceable positions.
            if (!isGapPlaceable(placePos)) {
                repeatedGapFailures++;
                return;
            }
            // Only place if the space ahead is clear for the body — i.e. there's actually a gap to fill.
            if (!hasClearBodySpace(oneBlockAhead)) {
                repeatedGapFailures++;
                return;
            }
            // A retry at the same cell within the window counts as a failure, feeding the escape
            // check. The cooldown below just waits and does not count.
            if (isSameGapRetry(placePos, nowTick)) {
                repeatedGapFailures++;
                return;
            }
            if (nowTick - lastGapPlaceTick < GAP_PLACE_COOLDOWN_TICKS) {
                // Cooldown between placements; avoid spamming placeBlock.
                return;
            }

            lastGapPlacePos = placePos.immutable();
            lastGapPlaceTick = nowTick;
            repeatedGapFailures = 0;
            // Looks straight down before placing, and halves velocity afterward so the bot does
            // not walk off before the block exists.
            bot.setXRot(90.0f);
            bot.placeBlock(placePos, Blocks.COBBLESTONE);
            bot.swing(InteractionHand.MAIN_HAND);
            velocity = velocity.scale(0.5);
        }
    }

    /**
     * Two cells from pos upward, feet and head, must have empty collision shapes. Decorations with
     * no collision count as clear.
     */
    private boolean hasClearBodySpace(BlockPos pos) {
        BlockState feet = bot.level().getBlockState(pos);
        BlockState head = bot.level().getBlockState(pos.above());
        return feet.getCollisionShape(bot.level(), pos).isEmpty()
                && head.getCollisionShape(bot.level(), pos.above()).isEmpty();
    }

    /**
     * Needs a replaceable state with no fluid, so flowing or still water cells are both rejected.
     */
    private boolean isGapPlaceable(BlockPos pos) {
        BlockState state = bot.level().getBlockState(pos);
        // Avoid direct under-place on liquid cells.
        return state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    private boolean isSameGapRetry(BlockPos pos, int nowTick) {
        return lastGapPlacePos != null
                && lastGapPlacePos.equals(pos)
                && (nowTick - lastGapPlaceTick) <= GAP_PLACE_RETRY_WINDOW_TICKS;
    }

    /**
     * Triggers after 24 consecutive calls in one block position, but only if a placement happened
     * within the last 30 ticks or more than one failure has built up. Stamping lastGapPlaceTick
     * with now keeps that condition true for 30 more ticks, so another 24 stuck calls trigger the
     * reset again.
     */
    private boolean handleGapLoopEscape(int nowTick, BlockPos currentPos) {
        if (lastStuckPos != null && lastStuckPos.equals(currentPos)) {
            stuckTicks++;
        } else {
            lastStuckPos = currentPos.immutable();
            stuckTicks = 0;
        }

        boolean recentlyTriedGapAssist = (nowTick - lastGapPlaceTick) <= 30 || repeatedGapFailures > 1;
        if (!recentlyTriedGapAssist || stuckTicks < GAP_STUCK_THRESHOLD_TICKS) {
            return false;
        }

        // Soft reset: stop horizontal push and give the system a fresh cycle.
        bot.setSprinting(false);
        stopWalk();
        // Only vertical speed is left after stopWalk, and this scales it to 35%.
        velocity = velocity.scale(0.35);
        repeatedGapFailures = 0;
        stuckTicks = 0;
        lastGapPlacePos = null;
        lastGapPlaceTick = nowTick;
        return true;
    }
    
    public void avoidFalls() {
        // Probes 1.1 blocks along the forward vector and one block down from there.
        Vec3 forward = bot.getForward().normalize().scale(1.1);
        BlockPos below = BlockPos.containing(bot.position().add(forward).add(0, -1, 0));
        if (!isTrulySolid(below)) stopWalk();
    }
    
    /**
     * Any non-air block without fluid counts, whatever its collision shape, so grass or flowers
     * pass as floor.
     */
    private boolean isTrulySolid(BlockPos pos) {
        BlockState s = bot.level().getBlockState(pos);
        return !s.isAir() && s.getFluidState().isEmpty();
    }
    
    /**
     * Set by callers. tick() clears it whenever the bot is out of both water and lava.
     */
    private boolean shouldBeSwimming = false;
    public boolean shouldBeSwimming() { return shouldBeSwimming; }
    public void setShouldBeSwimming(boolean val) { this.shouldBeSwimming = val; }
}
