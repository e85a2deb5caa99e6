/*
 * Builds small block layouts in a ServerLevel and checks what the pathfinders plan around them. A
 * cost snapshot is taken around a point with radius argument 8, and A* runs on it with the same
 * limits in every test. Three tests check which blocks the path must mine, and one checks that a
 * very hard block raises a flow field's cost and that A* avoids it.
 */
package net.bravirix.tstar.pathfinding;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** A* paths (AStarPathfinder) and Dijkstra flow fields (FlowField) on a flat stand-in level built here. */
class PathfindingTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh level.
     */
    private final ServerLevel level = new ServerLevel(null, Level.OVERWORLD);

    private void set(int x, int y, int z, Block block) {
        // Flag 3 asks for both a block update and a send to clients.
        level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 3);
    }

    private CostSnapshot costs(BlockPos center) {
        WorldCostCache.getInstance().clear(); // its sections are shared by every level
        // The cache is cleared first, because otherwise a snapshot could hold sections cached from
        // another test's level.
        return CostSnapshot.captureFromCache(level, center, 8);
    }

    private AStarPathfinder.PathResult path(BlockPos start, BlockPos target) {
        // Every test passes the same limits and the 1.0 weight, so results differ only by the
        // block layout.
        return new AStarPathfinder().findPath(costs(start), start, target, 10_000, 2_000, 1.0, false);
    }

    @Test
    void aJumpOutOfACoveredHoleMinesTheBlockAboveTheHead() {
        set(0, 63, 0, Blocks.AIR);     // the hole the bot stands in
        set(0, 65, 0, Blocks.DIRT);    // its cover, above the bot's head
        // Obsidian on all four sides at foot level means the only way out is a jump, and the dirt
        // cover blocks that jump.
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) set(d[0], 63, d[1], Blocks.OBSIDIAN);
        assertTrue(path(new BlockPos(0, 63, 0), new BlockPos(6, 64, 0)).toMine().contains(new BlockPos(0, 65, 0)));
    }

    @Test
    void aDropFromAPillarMinesTheBlockItFallsThrough() {
        set(0, 64, 0, Blocks.STONE);
        set(0, 65, 0, Blocks.STONE);   // the bot stands on this pillar, at y 66
        // Obsidian fills all eight neighbours at the bot's feet level before one of them is
        // replaced below.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) if (dx != 0 || dz != 0) set(dx, 66, dz, Blocks.OBSIDIAN);
        set(1, 66, 0, Blocks.DIRT);    // the soft way out, two blocks above the ground
        // Mining the dirt lets the bot step off the pillar and fall; the path must list that
        // block.
        assertTrue(path(new BlockPos(0, 66, 0), new BlockPos(5, 64, 0)).toMine().contains(new BlockPos(1, 66, 0)));
    }

    @Test
    void aWalledInBotDigsOutInsteadOfSqueezingBetweenTwoCorners() {
        // Stone two high on the four sides leaves only the diagonals open. A non-empty mine list
        // shows the path does not slip through between two corners.
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            set(d[0], 64, d[1], Blocks.STONE);
            set(d[0], 65, d[1], Blocks.STONE);
        }
        assertFalse(path(new BlockPos(0, 64, 0), new BlockPos(6, 64, 6)).toMine().isEmpty());
    }

    @Test
    void aBlockHarderThan127IsCostedAsAnObstacle() {
        set(1, 64, 0, new Block("hard_ore", Block.Properties.of().strength(100.0F))); // mining cost 204
        BlockPos target = new BlockPos(0, 64, 0);
        // The flow field runs toward the target over a radius of 6, which reaches the hard block
        // one step away.
        FlowField field = FlowField.compute(costs(target), target, 6);
        assertTrue(field.getCost(1, 64, 0) > 200, "its mining cost counts on the way through it");
        // The A* path from x 3 to x -3 crosses the hard block's column, yet must route around the
        // block itself.
        assertFalse(path(new BlockPos(3, 64, 0), new BlockPos(-3, 64, 0)).path().contains(new BlockPos(1, 64, 0)));
    }
}
