package net.bravirix.tstar.pathfinding;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Navigation cost cache — reads directly from live world state but only
 * re-scans 16x16x16 sections when they're older than SECTION_TTL_MS.
 * No snapshot cost. Reflects blocks placed/broken within the TTL.
 */
public class WorldCostCache implements CostProvider {

    /**
     * isExpired uses strict >, so a section is still served when it is exactly 2000 ms old.
     */
    private static final long SECTION_TTL_MS    = 2000L; // re-scan a section at most every 2s
    private static final long PURGE_INTERVAL_MS = 30_000L; // purge stale sections every 30s

    /**
     * volatile lets the double-checked lazy init in getInstance publish a fully built instance.
     */
    private static volatile WorldCostCache instance;

    private static final class CachedSection {
        /**
         * Cell values: 0 is open, -1 is impassable, -2 is water, and 1..250 is a solid block's
         * cost, read as unsigned.
         */
        final byte[] data = new byte[16 * 16 * 16]; // index = x + 16*(y + 16*z)
        long scannedAtMs;

        CachedSection(long nowMs) { this.scannedAtMs = nowMs; }

        boolean isExpired(long nowMs) {
            return (nowMs - scannedAtMs) > SECTION_TTL_MS;
        }
    }

    private final ConcurrentHashMap<Long, CachedSection> sections = new ConcurrentHashMap<>();
    private long lastPurgeMs = System.currentTimeMillis();

    // Performance monitoring
    private int lastHits = 0;
    /**
     * These counters cover one purge interval; maybePurge copies the current values into the last
     * ones and zeroes them.
     */
    private int lastMisses = 0;
    private int currentHits = 0;
    private int currentMisses = 0;

    private WorldCostCache() {}

    public static WorldCostCache getInstance() {
        if (instance == null) {
            synchronized (WorldCostCache.class) {
                if (instance == null) {
                    instance = new WorldCostCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the per-block cost at world position (wx, wy, wz).
     * Re-scans the containing section only if it hasn't been scanned in the last SECTION_TTL_MS.
     */
    public byte getCost(Level level, int wx, int wy, int wz) {
        int secX = SectionPos.blockToSectionCoord(wx);
        int secY = SectionPos.blockToSectionCoord(wy);
        int secZ = SectionPos.blockToSectionCoord(wz);
        long key = SectionPos.asLong(secX, secY, secZ);
        long nowMs = System.currentTimeMillis();
        CachedSection sec = sections.get(key);
        // A missing or expired section is rescanned on the calling thread and replaces the old
        // entry; each rescan counts as a miss.
        if (sec == null || sec.isExpired(nowMs)) {
            sec = scanSection(level, secX, secY, secZ, nowMs);
            sections.put(key, sec);
            currentMisses++;
        } else {
            currentHits++;
        }
        // & 15 also gives the local coordinate for negative positions: wx = -1 lies in section -1
        // at local x 15.
        int lx = wx & 15, ly = wy & 15, lz = wz & 15;
        return sec.data[lx + 16 * (ly + 16 * lz)];
    }

    @Override
    public byte getCost(int wx, int wy, int wz) {
        int secX = SectionPos.blockToSectionCoord(wx);
        int secY = SectionPos.blockToSectionCoord(wy);
        int secZ = SectionPos.blockToSectionCoord(wz);
        long key = SectionPos.asLong(secX, secY, secZ);

        CachedSection sec = sections.get(key);
        // Unlike the Level overload, this never scans, so an unwarmed or expired section makes
        // every block in it impassable.
        if (sec == null || sec.isExpired(System.currentTimeMillis())) {
            // Section not warmed or expired — return -1 (impassable, safe fallback)
            return -1;
        }

        int lx = wx & 15, ly = wy & 15, lz = wz & 15;
        return sec.data[lx + 16 * (ly + 16 * lz)];
    }

    /**
     * Pre-populate all sections that overlap the cube around center (FlowField building region).
     * Call before reading costs without a Level so misses don't come back as -1.
     */
    public void warmSections(Level level, BlockPos center, int halfSize) {
        int minSecX = SectionPos.blockToSectionCoord(center.getX() - halfSize);
        int maxSecX = SectionPos.blockToSectionCoord(center.getX() + halfSize);
        // Y is clamped to the level's height range; X and Z are not clamped.
        int minSecY = SectionPos.blockToSectionCoord(Math.max(level.getMinY(), center.getY() - halfSize));
        int maxSecY = SectionPos.blockToSectionCoord(Math.min(level.getMaxY() - 1, center.getY() + halfSize));
        int minSecZ = SectionPos.blockToSectionCoord(center.getZ() - halfSize);
        int maxSecZ = SectionPos.blockToSectionCoord(center.getZ() + halfSize);

        long nowMs = System.currentTimeMillis();
        for (int sx = minSecX; sx <= maxSecX; sx++) {
            for (int sy = minSecY; sy <= maxSecY; sy++) {
                for (int sz = minSecZ; sz <= maxSecZ; sz++) {
                    long key = SectionPos.asLong(sx, sy, sz);
                    CachedSection sec = sections.get(key);
                    // Sections still within the TTL are kept, so warming the same area again costs
                    // only map lookups.
                    if (sec == null || sec.isExpired(nowMs)) {
                        sections.put(key, scanSection(level, sx, sy, sz, nowMs));
                    }
                }
            }
        }
    }

    /** Scan all 4096 blocks in a section into a CachedSection. */
    private CachedSection scanSection(Level level, int secX, int secY, int secZ, long nowMs) {
        CachedSection sec = new CachedSection(nowMs);
        int baseX = SectionPos.sectionToBlockCoord(secX);
        int baseY = SectionPos.sectionToBlockCoord(secY);
        int baseZ = SectionPos.sectionToBlockCoord(secZ);
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    mut.set(baseX + x, baseY + y, baseZ + z);
                    BlockState state = level.getBlockState(mut);
                    byte cost;
                    // Order matters: air and hazard blocks are settled before destroy speed is
                    // read, and negative destroy speed wins over water.
                    if (state.isAir()) {
                        cost = 0;
                    } else if (state.is(Blocks.LAVA) || state.is(Blocks.FIRE) ||
                               state.is(Blocks.SOUL_FIRE) || state.is(Blocks.SWEET_BERRY_BUSH) ||
                               state.is(Blocks.POWDER_SNOW)) {
                        cost = -1; // impassable
                    } else {
                        float destroySpeed = state.getDestroySpeed(level, mut);
                        if (destroySpeed < 0) {
                            cost = -1; // unbreakable
                        } else if (state.getFluidState().is(FluidTags.WATER)) {
                            cost = -2; // water
                        } else if (state.canBeReplaced() || state.is(BlockTags.DOORS) ||
                                   state.is(BlockTags.FENCE_GATES) || state.is(BlockTags.TRAPDOORS)) {
                            cost = 0;
                        } else {
                            // For example, destroy speed 1.5 gives 4 + 3 = 7, and speed 0 gives 4.
                            int hardness = (int)(4.0f + destroySpeed * 2.0f);
                            // The cap of 250 keeps the byte cast off -1 and -2 (255 and 254),
                            // which mean impassable and water.
                            cost = (byte) Math.min(250, Math.max(1, hardness));
                        }
                    }
                    sec.data[x + 16 * (y + 16 * z)] = cost;
                }
            }
        }
        return sec;
    }

    /**
     * Invalidate the section containing world position (wx, wy, wz).
     * The next query forces a re-scan.
     */
    public void invalidate(int wx, int wy, int wz) {
        long key = SectionPos.asLong(
            SectionPos.blockToSectionCoord(wx),
            SectionPos.blockToSectionCoord(wy),
            SectionPos.blockToSectionCoord(wz)
        );
        // The next getCost with a Level rescans this section. getCost without a Level returns -1
        // for it until warmSections or the Level overload fills it again.
        sections.remove(key);
    }

    /** Overload accepting BlockPos. */
    public void invalidate(BlockPos pos) {
        invalidate(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Periodically evict sections older than PURGE_INTERVAL_MS to keep memory in check.
     * Call once per tick — internally rate-limited to PURGE_INTERVAL_MS.
     */
    public void maybePurge() {
        long nowMs = System.currentTimeMillis();
        if (nowMs - lastPurgeMs < PURGE_INTERVAL_MS) return;
        lastPurgeMs = nowMs;
        long threshold = nowMs - PURGE_INTERVAL_MS;
        // Only sections scanned more than 30 s ago are dropped. Expired sections younger than that
        // stay and are rescanned on demand.
        sections.entrySet().removeIf(e -> e.getValue().scannedAtMs < threshold);
        // Save current stats and reset for next interval
        lastHits = currentHits;
        lastMisses = currentMisses;
        currentHits = 0;
        currentMisses = 0;
    }

    /**
     * This does not reset lastHits, lastMisses or the purge timer.
     */
    public void clear() { sections.clear(); currentHits = 0; currentMisses = 0; }

    public int getCachedSectionCount() { return sections.size(); }
    public int getLastHits() { return lastHits; }
    public int getLastMisses() { return lastMisses; }
}
