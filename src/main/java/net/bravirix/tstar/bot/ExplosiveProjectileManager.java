/*
 * Turns registered projectiles into explosions through two static lists that tick() processes.
 * Arrows added with register explode at their position, with block damage, once their velocity is
 * nearly zero. Rockets added with registerImpactFirework explode with particles and a sound when
 * they touch a block, come within 1.5 blocks of their target, or reach their tick limit. Dead or
 * removed entries are dropped, and the lists are shared by all callers.
 */
package net.bravirix.tstar.bot;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.Level;

public class ExplosiveProjectileManager {

    /**
     * An entry leaves only when it dies or when an arrow explodes, so non-arrow projectiles stay
     * until they die.
     */
    private static final List<Projectile> explosiveProjectiles = new ArrayList<>();
    private static final List<ImpactFirework> impactFireworks = new ArrayList<>();
    private static final Random RANDOM = new Random();

    /**
     * Tracks one rocket. age counts the ticks processed since registration and is compared against
     * maxTicks for the timeout.
     */
    private static final class ImpactFirework {
        private final FireworkRocketEntity rocket;
        private final UUID targetId;
        private int age;
        private final int maxTicks;
        private final float power;
        private final boolean blockDamage;

        private ImpactFirework(FireworkRocketEntity rocket, UUID targetId, int age, int maxTicks, float power, boolean blockDamage) {
            this.rocket = rocket;
            this.targetId = targetId;
            this.age = age;
            this.maxTicks = maxTicks;
            this.power = power;
            this.blockDamage = blockDamage;
        }
    }

    public static void register(Projectile projectile) {
        explosiveProjectiles.add(projectile);
    }

    public static void registerImpactFirework(FireworkRocketEntity rocket, UUID targetId, int maxTicks, float power, boolean blockDamage) {
        // Clamps the inputs: a maxTicks of 3 becomes 5, and a power of 0.2 becomes 0.5.
        impactFireworks.add(new ImpactFirework(rocket, targetId, 0, Math.max(5, maxTicks), Math.max(0.5F, power), blockDamage));
    }

    /**
     * Arrows are processed before fireworks on each call.
     */
    public static void tick() {
        tickOldExplosiveProjectiles();
        tickImpactFireworks();
    }

    private static void tickOldExplosiveProjectiles() {
        if (explosiveProjectiles.isEmpty()) {
            return;
        }

        var iterator = explosiveProjectiles.iterator();
        while (iterator.hasNext()) {
            Projectile p = iterator.next();

            if (!p.isAlive()) {
                iterator.remove();
                continue;
            }

            // Only arrows are checked for stopping. The squared-speed limit of 1e-5 is a speed of
            // about 0.003 blocks per tick, and the explosion uses a fixed power of 2.0 with block
            // damage.
            if (p instanceof AbstractArrow arrow) {
                if (arrow.getDeltaMovement().lengthSqr() < 1.0E-5) {
                    explode(p, 2.0F, true);
                    // Discarded and removed so the same arrow cannot explode again.
                    p.discard();
                    iterator.remove();
                }
            }
        }
    }

    private static void tickImpactFireworks() {
        if (impactFireworks.isEmpty()) {
            return;
        }

        var iterator = impactFireworks.iterator();
        while (iterator.hasNext()) {
            ImpactFirework tracked = iterator.next();
            FireworkRocketEntity rocket = tracked.rocket;

            if (rocket == null || !rocket.isAlive() || rocket.isRemoved()) {
                iterator.remove();
                continue;
            }

            // Age is incremented before the timeout test, so with maxTicks 5 a rocket explodes on
            // its fifth processed tick at the latest.
            tracked.age++;

            boolean hitBlock = rocket.onGround() || rocket.horizontalCollision || rocket.verticalCollision;
            boolean nearTarget = false;
            // The target is looked up only on a server level with a non-null id; otherwise only
            // block contact and the timeout can trigger.
            if (rocket.level() instanceof ServerLevel level && tracked.targetId != null) {
                Entity target = level.getEntity(tracked.targetId);
                if (target != null && target.isAlive()) {
                    // Compares squared distance with 2.25, giving a radius of 1.5 blocks.
                    nearTarget = rocket.distanceToSqr(target) <= 1.5 * 1.5;
                }
            }

            boolean timedOut = tracked.age >= tracked.maxTicks;

            if (!hitBlock && !nearTarget && !timedOut) {
                continue;
            }

            explodeFireworkImpact(rocket, tracked.power, tracked.blockDamage);
            rocket.discard();
            iterator.remove();
        }
    }

    /**
     * Particles and sound are produced only on a server level; the explosion happens in either
     * case.
     */
    private static void explodeFireworkImpact(FireworkRocketEntity rocket, float power, boolean blockDamage) {
        Level level = rocket.level();
        if (level instanceof ServerLevel serverLevel) {
            int color = randomFireworkColor();
            serverLevel.sendParticles(
                new DustParticleOptions(color, 1.8F),
                rocket.getX(), rocket.getY(), rocket.getZ(),
                80,
                0.75, 0.75, 0.75,
                0.09
            );

            // Pitch is drawn between 0.9 and 1.15.
            serverLevel.playSound(
                null,
                rocket.getX(), rocket.getY(), rocket.getZ(),
                SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.PLAYERS,
                1.25F,
                0.9F + (RANDOM.nextFloat() * 0.25F)
            );
        }

        explode(rocket, power, blockDamage);
    }

    private static void explode(Projectile p, float power, boolean blockDamage) {
        Level level = p.level();
        // The projectile is passed as the explosion source. BLOCK lets the blast break blocks,
        // while NONE leaves them intact.
        level.explode(
            p,
            p.getX(),
            p.getY(),
            p.getZ(),
            power,
            blockDamage ? Level.ExplosionInteraction.BLOCK : Level.ExplosionInteraction.NONE
        );
    }

    /**
     * Picks one of eight fixed RGB values at equal odds; default covers roll 7.
     */
    private static int randomFireworkColor() {
        return switch (RANDOM.nextInt(8)) {
            case 0 -> 0xFF0D0D;
            case 1 -> 0x0D59FF;
            case 2 -> 0x1AFF1A;
            case 3 -> 0xFFD90D;
            case 4 -> 0xBF0DFF;
            case 5 -> 0xFF590D;
            case 6 -> 0x0DFFFF;
            default -> 0xFFFFFF;
        };
    }
}
