/*
 * Picks the point one bot should move toward next. It supports three modes read from the bot
 * manager: A* over a shared world cost cache, a flow field from the path scheduler, or the target
 * itself. Before any mode runs, water and boat handling may swap the target for a nearby water
 * node, and resolveAStarTarget may swap it for a standable approach or a closer intermediate
 * point. A* searches come back through one CompletableFuture per bot. Each result replaces the
 * current path, or is appended when it continues a partial path. The bot then follows the path
 * node by node, with queued mining, cobblestone placement and parkour jumps. All per-bot state is
 * updated inside the getWaypoint and getEscapeWaypoint calls and returns to its initial values in
 * reset.
 */
package net.bravirix.tstar.bot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.api.TerminatorStarAPI;
import net.bravirix.tstar.client.AStarDebugRenderer;
import net.bravirix.tstar.pathfinding.AStarPathfinder;
import net.bravirix.tstar.pathfinding.AsyncPathScheduler;
import net.bravirix.tstar.pathfinding.FlowField;
import net.bravirix.tstar.pathfinding.WorldCostCache;

/**
 * One instance belongs to one bot and holds that bot's path, queues and caches. Only the
 * pathfinder call itself runs on ASTAR_POOL threads. Every other field is read and written by the
 * methods below on the caller's thread.
 */
public class BotAstar {

    // Pool statique partagé entre tous les bots (threads démons)
    private static final ExecutorService ASTAR_POOL =
            Executors.newCachedThreadPool(r -> {
                // The cached pool creates threads as needed and reuses idle ones across every bot.
                // Making each worker a daemon keeps a pending search from holding the JVM open.
                Thread t = new Thread(r, "AStar-Worker");
                t.setDaemon(true);
                return t;
            });

    /**
     * getWaypoint uses ASTAR as its default branch. DUMB returns the water-adjusted target
     * unchanged, and DIJKSTRA goes through the flow-field scheduler.
     */
    public enum PathMode {
        ASTAR,
        DIJKSTRA,
        DUMB
    }

    /**
     * The owning bot, queried for position, level, AI permissions, mining and movement.
     */
    private final Bot bot;
    /**
     * This per-bot pathfinder is shared by every search this instance starts, whether it runs
     * synchronously or on the pool.
     */
    private final AStarPathfinder pathfinder = new AStarPathfinder();
    /**
     * Ticked on each public waypoint request, and used by the Dijkstra branch to adjust its raw
     * waypoint.
     */
    private final BotPersonality personality;

    /**
     * The path being followed. Null means there is none, which makes getAStarWaypoint request a
     * search on its next call. parkour failure and a fully walked path also set it to null.
     */
    private AStarPathfinder.PathResult currentResult = null;
    /**
     * Index of the next node to reach in currentResult.path(). It can equal the path size once the
     * last node is passed.
     */
    private int pathIndex = 0;
    /**
     * The resolved target of the last request. A recalculation is needed when the new resolved
     * target is farther from it than getRecalcThreshold allows.
     */
    private BlockPos lastTarget = null;

    /**
     * Wall-clock time of the last request. A path older than STALE_MS is always recalculated.
     */
    private long lastCalcMs = 0;

    /**
     * Cache used by resolveAStarTarget: the raw target, its resolved position and the tick of that
     * resolution. The initial -200 keeps the first lookup outside the 10-tick window.
     * lastResolveMode is only a label shown in debug chat.
     */
    private BlockPos lastResolvedRealTarget = null;
    private BlockPos lastResolvedTarget = null;
    private int lastResolvedTargetTick = -200;
    private String lastResolveMode = "init";
    /**
     * Tick of the last resolve debug message, used to rate-limit emitResolveDebug.
     */
    private int lastResolveDebugTick = -200;

    /**
     * Holds at most one pending search. It is also non-null while a synchronous result waits to be
     * read, because the sync branch wraps its result in a completed future. isLookahead means the
     * pending result continues the current path instead of replacing it.
     */
    private CompletableFuture<AStarPathfinder.PathResult> asyncTask = null;
    private boolean isLookahead = false;

    /**
     * A lookahead search starts once the bot has passed the middle of a partial path and at most
     * this many nodes remain.
     */
    private static final int LOOKAHEAD_TRIGGER = 25;
    /**
     * Time budget passed to each findPath call.
     */
    private static final long ASTAR_TIMEOUT_MS = 250L;

    // Instrumentation timing
    private static final AtomicInteger    ACTIVE_TASKS = new AtomicInteger(0);
    /**
     * Milliseconds spent in the cache calls of the last request. Debug messages show it as "Snap",
     * next to the ACTIVE_TASKS count shared by all bots ("Q").
     */
    private long lastCaptureMs = 0;

    /**
     * Cells to break for the node just entered. enqueueActionsForNode fills this queue, and
     * tickActions drains it one action per call.
     */
    private final ArrayDeque<BlockPos> mineQueue  = new ArrayDeque<>();
    /**
     * Floor cells to fill with cobblestone. They are handled only after the mine queue is empty.
     */
    private final ArrayDeque<BlockPos> placeQueue = new ArrayDeque<>();

    /**
     * Set when the next node lies two or more blocks away along one axis. While it is true,
     * getAStarWaypoint returns null and executeParkourTick steers toward parkourTarget.
     */
    private boolean isParkouring = false;
    private BlockPos parkourTarget = null;

    /**
     * Flow-field target last marked stale. The tick scheduler is told again only after the target
     * moves past the recalc threshold.
     */
    private BlockPos lastFlowTarget = null;

    // ── Constantes pathfinding ────────────────────────────────────

    private static final double NODE_REACH_SQ = 2.25;
    /**
     * A path older than this is replanned even if the target has not moved.
     */
    private static final long   STALE_MS      = 2000L;
    /**
     * Manhattan distance above which resolveAStarTarget swaps the target for an intermediate
     * point. A target it cannot bring within this range resolves to null.
     */
    private static final int MAX_ASTAR_DISTANCE = 150;
    // Rayon de recherche d'un point d'approche autour d'une cible en hauteur.
    private static final int UNREACHABLE_APPROACH_RADIUS = 12;
    /**
     * Length of the horizontal step toward a far target, before a standable spot is searched
     * around the step's end.
     */
    private static final int FAR_TARGET_STEP_DISTANCE = 96;
    /**
     * A target this many blocks or more above the motion-blocking heightmap counts as airborne.
     */
    private static final int SKYBASE_MIN_ELEVATION = 3;
    /**
     * Number of ticks a resolved target is reused while the raw target stays within 2 blocks.
     */
    private static final int TARGET_RESOLVE_CACHE_TICKS = 10;
    /**
     * Minimum number of ticks between two resolve debug messages.
     */
    private static final int RESOLVE_DEBUG_INTERVAL_TICKS = 6;

    /**
     * NONE applies whenever the water-aware branch is not used. The other two modes switch on the
     * bot's air supply, with hysteresis (see updateWaterNavMode).
     */
    private enum WaterNavMode {
        NONE,
        UNDERWATER_CRUISE,
        ASCEND_FOR_AIR
    }

    /**
     * Persists between calls, so the ascend-or-cruise decision can depend on the previous mode.
     */
    private WaterNavMode waterNavMode = WaterNavMode.NONE;
    /**
     * Air supply at or below this value makes the bot head for a breathing spot.
     */
    private static final int WATER_ASCEND_AIR_THRESHOLD = 60;
    /**
     * The bot resumes cruising only once its air supply is back at or above this value. The gap
     * from 60 to 220 stops the bot flipping between modes.
     */
    private static final int WATER_RESUME_AIR_THRESHOLD = 220;
    /**
     * Depth below the surface that cruise nodes aim for. If that cell is not a two-high water
     * pocket, one below the surface is tried instead.
     */
    private static final int WATER_CRUISE_DEPTH = 2;
    /**
     * Horizontal half-width of the square searched for cruise and breathing nodes.
     */
    private static final int WATER_SEARCH_RADIUS = 8;
    /**
     * How far above the bot the breathing search reaches. The search also looks 2 below.
     */
    private static final int WATER_SEARCH_HEIGHT = 10;
    /**
     * Horizontal half-width of the square searched for a water cell next to the shore.
     */
    private static final int WATER_SHORE_EXIT_RADIUS = 10;

    // ─────────────────────────────────────────────────────────────

    public BotAstar(Bot bot) {
        // The personality is built from the bot's UUID, so each bot gets its own instance.
        this.bot = bot;
        // getWaypoint and getEscapeWaypoint tick this personality, and the Dijkstra branch uses it
        // to humanize its waypoint.
        this.personality = new BotPersonality(bot.getUUID());
    }

    // ════════════════════════════════════════════════════════════
    // POINT D'ENTRÉE PUBLIC
    // ════════════════════════════════════════════════════════════

    public Vec3 getWaypoint(Vec3 finalTarget) {
        // The personality is ticked before the mode is chosen, so it also advances in DUMB mode.
        // The A* branch can return null, either while parkouring or when no path exists and the
        // dumb fallback is off.
        personality.tick();

        BotManagerImpl mgr = manager();
        PathMode mode = mgr.getPathMode();

        // The water adjustment runs before the mode switch, so all three modes steer toward the
        // same adjusted target.
        Vec3 effectiveTarget = resolveWaterAwareTarget(finalTarget);
        
        return switch (mode) {
            case DIJKSTRA -> getDijkstraWaypoint(effectiveTarget, mgr);
            case DUMB     -> effectiveTarget;
            default       -> getAStarWaypoint(effectiveTarget, mgr);
        };
    }

    /**
     * The cases are checked in this order. In a boat, the target snaps to a nearby water surface.
     * Outside water, or in lava, the target is kept. In water and heading for dry land, the goal
     * becomes a water cell beside a shore the bot can climb. If the target does not stand on solid
     * ground, it is kept. Otherwise a cruise node or a breathing node is chosen from the air mode.
     * Every return before updateWaterNavMode resets the mode to NONE, so the air hysteresis only
     * carries over while the bot keeps swimming toward land-bound targets.
     */
    private Vec3 resolveWaterAwareTarget(Vec3 finalTarget) {
        if (bot.getVehicle() instanceof Boat) {
            waterNavMode = WaterNavMode.NONE;
            return resolveBoatSurfaceTarget(finalTarget);
        }

        boolean waterContext = bot.isBotInWater() || (bot.getVehicle() instanceof Boat);
        if (!waterContext || bot.isBotInLava()) {
            waterNavMode = WaterNavMode.NONE;
            return finalTarget;
        }

        if (bot.isBotInWater() && isDryLandTarget(finalTarget)) {
            waterNavMode = WaterNavMode.NONE;
            // When no reachable shore edge exists within 10 blocks, the bot swims straight at the
            // land target.
            BlockPos shoreExit = findShoreExitWaterNodeToward(finalTarget);
            if (shoreExit != null) {
                return Vec3.atBottomCenterOf(shoreExit);
            }
            return finalTarget;
        }

        if (!shouldUseWaterAwareTarget(finalTarget)) {
            waterNavMode = WaterNavMode.NONE;
            return finalTarget;
        }

        // This must run before the node search, because the mode decides which of the two searches
        // is used.
        updateWaterNavMode();

        BlockPos waterGoal;
        if (waterNavMode == WaterNavMode.ASCEND_FOR_AIR) {
            waterGoal = findBreathingWaterNode();
        } else {
            waterGoal = findCruiseWaterNodeToward(finalTarget);
        }

        // If no suitable water node is in range, the bot falls back to the raw target instead of
        // stopping.
        if (waterGoal == null) {
            return finalTarget;
        }

        // The block centre is used rather than the bottom centre, so the bot aims at the middle of
        // the water cell.
        return Vec3.atCenterOf(waterGoal);
    }

    /**
     * Scans the 5x5 columns around the target from 2 above to 8 below. In each column it takes the
     * highest water cell with no fluid above it, which is the surface in that column; the break
     * ends the column once such a cell is found. The cell nearest to the target wins, and ties
     * keep the first one found. For example, a surface cell directly below at dy=-1 scores 1 and
     * beats a neighbour at dx=1, dy=-1, which scores 2. When no water is found the target is
     * returned unchanged.
     */
    private Vec3 resolveBoatSurfaceTarget(Vec3 finalTarget) {
        BlockPos target = BlockPos.containing(finalTarget);
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 2; dy >= -8; dy--) {
                    mut.set(target.getX() + dx, target.getY() + dy, target.getZ() + dz);
                    if (!bot.level().getFluidState(mut).is(FluidTags.WATER)) continue;
                    if (!bot.level().getFluidState(mut.above()).isEmpty()) continue;

                    double dist = mut.distSqr(target);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = mut.immutable();
                    }
                    break;
                }
            }
        }

        return best != null ? Vec3.atBottomCenterOf(best) : finalTarget;
    }

    /**
     * Dry land means three things. Neither the target cell nor the one beneath holds water. The
     * block beneath is not air and has no fluid. That block reports isSolidRender, so blocks for
     * which isSolidRender is false do not count as dry land.
     */
    private boolean isDryLandTarget(Vec3 finalTarget) {
        BlockPos feet = BlockPos.containing(finalTarget);
        if (bot.level().getFluidState(feet).is(FluidTags.WATER) || bot.level().getFluidState(feet.below()).is(FluidTags.WATER)) {
            return false;
        }

        BlockState below = bot.level().getBlockState(feet.below());
        return !below.isAir() && below.getFluidState().isEmpty() && below.isSolidRender();
    }

    /**
     * Searches 10 blocks around the bot horizontally and 2 vertically for a surface water cell
     * (water with no fluid above). It must sit next to a land cell the bot can step onto: a firm
     * floor, and no collision or fluid at feet or head. The lowest score wins. The score is 0.45
     * times the squared distance from the bot, plus the squared distance from the land cell to the
     * target, plus 2 per block of height difference, plus up to 4 when stepping out points away
     * from the target. Returns null when no such edge exists.
     */
    private BlockPos findShoreExitWaterNodeToward(Vec3 finalTarget) {
        BlockPos botPos = bot.blockPosition();
        BlockPos targetPos = BlockPos.containing(finalTarget);

        // Only the horizontal direction matters. When the bot is already over the target, +Z is
        // used so that normalize is never applied to a zero vector.
        Vec3 towardTarget = finalTarget.subtract(bot.position()).multiply(1.0, 0.0, 1.0);
        if (towardTarget.lengthSqr() < 1.0e-6) {
            towardTarget = new Vec3(0.0, 0.0, 1.0);
        } else {
            towardTarget = towardTarget.normalize();
        }

        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        for (int dx = -WATER_SHORE_EXIT_RADIUS; dx <= WATER_SHORE_EXIT_RADIUS; dx++) {
            for (int dz = -WATER_SHORE_EXIT_RADIUS; dz <= WATER_SHORE_EXIT_RADIUS; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    BlockPos waterPos = botPos.offset(dx, dy, dz);
                    // A water cell with fluid above it is underwater, and the bot could not step
                    // from it onto land at the same level.
                    if (!isWater(waterPos) || !bot.level().getFluidState(waterPos.above()).isEmpty()) continue;

                    for (Direction dir : Direction.Plane.HORIZONTAL) {
                        BlockPos landFeet = waterPos.relative(dir);
                        BlockPos landBelow = landFeet.below();

                        BlockState landBelowState = bot.level().getBlockState(landBelow);
                        if (landBelowState.isAir() || !landBelowState.getFluidState().isEmpty()) continue;
                        // The floor must either block motion or offer a sturdy top face. This
                        // accepts full blocks and excludes things such as tall grass or open
                        // trapdoors.
                        if (!landBelowState.blocksMotion() && !landBelowState.isFaceSturdy(bot.level(), landBelow, Direction.UP)) continue;

                        BlockState landFeetState = bot.level().getBlockState(landFeet);
                        BlockState landHeadState = bot.level().getBlockState(landFeet.above());
                        boolean hasRoom = landFeetState.getCollisionShape(bot.level(), landFeet).isEmpty()
                            && landHeadState.getCollisionShape(bot.level(), landFeet.above()).isEmpty()
                            && landFeetState.getFluidState().isEmpty()
                            && landHeadState.getFluidState().isEmpty();
                        if (!hasRoom) continue;

                        Vec3 edgeDir = new Vec3(dir.getStepX(), 0.0, dir.getStepZ());
                        // Facing the target gives a dot product of 1 and no penalty. A
                        // perpendicular step gives a penalty of 1, and any step pointing away is
                        // clamped to 1. For example, a northward exit for a target due south adds
                        // the full 4 points.
                        double alignPenalty = 1.0 - Math.max(0.0, edgeDir.normalize().dot(towardTarget));

                        // The land-to-target term usually dominates, so the chosen edge is the one
                        // closest to the target. The 0.45 factor keeps a far edge affordable when
                        // it lands the bot nearer the goal.
                        double score = waterPos.distSqr(botPos) * 0.45
                            + landFeet.distSqr(targetPos)
                            + Math.abs(waterPos.getY() - botPos.getY()) * 2.0
                            + alignPenalty * 4.0;

                        if (score < bestScore) {
                            bestScore = score;
                            best = waterPos;
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * Hysteresis on air supply. Once ascending, the mode stays until air reaches 220. From any
     * other mode, air of 60 or less switches to ascending and anything higher to cruising. At an
     * air value of 150, a bot already ascending keeps ascending, while one coming from NONE starts
     * cruising.
     */
    private void updateWaterNavMode() {
        int air = bot.getAirSupply();

        if (waterNavMode == WaterNavMode.ASCEND_FOR_AIR) {
            if (air >= WATER_RESUME_AIR_THRESHOLD) {
                waterNavMode = WaterNavMode.UNDERWATER_CRUISE;
            }
            return;
        }

        if (air <= WATER_ASCEND_AIR_THRESHOLD) {
            waterNavMode = WaterNavMode.ASCEND_FOR_AIR;
        } else {
            waterNavMode = WaterNavMode.UNDERWATER_CRUISE;
        }
    }

    /**
     * A boat always qualifies. Otherwise the target must stand on a non-air, fluid-free block that
     * reports isSolidRender; targets over air, over fluid or on non-full blocks keep plain
     * navigation.
     */
    private boolean shouldUseWaterAwareTarget(Vec3 finalTarget) {
        if (bot.getVehicle() instanceof Boat) {
            return true;
        }

        BlockPos targetFeet = BlockPos.containing(finalTarget);
        BlockPos below = targetFeet.below();
        BlockState belowState = bot.level().getBlockState(below);

        if (belowState.isAir()) {
            return false;
        }

        if (!belowState.getFluidState().isEmpty()) {
            return false;
        }

        return belowState.isSolidRender();
    }

    /**
     * Checks the fluid tag, so any water level counts as water, including flowing water.
     */
    private boolean isWater(BlockPos pos) {
        return bot.level().getFluidState(pos).is(FluidTags.WATER);
    }

    /**
     * Air with no fluid, meaning the bot can surface there and breathe.
     */
    private boolean isBreathable(BlockPos pos) {
        return bot.level().getBlockState(pos).isAir() && bot.level().getFluidState(pos).isEmpty();
    }

    /**
     * Both the feet and head cells must be water, so the bot stays fully submerged at the node.
     */
    private boolean canOccupyWaterNode(BlockPos feetPos) {
        return isWater(feetPos) && isWater(feetPos.above());
    }

    /**
     * Climbs from startY while the cell above is water, returning the topmost contiguous water
     * cell above startY. The climb stops one below the world's max Y. If the cell above startY is
     * dry, startY is returned even when startY itself is not water.
     */
    private int findSurfaceY(int x, int startY, int z) {
        int y = startY;
        int maxY = bot.level().getMaxY() - 1;
        while (y < maxY && isWater(new BlockPos(x, y + 1, z))) {
            y++;
        }
        return y;
    }

    /**
     * Only columns within 8 blocks are considered, and only if they hold water at the bot's Y, one
     * above or one below. From each column it takes the cell 2 below the surface, or 1 below if
     * the first is not a two-high water pocket. The score is the squared distance to the target
     * plus 0.15 times the squared distance from the bot. For example, a candidate 10 blocks from
     * the target and 4 from the bot scores 100 + 2.4 = 102.4. Returns null when no column
     * qualifies.
     */
    private BlockPos findCruiseWaterNodeToward(Vec3 finalTarget) {
        BlockPos botPos = bot.blockPosition();
        BlockPos targetPos = BlockPos.containing(finalTarget);
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        for (int dx = -WATER_SEARCH_RADIUS; dx <= WATER_SEARCH_RADIUS; dx++) {
            for (int dz = -WATER_SEARCH_RADIUS; dz <= WATER_SEARCH_RADIUS; dz++) {
                int x = botPos.getX() + dx;
                int z = botPos.getZ() + dz;

                int sampleY = botPos.getY();
                // Columns with no water near the bot's own level are skipped. This avoids aiming
                // at unconnected water pockets far above or below.
                if (!isWater(new BlockPos(x, sampleY, z)) && !isWater(new BlockPos(x, sampleY - 1, z))
                    && !isWater(new BlockPos(x, sampleY + 1, z))) {
                    continue;
                }

                int surfaceY = findSurfaceY(x, sampleY, z);
                // A column only 2 deep has no two-high pocket at depth 2, so the cell just under
                // the surface is tried instead.
                BlockPos candidate = new BlockPos(x, surfaceY - WATER_CRUISE_DEPTH, z);
                if (!canOccupyWaterNode(candidate)) {
                    candidate = new BlockPos(x, surfaceY - 1, z);
                    if (!canOccupyWaterNode(candidate)) {
                        continue;
                    }
                }

                double distToTarget = candidate.distSqr(targetPos);
                double distFromBot = candidate.distSqr(botPos);
                double score = distToTarget + (distFromBot * 0.15);
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }

        return best;
    }

    /**
     * Searches 8 blocks around the bot and from 2 below to 10 above for a water cell topped by
     * breathable air. It returns the one nearest the bot, ignoring the target, so an ascent heads
     * for the closest air. Returns null if none is in range.
     */
    private BlockPos findBreathingWaterNode() {
        BlockPos botPos = bot.blockPosition();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        for (int dx = -WATER_SEARCH_RADIUS; dx <= WATER_SEARCH_RADIUS; dx++) {
            for (int dz = -WATER_SEARCH_RADIUS; dz <= WATER_SEARCH_RADIUS; dz++) {
                for (int dy = -2; dy <= WATER_SEARCH_HEIGHT; dy++) {
                    BlockPos waterPos = botPos.offset(dx, dy, dz);
                    if (!isWater(waterPos)) {
                        continue;
                    }

                    BlockPos airPos = waterPos.above();
                    if (!isBreathable(airPos)) {
                        continue;
                    }

                    double score = waterPos.distSqr(botPos);
                    if (score < bestScore) {
                        bestScore = score;
                        best = waterPos;
                    }
                }
            }
        }

        return best;
    }

    // ── Branche A* ────────────────────────────────────────────────

    private Vec3 getAStarWaypoint(Vec3 finalTarget, BotManagerImpl mgr) {
        // In a boat, the start is a water block under or at the boat, so the search starts on
        // water (see navigationAnchorPos).
        BlockPos botPos = navigationAnchorPos();
        BlockPos realTargetPos = BlockPos.containing(finalTarget);
        BlockPos targetPos = resolveAStarTarget(botPos, realTargetPos);
        // The placement permission is read once here. The same flag feeds the debug line and the
        // decision to discard paths that need placed blocks.
        boolean allowPlacement = bot.getAI().canPlaceToweringBlocksNearTarget();
        emitResolveDebug(mgr, botPos, realTargetPos, targetPos, allowPlacement, "A*");
        if (!allowPlacement) {
            // Pending floor placements are dropped on each call while placement is disallowed.
            // This runs before the path is consumed or advanced.
            placeQueue.clear();
            if (currentResult != null && !currentResult.toPlace().isEmpty()) {
                // Si la nouvelle politique désactive le tower-up, forcer un recalcul sans blocs à poser.
                currentResult = null;
                pathIndex = 0;
            }
        }

        // Null means the target could not be brought within MAX_ASTAR_DISTANCE. The bot then walks
        // straight at the raw target, with no path.
        if (targetPos == null) {
            clearDebug();
            return finalTarget;
        }

        // A finished search is only read on a later call, so its result is applied on the caller's
        // thread. join does not block here because isDone was already checked; an exceptional or
        // cancelled completion throws and is caught below.
        if (asyncTask != null && asyncTask.isDone()) {
            try {
                var newResult = sanitizePlacementPath(asyncTask.join(), mgr);
                if (newResult != null) {
                    // The manager receives the search time only for results that pass
                    // sanitizePlacementPath.
                    mgr.reportAStarCalcTime(newResult.timeTakenMs());
                    // A lookahead starts at the last node of the current path, so its first node
                    // repeats that node and is skipped. The mine and place sets are merged as
                    // unions and the counters are summed. pathIndex is kept, so the bot continues
                    // from where it is along the longer path. For example, 40 nodes plus a 30-node
                    // continuation gives 69 nodes.
                    if (isLookahead && currentResult != null) {
                        List<BlockPos> newPath = new ArrayList<>(currentResult.path());
                        if (newResult.path().size() > 1) {
                            newPath.addAll(newResult.path().subList(1, newResult.path().size()));
                        }
                        Set<BlockPos> newMine = new HashSet<>(currentResult.toMine());
                        newMine.addAll(newResult.toMine());
                        Set<BlockPos> newPlace = new HashSet<>(currentResult.toPlace());
                        newPlace.addAll(newResult.toPlace());
                        currentResult = new AStarPathfinder.PathResult(
                                newPath, newMine, newPlace, newResult.isComplete(),
                                currentResult.nodesExplored() + newResult.nodesExplored(),
                                currentResult.timeTakenMs() + newResult.timeTakenMs());
                    } else {
                        currentResult = newResult;
                        pathIndex = 0;
                    }
                } else if (!isLookahead) {
                    currentResult = null;
                    pathIndex = 0;
                }
            } catch (Exception e) {
                if (!isLookahead) { currentResult = null; pathIndex = 0; }
            }
            // Whatever the outcome, the future slot is freed, the shared counter released and both
            // action queues emptied. enqueueActionsForNode refills the queues when the next node
            // is reached.
            isLookahead = false;
            asyncTask = null;
            ACTIVE_TASKS.decrementAndGet();
            mineQueue.clear();
            placeQueue.clear();

            // Sent only while debugging and when the bot's target is a player. The true flag shows
            // it as an overlay message.
            if (mgr.isDebugAStar() && bot.getTarget() instanceof ServerPlayer sp) {
                if (currentResult != null) {
                    String type = currentResult.isComplete() ? "§aCOMPLETE" : "§eSEGMENT";
                    String msg = String.format(
                        "§b[A*] %s §7| §c%dms §7| §d%d n §7| Snap: §6%dms §7| §eQ:%d",
                        type, currentResult.timeTakenMs(), currentResult.nodesExplored(),
                        lastCaptureMs, ACTIVE_TASKS.get());
                    sp.sendSystemMessage(Component.literal(msg), true);
                } else {
                    String msg = String.format("§c[A*] ECHEC §7| Snap: §6%dms §7| §eQ:%d", lastCaptureMs, ACTIVE_TASKS.get());
                    sp.sendSystemMessage(Component.literal(msg), true);
                }
            }
        }
        // A recalculation is needed when the path is older than 2 seconds, or when the resolved
        // target has moved past the distance-dependent threshold since the last request. For
        // example, with the target 15 blocks away the threshold is 2, so a move of 3 triggers a
        // recalculation. This is only checked when no search is pending.
        boolean needsRecalc = false;
        if (currentResult != null && asyncTask == null) {
            long nowMs = System.currentTimeMillis();
            boolean stale = (nowMs - lastCalcMs) > STALE_MS;
            int moveThreshold = getRecalcThreshold(botPos.distManhattan(targetPos));
            boolean targetMoved = (lastTarget == null) || (lastTarget.distManhattan(targetPos) > moveThreshold);
            if (stale || targetMoved) needsRecalc = true;
        }

        // Only partial paths are extended, and only once pathIndex reaches half the path with at
        // most 25 nodes left. For example, with 80 nodes at index 56, 24 remain, so a lookahead
        // starts from the last node toward the target. With 40 nodes, the halfway point alone
        // already leaves only 20.
        if (currentResult != null && asyncTask == null && !currentResult.isComplete() && !needsRecalc) {
            int totalSize = currentResult.path().size();
            if (pathIndex >= (totalSize / 2)) {
                int remaining = totalSize - pathIndex;
                if (remaining <= LOOKAHEAD_TRIGGER) {
                    isLookahead = true;
                    requestAsyncCalculation(currentResult.path().get(totalSize - 1), targetPos, mgr);
                }
            }
        }

        // A recalculation cancels any pending search, including a lookahead, and releases its
        // counter before requesting a fresh search from the bot's current position. Without a
        // path, or at its end, a search is requested only if none is pending.
        if (needsRecalc) {
            if (asyncTask != null) {
                asyncTask.cancel(true);
                asyncTask = null;
                ACTIVE_TASKS.decrementAndGet();
                isLookahead = false;
            }
            requestAsyncCalculation(botPos, targetPos, mgr);
        } else if (currentResult == null || pathIndex >= currentResult.path().size()) {
            if (asyncTask == null) requestAsyncCalculation(botPos, targetPos, mgr);
        }

        // Tick actions prioritaires
        if (currentResult != null && pathIndex < currentResult.path().size()) {
            // Parkour movement is driven by executeParkourTick, so no waypoint is returned until
            // the landing is confirmed or aborted.
            if (isParkouring) return null; 

            // While an action is running, the bot is held at the current node's bottom centre and
            // does not advance along the path.
            if (tickActions()) {
                updateDebug(mgr);
                return Vec3.atBottomCenterOf(currentResult.path().get(pathIndex));
            }
            Vec3 waypoint = advanceToNextNode(finalTarget);
            updateDebug(mgr);
            return waypoint;
        }

        clearDebug();
        // This is reached when no path is held yet, for example while the first search is still
        // running.
        return mgr.isAStarFallbackDumb() ? Vec3.atBottomCenterOf(targetPos) : null;
    }

    /**
     * Calls warmSections (with start and 48 as passed) and maybePurge on the shared cache, on the
     * calling thread, and records their time as lastCaptureMs. It then runs findPath on ASTAR_POOL
     * when async is enabled, or inline otherwise. Both branches store the outcome in asyncTask, so
     * getAStarWaypoint reads synchronous and asynchronous results the same way on its next call.
     * lastTarget and lastCalcMs are set at request time, and the staleness and target-moved checks
     * compare against them.
     */
    private void requestAsyncCalculation(BlockPos start, BlockPos target, BotManagerImpl mgr) {
        // Un seul calcul A* en cours à la fois.
        if (asyncTask != null) return;

        WorldCostCache cache = WorldCostCache.getInstance();
        long t0 = System.currentTimeMillis();
        cache.warmSections(bot.level(), start, 48);
        cache.maybePurge();
        lastCaptureMs = System.currentTimeMillis() - t0;

        if (mgr.isAStarAsync()) {
            ACTIVE_TASKS.incrementAndGet();
            // Read here on the caller's thread and captured by the lambda, so the worker never
            // queries the bot's AI.
            boolean allowPlacement = bot.getAI().canPlaceToweringBlocksNearTarget();
            asyncTask = CompletableFuture.supplyAsync(() -> {
                try {
                    // An exception inside the worker is printed and turned into a null result.
                    // getAStarWaypoint treats that as a failed search.
                    return pathfinder.findPath(cache, start, target,
                            mgr.getAStarNodeCap(), ASTAR_TIMEOUT_MS,
                            mgr.getAStarGreediness(), allowPlacement);
                } catch (Exception e) { e.printStackTrace(); return null; }
            }, ASTAR_POOL);
        } else {
            ACTIVE_TASKS.incrementAndGet();
            try {
                var result = pathfinder.findPath(cache, start, target,
                        mgr.getAStarNodeCap(), ASTAR_TIMEOUT_MS,
                        mgr.getAStarGreediness(), bot.getAI().canPlaceToweringBlocksNearTarget());
                // The synchronous result is wrapped in a future, so it is read on the next
                // getAStarWaypoint call like any async result.
                asyncTask = CompletableFuture.completedFuture(result);
            } catch (Exception e) {
                e.printStackTrace();
                asyncTask = CompletableFuture.completedFuture(null);
            }
        }
        lastTarget   = target;
        lastCalcMs   = System.currentTimeMillis();
    }

    /**
     * Returns the result unchanged unless placement is now disallowed and the result wants blocks
     * placed. Such a result is rejected as null and pending placements are dropped, which covers
     * the permission changing while the search ran.
     */
    private AStarPathfinder.PathResult sanitizePlacementPath(AStarPathfinder.PathResult result, BotManagerImpl mgr) {
        if (result == null || bot.getAI().canPlaceToweringBlocksNearTarget() || result.toPlace().isEmpty()) {
            return result;
        }
        placeQueue.clear();
        return null;
    }

    // ════════════════════════════════════════════════════════════
    // ESCAPE
    // ════════════════════════════════════════════════════════════

    private BlockPos escapeTarget = null;
    /**
     * Escape points lie 40 to 69 blocks away. The random distance is truncated to an int, so 70
     * itself is never drawn.
     */
    private static final int ESCAPE_RADIUS_MIN = 40;
    private static final int ESCAPE_RADIUS_MAX = 70;

    /**
     * Chooses a new escape point when there is none, when the bot is within 5 blocks (Manhattan)
     * of it, when the current path is finished, or when there is neither a path nor a search.
     * Otherwise the same point is reused, so A* keeps its path. The point is always followed
     * through getAStarWaypoint, whatever the path mode.
     */
    public Vec3 getEscapeWaypoint(Vec3 threatPos) {
        personality.tick();
        BotManagerImpl mgr = manager();
        BlockPos botPos = bot.blockPosition();

        if (escapeTarget == null
                || botPos.distManhattan(escapeTarget) < 5
                || (currentResult != null && pathIndex >= currentResult.path().size())
                || (asyncTask == null && currentResult == null)) {
            escapeTarget = pickEscapePoint(botPos, threatPos);
        }
        return getAStarWaypoint(Vec3.atBottomCenterOf(escapeTarget), mgr);
    }

    /**
     * Starts from the unit vector from the threat to the bot and rotates its X/Z part by a random
     * angle within ±60 degrees. It then moves 40 to 69 blocks along it and takes Y from the
     * motion-blocking heightmap. For example, a threat due west (away is +X) with angle 0 and
     * distance 50 gives a point 50 blocks east at surface height. Because the unit vector keeps
     * its Y part, a threat high above shortens the horizontal reach.
     */
    private BlockPos pickEscapePoint(BlockPos botPos, Vec3 threatPos) {
        Vec3 away = bot.position().subtract(threatPos).normalize();
        double angle = (Math.random() - 0.5) * Math.toRadians(120);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double rx = away.x * cos - away.z * sin;
        double rz = away.x * sin + away.z * cos;
        int dist = ESCAPE_RADIUS_MIN + (int)(Math.random() * (ESCAPE_RADIUS_MAX - ESCAPE_RADIUS_MIN));
        int tx = botPos.getX() + (int)(rx * dist);
        int tz = botPos.getZ() + (int)(rz * dist);
        int ty = bot.level().getHeight(Heightmap.Types.MOTION_BLOCKING, tx, tz);
        return new BlockPos(tx, ty, tz);
    }

    /**
     * Forces getEscapeWaypoint to pick a new point on its next call.
     */
    public void clearEscapeTarget() { escapeTarget = null; }

    // ════════════════════════════════════════════════════════════
    // BRANCHE DIJKSTRA
    // ════════════════════════════════════════════════════════════

    private Vec3 getDijkstraWaypoint(Vec3 finalTarget, BotManagerImpl mgr) {
        // Uses the same target resolution as the A* branch, then reads the flow field's direction
        // at the bot's block. It returns the raw target when no scheduler or no resolved target
        // exists, and the resolved target when no field or waypoint is available. Solid blocks at
        // the waypoint are mined while moving, and the result goes through the personality.
        BlockPos botPos = navigationAnchorPos();
        BlockPos realTargetPos = BlockPos.containing(finalTarget);
        BlockPos targetPos = resolveAStarTarget(botPos, realTargetPos);
        emitResolveDebug(mgr, botPos, realTargetPos, targetPos, bot.getAI().canPlaceToweringBlocksNearTarget(), "Dijkstra");
        AsyncPathScheduler scheduler = mgr.getPathScheduler();
        if (scheduler == null) return finalTarget;

        if (targetPos == null) {
            clearDebug();
            return finalTarget;
        }

        // A field is marked stale only when the target moves past the same threshold used by A*,
        // for example 4 blocks when the target is more than 20 away. A slowly drifting target
        // therefore keeps its field.
        int retargetDist = getRecalcThreshold(botPos.distManhattan(targetPos));
        if (lastFlowTarget == null || lastFlowTarget.distManhattan(targetPos) > retargetDist) {
            mgr.getTickScheduler().markStale(bot.level(), targetPos);
            lastFlowTarget = targetPos;
        }

        FlowField field = scheduler.getField(bot.level(), targetPos);

        if (field == null) {
            // Fallback to direct movement if field fails
            return Vec3.atBottomCenterOf(targetPos);
        }

        Vec3 rawWaypoint = field.getWaypoint(botPos.getX(), botPos.getY(), botPos.getZ());

        if (rawWaypoint == null) {
            // Flow Field couldn't find path — fallback to dumb walk toward target
            return Vec3.atBottomCenterOf(targetPos);
        }

        // Mining Orchestration for Dijkstra
        BlockPos nextBlock = BlockPos.containing(rawWaypoint);
        // Only solid, fluid-free blocks are mined, the feet cell before the head cell, and at most
        // one start per call.
        if (!bot.level().getBlockState(nextBlock).isAir() && bot.level().getBlockState(nextBlock).getFluidState().isEmpty()) {
             bot.getMining().startMiningNoStop(nextBlock);
        } else if (!bot.level().getBlockState(nextBlock.above()).isAir() && bot.level().getBlockState(nextBlock.above()).getFluidState().isEmpty()) {
             bot.getMining().startMiningNoStop(nextBlock.above());
        }

        // Apply humanization
        Vec3 moveDir = rawWaypoint.subtract(bot.position()).multiply(1, 0, 1);
        // The horizontal unit direction toward the waypoint. When the waypoint lies straight above
        // or below, it is left at zero rather than divided by a near-zero length.
        double len = moveDir.length();
        if (len > 1e-6) moveDir = moveDir.scale(1.0 / len);

        // Debug Dijkstra
        updateDijkstraDebug(mgr, field, botPos);

        // The humanized point may differ from the flow waypoint, so the bot does not track the
        // field exactly.
        return personality.humanize(rawWaypoint, bot.position(), moveDir);
    }

    /**
     * Follows the field's direction offsets from the bot's block for at most 60 steps. It stops at
     * a null or zero direction and publishes the visited cells as the debug path, with no mine or
     * place blocks. With debug off, only the path is cleared.
     */
    private void updateDijkstraDebug(BotManagerImpl mgr, FlowField field, BlockPos startPos) {
        if (!mgr.isDebugAStar()) {
            AStarDebugRenderer.clearPath(bot.getUUID());
            return;
        }

        // Simulate path from start to goal using FlowField
        List<BlockPos> simPath = new ArrayList<>();
        int cx = startPos.getX();
        int cy = startPos.getY();
        int cz = startPos.getZ();

        // The 60-step cap keeps a field that loops or runs long from growing the debug path
        // without limit.
        for (int i = 0; i < 60; i++) {
            simPath.add(new BlockPos(cx, cy, cz));
            int[] dir = field.getDirection(cx, cy, cz);
            if (dir == null || (dir[0] == 0 && dir[1] == 0 && dir[2] == 0)) break;
            cx += dir[0];
            cy += dir[1];
            cz += dir[2];
        }

        AStarDebugRenderer.setPath(bot.getUUID(), simPath);
        AStarDebugRenderer.setMineBlocks(bot.getUUID(), Collections.emptySet());
        AStarDebugRenderer.setPlaceBlocks(bot.getUUID(), Collections.emptySet());
    }

    /**
     * Looks at a point 1.5 above the landing block, sprints and walks along the look direction. It
     * jumps when the cell 0.4 ahead and 0.2 below the feet has no collision, which is at the edge
     * of the takeoff block. Landing counts within sqrt(1.5) blocks horizontally and between 0.5
     * below and 1.5 above the target's bottom; it then advances pathIndex. Falling more than 2
     * below the target drops the path.
     */
    public void executeParkourTick() {
        if (!isParkouring || parkourTarget == null) return;

        Vec3 targetCenter = Vec3.atBottomCenterOf(parkourTarget);
        bot.lookAt(targetCenter.add(0, 1.5, 0));
        bot.setSprinting(true);
        bot.getMovement().walk(bot.getLookAngle().normalize());

        // Edge detection & Drop landing safety
        Vec3 forward = bot.getLookAngle().normalize().scale(0.4);
        BlockPos edgeCheck = BlockPos.containing(bot.position().add(forward).add(0, -0.2, 0));

        // Jumping only when grounded and at an edge keeps the bot from hopping mid-run or while
        // already airborne.
        if (bot.onGround() && bot.level().getBlockState(edgeCheck).getCollisionShape(bot.level(), edgeCheck).isEmpty()) {
            bot.jump();
        }

        double dx = bot.getX() - targetCenter.x;
        double dz = bot.getZ() - targetCenter.z;
        double dy = bot.getY() - targetCenter.y;

        // On ajoute une sécurité : si on n'est pas tombé dans le vide (y > -0.5)
        if ((dx * dx + dz * dz) < 1.5 && dy > -0.5 && dy < 1.5) {
            isParkouring = false;
            pathIndex++; // On valide le noeud
        } else if (bot.getY() < targetCenter.y - 2.0) {
             // Failsafe : Si on tombe trop bas, abort needed
             isParkouring = false;
             currentResult = null; // Force l'A* à recalculer
        }
    }

    /**
     * True while executeParkourTick is the one moving the bot.
     */
    public boolean isCurrentlyParkouring() {
        return isParkouring;
    }

    /**
     * Applies only when the next node is at the bot's own Y. It returns true when a block with
     * collision sits two above the bot or the next node, or when the node after next is also at
     * the same Y. Steps up or down, and a last node with no ceiling, return false.
     */
    public boolean shouldSprintJump() {
        if (currentResult == null || pathIndex >= currentResult.path().size() || isParkouring) return false;

        BlockPos current = bot.blockPosition();
        BlockPos next1 = currentResult.path().get(pathIndex);

        // Si le prochain noeud n'est pas au même niveau, ce n'est pas un sprint jump horizontal
        if (next1.getY() != current.getY()) return false;

        // Détection de plafond à hauteur de tête
        boolean hasCeiling = !bot.level().getBlockState(current.above(2)).getCollisionShape(bot.level(), current.above(2)).isEmpty() ||
                             !bot.level().getBlockState(next1.above(2)).getCollisionShape(bot.level(), next1.above(2)).isEmpty();

        // A low ceiling counts as a sprint-jump case on its own, without checking the node after
        // next.
        if (hasCeiling) return true;

        if (pathIndex + 1 < currentResult.path().size()) {
            BlockPos next2 = currentResult.path().get(pathIndex + 1);
            if (next2.getY() == current.getY()) return true;
        }

        return false;
    }

    /**
     * Samples the eye-to-eye segment every 0.5 blocks, skipping the start. It reports the first
     * colliding block whose destroy speed is at least 50 or negative. For a 3.2-block line, steps
     * is ceil(6.4) = 7, so the last sample lands 0.3 blocks past the target eye.
     */
    public boolean hasIndestructibleBlockInPath(Vec3 targetEyePos) {
        Vec3 from = bot.getEyePosition();
        Vec3 dir = targetEyePos.subtract(from);
        double len = dir.length();
        if (len < 0.01) return false;

        // On avance par petits pas de 0.5 blocs pour ne pas rater de fines barrières
        Vec3 unit = dir.normalize().scale(0.5);
        // Rounding up ensures the samples reach the far end even when the length is not a multiple
        // of 0.5.
        int steps = (int) Math.ceil(len / 0.5);

        for (int i = 1; i <= steps; i++) {
            BlockPos check = BlockPos.containing(from.add(unit.scale(i)));
            BlockState bs = bot.level().getBlockState(check);
            if (!bs.isAir() && !bs.getCollisionShape(bot.level(), check).isEmpty()) {
                // Si le bloc a une dureté d'au moins 50 (Obsidienne) ou négative (Bedrock), il bloque le chemin
                float h = bs.getDestroySpeed(bot.level(), check);
                if (h >= 50f || h < 0) return true;
            }
        }
        return false;
    }

    // ════════════════════════════════════════════════════════════
    // UTILITAIRES
    // ════════════════════════════════════════════════════════════

    public void reset() {
        // Returns the instance to its initial state, including the resolve cache and the flow
        // target. A pending search is cancelled and its ACTIVE_TASKS count released, keeping the
        // global counter balanced.
        currentResult = null; pathIndex = 0; lastTarget = null; lastCalcMs = 0;
        lastResolvedRealTarget = null;
        lastResolvedTarget = null;
        lastResolvedTargetTick = -200;
        lastResolveMode = "reset";
        lastResolveDebugTick = -200;
        lastFlowTarget = null;
        mineQueue.clear(); placeQueue.clear(); isParkouring = false; isLookahead = false;
        if (asyncTask != null) {
            asyncTask.cancel(true);
            ACTIVE_TASKS.decrementAndGet();
            asyncTask = null;
        }
        clearDebug();
    }

    /**
     * The closer the target, the smaller the move that triggers a replan. Up to 9 blocks the
     * threshold is 1, up to 20 it is 2, and beyond that 4, all in Manhattan distance.
     */
    private static int getRecalcThreshold(int distToTarget) {
        if (distToTarget <= 9)  return 1;
        if (distToTarget <= 20) return 2;
        return 4;
    }

    /**
     * Maps the real target to a position A* can reach. A cached answer is reused for 10 ticks
     * while the real target stays within 2 blocks. An airborne or skybase target becomes a nearby
     * spot on natural support. A result over 150 blocks away becomes a step toward it. If that is
     * still too far, a step toward the real target is tried; failing that, the method returns null
     * without caching.
     */
    private BlockPos resolveAStarTarget(BlockPos botPos, BlockPos realTargetPos) {
        // Server ticks are used when a server exists, so the cache window follows server time;
        // otherwise the bot's own tickCount is used.
        int nowTick = bot.getServer() != null ? bot.getServer().getTickCount() : bot.tickCount;
        if (lastResolvedTarget != null
            && lastResolvedRealTarget != null
            && (nowTick - lastResolvedTargetTick) <= TARGET_RESOLVE_CACHE_TICKS
            && lastResolvedRealTarget.distManhattan(realTargetPos) <= 2) {
            lastResolveMode = "cache";
            return lastResolvedTarget;
        }

        // The check runs on the real target, not the cached one, so a target that lands or climbs
        // is reclassified once the cache expires.
        boolean targetNeedsApproach = isTargetAirborneOrSkybasing(bot.level(), realTargetPos);
        BlockPos resolved = realTargetPos;
        String resolveMode = targetNeedsApproach ? "skybase" : "direct";

        if (targetNeedsApproach) {
            BlockPos approach = findClosestStandableTargetNear(realTargetPos, botPos, true, UNREACHABLE_APPROACH_RADIUS);
            if (approach != null) {
                resolved = approach;
                resolveMode = "skybase-approach";
            } else {
                resolveMode = "skybase-no-approach";
            }
        }

        // Si la cible finale est trop loin, travailler sur un point intermédiaire réellement pathfindable.
        if (botPos.distManhattan(resolved) > MAX_ASTAR_DISTANCE) {
            // This intermediate point may itself still be over 150 away, for example when no
            // standable spot is found near the step's end. That case is handled just below.
            BlockPos intermediate = findIntermediateStandableTarget(botPos, resolved);
            if (intermediate != null) {
                resolved = intermediate;
                resolveMode += "+step";
            }
        }

        // The last try steps toward the real target rather than the approach point. It is accepted
        // only if it really lies within range; otherwise null is returned and the bot walks
        // straight at the target.
        if (botPos.distManhattan(resolved) > MAX_ASTAR_DISTANCE) {
            // Dernier fallback : tente un intermédiaire valide autour de la vraie cible.
            BlockPos fallback = findIntermediateStandableTarget(botPos, realTargetPos);
            if (fallback != null && botPos.distManhattan(fallback) <= MAX_ASTAR_DISTANCE) {
                resolved = fallback;
                resolveMode += "+force-step";
            } else {
                lastResolveMode = resolveMode + "+null";
                return null;
            }
        }

        // Reached only when the strict search found no spot on natural support. A second search
        // then accepts player-placed or overhanging floors.
        if (targetNeedsApproach && resolved.equals(realTargetPos)) {
            // On autorise une approche large au lieu d'échouer immédiatement avec une cible volante.
            BlockPos fallback = findClosestStandableTargetNear(realTargetPos, botPos, false, UNREACHABLE_APPROACH_RADIUS);
            if (fallback != null) {
                resolved = fallback;
                resolveMode = "skybase-soft-approach";
            }
        }

        // Only successful resolutions are cached, so a null result is recomputed on every call.
        lastResolvedRealTarget = realTargetPos;
        lastResolvedTarget = resolved;
        lastResolvedTargetTick = nowTick;
        lastResolveMode = resolveMode;
        return resolved;
    }

    /**
     * Moves from the bot toward the target horizontally by at most 96 blocks. It takes the surface
     * height there, ignoring leaves, and searches a radius of 5 for standable ground. For example,
     * with the bot at (0,_,0) and the target at (300,_,400), the unit direction (0.6,0.8) scaled
     * to 96 gives (58,_,77). Returns null when the bot and the target share a column.
     */
    private BlockPos findIntermediateStandableTarget(BlockPos botPos, BlockPos targetPos) {
        Vec3 from = new Vec3(botPos.getX(), 0, botPos.getZ());
        Vec3 to = new Vec3(targetPos.getX(), 0, targetPos.getZ());
        Vec3 flat = new Vec3(to.x - from.x, 0, to.z - from.z);
        if (flat.lengthSqr() < 1.0e-6) {
            return null;
        }

        // For a target nearer than 96 the step stops at the target's own column.
        Vec3 step = flat.normalize().scale(Math.min(FAR_TARGET_STEP_DISTANCE, flat.length()));
        int roughX = botPos.getX() + (int) Math.round(step.x);
        int roughZ = botPos.getZ() + (int) Math.round(step.z);
        int roughY = bot.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, roughX, roughZ);
        BlockPos rough = new BlockPos(roughX, roughY, roughZ);

        return findClosestStandableTargetNear(rough, botPos, false, 5);
    }

    /**
     * Visits square rings of growing radius around the target. Ring 0 is the target column, and
     * ring r covers only its border cells. Each column yields its highest standable cell. The
     * score is 8 times the squared horizontal distance to the target, plus 0.05 times the squared
     * distance to the bot, plus 0.25 per block of height difference. Returns null when nothing
     * lies within the radius.
     */
    private BlockPos findClosestStandableTargetNear(BlockPos targetPos, BlockPos botPos, boolean avoidPlayerPlacedSupport, int radius) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // Priority ring search: test the target first, then expand outward instead of scanning the whole square.
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Skips the interior of ring r, which earlier rings already covered. Each
                    // column is therefore tested once.
                    if (r > 0 && Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }

                    int x = targetPos.getX() + dx;
                    int z = targetPos.getZ() + dz;
                    BlockPos candidate = findStandableInColumn(x, z, targetPos.getY(), avoidPlayerPlacedSupport);
                    if (candidate == null) {
                        continue;
                    }

                    double targetDx = candidate.getX() - targetPos.getX();
                    double targetDz = candidate.getZ() - targetPos.getZ();
                    double horizontalTargetDist = (targetDx * targetDx) + (targetDz * targetDz);
                    double botDist = candidate.distSqr(botPos);
                    double yPenalty = Math.abs(candidate.getY() - targetPos.getY()) * 0.25;
                    double score = (horizontalTargetDist * 8.0) + (botDist * 0.05) + yPenalty;
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate;
                    }
                }
            }

            // The search stops after ring 2, or any later ring, once something is found. A ring-0
            // or ring-1 hit can still lose to ring 2 but never to a farther ring; a hit first
            // found at ring 3 ends the search there.
            if (best != null && r >= 2) {
                return best;
            }
        }
        return best;
    }

    /**
     * Scans top-down and returns the first cell that passes isStandableApproach, which is the
     * highest one. The top is the higher of targetY and surface+4, capped two below max Y. The
     * bottom is surface-8, kept above min Y. For example, with surface 64 and target 80, cells 80
     * down to 56 are tried.
     */
    private BlockPos findStandableInColumn(int x, int z, int targetY, boolean avoidElevatedSupport) {
        int surfaceY = bot.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        int topY = Math.min(bot.level().getMaxY() - 2, Math.max(targetY, surfaceY + 4));
        int bottomY = Math.max(bot.level().getMinY() + 1, surfaceY - 8);

        if (avoidElevatedSupport) {
            // Lowers the top to four above the natural column top, so platforms built high over
            // natural ground are never selected.
            topY = Math.min(topY, findNaturalColumnTopY(x, z, targetY) + 4);
        }

        for (int y = topY; y >= bottomY; y--) {
            BlockPos feet = new BlockPos(x, y, z);
            if (isStandableApproach(feet, avoidElevatedSupport)) {
                return feet;
            }
        }

        return null;
    }

    /**
     * Walks down from targetY and returns one above the first block that is neither air nor
     * replaceable. Fluid-free blocks hanging over a gap of 5 or more open cells are skipped. If
     * nothing qualifies, it falls back to the leaf-ignoring surface heightmap.
     */
    private int findNaturalColumnTopY(int x, int z, int targetY) {
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        for (int y = Math.min(targetY, bot.level().getMaxY() - 2); y >= bot.level().getMinY(); y--) {
            mut.set(x, y, z);
            BlockState state = bot.level().getBlockState(mut);
            if (state.isAir() || state.canBeReplaced()) {
                continue;
            }

            // A floating, fluid-free block is passed over, so the scan continues down to what lies
            // beneath the gap.
            if (state.getFluidState().isEmpty() && hasLargeAirGapBelowSupport(bot.level(), mut.immutable())) {
                continue;
            }

            return y + 1;
        }

        return bot.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /**
     * Feet and head must have no collision and no fluid. The floor must be non-air, fluid-free and
     * not lava, and must either block motion or have a sturdy top face.
     */
    private boolean isStandableApproach(BlockPos feet, boolean avoidElevatedSupport) {
        BlockState feetState = bot.level().getBlockState(feet);
        BlockState headState = bot.level().getBlockState(feet.above());
        BlockPos floor = feet.below();
        BlockState floorState = bot.level().getBlockState(floor);

        boolean clearFeet = feetState.getCollisionShape(bot.level(), feet).isEmpty() && feetState.getFluidState().isEmpty();
        boolean clearHead = headState.getCollisionShape(bot.level(), feet.above()).isEmpty() && headState.getFluidState().isEmpty();
        boolean safeFloor = !floorState.isAir()
            && floorState.getFluidState().isEmpty()
            && !floorState.is(Blocks.LAVA)
            && (floorState.blocksMotion() || floorState.isFaceSturdy(bot.level(), floor, Direction.UP));

        if (!(clearFeet && clearHead && safeFloor)) {
            return false;
        }

        if (!avoidElevatedSupport) {
            return true;
        }

        // In strict mode the floor must also not be tracked as player-placed and must not sit
        // above a 5-cell gap. Only natural ground remains eligible.
        return !PlayerBlockTracker.isPlayerPlaced(floor)
            && !hasLargeAirGapBelowSupport(bot.level(), floor);
    }

    /**
     * Decides whether the target needs an approach point. Water within 2 blocks horizontally, from
     * 2 above to 6 below, always means no. Otherwise it is yes when any of three support rules
     * matches. If none does, the first natural block within 64 below decides: more than 3 blocks
     * down counts as airborne, and finding none counts as airborne too.
     */
    private boolean isTargetAirborneOrSkybasing(Level level, BlockPos targetPos) {
        if (hasNearbyWaterSupport(level, targetPos)) {
            return false;
        }

        int absoluteHighest = level.getHeight(
            Heightmap.Types.MOTION_BLOCKING,
            targetPos.getX(),
            targetPos.getZ()
        );

        // The heightmap gives the first free Y above the highest motion-blocking block. For
        // example, a target at 70 over a heightmap of 66 is 4 up, so it counts as airborne.
        if (targetPos.getY() - absoluteHighest >= SKYBASE_MIN_ELEVATION) {
            return true;
        }

        // The support is the first non-replaceable block within 8 below, player-placed or not.
        BlockPos support = findFirstSupportBelow(level, targetPos);
        if (support != null) {
            if (hasLargeAirGapBelowSupport(level, support)) {
                return true;
            }

            if (PlayerBlockTracker.isPlayerPlaced(support)) {
                BlockPos naturalSupport = findFirstNaturalSupportBelow(level, support);
                // A placed block resting close to natural ground counts as ground level. For
                // example, a placed block at 65 above natural ground at 64 differs by 1, which is
                // under 3.
                if (naturalSupport != null && support.getY() - naturalSupport.getY() < SKYBASE_MIN_ELEVATION) {
                    return false;
                }
                return true;
            }
        }

        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        mut.set(targetPos);

        int searchDepth = 64;
        boolean naturalFound = false;
        int naturalY = targetPos.getY();

        // The fallback scan accepts fluids and non-replaceable blocks, but only those not tracked
        // as player-placed.
        for (int i = 0; i < searchDepth; i++) {
            mut.move(0, -1, 0);
            if (mut.getY() < level.getMinY()) {
                break;
            }

            BlockState state = level.getBlockState(mut);
            if (!state.isAir()) {
                if (!state.canBeReplaced() || !state.getFluidState().isEmpty()) {
                    if (!PlayerBlockTracker.isPlayerPlaced(mut)) {
                        naturalFound = true;
                        naturalY = mut.getY();
                        break;
                    }
                }
            }
        }

        if (naturalFound) {
            // For example, with natural ground at 64, a target at 68 is 4 up and airborne, while
            // one at 67 is not.
            return (targetPos.getY() - naturalY) > 3;
        }

        return true;
    }

    /**
     * Looks up to 64 cells below the start, skipping air, fluid-free replaceable blocks and
     * player-placed blocks. Returns the first remaining block, or null.
     */
    private BlockPos findFirstNaturalSupportBelow(Level level, BlockPos startPos) {
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        mut.set(startPos);
        for (int i = 0; i < 64; i++) {
            mut.move(0, -1, 0);
            if (mut.getY() < level.getMinY()) {
                break;
            }

            BlockState state = level.getBlockState(mut);
            if (state.isAir()) {
                continue;
            }
            if (state.canBeReplaced() && state.getFluidState().isEmpty()) {
                continue;
            }
            if (PlayerBlockTracker.isPlayerPlaced(mut)) {
                continue;
            }
            return mut.immutable();
        }
        return null;
    }

    /**
     * Looks at most 8 cells below and returns the first block that is not air and not a fluid-free
     * replaceable. Player-placed blocks count here.
     */
    private BlockPos findFirstSupportBelow(Level level, BlockPos targetPos) {
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        for (int y = targetPos.getY() - 1; y >= Math.max(level.getMinY(), targetPos.getY() - 8); y--) {
            mut.set(targetPos.getX(), y, targetPos.getZ());
            BlockState state = level.getBlockState(mut);
            if (state.isAir()) {
                continue;
            }
            if (state.canBeReplaced() && state.getFluidState().isEmpty()) {
                continue;
            }
            return mut.immutable();
        }
        return null;
    }

    /**
     * Counts consecutive cells under the support that have no collision and no fluid, looking at
     * most 8 down; 5 such cells make a large gap. With ground at y-5 only 4 cells are open, giving
     * false, while ground at y-6 gives true. Water below, or the world's bottom, stops the count
     * early.
     */
    private boolean hasLargeAirGapBelowSupport(Level level, BlockPos support) {
        int openBelow = 0;
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        for (int y = support.getY() - 1; y >= Math.max(level.getMinY(), support.getY() - 8); y--) {
            mut.set(support.getX(), y, support.getZ());
            if (!level.getBlockState(mut).getCollisionShape(level, mut).isEmpty()) {
                break;
            }
            if (!level.getBlockState(mut).getFluidState().isEmpty()) {
                break;
            }
            openBelow++;
            if (openBelow >= 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the 5x5 columns from 2 above to 6 below the target and returns at the first water cell
     * found.
     */
    private boolean hasNearbyWaterSupport(Level level, BlockPos targetPos) {
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 2; dy >= -6; dy--) {
                    mut.set(targetPos.getX() + dx, targetPos.getY() + dy, targetPos.getZ() + dz);
                    if (level.getFluidState(mut).is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Null when no path is held. Callers read it together with getPathIndex.
     */
    public List<BlockPos> getCurrentPath() { return currentResult != null ? currentResult.path() : null; }
    public int getPathIndex() { return pathIndex; }

    /**
     * Checks the edges from the node before pathIndex through pathIndex+3, clamped to the path,
     * and reports any drop of 1 to 3 blocks. With pathIndex 0 the edges are 0→1, 1→2 and 2→3. With
     * pathIndex 5 in a 20-node path they run from 4→5 to 7→8.
     */
    public boolean isPlannedFall() {
        if (currentResult == null || pathIndex >= currentResult.path().size()) return false;
        List<BlockPos> path = currentResult.path();
        int from = Math.max(0, pathIndex - 1);
        int to = Math.min(path.size() - 1, pathIndex + 3);
        for (int i = from; i < to; i++) {
            int deltaY = path.get(i).getY() - path.get(i + 1).getY();
            if (deltaY >= 1 && deltaY <= 3) return true;
        }
        return false;
    }

    /**
     * Returns the bottom centre of the node at pathIndex. The node counts as reached within 1.5
     * blocks horizontally (NODE_REACH_SQ squared), with feet from 0.2 below to 1.5 above it and no
     * horizontal collision. The index then advances and the path is dropped when used up. The new
     * node may start parkour and has its actions queued.
     */
    private Vec3 advanceToNextNode(Vec3 finalTarget) {
        if (currentResult == null || pathIndex >= currentResult.path().size()) return finalTarget;
        BlockPos next = currentResult.path().get(pathIndex);
        Vec3 centre = Vec3.atBottomCenterOf(next);
        double dx = bot.getX() - centre.x, dz = bot.getZ() - centre.z, dy = bot.getY() - centre.y;
        if (dx * dx + dz * dz < NODE_REACH_SQ && dy > -0.2 && dy < 1.5 && !bot.horizontalCollision) {
            pathIndex++;
            // The last node was reached, so the path is dropped. The caller's next call then
            // requests a new search.
            if (pathIndex >= currentResult.path().size()) { currentResult = null; return finalTarget; }

            BlockPos prev = next;
            next = currentResult.path().get(pathIndex);
            centre = Vec3.atBottomCenterOf(next);

            int gapX = Math.abs(prev.getX() - next.getX());
            int gapZ = Math.abs(prev.getZ() - next.getZ());
            // A parkour gap is a straight move of two or more blocks along one axis. Diagonal and
            // one-block steps are walked normally. For example, going from (0,_,0) to (3,_,0)
            // gives gapX 3 and gapZ 0, which starts parkour.
            if ((gapX >= 2 || gapZ >= 2) && (gapX == 0 || gapZ == 0)) {
                isParkouring  = true;
                parkourTarget = next;
            }
            enqueueActionsForNode(next);
        }
        return centre;
    }

    /**
     * Queues the feet and head cells for mining when they are non-air with collision. The floor is
     * queued for placement when it has no collision, placement is allowed, and neither feet nor
     * head holds fluid. In a boat, or without a path, nothing is queued.
     */
    private void enqueueActionsForNode(BlockPos node) {
        if (bot.getVehicle() instanceof Boat) return;
        if (currentResult == null) return;
        BlockPos feet  = node;
        BlockPos head  = node.above();
        BlockPos floor = node.below();

        BlockState feetState = bot.level().getBlockState(feet);
        if (!feetState.isAir() && !feetState.getCollisionShape(bot.level(), feet).isEmpty())
            mineQueue.addLast(feet);

        BlockState headState = bot.level().getBlockState(head);
        if (!headState.isAir() && !headState.getCollisionShape(bot.level(), head).isEmpty())
            mineQueue.addLast(head);

        BlockState floorState = bot.level().getBlockState(floor);
        // Pas de pose de bloc sous le noeud s'il est dans l'eau
        boolean isWater = !feetState.getFluidState().isEmpty() || !headState.getFluidState().isEmpty();
        if (!isWater && bot.getAI().canPlaceToweringBlocksNearTarget()
                && (floorState.isAir() || floorState.getCollisionShape(bot.level(), floor).isEmpty()))
            placeQueue.addLast(floor);
    }

    /**
     * Performs at most one action per call and returns true while the bot should hold its
     * position. An ongoing dig is ticked first. Otherwise the next still-solid queued block starts
     * being mined, and stale entries are dropped. After that, the next still-replaceable floor
     * cell receives cobblestone.
     */
    private boolean tickActions() {
        if (bot.getVehicle() instanceof Boat) {
            mineQueue.clear();
            placeQueue.clear();
            return false;
        }
        if (!bot.getAI().canPlaceToweringBlocksNearTarget()) {
            placeQueue.clear();
        }
        if (bot.getMining().miningPos != null) {
            bot.getMining().tickMining();
            // Still holding while the mining component keeps a position, meaning the block is not
            // broken yet.
            return bot.getMining().miningPos != null;
        }
        while (!mineQueue.isEmpty()) {
            BlockPos nextMine = mineQueue.peekFirst();
            if (!bot.level().getBlockState(nextMine).isAir() && !bot.level().getBlockState(nextMine).getCollisionShape(bot.level(), nextMine).isEmpty()) {
                bot.getMining().startMiningNoStop(nextMine);
                mineQueue.pollFirst();
                return true;
            } else mineQueue.pollFirst();
        }
        while (!placeQueue.isEmpty()) {
            if (!bot.getAI().canPlaceToweringBlocksNearTarget()) {
                placeQueue.clear();
                return false;
            }
            BlockPos floorPos = placeQueue.peekFirst();
            if (!bot.level().getBlockState(floorPos).canBeReplaced()) { placeQueue.pollFirst(); continue; }
            // When the floor is in the bot's own column at or above its feet, the bot jumps first.
            // It waits while rising and places once it is falling.
            if (floorPos.getX() == bot.blockPosition().getX() && floorPos.getZ() == bot.blockPosition().getZ() && floorPos.getY() >= bot.blockPosition().getY()) {
                if (bot.onGround()) { bot.jump(); return true; }
                if (bot.getVelocity().y > 0) return true;
            }
            bot.attemptBlockPlace(floorPos, Blocks.COBBLESTONE.defaultBlockState(), true);
            placeQueue.pollFirst();
            return true;
        }
        return false;
    }

    /**
     * In a boat, the start is the boat's block if that block is water, else the block below it if
     * that is water, else the boat's block. Otherwise it is the bot's own block.
     */
    private BlockPos navigationAnchorPos() {
        if (bot.getVehicle() instanceof Boat boat) {
            BlockPos p = boat.blockPosition();
            if (bot.level().getFluidState(p).is(FluidTags.WATER)) {
                return p;
            }
            BlockPos below = p.below();
            if (bot.level().getFluidState(below).is(FluidTags.WATER)) {
                return below;
            }
            return p;
        }
        return bot.blockPosition();
    }

    /**
     * Publishes the path with its mine and place sets. For each remaining node it adds one of two
     * marker sets: a node with a colliding block two above is a ceiling jump, otherwise a node
     * followed by one at the same Y is a sprint jump. With debug off, everything is cleared for
     * this bot.
     */
    private void updateDebug(BotManagerImpl mgr) {
        if (!mgr.isDebugAStar()) {
            AStarDebugRenderer.clearAll(bot.getUUID());
            return;
        }
        List<BlockPos> path = getCurrentPath();
        if (path != null) {
            AStarDebugRenderer.setPath(bot.getUUID(), path);
        } else {
            AStarDebugRenderer.clearPath(bot.getUUID());
        }
        if (currentResult != null) {
            AStarDebugRenderer.setMineBlocks(bot.getUUID(), currentResult.toMine());
            AStarDebugRenderer.setPlaceBlocks(bot.getUUID(), currentResult.toPlace());
        } else {
            AStarDebugRenderer.setMineBlocks(bot.getUUID(), Set.of());
            AStarDebugRenderer.setPlaceBlocks(bot.getUUID(), Set.of());
        }

        // ── Détection sprint jump sur les segments restants du chemin A* ──
        // On représente visuellement tous les points où le bot tentera un sprint jump
        // (saut de gap différé ou plafond), pas seulement le prochain.
        Set<BlockPos> sprintJumps  = new LinkedHashSet<>();
        Set<BlockPos> ceilingJumps = new LinkedHashSet<>();

        if (currentResult != null && pathIndex < currentResult.path().size()) {
            List<BlockPos> p = currentResult.path();
            for (int i = Math.max(pathIndex, 0); i < p.size(); i++) {
                BlockPos node  = p.get(i);
                BlockPos above2 = node.above(2);
                boolean hasCeiling = !bot.level().getBlockState(above2).getCollisionShape(bot.level(), above2).isEmpty();
                if (hasCeiling) {
                    ceilingJumps.add(node);
                } else if (i + 1 < p.size() && p.get(i + 1).getY() == node.getY()) {
                    sprintJumps.add(node);
                }
            }
        }

        AStarDebugRenderer.setSprintJumpBlocks(bot.getUUID(), sprintJumps);
        AStarDebugRenderer.setCeilingJumpBlocks(bot.getUUID(), ceilingJumps);
    }

    private void clearDebug() { AStarDebugRenderer.clearAll(bot.getUUID()); }

    /**
     * Sends at most one summary per 6 ticks to the target player. It shows the mode label, the
     * placement flag, the rounded horizontal distance to the real target, the Manhattan range to
     * the resolved node (-1 if none) and the node itself.
     */
    private void emitResolveDebug(BotManagerImpl mgr, BlockPos botPos, BlockPos realTargetPos, BlockPos resolvedTarget,
                                  boolean allowPlacement, String plannerName) {
        if (!mgr.isDebugAStar() || !(bot.getTarget() instanceof ServerPlayer sp)) {
            return;
        }

        int nowTick = bot.getServer() != null ? bot.getServer().getTickCount() : bot.tickCount;
        if ((nowTick - lastResolveDebugTick) < RESOLVE_DEBUG_INTERVAL_TICKS) {
            return;
        }
        lastResolveDebugTick = nowTick;

        int realDx = realTargetPos.getX() - botPos.getX();
        int realDz = realTargetPos.getZ() - botPos.getZ();
        // For example, dx 3 and dz 4 give a horizontal distance of 5.
        int realHorizontal = (int) Math.round(Math.hypot(realDx, realDz));
        int resolvedRange = resolvedTarget != null ? botPos.distManhattan(resolvedTarget) : -1;

        String resolvedLabel = resolvedTarget == null
            ? "null"
            : resolvedTarget.getX() + "," + resolvedTarget.getY() + "," + resolvedTarget.getZ();

        String msg = String.format(
            "§9[%s] §7mode:§f%s §8| §7place:§f%s §8| §7hDist:§f%d §8| §7range:§f%d §8| §7node:§f%s",
            plannerName,
            lastResolveMode,
            allowPlacement ? "ON" : "OFF",
            realHorizontal,
            resolvedRange,
            resolvedLabel
        );
        sp.sendSystemMessage(Component.literal(msg), true);
    }

    /**
     * Casts the API's manager to the implementation, which supplies the path mode, A* settings,
     * schedulers and debug flags.
     */
    private static BotManagerImpl manager() {
        return (BotManagerImpl) TerminatorStarAPI.getBotManager();
    }
}
