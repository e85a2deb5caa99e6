// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

// An arrow-like projectile: hurts the living entity it hits (more the faster it flies), sticks in the block it hits.
public abstract class AbstractArrow extends Projectile {
    /**
     * The game's enum also has ALLOWED and CREATIVE_ONLY, and an arrow shot by a player starts as
     * ALLOWED; in this stub pickup stays DISALLOWED, so no arrow can be picked up.
     */
    public enum Pickup { DISALLOWED }

    public Pickup pickup = Pickup.DISALLOWED;
    private final double baseDamage;
    protected boolean inGround;
    private BlockPos inBlock;
    private int inGroundTime;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level, LivingEntity owner, double baseDamage) {
        super(type, level);
        setOwner(owner);
        this.baseDamage = baseDamage;
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    public void tick() {
        if (inGround) {
            baseTick();
            if (level().getBlockState(inBlock).isAir()) {
                inGround = false; // the block went away: fall again
            } else {
                if (++inGroundTime >= 1200) discard();
                return;
            }
        }
        super.tick();
    }

    @Override
    protected void onHitEntity(Entity target) {
        double speed = getDeltaMovement().length();
        // Unlike the game, no extra random damage is added for a critical shot.
        float damage = (float) Math.ceil(Math.max(0.0, Math.min(speed * baseDamage, Integer.MAX_VALUE)));
        Entity owner = getOwner();
        if (level() instanceof ServerLevel serverLevel
                && target.hurtServer(serverLevel, damageSource(owner), damage)) {
            afterHurting(target);
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1)); // bounced off
        }
    }

    protected DamageSource damageSource(Entity owner) {
        return damageSources().source("arrow", this, owner != null ? owner : this);
    }

    // An arrow that hurt something is used up.
    protected void afterHurting(Entity target) {
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        inGround = true;
        inGroundTime = 0;
        inBlock = hit.getBlockPos();
        setDeltaMovement(Vec3.ZERO);
    }
}
