// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Base of everything that lives in a level: position, rotation, motion, box, fire, riding, removal.
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public enum RemovalReason { KILLED, DISCARDED }

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData = new SynchedEntityData();

    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    protected boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public double fallDistance;
    public int tickCount;
    private int remainingFireTicks;
    private boolean sharedOnFire;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Component customName;
    private boolean invulnerable;
    private boolean noGravity;
    public boolean noPhysics;
    private Pose pose = Pose.STANDING;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    public boolean hurtMarked; // motion changed by the server: clients would be told
    protected int airSupply = 300;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0.0, 0.0, 0.0);
    }

    // ── identity ──
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public MinecraftServer getServer() { return level instanceof ServerLevel s ? s.getServer() : null; }
    public RandomSource getRandom() { return random; }
    public SynchedEntityData getEntityData() { return entityData; }
    public DamageSources damageSources() { return level.damageSources(); }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }
    /**
     * The name here is the type id as literal text, or "entity" without a type; the game uses the
     * type's translatable description.
     */
    protected Component getTypeName() { return Component.literal(type == null ? "entity" : type.getId()); }
    public Component getDisplayName() { return getName(); }
    public void setCustomName(Component name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { }

    // ── position / rotation ──
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getY(double heightScale) { return position.y + getBbHeight() * heightScale; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox(x, y, z);
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public float getYRot() { return yRot; }
    /**
     * A non-finite angle becomes 0 here, in both setYRot and setXRot; the game discards it and
     * keeps the old angle.
     */
    public void setYRot(float yRot) { this.yRot = Float.isFinite(yRot) ? yRot : 0.0F; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = Float.isFinite(xRot) ? Math.max(-90.0F, Math.min(90.0F, xRot)) : 0.0F; }
    /**
     * Head yaw is just the body yaw here, and setYHeadRot and setYBodyRot are ignored; the game's
     * living entities track head and body yaw apart.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float headRot) { }
    public void setYBodyRot(float bodyRot) { }
    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
    public Vec3 getForward() { return calculateViewVector(xRot, yRot); }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position;
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        // Yaw is not wrapped here: atan2 gives -180..180, so the result runs from -270 to 90 (dx <
        // 0 with dz = 0 gives 180 - 90 = 90); the game wraps both angles into -180..180.
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        setYHeadRot(getYRot());
    }

    // ── size ──
    public float getBbWidth() { return getWidthFor(pose); }
    public float getBbHeight() { return getHeightFor(pose); }
    protected float getWidthFor(Pose pose) { return type == null ? 0.6F : type.getWidth(); }
    protected float getHeightFor(Pose pose) { return type == null ? 1.8F : type.getHeight(); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public Vec3 getEyePosition() { return new Vec3(position.x, position.y + getEyeHeight(), position.z); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public AABB getBoundingBox() { return bb; }
    protected AABB makeBoundingBox(double x, double y, double z) {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }
    public void refreshDimensions() { this.bb = makeBoundingBox(position.x, position.y, position.z); }

    public Pose getPose() { return pose; }
    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    // ── distances ──
    public double distanceTo(Entity other) { return Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(new Vec3(x, y, z)); }

    // ── motion ──
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public void push(double x, double y, double z) { this.deltaMovement = deltaMovement.add(x, y, z); }
    public boolean onGround() { return onGround; }
    protected double getDefaultGravity() { return 0.08; }
    public double getGravity() { return noGravity ? 0.0 : getDefaultGravity(); }
    public void resetFallDistance() { this.fallDistance = 0.0; }
    public boolean canSimulateMovement() { return true; }
    public boolean isLocalPlayer() { return false; }

    /**
     * The game's Entity.tick only runs baseTick and leaves movement to each entity type; here
     * every entity falls by 0.08 a tick, keeps 98% of its motion and 60% of its horizontal motion
     * on the ground, e.g. from rest one airborne tick gives -0.08, then -0.0784 after drag.
     */
    public void tick() {
        baseTick();
        if (!noPhysics) {
            if (!noGravity) deltaMovement = deltaMovement.add(0.0, -getGravity(), 0.0);
            move(MoverType.SELF, deltaMovement);
            deltaMovement = deltaMovement.multiply(0.98, 0.98, 0.98);
            if (onGround) deltaMovement = deltaMovement.multiply(0.6, 1.0, 0.6);
        } else {
            setPos(position.add(deltaMovement));
        }
    }

    public void baseTick() {
        tickCount++;
        if (remainingFireTicks > 0) {
            if (fireImmune() || isInWater()) {
                remainingFireTicks = 0;
            } else {
                if (remainingFireTicks % 20 == 0 && level instanceof ServerLevel serverLevel) {
                    hurtServer(serverLevel, damageSources().onFire(), 1.0F);
                }
                remainingFireTicks--;
            }
        }
        if (isInLava() && !fireImmune()) {
            igniteForSeconds(15.0F);
            if (level instanceof ServerLevel serverLevel) hurtServer(serverLevel, damageSources().lava(), 4.0F);
        }
        if (getY() < level.getMinY() - 64 && level instanceof ServerLevel serverLevel) {
            onBelowWorld(serverLevel);
        }
        if (level instanceof ServerLevel serverLevel) tickNetherPortal(serverLevel);
    }

    protected void onBelowWorld(ServerLevel level) { discard(); }

    // Standing in a nether portal block for 80 ticks takes the entity to the other dimension (overworld <-> nether,
    // x and z scaled by 1/8 or 8), onto the ground there, through teleport(TeleportTransition).
    private int portalTime;

    private void tickNetherPortal(ServerLevel serverLevel) {
        // Every entity waits 80 ticks here and lands on the heightmap top; the game lets
        // non-players cross at once, has a portal cooldown, and finds or builds a portal at the
        // destination.
        if (isPassenger() || !serverLevel.getBlockState(blockPosition()).is(net.minecraft.world.level.block.Blocks.NETHER_PORTAL)) {
            portalTime = 0;
            return;
        }
        if (++portalTime < 80 || serverLevel.getServer() == null) return;
        portalTime = 0;
        boolean toNether = serverLevel.dimension() != Level.NETHER;
        ServerLevel destination = serverLevel.getServer().getLevel(toNether ? Level.NETHER : Level.OVERWORLD);
        double scale = toNether ? 0.125 : 8.0;
        int x = net.minecraft.util.Mth.floor(getX() * scale), z = net.minecraft.util.Mth.floor(getZ() * scale);
        int y = destination.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
        teleport(new TeleportTransition(destination, new Vec3(x + 0.5, y, z + 0.5), Vec3.ZERO, getYRot(), getXRot(), TeleportTransition.DO_NOTHING));
    }

    // Moves by the given offset, stopping at full blocks axis by axis (Y, then X, then Z).
    public void move(MoverType type, Vec3 motion) {
        // Only full blocks whose state blocks motion stop the box here; the game collides with
        // each block's actual shape, steps up low edges, and moves along the larger of X and Z
        // first.
        if (noPhysics) {
            setPos(position.add(motion));
            return;
        }
        double dx = motion.x, dy = motion.y, dz = motion.z;
        AABB box = bb;
        double ny = collideAxis(box, 1, dy);
        box = box.move(0, ny, 0);
        double nx = collideAxis(box, 0, dx);
        box = box.move(nx, 0, 0);
        double nz = collideAxis(box, 2, dz);
        box = box.move(0, 0, nz);

        horizontalCollision = nx != dx || nz != dz;
        verticalCollision = ny != dy;
        boolean landed = dy < 0 && ny != dy;
        onGround = landed;
        setPos((box.minX + box.maxX) / 2.0, box.minY, (box.minZ + box.maxZ) / 2.0);

        if (landed) {
            if (fallDistance > 0) checkFallDamage();
            resetFallDistance();
        } else if (ny < 0) {
            fallDistance -= ny;
        }
        if (nx != dx) deltaMovement = new Vec3(0, deltaMovement.y, deltaMovement.z);
        if (ny != dy) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        if (nz != dz) deltaMovement = new Vec3(deltaMovement.x, deltaMovement.y, 0);
    }

    protected void checkFallDamage() { }

    // Largest part of 'delta' along one axis (0=x, 1=y, 2=z) the box can travel without entering a solid block.
    private double collideAxis(AABB box, int axis, double delta) {
        if (delta == 0.0) return 0.0;
        double eps = 1.0E-7;
        double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
        int[] from = new int[3], to = new int[3]; // the block columns the box covers, per axis
        for (int a = 0; a < 3; a++) {
            from[a] = floor(lo[a] + eps);
            to[a] = floor(hi[a] - eps);
        }
        int first = delta > 0 ? to[axis] + 1 : from[axis] - 1;
        int last = delta > 0 ? floor(hi[axis] + delta) : floor(lo[axis] + delta);
        for (int c = first; delta > 0 ? c <= last : c >= last; c += delta > 0 ? 1 : -1) {
            from[axis] = c;
            to[axis] = c;
            if (anySolid(from[0], to[0], from[1], to[1], from[2], to[2])) {
                return delta > 0 ? Math.max(0, Math.min(delta, c - hi[axis])) : Math.min(0, Math.max(delta, c + 1 - lo[axis]));
            }
        }
        return delta;
    }

    private boolean anySolid(int x0, int x1, int y0, int y1, int z0, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (level.getBlockState(new BlockPos(x, y, z)).blocksMotion()) return true;
        return false;
    }

    private static int floor(double v) { return (int) Math.floor(v); }

    // ── fluids ──
    public boolean isInWater() { return isInFluid(FluidTags.WATER, bb); }
    public boolean isInLava() { return isInFluid(FluidTags.LAVA, bb); }
    public boolean isEyeInFluid(TagKey<Fluid> tag) {
        Vec3 eye = getEyePosition();
        return level.getFluidState(BlockPos.containing(eye.x, eye.y, eye.z)).is(tag);
    }
    private boolean isInFluid(TagKey<Fluid> tag, AABB box) {
        for (int x = floor(box.minX); x <= floor(box.maxX - 1.0E-7); x++)
            for (int y = floor(box.minY); y <= floor(box.maxY - 1.0E-7); y++)
                for (int z = floor(box.minZ); z <= floor(box.maxZ - 1.0E-7); z++)
                    if (level.getFluidState(new BlockPos(x, y, z)).is(tag)) return true;
        return false;
    }
    public void applyEffectsFromBlocks() {
        if (isInLava() && !fireImmune()) igniteForSeconds(15.0F);
    }

    // ── fire ──
    public boolean fireImmune() { return false; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { igniteForTicks((int) (seconds * 20.0F)); }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean isOnFire() { return !fireImmune() && (remainingFireTicks > 0 || sharedOnFire); }
    public void setSharedFlagOnFire(boolean onFire) { this.sharedOnFire = onFire; }
    public void thunderHit(ServerLevel level, LightningBolt lightning) {
        igniteForSeconds(8.0F);
        hurtServer(level, damageSources().lightningBolt(), 5.0F);
    }

    // ── air ──
    public int getAirSupply() { return airSupply; }
    public int getMaxAirSupply() { return 300; }

    // ── flags ──
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public void setInvisible(boolean invisible) { }
    public boolean isSpectator() { return false; }
    public boolean isAttackable() { return true; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isAlive() { return !isRemoved(); }

    // ── damage (living entities override) ──
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public boolean isInvulnerableToBase(DamageSource source) {
        return isRemoved() || (invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY));
    }

    // ── removal ──
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }
    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        stopRiding();
    }
    public boolean isRemoved() { return removalReason != null; }

    // ── riding ──
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public LivingEntity getControllingPassenger() { return null; }
    public boolean startRiding(Entity target) { return startRiding(target, false, true); }
    public boolean startRiding(Entity target, boolean force, boolean sendEventAndTriggers) {
        // Only riding itself or the current vehicle is refused here; the game also refuses a
        // vehicle that is, directly or further down, riding this entity, and asks both sides
        // whether riding is allowed.
        if (target == this || target == vehicle) return false;
        if (vehicle != null) stopRiding();
        vehicle = target;
        target.passengers.add(this);
        positionRider();
        return true;
    }
    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
            setPos(old.getX(), old.getBoundingBox().maxY, old.getZ());
        }
    }
    public void ejectPassengers() {
        for (Entity passenger : new ArrayList<>(passengers)) passenger.stopRiding();
    }
    protected void positionRider() {
        // Riders sit three quarters up the vehicle here, e.g. 1.35 above the feet of a 1.8-tall
        // vehicle; the game places them at each type's passenger attachment points.
        if (vehicle != null) setPos(vehicle.getX(), vehicle.getY() + vehicle.getBbHeight() * 0.75, vehicle.getZ());
    }
    // Called instead of tick() while riding.
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        positionRider();
    }

    // ── teleport ──
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        stopRiding();
        if (level != this.level) {
            if (this.level instanceof ServerLevel old) old.removeEntity(this);
            this.level = level;
            level.addFreshEntity(this);
        }
        snapTo(x, y, z, yRot, xRot);
        resetFallDistance();
        return true;
    }
    public void teleportTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    public Entity teleport(TeleportTransition transition) {
        Vec3 pos = transition.position();
        teleportTo(transition.newLevel(), pos.x, pos.y, pos.z, Set.of(), transition.yRot(), transition.xRot(), false);
        return this;
    }

    // ── drops ──
    public ItemEntity spawnAtLocation(ServerLevel level, ItemLike item) { return spawnAtLocation(level, new ItemStack(item)); }
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity drop = new ItemEntity(level, getX(), getY(), getZ(), stack);
        level.addFreshEntity(drop);
        return drop;
    }
}
