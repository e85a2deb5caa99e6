/*
 * Holds mutable state for one player, fixed to a UUID: the last seen position plus tick stamps for
 * the last movement, crafting table use and aggression event. Each value is read and overwritten
 * through paired accessors that hold no logic of their own.
 */
package net.bravirix.tstar.bot;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class PlayerAggressionTracker {
    private final UUID playerId;
    private Vec3 lastPos;
    private long lastMovedTick;
    private long lastCraftingTableUseTick;
    private long lastAggressionEventTick;

    public PlayerAggressionTracker(UUID playerId, Vec3 initialPos, long nowTick) {
        this.playerId = playerId;
        this.lastPos = initialPos;
        // Movement is stamped with the creation tick, so a new tracker counts as having just
        // moved.
        this.lastMovedTick = nowTick;
        // Long.MIN_VALUE stands for never, placing these two events before any real tick.
        this.lastCraftingTableUseTick = Long.MIN_VALUE;
        this.lastAggressionEventTick = Long.MIN_VALUE;
    }

    public UUID playerId() {
        return this.playerId;
    }

    public Vec3 lastPos() {
        return this.lastPos;
    }

    public void setLastPos(Vec3 lastPos) {
        this.lastPos = lastPos;
    }

    public long lastMovedTick() {
        return this.lastMovedTick;
    }

    public void setLastMovedTick(long lastMovedTick) {
        this.lastMovedTick = lastMovedTick;
    }

    public long lastCraftingTableUseTick() {
        return this.lastCraftingTableUseTick;
    }

    public void setLastCraftingTableUseTick(long lastCraftingTableUseTick) {
        this.lastCraftingTableUseTick = lastCraftingTableUseTick;
    }

    public long lastAggressionEventTick() {
        return this.lastAggressionEventTick;
    }

    public void setLastAggressionEventTick(long lastAggressionEventTick) {
        this.lastAggressionEventTick = lastAggressionEventTick;
    }
}
