/*
 * Defines the two roles a bot can take, hunter or escape.
 */
package net.bravirix.tstar.bot;

public enum BotRole {
    HUNTER,
    ESCAPE
}
