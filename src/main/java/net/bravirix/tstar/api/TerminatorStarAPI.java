/*
 * Static registry holding one bot manager, one internal bridge and an ordered list of bot
 * controllers; the manager and bridge getters return null until their setters run, and lookups
 * return the first registered controller that claims a bot.
 */
package net.bravirix.tstar.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TerminatorStarAPI {
    private static BotManager manager;
    private static InternalBridge bridge;
    /**
     * Copy-on-write lets getBotController iterate while controllers are added or removed from
     * other threads.
     */
    private static final List<BotController> botControllers = new CopyOnWriteArrayList<>();

    public static BotManager getBotManager() {
        return manager;
    }

    public static void setBotManager(BotManager manager) {
        TerminatorStarAPI.manager = manager;
    }

    public static InternalBridge getInternalBridge() {
        return bridge;
    }

    public static void setInternalBridge(InternalBridge bridge) {
        TerminatorStarAPI.bridge = bridge;
    }

    public static void registerBotController(BotController controller) {
        // Null and already-present controllers are skipped, so each appears once and keeps its
        // first position.
        if (controller != null && !botControllers.contains(controller)) {
            botControllers.add(controller);
        }
    }

    public static void unregisterBotController(BotController controller) {
        botControllers.remove(controller);
    }

    public static BotController getBotController(Terminator bot) {
        if (bot == null) return null;
        // If several controllers claim a bot, the earliest registered wins; null means none does.
        for (BotController controller : botControllers) {
            if (controller.controls(bot)) {
                return controller;
            }
        }
        return null;
    }
}
