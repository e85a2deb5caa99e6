// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

// GUI drawing target: fills and text go straight into an ARGB image, scale pixels per GUI unit.
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final int scale;
    private final BufferedImage image;
    private final Graphics2D g2;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight, int scale) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.scale = scale;
        this.image = new BufferedImage(guiWidth * scale, guiHeight * scale, BufferedImage.TYPE_INT_ARGB);
        this.g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public BufferedImage image() {
        return image;
    }

    // The texts drawn so far whose start lies inside the scissor, in drawing order.
    public List<String> texts() {
        return texts;
    }

    // Fills the rectangle between the two corners, blending by the colour's alpha.
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        int left = Math.min(x1, x2), right = Math.max(x1, x2);
        int top = Math.min(y1, y2), bottom = Math.max(y1, y2);
        // An empty rectangle, or a colour with alpha 0, draws nothing.
        if (right == left || bottom == top || (argb >>> 24) == 0) return;
        g2.setColor(new Color(argb, true));
        g2.fillRect(left * scale, top * scale, (right - left) * scale, (bottom - top) * scale);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text == null || text.isEmpty() || (argb >>> 24) == 0) return;
        if (scissors.isEmpty() || scissors.peek().contains(x * scale, y * scale)) texts.add(text);
        g2.setFont(font.awtFont(scale));
        if (shadow) {
            // The shadow keeps the alpha and quarters each channel, so 0xFFFFFFFF gives
            // 0xFF3F3F3F, drawn one GUI unit right of and below the text.
            int dark = (argb & 0xFF000000) | ((argb >> 2) & 0x003F3F3F);
            g2.setColor(new Color(dark, true));
            g2.drawString(text, (x + 1) * scale, (y + 8) * scale);
        }
        g2.setColor(new Color(argb, true));
        g2.drawString(text, x * scale, (y + 7) * scale);
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        text(font, text.getString(), x, y, argb, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        text(font, text.text(), x, y, argb, shadow);
    }

    // Restricts drawing to the rectangle (nested scissors intersect).
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(Math.min(x1, x2) * scale, Math.min(y1, y2) * scale,
                Math.abs(x2 - x1) * scale, Math.abs(y2 - y1) * scale);
        if (!scissors.isEmpty()) r = r.intersection(scissors.peek());
        scissors.push(r);
        g2.setClip(r);
    }

    public void disableScissor() {
        if (!scissors.isEmpty()) scissors.pop();
        // Popping the last scissor clears the clip, so drawing covers the whole image again.
        g2.setClip(scissors.isEmpty() ? null : scissors.peek());
    }
}
