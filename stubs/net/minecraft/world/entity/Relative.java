// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity;

// Which teleport coordinates are relative to the current ones.
public enum Relative {
}
