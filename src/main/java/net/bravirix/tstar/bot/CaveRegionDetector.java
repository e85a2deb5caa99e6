package net.bravirix.tstar.bot;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tells whether two positions lie in the same connected underground air region.
 * A cave cell is a passable block below y 60 without sky light (the same test the
 * cave ambush code uses for the player). The search floods from both ends at once
 * and stops as soon as the two fronts meet (same cave) or one side runs out of
 * cells (separate caves), bounded by a box around the player.
 */
public final class CaveRegionDetector {

    private static final int CAVE_MAX_Y = 60;              // cave cells are strictly below this
    private static final int MAX_HORIZONTAL_RANGE = 160;   // callers look up to ~130 blocks away
    private static final int MAX_VERTICAL_RANGE = 96;
    private static final int MAX_VISITED = 1_000_000;      // both fronts together

    private static final int[][] NEIGHBORS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private CaveRegionDetector() {}

    /**
     * @param a the player's block
     * @param b the spot to test (ambush spot, bed foot, TNT spot, stand spot); may be a solid block,
     *          in which case it counts as reached when one of its neighbours is
     */
    public static boolean isSameCave(Level level, BlockPos a, BlockPos b) {
        if (level == null || a == null || b == null) return false;
        if (Math.abs(b.getX() - a.getX()) > MAX_HORIZONTAL_RANGE
                || Math.abs(b.getZ() - a.getZ()) > MAX_HORIZONTAL_RANGE
                || Math.abs(b.getY() - a.getY()) > MAX_VERTICAL_RANGE) {
            return false;
        }

        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        Front fromA = new Front();
        Front fromB = new Front();

        // The player's own block is the seed even if it is not a clean cave cell (e.g. a carpet).
        fromA.add(a.getX(), a.getY(), a.getZ());

        // b and each of its neighbours that is a cave cell seed the other front.
        if (isCaveCell(level, mut, a, b.getX(), b.getY(), b.getZ())) fromB.add(b.getX(), b.getY(), b.getZ());
        for (int[] n : NEIGHBORS) {
            int x = b.getX() + n[0], y = b.getY() + n[1], z = b.getZ() + n[2];
            if (isCaveCell(level, mut, a, x, y, z)) fromB.add(x, y, z);
        }
        if (fromB.isEmpty()) return false;
        if (fromB.contains(a.getX(), a.getY(), a.getZ()) || fromA.contains(b.getX(), b.getY(), b.getZ())) return true;

        // Expand the smaller front first: a small enclosed pocket is exhausted quickly.
        while (!fromA.isEmpty() && !fromB.isEmpty()) {
            if (fromA.visitedCount() + fromB.visitedCount() > MAX_VISITED) return false;
            Front cur = fromA.visitedCount() <= fromB.visitedCount() ? fromA : fromB;
            Front other = cur == fromA ? fromB : fromA;
            if (expandOne(level, mut, a, cur, other)) return true;
        }
        return false;
    }

    /** Pops one cell from {@code cur} and visits its neighbours; true when the fronts meet. */
    private static boolean expandOne(Level level, BlockPos.MutableBlockPos mut, BlockPos origin, Front cur, Front other) {
        int cx = cur.queue.dequeueInt();
        int cy = cur.queue.dequeueInt();
        int cz = cur.queue.dequeueInt();
        for (int[] n : NEIGHBORS) {
            int x = cx + n[0], y = cy + n[1], z = cz + n[2];
            if (cur.contains(x, y, z)) continue;
            if (other.contains(x, y, z)) return true;
            if (!isCaveCell(level, mut, origin, x, y, z)) continue;
            cur.add(x, y, z);
        }
        return false;
    }

    private static boolean isCaveCell(Level level, BlockPos.MutableBlockPos mut, BlockPos origin, int x, int y, int z) {
        if (y >= CAVE_MAX_Y || y < level.getMinY()) return false;
        if (Math.abs(x - origin.getX()) > MAX_HORIZONTAL_RANGE
                || Math.abs(z - origin.getZ()) > MAX_HORIZONTAL_RANGE
                || Math.abs(y - origin.getY()) > MAX_VERTICAL_RANGE) {
            return false;
        }
        mut.set(x, y, z);
        BlockState state = level.getBlockState(mut);
        if (!state.isAir()) {
            if (state.is(Blocks.LAVA)) return false;
            if (!state.getCollisionShape(level, mut).isEmpty()) return false;
        }
        return level.getBrightness(LightLayer.SKY, mut) <= 0;
    }

    /** One side of the bidirectional flood fill. */
    private static final class Front {
        final LongOpenHashSet visited = new LongOpenHashSet();
        final IntArrayFIFOQueue queue = new IntArrayFIFOQueue();

        void add(int x, int y, int z) {
            if (visited.add(BlockPos.asLong(x, y, z))) {
                queue.enqueue(x);
                queue.enqueue(y);
                queue.enqueue(z);
            }
        }

        boolean contains(int x, int y, int z) {
            return visited.contains(BlockPos.asLong(x, y, z));
        }

        boolean isEmpty() { return queue.isEmpty(); }

        int visitedCount() { return visited.size(); }
    }
}
