/*
 * Stages the arrival of a list of bots near one player, and is driven by calling tick() once per
 * server tick. After a random countdown taken from the bot manager's configured entering range, it
 * picks a spot in the player's view (findPortalLocation with hasLineOfSight). There it builds a
 * nether portal, or in the End only lays an obsidian floor. Bots are then teleported one at a
 * time, with random gaps, to a standing spot chosen by findPortalExitSpot and isSafeStandingSpot.
 * isFinished() reports when the portal step is done and every listed bot has had its turn.
 */
package net.bravirix.tstar.bot;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.api.TerminatorStarAPI;

public class BotEntranceManager {
    /**
     * One generator shared by all instances; it drives the countdown, the gaps between bots and
     * each bot's arrival yaw.
     */
    private static final Random random = new Random();
    private final ServerPlayer player;
    /**
     * The bots are copied into a new list, so later adds or removes on the caller's list do not
     * change who arrives or in what order.
     */
    private final List<Bot> botsToSpawn;
    /**
     * Ticks left before the portal step; tick() lowers it by one per call.
     */
    private int entranceTimer;
    private boolean portalSpawned = false;
    /**
     * Stays null until spawnPortal runs; spawnPortal always assigns a position, using a fallback
     * when the search fails.
     */
    private BlockPos portalPos;
    private int nextBotTeleportDelay = 0;
    /**
     * Index of the next bot to teleport; isFinished also uses it to measure progress.
     */
    private int botIndex = 0;

    public BotEntranceManager(ServerPlayer player, List<Bot> bots) {
        this.player = player;
        this.botsToSpawn = new ArrayList<>();
        this.botsToSpawn.addAll(bots);
        BotManagerImpl manager = (BotManagerImpl) TerminatorStarAPI.getBotManager();

        // Seconds become ticks at 20 per second; for example, a 30 to 60 second range becomes 600
        // to 1200 ticks.
        int minTicks = manager.getMinSecNetherEntering() * 20;
        int maxTicks = manager.getMaxSecNetherEntering() * 20;

        // In the End the wait is cut to a tenth with integer division, so 600 to 1200 ticks
        // becomes 60 to 120.
        if (player.level().dimension() == Level.END) {
            minTicks /= 10;
            maxTicks /= 10;
        }

        // Random.nextInt needs a positive bound, so an equal or inverted range falls back to
        // minTicks. Otherwise the max is inclusive: 600 to 1200 adds nextInt(601), which is 0 to
        // 600.
        if (maxTicks <= minTicks) this.entranceTimer = minTicks;
        else this.entranceTimer = minTicks + random.nextInt(maxTicks - minTicks + 1);
    }

    /**
     * Runs three phases in order: count down, place the portal once, then release bots. Each call
     * does at most one of these steps, so the portal is placed on the tick after the timer reaches
     * zero.
     */
    public void tick() {
        if (entranceTimer > 0) {
            entranceTimer--;
            return;
        }
        if (!portalSpawned) {
            spawnPortal();
            portalSpawned = true;
            // The gap is 6 to 32 ticks, since nextInt(27) gives 0 to 26.
            nextBotTeleportDelay = 6 + random.nextInt(27);
            return;
        }
        if (botIndex < botsToSpawn.size()) {
            // A delay of d makes the bot arrive d+1 ticks later, because the teleport happens on
            // the call after the counter reaches zero.
            if (nextBotTeleportDelay > 0) {
                nextBotTeleportDelay--;
            } else {
                teleportBot(botsToSpawn.get(botIndex));
                botIndex++;
                // No delay is set after the last bot; from then on, tick() does nothing.
                if (botIndex < botsToSpawn.size()) {
                    nextBotTeleportDelay = 6 + random.nextInt(27);
                }
            }
        }
    }

    private void spawnPortal() {
        ServerLevel level = player.level();
        portalPos = findPortalLocation(level);
        boolean isEnd = level.dimension() == Level.END;

        // findPortalLocation only returns null outside the End. The fallback is 15 blocks in the
        // player's facing direction, at the player's height, with no safety checks.
        if (portalPos == null) portalPos = player.blockPosition().relative(player.getDirection(), 15);

        // Only the block under the centre is tested; if it is already solid, no obsidian is
        // placed, even if neighbouring cells are open.
        if (isEnd) {
            // Fill a 3x3 obsidian floor under the arrival spot if it isn't solid
            if (!level.getBlockState(portalPos.below()).isSolid()) {
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        BlockPos p = portalPos.offset(x, -1, z);
                        if (!level.getBlockState(p).isSolid()) {
                            // Flag 3 makes the game send block updates to neighbours and clients;
                            // solid cells in the 3x3 are left as they are.
                            level.setBlock(p, Blocks.OBSIDIAN.defaultBlockState(), 3);
                        }
                    }
                }
            }
        } else {
            new BotBuilding(null).buildNetherPortal(level, portalPos);
        }
    }

    public ServerPlayer getTargetPlayer() { return this.player; }
    public ServerLevel getLevel() { return this.player.level(); }

    /**
     * Searches rings from 100 blocks out down to 10, in steps of 5 (19 rings), at 12 bearings 30
     * degrees apart, and returns the first accepted spot. Farther spots are therefore preferred.
     * It returns null when nothing fits, except in the End, which gets a fixed fallback.
     */
    private BlockPos findPortalLocation(ServerLevel level) {
        Vec3 playerPos = player.position();
        boolean isNether = level.dimension() == Level.NETHER;
        boolean isEnd = level.dimension() == Level.END;

        for (int dist = 100; dist >= 10; dist -= 5) {
            for (int i = 0; i < 12; i++) {
                // Bearing i is i*30 degrees, so i = 3 points along +z.
                double angle = i * 30 * (Math.PI / 180.0);
                double tx = playerPos.x + Math.cos(angle) * dist;
                double tz = playerPos.z + Math.sin(angle) * dist;

                BlockPos candidate = null;
                if (isNether) {
                    // Scans upward from 20 below the player (not under y 5) up to, but not
                    // including, 40 above (capped at 120). For a player at y 70 this covers 50 to
                    // 109 and picks the lowest ledge with two air blocks above it.
                    int startY = Math.max(5, (int) playerPos.y - 20);
                    int endY = Math.min(120, (int) playerPos.y + 40);
                    for (int y = startY; y < endY; y++) {
                        BlockPos p = new BlockPos((int) tx, y, (int) tz);
                        if (level.getBlockState(p).isSolid()
                                && !level.getBlockState(p).is(Blocks.LAVA)
                                && level.getBlockState(p.above()).isAir()
                                && level.getBlockState(p.above(2)).isAir()) {
                            candidate = p.above();
                            break;
                        }
                    }
                } else if (isEnd) {
                    // The End uses the top motion-blocking height; a height of 0 or lower is
                    // rejected, which skips columns with nothing over the void.
                    int ty = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) tx, (int) tz);
                    if (ty > 0) candidate = new BlockPos((int) tx, ty, (int) tz);
                } else {
                    // Leaves are ignored, so the spot lands on the ground under trees rather than
                    // on the canopy.
                    int ty = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) tx, (int) tz);
                    candidate = new BlockPos((int) tx, ty, (int) tz);
                }

                if (candidate != null
                        && !level.getBlockState(candidate.below()).is(Blocks.LAVA)
                        && !level.getBlockState(candidate).is(Blocks.LAVA)) {
                    // Every dimension must also pass a solid-floor check and the view check, so a
                    // ledge the player cannot see is skipped.
                    if (level.getBlockState(candidate.below()).isSolid() && hasLineOfSight(player, candidate)) return candidate;
                }
            }
        }

        if (isEnd) {
            // Fallback spot right next to the player
            return new BlockPos((int) playerPos.x + 5, (int) playerPos.y, (int) playerPos.z + 5);
        }
        return null;
    }

    /**
     * Accepts only spots within about 60 degrees of where the player looks (a dot product of at
     * least 0.5 is cos 60°). It also needs a clear visual ray from the eyes to one block above the
     * spot's centre, with fluids not blocking.
     */
    private boolean hasLineOfSight(ServerPlayer player, BlockPos pos) {
        Vec3 toPos = Vec3.atCenterOf(pos).subtract(player.getEyePosition()).normalize();
        if (player.getLookAngle().dot(toPos) < 0.5) return false;

        return player.level().clip(new ClipContext(
                player.getEyePosition(),
                Vec3.atCenterOf(pos).add(0, 1, 0),
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                player
        )).getType() == HitResult.Type.MISS;
    }

    private void teleportBot(Bot bot) {
        // A null or dead bot is skipped, but tick() still advances botIndex, so that bot is
        // dropped rather than retried.
        if (bot == null || !bot.isAlive()) return;

        // Find a safe standing spot next to the portal.
        BlockPos arrival = findPortalExitSpot(player.level(), portalPos);

        // Centres the bot on the block, slightly above the floor, with an empty relative-movement
        // set so the coordinates are absolute; the pitch is level and the yaw random before lookAt
        // turns it toward the player.
        bot.teleportTo(player.level(), arrival.getX() + 0.5, arrival.getY() + 0.1, arrival.getZ() + 0.5,
                Set.of(), random.nextFloat() * 360f, 0.0f, false);
        bot.getAI().startPostTeleportStabilization();
        bot.lookAt(player.position());
    }

    /**
     * Tries the fixed offsets in order first, then square areas of radius 1 to 4, all at the
     * base's height. If none is safe, it returns offset (0,0,1) unchecked.
     */
    private BlockPos findPortalExitSpot(ServerLevel level, BlockPos portalBase) {
        if (portalBase == null) return player.blockPosition();

        BlockPos[] preferred = new BlockPos[] {
                portalBase.offset(0, 0, 1),
                portalBase.offset(1, 0, 1),
                portalBase.offset(0, 0, -1),
                portalBase.offset(1, 0, -1),
                portalBase.offset(-2, 0, 0),
                portalBase.offset(3, 0, 0)
        };

        for (BlockPos candidate : preferred) {
            if (isSafeStandingSpot(level, candidate)) return candidate;
        }

        // Each radius scans the full square, so inner cells are tested again; at most 9+25+49+81 =
        // 164 checks.
        for (int r = 1; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos candidate = portalBase.offset(dx, 0, dz);
                    if (isSafeStandingSpot(level, candidate)) return candidate;
                }
            }
        }

        return portalBase.offset(0, 0, 1);
    }

    private boolean isSafeStandingSpot(ServerLevel level, BlockPos candidate) {
        BlockState feet = level.getBlockState(candidate);
        BlockState head = level.getBlockState(candidate.above());
        BlockState floor = level.getBlockState(candidate.below());

        // canBeReplaced lets plants and similar blocks count as clear; any fluid, including water,
        // rejects the spot.
        boolean clearFeet = (feet.isAir() || feet.canBeReplaced()) && feet.getFluidState().isEmpty() && !feet.is(Blocks.LAVA);
        boolean clearHead = (head.isAir() || head.canBeReplaced()) && head.getFluidState().isEmpty() && !head.is(Blocks.LAVA);
        boolean safeFloor = floor.isSolid() && floor.getFluidState().isEmpty() && !floor.is(Blocks.LAVA);
        boolean notPortal = !feet.is(Blocks.NETHER_PORTAL) && !head.is(Blocks.NETHER_PORTAL);

        if (!(clearFeet && clearHead && safeFloor && notPortal)) return false;

        // A side counts as open when both the feet and head cells there have no collision and no
        // fluid, so the bot is not boxed in.
        int openSides = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos sideFeet = candidate.relative(dir);
            BlockPos sideHead = sideFeet.above();
            BlockState sideFeetState = level.getBlockState(sideFeet);
            BlockState sideHeadState = level.getBlockState(sideHead);

            boolean clearSideFeet = sideFeetState.getCollisionShape(level, sideFeet).isEmpty() && sideFeetState.getFluidState().isEmpty();
            boolean clearSideHead = sideHeadState.getCollisionShape(level, sideHead).isEmpty() && sideHeadState.getFluidState().isEmpty();

            if (clearSideFeet && clearSideHead) {
                openSides++;
            }
        }

        // The nether needs at least 2 open sides, other dimensions only 1.
        return level.dimension() == Level.NETHER ? openSides >= 2 : openSides >= 1;
    }

    public boolean isFinished() {
        // Both conditions are needed: with an empty bot list botIndex >= size holds at once, yet
        // the manager still waits until the portal step has run.
        return botIndex >= botsToSpawn.size() && portalSpawned;
    }
}
