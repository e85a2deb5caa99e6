/*
 * Applies vanilla-like physics to the bot by hand: velocity holds the motion, tick picks one
 * handler from the bot's situation, and each handler adds gravity, damps the motion and moves the
 * entity by it. walk, stopWalk and jump only change velocity, so they take effect at the next tick
 * call; MansaveBot sets velocity from the entity's delta movement just before the AI and this tick
 * run. lastGroundSlipperiness carries the latest ground friction into walk's acceleration.
 */
package net.bravirix.tstar.mansave;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class MansaveMovement {
    private final MansaveBot bot;
    public Vec3 velocity = Vec3.ZERO;
    /**
     * Ground friction times 0.91 from the most recent ground tick; the starting 0.6 gives walk a
     * base ground acceleration of exactly 0.1, because 0.6 cubed is 0.216.
     */
    private float lastGroundSlipperiness = 0.6F;

    public MansaveMovement(MansaveBot bot) {
        this.bot = bot;
    }

    /**
     * Checks run in priority order, so gliding wins over lava, lava over water and so on; exactly
     * one handler runs per tick.
     */
    public void tick() {
        if (bot.isFallFlying()) {
            handleElytraMovement();
        } else if (bot.isInLava()) {
            handleLavaMovement();
        } else if (bot.isInWater()) {
            handleWaterMovement();
        } else if (isOnClimbable()) {
            handleClimbingMovement();
        } else if (bot.onGround()) {
            handleGroundMovement();
        } else {
            handleAirMovement();
        }
    }

    private void handleElytraMovement() {
        Vec3 lookAngle = this.bot.getLookAngle();
        float leanAngle = this.bot.getXRot() * ((float) Math.PI / 180F);

        double moveHorLength = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        double lookHorLength = Math.sqrt(lookAngle.x * lookAngle.x + lookAngle.z * lookAngle.z);
        // Cosine squared of the pitch: 1 when level, 0 when pitched straight up or down, so level
        // flight gets a gravity step of 0.08 * (-1 + 0.75) = -0.02 instead of -0.08.
        double liftForce = Math.cos(leanAngle) * Math.cos(leanAngle);

        // Apply gravity
        velocity = velocity.add(0, 0.08 * (-1.0 + liftForce * 0.75), 0);

        // Turn falling speed into forward speed
        if (velocity.y < 0.0 && lookHorLength > 0.0) {
            // While sinking, a tenth of the fall speed, scaled by lift, is moved into forward
            // speed along the look direction; convert is positive because velocity.y is negative.
            double convert = velocity.y * -0.1 * liftForce;
            velocity = velocity.add(lookAngle.x * convert / lookHorLength, convert, lookAngle.z * convert / lookHorLength);
        }

        // Pitching up trades horizontal speed for lift
        if (leanAngle < 0.0F && lookHorLength > 0.0) {
            // A negative pitch looks upward; -sin then gives a positive amount that is taken from
            // forward speed and added as 3.2 times as much climb.
            double convert = moveHorLength * -Math.sin(leanAngle) * 0.04;
            velocity = velocity.add(-lookAngle.x * convert / lookHorLength, convert * 3.2, -lookAngle.z * convert / lookHorLength);
        }

        // Steer horizontal motion towards look direction
        if (lookHorLength > 0.0) {
            // Turns horizontal motion 10% toward the look direction while aiming for the current
            // horizontal speed.
            velocity = velocity.add(
                (lookAngle.x / lookHorLength * moveHorLength - velocity.x) * 0.1,
                0,
                (lookAngle.z / lookHorLength * moveHorLength - velocity.z) * 0.1
            );
        }

        // Ambient drag
        velocity = new Vec3(velocity.x * 0.99, velocity.y * 0.98, velocity.z * 0.99);

        applyVelocity();
    }

    private void handleLavaMovement() {
        // Weaker gravity than in air and heavy damping: horizontal speed halves each tick and
        // vertical keeps 80%.
        velocity = velocity.add(0, -0.02, 0);
        velocity = new Vec3(velocity.x * 0.5, velocity.y * 0.8, velocity.z * 0.5);
        applyVelocity();
    }

    private void handleWaterMovement() {
        velocity = velocity.add(0, -0.02, 0);
        velocity = new Vec3(velocity.x * 0.8, velocity.y * 0.8, velocity.z * 0.8);
        
        // Push upwards when swimming against a wall
        if (bot.horizontalCollision && bot.level().getFluidState(bot.blockPosition().above()).is(FluidTags.WATER)) {
            // Sets rather than adds 0.3 upward, and only while the block above the feet is water,
            // so the boost ends near the surface.
            velocity = new Vec3(velocity.x, 0.3, velocity.z);
        }
        applyVelocity();
    }

    private void handleClimbingMovement() {
        velocity = velocity.add(0, -0.08, 0);
        // Horizontal speed is clamped to ±0.15 then damped by 0.91, and falling is capped at 0.15
        // per tick; upward speed is not capped.
        velocity = new Vec3(Math.max(-0.15, Math.min(0.15, velocity.x)) * 0.91, Math.max(-0.15, velocity.y), Math.max(-0.15, Math.min(0.15, velocity.z)) * 0.91);
        
        // Climbing logic
        if (bot.horizontalCollision) {
            velocity = new Vec3(velocity.x, 0.2, velocity.z);
        }
        applyVelocity();
    }

    private void handleGroundMovement() {
        BlockState stateBelow = bot.level().getBlockState(bot.blockPosition().below());
        // For a block with friction 0.6 this gives 0.546; vertical motion is left alone, so no
        // gravity is added while on ground.
        lastGroundSlipperiness = stateBelow.getBlock().getFriction() * 0.91F;
        velocity = new Vec3(velocity.x * lastGroundSlipperiness, velocity.y, velocity.z * lastGroundSlipperiness);
        applyVelocity();
    }

    private void handleAirMovement() {
        // Gravity 0.08, then 0.91 horizontal and 0.98 vertical damping.
        velocity = velocity.add(0, -0.08, 0);
        velocity = new Vec3(velocity.x * 0.91, velocity.y * 0.98, velocity.z * 0.91);
        applyVelocity();
    }

    private void applyVelocity() {
        // Stores velocity as the entity's delta movement before moving; MansaveBot reads that back
        // next tick, so any change move or other code makes to it carries over.
        bot.setDeltaMovement(velocity);
        bot.move(MoverType.SELF, velocity);
    }

    private boolean isOnClimbable() {
        // Tests only the block at the bot's feet position.
        return bot.level().getBlockState(bot.blockPosition()).is(BlockTags.CLIMBABLE);
    }

    public void walk(Vec3 dir) {
        Vec3 horiz = new Vec3(dir.x, 0, dir.z);
        // Horizontal directions shorter than 0.01 are ignored; the rest are normalized, so only
        // the direction matters.
        if (horiz.lengthSqr() < 0.0001) return;
        horiz = horiz.normalize();

        // On ground the acceleration scales with the inverse cube of the slipperiness: at 0.546 it
        // is 0.1 * 0.216 / 0.1628 ≈ 0.133, and slipperier ground gives less; in air it is a flat
        // 0.02. Sprinting multiplies either by 1.3.
        float accel = bot.onGround() ? 0.1F * (0.216F / (lastGroundSlipperiness * lastGroundSlipperiness * lastGroundSlipperiness)) : 0.02F;
        if (bot.isSprinting()) accel *= 1.3F;

        velocity = velocity.add(horiz.x * accel, 0, horiz.z * accel);
    }

    public void stopWalk() {
        // Zeroes horizontal motion at once and keeps vertical speed.
        velocity = new Vec3(0, velocity.y, 0);
    }

    public void jump() {
        if (bot.isInWater() || bot.isInLava()) {
            // In fluid each call adds 0.04, so repeated calls rise gradually; in air a call does
            // nothing.
            velocity = velocity.add(0, 0.04, 0);
        } else if (bot.onGround()) {
            velocity = new Vec3(velocity.x, 0.42, velocity.z);
            if (bot.isSprinting()) {
                // Degrees to radians; -sin and cos of the yaw give the facing direction, along
                // which a sprint jump gets an extra 0.2.
                float yaw = bot.getYRot() * 0.017453292F;
                velocity = velocity.add(-Math.sin(yaw) * 0.2, 0, Math.cos(yaw) * 0.2);
            }
        }
    }
}
