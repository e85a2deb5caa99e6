/*
 * Tracks one block the bot is breaking, counts it down tick by tick, and steers the bot toward a
 * target player by digging or walking. startMining and startMiningNoStop set miningPos and a tick
 * countdown. tickMining shows crack stages, breaks the block at zero and updates the pathfinding
 * cost cache. executeHardcodedMining and handleMiningTowards choose a block below, ahead or above
 * to dig, or else walk and jump, and when climbing they ask for a cobblestone block under the bot.
 * A null miningPos means no mining is active, and both steering methods return early while it is
 * set.
 */
package net.bravirix.tstar.bot;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.TerminatorStarMod;
import net.bravirix.tstar.pathfinding.WorldCostCache;

/**
 * Owns block breaking progress for bot AI update ticks.
 */
public class BotMining {
    private final Bot bot;
    /**
     * Public, so callers can read or clear it; tickMining and cancelMiningForCapacity set it back
     * to null when the block is gone, unbreakable, broken or abandoned.
     */
    public BlockPos miningPos = null;
    /**
     * Countdown set from getBreakTimeTicks when mining starts; tickMining decrements it before
     * checking, so a zero break time still takes one tick.
     */
    public int miningTicksRemaining = 0;

    public BotMining(Bot bot) {
        this.bot = bot;
    }

    /**
     * Advances the active mining action by one server tick.
     */
    public void tickMining() {
        // Skip while the aggressive logic is controlling this bot for capacity
        BotManagerImpl manager = TerminatorStarMod.getInstance().getManager() instanceof BotManagerImpl impl ? impl : null;
        // Returning here freezes both the countdown and the crack overlay until the aggressive
        // logic releases the bot.
        if (manager != null && manager.getAggressiveLogic() != null && manager.getAggressiveLogic().isCapacityControllingBot(this.bot)) {
            return;
        }

        if (miningPos == null) return;

        // The block may have been removed by something else since mining began, so an air block
        // ends the order instead of counting down.
        BlockState state = this.bot.level().getBlockState(miningPos);
        if (state.isAir()) {
            miningPos = null;
            miningTicksRemaining = 0;
            return;
        }

        // Always look at the block we are mining.
        this.bot.lookAtBlock(miningPos);

        // Equip appropriate tool
        equipBestTool(state);

        // Bots never break bedrock or any other unbreakable block
        if (state.getBlock() == Blocks.BEDROCK || state.getDestroySpeed(this.bot.level(), miningPos) < 0) {
            // The block can change after startMining checked it, so unbreakable states are
            // rejected again on every tick.
            miningPos = null;
            return;
        }

        miningTicksRemaining--;
        // Maps the remaining ticks onto crack stages 0 to 9. With a break time of 20, remaining 19
        // gives 9 - 19*9/20 = 1, remaining 10 gives 5, and remaining 0 gives 9. The Math.max(1,
        // ...) divisor avoids dividing by zero for instant blocks, whose remaining -1 clamps to
        // stage 9.
        int progress = 9 - Math.max(0, miningTicksRemaining * 9 / Math.max(1, getBreakTimeTicks(state)));

        // Progress is keyed by the bot's entity id, so one bot has one crack overlay at a time.
        this.bot.level().destroyBlockProgress(this.bot.getId(), miningPos, progress);

        // Fires on remaining 18, 12, 6, 0 and so on, giving a hit sound and arm swing every sixth
        // tick.
        if (miningTicksRemaining % 6 == 0) {
            this.bot.level().playSound(null, miningPos, state.getSoundType().getHitSound(), SoundSource.BLOCKS, 0.8f, 1.0f);
            this.bot.swing(InteractionHand.MAIN_HAND);
        }

        if (miningTicksRemaining <= 0) {
            // The true flag drops the block's items; the following -1 call removes the crack
            // overlay.
            this.bot.level().destroyBlock(miningPos, true);
            this.bot.level().destroyBlockProgress(this.bot.getId(), miningPos, -1);
            
            // Notify the world cache to update the pathfinding graph for the broken path
            WorldCostCache.getInstance().invalidate(miningPos);

            miningPos = null;
            // Puts back the main-hand item that equipBestTool may have swapped out.
            this.bot.getInventoryController().restorePreferredMainHand();
        }
    }

    /**
     * Abandons the current mining order and clears its break progress.
     */
    public void cancelMiningForCapacity() {
        // Clearing the overlay only when a position is set avoids sending progress for a null
        // position.
        if (miningPos != null) {
            bot.level().destroyBlockProgress(bot.getId(), miningPos, -1);
        }
        miningPos = null;
        miningTicksRemaining = 0;
    }

    /**
     * Starts breaking/mining a specific block position.
     * @param pos The position of the block to mine.
     */
    public void startMining(BlockPos pos) {
        // Unlike startMiningNoStop, calling this again for the same position restarts the
        // countdown from the full break time.
        BlockState state = this.bot.level().getBlockState(pos);
        if (state.isAir()) return;

        if (state.getBlock() == Blocks.BEDROCK || state.getDestroySpeed(this.bot.level(), pos) < 0) {
            return;
        }

        miningPos = pos;
        miningTicksRemaining = getBreakTimeTicks(state);

        // Stop movement when starting to mine
        this.bot.getMovement().stopWalk();
    }

    /**
     * Starts breaking/mining a specific block position without stopping movement.
     * @param pos The position of the block to mine.
     */
    public void startMiningNoStop(BlockPos pos) {
        // Leaves an order already running on this position alone, so repeated calls keep its
        // progress.
        if (pos.equals(miningPos)) return;
        BlockState state = this.bot.level().getBlockState(pos);
        if (state.isAir()) return;

        if (state.getBlock() == Blocks.BEDROCK || state.getDestroySpeed(this.bot.level(), pos) < 0) {
            return;
        }

        miningPos = pos;
        miningTicksRemaining = getBreakTimeTicks(state);
    }

    /**
     * Returns Integer.MAX_VALUE for unbreakable blocks and 0 for instant ones. Otherwise it
     * returns hardness * 30 / toolSpeed * 2, rounded up, with a floor of 5. For hardness 1.5 on a
     * pickaxe-tagged block: 1.5 * 3.75 * 2 = 11.25, so 12 ticks. For hardness 2 with no tool tag:
     * 120 ticks.
     */
    private int getBreakTimeTicks(BlockState state) {
        float hardness = state.getDestroySpeed(this.bot.level(), this.bot.blockPosition());
        if (hardness < 0) return Integer.MAX_VALUE;
        if (hardness == 0) return 0;

        float toolSpeed = 1.0f;
        if (state.is(BlockTags.MINEABLE_WITH_PICKAXE) ||
            state.is(BlockTags.MINEABLE_WITH_AXE) ||
            state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
            // The speed-up depends only on the block's tags, not on what the bot holds.
            toolSpeed = 8.0f;
        }

        float ticks = (hardness * (30.0f / toolSpeed));
        
        ticks *= 2.0f;
        
        // The floor of 5 gives even soft tagged blocks, such as hardness 0.5 (3.75 ticks), a
        // visible break time.
        return Math.max(5, (int) Math.ceil(ticks));
    }

    /**
     * Equips the most appropriate tool from the bot's preferred inventory
     * based on the target block state.
     * @param state The block state to break.
     */
    public void equipBestTool(BlockState state) {
        ItemStack best;

        // Blocks in any of the four tool tags, hoe included, get the preferred pickaxe item; other
        // blocks get the preferred main-hand item.
        if (state.is(BlockTags.MINEABLE_WITH_PICKAXE) ||
            state.is(BlockTags.MINEABLE_WITH_SHOVEL) ||
            state.is(BlockTags.MINEABLE_WITH_AXE) ||
            state.is(BlockTags.MINEABLE_WITH_HOE)) {
            best = this.bot.getInventoryController().getPreferredPickaxeItem();
        } else {
            best = this.bot.getInventoryController().getPreferredMainHandItem();
        }

        // Swaps and broadcasts only when the held stack differs, so calling this every tick does
        // not resend equipment; an empty preferred item leaves the hand unchanged.
        if (!best.isEmpty() && !ItemStack.isSameItemSameComponents(this.bot.getItemBySlot(EquipmentSlot.MAINHAND), best)) {
            this.bot.setItemSlot(EquipmentSlot.MAINHAND, best);
            this.bot.broadcastEquipment();
        }
    }

    /**
     * Executes hardcoded mining and pathing logic towards a target player.
     * This logic handles vertical movement by mining up/down in a staircase
     * pattern, or placing a cobblestone pillar to jump up.
     *
     * @param target The player to path towards.
     */
    public void executeHardcodedMining(ServerPlayer target) {
        // Mining in progress takes the whole tick; movement decisions resume only after the block
        // breaks or the order is dropped.
        tickMining();
        if (miningPos != null) return;

        BlockPos botPos = this.bot.blockPosition();
        BlockPos targetPos = target.blockPosition();

        double yDiff = targetPos.getY() - botPos.getY();
        int dx = targetPos.getX() - botPos.getX();
        int dz = targetPos.getZ() - botPos.getZ();
        int sx = Integer.signum(dx);
        int sz = Integer.signum(dz);
        double horizontalDist = Math.hypot(dx, dz);

        this.bot.getInventoryController().restorePreferredPickaxe();
        this.bot.lookAt(target.position());

        // Target more than 1.5 blocks below. Candidates are tried in order: diagonal step down,
        // primary-axis step down, secondary-axis step down, straight down, then the block ahead at
        // foot level.
        if (yDiff < -1.5) {
            BlockPos downToward = offsetToward(botPos, sx, sz).below();
            BlockPos toward = offsetToward(botPos, sx, sz);
            // The primary axis is the larger horizontal gap, with ties going to x. With dx=3 and
            // dz=-1, primary is (+1,-1,0) and secondary is (0,-1,-1).
            BlockPos downPrimary = Math.abs(dx) >= Math.abs(dz) ? botPos.offset(sx, -1, 0) : botPos.offset(0, -1, sz);
            BlockPos downSecondary = Math.abs(dx) >= Math.abs(dz) ? botPos.offset(0, -1, sz) : botPos.offset(sx, -1, 0);
            BlockPos below = botPos.below();

            for (BlockPos p : new BlockPos[]{downToward, downPrimary, downSecondary, below, toward}) {
                if (!isTrulySolid(p)) continue;
                // Pitch is forced straight down before lookAtBlock turns the bot toward the block.
                this.bot.setXRot(90.0f);
                this.bot.lookAtBlock(p);
                startMining(p);
                return;
            }

            // No solid candidate means the way down is open, so the bot runs toward the target;
            // the vector is zero when it stands directly above the target.
            Vec3 towardVec = new Vec3(dx, 0, dz);
            if (towardVec.lengthSqr() > 0.0001) {
                this.bot.getMovement().walk(towardVec.normalize());
                this.bot.setSprinting(true);
            } else {
                this.bot.getMovement().stopWalk();
            }
            return;
        }

        if (yDiff >= 2) {
            BlockPos toward = offsetToward(botPos, sx, sz);
            BlockPos head = botPos.above();
            BlockPos ceiling = head.above();
            BlockPos towardHead = toward.above();
            BlockPos towardCeiling = towardHead.above();

            // Clears the higher blocks in front before the bot's own headroom, then the foot block
            // ahead, so a step up is carved toward the target.
            if (tryMineFirstSolid(towardCeiling, towardHead, ceiling, head, toward)) {
                this.bot.setXRot(-90.0f);
                return;
            }

            // Beyond 5 blocks horizontally the bot walks and jumps over obstacles instead of
            // building up where it stands.
            if (horizontalDist > 5.0) {
                Vec3 towardVec = new Vec3(dx, 0, dz);
                if (towardVec.lengthSqr() > 0.0001) {
                    this.bot.lookAt(target.position());
                    this.bot.getMovement().walk(towardVec.normalize());
                    this.bot.setSprinting(true);
                    if (this.bot.horizontalCollision && this.bot.onGround()) {
                        this.bot.jump();
                    }
                } else {
                    this.bot.getMovement().stopWalk();
                }
                return;
            }

            // Close enough and still below the target, it stops, looks up, and jumps while asking
            // for a block under its feet.
            this.bot.setXRot(-90.0f);
            this.bot.getMovement().stopWalk();
            if (this.bot.onGround()) {
                this.bot.jump();
                placePillarSupport(botPos);
            }
            return;
        }

        // The target is off both axes. Each axis neighbour is checked at head then foot level
        // before the diagonal block.
        if (Math.abs(dx) > 0 && Math.abs(dz) > 0) {
            for (BlockPos p : new BlockPos[]{
                botPos.offset(sx, 1, 0),
                botPos.offset(sx, 0, 0),
                botPos.offset(0, 1, sz),
                botPos.offset(0, 0, sz),
                botPos.offset(sx, 1, sz),
                botPos.offset(sx, 0, sz)
            }) {
                if (!isTrulySolid(p)) continue;
                this.bot.lookAtBlock(p);
                startMining(p);
                return;
            }
            this.bot.getMovement().walk(new Vec3(sx, 0, sz).normalize());
            this.bot.setSprinting(true);
        } else {
            // Aligned on one axis or the same column: uses the bot's facing, not the target's
            // direction, and clears head level before foot level.
            BlockPos front = botPos.relative(this.bot.getDirection());
            BlockPos frontHead = front.above();
            if (isTrulySolid(frontHead)) {
                startMining(frontHead);
                return;
            }
            if (isTrulySolid(front)) {
                startMining(front);
                return;
            }

            this.bot.getMovement().walk(this.bot.getLookAngle().normalize());
            this.bot.setSprinting(true);
        }

        // Reached only from the two level-ground branches. It jumps when the block two above the
        // feet is solid, or when walking into a wall while grounded.
        if (this.bot.onGround() && this.bot.level().getBlockState(botPos.above(2)).isSolid()) {
            this.bot.jump();
        } else if (this.bot.horizontalCollision && this.bot.onGround()) {
            this.bot.jump();
        }
    }

    /**
     * Handles digging and pathing logic to reach a target location.
     * Handles staircase mining for ascending and targeted digging for descending.
     *
     * @param target The player to path towards.
     */
    public void handleMiningTowards(ServerPlayer target) {
        // This method does not call tickMining, so the caller must advance any running order.
        if (this.bot.isBotInWater()) return; // Don't dig while swimming!
        if (miningPos != null) return; // Mining in progress

        BlockPos botPos = this.bot.blockPosition();
        BlockPos player = target.blockPosition();

        this.bot.getInventoryController().restorePreferredPickaxe();
        BlockPos front = botPos.relative(this.bot.getDirection());
        BlockPos frontUp = front.above();

        // 1. Digging UP
        if (player.getY() > botPos.getY() + 1) {
            // Target more than one block above: same candidate order as the climbing branch of
            // executeHardcodedMining, but with no far-distance walking case.
            BlockPos head = botPos.above();
            BlockPos head2 = head.above();

            int dx = player.getX() - botPos.getX();
            int dz = player.getZ() - botPos.getZ();
            int sx = Integer.signum(dx);
            int sz = Integer.signum(dz);
            BlockPos toward = offsetToward(botPos, sx, sz);
            BlockPos towardHead = toward.above();
            BlockPos towardCeiling = towardHead.above();

            if (tryMineFirstSolid(towardCeiling, towardHead, head2, head, toward)) {
                this.bot.setXRot(-90.0f);
                return;
            }

            // No solid block found: stop horizontal movement before jumping.
            this.bot.getMovement().stopWalk();
            if (this.bot.onGround()) {
                this.bot.setXRot(-90.0f);
                this.bot.jump();
                // Place a block under the jump
                placePillarSupport(botPos);
            }
            return;
        }

        // Target level or above: clear the way ahead
        if (player.getY() >= botPos.getY()) {
            // Clears headroom ahead before the foot block. When both are clear the method ends
            // without moving, because walking is left to the caller.
            BlockPos stair = frontUp;
            if (isTrulySolid(stair)) {
                startMining(stair);
                return;
            }
            if (isTrulySolid(front)) {
                startMining(front);
                return;
            }
        }

        // 2. Digging DOWN
        if (player.getY() < botPos.getY()) {
            // Target nearly straight below: mine directly under us
            if (Math.abs(player.getX() - botPos.getX()) <= 1 && Math.abs(player.getZ() - botPos.getZ()) <= 1) {
                // Within one block horizontally, a 3x3 column, the bot digs straight down instead
                // of stepping forward.
                BlockPos below = botPos.below();
                if (isTrulySolid(below)) {
                    startMining(below);
                    return;
                }
            }

            // Otherwise it digs a downward step ahead, or clears the foot block ahead first.
            BlockPos downFront = front.below();
            if (isTrulySolid(downFront)) {
                startMining(downFront);
                return;
            }
            if (isTrulySolid(front)) {
                startMining(front);
                return;
            }
        }
    }

    /**
     * Counts any non-air block with no fluid, so plants count as solid while waterlogged blocks
     * and water do not.
     */
    private boolean isTrulySolid(BlockPos pos) {
        BlockState s = this.bot.level().getBlockState(pos);
        return !s.isAir() && s.getFluidState().isEmpty();
    }

    /**
     * Gives a diagonal neighbour when both signs are non-zero; when the target shares the bot's
     * column, falls back to the facing direction.
     */
    private BlockPos offsetToward(BlockPos origin, int sx, int sz) {
        if (sx == 0 && sz == 0) {
            return origin.relative(this.bot.getDirection());
        }
        return origin.offset(sx, 0, sz);
    }

    /**
     * Null entries are skipped; it stops at the first solid position, aims at it and starts mining
     * it.
     */
    private boolean tryMineFirstSolid(BlockPos... candidates) {
        for (BlockPos p : candidates) {
            if (p == null || !isTrulySolid(p)) continue;
            this.bot.lookAtBlock(p);
            startMining(p);
            return true;
        }
        return false;
    }

    /**
     * Permission is checked before the task is handed to the server and again when it runs, since
     * it can change in between.
     */
    private void placePillarSupport(BlockPos snapshotFeet) {
        if (this.bot.getServer() == null) return;
        if (!this.bot.getAI().canPlaceToweringBlocksNearTarget()) return;

        this.bot.getServer().execute(() -> {
            if (!this.bot.getAI().canPlaceToweringBlocksNearTarget()) {
                return;
            }
            // The bot may have risen from its jump by the time this runs, so the live feet and the
            // feet captured before the jump are both tried, then the block below each.
            BlockPos liveFeet = this.bot.blockPosition();
            for (BlockPos p : new BlockPos[]{liveFeet, snapshotFeet, liveFeet.below(), snapshotFeet.below()}) {
                if (p == null || !this.bot.level().getBlockState(p).canBeReplaced()) {
                    continue;
                }
                BlockPos support = p.below();
                // Needs a solid block underneath, except directly above the captured feet. For
                // example, a bot jumping from y=64 and now at y=65 gets a block at y=65 even when
                // y=64 is open.
                if (!isTrulySolid(support) && !support.equals(snapshotFeet)) {
                    continue;
                }
                this.bot.placeBlock(p, Blocks.COBBLESTONE, true);
                // Only the first fitting position is filled, and its path cost entry is
                // invalidated.
                WorldCostCache.getInstance().invalidate(p);
                return;
            }
        });
    }
}
