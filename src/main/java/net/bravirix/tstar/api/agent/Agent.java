package net.bravirix.tstar.api.agent;

public interface Agent {
    void onFallDamage(net.bravirix.tstar.api.event.BotEvents.BotFallDamageEvent event);
    void onPlayerDamage(net.bravirix.tstar.api.event.BotEvents.BotDamageByPlayerEvent event);
    void onBotKilledByPlayer(net.bravirix.tstar.api.event.BotEvents.BotKilledByPlayerEvent event);
    void onBotDeath(net.bravirix.tstar.api.event.BotEvents.BotDeathEvent event);
    void stopAllTasks();
}
