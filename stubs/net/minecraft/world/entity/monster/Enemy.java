// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.monster;

// Marker for hostile mobs.
public interface Enemy {
}
