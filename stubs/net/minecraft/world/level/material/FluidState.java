// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// The fluid in a block; the stand-in world only has still source fluids (amount 8).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public final class FluidState {
    private final Fluid type;
    private final int amount;

    FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return amount == 0; }

    public boolean isSource() { return amount == 8; }

    public boolean is(TagKey<Fluid> tag) { return tag.contains(type.getId()); }

    // Surface height inside the block: full when the same fluid is above, else amount/9.
    public float getHeight(Level level, BlockPos pos) {
        if (isEmpty()) return 0.0F;
        return level.getFluidState(pos.above()).getType() == type ? 1.0F : amount / 9.0F;
    }
}
