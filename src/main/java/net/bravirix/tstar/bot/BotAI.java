/*
 * Runs one bot's server-side decisions: tick() does housekeeping (cooldowns, chunk loading,
 * clean-up after fall saves, pruning of spawned boats), then hands over to runAI(). runAI() picks
 * a target from the resolved player, a nearby enemy bot and a hostile mob, and tries behaviours in
 * a fixed priority order. Most handlers return true to claim the tick and end runAI early, so the
 * order of calls is the priority order. Land movement goes through BotAstar waypoints and
 * dumbStarMove. Boat riding plans over surface water with its own A* built from BoatPathNode
 * chains. Per-instance counters and flags carry each behaviour across calls, and reset helpers
 * return them to their start values.
 */
package net.bravirix.tstar.bot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.TerminatorStarMod;
import net.bravirix.tstar.api.Terminator;

/**
 * One instance per bot. Nearly every field is a counter or flag that a later call reads, so any
 * path that sets a flag needs a matching clear, as resetTowerState, resetBridgeState,
 * clearBoatCloseAssaultState and cleanupBoatRiderBoat provide.
 */
public class BotAI {
    /**
     * Immutable search node for the boat surface A*. g is the summed step cost from the start, f
     * is g plus boatHeuristic to the goal, and parent links back toward the start so
     * reconstructBoatPath can walk the chain.
     */
    private static final class BoatPathNode {
        final BlockPos pos;
        final double g;
        final double f;
        final BoatPathNode parent;

        BoatPathNode(BlockPos pos, double g, double f, BoatPathNode parent) {
            this.pos = pos;
            this.g = g;
            this.f = f;
            this.parent = parent;
        }
    }

    private final Bot bot;
    private final BotBuilding building;
    private static long nextNetherEntryTime = 0;
    /**
     * Calls a bot must wait after a redistribution teleport before another. At the usual 20 ticks
     * per second, 1200 is one minute.
     */
    private static final int REDISTRIBUTION_DELAY = 1200;

    /**
     * Trigger distance used only when there is no manager. A redistribution lands the bot a random
     * 50 to 100 blocks from the target.
     */
    private static final double MAX_DISTANCE_BEFORE_REDISTRIBUTE = 200.0;
    private static final double MIN_REDISTRIBUTE_DISTANCE = 50.0;
    private static final double MAX_REDISTRIBUTE_DISTANCE = 100.0;
    /**
     * Also used as the divisor in getSwarmSeparation, where its square (9) is the cut-off for
     * nearby bots.
     */
    private final int SEPARATION_RADIUS = 3; 
    private static final double HORSE_SEARCH_RADIUS = 40.0;
    private static final double HORSE_INTERACT_RANGE = 2.8;
    /**
     * The horse is fetched only when the player is farther than 32 blocks horizontally. When
     * mounted, the bot dismounts within 4 blocks and is then barred from riding for 60 seconds.
     */
    private static final double HORSE_MOUNT_START_PLAYER_DISTANCE = 32.0;
    private static final double HORSE_DISMOUNT_PLAYER_DISTANCE = 4.0;
    private static final int HORSE_REMOUNT_BLOCK_SECONDS = 60;
    private static final int HORSE_REALISM_DELAY_TICKS = 10;
    /**
     * Sixty stalled calls while mounted mark the horse inaccessible for 600 ticks, which is 30
     * seconds at 20 ticks per second.
     */
    private static final int HORSE_STUCK_DISMOUNT_TICKS = 60;
    private static final int HORSE_INACCESSIBLE_TICKS = 20 * 30;

    private static final double BOAT_SEARCH_RADIUS = 40.0;
    private static final int BOAT_ACTION_COOLDOWN_TICKS = 8;
    private static final int BOAT_STUCK_DISMOUNT_TICKS = 40;
    private static final int BOAT_SHORE_CHECK_RADIUS = 2;
    private static final int BOAT_WATER_CLUSTER_RADIUS = 2;
    private static final int BOAT_MIN_WATER_CLUSTER_BLOCKS = 5;
    private static final int BOAT_ASTAR_RECALC_TICKS = 12;
    private static final int BOAT_ASTAR_MAX_NODES = 2500;
    private static final int BOAT_ASTAR_NEIGHBOR_Y_SEARCH = 3;
    private static final int BOAT_ASTAR_TARGET_SEARCH_RADIUS = 3;
    /**
     * Squared reach for a path node, so a node counts as passed within about 1.34 blocks.
     */
    private static final double BOAT_ASTAR_NODE_REACH_SQ = 1.8;
    private static final double BOAT_ASSAULT_DISMOUNT_DISTANCE = 3.2;
    private static final double BOAT_CLOSE_PLAYER_EXIT_DISTANCE = 3.0;
    private static final double BOAT_REENTER_DISTANCE = 7.0;
    private static final double BOAT_REBOARD_INTERACT_RANGE = 2.8;
    private static final double BOAT_BOARD_PLAYER_BOAT_DISTANCE = 2.5;
    private static final double MAX_TOWERING_AXIS_DISTANCE = 3.0;
    private static final double MAX_FORCE_TUNNEL_DISTANCE = 12.0;
    private static final double MAX_VERTICAL_PILLAR_HORIZONTAL_DISTANCE = 5.0;
    /**
     * Bow pressure needs 600 ticks without a landed hit, rolls at most every 40 ticks, and backs
     * off 80 ticks after a burst starts.
     */
    private static final int NON_HIT_BOW_TRIGGER_TICKS = 600; 
    private static final int NON_HIT_BOW_ROLL_INTERVAL_TICKS = 40;
    private static final int NON_HIT_BOW_POST_TRIGGER_COOLDOWN_TICKS = 80;
    private static final double NON_HIT_BOW_MIN_DISTANCE = 16.0;
    private static final double SKYBASE_MIN_VERTICAL_OFFSET = 6.0;
    private static final double SKYBASE_MAX_DISTANCE = 40.0;

    /**
     * While positive, runAI is skipped. It is only counted down here.
     */
    public int knockbackTicks = 0;
    /**
     * Rises by one per call while deep in lava and falls by one per call out of it, never below
     * zero.
     */
    public int lavaExposureTicks = 0;
    public int mlgCooldown = 0;
    /**
     * Marks a boat spawned by doMLG. tick removes that boat after landing, or after 40 calls.
     */
    public boolean isBoatClutching = false;
    public int boatCleanupTicks = 0;
    /**
     * Entity ids of boats this bot spawned, for clutches or for riding. tick kills stale ones and
     * drops ids whose entity no longer exists.
     */
    public Set<Integer> botSpawnedBoats = new HashSet<>();
    /**
     * Water block placed by a fall save. It is removed after 15 calls; null when none is pending.
     */
    public BlockPos mlgWaterPos = null;
    public int mlgCleanupTicks = 0;
    public int pearlCooldown = 0;
    private LivingEntity cachedEnemyBot = null;
    public int dimensionStuckTimer = 0;

    public int teleportDelayTicks = -1;
    /**
     * Set while a teleport or a dimension change request is underway. runAI's dimension check and
     * teleportToSafeSpotInDimension both read it as a guard.
     */
    public boolean isTeleporting = false;
    /**
     * Remaining runAI calls that only hold the bot still after a teleport.
     */
    private int postTeleportStabilizeTicks = 0;

    /**
     * Offsets of a 4-wide, 5-tall frame in the X-Y plane: 14 blocks around a 2-by-3 opening that
     * spans (0,0) to (1,2), with the bottom row at y -1.
     */
    private static final BlockPos[] PORTAL_FRAME = {
            new BlockPos(-1, -1, 0), new BlockPos(0, -1, 0), new BlockPos(1, -1, 0), new BlockPos(2, -1, 0),
            new BlockPos(-1, 0, 0), new BlockPos(-1, 1, 0), new BlockPos(-1, 2, 0),
            new BlockPos(2, 0, 0), new BlockPos(2, 1, 0), new BlockPos(2, 2, 0),
            new BlockPos(-1, 3, 0), new BlockPos(0, 3, 0), new BlockPos(1, 3, 0), new BlockPos(2, 3, 0)
    };

    /**
     * Counts down only on calls where the bot is beyond the redistribution distance.
     */
    public int redistributionCooldown = 0;

    public boolean inBoat = false;
    public boolean boatPlaced = false;
    public BlockPos targetBoatPos = null;

    /**
     * Side point that dumbStarMove uses to go around an obstacle. detourStuckTimer gives it 40
     * calls before it is dropped.
     */
    public Vec3 currentDetourPos = null;
    public int detourStuckTimer = 0;

    public boolean isSneakyMode = false;
    public int sneakyIdleTimer = 0;
    public Vec3 sneakyIdleTargetPos = null;
    public Entity sneakyLookTarget = null;

    /**
     * A 600-call window with one coin flip. sneakyBehaviorType is -1 when no sneak behaviour is
     * chosen, otherwise 0 creep, 1 wander or 2 stand.
     */
    public int sneakyWindowTimer = 0;
    public boolean sneakyChanceSuccess = false;
    public int sneakyBehaviorType = -1;

    /**
     * Stuck mining makes runAI tunnel toward a player. The last two fields hold the previous
     * 40-tick progress sample.
     */
    public boolean isStuckMiningMode = false;
    public Vec3 lastStuckCheckPos = Vec3.ZERO;
    public long lastStuckCheckTime = 0;

    /**
     * Speed bridge state: blocks placed in this run (capped at 15), a timer shared with the tower
     * bridge, the phase 0 to 3, and the cell to fill next.
     */
    public int bridgedBlockCount = 0;
    public int bridgeTimer = 0;
    public int speedBridgeStepPhase = 0;
    public BlockPos speedBridgeTargetPos = null;
    public boolean isSpeedBridging = false;

    /**
     * Towering keeps a once-per-assignment random roll, a build phase (0 pillar, 1 bridge) and a
     * progress sample across calls.
     */
    public boolean isTowering = false;
    public boolean assignedToTower = false;
    public boolean towerAssignmentChecked = false;
    public int skybaseBridgePhase = 0;
    /**
     * MAX_VALUE means no sample has been taken yet.
     */
    private double lastTowerProgressDist = Double.MAX_VALUE;
    /**
     * Starts far in the past so the first progress check can never count as a recent placement.
     */
    private int lastTowerPlaceTick = -200;

    public int lavaBoatCooldown = 0;

    public boolean performingLavaParkour = false;
    public boolean allowLavaBoatParkour = false;

    /**
     * strafeDirection is -1, 0 or 1 and scales a sideways drift during melee.
     */
    private int strafeChangeTimer = 0;
    private int strafeDirection = 0;

    /**
     * Server tick of the last crouch at a lava drop. The jump used without A* waits more than 5
     * ticks after it.
     */
    private long lastSafetySneakTime = 0;

    private int horseActionCooldown = 0;
    private int horseKnockbackGraceTicks = 0;
    private int horseNoMoveTicks = 0;
    /**
     * Together with horseTargetLockTicks, keeps one horse chosen for 120 calls. -1 means no horse
     * is locked.
     */
    private int horseTargetId = -1;
    private int horseTargetLockTicks = 0;
    private int horseMountedUntamedTicks = 0;

    private int boatActionCooldown = 0;
    private int nonHitBowRollCooldown = 0;
    private int boatNoMoveTicks = 0;
    /**
     * Id of the boat this bot drives, -1 for none. Checks against it separate the bot's own boat
     * from foreign ones.
     */
    private int boatRiderBoatId = -1;
    private float boatDeltaRotation = 0.0f;
    /**
     * Lets applyServerBoatControl act only once per tick value.
     */
    private int boatLastControlTick = -1;
    private int boatPassengerReboardCooldown = 0;
    /**
     * Player whose boat the bot sits in as second passenger.
     */
    private UUID boatPassengerHostId = null;
    private boolean boatCloseAssaultActive = false;
    private UUID boatCloseAssaultTarget = null;
    /**
     * Cached boat path with the next node index, a countdown to forced recalculation, and the
     * snapped start and goal it was built for.
     */
    private List<BlockPos> boatSurfacePath = Collections.emptyList();
    private int boatSurfacePathIndex = 0;
    private int boatSurfacePathRecalcTicks = 0;
    private BlockPos boatSurfacePathStart = null;
    private BlockPos boatSurfacePathGoal = null;

    private final BotAstar astar;

    /**
     * Each bot gets its own building helper and its own A* planner bound to it.
     */
    public BotAI(Bot bot) {
        this.bot = bot;
        this.building = new BotBuilding(bot);
        this.astar = new BotAstar(bot);
    }

    /**
     * Housekeeping before any decision: loads chunks, picks up tridents, counts down cooldowns,
     * finishes boat and water clutches, and prunes spawned boats. It then hands over to runAI
     * unless knockback is still active. A bot the aggressive logic marks as capacity-controlled is
     * stopped here, and nothing after that check runs for it.
     */
    public void tick() {
        if (bot.isBotAlive()) {
            forceChunkArea();
        }

        bot.getCombat().tickTridentPickup();

        // The pattern match gives null for a null manager, so every branch that needs mgr is
        // skipped instead of failing.
        BotManagerImpl mgr = (TerminatorStarMod.getInstance().getManager() instanceof BotManagerImpl impl) ? impl : null;
        if (mgr != null && mgr.getAggressiveLogic() != null && mgr.getAggressiveLogic().isCapacityControllingBot(bot)) {
            bot.getMovement().stopWalk();
            bot.setSprinting(false);
            return;
        }

        // Deep in lava the bot counts exposure. When pearls are allowed and off cooldown, it
        // throws one at a random safe spot. If findSafeNetherSpot finds none, the cooldown stays
        // at zero and the search repeats on the next call.
        if (bot.isBotDeepInLava()) {
            lavaExposureTicks++;
            if (mgr != null && mgr.canUsePearl(bot.level()) && pearlCooldown <= 0) {
                BlockPos safeSpot = findSafeNetherSpot();
                if (safeSpot != null) {
                    performPearlThrow(Vec3.atCenterOf(safeSpot));
                    float multiplier = bot.getProgression().getPearlCooldownMultiplier() * (float) mgr.getPearlCooldownMultiplier();
                    // The cooldown is 1200 scaled by both multipliers, plus an offset in
                    // -100..100. With both multipliers at 1.0 it falls between 1100 and 1300
                    // calls.
                    int randomOffset = new Random().nextInt(201) - 100;
                    pearlCooldown = (int) (1200 * multiplier) + randomOffset;
                }
            }
        } else {
            // Exposure decays one per dry call instead of resetting, so repeated short dips keep
            // accumulating.
            if (lavaExposureTicks > 0) lavaExposureTicks--;
        }

        // Cooldowns are lowered here, before runAI reads them, so a value set in runAI is first
        // decremented on the next call.
        if (pearlCooldown > 0) pearlCooldown--;
        if (horseActionCooldown > 0) {
            horseActionCooldown--;
        }
        if (horseKnockbackGraceTicks > 0) {
            horseKnockbackGraceTicks--;
        }
        if (horseTargetLockTicks > 0) {
            horseTargetLockTicks--;
        }
        if (boatActionCooldown > 0) {
            boatActionCooldown--;
        }
        if (nonHitBowRollCooldown > 0) {
            nonHitBowRollCooldown--;
        }
        if (boatPassengerReboardCooldown > 0) {
            boatPassengerReboardCooldown--;
        }

        Entity vehicle = bot.getVehicle();
        // Clean-up after a boat clutch. Past 40 calls the boat is removed in any case. Earlier, it
        // is removed once the bot is grounded or its vertical speed is under 0.05, and more than 5
        // calls have passed. If the bot is no longer in a live boat, only the flag and hand item
        // are reset.
        if (isBoatClutching) {
            boatCleanupTicks++;

            if (boatCleanupTicks > 40) {
                if (vehicle != null && vehicle.isAlive()) { bot.stopRiding(); vehicle.kill(bot.level()); }
                // Only the timeout path sets mlgCooldown, so handleMLG waits 20 calls before it
                // can spawn another boat.
                isBoatClutching = false; boatCleanupTicks = 0; mlgCooldown = 20;
                bot.getInventoryController().restorePreferredMainHand();
            }
            else if (vehicle != null && vehicle.isAlive() && vehicle instanceof Boat) {
                if ((bot.onGround() || Math.abs(bot.getDeltaMovement().y) < 0.05) && boatCleanupTicks > 5) {
                    bot.stopRiding(); vehicle.kill(bot.level());
                    isBoatClutching = false; boatCleanupTicks = 0;
                    bot.getInventoryController().restorePreferredMainHand();
                }
            } else { isBoatClutching = false; boatCleanupTicks = 0;
                bot.getInventoryController().restorePreferredMainHand();
            }
        }

        // Pruning of this bot's spawned boats within 20 blocks, gated by bot.tickDelay(20).
        if (bot.tickDelay(20)) {
            List<Boat> nearbyBoats = bot.level().getEntitiesOfClass(Boat.class, bot.getBoundingBox().inflate(20.0));
            for (Boat boat : nearbyBoats) {
                if (botSpawnedBoats.contains(boat.getId())) {
                    // The boat the bot steers is spared while it is alive and either carries the
                    // bot first or is empty. A parked assault boat therefore stays in place for
                    // tryReenterParkedBoatIfNeeded.
                    boolean trackedActiveBoat = boat.getId() == boatRiderBoatId
                            && boat.isAlive()
                            && (boat.getFirstPassenger() == bot || boat.getPassengers().isEmpty());
                    // Any other spawned boat is killed once it is empty, grounded or older than 60
                    // ticks. Removing ids inside the loop is allowed because the loop walks the
                    // entity list, not the set.
                    if (!trackedActiveBoat && (boat.getPassengers().isEmpty() || boat.onGround() || boat.tickCount > 60)) {
                        boat.kill(bot.level());
                        botSpawnedBoats.remove(boat.getId());
                        if (boat.getId() == boatRiderBoatId) {
                            boatRiderBoatId = -1;
                            clearBoatCloseAssaultState();
                        }
                    }
                }
            }
            // Ids of entities that no longer exist are dropped. A vanished rider boat clears the
            // steering state so a stale id is never treated as the bot's own boat.
            botSpawnedBoats.removeIf(id -> bot.level().getEntity(id) == null);
            if (boatRiderBoatId != -1 && bot.level().getEntity(boatRiderBoatId) == null) {
                boatRiderBoatId = -1;
                boatNoMoveTicks = 0;
                clearBoatCloseAssaultState();
            }
        }

        if (mlgCooldown > 0) mlgCooldown--;
        // Runs after the cooldown decrement, so it sees the lowered value on the same call.
        handleMLG();

        // The water placed by doMLG is removed after 15 calls, but only if that block is still
        // water. The hand item is restored either way.
        if (mlgWaterPos != null) {
            mlgCleanupTicks++;
            if (mlgCleanupTicks > 15) {
                if (bot.level().getBlockState(mlgWaterPos).is(Blocks.WATER)) {
                    bot.level().setBlock(mlgWaterPos, Blocks.AIR.defaultBlockState(), 3);
                }
                mlgWaterPos = null;
                mlgCleanupTicks = 0;
                bot.getInventoryController().restorePreferredMainHand();
            }
        }

        if (knockbackTicks > 0) knockbackTicks--;
        // No AI input is produced while knockback ticks remain.
        if (knockbackTicks <= 0) runAI();
    }

    /**
     * Fetches the 3-by-3 square of chunks centred on the bot's chunk and flags each one as loaded.
     */
    private void forceChunkArea() {
        Level lvl = bot.level();
        ChunkPos chunkPos = bot.chunkPosition();
        for (int cx = chunkPos.x() - 1; cx <= chunkPos.x() + 1; cx++) {
            for (int cz = chunkPos.z() - 1; cz <= chunkPos.z() + 1; cz++) {
                LevelChunk chunk = lvl.getChunk(cx, cz);
                chunk.setLoaded(true);
            }
        }
    }

    /**
     * Chooses a target and runs the first behaviour that claims the call. The early returns set
     * the priority: post-teleport freeze, survival action, idle, dimension mismatch, sneaking,
     * escape role, boat, horse, bow pressure, ranged items, low-health flight, tunnelling,
     * bridging, melee, stuck mining, towering, water building, then path movement.
     */
    public void runAI() {

        BotManagerImpl mgr = TerminatorStarMod.getInstance().getManager();

        // A resolved player is stored on the bot. A null result leaves the stored target as it
        // was.
        ServerPlayer playerTarget = mgr.resolvePlayerTarget(bot);
        if (playerTarget != null) {
            bot.setTargetPlayer(playerTarget.getUUID());
        }
        // Inputs are zeroed first so that only the behaviour that runs this call sets new ones.
        bot.xxa = 0.0f; bot.zza = 0.0f;
        bot.setJumping(false);
        bot.setSyntheticClientInput(Input.EMPTY);

        if (postTeleportStabilizeTicks > 0) {
            runPostTeleportStabilizationTick();
            return;
        }

        if (bot.getSurvivalController().isBusyWithSurvivalAction()) {
            bot.getMovement().stopWalk();
            return;
        }

        // Elytra handling sees the resolved target before a dead or missing one is replaced by the
        // fallback.
        BotElytra.tick(bot, playerTarget);
        if (playerTarget == null || !playerTarget.isAlive()) playerTarget = bot.getFallbackTarget();

        if (bot.getIdleLogic() != null && bot.getIdleLogic().tickIdle()) return;

        // A target in another dimension halts the bot. After more than 20 such calls it asks the
        // manager for a dimension change once. isTeleporting blocks repeats until both share a
        // dimension again.
        if (playerTarget != null) {
            if (playerTarget.level().dimension() != bot.level().dimension()) {
                dimensionStuckTimer++;
                if (dimensionStuckTimer > 20) {
                    if (!isTeleporting) {
                        TerminatorStarMod.getInstance().getManager().requestDimensionChange(playerTarget, bot.level());
                        isTeleporting = true;
                    }
                    bot.getMovement().stopWalk();
                    return;
                }
                bot.getMovement().stopWalk();
                return;
            }
            dimensionStuckTimer = 0;
            isTeleporting = false;

            handleAutoRedistribution(playerTarget);
        }

        if (playerTarget != null) {
            if (handleSneakyPlay(playerTarget)) return;
        }

        // Beyond 75 blocks an offensive pearl is tried. It does not claim the call, so chasing
        // still continues below.
        if (playerTarget != null && bot.distanceTo(playerTarget) > 75.0 && pearlCooldown <= 0 && mgr.canUsePearl(bot.level())) {
            handleOffensivePearl(playerTarget);
        }

        LivingEntity activeTarget = null;
        LivingEntity mobAttacker = bot.getCombat().mobAttacker;
        double priority = mgr.getTargetPriority();

        // Scanning for mobs happens only when priority is under 5 and no live attacker is held, at
        // the bot.tickDelay(10) rate. The closest visible hostile within 30 blocks wins, skipping
        // the dragon and, in the End, endermen.
        if (priority < 5.0 && (mobAttacker == null || !mobAttacker.isAlive())) {
            if (bot.tickDelay(10)) {
                List<Mob> mobs = bot.level().getEntitiesOfClass(Mob.class, bot.getBoundingBox().inflate(30.0));
                double closestDist = Double.MAX_VALUE;
                Mob mob = null;
                for (Mob m : mobs) {
                    if (m instanceof Enemy && m.isAlive() && !(m instanceof EnderDragon)) {
                        if (bot.level().dimension() == Level.END && m instanceof EnderMan) continue;
                        if (!bot.canSee(m.getEyePosition())) continue;

                        double d = bot.distanceToSqr(m);
                        if (d < closestDist) { closestDist = d; mob = m; }
                    }
                }
                if (mob != null) { bot.getCombat().mobAttacker = mob; mobAttacker = mob; }
            }
        }

        // A stored attacker that is the dragon or is dead is cleared in both the local and the
        // combat copy.
        if (mobAttacker instanceof EnderDragon || (mobAttacker != null && !mobAttacker.isAlive())) {
            mobAttacker = null; bot.getCombat().mobAttacker = null;
        }

        // The nearest enemy bot is cached only within 60 blocks and refreshed at the tickDelay(10)
        // rate. A cached bot that died in between is cleared below.
        if (bot.tickDelay(10)) {
            Bot enemyBot = mgr.getNearestEnemyBot(bot);
            if (enemyBot != null && bot.distanceTo(enemyBot.position()) < 60.0) {
                cachedEnemyBot = enemyBot;
            } else {
                cachedEnemyBot = null;
            }
        }

        if (cachedEnemyBot != null && !cachedEnemyBot.isAlive()) {
            cachedEnemyBot = null;
        }
        LivingEntity enemyBotTarget = cachedEnemyBot;


        // Priority 5 or more picks the player target outright, and -5 or less picks the mob
        // attacker. In between, distances are weighted. For priority 2 the player weight is 3 and
        // the mob weight 7, so a player 20 blocks away scores 60 and beats a mob 10 blocks away at
        // 70.
        if (priority >= 5.0) {
            activeTarget = playerTarget;
        } else if (priority <= -5.0) {
            activeTarget = mobAttacker;
        } else {
            double mobDistanceWeight = 5.0 + priority;
            double playerDistanceWeight = 5.0 - priority;

            double bestScore = Double.MAX_VALUE;

            if (playerTarget != null) {
                double score = bot.distanceTo(playerTarget.position()) * playerDistanceWeight;
                if (score < bestScore) { bestScore = score; activeTarget = playerTarget; }
            }
            if (enemyBotTarget != null) {
                double score = bot.distanceTo(enemyBotTarget.position()) * playerDistanceWeight;
                if (score < bestScore) { bestScore = score; activeTarget = enemyBotTarget; }
            }
            if (mobAttacker != null) {
                double score = bot.distanceTo(mobAttacker.position()) * mobDistanceWeight;
                if (score < bestScore) { bestScore = score; activeTarget = mobAttacker; }
            }
        }

        // With no scored winner, for example priority 5 and no player, a nearby enemy bot is
        // chased instead.
        if (activeTarget == null && enemyBotTarget != null) {
            activeTarget = enemyBotTarget;
        }

        // The dragon is never chased. The player target replaces it and may be null, which ends
        // the call.
        if (activeTarget instanceof EnderDragon) activeTarget = playerTarget;
        if (activeTarget == null) return;

        BotGroup botGroup = (bot.groupName != null) ? mgr.getGroup(bot.groupName) : null;
        boolean isEscapeRole = (botGroup != null && botGroup.getRole() == BotRole.ESCAPE);

        // Bots in an ESCAPE group never fight. They follow an A* escape waypoint when there is
        // one; otherwise they sprint straight away from the target, jumping and handling gaps or
        // obstacles.
        if (isEscapeRole) {
            boolean useAStarEscape = TerminatorStarMod.getInstance().getManager().isAStarEnabled();
            if (useAStarEscape) {
                if (astar.isCurrentlyParkouring()) {
                    astar.executeParkourTick();
                    return;
                }
                Vec3 escapeWp = astar.getEscapeWaypoint(activeTarget.position());
                if (escapeWp != null) {
                    dumbStarMove(escapeWp, true, activeTarget);
                    return;
                }
            }
            Vec3 awayDir = bot.position().subtract(activeTarget.position()).normalize();
            bot.lookAt(bot.position().add(awayDir));
            bot.setSprinting(true);
            bot.getMovement().walk(awayDir);
            if (bot.onGround()) bot.jump();

            if (bot.getMovement().shouldHandleGapAhead()) bot.getMovement().handleGaps();
            else bot.getMovement().handleObstacles();
            return;
        }

        // Boat and horse routines come before any combat, so while either claims the call the bot
        // does not melee.
        if (handleBoatRoutine(mgr)) {
            return;
        }

        if (handleHorseRoutine(playerTarget, mgr)) {
            return;
        }

        double distToTarget = bot.distanceTo(activeTarget.position());
        boolean hasLineOfSight = hasFullLineOfSight(activeTarget);

        // Bow pressure applies only when the active target is a player.
        if (activeTarget instanceof ServerPlayer playerPressureTarget
                && tryTriggerNonHitBowPressure(mgr, playerPressureTarget, distToTarget)) {
            return;
        }

        // Inside 8 blocks, a strafe direction of -1, 0 or 1 is redrawn every 10 to 19 calls.
        // Farther out, strafing is off and the timer is primed at 10.
        if (distToTarget < 8.0) {
            if (strafeChangeTimer-- <= 0) {
                strafeChangeTimer = 10 + new Random().nextInt(10);
                strafeDirection = new Random().nextInt(3) - 1;
            }
        } else {
            strafeDirection = 0;
            strafeChangeTimer = 10;
        }

        // Every 40 server ticks: if the bot moved under 2 blocks while more than 5 from a target
        // it cannot fully see, it enters stuck mining. The sample resets in every case.
        if (bot.getServer().getTickCount() - lastStuckCheckTime > 40) {
            if (lastStuckCheckPos.distanceTo(bot.position()) < 2.0 && distToTarget > 5.0) {
                if (!hasLineOfSight) {
                    isStuckMiningMode = true;
                }
            }
            lastStuckCheckPos = bot.position(); lastStuckCheckTime = bot.getServer().getTickCount();
        }
        // Being within 4 blocks or in full sight ends stuck mining. Full sight also drops the
        // current mining position.
        if (distToTarget < 4.0 || hasLineOfSight) { isStuckMiningMode = false; if (hasLineOfSight) bot.getMining().miningPos = null; }

        // Each ranged handler can claim the call; the order sets which weapon is tried first.
        if (bot.getCombat().handleCrossbowCombat(activeTarget, distToTarget)) return;
        if (bot.getCombat().handleTridentCombat(activeTarget, distToTarget)) return;
        if (bot.getCombat().handleLavaBucketCombat(activeTarget, distToTarget)) return;


        // At 6 health or less the bot stops blocking and flees. It uses an A* escape waypoint if
        // enabled, otherwise runs directly away from the target, rotated by a random angle of up
        // to 0.75 radians (about 43 degrees) either side.
        if (bot.getHealth() <= 6.0f) {
            bot.getCombat().stopBlock();
            boolean useAStar = TerminatorStarMod.getInstance().getManager().isAStarEnabled();
            if (useAStar) {
                Vec3 escapeWp = astar.getEscapeWaypoint(activeTarget.position());
                if (escapeWp != null) {
                    dumbStarMove(escapeWp, true, activeTarget);
                    return;
                }
            }
            Vec3 awayDir = bot.position().subtract(activeTarget.position()).normalize();
            double randomAngle = (new Random().nextDouble() - 0.5) * 1.5;
            double cos = Math.cos(randomAngle); double sin = Math.sin(randomAngle);
            awayDir = new Vec3(awayDir.x * cos - awayDir.z * sin, awayDir.y, awayDir.x * sin + awayDir.z * cos).normalize();
            bot.lookAt(bot.position().add(awayDir));
            bot.setSprinting(true);
            bot.getMovement().walk(awayDir);
            if (bot.onGround()) bot.jump();

            if (bot.getMovement().shouldHandleGapAhead()) bot.getMovement().handleGaps();
            else bot.getMovement().handleObstacles();
            return;
        }

        // Close, hidden players are dug toward before any bridging or melee.
        if (activeTarget instanceof ServerPlayer losPlayer
                && forceTunnelForLineOfSight(losPlayer, distToTarget, hasLineOfSight)) {
            return;
        }

        if (handleSpeedSneakBridging()) return;

        // Called with the player target even when a mob or bot is the active target.
        if (playerTarget != null) bot.getCombat().handleRiskyHitBoost(playerTarget);

        // Melee range is under 4.5 blocks. The bot aims at 70 percent of the target's eye height,
        // then pitches 15 degrees further down.
        if (distToTarget < 4.5) {
            isStuckMiningMode = false;

            bot.lookAt(activeTarget.position().add(0, activeTarget.getEyeHeight() * 0.7, 0));
            bot.setXRot(bot.getXRot() + 15.0f);

            // Above 14 health it presses the attack; at 14 or less it defends with a shield when
            // allowed.
            boolean aggressive = (bot.getHealth() > 14.0f);

            // If the main hand does not hold the preferred weapon, it is equipped and broadcast so
            // clients see the swap.
            ItemStack correctSword = bot.getInventoryController().getPreferredMainHandItem();
            if (!correctSword.isEmpty() && !ItemStack.isSameItemSameComponents(bot.getItemBySlot(EquipmentSlot.MAINHAND), correctSword)) {
                bot.getInventoryController().equipFromInventory(EquipmentSlot.MAINHAND, correctSword);
                bot.broadcastEquipment();
            }

            if (aggressive) {
                if (bot.getCombat().isBlocking) bot.getCombat().stopBlock();
                Vec3 forward = activeTarget.position().subtract(bot.position()).normalize();
                Vec3 left = new Vec3(-forward.z, 0, forward.x).normalize();
                Vec3 strafeVec = left.scale(strafeDirection * 0.25);

                // Past 2.5 blocks it closes in at a sprint with a quarter-strength sideways drift.
                // Closer in it only strafes and stops sprinting.
                if (distToTarget > 2.5) { bot.getMovement().walk(forward.add(strafeVec)); bot.setSprinting(true); }
                else { bot.getMovement().walk(strafeVec); bot.setSprinting(false); }

                // Jumps when grounded and blocked, when the target stands more than half a block
                // higher, or when inside 3 blocks.
                if (bot.onGround() && (bot.horizontalCollision || activeTarget.getY() > bot.getY() + 0.5 || distToTarget < 3.0)) bot.jump();

                long now = bot.getServer().getTickCount();
                boolean isFalling = bot.getVelocity().y < 0 && !bot.onGround();

                // Attacks are spaced more than 12 ticks apart, except that a falling bot attacks
                // on every call.
                if (isFalling || now - bot.getCombat().lastAttackTime > 12) bot.getCombat().attackLiving(activeTarget);

            } else {
                // Shield defence follows a 20-tick cycle on server time: block for ticks 0 to 11,
                // lower the shield for 12 to 14, and in 15 to 19 attack if more than 10 ticks have
                // passed since the last hit. Without shield use it falls back to pressing forward
                // with attacks spaced 10 ticks apart.
                boolean canDefendWithShield = bot.getProgression().canUseShield() && !bot.shouldHoldTotemInOffhand();
                if (canDefendWithShield) {
                    bot.getMovement().stopWalk();
                    if (!bot.getCombat().hasUsableShield()) bot.getCombat().setShield(true);
                    long tick = bot.getServer().getTickCount();
                    long cycle = tick % 20;
                    if (cycle < 12) {
                        if (!bot.getCombat().isBlocking && bot.getCombat().hasUsableShield()) bot.getCombat().startBlock();
                    } else if (cycle < 15) {
                        if (bot.getCombat().isBlocking) bot.getCombat().stopBlock();
                    } else {
                        if (bot.getCombat().isBlocking) bot.getCombat().stopBlock();
                        if (tick - bot.getCombat().lastAttackTime > 10) bot.getCombat().attackLiving(activeTarget);
                    }
                } else {
                    Vec3 forward = activeTarget.position().subtract(bot.position()).normalize();
                    Vec3 left = new Vec3(-forward.z, 0, forward.x).normalize();
                    Vec3 strafeVec = left.scale(strafeDirection * 0.25);

                    bot.getMovement().walk(forward.add(strafeVec));
                    bot.setSprinting(true);

                    if (bot.onGround() && (bot.horizontalCollision || activeTarget.getY() > bot.getY() + 0.5 || distToTarget < 3.0)) bot.jump();
                    long now = bot.getServer().getTickCount();

                    if (now - bot.getCombat().lastAttackTime > 10) bot.getCombat().attackLiving(activeTarget);
                }
            }
            return;
        }

        if (bot.getCombat().isBlocking) bot.getCombat().stopBlock();

        // Stuck mining tunnels only toward players. In water it also swims level toward the target
        // and jumps if the target is higher.
        if (isStuckMiningMode) {
            if (activeTarget instanceof ServerPlayer miningTarget) {
                bot.getMining().executeHardcodedMining(miningTarget);
                if (bot.isBotInWater()) {
                    bot.getMovement().setShouldBeSwimming(true);
                    if (!bot.isSwimming()) { bot.setSwimming(true); bot.setPose(Pose.SWIMMING); bot.sendDirtyMetadata(); }
                    Vec3 botPos = bot.position();
                    Vec3 flatTarget = new Vec3(miningTarget.getX(), botPos.y, miningTarget.getZ());
                    Vec3 dir = flatTarget.subtract(botPos).normalize();

                    bot.getMovement().walk(dir);
                    if (miningTarget.getY() > botPos.y + 0.5) bot.getMovement().jump();
                }
                return;
            }
        }

        // isTowering is cleared on every call and set again only if towering proceeds on this
        // call.
        isTowering = false;
        if (activeTarget instanceof ServerPlayer skyTarget) {
            // Towering and bridging are both gated by isCloseEnoughForTowering. A forced close
            // pillar applies when the target is at least 3 higher but offset more than 0.6 on X or
            // Z, and it overrides the other tests.
            double yDiff = skyTarget.getY() - bot.getY();
            double horizontalDist = Math.sqrt(Math.pow(skyTarget.getX() - bot.getX(), 2) + Math.pow(skyTarget.getZ() - bot.getZ(), 2));
            double lookAngle = Math.toDegrees(Math.atan2(yDiff, horizontalDist));
            boolean closeEnoughForTowering = isCloseEnoughForTowering(skyTarget);
            boolean forceCloseVerticalPillar = closeEnoughForTowering
                && shouldForceCloseVerticalPillar(skyTarget, yDiff, horizontalDist);
            boolean towerCandidate = closeEnoughForTowering && yDiff > 0;
            boolean shouldTower = forceCloseVerticalPillar
                || (towerCandidate && shouldUseTowering(skyTarget, yDiff, horizontalDist, lookAngle));
            boolean needsToBridge = closeEnoughForTowering && shouldUseBridgeAssist(skyTarget, yDiff, horizontalDist);

            boolean allowTowering = TerminatorStarMod.getInstance().getManager().isAllowTowering();

            if (allowTowering && (shouldTower || needsToBridge) && !bot.isBotInWater() && !bot.isBotInLava()) {

                if (forceCloseVerticalPillar) {
                    towerAssignmentChecked = true;
                    assignedToTower = true;
                } else {
                    // Non-forced towering is decided by one random roll per assignment, with odds
                    // that fall as the bot count rises. The result holds until resetTowerState
                    // clears towerAssignmentChecked.
                    if (!towerAssignmentChecked) {
                        towerAssignmentChecked = true;
                        int botCount = TerminatorStarMod.getInstance().getManager().fetch().size();
                        double probability;

                        // Odds by count: 1 bot 1.0, 2 bots 0.75, 3 bots 0.50, 5 bots 0.50 - 2 x
                        // 0.043 = 0.414, 20 bots 0.20 - 10 x 0.00125 = 0.1875, and 100 or more
                        // bots the floor of 0.10.
                        if (botCount <= 1) probability = 1.0;
                        else if (botCount == 2) probability = 0.75;
                        else if (botCount == 3) probability = 0.50;
                        else if (botCount <= 10) probability = 0.50 - ((botCount - 3) * 0.043);
                        else if (botCount <= 50) probability = 0.20 - ((botCount - 10) * 0.00125);
                        else probability = Math.max(0.10, 0.15 - ((botCount - 50) * 0.001));

                        assignedToTower = (new Random().nextDouble() < probability);
                    }
                }

                if (assignedToTower) {
                    isTowering = true;

                    if (needsToBridge) {
                        skybaseBridgePhase = 1;
                    } else {
                        skybaseBridgePhase = 0;
                    }

                    // Progress guard: if a block was placed in the last 30 ticks and the
                    // horizontal gap grew by more than 0.4 since the last call, towering is
                    // dropped. On the first call the current distance stands in for the previous
                    // one, so the guard cannot trip.
                    int nowTick = bot.getServer() != null ? bot.getServer().getTickCount() : bot.tickCount;
                    double prevTowerDist = lastTowerProgressDist == Double.MAX_VALUE ? horizontalDist : lastTowerProgressDist;
                    boolean horizontalProgressNegative = horizontalDist > prevTowerDist + 0.4;
                    if (nowTick - lastTowerPlaceTick <= 30 && horizontalProgressNegative) {
                        resetTowerState();
                    } else {

                        // Phase 0 pillars straight up. The bot crouches and looks at its feet
                        // block; once aimed within 15 degrees and grounded, it jumps and hands the
                        // placement to the server executor. That task re-checks that the spot is
                        // still air or replaceable, records the placement tick and stands the bot
                        // back up.
                        if (skybaseBridgePhase == 0) {

                            BlockPos placePos = bot.blockPosition();
                            bot.setShiftKeyDown(true);
                            bot.setPose(Pose.CROUCHING);
                            bot.sendDirtyMetadata();

                            bot.lookAt(Vec3.atCenterOf(placePos));

                            if (bot.isLookingAtTarget(15.0f)) {
                                if (bot.onGround()) {
                                    bot.jump();
                                    bot.getServer().execute(() -> {
                                        if (bot.level().getBlockState(placePos).canBeReplaced() || bot.level().getBlockState(placePos).isAir()) {
                                            bot.placeBlock(placePos, Blocks.COBBLESTONE, true);
                                            lastTowerPlaceTick = bot.getServer() != null ? bot.getServer().getTickCount() : bot.tickCount;
                                        }
                                        bot.setShiftKeyDown(false);
                                        bot.setPose(Pose.STANDING);
                                        bot.sendDirtyMetadata();
                                        bot.lookAt(skyTarget.position());
                                    });
                                }
                            }
                            bot.getMovement().stopWalk();
                            lastTowerProgressDist = horizontalDist;
                            return;
                        }

                        else {
                            Vec3 dirToPlayer = skyTarget.position().subtract(bot.position()).normalize();
                            dirToPlayer = new Vec3(dirToPlayer.x, 0, dirToPlayer.z).normalize();

                            bot.lookAt(skyTarget.position());

                            BlockPos ahead = BlockPos.containing(bot.position().add(dirToPlayer.scale(1.2)));
                            BlockPos aheadBelow = ahead.below();

                            boolean needsBlock = !isTrulySolid(aheadBelow);

                            if (needsBlock && bot.onGround()) {

                                bot.setShiftKeyDown(true);
                                bot.setPose(Pose.CROUCHING);
                                bot.sendDirtyMetadata();

                                Vec3 backward = dirToPlayer.scale(-0.3);
                                bot.getMovement().walk(backward);

                                if (bridgeTimer++ > 2) {
                                    if (bot.level().getBlockState(aheadBelow).canBeReplaced()) {
                                        bot.placeBlock(aheadBelow, Blocks.COBBLESTONE);
                                        bot.swing(InteractionHand.MAIN_HAND);
                                        lastTowerPlaceTick = nowTick;
                                    }
                                    bridgeTimer = 0;
                                }
                            } else {
                                bot.setShiftKeyDown(false);
                                bot.setPose(Pose.STANDING);
                                bot.sendDirtyMetadata();
                                bot.getMovement().walk(dirToPlayer.scale(0.5));
                                bridgeTimer = 0;
                            }
                            lastTowerProgressDist = horizontalDist;
                            // Within 4 blocks horizontally, or once neither towering nor bridging
                            // is wanted, towering resets and the call falls through to normal
                            // chasing.
                            if (horizontalDist < 4.0) {
                                resetTowerState();
                            } else if (!needsToBridge && !shouldTower) {
                                resetTowerState();
                            } else {
                                return;
                            }
                        }
                    }
                } else if (!shouldTower && !needsToBridge) {
                    resetTowerState();
                }
            } else if (towerAssignmentChecked || assignedToTower || skybaseBridgePhase != 0) {
                resetTowerState();
            }
        }

        // Unless dry physics is forced, water handling runs: first leaf building toward a higher
        // player, then swimming posture whenever the block at head height holds water.
        if (!bot.shouldForceDryPhysics()) {
            if (activeTarget instanceof ServerPlayer waterTarget && handleWaterBuilding(waterTarget)) return;

            boolean isDeepWater = bot.level().getFluidState(bot.blockPosition().above()).is(FluidTags.WATER);
            if (isDeepWater) {
                bot.getMovement().setShouldBeSwimming(true);
                if (!bot.isSwimming()) { bot.setSwimming(true); bot.setSprinting(true); bot.setPose(Pose.SWIMMING); bot.sendDirtyMetadata(); }
            } else {
                bot.getMovement().setShouldBeSwimming(false);
                if (bot.isSwimming()) { bot.setSwimming(false); bot.setPose(Pose.STANDING); bot.sendDirtyMetadata(); }
            }
        } else {
            bot.getMovement().setShouldBeSwimming(false);
            if (bot.isSwimming()) { bot.setSwimming(false); bot.setPose(Pose.STANDING); bot.sendDirtyMetadata(); }
        }

        Vec3 targetLocation;
        boolean useAStar = TerminatorStarMod.getInstance().getManager().isAStarEnabled();

        // The switch to A* applies to this call only; the manager setting is left alone, and stuck
        // mining is cancelled so the route is followed.
        if (!useAStar && activeTarget instanceof ServerPlayer astarTarget) {
            // Keep chasing routes blocked by indestructible blocks via A*.
            if (astar.hasIndestructibleBlockInPath(astarTarget.getEyePosition())) {
                useAStar = true;
                isStuckMiningMode = false;
            }
        }

        targetLocation = activeTarget.position();
        boolean astarHasPath = false;
        // While BotAstar is mid-parkour it drives the bot itself. Otherwise its next waypoint
        // replaces the target position, and a missing waypoint means walking straight at the
        // target.
        if (useAStar) {
            if (astar.isCurrentlyParkouring()) {
                astar.executeParkourTick();
                return;
            }
            Vec3 wp = astar.getWaypoint(targetLocation);
            if (wp != null) { targetLocation = wp; astarHasPath = true; }
            else targetLocation = activeTarget.position();
        }

        dumbStarMove(targetLocation, astarHasPath, activeTarget);
        // Beyond 6 blocks, and not while mining, a push away from nearby bots is added after
        // movement.
        if (!isStuckMiningMode && bot.distanceTo(activeTarget.position()) > 6.0) bot.addVelocity(getSwarmSeparation());
    }

    /**
     * Starts a bow burst after a long spell without landing a hit on the player. It needs 600
     * ticks since the last hit and a target that is towering or at least 16 away. It rolls at most
     * once per 40 ticks, with a 50 percent chance unless the target looks like it is towering. A
     * started burst sets an 80-tick cooldown and claims the call.
     */
    private boolean tryTriggerNonHitBowPressure(BotManagerImpl mgr, ServerPlayer playerTarget, double distToTarget) {
        if (mgr == null || mgr.getAggressiveLogic() == null || playerTarget == null || !playerTarget.isAlive()) {
            return false;
        }

        long now = bot.getServer().getTickCount();
        long nonHitTicks = now - bot.getCombat().getLastSuccessfulPlayerHitTick();
        if (nonHitTicks < NON_HIT_BOW_TRIGGER_TICKS) {
            return false;
        }

        boolean toweringOrSkybase = isLikelyToweringOrSkybase(playerTarget, distToTarget);
        boolean farEnough = distToTarget >= NON_HIT_BOW_MIN_DISTANCE;
        if (!toweringOrSkybase && !farEnough) {
            return false;
        }

        if (nonHitBowRollCooldown > 0) {
            return false;
        }

        nonHitBowRollCooldown = NON_HIT_BOW_ROLL_INTERVAL_TICKS;
        if (!toweringOrSkybase && bot.getRandom().nextDouble() >= 0.50) {
            return false;
        }

        if (mgr.getAggressiveLogic().tryStartBowBurst(bot, playerTarget, now)) {
            nonHitBowRollCooldown = NON_HIT_BOW_POST_TRIGGER_COOLDOWN_TICKS;
            return true;
        }
        return false;
    }

    /**
     * Test for a target that built upward. The target must be within 40 blocks and at least 3
     * higher, and also stand on a block recorded as player-placed, rise faster than 0.08 per tick,
     * or be at least 6 above its column's heightmap surface, with leaves ignored.
     */
    private boolean isLikelyToweringOrSkybase(ServerPlayer target, double distToTarget) {
        if (target == null || !target.isAlive() || distToTarget > SKYBASE_MAX_DISTANCE) {
            return false;
        }

        double yDiff = target.getY() - bot.getY();
        if (yDiff < 3.0) {
            return false;
        }

        BlockPos feet = target.blockPosition();
        boolean onPlayerPlacedSupport = PlayerBlockTracker.isPlayerPlaced(feet.below());
        boolean risingQuickly = target.getDeltaMovement().y > 0.08;
        int surfaceY = target.level().getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                feet.getX(),
                feet.getZ());
        boolean highAboveSurface = (target.getY() - surfaceY) >= SKYBASE_MIN_VERTICAL_OFFSET;

        return onPlayerPlacedSupport || risingQuickly || highAboveSurface;
    }

    /**
     * True only when feet, chest and eyes are all visible. The chest point is half the box height
     * but at least 0.7 above the feet, so 0.9 for a box 1.8 tall.
     */
    private boolean hasFullLineOfSight(LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }

        Vec3 feet = target.position();
        Vec3 chest = feet.add(0.0, Math.max(0.7, target.getBbHeight() * 0.5), 0.0);
        Vec3 eyes = target.getEyePosition();

        return bot.canSee(feet)
            && bot.canSee(chest)
            && bot.canSee(eyes);
    }

    /**
     * Digs toward a hidden but close player. It claims the call only when the bot is on foot and
     * dry, the target is over 2.75 and at most 12 blocks away, and the case is not a tall climb
     * (over 1.5 higher and more than 5 away horizontally). The two far-off rejections also clear
     * stuck mining; the near one leaves it unchanged.
     */
    private boolean forceTunnelForLineOfSight(ServerPlayer target, double distToTarget, boolean hasLineOfSight) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (hasLineOfSight) {
            return false;
        }
        if (bot.getVehicle() != null || bot.isBotInWater() || bot.isBotInLava()) {
            return false;
        }

        double horizontalDist = Math.hypot(target.getX() - bot.getX(), target.getZ() - bot.getZ());
        double yDiff = target.getY() - bot.getY();

        if (distToTarget > MAX_FORCE_TUNNEL_DISTANCE) {
            isStuckMiningMode = false;
            return false;
        }

        if (yDiff > 1.5 && horizontalDist > MAX_VERTICAL_PILLAR_HORIZONTAL_DISTANCE) {
            isStuckMiningMode = false;
            return false;
        }

        if (distToTarget <= 2.75) {
            return false;
        }

        isStuckMiningMode = true;
        bot.getMining().executeHardcodedMining(target);
        return true;
    }

    /**
     * Drives a vehicle outside runAI. A boat runs the whole boat routine, a horse is steered
     * toward the stored or fallback player, and a horse with no live target gets all input zeroed.
     */
    public void tickMountedVehicleControls() {
        Entity vehicle = bot.getVehicle();
        if (vehicle == null) {
            return;
        }

        BotManagerImpl mgr = TerminatorStarMod.getInstance().getManager();
        if (mgr == null) {
            return;
        }

        if (vehicle instanceof Boat) {
            handleBoatRoutine(mgr);
            return;
        }

        if (!(vehicle instanceof Horse)) {
            return;
        }

        ServerPlayer target = bot.getTarget();
        if (target == null || !target.isAlive()) {
            target = bot.getFallbackTarget();
        }

        if (target != null && target.isAlive()) {
            handleHorseRoutine(target, mgr);
            return;
        }

        bot.xxa = 0.0f;
        bot.zza = 0.0f;
        bot.setJumping(false);
        bot.setSprinting(false);
        bot.setSyntheticClientInput(Input.EMPTY);
    }

    /**
     * Delegates to tickMountedVehicleControls, so it handles boats as well despite its name.
     */
    public void tickMountedHorseControls() {
        tickMountedVehicleControls();
    }

    /**
     * Returns true when boat handling claims the call. In its own boat, the bot decides whether to
     * leave (target on land, close player, shore, stuck) or steer. In another boat, it either sits
     * still beside its host or jumps out. On foot, it may board the boater's boat, return to a
     * parked boat, or spawn a boat on nearby water.
     */
    private boolean handleBoatRoutine(BotManagerImpl mgr) {
        // With boat riding disabled, a boat the bot is driving is broken and the routine declines.
        if (mgr == null || !mgr.isAllowBoatRiding()) {
            if (bot.getVehicle() instanceof Boat mountedBoat && mountedBoat.getId() == boatRiderBoatId) {
                cleanupBoatRiderBoat(true);
                bot.getInventoryController().restorePreferredMainHand();
            }
            clearBoatCloseAssaultState();
            return false;
        }

        // boatingTarget is a real player within 40 blocks who is already in a boat. chasePlayer is
        // the current or fallback target, whatever it is doing.
        ServerPlayer boatingTarget = findNearbyBoatingPlayer();
        ServerPlayer chasePlayer = getPrimaryChaseTarget();
        // From progression phase 6 a boat may also chase a target who is in the water, unless the
        // target is better reached by climbing.
        boolean allowPhase6BoatWithoutBoatingTarget = bot.getProgression().getPhase() >= 6;
        boolean allowPhase6WaterChaseBoat = allowPhase6BoatWithoutBoatingTarget
            && chasePlayer != null
            && chasePlayer.isAlive()
            && !isTargetOutOfWater(chasePlayer);
        boolean deferNonBoatingBoatToVerticalChase = boatingTarget == null
            && chasePlayer != null
            && shouldDeferNonBoatingBoatToVerticalChase(chasePlayer, mgr);
        ServerPlayer boatOpsTarget = boatingTarget;
        if (boatOpsTarget == null && allowPhase6WaterChaseBoat && !deferNonBoatingBoatToVerticalChase) {
            boatOpsTarget = chasePlayer;
        }
        // A close assault belongs to one boater. It ends when no boater is near or another player
        // has become the nearest one.
        if (boatCloseAssaultActive && (boatingTarget == null || boatCloseAssaultTarget == null || !boatCloseAssaultTarget.equals(boatingTarget.getUUID()))) {
            clearBoatCloseAssaultState();
        }

        if (bot.getVehicle() instanceof Boat mountedBoat) {
            // The boat is not this bot's own. If the bot would be the driver, it leaves at once.
            if (mountedBoat.getId() != boatRiderBoatId) {
                if (mountedBoat.getControllingPassenger() == bot) {
                    forceDismountFromForeignBoat(mountedBoat);
                    return false;
                }

                // As a passenger beside its tracked host, the bot keeps that boat's controls
                // neutral and claims the call.
                if (isTrackedPassengerHostStillInBoat(mountedBoat, chasePlayer)
                        && chasePlayer != null
                        && chasePlayer.isAlive()
                        && chasePlayer.getVehicle() == mountedBoat
                    && !isTargetOutOfWater(chasePlayer)) {
                    mountedBoat.setInput(false, false, false, false);
                    mountedBoat.setPaddleState(false, false);
                    return true;
                }

                forceDismountFromForeignBoat(mountedBoat);
                return false;
            }

            // Each of the following exits breaks the bot's boat and returns false, so the on-foot
            // logic takes over in the same call.
            if (deferNonBoatingBoatToVerticalChase) {
                cleanupBoatRiderBoat(true);
                bot.getInventoryController().restorePreferredMainHand();
                return false;
            }

            // No boater is near and the chase target is on land, so the water chase ends.
            if (boatingTarget == null && chasePlayer != null && isTargetOutOfWater(chasePlayer)) {
                cleanupBoatRiderBoat(true);
                bot.getInventoryController().restorePreferredMainHand();
                return false;
            }

            // The target is on land and solid ground lies within 2 blocks of the boat, so the bot
            // gets out here.
            if (chasePlayer != null && isTargetOutOfWater(chasePlayer) && isBoatCloseToLand(mountedBoat)) {
                cleanupBoatRiderBoat(true);
                bot.getInventoryController().restorePreferredMainHand();
                return false;
            }

            // Within 3 blocks of a target who is not in a boat, the bot breaks its boat and
            // strikes if within 3.3.
            if (chasePlayer != null
                    && chasePlayer.isAlive()
                    && !(chasePlayer.getVehicle() instanceof Boat)
                    && mountedBoat.position().distanceTo(chasePlayer.position()) <= BOAT_CLOSE_PLAYER_EXIT_DISTANCE) {
                cleanupBoatRiderBoat(true);
                bot.getInventoryController().restorePreferredMainHand();
                if (bot.distanceTo(chasePlayer.position()) <= 3.3) {
                    bot.getCombat().attack(chasePlayer);
                }
                return false;
            }

            // Within 3.2 blocks of the boater's boat, the bot first tries to take the second seat.
            // Failing that, it parks its own boat, starts the close assault, jumps if grounded,
            // and attacks within 3.3.
            if (boatingTarget != null && boatingTarget.getVehicle() instanceof Boat targetBoat) {
                double boatDist = mountedBoat.position().distanceTo(targetBoat.position());
                if (boatDist <= BOAT_ASSAULT_DISMOUNT_DISTANCE) {
                    if (tryBoardTargetBoatAsPassenger(boatingTarget, targetBoat)) {
                        return true;
                    }
                    activateBoatCloseAssault(boatingTarget);
                    parkCurrentBoatForAssault(mountedBoat, boatingTarget.position());
                    if (bot.onGround()) {
                        bot.jump();
                    }
                    if (bot.distanceTo(boatingTarget.position()) <= 3.3) {
                        bot.getCombat().attack(boatingTarget);
                    }
                    return false;
                }
            }

            // A boat out of water with solid ground within 2 blocks is abandoned.
            if (shouldDismountBoatNearShore(mountedBoat)) {
                cleanupBoatRiderBoat(true);
                bot.getInventoryController().restorePreferredMainHand();
                return false;
            }

            // Steering aims at the boater's boat, else the boater, else the chase target. With
            // none of these, controls go neutral and the bot sits still.
            Vec3 steerTarget = boatingTarget != null ? boatingTarget.position() : null;
            if (boatingTarget != null && boatingTarget.getVehicle() instanceof Boat) {
                Boat steerBoat = (Boat) boatingTarget.getVehicle();
                steerTarget = steerBoat.position();
            }

            if (steerTarget == null) {
                ServerPlayer fallback = getPrimaryChaseTarget();
                if (fallback != null && fallback.isAlive()) {
                    steerTarget = fallback.position();
                }
            }

            if (steerTarget == null) {
                bot.xxa = 0.0f;
                bot.zza = 0.0f;
                bot.setJumping(false);
                bot.setSprinting(false);
                bot.setSyntheticClientInput(Input.EMPTY);
                mountedBoat.setInput(false, false, false, false);
                mountedBoat.setPaddleState(false, false);
                boatDeltaRotation = 0.0f;
                clearBoatSurfacePath();
                return true;
            }

            steerBoatTowards(steerTarget, mgr);
            // Being stuck for 40 calls ends the ride only when shore is near; a boat stuck on open
            // water keeps steering.
            if (boatNoMoveTicks >= BOAT_STUCK_DISMOUNT_TICKS && shouldDismountBoatNearShore(mountedBoat)) {
                cleanupBoatRiderBoat(true);
                bot.getInventoryController().restorePreferredMainHand();
                return false;
            }
            return true;
        }

        // On foot there is no host boat to remember.
        boatPassengerHostId = null;

        if (boatOpsTarget == null) {
            clearBoatCloseAssaultState();
            return false;
        }

        // During a close assault the bot fights on foot. It returns to its parked boat only once
        // the boater is more than 7 blocks away.
        if (boatCloseAssaultActive
                && boatCloseAssaultTarget != null
                && boatCloseAssaultTarget.equals(boatingTarget.getUUID())) {
            if (bot.distanceTo(boatingTarget.position()) > BOAT_REENTER_DISTANCE
                    && tryReenterParkedBoatIfNeeded(boatingTarget, mgr)) {
                return true;
            }
            return false;
        }

        // After leaving a foreign boat, boarding and spawning wait out the 12-call reboard
        // cooldown.
        if (boatPassengerReboardCooldown > 0) {
            return false;
        }

        if (boatingTarget != null && boatingTarget.getVehicle() instanceof Boat) {
            Boat targetBoat = (Boat) boatingTarget.getVehicle();
            if (tryBoardTargetBoatAsPassenger(boatingTarget, targetBoat)) {
                return true;
            }
        }

        if (tryReenterParkedBoatIfNeeded(boatOpsTarget, mgr)) {
            return true;
        }

        if (boatActionCooldown > 0) {
            return false;
        }

        // A new boat needs a water source within one block of the bot in each axis, set in a group
        // of at least 5 open sources.
        BlockPos waterPos = findBoatPlacementWaterPos();
        if (waterPos == null) {
            return false;
        }

        if (bot.getCombat().isBlocking) {
            bot.getCombat().stopBlock();
        }

        // ensureBoatInMainHand equips an owned boat or, failing that, puts a new one in the hand.
        if (!ensureBoatInMainHand()) {
            return false;
        }

        bot.lookAt(Vec3.atCenterOf(waterPos));
        // The boat is spawned directly instead of by using the item. It sits half a block in on X
        // and Z and one block up, on top of the water block, faces the bot's yaw, and is tracked
        // both as spawned and as the rider boat.
        Boat boat = new Boat(EntityType.OAK_BOAT, bot.level(), () -> Items.OAK_BOAT);
        boat.setPos(waterPos.getX() + 0.5, waterPos.getY() + 1.0, waterPos.getZ() + 0.5);
        boat.setYRot(bot.getYRot());
        bot.level().addFreshEntity(boat);
        botSpawnedBoats.add(boat.getId());

        boatRiderBoatId = boat.getId();
        clearBoatCloseAssaultState();
        boatNoMoveTicks = 0;
        boatActionCooldown = BOAT_ACTION_COOLDOWN_TICKS;
        bot.swing(InteractionHand.MAIN_HAND);

        // Riding is forced. Fall distance and fall tracking are zeroed on boarding.
        bot.startRiding(boat, true, true);
        bot.fallDistance = 0;
        bot.getMovement().resetFallTracking();
        return true;
    }

    /**
     * Closest real player in a boat in the same dimension, within 40 blocks. Squared distances are
     * compared against 1600, and bots are excluded.
     */
    private ServerPlayer findNearbyBoatingPlayer() {
        if (bot.getServer() == null) return null;

        double bestDist = Double.MAX_VALUE;
        ServerPlayer best = null;
        double maxDistSqr = BOAT_SEARCH_RADIUS * BOAT_SEARCH_RADIUS;

        for (ServerPlayer player : bot.getServer().getPlayerList().getPlayers()) {
            if (player == null || !player.isAlive() || player instanceof Bot) continue;
            if (player.level().dimension() != bot.level().dimension()) continue;
            if (!(player.getVehicle() instanceof Boat)) continue;

            double dist = bot.distanceToSqr(player);
            if (dist > maxDistSqr || dist >= bestDist) continue;
            bestDist = dist;
            best = player;
        }

        return best;
    }

    /**
     * Live stored target, else live fallback target, else null.
     */
    private ServerPlayer getPrimaryChaseTarget() {
        ServerPlayer target = bot.getTarget();
        if (target != null && target.isAlive()) {
            return target;
        }

        target = bot.getFallbackTarget();
        if (target != null && target.isAlive()) {
            return target;
        }
        return null;
    }

    /**
     * True when a non-boating chase should give way to climbing. Towering must be allowed and the
     * target must be on land. The target must then look like a skybase, or be at least 3 higher
     * and in towering range with any of the pillar, tower or bridge tests passing.
     */
    private boolean shouldDeferNonBoatingBoatToVerticalChase(ServerPlayer target, BotManagerImpl mgr) {
        if (target == null || !target.isAlive() || mgr == null || !mgr.isAllowTowering()) {
            return false;
        }
        if (!isTargetOutOfWater(target)) {
            return false;
        }

        double distToTarget = bot.distanceTo(target.position());
        if (isLikelyToweringOrSkybase(target, distToTarget)) {
            return true;
        }

        double yDiff = target.getY() - bot.getY();
        if (yDiff < 3.0 || !isCloseEnoughForTowering(target)) {
            return false;
        }

        double horizontalDist = Math.sqrt(Math.pow(target.getX() - bot.getX(), 2) + Math.pow(target.getZ() - bot.getZ(), 2));
        double lookAngle = Math.toDegrees(Math.atan2(yDiff, horizontalDist));
        // Same offset test as shouldForceCloseVerticalPillar, without its water, lava and vehicle
        // checks.
        boolean forceCloseVerticalPillar = Math.abs(target.getX() - bot.getX()) > 0.6
            || Math.abs(target.getZ() - bot.getZ()) > 0.6;
        boolean shouldTower = shouldUseTowering(target, yDiff, horizontalDist, lookAngle);
        boolean needsToBridge = shouldUseBridgeAssist(target, yDiff, horizontalDist);
        return forceCloseVerticalPillar || shouldTower || needsToBridge;
    }

    /**
     * Boards a player's boat in the second seat. This requires the player to be in it, the boat to
     * have a single passenger, and the bot to be within 2.5 blocks. Success is read back from
     * getVehicle, and the player is then remembered as host.
     */
    private boolean tryBoardTargetBoatAsPassenger(ServerPlayer targetPlayer, Boat targetBoat) {
        if (targetPlayer == null || targetBoat == null || !targetBoat.isAlive()) {
            return false;
        }

        if (targetPlayer.getVehicle() != targetBoat) {
            return false;
        }

        if (!targetBoat.getPassengers().contains(targetPlayer)) {
            return false;
        }

        if (targetBoat.getPassengers().size() >= 2) {
            return false;
        }

        if (bot.distanceTo(targetBoat.position()) > BOAT_BOARD_PLAYER_BOAT_DISTANCE) {
            return false;
        }

        bot.getMovement().stopWalk();
        bot.lookAt(targetBoat.getEyePosition());
        bot.startRiding(targetBoat, true, true);
        boolean boarded = bot.getVehicle() == targetBoat;
        if (boarded) {
            boatPassengerHostId = targetPlayer.getUUID();
        }
        return boarded;
    }

    /**
     * Stops the boat, looks at chest height above the target and steps out. The boat stays tracked
     * in boatRiderBoatId so it can be reboarded. The action cooldown is raised to at least 6 and
     * the path is cleared.
     */
    private void parkCurrentBoatForAssault(Boat mountedBoat, Vec3 attackTarget) {
        if (mountedBoat == null || !mountedBoat.isAlive()) {
            return;
        }

        mountedBoat.setInput(false, false, false, false);
        mountedBoat.setPaddleState(false, false);
        bot.lookAt(attackTarget.add(0.0, 1.0, 0.0));
        bot.stopRiding();
        boatDeltaRotation = 0.0f;
        boatLastControlTick = -1;
        boatActionCooldown = Math.max(boatActionCooldown, 6);
        clearBoatSurfacePath();
        bot.setSyntheticClientInput(Input.EMPTY);
        bot.getMovement().stopWalk();
    }

    /**
     * Returns to the parked boat once the target is 7 or more blocks away. A boat that is gone, or
     * taken by someone else, is forgotten. Within 2.8 blocks the bot boards; otherwise it walks
     * toward the boat and still claims the call.
     */
    private boolean tryReenterParkedBoatIfNeeded(ServerPlayer boatingTarget, BotManagerImpl mgr) {
        if (boatingTarget == null || boatRiderBoatId == -1) {
            return false;
        }

        Entity tracked = bot.level().getEntity(boatRiderBoatId);
        if (!(tracked instanceof Boat parkedBoat) || !parkedBoat.isAlive()) {
            boatRiderBoatId = -1;
            clearBoatSurfacePath();
            clearBoatCloseAssaultState();
            return false;
        }

        Entity occupant = parkedBoat.getFirstPassenger();
        if (occupant != null && occupant != bot) {
            boatRiderBoatId = -1;
            clearBoatSurfacePath();
            clearBoatCloseAssaultState();
            return false;
        }

        if (bot.distanceTo(boatingTarget.position()) < BOAT_REENTER_DISTANCE) {
            return false;
        }

        double distToBoat = bot.distanceTo(parkedBoat.position());
        if (distToBoat <= BOAT_REBOARD_INTERACT_RANGE) {
            bot.lookAt(parkedBoat.getEyePosition());
            bot.startRiding(parkedBoat, true, true);
            if (bot.getVehicle() == parkedBoat) {
                clearBoatCloseAssaultState();
                boatActionCooldown = Math.max(boatActionCooldown, 6);
                return true;
            }
        }

        moveTowardBoat(parkedBoat, mgr);
        return true;
    }

    /**
     * Walks to the boat by A* waypoint when enabled, otherwise straight. dumbStarMove occasionally
     * turns the bot's gaze toward the chase target on the way.
     */
    private void moveTowardBoat(Boat boat, BotManagerImpl mgr) {
        Vec3 target = boat.position();
        boolean astarHasPath = false;

        if (mgr.isAStarEnabled()) {
            if (astar.isCurrentlyParkouring()) {
                astar.executeParkourTick();
                return;
            }
            Vec3 wp = astar.getWaypoint(target);
            if (wp != null) {
                target = wp;
                astarHasPath = true;
            }
        }

        dumbStarMove(target, astarHasPath, getPrimaryChaseTarget());
    }

    /**
     * Checks the 27 blocks around the bot's feet and returns the usable water nearest to them by
     * squared distance. On a tie the first found wins, in order of dy, then dx, then dz.
     */
    private BlockPos findBoatPlacementWaterPos() {
        BlockPos origin = bot.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos candidate = origin.offset(dx, dy, dz);
                    if (!canPlaceBoatAtWater(candidate)) {
                        continue;
                    }

                    double dist = candidate.distSqr(origin);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = candidate;
                    }
                }
            }
        }

        return best;
    }

    /**
     * Usable water is a source with air or a replaceable, fluid-free block above it, and at least
     * 5 such surface sources in the 5-by-5 square at its level, itself included.
     */
    private boolean canPlaceBoatAtWater(BlockPos waterPos) {
        if (!isBoatSurfaceWaterSource(waterPos)) {
            return false;
        }

        BlockPos above = waterPos.above();
        BlockState aboveState = bot.level().getBlockState(above);
        if (!(aboveState.isAir() || aboveState.canBeReplaced())) {
            return false;
        }

        if (!bot.level().getFluidState(above).isEmpty()) {
            return false;
        }

        return countNearbyWaterSurfaceBlocks(waterPos, BOAT_WATER_CLUSTER_RADIUS) >= BOAT_MIN_WATER_CLUSTER_BLOCKS;
    }

    private boolean isBoatSurfaceWaterSource(BlockPos pos) {
        FluidState fluid = bot.level().getFluidState(pos);
        return fluid.is(FluidTags.WATER) && fluid.isSource();
    }

    /**
     * Counts surface water sources in a square of side 2 x radius + 1 at the centre's Y; radius 2
     * checks 25 columns.
     */
    private int countNearbyWaterSurfaceBlocks(BlockPos center, int radius) {
        int count = 0;
        int y = center.getY();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos waterPos = new BlockPos(center.getX() + dx, y, center.getZ() + dz);
                if (!isBoatSurfaceWaterSource(waterPos)) {
                    continue;
                }

                BlockPos above = waterPos.above();
                BlockState aboveState = bot.level().getBlockState(above);
                if (!(aboveState.isAir() || aboveState.canBeReplaced())) {
                    continue;
                }

                if (!bot.level().getFluidState(above).isEmpty()) {
                    continue;
                }

                count++;
            }
        }
        return count;
    }

    /**
     * Applies only to a boat out of water, meaning neither its block nor the one below holds
     * water. True if any non-air, non-water block in the 5-by-3-by-5 box around it blocks motion
     * or has a sturdy top.
     */
    private boolean shouldDismountBoatNearShore(Boat boat) {
        BlockPos center = boat.blockPosition();
        boolean touchingWater = bot.level().getFluidState(center).is(FluidTags.WATER)
            || bot.level().getFluidState(center.below()).is(FluidTags.WATER);
        if (touchingWater) {
            return false;
        }

        for (int dx = -BOAT_SHORE_CHECK_RADIUS; dx <= BOAT_SHORE_CHECK_RADIUS; dx++) {
            for (int dz = -BOAT_SHORE_CHECK_RADIUS; dz <= BOAT_SHORE_CHECK_RADIUS; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState state = bot.level().getBlockState(pos);
                    if (state.isAir() || state.getFluidState().is(FluidTags.WATER)) {
                        continue;
                    }

                    if (state.blocksMotion() || state.isFaceSturdy(bot.level(), pos, Direction.UP)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Like shouldDismountBoatNearShore without the water precheck, but only at the boat's level
     * and one below. Any fluid, not just water, is skipped.
     */
    private boolean isBoatCloseToLand(Boat boat) {
        BlockPos center = boat.blockPosition();
        for (int dx = -BOAT_SHORE_CHECK_RADIUS; dx <= BOAT_SHORE_CHECK_RADIUS; dx++) {
            for (int dz = -BOAT_SHORE_CHECK_RADIUS; dz <= BOAT_SHORE_CHECK_RADIUS; dz++) {
                for (int dy = -1; dy <= 0; dy++) {
                    BlockPos near = center.offset(dx, dy, dz);
                    BlockState state = bot.level().getBlockState(near);
                    if (state.isAir() || !state.getFluidState().isEmpty()) {
                        continue;
                    }

                    if (state.blocksMotion() || state.isFaceSturdy(bot.level(), near, Direction.UP)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A player in a boat never counts as out of water. Otherwise, out of water means not in water,
     * eyes not in water, and not in lava. A null or dead player gives false.
     */
    private boolean isTargetOutOfWater(ServerPlayer player) {
        if (player == null || !player.isAlive()) {
            return false;
        }
        if (player.getVehicle() instanceof Boat) {
            return false;
        }
        return !player.isInWater() && !player.isEyeInFluid(FluidTags.WATER) && !player.isInLava();
    }

    /**
     * Always returns true: an owned boat is equipped if possible, otherwise a new one is created
     * in the main hand.
     */
    private boolean ensureBoatInMainHand() {
        if (equipMainHandItem(Items.OAK_BOAT)) {
            return true;
        }

        bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.OAK_BOAT));
        bot.broadcastEquipment();
        return true;
    }

    /**
     * Ends riding the tracked boat: neutral controls, dismount, and optionally two swings and a
     * kill. Every boat field, the path cache and all inputs are then reset. Does nothing when no
     * boat is tracked.
     */
    private void cleanupBoatRiderBoat(boolean breakBoat) {
        int trackedId = boatRiderBoatId;
        if (trackedId == -1) {
            return;
        }

        Entity tracked = bot.level().getEntity(trackedId);
        if (tracked instanceof Boat trackedBoat) {
            trackedBoat.setInput(false, false, false, false);
            trackedBoat.setPaddleState(false, false);
        }

        if (tracked != null && bot.getVehicle() == tracked) {
            bot.stopRiding();
        }

        if (breakBoat && tracked instanceof Boat trackedBoatToKill && trackedBoatToKill.isAlive()) {
            bot.getMovement().stopWalk();
            bot.lookAt(trackedBoatToKill.getEyePosition());
            bot.swing(InteractionHand.MAIN_HAND);
            bot.swing(InteractionHand.MAIN_HAND);
            trackedBoatToKill.kill(bot.level());
        }

        botSpawnedBoats.remove(trackedId);
        boatRiderBoatId = -1;
        boatPassengerHostId = null;
        clearBoatCloseAssaultState();
        boatNoMoveTicks = 0;
        boatDeltaRotation = 0.0f;
        boatLastControlTick = -1;
        clearBoatSurfacePath();
        bot.xxa = 0.0f;
        bot.zza = 0.0f;
        bot.setJumping(false);
        bot.setSprinting(false);
        bot.setSyntheticClientInput(Input.EMPTY);
        bot.getMovement().stopWalk();
    }

    private void activateBoatCloseAssault(ServerPlayer target) {
        if (target == null) {
            return;
        }
        boatCloseAssaultActive = true;
        boatCloseAssaultTarget = target.getUUID();
    }

    private void clearBoatCloseAssaultState() {
        boatCloseAssaultActive = false;
        boatCloseAssaultTarget = null;
    }

    /**
     * Leaves a foreign boat by a sneak dismount, then resends that boat's passenger list so
     * clients drop the bot from it. Reboarding waits at least 12 calls, and the bot jumps clear if
     * grounded.
     */
    private void forceDismountFromForeignBoat(Boat foreignBoat) {
        bot.setShiftKeyDown(true);
        bot.stopRiding();
        bot.setShiftKeyDown(false);
        if (foreignBoat != null) {
            bot.broadcast(new ClientboundSetPassengersPacket(foreignBoat));
        }
        bot.setSyntheticClientInput(Input.EMPTY);
        bot.xxa = 0.0f;
        bot.zza = 0.0f;
        boatPassengerHostId = null;
        boatPassengerReboardCooldown = Math.max(boatPassengerReboardCooldown, 12);
        if (bot.onGround()) {
            bot.jump();
        }
    }

    /**
     * Keeps the remembered host, or adopts the chase player as host if they share this boat, then
     * checks that this non-bot player is still among its passengers.
     */
    private boolean isTrackedPassengerHostStillInBoat(Boat mountedBoat, ServerPlayer chasePlayer) {
        if (mountedBoat == null || !mountedBoat.isAlive()) {
            return false;
        }

        if (boatPassengerHostId == null && chasePlayer != null && chasePlayer.getVehicle() == mountedBoat) {
            boatPassengerHostId = chasePlayer.getUUID();
        }

        if (boatPassengerHostId == null) {
            return false;
        }

        for (Entity passenger : mountedBoat.getPassengers()) {
            if (!(passenger instanceof ServerPlayer player) || player instanceof Bot) {
                continue;
            }
            if (boatPassengerHostId.equals(player.getUUID())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Steers only the bot's own boat. The next surface waypoint becomes a yaw error; the boat
     * turns past 4 degrees of error and eases throttle: full below 70 degrees, 0.35 up to 125,
     * none beyond. For a waypoint due +X the desired yaw is atan2(-1, 0), which is -90 degrees; a
     * boat at yaw 10 has error -100, so it turns left at 0.35 without sprinting.
     */
    private void steerBoatTowards(Vec3 chaseTarget, BotManagerImpl mgr) {
        if (!(bot.getVehicle() instanceof Boat boat) || boat.getId() != boatRiderBoatId) {
            return;
        }

        Vec3 navTarget = getBoatSurfaceWaypoint(boat, chaseTarget);

        Vec3 toTarget = new Vec3(navTarget.x - boat.getX(), 0.0, navTarget.z - boat.getZ());
        // Within 0.3 blocks (0.09 squared) of the waypoint, the boat is held still.
        if (toTarget.lengthSqr() < 0.09) {
            bot.xxa = 0.0f;
            bot.zza = 0.0f;
            bot.setSprinting(false);
            bot.setSyntheticClientInput(Input.EMPTY);
            boat.setInput(false, false, false, false);
            boat.setPaddleState(false, false);
            boatDeltaRotation = 0.0f;
            bot.getMovement().stopWalk();
            return;
        }

        bot.lookAt(navTarget.add(0.0, 1.0, 0.0));

        Vec3 desiredDir = toTarget.normalize();
        float desiredYaw = (float) (Mth.atan2(-desiredDir.x, desiredDir.z) * (180.0 / Math.PI));
        float yawDelta = Mth.wrapDegrees(desiredYaw - boat.getYRot());
        float absYaw = Math.abs(yawDelta);

        boolean turnRight = yawDelta > 4.0f;
        boolean turnLeft = yawDelta < -4.0f;
        bot.xxa = turnLeft ? 1.0f : (turnRight ? -1.0f : 0.0f);
        bot.zza = absYaw > 125.0f ? 0.0f : (absYaw > 70.0f ? 0.35f : 1.0f);

        boolean left = turnLeft;
        boolean right = turnRight;
        boolean forward = bot.zza > 0.05f;
        boolean backward = bot.zza < -0.05f;
        boolean sprint = bot.zza > 0.7f;

        bot.setJumping(false);
        bot.setSprinting(sprint);
        // The same flags are sent to the synthetic client input and to the boat, then
        // applyServerBoatControl moves the boat on the server.
        bot.setSyntheticClientInput(new Input(forward, backward, left, right, false, false, sprint));

        boat.setInput(left, right, forward, backward);
        applyServerBoatControl(boat, left, right, forward, backward);

        Vec3 vel = boat.getDeltaMovement();
        double boatSpeed = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        // Stuck counter: forward throttle with horizontal speed under 0.03 adds one; any other
        // call resets it.
        if (forward && boatSpeed < 0.03) {
            boatNoMoveTicks++;
        } else {
            boatNoMoveTicks = 0;
        }

        bot.getMovement().stopWalk();
    }

    /**
     * Moves the boat directly, once per tick value. A turn adds or subtracts 1 to a rotation rate
     * that is applied and then cut by 10 percent, so holding one side settles at 10 degrees
     * applied per call. Forward adds 0.04 along the new heading, backward removes 0.005, and a
     * pure turn adds 0.005. 0.017453292 converts degrees to radians.
     */
    private void applyServerBoatControl(Boat boat, boolean left, boolean right, boolean forward, boolean backward) {
        int tick = bot.getServer() != null ? bot.getServer().getTickCount() : bot.tickCount;
        if (boatLastControlTick == tick) {
            return;
        }
        boatLastControlTick = tick;

        float acceleration = 0.0f;
        if (left) {
            boatDeltaRotation -= 1.0f;
        }
        if (right) {
            boatDeltaRotation += 1.0f;
        }
        if (right != left && !forward && !backward) {
            acceleration += 0.005f;
        }

        boat.setYRot(boat.getYRot() + boatDeltaRotation);

        if (forward) {
            acceleration += 0.04f;
        }
        if (backward) {
            acceleration -= 0.005f;
        }

        boat.setDeltaMovement(boat.getDeltaMovement().add(
            Mth.sin(-boat.getYRot() * 0.017453292f) * acceleration,
            0.0,
            Mth.cos(boat.getYRot() * 0.017453292f) * acceleration
        ));
        // Paddle flags follow the input: both for forward, one side for a pure turn.
        boat.setPaddleState((right && !left) || forward, (left && !right) || forward);
        boatDeltaRotation *= 0.9f;
    }

    /**
     * Returns the point to steer at. The start snaps to surface water within 2 blocks and 3 up or
     * down; the goal snaps within 3 blocks and 8. If either is missing, the raw target is used.
     * The path is rebuilt when empty or used up, after 12 calls, or when the start or goal moves
     * more than 3 blocks by Manhattan distance. Reached nodes are skipped.
     */
    private Vec3 getBoatSurfaceWaypoint(Boat boat, Vec3 chaseTarget) {
        BlockPos start = resolveNearestSurfaceWaterNode(boat.blockPosition(), BOAT_WATER_CLUSTER_RADIUS, 3);
        BlockPos goal = resolveNearestSurfaceWaterNode(BlockPos.containing(chaseTarget), 3, 8);

        if (start == null || goal == null) {
            clearBoatSurfacePath();
            return chaseTarget;
        }

        if (boatSurfacePathRecalcTicks > 0) {
            boatSurfacePathRecalcTicks--;
        }

        boolean needsRecalc = boatSurfacePath.isEmpty()
                || boatSurfacePathIndex >= boatSurfacePath.size()
                || boatSurfacePathRecalcTicks <= 0
                || boatSurfacePathStart == null
                || boatSurfacePathGoal == null
                || start.distManhattan(boatSurfacePathStart) > 3
                || goal.distManhattan(boatSurfacePathGoal) > 3;

        if (needsRecalc) {
            boatSurfacePath = computeBoatSurfacePath(start, goal);
            boatSurfacePathIndex = 0;
            boatSurfacePathStart = start;
            boatSurfacePathGoal = goal;
            boatSurfacePathRecalcTicks = BOAT_ASTAR_RECALC_TICKS;
        }

        if (boatSurfacePath.isEmpty()) {
            return Vec3.atBottomCenterOf(goal);
        }

        while (boatSurfacePathIndex < boatSurfacePath.size()) {
            BlockPos node = boatSurfacePath.get(boatSurfacePathIndex);
            Vec3 center = Vec3.atBottomCenterOf(node);
            double dx = boat.getX() - center.x;
            double dz = boat.getZ() - center.z;
            if (dx * dx + dz * dz <= BOAT_ASTAR_NODE_REACH_SQ) {
                boatSurfacePathIndex++;
                continue;
            }
            return center;
        }

        return Vec3.atBottomCenterOf(goal);
    }

    /**
     * A* over surface-water columns in eight directions, each neighbour snapped to surface water
     * within 3 blocks of the current Y. A step costs 1, or 1.414 diagonally, plus 0.2 per block of
     * height change. The search ends within one block of the goal on X and Z. After 2500 polls or
     * an empty queue, it returns the path to the node nearest the goal, or an empty list if that
     * node is still the start.
     */
    private List<BlockPos> computeBoatSurfacePath(BlockPos start, BlockPos goal) {
        PriorityQueue<BoatPathNode> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        Map<Long, Double> bestG = new HashMap<>();
        Set<Long> closed = new HashSet<>();

        BoatPathNode startNode = new BoatPathNode(start, 0.0, boatHeuristic(start, goal), null);
        open.add(startNode);
        bestG.put(start.asLong(), 0.0);

        BoatPathNode best = startNode;
        int explored = 0;

        int[][] dirs = new int[][]{
                {1, 0}, {-1, 0}, {0, 1}, {0, -1},
                {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
        };

        while (!open.isEmpty() && explored < BOAT_ASTAR_MAX_NODES) {
            BoatPathNode cur = open.poll();
            explored++;

            long curKey = cur.pos.asLong();
            // A position can sit in the queue more than once; only its first, cheapest poll is
            // expanded.
            if (closed.contains(curKey)) {
                continue;
            }
            closed.add(curKey);

            if (boatHeuristic(cur.pos, goal) < boatHeuristic(best.pos, goal)) {
                best = cur;
            }

            if (Math.abs(cur.pos.getX() - goal.getX()) <= 1 && Math.abs(cur.pos.getZ() - goal.getZ()) <= 1) {
                return reconstructBoatPath(cur);
            }

            for (int[] d : dirs) {
                int nx = cur.pos.getX() + d[0];
                int nz = cur.pos.getZ() + d[1];
                BlockPos nPos = findSurfaceWaterAtColumnNearY(nx, nz, cur.pos.getY(), BOAT_ASTAR_NEIGHBOR_Y_SEARCH);
                if (nPos == null) {
                    continue;
                }

                double step = (d[0] != 0 && d[1] != 0) ? 1.414 : 1.0;
                step += Math.abs(nPos.getY() - cur.pos.getY()) * 0.20;

                double ng = cur.g + step;
                long key = nPos.asLong();
                Double known = bestG.get(key);
                // A neighbour is queued again only with a strictly lower cost. The older entry
                // stays queued and is dropped by the closed check.
                if (known != null && known <= ng) {
                    continue;
                }

                bestG.put(key, ng);
                double nf = ng + boatHeuristic(nPos, goal);
                open.add(new BoatPathNode(nPos, ng, nf, cur));
            }
        }

        if (best != null && best != startNode) {
            return reconstructBoatPath(best);
        }
        return Collections.emptyList();
    }

    private List<BlockPos> reconstructBoatPath(BoatPathNode tail) {
        ArrayList<BlockPos> rev = new ArrayList<>();
        for (BoatPathNode cur = tail; cur != null; cur = cur.parent) {
            rev.add(cur.pos);
        }
        Collections.reverse(rev);
        return rev;
    }

    /**
     * Flat straight-line distance plus 0.15 per block of height. Both parts stay at or below the
     * step charges, so the estimate does not exceed the true cost.
     */
    private double boatHeuristic(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        double dy = a.getY() - b.getY();
        return Math.sqrt(dx * dx + dz * dz) + Math.abs(dy) * 0.15;
    }

    /**
     * Nearest surface-water node within a square of the given radius around center, each column
     * searched within yRange, ranked by squared distance; null if there is none.
     */
    private BlockPos resolveNearestSurfaceWaterNode(BlockPos center, int horizRadius, int yRange) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        for (int dx = -horizRadius; dx <= horizRadius; dx++) {
            for (int dz = -horizRadius; dz <= horizRadius; dz++) {
                int x = center.getX() + dx;
                int z = center.getZ() + dz;
                BlockPos found = findSurfaceWaterAtColumnNearY(x, z, center.getY(), yRange);
                if (found == null) {
                    continue;
                }
                double dist = found.distSqr(center);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = found;
                }
            }
        }

        return best;
    }

    /**
     * Surface water closest to anchorY in the column. On a tie, the lower one is kept because it
     * is met first.
     */
    private BlockPos findSurfaceWaterAtColumnNearY(int x, int z, int anchorY, int yRange) {
        BlockPos best = null;
        int bestDelta = Integer.MAX_VALUE;

        for (int dy = -yRange; dy <= yRange; dy++) {
            int y = anchorY + dy;
            BlockPos p = new BlockPos(x, y, z);
            if (!isSurfaceWaterNode(p)) {
                continue;
            }

            int delta = Math.abs(dy);
            if (delta < bestDelta) {
                bestDelta = delta;
                best = p;
            }
        }

        return best;
    }

    /**
     * Water with no fluid above it and air or a replaceable block above it. Unlike the source
     * checks, flowing water counts.
     */
    private boolean isSurfaceWaterNode(BlockPos p) {
        if (!bot.level().getFluidState(p).is(FluidTags.WATER)) {
            return false;
        }

        BlockPos above = p.above();
        if (!bot.level().getFluidState(above).isEmpty()) {
            return false;
        }

        BlockState aboveState = bot.level().getBlockState(above);
        return aboveState.isAir() || aboveState.canBeReplaced();
    }

    private void clearBoatSurfacePath() {
        boatSurfacePath = Collections.emptyList();
        boatSurfacePathIndex = 0;
        boatSurfacePathRecalcTicks = 0;
        boatSurfacePathStart = null;
        boatSurfacePathGoal = null;
    }

    /**
     * Returns true when horse handling claims the call. It respects the remount block, needs horse
     * riding enabled and phase 4, and only starts looking for a horse when the player is more than
     * 32 blocks away horizontally. Mounted, it tames, saddles or steers, and dismounts near the
     * player or when stuck. On foot, it walks to the chosen horse, mounts to tame it, saddles it
     * and remounts.
     */
    private boolean handleHorseRoutine(ServerPlayer playerTarget, BotManagerImpl mgr) {
        if (bot.isHorseRidingBlocked()) {
            if (bot.getVehicle() instanceof Horse mountedHorse) {
                horseDebug("forced dismount horseId={} because remount cooldown is active", mountedHorse.getId());
                bot.stopRiding();
            }
            horseTargetId = -1;
            horseTargetLockTicks = 0;
            horseNoMoveTicks = 0;
            bot.xxa = 0.0f;
            bot.zza = 0.0f;
            bot.setJumping(false);
            bot.setSprinting(false);
            bot.setSyntheticClientInput(Input.EMPTY);
            if (horseDebugTick(20)) {
                horseDebug("skip horse routine: remount cooldown remaining={} ticks", bot.getHorseRidingBlockedTicksRemaining());
            }
            return false;
        }

        if (!mgr.isAllowHorseRiding() || bot.getProgression().getPhase() < 4) {
            if (horseDebugTick(40)) {
                horseDebug("skip: allowHorse={} phase={}", mgr.isAllowHorseRiding(), bot.getProgression().getPhase());
            }
            return false;
        }

        if (playerTarget == null || !playerTarget.isAlive()) {
            if (horseDebugTick(40)) {
                horseDebug("skip: no valid player target");
            }
            return false;
        }

        if (bot.getVehicle() instanceof Horse mountedHorse) {
            double distToPlayer = bot.distanceTo(playerTarget.position());
            // Within 4 blocks of the player the bot leaves the horse and is barred from riding for
            // 60 seconds.
            if (distToPlayer <= HORSE_DISMOUNT_PLAYER_DISTANCE) {
                horseDebug("risk dismount at playerDist={} horseId={} -> remount cooldown {}s",
                    String.format(Locale.ROOT, "%.2f", distToPlayer), mountedHorse.getId(), HORSE_REMOUNT_BLOCK_SECONDS);
                bot.stopRiding();
                bot.blockHorseRidingForSeconds(HORSE_REMOUNT_BLOCK_SECONDS);
                horseTargetId = -1;
                horseTargetLockTicks = 0;
                horseNoMoveTicks = 0;
                horseMountedUntamedTicks = 0;
                horseActionCooldown = Math.max(horseActionCooldown, HORSE_REALISM_DELAY_TICKS);
                bot.xxa = 0.0f;
                bot.zza = 0.0f;
                bot.setJumping(false);
                bot.setSprinting(false);
                bot.setSyntheticClientInput(Input.EMPTY);
                bot.getMovement().stopWalk();
                return false;
            }

            // The ridden horse stays the locked choice for 120 more calls.
            horseTargetId = mountedHorse.getId();
            horseTargetLockTicks = 120;
            boolean hasSaddle = mountedHorse.getItemBySlot(EquipmentSlot.SADDLE).getItem() == Items.SADDLE;

            // An untamed horse is ridden with no input. After 60 such calls it is tamed by force
            // with full temper, and the bot dismounts so it can saddle it.
            if (!mountedHorse.isTamed()) {
                horseMountedUntamedTicks++;
                if (horseMountedUntamedTicks >= 60) {
                    mountedHorse.setTemper(mountedHorse.getMaxTemper());
                    mountedHorse.setTamed(true);
                    horseDebug("forced tame fallback horseId={} after {} ticks mounted untamed", mountedHorse.getId(), horseMountedUntamedTicks);
                    bot.stopRiding();
                    bot.getMovement().stopWalk();
                    bot.setSyntheticClientInput(Input.EMPTY);
                    horseMountedUntamedTicks = 0;
                    horseActionCooldown = Math.max(horseActionCooldown, HORSE_REALISM_DELAY_TICKS);
                    return true;
                }

                bot.xxa = 0.0f;
                bot.zza = 0.0f;
                bot.setJumping(false);
                bot.setSprinting(false);
                bot.setSyntheticClientInput(new Input(false, false, false, false, false, false, false));
                if (horseDebugTick(10)) {
                    horseDebug("mounted untamed horseId={} ticks={} controls=false", mountedHorse.getId(), horseMountedUntamedTicks);
                }
                return true;
            }

            horseMountedUntamedTicks = 0;

            // A tamed horse without a saddle: the bot takes a saddle in hand and dismounts so the
            // on-foot branch can fit it.
            if (mountedHorse.isTamed() && !hasSaddle) {
                if (horseDebugTick(10)) {
                    horseDebug("mounted horse unsaddled -> dismount and saddle (horseId={})", mountedHorse.getId());
                }
                if (ensureSaddleInMainHand()) {
                    bot.stopRiding();
                    bot.getMovement().stopWalk();
                    horseActionCooldown = Math.max(horseActionCooldown, HORSE_REALISM_DELAY_TICKS);
                }
                return true;
            }

            if (horseDebugTick(10)) {
                horseDebug("mounted horse steering (horseId={} saddled={} tamed={})", mountedHorse.getId(), hasSaddle, mountedHorse.isTamed());
            }
            steerHorseTowards(playerTarget.position());

            // Sixty calls of forward input with almost no speed mark the horse inaccessible in the
            // manager for 600 ticks and end the routine for this call.
            if (horseNoMoveTicks >= HORSE_STUCK_DISMOUNT_TICKS) {
                horseDebug("stuck horse dismount horseId={} noMoveTicks={} -> mark inaccessible {} ticks", mountedHorse.getId(), horseNoMoveTicks, HORSE_INACCESSIBLE_TICKS);
                mgr.markHorseInaccessible(mountedHorse, HORSE_INACCESSIBLE_TICKS);
                bot.stopRiding();
                bot.getMovement().stopWalk();
                bot.setSyntheticClientInput(Input.EMPTY);
                bot.xxa = 0.0f;
                bot.zza = 0.0f;
                bot.setJumping(false);
                bot.setSprinting(false);
                horseTargetId = -1;
                horseTargetLockTicks = 0;
                horseNoMoveTicks = 0;
                horseMountedUntamedTicks = 0;
                horseActionCooldown = Math.max(horseActionCooldown, HORSE_REALISM_DELAY_TICKS);
                return false;
            }

            return true;
        }

        // Closer than 32 blocks horizontally a horse is not fetched, and the lock is dropped.
        double distToPlayerXZ = horizontalDistanceXZ(bot.position(), playerTarget.position());
        if (distToPlayerXZ <= HORSE_MOUNT_START_PLAYER_DISTANCE) {
            horseTargetId = -1;
            horseTargetLockTicks = 0;
            if (horseDebugTick(20)) {
                horseDebug("skip horse mount start: playerDistXZ={} threshold={}",
                    String.format(Locale.ROOT, "%.2f", distToPlayerXZ),
                    String.format(Locale.ROOT, "%.2f", HORSE_MOUNT_START_PLAYER_DISTANCE));
            }
            return false;
        }

        // Stop movement before looking for a horse.
        bot.xxa = 0.0f;
        bot.zza = 0.0f;
        bot.setJumping(false);
        bot.setSyntheticClientInput(Input.EMPTY);

        Horse horse = findHorseCandidate(playerTarget, mgr);
        if (horse == null) {
            horseTargetId = -1;
            horseTargetLockTicks = 0;
            if (horseDebugTick(20)) {
                horseDebug("no horse candidate found around bot");
            }
            return false;
        }

        if (bot.getCombat().isBlocking) {
            bot.getCombat().stopBlock();
        }

        double distToHorse = bot.distanceTo(horse.position());

        // Beyond 2.8 blocks the bot walks to the horse.
        if (distToHorse > HORSE_INTERACT_RANGE) {
            if (horseDebugTick(10)) {
                horseDebug("approach horse id={} dist={}", horse.getId(), String.format(Locale.ROOT, "%.2f", distToHorse));
            }
            moveTowardHorse(horse, mgr);
            return true;
        }

        bot.getMovement().stopWalk();
        bot.lookAt(horse.getEyePosition());

        // Mounting an untamed horse starts taming. Attempts are spaced by the 10-call action
        // cooldown.
        if (!horse.isTamed()) {
            horseMountedUntamedTicks = 0;
            if (horseActionCooldown <= 0) {
                horseDebug("mount attempt for taming horse id={}", horse.getId());
                bot.startRiding(horse, true, true);
                horseActionCooldown = HORSE_REALISM_DELAY_TICKS;
            }
            return true;
        }

        if (horse.getItemBySlot(EquipmentSlot.SADDLE).getItem() != Items.SADDLE) {
            if (horseDebugTick(10)) {
                horseDebug("saddle attempt horse id={}", horse.getId());
            }
            trySaddleHorse(horse);
        }

        // After saddling, the bot remounts, again spaced by the cooldown.
        if (!bot.isPassenger()) {
            if (horseActionCooldown <= 0) {
                horseDebug("remount after saddle horse id={}", horse.getId());
                bot.startRiding(horse, true, true);
                horseActionCooldown = HORSE_REALISM_DELAY_TICKS;
            }
            return true;
        }

        steerHorseTowards(playerTarget.position());
        return true;
    }

    /**
     * Reuses the locked horse while the 120-call lock lasts and it stays eligible. Otherwise it
     * picks the closest eligible horse in a box grown 40 blocks around the bot and locks that one.
     */
    private Horse findHorseCandidate(ServerPlayer playerTarget, BotManagerImpl mgr) {
        List<Horse> horses = bot.level().getEntitiesOfClass(Horse.class, bot.getBoundingBox().inflate(HORSE_SEARCH_RADIUS));
        Horse best = null;
        double bestDist = Double.MAX_VALUE;

        int scanned = 0;
        int eligible = 0;

        Horse locked = null;
        if (horseTargetId != -1 && horseTargetLockTicks > 0) {
            Entity e = bot.level().getEntity(horseTargetId);
            if (e instanceof Horse h && h.isAlive()) {
                locked = h;
            }
        }

        if (locked != null && isHorseEligible(locked, playerTarget, mgr)) {
            if (horseDebugTick(20)) {
                horseDebug("horse scan: scanned={} eligible={} selected={} (locked)", horses.size(), 1, locked.getId());
            }
            return locked;
        }

        for (Horse horse : horses) {
            scanned++;
            if (!isHorseEligible(horse, playerTarget, mgr)) {
                continue;
            }
            eligible++;

            double dist = bot.distanceToSqr(horse);
            if (dist < bestDist) {
                bestDist = dist;
                best = horse;
            }
        }

        if (best != null) {
            horseTargetId = best.getId();
            horseTargetLockTicks = 120;
        }

        if (horseDebugTick(20)) {
            horseDebug("horse scan: scanned={} eligible={} selected={}", scanned, eligible, best != null ? best.getId() : -1);
        }

        return best;
    }

    /**
     * Adult, alive, not marked inaccessible, and with no rider or this bot as rider.
     */
    private boolean isHorseEligible(Horse horse, ServerPlayer playerTarget, BotManagerImpl mgr) {
        if (horse == null || !horse.isAlive() || horse.isBaby()) return false;
        if (mgr != null && mgr.isHorseInaccessible(horse)) return false;

        Entity passenger = horse.getFirstPassenger();
        return passenger == null || passenger == bot;
    }

    private void moveTowardHorse(Horse horse, BotManagerImpl mgr) {
        Vec3 target = horse.position();
        boolean astarHasPath = false;

        if (mgr.isAStarEnabled()) {
            if (astar.isCurrentlyParkouring()) {
                astar.executeParkourTick();
                return;
            }
            Vec3 wp = astar.getWaypoint(target);
            if (wp != null) {
                target = wp;
                astarHasPath = true;
            }
        }

        dumbStarMove(target, astarHasPath, horse);
    }

    /**
     * Tries the normal interaction with a saddle in hand, then fills the saddle slot directly if
     * that did not take. Needs the action cooldown at zero and sets it to 8.
     */
    private void trySaddleHorse(Horse horse) {
        if (!ensureSaddleInMainHand()) {
            horseDebug("cannot saddle horse {}: no saddle available/equipped", horse.getId());
            return;
        }

        if (horseActionCooldown > 0) {
            if (horseDebugTick(10)) {
                horseDebug("saddle cooldown active {} ticks", horseActionCooldown);
            }
            return;
        }

        bot.swing(InteractionHand.MAIN_HAND);
        horse.mobInteract(bot, InteractionHand.MAIN_HAND);

        if (horse.getItemBySlot(EquipmentSlot.SADDLE).getItem() != Items.SADDLE) {
            horse.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
            horseDebug("forced saddle slot on horse {}", horse.getId());
        } else {
            horseDebug("vanilla saddle interact succeeded horse {}", horse.getId());
        }
        horseActionCooldown = 8;
    }

    private boolean ensureSaddleInMainHand() {
        if (equipMainHandItem(Items.SADDLE)) return true;

        bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.SADDLE));
        bot.broadcastEquipment();
        horseDebug("fallback saddle injected to bot main hand");
        return true;
    }

    /**
     * True if the main hand already holds the item. Otherwise a one-item copy of the first
     * matching inventory stack is put in the main hand; this code leaves the inventory stack
     * unchanged. False when none is owned.
     */
    private boolean equipMainHandItem(Item item) {
        ItemStack current = bot.getItemBySlot(EquipmentSlot.MAINHAND);
        if (!current.isEmpty() && current.getItem() == item) return true;

        for (int i = 0; i < bot.getInventory().getContainerSize(); i++) {
            ItemStack stack = bot.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == item) {
                ItemStack one = stack.copy();
                one.setCount(1);
                bot.setItemSlot(EquipmentSlot.MAINHAND, one);
                bot.broadcastEquipment();
                return true;
            }
        }

        return false;
    }

    private double horizontalDistanceXZ(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Steers a ridden horse by comparing its flat facing with the direction to the A* waypoint or
     * the target. The dot product shows alignment and the cross product the side; a positive cross
     * gives a positive xxa, which is read below as left. With dot under -0.70 (more than about 134
     * degrees off) it turns hard and creeps at 0.25. Otherwise it steers at 0.8 once cross passes
     * 0.1 and runs at full speed unless dot is under -0.35.
     */
    private void steerHorseTowards(Vec3 chaseTarget) {
        if (!(bot.getVehicle() instanceof Horse horse)) return;

        bot.setShiftKeyDown(false);
        horse.setEating(false);
        horse.clearStanding();

        BotManagerImpl mgr = TerminatorStarMod.getInstance().getManager();
        Vec3 navTarget = chaseTarget;
        if (mgr.isAStarEnabled() && !astar.isCurrentlyParkouring()) {
            Vec3 wp = astar.getWaypoint(chaseTarget);
            if (wp != null) {
                navTarget = wp;
            }
        }

        Vec3 toTarget = new Vec3(navTarget.x - horse.getX(), 0.0, navTarget.z - horse.getZ());
        if (toTarget.lengthSqr() < 0.09) {
            bot.xxa = 0.0f;
            bot.zza = 0.0f;
            bot.getMovement().stopWalk();
            return;
        }

        bot.lookAt(navTarget.add(0.0, 1.2, 0.0));

        Vec3 desiredDir = toTarget.normalize();
        Vec3 horseDir = horse.getForward();
        horseDir = new Vec3(horseDir.x, 0.0, horseDir.z);
        // A horse with no flat facing uses the desired direction instead, which makes dot 1.
        if (horseDir.lengthSqr() < 1.0e-6) {
            horseDir = desiredDir;
        } else {
            horseDir = horseDir.normalize();
        }

        double dot = desiredDir.dot(horseDir);
        double cross = horseDir.x * desiredDir.z - horseDir.z * desiredDir.x;
        LivingEntity controller = horse.getControllingPassenger();
        boolean botControlsHorse = (controller == bot);

        // Any hurt time starts a fresh 12-call grace.
        if (horse.hurtTime > 0) {
            horseKnockbackGraceTicks = 12;
        }

        // After horse knockback, do not fight the rider controls for several ticks.
        if (horseKnockbackGraceTicks > 0) {
            bot.xxa = 0.0f;
            bot.zza = 0.0f;
            bot.setJumping(false);
            bot.setSprinting(false);
            bot.setSyntheticClientInput(new Input(false, false, false, false, false, false, false));
            bot.getMovement().stopWalk();
            if (horseDebugTick(5)) {
                horseDebug("knockback grace active={} horseHurtTime={} speed={} controls={}", horseKnockbackGraceTicks,
                    horse.hurtTime,
                    String.format(Locale.ROOT, "%.3f", Math.sqrt(horse.getDeltaMovement().x * horse.getDeltaMovement().x + horse.getDeltaMovement().z * horse.getDeltaMovement().z)),
                    botControlsHorse);
            }
            return;
        }

        // Large heading error: turn first, creep second.
        if (dot < -0.70) {
            bot.xxa = (cross >= 0.0) ? 1.0f : -1.0f;
            bot.zza = 0.25f;
        } else {
            bot.xxa = (cross > 0.1) ? 0.8f : ((cross < -0.1) ? -0.8f : 0.0f);
            bot.zza = (dot > -0.35) ? 1.0f : 0.45f;
        }

        // Jumps only when the horse is grounded, stalled for 4 calls, more than a block from the
        // waypoint, and the waypoint is over 1.15 blocks higher.
        boolean shouldJump = horse.onGround()
            && horseNoMoveTicks >= 4
            && toTarget.lengthSqr() > 1.0
            && navTarget.y > horse.getY() + 1.15;
        bot.setJumping(shouldJump);

        boolean left = bot.xxa > 0.15f;
        boolean right = bot.xxa < -0.15f;
        boolean forward = bot.zza > 0.05f;
        boolean backward = bot.zza < -0.05f;
        boolean sprint = bot.zza > 0.70f;
        bot.setSyntheticClientInput(new Input(forward, backward, left, right, shouldJump, false, sprint));

        Vec3 horseVel = horse.getDeltaMovement();
        double horseHorizSpeed = Math.sqrt(horseVel.x * horseVel.x + horseVel.z * horseVel.z);
        // Stall counter shared with the stuck dismount in handleHorseRoutine: forward input with
        // speed under 0.05 adds one.
        if (forward && horseHorizSpeed < 0.05) {
            horseNoMoveTicks++;
        } else {
            horseNoMoveTicks = 0;
        }

        bot.setSprinting(bot.zza > 0.0f);
        bot.getMovement().stopWalk();

        if (horseDebugTick(5)) {
            horseDebug("steer horseId={} nav=({},{},{}) dot={} cross={} xxa={} zza={} jump={} sprint={} speed={} controls={} noMoveTicks={}",
                horse.getId(),
                String.format(Locale.ROOT, "%.1f", navTarget.x),
                String.format(Locale.ROOT, "%.1f", navTarget.y),
                String.format(Locale.ROOT, "%.1f", navTarget.z),
                String.format(Locale.ROOT, "%.3f", dot),
                String.format(Locale.ROOT, "%.3f", cross),
                String.format(Locale.ROOT, "%.2f", bot.xxa),
                String.format(Locale.ROOT, "%.2f", bot.zza),
                shouldJump,
                bot.isSprinting(),
                String.format(Locale.ROOT, "%.3f", Math.sqrt(horse.getDeltaMovement().x * horse.getDeltaMovement().x + horse.getDeltaMovement().z * horse.getDeltaMovement().z)),
                botControlsHorse,
                horseNoMoveTicks);
        }
    }

    /**
     * True only with debug on and when bot.tickDelay allows; an interval under 1 is raised to 1.
     */
    private boolean horseDebugTick(int interval) {
        if (!horseDebugEnabled()) {
            return false;
        }
        return bot.tickDelay(Math.max(1, interval));
    }

    /**
     * Horse logging follows the manager's A* debug switch.
     */
    private boolean horseDebugEnabled() {
        BotManagerImpl mgr = TerminatorStarMod.getInstance().getManager();
        return mgr != null && mgr.isDebugAStar();
    }

    /**
     * Puts the bot's profile name first among the arguments so every message starts with
     * [HORSE][name].
     */
    private void horseDebug(String fmt, Object... args) {
        if (!horseDebugEnabled()) {
            return;
        }
        Object[] all = new Object[args.length + 1];
        all[0] = bot.getGameProfile().name();
        System.arraycopy(args, 0, all, 1, args.length);
        TerminatorStarMod.LOGGER.info("[HORSE][{}] " + fmt, all);
    }

    /**
     * Swims by shaping velocity: 60 percent of the old velocity plus 40 percent of a 0.15-speed
     * push along the look direction, tilted up when the target is higher, plus a 0.02 lift.
     */
    private void swimToward(ServerPlayer target) {
        bot.getMovement().setShouldBeSwimming(true);
        if (!bot.isSwimming()) {
            bot.setSwimming(true);
            bot.setSprinting(true);
            bot.setPose(Pose.SWIMMING);
            bot.sendDirtyMetadata();
        }
        bot.lookAt(target.position());
        Vec3 lookDir = bot.getForward().normalize();
        double speed = 0.15;
        if (target.getY() > bot.getY()) lookDir = lookDir.add(0, 0.12, 0).normalize();
        Vec3 targetVel = lookDir.scale(speed);
        bot.setVelocity(bot.getVelocity().scale(0.6).add(targetVel.scale(0.4)).add(0, 0.02, 0));
    }

    /**
     * Moves toward a point. Without A* it keeps a detour point until reached within 2 blocks or 40
     * calls pass. It probes the straight line up to 6 blocks for a blocked cell; if it finds one,
     * it tries side points at 45 to 145 degrees either side on radii 5.5, then 8.5. It opens doors
     * it walks into, refuses Nether drops over lava, and chooses jumps from height, obstacles and
     * ceiling.
     */
    private void dumbStarMove(Vec3 finalTarget, boolean isAStarActive, LivingEntity lookTarget) {
        if (!isAStarActive && currentDetourPos != null) {
            double distToDetour = bot.position().distanceTo(currentDetourPos);
            if (distToDetour < 2.0 || detourStuckTimer-- <= 0) { currentDetourPos = null; }
            else finalTarget = currentDetourPos;
        }
        double distToFinal = bot.position().distanceTo(finalTarget);

        if (bot.horizontalCollision) {
            BlockPos front = bot.blockPosition().relative(bot.getDirection());
            // A closed door, gate or trapdoor ahead or at the feet is opened, and that ends the
            // call.
            if (attemptInteract(front) || attemptInteract(bot.blockPosition())) return;
        }

        if (!isAStarActive && currentDetourPos == null && bot.onGround()) {
            Vec3 dirToFinal = finalTarget.subtract(bot.position()).normalize();
            boolean pathIsBlocked = false;
            double scanDist = Math.min(distToFinal, 6.0);

            for (double d = 1.0; d <= scanDist; d += 1.0) {
                Vec3 checkVec = bot.position().add(dirToFinal.scale(d));
                BlockPos checkPos = BlockPos.containing(checkVec);
                if (isPathBlocked(checkPos)) {
                    pathIsBlocked = true;
                    // The blocked cell may be a closed door, so opening it is tried, and the
                    // detour search runs anyway.
                    attemptInteract(checkPos);
                    break;
                }
            }
            if (pathIsBlocked) {
                // Angles alternate sides from narrow to wide, so the first free point is the one
                // nearest the straight line.
                int[] angles = {45, -45, 65, -65, 90, -90, 145, -145};
                double[] radii = {5.5, 8.5};
                for (double radius : radii) {
                    if (currentDetourPos != null) break;
                    for (int angle : angles) {
                        double rad = Math.toRadians(angle);
                        double cos = Math.cos(rad); double sin = Math.sin(rad);
                        double nx = dirToFinal.x * cos - dirToFinal.z * sin;
                        double nz = dirToFinal.x * sin + dirToFinal.z * cos;
                        Vec3 trialVec = new Vec3(nx, 0, nz).normalize().scale(radius);
                        Vec3 potentialDetour = bot.position().add(trialVec);
                        BlockPos tp = BlockPos.containing(potentialDetour);
                        // A detour point must not be blocked and must not have lava under it.
                        if (!isPathBlocked(tp) && !bot.level().getBlockState(tp.below()).is(Blocks.LAVA)) {
                            currentDetourPos = potentialDetour; detourStuckTimer = 40;
                            finalTarget = currentDetourPos;
                            break;
                        }
                    }
                }
            }
        }

        Vec3 moveDir = finalTarget.subtract(bot.position()).normalize();

        Vec3 lookAheadOffset = moveDir.scale(1.5);
        BlockPos lookAheadBlock = BlockPos.containing(bot.position().add(lookAheadOffset));

        // A cliff is a non-solid block under the spot 1.5 ahead. Only in the Nether is it tested
        // for lava, with downward rays from the feet and eye positions moved ahead.
        boolean isCliff = !bot.level().getBlockState(lookAheadBlock.below()).isSolid();
        boolean unsafeLavaDrop = false;

        if (bot.level().dimension() == Level.NETHER && isCliff) {
            Vec3 feetCheck = bot.position().add(lookAheadOffset);
            Vec3 eyeCheck = bot.getEyePosition().add(lookAheadOffset);
            if (isLavaBelow(feetCheck) || isLavaBelow(eyeCheck)) {
                unsafeLavaDrop = true;
            }
        }

        // Over lava the bot crouches and backs off at 0.2 speed. The time is stored so the jump
        // used without A* waits more than 5 ticks after it.
        if (unsafeLavaDrop) {
            lastSafetySneakTime = bot.getServer().getTickCount();
            bot.setShiftKeyDown(true);
            bot.setPose(Pose.CROUCHING);
            bot.sendDirtyMetadata();
            bot.getMovement().stopWalk();
            bot.getMovement().walk(moveDir.scale(-0.2));
            return;
        } else {
            bot.setSprinting(true);
            if (bot.isShiftKeyDown()) {
                bot.setShiftKeyDown(false);
                bot.setPose(Pose.STANDING);
                bot.sendDirtyMetadata();
            }
        }

        // With a 2 percent chance per call the bot glances at the look target. Otherwise it looks
        // 1.5 above the point on land, or 0.5 above in water or lava.
        if (lookTarget != null && Math.random() < 0.020) {
            bot.lookAt(lookTarget.getEyePosition());
        } else {
            if (!bot.isBotInWater() && !bot.isBotInLava()) {
                bot.lookAt(finalTarget.add(0, 1.5, 0));
            } else {
                bot.lookAt(finalTarget.add(0, 0.5, 0));
            }
        }

        if (!bot.isBotInWater() && !bot.isBotInLava()) {
            bot.getMovement().walk(moveDir);
            if (bot.onGround()) {
                BlockPos pos = bot.blockPosition();
                BlockPos ahead = pos.relative(bot.getDirection());

                BlockState aheadState = bot.level().getBlockState(ahead);
                BlockState aboveAhead = bot.level().getBlockState(ahead.above());

                double horizontalToFinal = Math.hypot(finalTarget.x - bot.getX(), finalTarget.z - bot.getZ());
                // A point over 0.5 higher but more than 6 away horizontally is a far vertical
                // chase, and it suppresses jumps.
                boolean farVerticalChase = finalTarget.y > bot.getY() + 0.5 && horizontalToFinal > 6.0;

                // Any collision two blocks above the feet counts as a ceiling and blocks most
                // jumps.
                boolean hasCeiling = !bot.level().getBlockState(pos.above(2))
                    .getCollisionShape(bot.level(), pos.above(2)).isEmpty();

                // Jump order: a higher point that is near; a solid block or wall ahead with room
                // above it; the A* sprint-jump request; or, without A*, a free hop unless a
                // lava-drop crouch came within 5 ticks or a ceiling or far chase forbids it.
                if (finalTarget.y > bot.getY() + 0.5 && !farVerticalChase) {
                    if (!hasCeiling) {
                        bot.jump();
                    }
                } else if ((bot.horizontalCollision || aheadState.isSolid()) && !aboveAhead.isSolid()) {
                    if (!hasCeiling) {
                        bot.jump();
                    }
                } else if (isAStarActive && astar.shouldSprintJump()) {
                    bot.jump();
                } else if (!isAStarActive && bot.getServer().getTickCount() - lastSafetySneakTime > 5 && !hasCeiling && !farVerticalChase) {
                    bot.jump();
                }
            }
        } else {
            // In water or lava, movement goes through swimTowardNode. When chasing a player on
            // land from water, the aim is raised to a block above the point and at least 0.35
            // above the bot, and the bot jumps at a wall or a shore exit.
            Vec3 swimTarget = finalTarget;
            if (bot.isBotInWater() && lookTarget instanceof ServerPlayer chasePlayer && isTargetOutOfWater(chasePlayer)) {
                double boostedY = Math.max(finalTarget.y + 1.0, bot.getY() + 0.35);
                swimTarget = new Vec3(finalTarget.x, boostedY, finalTarget.z);
                if (bot.horizontalCollision || hasShorelineExitAhead()) {
                    bot.getMovement().jump();
                }
            }
            bot.getMovement().swimTowardNode(swimTarget);
        }
    }

    /**
     * True when the block ahead has clear, fluid-free space at feet and head height over a dry
     * block that blocks motion or has a sturdy top, so the bot can step out there.
     */
    private boolean hasShorelineExitAhead() {
        Direction facing = bot.getDirection();
        BlockPos ahead = bot.blockPosition().relative(facing);
        BlockPos aheadBelow = ahead.below();

        BlockState aheadState = bot.level().getBlockState(ahead);
        BlockState aheadAboveState = bot.level().getBlockState(ahead.above());
        BlockState belowState = bot.level().getBlockState(aheadBelow);

        boolean clearFeet = aheadState.getCollisionShape(bot.level(), ahead).isEmpty() && aheadState.getFluidState().isEmpty();
        boolean clearHead = aheadAboveState.getCollisionShape(bot.level(), ahead.above()).isEmpty() && aheadAboveState.getFluidState().isEmpty();
        boolean solidBelow = !belowState.isAir()
            && belowState.getFluidState().isEmpty()
            && (belowState.blocksMotion() || belowState.isFaceSturdy(bot.level(), aheadBelow, Direction.UP));

        return clearFeet && clearHead && solidBelow;
    }

    /**
     * Decides pillaring toward a target at least 8 higher and more than 1.5 above. It refuses a
     * climb under 20 degrees below a height of 12, a walkable stair, an A* path that already
     * climbs enough, and a one-block step in front. It then needs a broken direct route, a target
     * on isolated support, or a height of 12 or more.
     */
    private boolean shouldUseTowering(ServerPlayer target, double yDiff, double horizontalDist, double lookAngle) {
        if (target == null || !isCloseEnoughForTowering(target)) {
            return false;
        }

        if (yDiff < 8.0 || target.getY() <= bot.getY() + 1.5) {
            return false;
        }

        if (lookAngle < 20.0 && yDiff < 12.0) {
            return false;
        }

        if (hasStairLikeRouteAhead(target)) {
            return false;
        }

        if (hasAStarAscendingRoute(target)) {
            return false;
        }

        BlockPos front = bot.blockPosition().relative(bot.getDirection());
        if (isTrulySolid(front) && !isTrulySolid(front.above())) {
            return false;
        }

        boolean directVerticalNeed = isDirectChaseUnsupported(target);
        boolean isolatedSupport = isTargetOnIsolatedSupport(target);
        return directVerticalNeed || isolatedSupport || yDiff >= 12.0;
    }

    /**
     * Forces a straight pillar for a target at least 3 higher and in towering range, with the bot
     * dry and on foot, and the target offset more than 0.6 on X or Z.
     */
    private boolean shouldForceCloseVerticalPillar(ServerPlayer target, double yDiff, double horizontalDist) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (yDiff < 3.0 || !isCloseEnoughForTowering(target)) {
            return false;
        }
        if (bot.isBotInWater() || bot.isBotInLava() || bot.getVehicle() != null) {
            return false;
        }
        return Math.abs(target.getX() - bot.getX()) > 0.6
            || Math.abs(target.getZ() - bot.getZ()) > 0.6;
    }

    /**
     * Bridge assist for a target between 2 below and 6 above, more than 3 away horizontally, with
     * no stair route. Once phase 1 is set, it stays on while those hold; otherwise it needs a
     * broken direct route.
     */
    private boolean shouldUseBridgeAssist(ServerPlayer target, double yDiff, double horizontalDist) {
        if (target == null || !isCloseEnoughForTowering(target)) {
            return false;
        }
        if (yDiff < -2.0 || yDiff > 6.0) {
            return false;
        }
        if (horizontalDist <= 3.0) {
            return false;
        }
        if (hasStairLikeRouteAhead(target)) {
            return false;
        }

        if (skybaseBridgePhase == 1) {
            return true;
        }

        return isDirectChaseUnsupported(target);
    }

    private boolean isCloseEnoughForTowering(ServerPlayer target) {
        return bot.isWithinToweringRange(target, MAX_TOWERING_AXIS_DISTANCE);
    }

    /**
     * Walks up to 8 one-block steps toward the target, each needing a standable spot at most one
     * up or one down. A missing spot or a rise above 1 gives false. True needs a total rise of 2
     * or more, as with rises of 0, 1, 0, 1, 0, 0, 0, 0.
     */
    private boolean hasStairLikeRouteAhead(ServerPlayer target) {
        Vec3 toTarget = target.position().subtract(bot.position());
        Vec3 flatDir = new Vec3(toTarget.x, 0.0, toTarget.z);
        if (flatDir.lengthSqr() < 1.0e-6) {
            return false;
        }
        flatDir = flatDir.normalize();

        int currentY = bot.blockPosition().getY();
        int rises = 0;

        for (int step = 1; step <= 8; step++) {
            BlockPos column = BlockPos.containing(bot.position().add(flatDir.scale(step)));
            int reachableY = findReachableFeetY(column, currentY);
            if (reachableY == Integer.MIN_VALUE) {
                return false;
            }

            int rise = reachableY - currentY;
            if (rise > 1) {
                return false;
            }

            if (rise > 0) {
                rises += rise;
            }
            currentY = reachableY;
        }

        return rises >= 2;
    }

    /**
     * Tries one above, then level, then one below, and returns the first with a non-air,
     * fluid-free floor and two clear blocks. Integer.MIN_VALUE means none.
     */
    private int findReachableFeetY(BlockPos column, int currentY) {
        for (int y = currentY + 1; y >= currentY - 1; y--) {
            BlockPos feet = new BlockPos(column.getX(), y, column.getZ());
            if (!isTrulySolid(feet.below()) || !hasBodySpace(feet)) {
                continue;
            }
            return y;
        }
        return Integer.MIN_VALUE;
    }

    private boolean hasBodySpace(BlockPos feet) {
        BlockState atFeet = bot.level().getBlockState(feet);
        BlockState atHead = bot.level().getBlockState(feet.above());
        return atFeet.getCollisionShape(bot.level(), feet).isEmpty()
            && atHead.getCollisionShape(bot.level(), feet.above()).isEmpty();
    }

    /**
     * Reads the current A* path: among up to 15 nodes from the current index, does any rise far
     * enough above the bot's block Y? The needed rise is the height gap clamped to 1..6, so a bot
     * at 64 with a target at 80 needs a node at 70 or higher.
     */
    private boolean hasAStarAscendingRoute(ServerPlayer target) {
        if (target.getY() <= bot.getY()) {
            return false;
        }

        List<BlockPos> path = astar.getCurrentPath();
        if (path == null || path.size() < 2) {
            return false;
        }

        int idx = Math.max(0, astar.getPathIndex());
        if (idx >= path.size()) {
            return false;
        }

        int botY = bot.blockPosition().getY();
        int targetY = target.blockPosition().getY();
        int requiredRise = Math.max(1, Math.min(6, targetY - botY));
        int maxIndex = Math.min(path.size() - 1, idx + 14);
        int highestRise = 0;

        for (int i = idx; i <= maxIndex; i++) {
            highestRise = Math.max(highestRise, path.get(i).getY() - botY);
        }

        return highestRise >= requiredRise;
    }

    /**
     * Probes 1.4 blocks toward the target; a missing floor or a two-high wall means walking
     * straight will not work. A target directly overhead gives false.
     */
    private boolean isDirectChaseUnsupported(ServerPlayer target) {
        Vec3 toTarget = target.position().subtract(bot.position());
        Vec3 flatDir = new Vec3(toTarget.x, 0.0, toTarget.z);
        if (flatDir.lengthSqr() < 1.0e-6) {
            return false;
        }
        flatDir = flatDir.normalize();

        BlockPos ahead = BlockPos.containing(bot.position().add(flatDir.scale(1.4)));
        boolean missingSupport = !isTrulySolid(ahead.below());
        boolean verticalWall = isTrulySolid(ahead) && isTrulySolid(ahead.above());
        return missingSupport || verticalWall;
    }

    /**
     * A target over a non-solid block, or on a block with at most one solid side neighbour of
     * four, is on isolated support.
     */
    private boolean isTargetOnIsolatedSupport(ServerPlayer target) {
        BlockPos support = target.blockPosition().below();
        if (!isTrulySolid(support)) {
            return true;
        }

        int neighborSupports = 0;
        if (isTrulySolid(support.north())) {
            neighborSupports++;
        }
        if (isTrulySolid(support.south())) {
            neighborSupports++;
        }
        if (isTrulySolid(support.east())) {
            neighborSupports++;
        }
        if (isTrulySolid(support.west())) {
            neighborSupports++;
        }

        return neighborSupports <= 1;
    }

    /**
     * Returns every towering field to its start value, including the MAX_VALUE and -200 sentinels,
     * and stands the bot up if needed.
     */
    private void resetTowerState() {
        isTowering = false;
        assignedToTower = false;
        towerAssignmentChecked = false;
        skybaseBridgePhase = 0;
        bridgeTimer = 0;
        lastTowerProgressDist = Double.MAX_VALUE;
        lastTowerPlaceTick = -200;
        if (bot.isShiftKeyDown() || bot.getPose() != Pose.STANDING) {
            bot.setShiftKeyDown(false);
            bot.setPose(Pose.STANDING);
            bot.sendDirtyMetadata();
        }
    }

    /**
     * Blocked means a hazard at the legs or below (lava, fire, powder snow, or a berry bush at the
     * legs), or a colliding block at the legs that is not a door or gate and has a solid head
     * block, or is a single solid block while the block two above the bot is solid.
     */
    private boolean isPathBlocked(BlockPos pos) {
        BlockState legs = bot.level().getBlockState(pos);
        BlockState head = bot.level().getBlockState(pos.above());
        BlockState ground = bot.level().getBlockState(pos.below());
        if (legs.is(Blocks.LAVA) || ground.is(Blocks.LAVA)) return true;
        if (legs.is(Blocks.FIRE) || ground.is(Blocks.FIRE)) return true;
        if (legs.is(Blocks.POWDER_SNOW) || ground.is(Blocks.POWDER_SNOW)) return true;
        if (legs.is(Blocks.SWEET_BERRY_BUSH)) return true;
        if (!legs.isSolid() && !head.isSolid()) return false;
        if (legs.getCollisionShape(bot.level(), pos).isEmpty()) return false;
        if (legs.is(BlockTags.DOORS) || legs.is(BlockTags.FENCE_GATES)) return false;
        if (legs.isSolid() && !head.isSolid()) {
            if (bot.level().getBlockState(bot.blockPosition().above(2)).isSolid()) return true;
            return false;
        }
        if (legs.isSolid() && head.isSolid()) return true;
        return false;
    }

    /**
     * Any non-air block without fluid counts, so blocks with no collision count as well.
     */
    private boolean isTrulySolid(BlockPos pos) {
        BlockState s = bot.level().getBlockState(pos);
        return !s.isAir() && s.getFluidState().isEmpty();
    }

    /**
     * Opens a closed door, fence gate or trapdoor with the block's own use action, as a click on
     * its top face. It returns true only when it tried, and callers treat that as the call's
     * action.
     */
    private boolean attemptInteract(BlockPos pos) {
        BlockState state = bot.level().getBlockState(pos);
        boolean isDoor = state.is(BlockTags.DOORS);        boolean isGate = state.is(BlockTags.FENCE_GATES);        boolean isTrap = state.is(BlockTags.TRAPDOORS);        if (isDoor || isGate || isTrap) {
            boolean isOpen = false;
            // Blocks without an OPEN property are treated as closed.
            try { if (state.hasProperty(BlockStateProperties.OPEN)) isOpen = state.getValue(BlockStateProperties.OPEN); } catch(Exception e){}
            if (!isOpen) {
                bot.getMovement().stopWalk();
                bot.lookAt(Vec3.atCenterOf(pos));
                bot.swing(InteractionHand.MAIN_HAND);
                if (bot.level() instanceof ServerLevel sl) {
                    state.useWithoutItem(bot.level(), bot, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Lifts the bot in water toward a player more than a block higher: it places leaves at its
     * feet cell and launches upward at 0.3. With water at head height it only floats up a little
     * and declines.
     */
    private boolean handleWaterBuilding(ServerPlayer target) {
        if (bot.shouldForceDryPhysics()) return false;
        if (target.getY() <= bot.getY() + 1.0) return false;
        BlockPos current = bot.blockPosition();
        if (!bot.level().getBlockState(current.above()).getFluidState().isEmpty()) {
            bot.addVelocity(new Vec3(0, 0.05, 0));
            return false;
        }
        if (!bot.canPlaceLeafAt(current)) return false;
        bot.lookAt(Vec3.atCenterOf(current));
        bot.setVelocity(new Vec3(0, 0.3, 0));
        bot.placeBlock(current, Blocks.OAK_LEAVES);
        bot.getMovement().setShouldBeSwimming(true);
        bot.setSwimming(true);
        bot.setPose(Pose.SWIMMING);
        bot.sendDirtyMetadata();
        return true;
    }

    /**
     * Triggers a fall save only when airborne, unmounted, dry, not in a planned A* fall, and
     * falling faster than 0.6 per tick. A collision must lie within a 10-block ray below, with the
     * landing 0 to 4.5 blocks away.
     */
    private void handleMLG() {
        if (bot.onGround() || isBoatClutching || mlgCooldown > 0 || bot.getVehicle() != null || mlgWaterPos != null) return;
        if (astar.isPlannedFall()) return;
        if (bot.isBotInWater() || bot.isBotInLava()) return;
        if (bot.getMovement().velocity.y > -0.6) return;

        Vec3 currentPos = bot.position();
        Vec3 downRay = currentPos.add(0, -10.0, 0);
        BlockHitResult groundResult = bot.level().clip(new ClipContext(currentPos, downRay, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bot));

        if (groundResult.getType() != HitResult.Type.BLOCK) return;

        BlockPos groundBlockPos = groundResult.getBlockPos();
        // Gap from the bot's feet down to the top face of the hit block.
        double distToGround = currentPos.y - (groundBlockPos.getY() + 1.0);

        if (distToGround > 4.5 || distToGround < 0.0) return;

        doMLG(groundBlockPos);
    }

    /**
     * Boat or water: always a boat in the Nether, else a coin flip, but a small pool at the
     * landing forces water. The boat spawns at landing height under the bot. Water goes one above
     * the ground block if that cell is replaceable and not already water. Fall tracking resets in
     * every branch except a failed water placement.
     */
    private void doMLG(BlockPos groundBlockPos) {
        mlgCooldown = 40;
        boolean isNether = bot.level().dimension() == Level.NETHER;
        boolean smallWaterPatchAtLanding = isSmallWaterPatchAtLanding(groundBlockPos);
        boolean useBoat = isNether || (!smallWaterPatchAtLanding && Math.random() < 0.5);

        if (useBoat) {
            bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.OAK_BOAT));
            bot.broadcastEquipment();
            bot.setXRot(90.0f);

            double boatY = groundBlockPos.getY() + 1.0;
            Boat boat = new Boat(EntityType.OAK_BOAT, bot.level(), () -> Items.OAK_BOAT);
            boat.setPos(bot.getX(), boatY, bot.getZ());
            boat.setYRot(bot.getYRot());
            bot.level().addFreshEntity(boat);
            botSpawnedBoats.add(boat.getId());

            bot.swing(InteractionHand.MAIN_HAND);
            bot.startRiding(boat, true, true);

            bot.fallDistance = 0;
            bot.getMovement().resetFallTracking();

            isBoatClutching = true;
            boatCleanupTicks = 0;
        } else {
            bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WATER_BUCKET));
            bot.broadcastEquipment();
            bot.setXRot(90.0f);

            BlockPos waterPos = groundBlockPos.above();

            if (!bot.level().getFluidState(waterPos).is(FluidTags.WATER)) {
                if (bot.level().getBlockState(waterPos).canBeReplaced()) {
                    bot.level().setBlock(waterPos, Blocks.WATER.defaultBlockState(), 3);
                    bot.swing(InteractionHand.MAIN_HAND);

                    bot.fallDistance = 0;
                    bot.getMovement().resetFallTracking();

                    mlgWaterPos = waterPos;
                    mlgCleanupTicks = 0;
                }
            } else {
                bot.fallDistance = 0;
                bot.getMovement().resetFallTracking();
            }
        }
    }

    /**
     * True when the landing cell already holds water with fewer than 5 surface sources in its
     * 5-by-5 square; boat clutching is then skipped.
     */
    private boolean isSmallWaterPatchAtLanding(BlockPos groundBlockPos) {
        BlockPos landingWaterPos = groundBlockPos.above();
        if (!bot.level().getFluidState(landingWaterPos).is(FluidTags.WATER)) {
            return false;
        }
        return countNearbyWaterSurfaceBlocks(landingWaterPos, BOAT_WATER_CLUSTER_RADIUS) < BOAT_MIN_WATER_CLUSTER_BLOCKS;
    }

    /**
     * Sneaky approach, tried in windows of 600 calls with one 50 percent roll each. When the
     * player moves toward the bot out of its sight and within 35 blocks, a further 50 percent roll
     * makes the bot crouch and choose to creep (50), wander (25) or stand (25). A failed entry
     * roll gives up for the rest of the window. Seeing the player or being over 45 blocks away
     * ends it.
     */
    private boolean handleSneakyPlay(ServerPlayer player) {
        if (player == null) return false;

        if (sneakyWindowTimer-- <= 0) {
            sneakyWindowTimer = 600;
            sneakyChanceSuccess = new Random().nextBoolean();
        }

        if (!sneakyChanceSuccess) {
            if (isSneakyMode) {
                isSneakyMode = false;
                bot.setShiftKeyDown(false);
                bot.setPose(Pose.STANDING);
                bot.sendDirtyMetadata();
            }
            return false;
        }

        boolean canSeePlayer = bot.canSee(player.position().add(0, player.getEyeHeight(), 0));
        Vec3 toBot = bot.position().subtract(player.position()).normalize();

        boolean movingTowards = player.getDeltaMovement().dot(toBot) > 0.01;
        boolean shouldSneak = movingTowards && !canSeePlayer && bot.distanceTo(player.position()) < 35.0;

        if (shouldSneak) {
            if (!isSneakyMode) {
                if (Math.random() < 0.50) {
                    isSneakyMode = true;
                    bot.setShiftKeyDown(true);
                    bot.setPose(Pose.CROUCHING);
                    bot.sendDirtyMetadata();

                    double roll = Math.random();
                    if (roll < 0.50) {
                        sneakyBehaviorType = 0;
                    } else if (roll < 0.75) {
                        sneakyBehaviorType = 1;
                    } else {
                        sneakyBehaviorType = 2;
                    }

                } else {
                    sneakyChanceSuccess = false;
                }
            }
        } else if (canSeePlayer || bot.distanceTo(player.position()) > 45.0) {
            if (isSneakyMode) {
                isSneakyMode = false;
                sneakyBehaviorType = -1;
                bot.setShiftKeyDown(false);
                bot.setPose(Pose.STANDING);
                bot.sendDirtyMetadata();
            }
            return false;
        }

        if (isSneakyMode) {
            switch (sneakyBehaviorType) {
                case 0:
                    Vec3 dirToPlayer = player.position().subtract(bot.position()).normalize();
                    bot.getMovement().walk(dirToPlayer.scale(0.5));
                    break;

                case 1:
                    if (sneakyIdleTargetPos == null || bot.distanceTo(sneakyIdleTargetPos) < 1.5) {
                        sneakyIdleTargetPos = bot.position().add(
                                (Math.random() - 0.5) * 10.0, 0, (Math.random() - 0.5) * 10.0
                        );
                    }
                    bot.getMovement().walk(sneakyIdleTargetPos.subtract(bot.position()).normalize().scale(0.5));
                    break;

                case 2:
                default:
                    bot.getMovement().stopWalk();
                    break;
            }

            // Every 50 to 119 calls the bot either stares at a random entity within 12 blocks (40
            // percent) or picks a random point to look at.
            if (sneakyIdleTimer-- <= 0) {
                sneakyIdleTimer = 50 + new Random().nextInt(70);
                double choice = Math.random();
                if (choice < 0.40) {
                    List<Entity> entities = bot.level().getEntities(bot, bot.getBoundingBox().inflate(12.0));
                    if (!entities.isEmpty()) {
                        sneakyLookTarget = entities.get(new Random().nextInt(entities.size()));
                    }
                } else {
                    sneakyIdleTargetPos = bot.position().add(
                            (Math.random() - 0.5) * 15.0, (Math.random() - 0.5) * 5.0, (Math.random() - 0.5) * 15.0
                    );
                    sneakyLookTarget = null;
                }
            }

            if (sneakyLookTarget != null && sneakyLookTarget.isAlive()) {
                bot.lookAt(sneakyLookTarget.getEyePosition());
            } else if (sneakyIdleTargetPos != null) {
                bot.lookAt(sneakyIdleTargetPos);
            }

            return true;
        }

        // Not sneaking and not ending a sneak, the call is left to the rest of runAI.
        return false;
    }

    /**
     * Gap bridging in the Nether near the target. It starts only on the ground at a gap with at
     * least 3 air blocks under the spot ahead and a non-air block beside the top one. Phase 0
     * crouches and steps back until the timer passes 3. Phase 1 aims down at the cell ahead, phase
     * 2 places cobblestone, and phase 3 steps forward while the gap continues, up to 15 blocks.
     */
    private boolean handleSpeedSneakBridging() {
        if (!canPlaceToweringBlocksNearTarget()) { resetBridgeState(); return false; }
        if (!bot.onGround() || bot.isBotInWater() || bot.isBotInLava()) { resetBridgeState(); return false; }
        if (bot.level().dimension() != Level.NETHER) { resetBridgeState(); return false; }

        Vec3 forward = bot.getForward().normalize();
        BlockPos oneAhead = BlockPos.containing(bot.position().add(forward.scale(1.1)));

        if (!isSpeedBridging) {
            if (!bot.level().getBlockState(oneAhead.below()).isAir()) return false;
            boolean isDeepGap = true;
            for (int i = 1; i <= 3; i++) {
                if (!bot.level().getBlockState(oneAhead.below(i)).isAir()) {
                    isDeepGap = false; break;
                }
            }
            if (!isDeepGap) return false;
            boolean hasSupport = false;
            for (Direction d : Direction.values()) {
                if (d == Direction.UP) continue;
                if (!bot.level().getBlockState(oneAhead.below().relative(d)).isAir()) {
                    hasSupport = true; break;
                }
            }
            if (!hasSupport) return false;
        }

        isSpeedBridging = true;
        switch (speedBridgeStepPhase) {
            case 0:
                bot.setShiftKeyDown(true);
                bot.setPose(Pose.CROUCHING);
                bot.sendDirtyMetadata();
                bot.getMovement().stopWalk();
                Vec3 backward = bot.getForward().normalize().scale(-1.0);
                bot.getMovement().walk(backward);

                if (bridgeTimer++ > 3) {
                    speedBridgeStepPhase = 1;
                    bridgeTimer = 0;
                }
                break;
            case 1:
                bot.getMovement().stopWalk();
                Vec3 fwd = bot.getForward().normalize();
                BlockPos target = BlockPos.containing(bot.position().add(fwd.scale(1.1))).below();

                bot.lookAt(Vec3.atCenterOf(target));
                bot.setXRot(82.0f);

                speedBridgeTargetPos = target;
                speedBridgeStepPhase = 2;
                break;
            case 2:
                if (speedBridgeTargetPos != null && bot.level().getBlockState(speedBridgeTargetPos).canBeReplaced()) {
                    bot.placeBlock(speedBridgeTargetPos, Blocks.COBBLESTONE);
                    bot.swing(InteractionHand.MAIN_HAND);
                    bridgedBlockCount++;
                }
                speedBridgeStepPhase = 3;
                bridgeTimer = 0;
                break;
            case 3:
                Vec3 f = bot.getForward().normalize();
                BlockPos nextStep = BlockPos.containing(bot.position().add(f.scale(1.1)));

                if (bot.level().getBlockState(nextStep.below()).isAir() && bridgedBlockCount < 15) {
                    bot.setShiftKeyDown(false);
                    bot.setPose(Pose.STANDING);
                    bot.sendDirtyMetadata();
                    bot.getMovement().walk(bot.getForward().normalize().scale(0.5));
                    if (bridgeTimer++ > 5) {
                        speedBridgeStepPhase = 0;
                        bridgeTimer = 0;
                    }
                } else {
                    resetBridgeState();
                }
                break;
        }
        return true;
    }

    /**
     * Towering must be allowed in the manager and the bot must be within towering range of its
     * target.
     */
    public boolean canPlaceToweringBlocksNearTarget() {
        return TerminatorStarMod.getInstance().getManager().isAllowTowering()
            && bot.isWithinToweringRangeOfTarget(MAX_TOWERING_AXIS_DISTANCE);
    }

    /**
     * Acts only while bridging, so callers can reset on every call without touching the pose.
     */
    private void resetBridgeState() {
        if (isSpeedBridging) {
            isSpeedBridging = false;
            speedBridgeStepPhase = 0;
            bridgedBlockCount = 0;
            speedBridgeTargetPos = null;
            bot.setShiftKeyDown(false);
            bot.setPose(Pose.STANDING);
            bot.sendDirtyMetadata();
        }
    }

    /**
     * Moves to the target's dimension unless a teleport is already underway.
     */
    private void handleDimensionChange(ServerPlayer target) {
        if (isTeleporting) return;
        teleportToSafeSpotInDimension(target.level(), target.blockPosition());
    }

    /**
     * Moves this bot beside the target and pulls along every other bot in the same level within
     * 200 blocks, resetting their dimension timers.
     */
    private void forceTeleportToTarget(ServerPlayer target) {
        teleportToSafeSpotInDimension(target.level(), target.blockPosition());
        List<Terminator> allBots = new ArrayList<>(TerminatorStarMod.getInstance().getManager().fetch());
        for (Terminator other : allBots) {
            if (other instanceof Bot otherBot) {
                if (other != this.bot && otherBot.level() == this.bot.level() && otherBot.distanceTo(bot.position()) < 200.0) {
                    otherBot.getAI().dimensionStuckTimer = 0;
                    otherBot.getAI().teleportToSafeSpotInDimension(target.level(), target.blockPosition());
                }
            }
        }
    }

    /**
     * Guarded by isTeleporting. Finds a safe spot near targetPos; in the Nether or Overworld it
     * builds a portal there and lands beside it, elsewhere it lands on the spot itself, 0.1 above
     * the block. The flag is cleared through the server executor, not inline.
     */
    public void teleportToSafeSpotInDimension(ServerLevel targetLevel, BlockPos targetPos) {
        if (isTeleporting) return;
        isTeleporting = true;
        BlockPos finalPos = findSafeSpawn(targetLevel, targetPos);

        if (targetLevel.dimension() == Level.NETHER || targetLevel.dimension() == Level.OVERWORLD) {
            building.buildNetherPortal(targetLevel, finalPos);
        }

        BlockPos spawnBlock = (targetLevel.dimension() == Level.NETHER || targetLevel.dimension() == Level.OVERWORLD)
                ? findPortalExitSpot(targetLevel, finalPos)
                : finalPos;
        Vec3 spawnPos = new Vec3(spawnBlock.getX() + 0.5, spawnBlock.getY() + 0.1, spawnBlock.getZ() + 0.5);
        TeleportTransition transition = new TeleportTransition(targetLevel, spawnPos, Vec3.ZERO, bot.getYRot(), bot.getXRot(), TeleportTransition.DO_NOTHING);

        bot.teleport(transition);
        startPostTeleportStabilization();
        targetLevel.playSound(null, finalPos, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 1.0f, 1.0f);

        bot.getServer().execute(() -> isTeleporting = false);
    }

    /**
     * Searches in widening stages. First 20 random columns within -30..29 of the centre, scanned
     * from 24 above to 24 below in the Nether and at the heightmap top elsewhere. Then an 11-by-11
     * box from 2 up to 2 down, then square rings of radius 1 to 12 from 10 up to 10 down. Then the
     * centre surface outside the Nether, then 2 above the centre. The centre itself is the
     * unchecked last resort.
     */
    private BlockPos findSafeSpawn(ServerLevel level, BlockPos center) {
        Random random = new Random();
        boolean isEnd = (level.dimension() == Level.END);

        for (int i = 0; i < 20; i++) {
            int x = center.getX() + (random.nextInt(60) - 30);
            int z = center.getZ() + (random.nextInt(60) - 30);

            // Nether: search local cave-friendly spots first.
            if (level.dimension() == Level.NETHER) {
                int minY = Math.max(level.getMinY() + 2, center.getY() - 24);
                int maxY = Math.min(level.getMaxY() - 3, center.getY() + 24);

                for (int y = maxY; y >= minY; y--) {
                    BlockPos candidate = new BlockPos(x, y, z);
                    if (isSafeTeleportCandidate(level, candidate)) {
                        return candidate;
                    }
                }
                continue;
            }

            int y;
            if (isEnd) {
                y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // End columns whose height is 0 or lower are skipped.
                if (y <= 0) continue;
            } else {
                y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            }

            BlockPos candidate = new BlockPos(x, y, z);
            if (isSafeTeleportCandidate(level, candidate)) {
                return candidate;
            }
        }

        // Tight cave pockets around target.
        for (int dy = 2; dy >= -2; dy--) {
            for (int dx = -5; dx <= 5; dx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    BlockPos candidate = center.offset(dx, dy, dz);
                    if (isSafeTeleportCandidate(level, candidate)) {
                        return candidate;
                    }
                }
            }
        }

        // Expanding local fallback ring for cave maps.
        for (int r = 1; r <= 12; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the ring's border is tested; inner cells belong to smaller radii.
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    for (int dy = 10; dy >= -10; dy--) {
                        BlockPos candidate = center.offset(dx, dy, dz);
                        if (isSafeTeleportCandidate(level, candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }

        if (level.dimension() != Level.NETHER) {
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, center.getX(), center.getZ());
            BlockPos surface = new BlockPos(center.getX(), y, center.getZ());
            if (isSafeTeleportCandidate(level, surface)) {
                return surface;
            }
        }

        BlockPos emergency = center.above(2);
        if (isSafeTeleportCandidate(level, emergency)) {
            return emergency;
        }

        return center;
    }

    /**
     * Feet and head must be air or replaceable with no fluid, the floor solid and dry, and no
     * portal block present. There must also be enough open sides: 2 in the Nether, 1 elsewhere.
     */
    private boolean isSafeTeleportCandidate(ServerLevel level, BlockPos candidate) {
        BlockState feet = level.getBlockState(candidate);
        BlockState head = level.getBlockState(candidate.above());
        BlockState floor = level.getBlockState(candidate.below());

        boolean clearFeet = (feet.isAir() || feet.canBeReplaced()) && feet.getFluidState().isEmpty() && !feet.is(Blocks.LAVA);
        boolean clearHead = (head.isAir() || head.canBeReplaced()) && head.getFluidState().isEmpty() && !head.is(Blocks.LAVA);
        boolean safeFloor = floor.isSolid() && floor.getFluidState().isEmpty() && !floor.is(Blocks.LAVA);
        boolean notPortal = !feet.is(Blocks.NETHER_PORTAL) && !head.is(Blocks.NETHER_PORTAL);

        if (!clearFeet || !clearHead || !safeFloor || !notPortal) {
            return false;
        }

        // Prefer spots with at least a little room around in Nether.
        int openSides = countOpenHorizontalSides(level, candidate);
        if (level.dimension() == Level.NETHER) {
            return openSides >= 2;
        }
        return openSides >= 1;
    }

    /**
     * Counts horizontal neighbours, 0 to 4, whose feet and head blocks both have no collision and
     * no fluid.
     */
    private int countOpenHorizontalSides(ServerLevel level, BlockPos feetPos) {
        int open = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos sideFeet = feetPos.relative(dir);
            BlockPos sideHead = sideFeet.above();
            BlockState sideFeetState = level.getBlockState(sideFeet);
            BlockState sideHeadState = level.getBlockState(sideHead);
            boolean clearSideFeet = sideFeetState.getCollisionShape(level, sideFeet).isEmpty() && sideFeetState.getFluidState().isEmpty();
            boolean clearSideHead = sideHeadState.getCollisionShape(level, sideHead).isEmpty() && sideHeadState.getFluidState().isEmpty();
            if (clearSideFeet && clearSideHead) {
                open++;
            }
        }
        return open;
    }

    /**
     * Tries the cells in front of and behind the portal base, then its two sides, then every cell
     * at the base's level in squares up to radius 4. It defaults to the cell in front.
     */
    private BlockPos findPortalExitSpot(ServerLevel level, BlockPos portalBase) {
        BlockPos[] preferred = new BlockPos[] {
                portalBase.offset(0, 0, 1),
                portalBase.offset(1, 0, 1),
                portalBase.offset(0, 0, -1),
                portalBase.offset(1, 0, -1),
                portalBase.offset(-2, 0, 0),
                portalBase.offset(3, 0, 0)
        };

        for (BlockPos candidate : preferred) {
            if (isSafeTeleportCandidate(level, candidate)) {
                return candidate;
            }
        }

        for (int r = 1; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos candidate = portalBase.offset(dx, 0, dz);
                    if (isSafeTeleportCandidate(level, candidate)) {
                        return candidate;
                    }
                }
            }
        }

        return portalBase.offset(0, 0, 1);
    }

    /**
     * Holds the bot for at least 15 runAI calls, keeping a longer hold already pending, and zeroes
     * both the entity motion and the movement helper's velocities.
     */
    public void startPostTeleportStabilization() {
        postTeleportStabilizeTicks = Math.max(postTeleportStabilizeTicks, 15);
        bot.getMovement().stopWalk();
        bot.setSyntheticClientInput(Input.EMPTY);
        bot.setJumping(false);
        bot.setSprinting(false);
        bot.xxa = 0.0f;
        bot.zza = 0.0f;
        bot.setDeltaMovement(Vec3.ZERO);
        bot.getMovement().velocity = Vec3.ZERO;
        bot.getMovement().prevVelocity = Vec3.ZERO;
        clearSwimStateIfDry();
    }

    /**
     * Each held call keeps inputs at zero. Under forced dry physics it also strips upward speed
     * from all three velocity copies.
     */
    private void runPostTeleportStabilizationTick() {
        postTeleportStabilizeTicks--;
        bot.getMovement().stopWalk();
        bot.setSyntheticClientInput(Input.EMPTY);
        bot.setJumping(false);
        bot.setSprinting(false);
        bot.xxa = 0.0f;
        bot.zza = 0.0f;

        if (bot.shouldForceDryPhysics()) {
            Vec3 delta = bot.getDeltaMovement();
            if (delta.y > 0.0) {
                bot.setDeltaMovement(delta.x, 0.0, delta.z);
            }

            Vec3 vel = bot.getMovement().velocity;
            if (vel.y > 0.0) {
                bot.getMovement().velocity = new Vec3(vel.x, 0.0, vel.z);
            }

            Vec3 prev = bot.getMovement().prevVelocity;
            if (prev.y > 0.0) {
                bot.getMovement().prevVelocity = new Vec3(prev.x, 0.0, prev.z);
            }
        }

        clearSwimStateIfDry();
    }

    /**
     * Acts only under forced dry physics: it ends swimming, restores the standing pose with
     * refreshed dimensions, and sends metadata once if anything changed.
     */
    private void clearSwimStateIfDry() {
        if (!bot.shouldForceDryPhysics()) {
            return;
        }

        boolean changed = false;
        if (bot.getMovement().shouldBeSwimming()) {
            bot.getMovement().setShouldBeSwimming(false);
            changed = true;
        }
        if (bot.isSwimming()) {
            bot.setSwimming(false);
            changed = true;
        }
        if (bot.getPose() == Pose.SWIMMING) {
            bot.setPose(Pose.STANDING);
            bot.refreshDimensions();
            changed = true;
        }

        if (changed) {
            bot.sendDirtyMetadata();
        }
    }

    /**
     * When the bot is horizontally farther than the configured distance (200 without a manager)
     * and its cooldown has run out, it makes up to 15 tries at a random spot 50 to 100 blocks from
     * the target. It teleports only if the spot is hidden from the player by blocks or lies behind
     * them. A success starts a 1200-call cooldown.
     */
    private void handleAutoRedistribution(ServerPlayer target) {
        if (target == null) return;

        BotManagerImpl mgr = TerminatorStarMod.getInstance().getManager();
        if (mgr != null && !mgr.isAllowRedistribution()) return;
        double maxDistanceBeforeRedistribute = (mgr != null) ? mgr.getRedistributionDistance() : MAX_DISTANCE_BEFORE_REDISTRIBUTE;

        double dx = bot.getX() - target.getX();
        double dz = bot.getZ() - target.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        if (horizontalDistance > maxDistanceBeforeRedistribute) {

            // The cooldown counts down only on calls where the bot is beyond the distance.
            if (redistributionCooldown > 0) {
                redistributionCooldown--;
                return;
            }

            for (int i = 0; i < 15; i++) {
                Random rand = new Random();

                double distance = MIN_REDISTRIBUTE_DISTANCE + rand.nextDouble() * (MAX_REDISTRIBUTE_DISTANCE - MIN_REDISTRIBUTE_DISTANCE);
                double angle = rand.nextDouble() * 2.0 * Math.PI;

                int targetX = (int) (target.getX() + Math.cos(angle) * distance);
                int targetZ = (int) (target.getZ() + Math.sin(angle) * distance);

                ServerLevel targetLevel = target.level();

                // Block to chunk coordinates by floor division by 16.
                int chunkX = targetX >> 4;
                int chunkZ = targetZ >> 4;
                LevelChunk chunk = targetLevel.getChunk(chunkX, chunkZ);
                chunk.setLoaded(true);

                BlockPos spawnPos = null;

                if (targetLevel.dimension() == Level.NETHER) {
                    // A Nether spot is the lowest pair of air blocks over a solid, non-lava floor
                    // between Y 5 and 119.
                    for (int y = 5; y < 120; y++) {
                        BlockPos check = new BlockPos(targetX, y, targetZ);
                        if (targetLevel.getBlockState(check).isAir() &&
                                targetLevel.getBlockState(check.above()).isAir() &&
                                targetLevel.getBlockState(check.below()).isSolid() &&
                                !targetLevel.getBlockState(check.below()).is(Blocks.LAVA)) {
                            spawnPos = check;
                            break;
                        }
                    }
                } else {
                    // Elsewhere the heightmap top is used unless it sits on lava.
                    int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, targetX, targetZ);
                    BlockPos check = new BlockPos(targetX, surfaceY, targetZ);
                    if (!targetLevel.getBlockState(check.below()).is(Blocks.LAVA)) {
                        spawnPos = check;
                    }
                }

                if (spawnPos != null) {
                    Vec3 spawnVec = Vec3.atCenterOf(spawnPos);
                    Vec3 playerEyes = target.getEyePosition();

                    Vec3 dirToSpawn = spawnVec.subtract(playerEyes).normalize();
                    Vec3 playerLook = target.getLookAngle().normalize();
                    // dot under -0.5 means more than 120 degrees away from where the player is
                    // looking.
                    double dot = playerLook.dot(dirToSpawn);

                    BlockHitResult hitResult = targetLevel.clip(new ClipContext(
                            playerEyes, spawnVec,
                            ClipContext.Block.VISUAL,
                            ClipContext.Fluid.NONE,
                            target
                    ));

                    boolean isObscured = hitResult.getType() == HitResult.Type.BLOCK;
                    boolean isBehind = dot < -0.5;

                    if (isObscured || isBehind) {
                        redistributionCooldown = REDISTRIBUTION_DELAY;

                        // Hide the bot while it is teleported.
                        this.bot.setInvisible(true);
                        this.bot.sendDirtyMetadata();

                        this.bot.teleportTo(targetLevel, spawnPos.getX() + 0.5, spawnPos.getY() + 0.1, spawnPos.getZ() + 0.5, Set.of(), this.bot.getYRot(), this.bot.getXRot(), false);

                        this.bot.getMining().miningPos = null;
                        this.isStuckMiningMode = false;

                        this.bot.lookAt(target.position());

                        targetLevel.playSound(null, spawnPos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);

                        this.bot.setInvisible(false);
                        this.bot.sendDirtyMetadata();

                        return;
                    }
                }
            }
        }
    }
    public void forceRedistributeWithDelay(int delayTicks) { redistributionCooldown = delayTicks; }
    /**
     * Casts a ray 100 blocks down that also stops at fluids, and reports whether the first hit is
     * lava.
     */
    private boolean isLavaBelow(Vec3 pos) {
        Vec3 from = pos; Vec3 to = pos.add(0, -100.0, 0);
        BlockHitResult result = bot.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, bot));
        if (result.getType() == HitResult.Type.BLOCK) {
            BlockState state = bot.level().getBlockState(result.getBlockPos());
            return state.is(Blocks.LAVA);
        }
        return false;
    }

    /**
     * Sum of pushes away from bots within 3 blocks, each 0.15 x (1 - distance/3) along the line
     * from that bot; a bot 1.5 away gives 0.075.
     */
    private Vec3 getSwarmSeparation() {
        Vec3 separation = Vec3.ZERO;
        int count = 0;
        for (Terminator other : TerminatorStarMod.getInstance().getManager().fetch()) {
            if (other == bot || !other.isBotAlive()) continue;
            double distSqr = other.getLocation().distanceToSqr(bot.position());
            if (distSqr < 9.0) {
                Vec3 push = bot.position().subtract(other.getLocation()).normalize();
                double strength = 1.0 - (Math.sqrt(distSqr) / SEPARATION_RADIUS);
                separation = separation.add(push.scale(strength * 0.15));
                count++;
            }
        }
        return count > 0 ? separation : Vec3.ZERO;
    }

    /**
     * Up to 50 random columns within -30..29 of the bot, each scanned from 10 below to 19 above
     * for two air blocks over a solid, non-lava floor; null if none.
     */
    private BlockPos findSafeNetherSpot() {
        BlockPos botPos = bot.blockPosition();
        Random random = new Random();
        for (int i = 0; i < 50; i++) {
            int x = botPos.getX() + random.nextInt(60) - 30; int z = botPos.getZ() + random.nextInt(60) - 30;
            for (int yOffset = -10; yOffset < 20; yOffset++) {
                BlockPos check = new BlockPos(x, botPos.getY() + yOffset, z);
                if (bot.level().getBlockState(check).isAir() && bot.level().getBlockState(check.above()).isAir() &&
                        bot.level().getBlockState(check.below()).isSolid() && !bot.level().getBlockState(check.below()).is(Blocks.LAVA)) return check;
            }
        }
        return null;
    }

    /**
     * Aims the pearl above the target by 0.45 x the horizontal distance to lift the arc, so at 20
     * blocks it aims 9 higher. The pearl starts 1.5 above the feet, and the main hand is restored
     * through the server executor.
     */
    private void performPearlThrow(Vec3 target) {
        bot.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.ENDER_PEARL));
        bot.broadcastEquipment();
        double dx = target.x - bot.getX(); double dz = target.z - bot.getZ();
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);
        double dy = (target.y - bot.getY()) + (horizontalDist * 0.45);
        bot.lookAt(new Vec3(target.x, bot.getY() + (horizontalDist * 0.45), target.z));
        ThrownEnderpearl pearl = new ThrownEnderpearl(bot.level(), bot, new ItemStack(Items.ENDER_PEARL));
        pearl.setPos(bot.getX(), bot.getY() + 1.5, bot.getZ());
        pearl.shoot(dx, dy, dz, 1.5f, 1.0f); bot.level().addFreshEntity(pearl);
        bot.level().playSound(null, bot.getX(), bot.getY(), bot.getZ(), SoundEvents.ENDER_PEARL_THROW, SoundSource.PLAYERS, 1.0f, 1.0f);
        bot.swing(InteractionHand.MAIN_HAND);
        bot.getServer().execute(() -> bot.getInventoryController().restorePreferredMainHand());
    }

    /**
     * Pearls to a random point 15 to 30 blocks from the target at its height, but only if that
     * point is closer to the target than the bot is. A solid landing block is raised to the first
     * air within 5 above, or the throw is dropped. A blocked line tries a point 10 higher; if that
     * is blocked too, nothing is thrown and the cooldown stays unset.
     */
    private void handleOffensivePearl(LivingEntity target) {
        Random rand = new Random();
        double currentDistToPlayer = bot.position().distanceTo(target.position());
        double angle = rand.nextDouble() * 2.0 * Math.PI; double distanceFromPlayer = 15.0 + rand.nextDouble() * 15.0;
        double tx = target.getX() + Math.cos(angle) * distanceFromPlayer;
        double tz = target.getZ() + Math.sin(angle) * distanceFromPlayer;
        double ty = target.getY();
        Vec3 landingSpot = new Vec3(tx, ty, tz);
        double landingDistToPlayer = landingSpot.distanceTo(target.position());
        if (landingDistToPlayer >= currentDistToPlayer) return;
        BlockPos basePos = BlockPos.containing(tx, ty, tz);
        if (bot.level().getBlockState(basePos).isSolid()) {
            boolean foundAir = false;
            for (int i = 1; i <= 5; i++) {
                if (bot.level().getBlockState(basePos.above(i)).isAir()) { ty += i; foundAir = true; break; }
            }
            if (!foundAir) return;
        }
        landingSpot = new Vec3(tx, ty, tz);
        Vec3 start = bot.getEyePosition();
        BlockHitResult hit = bot.level().clip(new ClipContext(start, landingSpot, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bot));
        boolean directPathBlocked = (hit.getType() != HitResult.Type.MISS);
        if (!directPathBlocked) {
            performPearlThrow(landingSpot); setOffensivePearlCooldown();
        } else {
            Vec3 highTarget = landingSpot.add(0, 10, 0);
            BlockHitResult highHit = bot.level().clip(new ClipContext(start, highTarget, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bot));
            if (highHit.getType() == HitResult.Type.MISS) {
                performPearlThrow(highTarget); setOffensivePearlCooldown();
            }
        }
    }

    /**
     * Offensive cooldown is 300 scaled by both multipliers plus -100..100, so 200 to 400 calls at
     * multipliers of 1.0.
     */
    private void setOffensivePearlCooldown() {
        float multiplier = bot.getProgression().getPearlCooldownMultiplier() * (float) TerminatorStarMod.getInstance().getManager().getPearlCooldownMultiplier();
        int randomOffset = new Random().nextInt(201) - 100;
        pearlCooldown = (int)(300 * multiplier) + randomOffset;
    }
}
