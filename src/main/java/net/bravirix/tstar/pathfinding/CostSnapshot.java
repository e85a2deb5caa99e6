package net.bravirix.tstar.pathfinding;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Immutable copy of the navigation costs in a cube around a center, taken on the game thread
 * from {@link WorldCostCache} and then read by worker threads (see {@link FlowField}).
 * Covers the radius plus one block in every direction, since the flow field also reads the
 * block above and below each cell. Positions outside the copy, or outside the world height,
 * read as -1 (impassable).
 */
public final class CostSnapshot implements CostProvider {

    private final byte[] data; // index = x + size * (y + size * z), relative to min
    private final int minX, minY, minZ;
    private final int size;

    private CostSnapshot(byte[] data, int minX, int minY, int minZ, int size) {
        this.data = data;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.size = size;
    }

    /** Copies the costs of the cube center ± (radius + 1) out of the shared cache. Game thread only. */
    public static CostSnapshot captureFromCache(Level level, BlockPos center, int radius) {
        int half = radius + 1;
        int size = half * 2 + 1;
        int minX = center.getX() - half;
        int minY = center.getY() - half;
        int minZ = center.getZ() - half;
        byte[] data = new byte[size * size * size];

        WorldCostCache cache = WorldCostCache.getInstance();
        cache.warmSections(level, center, half);

        int worldMinY = level.getMinY();
        int worldMaxY = level.getMaxY();
        for (int z = 0; z < size; z++) {
            for (int y = 0; y < size; y++) {
                int wy = minY + y;
                boolean inWorld = wy >= worldMinY && wy <= worldMaxY;
                int row = size * (y + size * z);
                for (int x = 0; x < size; x++) {
                    data[row + x] = inWorld ? cache.getCost(level, minX + x, wy, minZ + z) : (byte) -1;
                }
            }
        }
        return new CostSnapshot(data, minX, minY, minZ, size);
    }

    @Override
    public byte getCost(int x, int y, int z) {
        int lx = x - minX, ly = y - minY, lz = z - minZ;
        if (lx < 0 || ly < 0 || lz < 0 || lx >= size || ly >= size || lz >= size) return -1;
        return data[lx + size * (ly + size * lz)];
    }
}
