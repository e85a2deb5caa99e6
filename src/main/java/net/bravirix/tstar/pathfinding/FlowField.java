package net.bravirix.tstar.pathfinding;

import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Dense 3D Dijkstra flow field computed over a cubic region around a target.
 *
 * Direction field points toward the target (reverse-gradient from
 * one flood-fill). Callers can invert the direction (dx=-dx etc.) to move
 * away without recomputing.
 *
 * The field is not modified after it has been built.
 */
public class FlowField {

    // Movement costs (floating point unit costs)
    private static final float WALK_COST = 4.63f;          // horizontal step cost
    /**
     * Every move with dy != 0 uses this cost instead of WALK_COST, so a jump or drop costs less
     * than a flat step.
     */
    private static final float JUMP_COST = 3.16f;          // vertical step cost (up or down)
    /**
     * There are no diagonal jumps or drops and no straight up or down moves, so a stored direction
     * never has dy set without dx or dz.
     */
    private static final int[][] NEIGHBORS = {
            // Cardinal
            {1,0,0},{-1,0,0},{0,0,1},{0,0,-1},
            // Diagonal horizontal
            {1,0,1},{1,0,-1},{-1,0,1},{-1,0,-1},
            // Jump cardinal
            {1,1,0},{-1,1,0},{0,1,1},{0,1,-1},
            // Drop cardinal (allow dropping off edges)
            {1,-1,0},{-1,-1,0},{0,-1,1},{0,-1,-1}
    };

    /**
     * Unreached cells keep byte 0, which decodes to {-1,-1,-1}; only costField shows whether an
     * entry is valid.
     */
    private final byte[][][] dirField;   // encoded direction toward target; see encodeDir/decodeDir
    private final float[][][] costField; // Dijkstra cost to reach target; MAX_VALUE = unreachable
    private final int minX, minY, minZ;  // world origin (target - radius)
    private final int sizeX, sizeY, sizeZ;
    public final BlockPos target;
    public final long computedAt;        // System.currentTimeMillis()

    private FlowField(byte[][][] dir, float[][][] cost,
                       int minX, int minY, int minZ,
                       int sizeX, int sizeY, int sizeZ,
                       BlockPos target) {
        this.dirField  = dir;
        this.costField = cost;
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.sizeX = sizeX; this.sizeY = sizeY; this.sizeZ = sizeZ;
        this.target = target;
        this.computedAt = System.currentTimeMillis();
    }
    /**
     * Build a new FlowField via Dijkstra flood-fill backward from target.
     *
     * @param snap Cost snapshot to read block costs from
     * @param target The block position all agents want to reach
     * @param halfSize Radius around target to compute (region edge = 2 * halfSize + 1)
     */
    public static FlowField compute(CostSnapshot snap, BlockPos target, int halfSize) {
        // All three axes share one edge length. halfSize 0 gives a single cell holding only the
        // target.
        int sz = halfSize * 2 + 1;
        int sx = halfSize * 2 + 1;
        int sy = halfSize * 2 + 1;

        float[][][]  cost = new float[sx][sy][sz];
        byte[][][]   dir  = new byte[sx][sy][sz];
        // Every cell starts unreachable; only cells the flood reaches get a finite cost.
        for (float[][] plane : cost)
            for (float[] row : plane)
                Arrays.fill(row, Float.MAX_VALUE);

        int tx = target.getX(), ty = target.getY(), tz = target.getZ();
        int minX = tx - halfSize, minY = ty - halfSize, minZ = tz - halfSize;

        // Target sits at the centre of the region
        int lx = halfSize, ly = halfSize, lz = halfSize;
        cost[lx][ly][lz] = 0;
        // The root encodes {0,0,0} as 1 | 1<<2 | 1<<4 = 21, so a caller standing on the target
        // gets a zero step.
        dir[lx][ly][lz]  = encodeDir(0,0,0); // root

        // Dijkstra priority queue: {lx, ly, lz, costBits}
        // Cost is stored as float bits in the last slot and used for ordering
        PriorityQueue<long[]> pq = new PriorityQueue<>(
                Comparator.comparingDouble(e -> Float.intBitsToFloat((int) e[3])));
        // The float bits go into a long and come back through (int); the round trip keeps the
        // exact float value.
        pq.offer(new long[]{lx, ly, lz, Float.floatToIntBits(0f)});

        while (!pq.isEmpty()) {
            long[] cur = pq.poll();
            int cx = (int) cur[0], cy = (int) cur[1], cz = (int) cur[2];
            float curCost = Float.intBitsToFloat((int) cur[3]);

            // A cell can have several queue entries; only those no worse than the stored cost are
            // expanded, so superseded ones cost a poll and nothing more.
            if (curCost > cost[cx][cy][cz]) continue; // stale entry

            // World coords of current node
            int wx = cx + minX, wy = cy + minY, wz = cz + minZ;

            for (int[] n : NEIGHBORS) {
                int nx = cx + n[0], ny = cy + n[1], nz = cz + n[2];
                if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz) continue;

                int wnx = wx + n[0], wny = wy + n[1], wnz = wz + n[2];
                float moveCost = computeMoveCost(snap, wx, wy, wz, wnx, wny, wnz, n[0], n[1], n[2]);
                // computeMoveCost reports a blocked move as 1_000_000, so any cost at or above
                // that never enters the field.
                if (moveCost >= 1_000_000f) continue; // blocked

                float newCost = curCost + moveCost;
                // Strict less-than keeps the first direction found when two paths tie.
                if (newCost < cost[nx][ny][nz]) {
                    cost[nx][ny][nz] = newCost;
                    // Store reverse direction (from neighbor back toward current node = toward target)
                    dir[nx][ny][nz] = encodeDir(-n[0], -n[1], -n[2]);
                    pq.offer(new long[]{nx, ny, nz, Float.floatToIntBits(newCost)});
                }
            }
        }

        return new FlowField(dir, cost, minX, minY, minZ, sx, sy, sz, target);
    }

    /**
     * Get direction toward target from a world position.
     * Callers can invert it to move away.
     *
     * @return int[3] {dx, dy, dz} ∈ {-1,0,1}³, or null if out of range/unreachable
     */
    public int[] getDirection(int wx, int wy, int wz) {
        int lx = wx - minX, ly = wy - minY, lz = wz - minZ;
        if (lx < 0 || ly < 0 || lz < 0 || lx >= sizeX || ly >= sizeY || lz >= sizeZ) return null;
        // This check is needed because unreached cells still hold byte 0, which would otherwise
        // decode to a real direction.
        if (costField[lx][ly][lz] == Float.MAX_VALUE) return null; // unreachable
        return decodeDir(dirField[lx][ly][lz]);
    }

    /**
     * Get the next block position to navigate to from world position (wx,wy,wz).
     * Returns the bottom centre of the neighbor block (not a direction vector).
     * Returns null if unreachable or out of range.
     */
    public Vec3 getWaypoint(int wx, int wy, int wz) {
        int[] dir = getDirection(wx, wy, wz);
        if (dir == null) return null;
        // At the target the direction is {0,0,0}, so the waypoint is the target block itself.
        return Vec3.atBottomCenterOf(new BlockPos(wx + dir[0], wy + dir[1], wz + dir[2]));
    }

    public boolean isInRange(BlockPos pos) {
        int lx = pos.getX() - minX, ly = pos.getY() - minY, lz = pos.getZ() - minZ;
        return lx >= 0 && ly >= 0 && lz >= 0 && lx < sizeX && ly < sizeY && lz < sizeZ;
    }

    /**
     * Outside the region the cost reads as Float.MAX_VALUE, the same sentinel as an unflooded
     * cell.
     */
    public float getCost(int wx, int wy, int wz) {
        int lx = wx - minX, ly = wy - minY, lz = wz - minZ;
        if (lx < 0 || ly < 0 || lz < 0 || lx >= sizeX || ly >= sizeY || lz >= sizeZ)
            return Float.MAX_VALUE;
        return costField[lx][ly][lz];
    }

    // -----------------------------------------------------------------------
    // Cost computation
    // -----------------------------------------------------------------------

    private static float computeMoveCost(CostSnapshot snap,
                                          int fx, int fy, int fz,
                                          int tx, int ty, int tz,
                                          int dx, int dy, int dz) {
        // Only the destination is checked: its feet and head blocks and the block under it.
        byte feet  = snap.getCost(tx, ty,   tz);
        byte head  = snap.getCost(tx, ty+1, tz);
        byte below = snap.getCost(tx, ty-1, tz);

        // -1 = impassable
        if (feet == -1 || head == -1 || below == -1) return 1_000_000f;
        // A cost-0 block below (air or an open block) gives no footing unless the feet block is
        // water.
        if (below == 0 && feet != -2) return 1_000_000f; // must have ground (or water (-2) to stand in)

        // A diagonal step costs WALK_COST * 1.414, about 6.55.
        float baseCost = dy != 0 ? JUMP_COST : (dx != 0 && dz != 0 ? WALK_COST * 1.414f : WALK_COST);
        // Obstacle penalty
        if (CostProvider.isSolid(feet)) baseCost += feet & 0xFF;
        if (CostProvider.isSolid(head)) baseCost += head & 0xFF;
        return baseCost;
    }

    // -----------------------------------------------------------------------
    // Direction encoding: 2 bits per axis, encoded as 0=−1, 1=0, 2=+1
    // -----------------------------------------------------------------------

    static byte encodeDir(int dx, int dy, int dz) {
        // Each axis is shifted into 0..2 and packed two bits apiece; for example (-1,0,1) becomes
        // 0 | 1<<2 | 2<<4 = 36.
        return (byte)(((dx + 1) & 3) | (((dy + 1) & 3) << 2) | (((dz + 1) & 3) << 4));
    }

    static int[] decodeDir(byte b) {
        int v = b & 0xFF;
        // This is the inverse of encodeDir: 36 gives (36&3)-1 = -1, ((36>>2)&3)-1 = 0 and
        // ((36>>4)&3)-1 = 1.
        return new int[]{ (v & 3) - 1, ((v >> 2) & 3) - 1, ((v >> 4) & 3) - 1 };
    }
}
