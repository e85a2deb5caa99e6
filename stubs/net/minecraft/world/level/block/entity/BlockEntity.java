// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// The stand-in world has no block entities; the type exists for event signatures.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
