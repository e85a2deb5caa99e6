/*
 * Enumerates the four reasons recorded when a bot is spawned.
 */
package net.bravirix.tstar.bot;

public enum BotSpawnReason {
    NORMAL,
    RESPAWN_AFTER_DEATH,
    PERSISTENT_RESTORE,
    RECONNECT_RECREATE
}
