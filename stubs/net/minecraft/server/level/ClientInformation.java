// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.server.level;

// Client settings a player's client reports (none is read here).
public record ClientInformation() {
    public static ClientInformation createDefault() {
        return new ClientInformation();
    }
}
