/*
 * Draws flat 2D interface shapes using only solid rectangle fills: gradients built one row or
 * column at a time, outlines, dividers, and a card panel that combines shadow, gradient, border
 * and highlight. Colours are interpolated per channel by blendColor, and card colours come from
 * TSTheme.
 */
package net.bravirix.tstar.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class TSRenderUtil {
    private TSRenderUtil() {}

    public static void fillVerticalGradient(GuiGraphicsExtractor g, int x, int y, int w, int h, int topArgb, int bottomArgb) {
        if (w <= 0 || h <= 0) return;
        if (topArgb == bottomArgb) {
            g.fill(x, y, x + w, y + h, topArgb);
            return;
        }
        // One fill per row, with t running from 0 on the top row to 1 on the bottom; for h = 3 the
        // rows get t = 0, 0.5 and 1. The h == 1 case avoids dividing by zero.
        for (int i = 0; i < h; i++) {
            float t = h == 1 ? 0f : (float) i / (h - 1);
            g.fill(x, y + i, x + w, y + i + 1, blendColor(topArgb, bottomArgb, t));
        }
    }

    public static void fillHorizontalGradient(GuiGraphicsExtractor g, int x, int y, int w, int h, int leftArgb, int rightArgb) {
        if (w <= 0 || h <= 0) return;
        if (leftArgb == rightArgb) {
            g.fill(x, y, x + w, y + h, leftArgb);
            return;
        }
        for (int i = 0; i < w; i++) {
            float t = w == 1 ? 0f : (float) i / (w - 1);
            g.fill(x + i, y, x + i + 1, y + h, blendColor(leftArgb, rightArgb, t));
        }
    }

    // 1-px outline just inside the rectangle
    public static void drawBorder(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + 1, argb);
        g.fill(x, y + h - 1, x + w, y + h, argb);
        // Side strips span y + 1 to y + h - 1, so corners already drawn by the top and bottom
        // lines are not painted twice, which would darken them with a translucent colour.
        g.fill(x, y + 1, x + 1, y + h - 1, argb);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    public static void drawDivider(GuiGraphicsExtractor g, int x, int y, int w, int argb) {
        g.fill(x, y, x + w, y + 1, argb);
    }

    // Card: soft shadow, vertical gradient, border, top highlight; corners cut by one pixel
    public static void drawRoundedPanel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        if (w < 4 || h < 4) return;
        drawSoftShadow(g, x, y, w, h);
        fillVerticalGradient(g, x + 1, y + 1, w - 2, h - 2, TSTheme.CARD_BG_TOP, TSTheme.CARD_BG_BOTTOM);
        // Border lines stop one pixel short of each end, leaving the four corner pixels unpainted
        // to form the cut corners; the highlight sits on the second row, inset two pixels.
        g.fill(x + 1, y, x + w - 1, y + 1, TSTheme.CARD_BORDER);
        g.fill(x + 1, y + h - 1, x + w - 1, y + h, TSTheme.CARD_BORDER);
        g.fill(x, y + 1, x + 1, y + h - 1, TSTheme.CARD_BORDER);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, TSTheme.CARD_BORDER);
        g.fill(x + 2, y + 1, x + w - 2, y + 2, TSTheme.CARD_INNER_HIGHLIGHT);
    }

    // Shadow falling right and down from the rectangle
    public static void drawSoftShadow(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x + 1, y + h, x + w + 1, y + h + 1, TSTheme.SHADOW_MEDIUM);
        g.fill(x + w, y + 1, x + w + 1, y + h, TSTheme.SHADOW_MEDIUM);
        g.fill(x + 2, y + h + 1, x + w + 2, y + h + 2, TSTheme.SHADOW_SOFT);
        g.fill(x + w + 1, y + 2, x + w + 2, y + h + 1, TSTheme.SHADOW_SOFT);
    }

    public static int blendColor(int a, int b, float t) {
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        // Each channel is masked to 0..255, interpolated and rounded. For example, 0xFF000000 to
        // 0xFFFFFFFF at t = 0.5 gives 127.5 per colour channel, which rounds to 0xFF808080.
        int aa = (a >>> 24) & 0xff, ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
        int ba = (b >>> 24) & 0xff, br = (b >> 16) & 0xff, bg = (b >> 8) & 0xff, bb = b & 0xff;
        int ra = Math.round(aa + (ba - aa) * t);
        int rr = Math.round(ar + (br - ar) * t);
        int rg = Math.round(ag + (bg - ag) * t);
        int rb = Math.round(ab + (bb - ab) * t);
        return (ra << 24) | (rr << 16) | (rg << 8) | rb;
    }
}
