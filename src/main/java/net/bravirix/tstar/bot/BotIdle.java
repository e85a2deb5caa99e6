/*
 * Runs a bot's idle routine near the player who created it, and decides when idling ends so the
 * bot may chase. Each tickIdle call first checks whether the creator is running off. While the bot
 * is within the idle radius it plays one of six randomly picked behaviors; outside it, the bot
 * stands and faces the creator. Once tickIdle returns false it stays false, since nothing here
 * sets active back to true.
 */
package net.bravirix.tstar.bot;

import java.util.Random;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.TerminatorStarMod;
import net.bravirix.tstar.api.Terminator;

public class BotIdle {
    /**
     * Counts consecutive ticks spent outside the radius and resets to zero on return, so four
     * ticks in a row outside end idling.
     */
    private static final int OUTSIDE_CHASE_RELEASE_TICKS = 4;
    /**
     * Squared horizontal speed, compared without a square root; the threshold is about 0.187
     * blocks per tick.
     */
    private static final double RUNNING_RELEASE_SPEED_SQR = 0.035D;
    private static final double MIN_RUNNING_RELEASE_DISTANCE = 3.0D;
    private final Bot bot;
    private final Player creator;
    private final double spawnRadius;
    /**
     * Captured once at construction; it measures how far the creator has walked since the bot
     * appeared.
     */
    private final Vec3 creatorSpawnPosition;
    private int outsideTimer = 0;
    private boolean active = true;

    private int behaviorType = 0;
    private int behaviorTimer = 0;
    private int internalTick = 0;
    private final Random random = new Random();

    public BotIdle(Bot bot, Player creator, double radius) {
        this.bot = bot;
        this.creator = creator;
        this.spawnRadius = radius;
        this.creatorSpawnPosition = creator.position();
        this.behaviorType = random.nextInt(6);
    }

    /**
     * Returns true while idling continues and false once it has ended for good.
     */
    public boolean tickIdle() {
        if (!active) return false;

        double dist = bot.position().distanceTo(creator.position());

        if (shouldReleaseToChase(dist)) {
            // The creator is running off, so idling ends and the bot may chase
            active = false;
            bot.setShiftKeyDown(false);
            return false;
        }

        // A two-block margin: with a radius of 5 the bot keeps idling out to 7 blocks.
        if (dist <= spawnRadius + 2.0) {
            outsideTimer = 0;
            executeBehavior();
            return true;
        }

        outsideTimer++;
        bot.lookAt(this.creator.position());
        bot.getMovement().stopWalk(); // Stand still while outside the idle radius

        if (outsideTimer >= OUTSIDE_CHASE_RELEASE_TICKS) {
            active = false;
            bot.setShiftKeyDown(false);
            return false;
        }

        // Ends idling at once for a distant creator, before the four-tick timer fills.
        if (dist > 32.0) {
            active = false;
            bot.setShiftKeyDown(false);
            return false;
        }

        return true;
    }

    private boolean shouldReleaseToChase(double distanceToCreator) {
        var creatorDelta = creator.getDeltaMovement();
        double horizontalSpeedSqr = creatorDelta.x * creatorDelta.x + creatorDelta.z * creatorDelta.z;
        if (horizontalSpeedSqr < RUNNING_RELEASE_SPEED_SQR) {
            return false;
        }

        double movedFromSpawn = creator.position().distanceTo(creatorSpawnPosition);
        // Clamped to 3..5 blocks: radius 8 gives min(6, 5) = 5, while radius 2 gives min(1.5, 5) =
        // 1.5, raised to 3.
        double releaseDistance = Math.max(MIN_RUNNING_RELEASE_DISTANCE, Math.min(spawnRadius * 0.75D, 5.0D));
        // A fast creator also releases the bot when it is already past the bare radius, even if
        // the creator has barely left its start.
        return movedFromSpawn >= releaseDistance || distanceToCreator > spawnRadius;
    }

    private void executeBehavior() {
        this.internalTick++;

        // Pick a new behavior and reset its state once the current one has run long enough
        if (behaviorTimer++ > 60 + random.nextInt(40)) {
            behaviorTimer = 0;
            internalTick = 0; // Reset counter for next behavior
            behaviorType = random.nextInt(6);
            bot.setShiftKeyDown(false); // Reset crouch state on switch
        }

        switch (behaviorType) {
            case 0: // Spin and Jump
                // internalTick is 1 on the first tick after a reset, so the jump happens right
                // away.
                if (internalTick == 1 && bot.onGround())
                    bot.jump();
                if (internalTick == 2)
                    bot.setShiftKeyDown(true);
                if (internalTick == 6)
                    bot.setShiftKeyDown(false);
                bot.setYRot(bot.getYRot() + 5.0f);
                break;
            case 1: // Face a nearby teammate and swing upwards
                Terminator buddy = getNearestTeammate();
                if (buddy != null)
                    bot.lookAt(buddy.getLocation());
                if (internalTick % 10 == 0) {
                    bot.setXRot(-90);
                    bot.punch();
                }
                break;
            case 2: // Crouch and step back and forth towards the creator
                bot.setShiftKeyDown(true);
                bot.lookAt(creator.position());
                Vec3 moveDir = creator.position().subtract(bot.position()).normalize();
                // Ticks 1–19 step toward the creator and ticks 20–39 step away, alternating every
                // 20 ticks.
                if ((internalTick / 20) % 2 == 0)
                    bot.getMovement().walk(moveDir.scale(0.3));
                else
                    bot.getMovement().walk(moveDir.scale(-0.3));
                break;
            case 3: // Crouch and Spin (Dance)
                bot.setShiftKeyDown(true);
                bot.setYRot(bot.getYRot() + 8.0f);
                bot.getMovement().stopWalk();
                break;
            case 4: // Jump and Swing
                if (bot.onGround() && internalTick % 15 == 0)
                    bot.jump();
                bot.setXRot(-90);
                if (internalTick % 5 == 0)
                    bot.punch();
                break;
            default:
                bot.setShiftKeyDown(false);
                bot.lookAt(creator.position());
                bot.getMovement().stopWalk();
                break;
        }

        // Ensure head follows body during idle behaviors for consistent facing
        bot.setYHeadRot(bot.getYRot());
    }

    private Terminator getNearestTeammate() {
        // Takes the first live bot other than this one within 10 blocks (squared distance under
        // 100), in the manager's list order.
        return TerminatorStarMod.getInstance().getManager().fetch().stream()
                .filter(t -> t != bot && t.isBotAlive() && t.getLocation().distanceToSqr(bot.position()) < 100)
                .findFirst().orElse(null);
    }
}
