package net.bravirix.tstar.bot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Structures a bot puts up in the world. The bot may be null (e.g. the entrance manager
 * builds the arrival portal for a whole group).
 */
public class BotBuilding {

    // Set the portal blocks without neighbour shape updates, as the game does when it lights a frame.
    private static final int PORTAL_FLAGS = 2 | 16;

    private final Bot bot; // the builder, or null when no bot builds it

    public BotBuilding(Bot bot) {
        this.bot = bot;
    }

    /**
     * Builds a lit nether portal along the X axis. The interior is 2 wide (x 0..1 from {@code base})
     * and 3 high (from {@code base.y}); the obsidian frame sits at x -1 and x 2, below and above.
     */
    public void buildNetherPortal(ServerLevel level, BlockPos base) {
        if (level == null || base == null) return;

        BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState();
        for (int dx = -1; dx <= 2; dx++) {
            for (int dy = -1; dy <= 3; dy++) {
                boolean frame = dx == -1 || dx == 2 || dy == -1 || dy == 3;
                if (frame) level.setBlock(base.offset(dx, dy, 0), obsidian, 3);
            }
        }

        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, Direction.Axis.X);
        for (int dx = 0; dx <= 1; dx++) {
            for (int dy = 0; dy <= 2; dy++) {
                level.setBlock(base.offset(dx, dy, 0), portal, PORTAL_FLAGS);
            }
        }
    }
}
