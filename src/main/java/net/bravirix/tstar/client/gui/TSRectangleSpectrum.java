/*
 * Renders a read-only spectrum panel as a button widget whose press does nothing. Callers chain
 * setBars, setSubtitle and setCenterHint to store levels and labels. Each frame, extractContents
 * draws background, border and grid, then one 1-pixel bar per column, each sampled from the stored
 * levels by sampleBarsForColumn, and finally overlays the title and optional texts.
 */
package net.bravirix.tstar.client.gui;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public class TSRectangleSpectrum extends AbstractButton {
    /**
     * Zero levels until setBars supplies data; null or empty input resets to this.
     */
    private float[] bars = new float[384];
    private String subtitle = "";
    private String centerHint = "";

    public TSRectangleSpectrum(int x, int y, int w, int h, Component title) {
        super(x, y, w, h, title);
    }

    public TSRectangleSpectrum setBars(float[] bars) {
        if (bars == null || bars.length == 0) {
            this.bars = new float[384];
        } else {
            // Copied, so later writes to the caller's array do not change what is drawn.
            this.bars = Arrays.copyOf(bars, bars.length);
        }
        return this;
    }

    public TSRectangleSpectrum setSubtitle(String subtitle) {
        this.subtitle = subtitle == null ? "" : subtitle;
        return this;
    }

    public TSRectangleSpectrum setCenterHint(String centerHint) {
        this.centerHint = centerHint == null ? "" : centerHint;
        return this;
    }

    @Override
    public void onPress(InputWithModifiers modifiers) {
    }

    @Override
    public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
        int x0 = this.getX();
        int y0 = this.getY();
        int x1 = x0 + this.width;
        int y1 = y0 + this.height;

        int bg = this.isHovered() ? 0xff1c2530 : 0xff131a23;
        g.fill(x0, y0, x1, y1, bg);

        // Simple border
        g.fill(x0, y0, x1, y0 + 1, 0xff33404d);
        g.fill(x0, y1 - 1, x1, y1, 0xff33404d);
        g.fill(x0, y0, x0 + 1, y1, 0xff33404d);
        g.fill(x1 - 1, y0, x1, y1, 0xff33404d);

        // The top 14 pixels are kept for the title row and the bottom 4 as margin.
        int usableY0 = y0 + 14;
        int usableY1 = y1 - 4;
        int usableH = Math.max(4, usableY1 - usableY0);
        int usableW = Math.max(4, this.width - 4);

        // Background grid lines
        for (int gy = usableY0; gy < usableY1; gy += 8) {
            g.fill(x0 + 2, gy, x0 + 2 + usableW, gy + 1, 0x222a3540);
        }

        // One bar per horizontal pixel, never fewer than 8.
        int renderCols = Math.max(8, usableW);
        int startX = x0 + 2;

        for (int i = 0; i < renderCols; i++) {
            float v = sampleBarsForColumn(i, renderCols);
            if (v < 0f) v = 0f;
            if (v > 1f) v = 1f;

            // Height is at least 1 pixel, so a zero level still shows; with usableH 40 and v 0.5
            // the bar is 20 pixels tall.
            int bh = Math.max(1, (int) (usableH * v));
            int bx0 = startX + i;
            int bx1 = bx0 + 1;
            int by0 = usableY1 - bh;

            // Brighter colors mark higher levels: above 0.75, above 0.45, otherwise the base blue.
            int color = v > 0.75f ? 0xff7ce8f7 : (v > 0.45f ? 0xff42c8c0 : 0xff2e98e8);
            g.fill(bx0, by0, bx1, usableY1, color);
        }

        Font font = Minecraft.getInstance().font;
        g.text(font, this.getMessage(), x0 + 4, y0 + 3, 0xffe0e0e0, false);
        if (!subtitle.isEmpty()) {
            g.text(font, subtitle, x1 - 4 - font.width(subtitle), y0 + 3, 0xffb0bec5, false);
        }
        if (!centerHint.isEmpty()) {
            int tw = font.width(centerHint);
            g.text(font, centerHint, x0 + this.width / 2 - tw / 2, y0 + this.height / 2 - 4, 0x88ffffff, false);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        this.defaultButtonNarrationText(out);
    }

    private float sampleBarsForColumn(int column, int columns) {
        if (bars == null || bars.length == 0) return 0f;
        // With no more levels than columns, each column takes the nearest level: 100 levels over
        // 200 columns gives column 3 index 1.
        if (bars.length <= columns) {
            int idx = Math.min(bars.length - 1, (column * bars.length) / Math.max(1, columns));
            return bars[idx];
        }
        // Otherwise each column spans a range of levels, with at least one level in it: 384 levels
        // over 96 columns gives column 0 indices 0 to 3.
        int from = (column * bars.length) / columns;
        int to = Math.max(from + 1, ((column + 1) * bars.length) / columns);
        float sum = 0f;
        float peak = 0f;
        int n = 0;
        for (int i = from; i < to && i < bars.length; i++) {
            float v = bars[i];
            sum += v;
            if (v > peak) peak = v;
            n++;
        }
        if (n <= 0) return 0f;
        // Blends 70% of the mean with 30% of the peak, capped at 1: 0.2, 0.2, 0.2, 1.0 gives 0.28
        // + 0.3 = 0.58.
        return Math.min(1f, sum / n * 0.7f + peak * 0.3f);
    }
}
