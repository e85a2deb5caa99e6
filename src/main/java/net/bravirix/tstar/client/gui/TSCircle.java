/*
 * Draws a round record-style button: a red disc that pulses while recording and shows a square
 * icon then, or a small dot otherwise. An optional caption is drawn beneath it. Presses reach the
 * callback only if one was given. The pulse counter advances once per draw call, so the pulse
 * speed follows the frame rate.
 */
package net.bravirix.tstar.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public class TSCircle extends AbstractButton {
    @FunctionalInterface
    public interface OnPress {
        void onPress(TSCircle button);
    }

    /**
     * Chooses between the pulsing fill with a square icon and the plain fill with a dot.
     */
    private boolean recording;
    private String tooltip;
    /**
     * Advanced on every draw call and used only for the pulse phase.
     */
    private int pulseTick;
    private final OnPress onPress;

    public TSCircle(int x, int y, int size, Component label, OnPress onPress) {
        super(x, y, size, size, label);
        this.onPress = onPress;
    }

    public TSCircle setRecording(boolean recording) {
        this.recording = recording;
        return this;
    }

    public TSCircle withTooltip(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public String getTooltipText() {
        return tooltip;
    }

    @Override
    public void onPress(InputWithModifiers modifiers) {
        if (this.onPress != null) {
            this.onPress.onPress(this);
        }
    }

    @Override
    public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
        pulseTick++;
        int cx = this.getX() + this.width / 2;
        int cy = this.getY() + this.height / 2;
        // The radius is half the smaller side minus 1, but at least 2; a 20x20 button gives 9.
        int r = Math.max(2, Math.min(this.width, this.height) / 2 - 1);

        int fill = 0xffb71c1c;
        if (!this.active) {
            fill = 0xff3b1c1c;
        } else if (recording) {
            // The sine period is 40 draws, and 360 is a multiple of 40, so the modulo wraps
            // without a jump. The pulse ranges from 0.3 to 1.0.
            float pulse = 0.65f + 0.35f * (float) Math.sin((pulseTick % 360) * (Math.PI / 20));
            int base = 0xffef5350;
            int bright = 0xffff8a80;
            fill = blend(base, bright, pulse);
        } else if (this.isHovered()) {
            fill = 0xffe53935;
        }

        drawFilledCircle(g, cx, cy, r, fill);
        drawFilledCircle(g, cx, cy, Math.max(1, r - 1), fill);
        drawFilledCircle(g, cx, cy, Math.max(1, r - 2), fill);

        int icon = recording ? 0xffffffff : 0xffeeeeee;
        if (recording) {
            // The square's half-size is r/2 but at least 4; with r = 9 that gives an 8x8 square.
            int box = Math.max(4, r / 2);
            g.fill(cx - box, cy - box, cx + box, cy + box, icon);
        } else {
            drawFilledCircle(g, cx, cy, Math.max(2, r / 3), icon);
        }

        Font font = Minecraft.getInstance().font;
        String txt = this.getMessage().getString();
        if (!txt.isEmpty()) {
            int tw = font.width(txt);
            // The caption is centred on the disc and placed 4 px below the widget's bottom edge,
            // which is outside its bounds.
            g.text(font, this.getMessage(), cx - tw / 2, this.getY() + this.height + 4, 0xffe0e0e0, false);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        this.defaultButtonNarrationText(out);
    }

    private static void drawFilledCircle(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int y = -r; y <= r; y++) {
            // Each row y gets a half-width of floor(sqrt(r² - y²)), and the +1 makes the span
            // inclusive. With r = 3, rows ±3 are one pixel wide and row 0 is seven pixels wide.
            int dx = (int) Math.floor(Math.sqrt(Math.max(0, r * r - y * y)));
            g.fill(cx - dx, cy + y, cx + dx + 1, cy + y + 1, color);
        }
    }

    /**
     * Per-channel linear blend with truncation, and the result always has full alpha.
     */
    private static int blend(int a, int b, float t) {
        int ar = (a >> 16) & 0xff;
        int ag = (a >> 8) & 0xff;
        int ab = a & 0xff;

        int br = (b >> 16) & 0xff;
        int bg = (b >> 8) & 0xff;
        int bb = b & 0xff;

        int rr = (int) (ar + (br - ar) * t);
        int rg = (int) (ag + (bg - ag) * t);
        int rb = (int) (ab + (bb - ab) * t);

        return 0xff000000 | (rr << 16) | (rg << 8) | rb;
    }
}
