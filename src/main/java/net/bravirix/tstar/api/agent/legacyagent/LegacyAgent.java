/*
 * Drives a bot toward the nearest player on each tickBot call. It turns the bot to face a point
 * below the target's eyes, then walks toward the target when it is more than three blocks away and
 * attacks otherwise. The targetType field picks the target, and only NEAREST_PLAYER finds anyone,
 * so the other modes leave the bot idle. All event callbacks and stopAllTasks do nothing, and the
 * constructor ignores its plugin argument.
 */
package net.bravirix.tstar.api.agent.legacyagent;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.api.BotManager;
import net.bravirix.tstar.api.agent.Agent;
import net.bravirix.tstar.api.event.BotEvents;
import net.bravirix.tstar.bot.Bot;

public class LegacyAgent implements Agent {
    public enum TargetType { NEAREST_PLAYER, RANDOM, NONE }
    private final BotManager manager;
    private TargetType targetType = TargetType.NEAREST_PLAYER;

    public LegacyAgent(BotManager manager, Object plugin) { this.manager = manager; }

    public void tickBot(Bot bot) {
        if (!bot.isAlive()) return;
        LivingEntity target = findTarget(bot);
        if (target != null) {
            bot.faceLocation(target.position().add(0, target.getEyeHeight() * 0.8, 0));
            double distSqr = bot.distanceToSqr(target);
            // 9.0 is three blocks squared, matching distanceToSqr, so no square root is needed.
            if (distSqr > 9.0D) {
                Vec3 dir = target.position().subtract(bot.position()).normalize().scale(0.23D);
                // This is a horizontal step of 0.23 toward the target that keeps the current
                // vertical velocity, so falling and jumps carry on.
                bot.walk(new Vec3(dir.x, bot.getVelocity().y, dir.z));
                if (bot.horizontalCollision && bot.onGround()) bot.jump();
            } else bot.attack(target);
        }
    }

    private LivingEntity findTarget(Bot bot) {
        // Returns null when no player is within 30 blocks, and tickBot then does nothing this
        // tick.
        if (targetType == TargetType.NEAREST_PLAYER) return bot.level().getNearestPlayer(bot, 30.0D);
        return null;
    }

    public void setTargetType(TargetType type) { this.targetType = type; }
    @Override public void onFallDamage(BotEvents.BotFallDamageEvent event) {}
    @Override public void onPlayerDamage(BotEvents.BotDamageByPlayerEvent event) {}
    @Override public void onBotKilledByPlayer(BotEvents.BotKilledByPlayerEvent event) {}
    @Override public void onBotDeath(BotEvents.BotDeathEvent event) {}
    @Override public void stopAllTasks() {}
}
