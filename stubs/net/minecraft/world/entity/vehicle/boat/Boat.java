// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.vehicle.boat;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// A boat: floats on water (falls elsewhere); its first rider steers it through the paddle input
// (left/right turn, forward/backward row). Killed, it drops its boat item.
public class Boat extends Entity {
    private final Supplier<Item> dropItem;
    private boolean inputLeft, inputRight, inputUp, inputDown;
    private float deltaRotation;

    public Boat(EntityType<? extends Boat> type, Level level, Supplier<Item> dropItem) {
        super(type, level);
        this.dropItem = dropItem;
    }

    public void setInput(boolean left, boolean right, boolean forward, boolean backward) {
        this.inputLeft = left;
        this.inputRight = right;
        this.inputUp = forward;
        this.inputDown = backward;
    }

    // Only moves the paddles in the picture: nothing to show here.
    public void setPaddleState(boolean left, boolean right) { }

    @Override
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof LivingEntity rider ? rider : null;
    }

    @Override
    public void kill(ServerLevel level) {
        spawnAtLocation(level, dropItem.get());
        super.kill(level);
    }

    @Override
    public void tick() {
        baseTick();
        Vec3 m = getDeltaMovement();
        double surface = waterSurface();
        boolean afloat = !Double.isNaN(surface);
        if (afloat) {
            // Settle with the bottom a little under the surface.
            double lift = (surface - 0.3 - getY()) * 0.25;
            m = new Vec3(m.x * 0.9, Math.max(-0.2, Math.min(0.2, lift)), m.z * 0.9);
            deltaRotation *= 0.9F;
        } else {
            double friction = onGround() ? 0.5 : 0.9;
            m = new Vec3(m.x * friction, m.y - 0.04, m.z * friction);
            deltaRotation *= onGround() ? 0.5F : 0.9F;
        }

        if (getControllingPassenger() != null) {
            float push = 0.0F;
            if (inputLeft) deltaRotation -= 1.0F;
            if (inputRight) deltaRotation += 1.0F;
            if (inputRight != inputLeft && !inputUp && !inputDown) push += 0.005F;
            if (inputUp) push += 0.04F;
            if (inputDown) push -= 0.005F;
            setYRot(getYRot() + deltaRotation);
            double yaw = Math.toRadians(getYRot());
            if (!afloat) push *= 0.2F; // barely moves on land
            m = m.add(-Math.sin(yaw) * push, 0.0, Math.cos(yaw) * push);
        }

        setDeltaMovement(m);
        move(MoverType.SELF, m);
    }

    // Top of the water column the boat sits in (y just above its highest water block), or NaN when not on water.
    private double waterSurface() {
        int x = BlockPos.containing(getX(), 0, getZ()).getX();
        int z = BlockPos.containing(getX(), 0, getZ()).getZ();
        int top = (int) Math.floor(getY() + 1.0);
        int bottom = (int) Math.floor(getY() - 1.0);
        for (int y = top; y >= bottom; y--) {
            if (level().getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER)) return y + 1.0;
        }
        return Double.NaN;
    }
}
