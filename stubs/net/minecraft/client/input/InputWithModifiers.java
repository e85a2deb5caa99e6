// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.input;

// An input (key or mouse button) a widget can be pressed with.
public interface InputWithModifiers {
}
