// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.input;

// A mouse button press at GUI coordinates (button 0 = left).
public record MouseButtonEvent(double x, double y, int button) implements InputWithModifiers {
}
