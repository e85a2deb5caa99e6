/*
 * Draws a horizontal row of clickable text segments, one per option, and tracks which single
 * option is selected. The constructor copies and clamps its input. extractWidgetRenderState lays
 * out and paints the segments from the widget's current bounds each frame. onClick maps the mouse
 * x to a segment through indexAt, which repeats the same layout arithmetic in widget-local
 * coordinates. The two layouts must stay identical, or clicks will land on a different segment
 * than the one drawn.
 */
package net.bravirix.tstar.client.gui;

import java.util.Arrays;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class TSSegmentedControl extends AbstractWidget {
    /**
     * The array is a private copy, so later changes to the caller's array have no effect on labels
     * or segment count.
     */
    private final String[] options;
    private final IntConsumer onSelect;
    private int selectedIndex;
    /**
     * Used only to colour the selected segment. Its default is the theme's secondary accent.
     */
    private int customAccent = TSTheme.ACCENT_SECONDARY;
    /**
     * Only stored and returned by getTooltipText. Nothing in this class draws it.
     */
    private String tooltip;

    public TSSegmentedControl(int x, int y, int w, int h, String[] options, int selectedIndex, IntConsumer onSelect) {
        super(x, y, w, h, Component.empty());
        this.options = options == null ? new String[0] : Arrays.copyOf(options, options.length);
        // Clamps into 0..length-1. With 3 options, 5 becomes 2 and -1 becomes 0. With no options
        // the upper bound is max(0,-1)=0, so the index is 0.
        this.selectedIndex = Math.max(0, Math.min(Math.max(0, this.options.length - 1), selectedIndex));
        this.onSelect = onSelect;
    }

    public TSSegmentedControl setCustomAccent(int color) {
        this.customAccent = color;
        return this;
    }

    public TSSegmentedControl withTooltip(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public String getTooltipText() {
        return tooltip;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        Font font = Minecraft.getInstance().font;

        TSRenderUtil.fillVerticalGradient(g, getX(), getY(), width, height, 0xFF212A35, 0xFF171E28);
        TSRenderUtil.drawBorder(g, getX(), getY(), width, height, 0xFF334252);

        if (options.length == 0) {
            return;
        }

        int gap = 2;
        // Splits the width left after the 2-pixel gaps evenly, with a floor of 20. For width 101
        // and 3 options: (101-4)/3 = 32, giving starts at 0, 34 and 68.
        int segW = Math.max(20, (width - gap * (options.length - 1)) / options.length);
        int cx = getX();
        for (int i = 0; i < options.length; i++) {
            int sx = cx + i * (segW + gap);
            // The last segment runs to the right edge so it absorbs the division remainder. In the
            // example above it is 101-68 = 33 wide, not 32.
            int sw = (i == options.length - 1) ? (getX() + width - sx) : segW;
            boolean selected = i == selectedIndex;
            boolean hovered = mx >= sx && mx < sx + sw && my >= getY() && my < getY() + height;

            int top;
            int bottom;
            int border;
            if (selected) {
                top = TSRenderUtil.blendColor(customAccent, 0xFFFFFFFF, 0.10f);
                bottom = TSRenderUtil.blendColor(customAccent, 0xFF000000, 0.26f);
                border = TSRenderUtil.blendColor(customAccent, 0xFF000000, 0.28f);
            } else if (hovered && active) {
                top = 0xFF304050;
                bottom = 0xFF1E2A36;
                border = 0xFF445A70;
            } else {
                top = 0xFF283341;
                bottom = 0xFF1A232E;
                border = 0xFF344454;
            }
            // Checked after the selection and hover branches, so a disabled control paints every
            // segment, including the selected one, in the dim colours.
            if (!active) {
                top = 0xFF1A1E24;
                bottom = 0xFF12161B;
                border = 0xFF262D36;
            }

            TSRenderUtil.fillVerticalGradient(g, sx, getY(), sw, height, top, bottom);
            TSRenderUtil.drawBorder(g, sx, getY(), sw, height, border);

            String text = options[i];
            int tw = font.width(text);
            // (height - 8) / 2 centres an 8-pixel text row vertically. Subtracting half the text
            // width from the segment centre centres it horizontally.
            g.text(font, text, sx + sw / 2 - tw / 2, getY() + (height - 8) / 2, active ? TSTheme.TEXT_PRIMARY : TSTheme.TEXT_MUTED, false);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
        if (!active || !visible || options.length == 0) return;
        int idx = indexAt(event.x());
        if (idx < 0 || idx >= options.length) return;
        // The callback fires only when the selection actually changes. Re-clicking the current
        // segment still plays the click sound below.
        if (idx != selectedIndex) {
            selectedIndex = idx;
            if (onSelect != null) onSelect.accept(idx);
        }
        playButtonClickSound(Minecraft.getInstance().getSoundManager());
    }

    /**
     * Returns -1 outside the widget and also inside the 2-pixel gaps. onClick then returns before
     * playing any sound.
     */
    private int indexAt(double mouseX) {
        int gap = 2;
        int segW = Math.max(20, (width - gap * (options.length - 1)) / options.length);
        int localX = (int) (mouseX - getX());
        if (localX < 0 || localX >= width) return -1;
        for (int i = 0; i < options.length; i++) {
            int sx = i * (segW + gap);
            int sw = (i == options.length - 1) ? (width - sx) : segW;
            if (localX >= sx && localX < sx + sw) return i;
        }
        return -1;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
