// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    // Whether the ray stops at this block (blocks are full cubes or nothing here).
    public boolean stopsAt(BlockState state) {
        if (block == Block.OUTLINE && !state.isAir() && state.getFluidState().isEmpty()) return true;
        if (state.blocksMotion()) return true;
        return fluid == Fluid.ANY && !state.getFluidState().isEmpty();
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL }

    public enum Fluid { NONE, ANY }
}
