// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

// A firework rocket without stars (it does no damage). Set off by someone gliding with an elytra it stays with
// them and pushes them along their look; otherwise it rises, or flies as shot, stops at a block, and burns out.
public class FireworkRocketEntity extends Projectile {
    private final LivingEntity attachedTo;
    private final int lifetime;
    private boolean shot;
    private int life;

    public FireworkRocketEntity(Level level, ItemStack stack, LivingEntity shooter) {
        super(EntityType.FIREWORK_ROCKET, level);
        setOwner(shooter);
        this.attachedTo = shooter.isFallFlying() ? shooter : null;
        this.lifetime = 20 + getRandom().nextInt(6) + getRandom().nextInt(7);
        setPos(shooter.getX(), shooter.getY(), shooter.getZ());
        setDeltaMovement(getRandom().nextGaussian() * 0.001, 0.05, getRandom().nextGaussian() * 0.001);
    }

    @Override
    protected double getDefaultGravity() { return 0.0; }

    @Override
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        super.shoot(x, y, z, velocity, inaccuracy);
        shot = true;
    }

    @Override
    public void tick() {
        if (++life > lifetime) {
            discard();
            return;
        }
        if (attachedTo != null) {
            baseTick();
            if (attachedTo.isRemoved()) {
                discard();
                return;
            }
            if (attachedTo.isFallFlying()) {
                Vec3 look = attachedTo.getLookAngle();
                Vec3 v = attachedTo.getDeltaMovement();
                attachedTo.setDeltaMovement(v.add(look.x * 0.1 + (look.x * 1.5 - v.x) * 0.5,
                        look.y * 0.1 + (look.y * 1.5 - v.y) * 0.5,
                        look.z * 0.1 + (look.z * 1.5 - v.z) * 0.5));
            }
            setPos(attachedTo.position());
            setDeltaMovement(attachedTo.getDeltaMovement());
            return;
        }
        if (!shot) {
            // A rising rocket speeds up.
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x * 1.15, v.y + 0.04, v.z * 1.15);
        }
        super.tick();
    }

    // Shot or rising, a rocket keeps its speed through the air.
    @Override
    protected double getDrag() { return 1.0; }

    // No stars, no damage: it flies on past entities.
    @Override
    protected boolean canHitEntity(Entity e) { return false; }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        setDeltaMovement(Vec3.ZERO);
    }
}
