// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.server.permissions;

// A permission that needs at least the given operator level (0 = everyone, 4 = owner).
public record Permission(int level) {
}
