// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// One line of text ready to draw.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
