// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.level.levelgen;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    public enum Types {
        /**
         * Only two of Minecraft's heightmap types; WORLD_SURFACE and OCEAN_FLOOR are absent.
         */
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES;

        // Whether the block counts as the surface for this heightmap.
        public boolean isOpaque(BlockState state) {
            boolean blocking = state.blocksMotion() || !state.getFluidState().isEmpty();
            return this == MOTION_BLOCKING ? blocking : blocking && !state.is(BlockTags.LEAVES);
        }
    }
}
