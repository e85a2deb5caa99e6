/*
 * Draws a word-wrapped text box near the mouse, repositioned to stay on screen. It has a dark
 * background, a solid accent line along the top and faint accent lines on the other three edges. A
 * null or empty string draws nothing.
 */
package net.bravirix.tstar.client.gui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class TSTooltips {
    public static void renderTooltip(GuiGraphicsExtractor g, Font font, String text, int mx, int my) {
        if (text == null || text.isEmpty()) return;

        // Wraps at 200 pixels, so textW never exceeds 200 unless a single unbreakable piece is
        // wider.
        List<FormattedCharSequence> lines = font.split(Component.literal(text), 200);
        if (lines.isEmpty()) return;

        int textW = 0;
        for (FormattedCharSequence line : lines) {
            int w = font.width(line);
            if (w > textW) textW = w;
        }
        int textH = lines.size() * font.lineHeight;
        int pad = 5;

        int x = mx + 12;
        int y = my - 12;

        int screenW = g.guiWidth();
        int screenH = g.guiHeight();
        // Flips the box to the left of the cursor when it would overflow the right edge. With
        // textW 150, pad 5, mx 300 and width 400: 312+160 > 400, so x = 300-150-10-4 = 136.
        if (x + textW + pad * 2 > screenW) x = mx - textW - pad * 2 - 4;
        // Moves the box up so its bottom sits 4 pixels above the screen edge, rather than flipping
        // it above the cursor.
        if (y + textH + pad * 2 > screenH) y = screenH - textH - pad * 2 - 4;

        g.fill(x - pad, y - pad, x + textW + pad, y + textH + pad, 0xF0101015);
        int accent = 0xFF00E676;
        g.fill(x - pad, y - pad, x + textW + pad, y - pad + 1, accent);

        // The bottom, left and right edges use the accent hue at alpha 0x40, fainter than the
        // opaque top line.
        g.fill(x - pad, y + textH + pad - 1, x + textW + pad, y + textH + pad, 0x4000E676);
        g.fill(x - pad, y - pad, x - pad + 1, y + textH + pad, 0x4000E676);
        g.fill(x + textW + pad - 1, y - pad, x + textW + pad, y + textH + pad, 0x4000E676);

        int lineY = y;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, x, lineY, 0xFFFFFFFF, true);
            lineY += font.lineHeight;
        }
    }
}
