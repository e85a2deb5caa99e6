// Stand-in for Fabric API/Loader: plain replacement so the mod runs without Fabric.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The invoker hands each listener, in turn, the broken block's details.
 */
public final class PlayerBlockBreakEvents {
    public static final Event<After> AFTER = new Event<>(listeners -> (world, player, pos, state, blockEntity) -> {
        for (After l : listeners) l.afterBlockBreak(world, player, pos, state, blockEntity);
    });

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(Level world, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
