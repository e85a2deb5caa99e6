package net.bravirix.tstar.pathfinding;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Schedules asynchronous pathfinding computations on a separate ExecutorService.
 * Computes FlowField on a background thread and returns the latest computed field.
 */
public class AsyncPathScheduler {

    /**
     * Used both for the snapshot and for the field computation.
     */
    private static final int RADIUS = 64;
    private static final long CACHE_TTL_MS = 2000L;

    /**
     * At least two workers, otherwise two cores are left free.
     */
    private static final int WORKER_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors() - 2);
    private static final ExecutorService POOL = Executors.newFixedThreadPool(WORKER_THREADS, r -> {
        Thread t = new Thread(r, "flowfield-worker");
        // Daemon threads so the pool does not keep the JVM alive.
        t.setDaemon(true);
        return t;
    });

    // Written by the worker threads when a field is done, read and cleared by the game thread
    private final Map<Long, FlowField> fieldCache = new ConcurrentHashMap<>();
    private final Map<Long, CompletableFuture<FlowField>> pending = new ConcurrentHashMap<>();

    /**
     * Returns the cached FlowField for `target` if it is fresh. Otherwise starts a background
     * computation (unless one is already running) and returns the stale cached field, or `null` if none.
     */
    public FlowField getField(Level level, BlockPos target) {
        long key = target.asLong();

        FlowField existing = fieldCache.get(key);
        boolean fresh = existing != null && (System.currentTimeMillis() - existing.computedAt) < CACHE_TTL_MS;

        if (fresh) return existing;

        // If there's already a computation in-flight, don't start another one
        CompletableFuture<FlowField> inFlight = pending.get(key);
        // A finished future is ignored, so a failed computation is retried on the next call.
        if (inFlight != null && !inFlight.isDone()) {
            return existing; // Return stale cache while computing
        }

        // Capture snapshot on the game thread, compute on a worker thread
        CostSnapshot snap = CostSnapshot.captureFromCache(level, target, RADIUS);
        CompletableFuture<FlowField> future =
            CompletableFuture.supplyAsync(() -> FlowField.compute(snap, target, RADIUS), POOL);

        // Runs only on success; if compute throws, the finished future stays in pending until the
        // next request replaces it.
        future.thenAccept(field -> {
            fieldCache.put(key, field);
            pending.remove(key);
        });

        // If the future already completed, its callback removed nothing, leaving a done future
        // here; done futures are ignored above.
        pending.put(key, future);
        // Return stale cache while compute is running
        return existing;
    }

    /** Removes the cached field for the target so the next request recomputes it. */
    public void invalidate(BlockPos target) {
        // An in-flight computation for this target still writes its result when done.
        fieldCache.remove(target.asLong());
    }

    /** Whether a fresh field is immediately available without waiting. */
    public boolean hasFreshField(BlockPos target) {
        FlowField f = fieldCache.get(target.asLong());
        return f != null && (System.currentTimeMillis() - f.computedAt) < CACHE_TTL_MS;
    }
}
