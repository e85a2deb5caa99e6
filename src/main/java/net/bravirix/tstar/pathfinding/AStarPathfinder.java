package net.bravirix.tstar.pathfinding;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * A* pathfinder.
 *
 * <ul>
 *   <li>All BlockPos encoding uses {@link BlockPos#asLong}</li>
 *   <li>The allNodes map is a fastutil {@link Long2ObjectOpenHashMap} (primitive key, no boxing)</li>
 *   <li>Open set is a custom {@link BinaryHeapOpenSet} that supports re-ordering on priority decrease</li>
 *   <li>{@link Node} objects are reused from a pool to reduce GC pressure</li>
 *   <li>Dynamic node cap adjusts based on measured time per call</li>
 *   <li>CostProvider abstraction lets the algorithm run against live or snapshot data</li>
 * </ul>
 */
public class AStarPathfinder {

    // ─── Cost constants ───────────────────────────────────────────────────────
    private static final double WALK_COST             = 4.63;
    private static final double SPRINT_JUMP_COST      = 2.81;
    /**
     * Used instead of SPRINT_JUMP_COST when a block sits two above the feet at the current or the
     * next cell, so ceilinged runs are preferred.
     */
    private static final double CEILING_SPRINT_JUMP_COST = 2.22;
    private static final double JUMP_COST             = 3.16;
    private static final double FALL_1_COST           = 3.0;
    // Penalty for each block that has to be placed
    private static final double PLACE_COST            = 20.0;

    /**
     * The output of a single pathfinding call.
     *
     * @param path         ordered list of positions to walk through (feet-level)
     * @param toMine       positions that are solid and must be broken before walking through them
     * @param toPlace      positions where a block must be placed to stand on
     * @param isComplete   true if we reached the goal; false if we exhausted nodes (partial path)
     * @param nodesExplored how many nodes were expanded this call
     * @param timeTakenMs  wall-clock time taken for this call
     */
    public record PathResult(
            List<BlockPos> path,
            Set<BlockPos>  toMine,
            Set<BlockPos>  toPlace,
            boolean        isComplete,
            int            nodesExplored,
            long           timeTakenMs
    ) {}

    // ─── Cardinal + diagonal directions ──────────────────────────────────────
    private static final int[][] CARDINALS = {{1,0},{-1,0},{0,1},{0,-1}};
    /**
     * A diagonal step is charged 1.414 times the straight cost and is taken only at the same
     * height.
     */
    private static final int[][] DIAGONALS = {{1,1},{1,-1},{-1,1},{-1,-1}};

    /**
     * Pool and budget are plain fields reused by every findPath call on this instance, so calls on
     * one instance must not overlap.
     */
    private final NodePool pool = new NodePool();
    private final DynamicNodeBudget budget = new DynamicNodeBudget();

    /** @return The current dynamic node cap. */
    public int getNodeCap() { return budget.getCap(); }

    /**
     * Computes a path from {@code start} to {@code target}.
     *
     * @param costs          cost provider (snapshot or live)
     * @param start          starting feet position
     * @param target         desired goal feet position
     * @param maxNodes       hard node cap for this call (use {@link #getNodeCap()} for default)
     * @param maxTimeMs      max time budget in ms
     * @param greediness     heuristic multiplier (1.0 = optimal; 1.1 = faster)
     * @param allowPlacement whether the path may step onto air by placing blocks
     */
    public PathResult findPath(
            CostProvider costs,
            BlockPos start,
            BlockPos target,
            int maxNodes,
            long maxTimeMs,
            double greediness,
            boolean allowPlacement
    ) {
        // maxNodes is only a size hint: every expansion can add several neighbours, so the map may
        // grow past it.
        Long2ObjectOpenHashMap<Node> allNodes = new Long2ObjectOpenHashMap<>(maxNodes);
        BinaryHeapOpenSet openSet = new BinaryHeapOpenSet(1024);

        long startMs  = System.currentTimeMillis();
        // maxTimeMs must be small enough that this sum does not overflow; a wrapped negative end
        // time stops the search at the first check.
        long maxEndMs = startMs + maxTimeMs;

        Node startNode = pool.acquire(start.getX(), start.getY(), start.getZ(), null, 0,
                heuristic(start.getX(), start.getY(), start.getZ(), target, greediness));
        openSet.insert(startNode);
        allNodes.put(startNode.hash, startNode);

        Node bestNode   = startNode;
        int  iterations = 0;

        while (!openSet.isEmpty() && iterations < maxNodes) {
            // Budget check every 64 iterations to avoid system call overhead
            if ((iterations & 63) == 0 && System.currentTimeMillis() > maxEndMs) break;

            Node cur = openSet.removeLowest();
            iterations++;

            // Partial results follow the node nearest the target by heuristic, not the cheapest
            // one; ties keep the earlier node.
            if (cur.h < bestNode.h) bestNode = cur;

            // The goal counts as reached anywhere in the 3x3x3 cube around target, so the path may
            // end one block short.
            if (Math.abs(cur.x - target.getX()) <= 1 &&
                Math.abs(cur.y - target.getY()) <= 1 &&
                Math.abs(cur.z - target.getZ()) <= 1) {
                // Reconstruct must run before releaseAll, which nulls the parent links this walk
                // follows.
                PathResult result = reconstruct(costs, cur, true,
                        iterations, System.currentTimeMillis() - startMs, allowPlacement);
                pool.releaseAll(allNodes);
                budget.feedback(System.currentTimeMillis() - startMs, iterations, true);
                return result;
            }

            // ── Cardinal walking, jumping, and falling ────────────────────────
            for (int[] dir : CARDINALS) {
                int nx = cur.x + dir[0];
                int nz = cur.z + dir[1];

                // Same-level step; a block two above the feet here or at the neighbour selects the
                // ceiling cost.
                double horizCost = SPRINT_JUMP_COST;
                if (isSolid(costs, nx, cur.y + 2, nz) || isSolid(costs, cur.x, cur.y + 2, cur.z)) {
                    horizCost = CEILING_SPRINT_JUMP_COST;
                }

                expand(costs, target, cur, nx, cur.y,     nz, horizCost,            openSet, allNodes, greediness, allowPlacement);
                // Jumping up onto the neighbour needs the block above the head clear too
                expand(costs, target, cur, nx, cur.y + 1, nz, WALK_COST + JUMP_COST + clearCost(costs, cur.x, cur.y + 2, cur.z), openSet, allNodes, greediness, allowPlacement);
                
                // Falls (1 to 3 blocks)
                double columnCost = 0;
                // Each drop is offered separately; columnCost accumulates, so drop 2 pays for the
                // cells at y+1 and y of the neighbour column. Base fall costs: 4.5, 6.0, 7.5.
                for (int drop = 1; drop <= 3; drop++) {
                    // The cells fallen through above the landing cell must be clear too
                    columnCost += clearCost(costs, nx, cur.y - drop + 2, nz);
                    // Each extra block of drop adds to the cost
                    double fallCost = FALL_1_COST + drop * 1.5;
                    // An impassable cell in the column adds 1.0E6 to columnCost, which expand
                    // rejects at its final check.
                    expand(costs, target, cur, nx, cur.y - drop, nz, fallCost + columnCost, openSet, allNodes, greediness, allowPlacement);
                }
                
                // Jumps across gaps of 1 or 2 blocks onto solid ground
                if (isSolid(costs, cur.x, cur.y - 1, cur.z)) {
                    for (int dist = 2; dist <= 3; dist++) {
                        int px = cur.x + dir[0] * dist;
                        int pz = cur.z + dir[1] * dist;
                        // The landing cell must be exactly 0 at feet and head, which excludes both
                        // liquid and solid blocks.
                        if (isSolid(costs, px, cur.y - 1, pz) &&
                            costs.getCost(px, cur.y, pz) == 0 &&
                            costs.getCost(px, cur.y + 1, pz) == 0) {
                            boolean clear = true;
                            // Cells in between need only clear feet and head; nothing is checked
                            // below them, since that is the gap.
                            for (int i = 1; i < dist; i++) {
                                int mx = cur.x + dir[0] * i;
                                int mz = cur.z + dir[1] * i;
                                if (costs.getCost(mx, cur.y, mz) != 0 || costs.getCost(mx, cur.y + 1, mz) != 0) {
                                    clear = false; break;
                                }
                            }
                            if (clear) {
                                // For example, dist 2 costs 2 * 2.81 + 3.16 = 8.78 and dist 3
                                // costs 11.59.
                                double cost = (dist * SPRINT_JUMP_COST) + JUMP_COST;
                                // Goes straight to submitNode: the landing was checked above, so
                                // no mining, liquid or placement charges apply.
                                submitNode(target, cur, px, cur.y, pz, cost, openSet, allNodes, greediness);
                            }
                        }
                    }
                }
            }

            // ── Vertical ──────────────────────────────────────────────────────
            expand(costs, target, cur, cur.x, cur.y + 1, cur.z, WALK_COST + JUMP_COST, openSet, allNodes, greediness, allowPlacement); // Jump up
            // Digging down: cur's ground cell becomes the new feet cell, so expand adds its mining
            // cost.
            expand(costs, target, cur, cur.x, cur.y - 1, cur.z, FALL_1_COST, openSet, allNodes, greediness, allowPlacement); // Walk down 1

            // ── Diagonals ─────────────────────────────────────────────────────
            for (int[] dir : DIAGONALS) {
                // No squeezing through the corner between two blocked side cells
                if (isBlocked(costs, cur.x + dir[0], cur.y, cur.z) && isBlocked(costs, cur.x, cur.y, cur.z + dir[1])) continue;

                // 2.81 * 1.414 is about 3.97.
                double diagCost = SPRINT_JUMP_COST * 1.414;

                if (isSolid(costs, cur.x + dir[0], cur.y + 2, cur.z + dir[1]) || isSolid(costs, cur.x, cur.y + 2, cur.z)) {
                    diagCost = CEILING_SPRINT_JUMP_COST * 1.414;
                }

                expand(costs, target, cur, cur.x + dir[0], cur.y, cur.z + dir[1], diagCost, openSet, allNodes, greediness, allowPlacement);
            }
        }

        // Out of nodes, time or open cells: return the path to the closest node with isComplete
        // false; if no node beat the start, the path is the start alone.
        PathResult segment = reconstruct(costs, bestNode, false,
                iterations, System.currentTimeMillis() - startMs, allowPlacement);
        pool.releaseAll(allNodes);
        budget.feedback(System.currentTimeMillis() - startMs, iterations, false);
        return segment;
    }

    private void expand(CostProvider costs, BlockPos target, Node cur, int nx, int ny, int nz, double baseCost, BinaryHeapOpenSet openSet, Long2ObjectOpenHashMap<Node> allNodes, double greediness, boolean allowPlacement) {
        double cost = baseCost;
        
        // Feet and head are the two body cells; ground is the cell the entity would stand on.
        byte feetType = costs.getCost(nx, ny, nz);
        byte headType = costs.getCost(nx, ny + 1, nz);
        byte groundType = costs.getCost(nx, ny - 1, nz);
        
        // Impassable cells (-1) are rejected outright
        if (feetType == -1 || headType == -1 || groundType == -1) {
            return;
        }
        
        // Block mining weight
        if (CostProvider.isSolid(feetType)) cost += feetType & 0xFF;
        if (CostProvider.isSolid(headType)) cost += headType & 0xFF;
        
        // Liquid penalty
        if (feetType == -2 || headType == -2) {
            // Charged once even when both feet and head are in liquid.
            cost += WALK_COST;
        }
        
        // Liquid underneath does not count as ground to stand on.
        boolean noGround = (groundType == 0 || groundType == -2);
        
        // Air traversal
        if (feetType != -2 && headType != -2 && noGround) {
            if (!allowPlacement) {
                // Without placement, every landing on air is dropped, including falls and steps
                // onto liquid-floored cells.
                return;
            }
            
            // Nothing to stand on; apply placement penalty
            cost += PLACE_COST;
            
            // Anti-corner clipping (diagonal air traversal)
            int dx = Math.abs(nx - cur.x);
            int dz = Math.abs(nz - cur.z);
            // Diagonal onto air with no ground under either side cell is charged for two blocks,
            // matching the extra corner block reconstruct adds.
            if (dx == 1 && dz == 1) {
                boolean solidA = isSolid(costs, cur.x, ny - 1, nz);
                boolean solidB = isSolid(costs, nx, ny - 1, cur.z);
                
                if (!solidA && !solidB) {
                    cost += PLACE_COST; // Extra penalty for corner clipping
                }
            }
        }
        
        // ABSOLUTE FINAL CHECK
        if (cost >= 1.0E6) {
            return;
        }
        
        submitNode(target, cur, nx, ny, nz, cost, openSet, allNodes, greediness);
    }

    private void submitNode(BlockPos target, Node cur, int nx, int ny, int nz, double stepCost, BinaryHeapOpenSet openSet, Long2ObjectOpenHashMap<Node> allNodes, double greediness) {
        long hash = BlockPos.asLong(nx, ny, nz);
        double g = cur.g + stepCost;

        Node existing = allNodes.get(hash);
        // A known node is only updated on a strictly lower g; equal cost keeps the first parent.
        if (existing != null && existing.g <= g) return;

        double h = heuristic(nx, ny, nz, target, greediness);
        if (existing != null) {
            existing.g = g;
            existing.combinedCost = g + existing.h;
            existing.parent = cur;
            // heapIdx -1 means the node was already removed, so it is reinserted; otherwise it is
            // sifted up for its lower cost.
            if (existing.heapIdx != -1) openSet.update(existing);
            else openSet.insert(existing);
        } else {
            Node n = pool.acquire(nx, ny, nz, cur, g, h);
            openSet.insert(n);
            allNodes.put(hash, n);
        }
    }

    private static boolean isSolid(CostProvider costs, int x, int y, int z) {
        return CostProvider.isSolid(costs.getCost(x, y, z));
    }

    /** Cost of clearing a cell the body passes through: its mining cost, 0 if passable, 1.0E6 if impassable. */
    private static double clearCost(CostProvider costs, int x, int y, int z) {
        byte cost = costs.getCost(x, y, z);
        return cost == -1 ? 1.0E6 : CostProvider.isSolid(cost) ? cost & 0xFF : 0;
    }

    /** Whether the feet or head cell at (x, y, z) is solid or impassable. */
    private static boolean isBlocked(CostProvider costs, int x, int y, int z) {
        return clearCost(costs, x, y, z) > 0 || clearCost(costs, x, y + 1, z) > 0;
    }

    private static PathResult reconstruct(CostProvider costs, Node goal,
            boolean complete, int nodes, long timeMs, boolean allowPlacement) {
        List<BlockPos> path    = new ArrayList<>();
        Set<BlockPos>  toMine  = new LinkedHashSet<>();
        Set<BlockPos>  toPlace = new LinkedHashSet<>();

        // Walks parents from goal to start; the path is reversed afterwards, but toMine and
        // toPlace keep this goal-first order.
        for (Node cur = goal; cur != null; cur = cur.parent) {
            BlockPos pos = new BlockPos(cur.x, cur.y, cur.z);
            path.add(pos);

            // Mine needed blocks at feet and head
            if (isSolid(costs, cur.x, cur.y, cur.z))     toMine.add(pos);
            if (isSolid(costs, cur.x, cur.y + 1, cur.z)) toMine.add(pos.above());
            // and the headroom of a jump up, and the cells fallen through above a landing
            if (cur.parent != null) {
                // Jump up: the parent's headroom two above its feet, charged by clearCost during
                // the search.
                if (cur.y > cur.parent.y && isSolid(costs, cur.parent.x, cur.parent.y + 2, cur.parent.z))
                    toMine.add(new BlockPos(cur.parent.x, cur.parent.y + 2, cur.parent.z));
                // Fall: for a drop from y 10 to 7 this checks y 9 to 11 in the landing column; for
                // same-level or upward moves the loop is empty.
                for (int y = cur.y + 2; y <= cur.parent.y + 1; y++)
                    if (isSolid(costs, cur.x, y, cur.z)) toMine.add(new BlockPos(cur.x, y, cur.z));
            }

            // Check if we need to place a block at our feet to support ourselves
            byte ground = costs.getCost(cur.x, cur.y - 1, cur.z);
            byte feet   = costs.getCost(cur.x, cur.y, cur.z);
            byte head   = costs.getCost(cur.x, cur.y + 1, cur.z);
            
            // Same no-ground test as expand, rerun against the provider at reconstruct time.
            if (allowPlacement && feet != -2 && head != -2 && (ground == 0 || ground == -2)) {
                // Air below! We must place a block to land on it safely.
                
                // If it's a diagonal step, check if it clipped a corner
                if (cur.parent != null) {
                    int dx = Math.abs(cur.x - cur.parent.x);
                    int dz = Math.abs(cur.z - cur.parent.z);
                    if (dx == 1 && dz == 1) {
                        boolean solidA = isSolid(costs, cur.parent.x, cur.y - 1, cur.z);
                        boolean solidB = isSolid(costs, cur.x, cur.y - 1, cur.parent.z);
                        
                        // Neither corner has ground below it
                        if (!solidA && !solidB) {
                            // We must build TWO blocks! One for the corner dip, one for the normal landing spot.
                            toPlace.add(new BlockPos(cur.parent.x, cur.y - 1, cur.z));
                        }
                    }
                }
                toPlace.add(pos.below());
            }
        }

        Collections.reverse(path);
        return new PathResult(path, toMine, toPlace, complete, nodes, timeMs);
    }

    private static double heuristic(int x, int y, int z, BlockPos target, double greediness) {
        double dx = Math.abs(x - target.getX());
        double dy = Math.abs(y - target.getY());
        double dz = Math.abs(z - target.getZ());
        // Octile distance across (a diagonal step costs 1.414 straight ones), Manhattan up and down
        double across = Math.max(dx, dz) + (1.414 - 1) * Math.min(dx, dz);
        return (across + dy) * CEILING_SPRINT_JUMP_COST * greediness;
    }

    // =========================================================================
    //  Internal helpers
    // =========================================================================

    /**
     * Custom binary heap that supports arbitrary priority updates.
     */
    private static class BinaryHeapOpenSet {
        /**
         * One-based heap: slot 0 stays null, children of i are 2i and 2i + 1.
         */
        private Node[] array;
        private int size;

        BinaryHeapOpenSet(int cap) { array = new Node[cap]; }

        boolean isEmpty() { return size == 0; }

        void insert(Node value) {
            // Grows one step early because slot 0 is unused and size + 1 must fit.
            if (size >= array.length - 1) array = Arrays.copyOf(array, array.length << 1);
            size++;
            value.heapIdx = size;
            array[size] = value;
            update(value);
        }

        /**
         * Sift-up only, so callers may only lower combinedCost. Stopping at index 1 keeps the null
         * slot 0 from being compared.
         */
        void update(Node val) {
            int  index    = val.heapIdx;
            int  parentInd = index >>> 1;
            double cost   = val.combinedCost;
            Node parentNode = array[parentInd];
            while (index > 1 && parentNode.combinedCost > cost) {
                array[index] = parentNode; array[parentInd] = val;
                val.heapIdx  = parentInd;  parentNode.heapIdx = index;
                index = parentInd;
                parentInd = index >>> 1;
                parentNode = array[parentInd];
            }
        }

        /**
         * Must not be called on an empty heap.
         */
        Node removeLowest() {
            Node result = array[1];
            Node val    = array[size];
            array[1]    = val; val.heapIdx = 1;
            array[size] = null;
            size--;
            // Set after the move above, since with one node val is result and must end up at -1.
            result.heapIdx = -1;
            if (size < 2) return result;
            int index = 1, smallerChild = 2;
            double cost = val.combinedCost;
            do {
                Node smallerChildNode = array[smallerChild];
                double smallerChildCost = smallerChildNode.combinedCost;
                // A right child exists only when the left one is not the last element.
                if (smallerChild < size) {
                    Node rightChildNode = array[smallerChild + 1];
                    if (smallerChildCost > rightChildNode.combinedCost) {
                        smallerChild++; smallerChildCost = rightChildNode.combinedCost; smallerChildNode = rightChildNode;
                    }
                }
                if (cost <= smallerChildCost) break;
                array[index] = smallerChildNode; array[smallerChild] = val;
                val.heapIdx  = smallerChild;     smallerChildNode.heapIdx = index;
                index = smallerChild;
            } while ((smallerChild <<= 1) <= size);
            return result;
        }
    }

    static class Node {
        int    x, y, z;  // cached for fast access in hot loop
        long   hash;
        Node   parent;
        double g, h, combinedCost;
        /**
         * -1 means not in the open set.
         */
        int    heapIdx = -1;

        Node() {}
        Node(int x, int y, int z, Node parent, double g, double h) {
            reset(x, y, z, parent, g, h);
        }

        void reset(int x, int y, int z, Node parent, double g, double h) {
            this.x = x; this.y = y; this.z = z;
            this.hash         = BlockPos.asLong(x, y, z);
            this.parent       = parent;
            this.g            = g;
            this.h            = h;
            this.combinedCost = g + h;
            this.heapIdx      = -1;
        }
    }

    /**
     * Simple pool of recycled Node objects to reduce GC pressure.
     */
    static class NodePool {
        private static final int POOL_SIZE = 65_536;
        private final Node[] pool  = new Node[POOL_SIZE];
        private       int    top   = 0;

        NodePool() { for (int i = 0; i < POOL_SIZE; i++) pool[i] = new Node(); }

        Node acquire(int x, int y, int z, Node parent, double g, double h) {
            // Once the pool is empty, fresh Nodes are allocated.
            Node n = top > 0 ? pool[--top] : new Node();
            n.reset(x, y, z, parent, g, h);
            return n;
        }

        void releaseAll(Long2ObjectOpenHashMap<Node> nodes) {
            for (Node n : nodes.values()) {
                // Cleared so recycled nodes do not keep old path chains reachable.
                n.parent = null;
                // Nodes beyond POOL_SIZE are left for the garbage collector.
                if (top < POOL_SIZE) pool[top++] = n;
            }
            // The caller's map is emptied as well.
            nodes.clear();
        }
    }

    /**
     * Tracks frame timings and self-tunes the node cap so pathfinding stays within a budget.
     */
    public static class DynamicNodeBudget {
        private static final long TARGET_MS = 8L;
        private static final long MAX_MS    = 20L;

        private static final int MIN_NODES = 1_000;
        private static final int MAX_NODES = 100_000;

        private int cap = 10_000;

        /**
         * Takes effect only when callers pass getNodeCap() as maxNodes.
         */
        public void feedback(long elapsedMs, int nodesUsed, boolean found) {
            if (elapsedMs > MAX_MS) {
                // Over 20 ms resets from nodes actually used: 5000 used gives 3000.
                cap = Math.max(MIN_NODES, (int)(nodesUsed * 0.6));
            } else if (elapsedMs > TARGET_MS) {
                // Over 8 ms shrinks by 15%: 10000 becomes 8500.
                cap = Math.max(MIN_NODES, (int)(cap * 0.85));
            } else if (!found && nodesUsed >= cap) {
                // Ran out of nodes without a path: grow by 30%, 10000 to 13000.
                cap = Math.min(MAX_NODES, (int)(cap * 1.3));
            } else if (elapsedMs < 4 && found) {
                // Found in under 4 ms: grow by 10%.
                cap = Math.min(MAX_NODES, (int)(cap * 1.1));
            }
        }

        public int getCap() { return cap; }
        public void setCap(int cap) {
            this.cap = Math.max(MIN_NODES, Math.min(MAX_NODES, cap));
        }
    }
}
