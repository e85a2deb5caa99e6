// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// A flat world: bedrock at y=-64, stone, dirt, grass_block at y=63, air from y=64 up; changed blocks are kept
// in a map. Sky light is 15 where only air is above, else 0. Also keeps the level's entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;
    private static final int GROUND_Y = 63;

    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> changedBlocks = new ConcurrentHashMap<>();
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private volatile int topChangedY = GROUND_Y;
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    /**
     * Fixed to false unless a subclass overrides it, unlike Minecraft's Level, which returns a
     * flag set when the level is created.
     */
    public boolean isClientSide() { return false; }

    // Only a server level has a server.
    public MinecraftServer getServer() { return null; }

    public RandomSource getRandom() { return random; }

    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }

    public DamageSources damageSources() { return damageSources; }

    /**
     * The build range is the same for every dimension here, unlike Minecraft, where the Nether and
     * End span y 0 to 255.
     */
    public int getMinY() { return MIN_Y; }

    public int getMaxY() { return MAX_Y; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < MIN_Y || pos.getY() > MAX_Y; }

    // ---- blocks ----

    private static BlockState generated(int y) {
        if (y < MIN_Y || y > GROUND_Y) return Blocks.AIR.defaultBlockState();
        if (y == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (y < GROUND_Y - 3) return Blocks.STONE.defaultBlockState();
        if (y < GROUND_Y) return Blocks.DIRT.defaultBlockState();
        return Blocks.GRASS_BLOCK.defaultBlockState();
    }

    private BlockState blockAt(int x, int y, int z) {
        BlockState changed = changedBlocks.get(BlockPos.asLong(x, y, z));
        return changed != null ? changed : generated(y);
    }

    public BlockState getBlockState(BlockPos pos) { return blockAt(pos.getX(), pos.getY(), pos.getZ()); }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * The flags are ignored, so no neighbour updates or client notifications happen, unlike
     * Minecraft, where the flags select them.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        long key = BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ());
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        if (state.equals(generated(pos.getY()))) changedBlocks.remove(key);
        else changedBlocks.put(key, state);
        if (!state.isAir() && pos.getY() > topChangedY) topChangedY = pos.getY();
        return true;
    }

    /**
     * Always leaves air and ignores isMoving, unlike Minecraft, which puts back the block of the
     * fluid that was there.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    // Breaks the block; with drop, its item falls as an item entity.
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir() || !state.getFluidState().isEmpty()) return false;
        if (!setBlock(pos, Blocks.AIR.defaultBlockState(), 3)) return false;
        if (drop) {
            // The drop is the block's own item rather than its loot-table drops as in Minecraft,
            // and no break particles or sound are made.
            ItemStack stack = new ItemStack(state.getBlock());
            if (!stack.isEmpty()) addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
        return true;
    }

    // Crack animation for clients: each breaker shows one block's stage 0..9 (another value clears it); printed on change.
    private final Map<Integer, String> cracks = new ConcurrentHashMap<>();

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        String shown = progress >= 0 && progress < 10
                ? "Block " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " (breaker " + breakerId + ") crack stage " + progress : null;
        String before = shown == null ? cracks.remove(breakerId) : cracks.put(breakerId, shown);
        if (shown != null && !shown.equals(before)) System.out.println(shown);
        else if (shown == null && before != null) System.out.println(before.substring(0, before.indexOf(" crack")) + " crack cleared");
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL), k -> new LevelChunk());
    }

    // The y just above the highest block counting for the heightmap.
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = Math.min(MAX_Y, topChangedY); y >= MIN_Y; y--) {
            if (type.isOpaque(blockAt(x, y, z))) return y + 1;
        }
        return MIN_Y;
    }

    // ---- light and weather ----

    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1, top = Math.min(MAX_Y, topChangedY); y <= top; y++) {
            if (!blockAt(pos.getX(), y, pos.getZ()).isAir()) return false;
        }
        return true;
    }

    // Sky light only: 15 in the open, 0 under cover.
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // The layer is ignored, so block light reads as this sky value too, unlike Minecraft,
        // which reads the requested layer at levels 0 to 15.
        return canSeeSky(pos) ? 15 : 0;
    }

    /**
     * Always false, unlike Minecraft, which checks weather, sky access and biome.
     */
    public boolean isRainingAt(BlockPos pos) { return false; }

    // ---- sounds (no client listens) ----

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { }

    // ---- ray cast against full blocks ----

    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom();
        Vec3 to = ctx.getTo();
        Vec3 d = to.subtract(from);
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        if (ctx.stopsAt(blockAt(x, y, z))) return new BlockHitResult(from, nearest(d).getOpposite(), new BlockPos(x, y, z), true);

        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.x);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.y);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);

        for (int steps = 0; steps < 100000; steps++) {
            double t;
            Direction face;
            if (tx <= ty && tx <= tz) {
                t = tx; x += sx; tx += tdx; face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty; y += sy; ty += tdy; face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz; z += sz; tz += tdz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t >= 1.0 - 1.0E-7) break; // a ray ending on a face does not enter that block
            if (ctx.stopsAt(blockAt(x, y, z))) return new BlockHitResult(from.add(d.scale(t)), face, new BlockPos(x, y, z), false);
        }
        return BlockHitResult.miss(to, nearest(d), BlockPos.containing(to));
    }

    private static Direction nearest(Vec3 d) {
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ax >= ay && ax >= az) return d.x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return d.y >= 0 ? Direction.UP : Direction.DOWN;
        return d.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ---- explosions ----

    public enum ExplosionInteraction { NONE, BLOCK, TNT }

    // Breaks breakable blocks within the radius (if allowed) and hurts living entities within twice the radius.
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        if (interaction != ExplosionInteraction.NONE) {
            int r = (int) Math.ceil(radius);
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                BlockPos p = BlockPos.containing(x + dx, y + dy, z + dz);
                BlockState s = getBlockState(p);
                float hardness = s.getBlock().getDestroyTime();
                // Destroy time stands in for blast resistance, and every block in the sphere
                // breaks without drops or ray falloff, unlike Minecraft's ray-based explosions.
                if (s.isAir() || !s.getFluidState().isEmpty() || hardness < 0 || hardness >= 50.0F) continue;
                setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        if (!(this instanceof ServerLevel serverLevel)) return;
        double reach = radius * 2.0;
        AABB area = new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach);
        for (LivingEntity e : getEntitiesOfClass(LivingEntity.class, area)) {
            double dist = Math.sqrt(e.distanceToSqr(x, y, z)) / reach;
            if (dist > 1.0) continue;
            double impact = 1.0 - dist;
            // This is Minecraft's damage falloff, but with full exposure assumed, so blocks
            // between the blast and the entity never reduce it.
            float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            e.hurtServer(serverLevel, damageSources.source("explosion", source, source), damage);
        }
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    public Iterable<Entity> getAllEntities() { return entities; }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public Player getNearestPlayer(Entity from, double maxDistance) {
        return getNearestPlayer(from.getX(), from.getY(), from.getZ(), maxDistance, false);
    }

    // Nearest non-spectator player within maxDistance (a negative distance means any distance).
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeToo) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Entity e : entities) {
            if (!(e instanceof Player p) || p.isRemoved() || p.isSpectator()) continue;
            double sq = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || sq < maxDistance * maxDistance) && sq < bestSq) {
                best = p;
                bestSq = sq;
            }
        }
        return best;
    }
}
