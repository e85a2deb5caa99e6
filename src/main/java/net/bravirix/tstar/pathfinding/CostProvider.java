package net.bravirix.tstar.pathfinding;

/**
 * Abstraction over the cost lookup used by the pathfinder.
 * This allows the same A* algorithm to run against either a live world
 * or a pre-collected snapshot (on an async thread).
 */
public interface CostProvider {
    /**
     * Returns the mine/place cost for the block at the given position.
     * <ul>
     *   <li>0 — passable (walk through freely)</li>
     *   <li>-1 — impassable (strictly banned)</li>
     *   <li>-2 — liquid (penalized)</li>
     *   <li>1–250 — solid, value (read unsigned: {@code cost & 0xFF}) represents mining cost</li>
     * </ul>
     */
    byte getCost(int x, int y, int z);

    /** Whether a cost read by {@link #getCost} is a solid block's mining cost (1 to 250, stored unsigned). */
    static boolean isSolid(byte cost) {
        // Sentinels -1 and -2 read as 255 and 254, so the 250 bound excludes them; 0 is passable.
        int unsigned = cost & 0xFF;
        return unsigned > 0 && unsigned <= 250;
    }
}
