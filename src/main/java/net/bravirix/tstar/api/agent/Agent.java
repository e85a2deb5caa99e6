/*
 * Defines the callbacks a bot controller receives for fall damage, player damage, kills by a
 * player and deaths, plus one call to stop all its tasks.
 */
package net.bravirix.tstar.api.agent;

import net.bravirix.tstar.api.event.BotEvents;

public interface Agent {
    void onFallDamage(BotEvents.BotFallDamageEvent event);
    void onPlayerDamage(BotEvents.BotDamageByPlayerEvent event);
    void onBotKilledByPlayer(BotEvents.BotKilledByPlayerEvent event);
    void onBotDeath(BotEvents.BotDeathEvent event);
    void stopAllTasks();
}
