// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world;

// Outcome of using an item or a block.
public enum InteractionResult {
    SUCCESS, PASS
}
