// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.gui.narration;

// Receives a widget's narration; there is no screen reader in the stand-in.
public interface NarrationElementOutput {
}
