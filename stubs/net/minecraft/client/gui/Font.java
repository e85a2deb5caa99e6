// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

// The GUI font: an AWT sans-serif face, 9 GUI units high; widths are measured in GUI units.
public class Font {
    private static final float SIZE = 9f;
    private static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null || text.isEmpty()) return 0;
        return (int) Math.ceil(AWT.getStringBounds(text, FRC).getWidth());
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    // Word-wraps the text to lines no wider than maxWidth; '\n' starts a new line.
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) out.add(FormattedCharSequence.forward(line.toString()));
                line.setLength(0);
                for (char ch : word.toCharArray()) {
                    if (line.length() > 0 && width(line.toString() + ch) > maxWidth) {
                        out.add(FormattedCharSequence.forward(line.toString()));
                        line.setLength(0);
                    }
                    line.append(ch);
                }
            }
            out.add(FormattedCharSequence.forward(line.toString()));
        }
        return out;
    }

    // The AWT face at the given pixels per GUI unit, for drawing into an image.
    java.awt.Font awtFont(int scale) {
        return AWT.deriveFont(SIZE * scale);
    }
}
