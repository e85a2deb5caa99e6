/*
 * Tracks the bots made by MansaveBot.create in one static set, which each bot joins on creation
 * and leaves in its remove override.
 */
package net.bravirix.tstar.mansave;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.Entity;

public class MansaveManager {
    private static final Set<MansaveBot> activeProtectors = new HashSet<>();

    public static void add(MansaveBot bot) {
        activeProtectors.add(bot);
    }

    public static void remove(MansaveBot bot) {
        activeProtectors.remove(bot);
    }

    /**
     * Returns the set itself, not a copy, so it reflects later adds and removes.
     */
    public static Set<MansaveBot> getProtectors() {
        return activeProtectors;
    }

    public static void clearAll() {
        // bot.remove() unregisters the bot from the set, so iterate over a copy
        for (MansaveBot bot : new ArrayList<>(activeProtectors)) {
            bot.remove(Entity.RemovalReason.DISCARDED);
        }
        activeProtectors.clear();
    }
}
