/*
 * Gives a bot ender-pearl throws, driven by tick. A cooldown counted in ticks blocks every throw
 * until it reaches zero, and after that the manager must allow pearls in the bot's level. A rescue
 * throw comes first when the bot is near the level's minimum height, in lava, or falling fast with
 * lava three blocks below, and it aims at a standing spot found by a square search. Only at
 * TERMINATOR difficulty does a bot more than 15 blocks from its target throw to close the gap.
 * Each throw sets a cooldown from the difficulty, whether it was a rescue, and two multipliers.
 */
package net.bravirix.tstar.bot;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.TerminatorStarMod;

public class BotAbility {
    private final Bot bot;
    /**
     * Ticks left before another pearl may be thrown; 0 means ready.
     */
    private int enderpearlCooldown = 0;

    public BotAbility(Bot bot) {
        this.bot = bot;
    }

    public void tick() {
        if (enderpearlCooldown > 0) enderpearlCooldown--;

        BotDifficulty diff = bot.getProgression().getDifficulty();

        tickEnderpearl(diff);
    }

    private void tickEnderpearl(BotDifficulty diff) {
        if (enderpearlCooldown > 0) return;

        BotManagerImpl impl = TerminatorStarMod.getInstance().getManager();
        if (!impl.canUsePearl(bot.level())) return;

        if (shouldRescueWithPearl()) {
            throwPearlToSafety(diff);
            return;
        }

        if (diff == BotDifficulty.TERMINATOR && shouldGapCloseWithPearl()) {
            throwPearlToPlayer(diff);
        }
    }

    private boolean shouldRescueWithPearl() {
        // Any position less than 10 blocks above the level's minimum Y triggers a rescue.
        if (bot.getY() < bot.level().getMinY() + 10) return true;
        if (bot.isInLava()) return true;
        // The bot must be moving down faster than 0.5 per tick, and the block three below its own
        // must be lava.
        if (bot.getDeltaMovement().y < -0.5) {
            BlockPos below = bot.blockPosition().below(3);
            if (bot.level().getBlockState(below).is(Blocks.LAVA))
                return true;
        }
        return false;
    }

    private void throwPearlToSafety(BotDifficulty diff) {
        BlockPos safe = findSafeSpot();
        // When no spot is found, nothing is thrown and no cooldown is set, so the check runs again
        // next tick.
        if (safe != null) {
            BotUtils.throwPearl(bot, safe);
            setPearlCooldown(diff, true);
        }
    }

    // Searches outward square by square for a solid, non-lava block with air above it.
    private BlockPos findSafeSpot() {
        BlockPos origin = bot.blockPosition();
        // Each radius rescans the whole square, inner cells included, and scans x, then z, then y
        // from -5 up, so the first match in that order wins.
        for (int r = 2; r < 10; r++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    BlockPos target = origin.offset(x, 0, z);
                    for (int y = -5; y <= 5; y++) {
                        BlockPos check = target.above(y);
                        if (!bot.level().getBlockState(check).isAir() &&
                                !bot.level().getBlockState(check).is(Blocks.LAVA) &&
                                bot.level().getBlockState(check.above()).isAir()) {
                            // The air block above the solid one is returned, so the pearl lands
                            // where the bot can stand.
                            return check.above();
                        }
                    }
                }
            }
        }
        return null;
    }

    private boolean shouldGapCloseWithPearl() {
        ServerPlayer target = bot.getTarget();
        if (target == null) return false;
        double dist = bot.distanceTo(target);
        return dist > 15.0;
    }

    private void throwPearlToPlayer(BotDifficulty diff) {
        ServerPlayer target = bot.getTarget();
        if (target == null) return;
        Vec3 dir = bot.position().vectorTo(target.position()).normalize();
        double dist = bot.distanceTo(target);
        // Aim about 7 blocks short of the target, but at least 5 blocks away.
        double throwDist = Math.max(5.0, dist - 7.0);
        Vec3 targetPos = bot.position().add(dir.scale(throwDist));
        BlockPos targetBlock = BlockPos.containing(targetPos);
        BotUtils.throwPearl(bot, targetBlock);
        setPearlCooldown(diff, false);
    }

    private void setPearlCooldown(BotDifficulty diff, boolean isRescue) {
        // Non-rescue throws keep 60 seconds at every difficulty.
        int seconds = 60;
        if (isRescue) {
            switch (diff) {
                case EASY:
                    seconds = 120;
                    break;
                case MEDIUM:
                    seconds = 90;
                    break;
                case HARD:
                    seconds = 60;
                    break;
                case TERMINATOR:
                    seconds = 40;
                    break;
            }
        } else if (diff == BotDifficulty.TERMINATOR) {
            seconds = 60;
        }
        float mult = bot.getProgression().getPearlCooldownMultiplier() * (float) TerminatorStarMod.getInstance().getManager().getPearlCooldownMultiplier();
        // Seconds become ticks at 20 per second; for example, a HARD rescue gives 60 * 20 = 1200
        // ticks, and with multipliers 1.0 and 0.5 the cooldown is 600.
        enderpearlCooldown = (int) (seconds * 20 * mult);
    }

    private static class BotUtils {
        static void throwPearl(Bot bot, BlockPos target) {
            bot.lookAt(Vec3.atCenterOf(target));
            bot.yBodyRot = bot.getYRot();
            bot.yHeadRot = bot.getYRot();
            ThrownEnderpearl pearl = new ThrownEnderpearl(bot.level(), bot, new ItemStack(Items.ENDER_PEARL));
            Vec3 dir = Vec3.atCenterOf(target).subtract(bot.getEyePosition()).normalize();
            // Adding 0.2 to y after normalizing tilts the throw upward; speed is 1.5 and
            // inaccuracy is 1.0.
            pearl.shoot(dir.x, dir.y + 0.2, dir.z, 1.5f, 1.0f);
            bot.level().addFreshEntity(pearl);
            // The pitch runs from 0.4 / 1.2, about 0.33, up to 0.4 / 0.8 = 0.5, depending on the
            // random float.
            bot.level().playSound(null, bot.getX(), bot.getY(), bot.getZ(), SoundEvents.ENDER_PEARL_THROW, SoundSource.NEUTRAL, 0.5f, 0.4f / (bot.getRandom().nextFloat() * 0.4f + 0.8f));
        }
    }
}
