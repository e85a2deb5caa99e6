/*
 * Remembers block positions, packed into longs by BlockPos.asLong, in one static concurrent set
 * shared by all callers, so other code can ask whether a position was recorded.
 */
package net.bravirix.tstar.bot;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

public class PlayerBlockTracker {
    private static final Set<Long> PLACED_BLOCKS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final int MAX_TRACKED_BLOCKS = 50000;

    public static void record(BlockPos pos) {
        // Once the set holds more than 50000 entries it is emptied before the add, so earlier
        // positions are forgotten and isPlayerPlaced returns false for them.
        if (PLACED_BLOCKS.size() > MAX_TRACKED_BLOCKS) {
            PLACED_BLOCKS.clear();
        }
        PLACED_BLOCKS.add(pos.asLong());
    }

    public static boolean isPlayerPlaced(BlockPos pos) {
        return PLACED_BLOCKS.contains(pos.asLong());
    }

    public static void clear() {
        PLACED_BLOCKS.clear();
    }
}
