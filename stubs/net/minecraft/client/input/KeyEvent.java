// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.input;

// A key press; key is the GLFW key code.
public record KeyEvent(int key) implements InputWithModifiers {
}
