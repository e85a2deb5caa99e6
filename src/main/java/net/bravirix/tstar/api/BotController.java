/*
 * Contract for controllers that claim bots, tick them, and by default suppress default AI.
 */
package net.bravirix.tstar.api;

public interface BotController {
    boolean controls(Terminator bot);

    void tick(Terminator bot);

    default boolean suppressDefaultAi(Terminator bot) {
        return true;
    }
}
