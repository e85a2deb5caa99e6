/*
 * Builds a Minecraft GUI slider that keeps its position as a 0 to 1 fraction in the inherited
 * value field and maps it linearly onto a min to max range, rounded to a whole number or to two
 * decimals. The constructor normalizes the starting value and builds the label. After each change,
 * updateMessage rewrites the label and applyValue runs the optional callback. Rendering draws a
 * gradient track filled up to the handle, the centered label and a value chip at the right edge.
 */
package net.bravirix.tstar.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class TSSlider extends AbstractSliderButton {
    @FunctionalInterface
    public interface OnValueChanged {
        void onChanged(TSSlider slider);
    }

    /**
     * The label is prefix, then the formatted value, then suffix.
     */
    private final String prefix, suffix;
    private final double minValue, maxValue;
    private final boolean isInt;
    private final OnValueChanged onValueChanged;
    private String tooltip;
    /**
     * -1 means no custom accent, so TSTheme.ACCENT_PRIMARY is used; because opaque white
     * 0xFFFFFFFF is also -1 as an int, it cannot be set as a custom accent.
     */
    private int customAccent = -1;
    /**
     * Steps by 0.2 per render call and is held within 0 to 1, so five hovered calls take it from 0
     * to 1.
     */
    private float hoverProgress = 0f;

    public TSSlider(int x, int y, int w, int h, Component message, double value, double min, double max, boolean isInt, String prefix, String suffix, OnValueChanged onChange) {
        super(x, y, w, h, Component.empty(), 0);
        this.minValue = min;
        this.maxValue = max;
        this.isInt = isInt;
        this.prefix = prefix;
        this.suffix = suffix;
        this.onValueChanged = onChange;

        // Converts the real value to a fraction: 15 with min 10 and max 20 gives 0.5, and
        // out-of-range values are pinned to 0 or 1.
        this.value = Mth.clamp((value - min) / (max - min), 0.0, 1.0);
        updateMessage();
    }

    public TSSlider withTooltip(String tip) {
        this.tooltip = tip;
        return this;
    }

    public String getTooltipText() {
        return tooltip;
    }

    public TSSlider setCustomAccent(int color) {
        this.customAccent = color;
        return this;
    }

    public double getActualValue() {
        double n = Mth.lerp(this.value, minValue, maxValue);
        // With isInt, a fraction of 0.5 over 0 to 5 gives 2.5, which rounds to 3; otherwise 0.333
        // over 0 to 1 becomes 0.33.
        return isInt ? Math.round(n) : Math.round(n * 100.0) / 100.0;
    }

    @Override
    protected void updateMessage() {
        double v = getActualValue();
        String s;
        if (isInt) {
            s = prefix + (int) v + suffix;
        } else {
            s = prefix + String.format("%.2f", v) + suffix;
        }
        this.setMessage(Component.literal(s));
    }

    @Override
    protected void applyValue() {
        if (onValueChanged != null) {
            onValueChanged.onChanged(this);
        }
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        boolean hovered = this.isHovered();
        hoverProgress += (hovered ? 0.2f : -0.2f);
        if (hoverProgress < 0) hoverProgress = 0;
        if (hoverProgress > 1) hoverProgress = 1;

        Font font = Minecraft.getInstance().font;

        int bgTop = hovered ? 0xFF2F3947 : 0xFF222B36;
        int bgBottom = hovered ? 0xFF1B222D : 0xFF181F29;
        TSRenderUtil.drawSoftShadow(g, getX(), getY(), width, height);
        TSRenderUtil.fillVerticalGradient(g, getX(), getY(), width, height, bgTop, bgBottom);
        int border = hovered ? 0xFF48607A : 0xFF2A394B;
        TSRenderUtil.drawBorder(g, getX(), getY(), width, height, border);
        g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + 2, 0x22FFFFFF);

        int innerPad = 2;
        int trackX = getX() + innerPad;
        int trackY = getY() + innerPad;
        int trackW = Math.max(1, width - innerPad * 2);
        int trackH = Math.max(1, height - innerPad * 2);

        int handleW = 10;
        float t = (float) Mth.clamp(value, 0.0, 1.0);
        // The handle's left edge travels only trackW minus the handle width, which keeps the
        // handle inside the track.
        int handleTravel = Math.max(0, trackW - handleW);
        int trackEnd = Math.round(handleTravel * t);

        int accent = this.customAccent != -1 ? this.customAccent : TSTheme.ACCENT_PRIMARY;
        int filledTop = TSRenderUtil.blendColor(accent, 0xFFFFFFFF, 0.10f);
        int filledBottom = TSRenderUtil.blendColor(accent, 0xFF000000, 0.28f);

        // The fill spans the full track width, so with trackW 100 and t 0.5 it ends at 50, the
        // middle of a handle that spans 45 to 55.
        int fillW = Math.round(trackW * t);
        if (fillW > 0) {
            TSRenderUtil.fillVerticalGradient(g, trackX, trackY, fillW, trackH, filledTop, filledBottom);
        }

        int handleX = trackX + trackEnd;
        int handleTop = TSRenderUtil.blendColor(accent, 0xFFFFFFFF, hovered ? 0.22f : 0.12f);
        int handleBottom = TSRenderUtil.blendColor(accent, 0xFF000000, hovered ? 0.10f : 0.22f);
        TSRenderUtil.fillVerticalGradient(g, handleX, trackY, handleW, trackH, handleTop, handleBottom);
        TSRenderUtil.drawBorder(g, handleX, trackY, handleW, trackH, 0xFF1E2935);

        int tw = font.width(getMessage());
        // The label is centered horizontally, and (height - 8) / 2 centers text treated as 8
        // pixels tall.
        g.text(font, getMessage(), getX() + width / 2 - tw / 2, getY() + (height - 8) / 2, TSTheme.TEXT_PRIMARY, false);

        // The chip shows the same number as the label, without prefix or suffix.
        String valueChip = isInt ? String.valueOf((int) getActualValue()) : String.format("%.2f", getActualValue());
        int cw = font.width(valueChip) + 8;
        // The chip width includes 4 pixels of padding on each side, and the chip sits 4 pixels in
        // from the right edge.
        int cx = getX() + width - cw - 4;
        int cy = getY() + 2;
        TSRenderUtil.fillVerticalGradient(g, cx, cy, cw, height - 4, 0xFF2A3441, 0xFF1B222C);
        TSRenderUtil.drawBorder(g, cx, cy, cw, height - 4, 0xFF3E4D5E);
        g.text(font, valueChip, cx + 4, getY() + (height - 8) / 2, TSTheme.TEXT_SECONDARY, false);
    }
}
