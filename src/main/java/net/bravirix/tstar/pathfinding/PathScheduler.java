package net.bravirix.tstar.pathfinding;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Orchestrates path invalidation requests.
 *
 * Call markStale() when terrain changes near a tracked target.
 * Call tick() every server tick — it drains the stale queue,
 * handling up to MAX_PER_TICK targets.
 */
public class PathScheduler {

    private static final int MAX_PER_TICK = 3;

    private record TargetRequest(Level level, BlockPos pos) {}

    private final Deque<TargetRequest> staleTargets = new ArrayDeque<>();

    /** Mark a target BlockPos as stale — it is handled on a following tick. */
    public void markStale(Level level, BlockPos target) {
        // Deduplicate: don't queue if already pending
        for (TargetRequest req : staleTargets) {
            if (req.pos.equals(target) && req.level == level) return;
        }
        staleTargets.addLast(new TargetRequest(level, target));
    }

    /**
     * Drain up to MAX_PER_TICK stale targets, invalidating each one
     * and requesting its field again.
     */
    public void tick(AsyncPathScheduler scheduler) {
        int done = 0;
        while (!staleTargets.isEmpty() && done < MAX_PER_TICK) {
            TargetRequest req = staleTargets.pollFirst();
            scheduler.invalidate(req.pos);
            scheduler.getField(req.level, req.pos);
            done++;
        }
    }
}
