// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Something thrown or shot: flies with its velocity, falls with its gravity, and stops at the first block or
// living entity on its path (the one that threw it only once it has flown clear of it).
public abstract class Projectile extends Entity {
    private Entity owner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() { return owner; }

    public void setOwner(Entity owner) { this.owner = owner; }

    // Velocity of the given speed towards (x, y, z), spread at random by the inaccuracy.
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize();
        double spread = 0.0075 * inaccuracy;
        dir = dir.add(getRandom().nextGaussian() * spread, getRandom().nextGaussian() * spread, getRandom().nextGaussian() * spread);
        Vec3 motion = dir.scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) Math.toDegrees(Math.atan2(-motion.x, motion.z)));
        setXRot((float) -Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
    }

    @Override
    public void tick() {
        baseTick();
        if (isRemoved()) return;
        if (!leftOwner) leftOwner = owner == null || !owner.getBoundingBox().inflate(1.0).intersects(getBoundingBox());

        horizontalCollision = false;
        verticalCollision = false;
        onGround = false;
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        BlockHitResult blockHit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        boolean hitsBlock = blockHit.getType() == HitResult.Type.BLOCK;
        if (hitsBlock) to = blockHit.getLocation();

        Entity target = findHitEntity(from, to);
        if (target != null) {
            setPos(from.lerp(to, hitFraction(target.getBoundingBox().inflate(0.3), from, to)));
            onHitEntity(target);
        } else if (hitsBlock) {
            // Stop just in front of the face that was hit.
            Vec3 back = motion.lengthSqr() > 1.0E-12 ? motion.normalize().scale(0.01) : Vec3.ZERO;
            setPos(to.subtract(back));
            Direction face = blockHit.getDirection();
            horizontalCollision = face != Direction.UP && face != Direction.DOWN;
            verticalCollision = !horizontalCollision;
            onGround = face == Direction.UP;
            onHitBlock(blockHit);
        } else {
            setPos(to);
        }
        if (isRemoved() || hitsBlock && target == null) return; // what stopped at a block does not fall on

        setDeltaMovement(getDeltaMovement().scale(getDrag()).add(0.0, -getGravity(), 0.0));
    }

    // Share of the velocity kept from one tick to the next.
    protected double getDrag() { return isInWater() ? 0.6 : 0.99; }

    // The nearest living entity the segment from -> to passes through, or null.
    protected Entity findHitEntity(Vec3 from, Vec3 to) {
        AABB area = getBoundingBox().expandTowards(to.x - from.x, to.y - from.y, to.z - from.z).inflate(1.0);
        Entity best = null;
        double bestT = Double.MAX_VALUE;
        for (Entity e : level().getEntities(this, area)) {
            if (!canHitEntity(e)) continue;
            double t = hitFraction(e.getBoundingBox().inflate(0.3), from, to);
            if (t >= 0.0 && t < bestT) {
                best = e;
                bestT = t;
            }
        }
        return best;
    }

    protected boolean canHitEntity(Entity e) {
        if (!(e instanceof LivingEntity) || !e.isAlive() || e.isSpectator()) return false;
        return leftOwner || owner == null || (e != owner && e != owner.getVehicle());
    }

    protected void onHitEntity(Entity target) { }

    protected void onHitBlock(BlockHitResult hit) { }

    // Fraction (0..1) of the segment at which it enters the box, or -1 if it misses.
    private static double hitFraction(AABB box, Vec3 from, Vec3 to) {
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] lo = {box.minX, box.minY, box.minZ};
        double[] hi = {box.maxX, box.maxY, box.maxZ};
        double tMin = 0.0, tMax = 1.0;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(delta[i]) < 1.0E-9) {
                if (start[i] < lo[i] || start[i] > hi[i]) return -1.0;
                continue;
            }
            double t1 = (lo[i] - start[i]) / delta[i];
            double t2 = (hi[i] - start[i]) / delta[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return -1.0;
        }
        return tMin;
    }
}
