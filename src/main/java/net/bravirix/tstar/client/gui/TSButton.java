/*
 * Draws a themed button in one of three styles and hands each press to a callback that receives
 * the button itself. The setters return the button so they can be chained. Each draw call moves a
 * hover fade value toward 1 or 0, and the chosen style decides how that fade, the row label, the
 * active-tab flag and the custom accent are used.
 */
package net.bravirix.tstar.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public class TSButton extends AbstractButton {
    /**
     * SIDEBAR reads activeTab, ROW_TOGGLE reads rowLabel and colours the message as a value, and
     * every other style takes the final branch, which reads customAccent.
     */
    public enum Style { SIDEBAR, ROW_TOGGLE, ACTION }

    private final Style style;
    private final OnPress onPress;
    private String rowLabel = "";
    private boolean activeTab = false;
    /**
     * The value -1 means no accent. Because 0xffffffff is -1 as an int, opaque white counts as no
     * accent.
     */
    private int customAccent = -1;
    /**
     * Only stored here for callers to read; it stays null until withTooltip is called.
     */
    private String tooltip;
    /**
     * Kept within 0 to 1 and changed by each draw call, so the fade runs per frame rather than per
     * tick.
     */
    private float hoverProgress = 0f;

    public TSButton(int x, int y, int w, int h, Component label, Style style, OnPress onPress) {
        super(x, y, w, h, label);
        this.style = style;
        this.onPress = onPress;
    }

    public TSButton setRowLabel(String label) {
        this.rowLabel = label;
        return this;
    }

    public TSButton setActiveTab(boolean active) {
        this.activeTab = active;
        return this;
    }

    public TSButton setCustomAccent(int color) {
        this.customAccent = color;
        return this;
    }

    public TSButton withTooltip(String tip) {
        this.tooltip = tip;
        return this;
    }

    public String getTooltipText() {
        return tooltip;
    }

    @Override
    public void onPress(InputWithModifiers modifiers) {
        // The input modifiers are ignored; the callback gets this button.
        this.onPress.onPress(this);
    }

    @Override
    public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
        boolean hovered = this.isHovered() && this.active;
        // Smooth hover transition
        hoverProgress += hovered ? 0.2f : -0.2f;
        if (hoverProgress < 0f) hoverProgress = 0f;
        if (hoverProgress > 1f) hoverProgress = 1f;

        Font font = Minecraft.getInstance().font;

        if (style == Style.SIDEBAR) {
            int baseL = 0x60161d27;
            int baseR = 0x500f151e;
            if (activeTab) {
                baseL = 0x90313a49;
                baseR = 0xa0253040;
            }
            TSRenderUtil.fillHorizontalGradient(g, this.getX(), this.getY(), this.width, this.height, baseL, baseR);

            // The active tab gets no hover overlay. The overlay colour is HOVER_OVERLAY blended in
            // from transparent black, up to 75% at full fade.
            if (hoverProgress > 0.01f && !activeTab) {
                int ov = TSRenderUtil.blendColor(0x00000000, TSTheme.HOVER_OVERLAY, hoverProgress * 0.75f);
                g.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, ov);
            }

            if (activeTab) {
                // Active indicator bar
                TSRenderUtil.fillVerticalGradient(g, this.getX(), this.getY(), 4, this.height, TSTheme.ACCENT_PRIMARY, 0xff0a6657);
            }

            int txt = activeTab ? TSTheme.TEXT_PRIMARY : TSTheme.TEXT_SECONDARY;
            g.text(font, this.getMessage(), this.getX() + 16, this.getY() + 8, txt, false);
        } else if (style == Style.ROW_TOGGLE) {
            if (hoverProgress > 0.01f) {
                int ov = TSRenderUtil.blendColor(0x00000000, TSTheme.HOVER_OVERLAY, hoverProgress * 0.65f);
                g.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, ov);
            }
            
            g.text(font, rowLabel, this.getX() + 16, this.getY() + 8, active ? TSTheme.TEXT_PRIMARY : TSTheme.TEXT_MUTED, false);
            String val = this.getMessage().getString();
            int valW = font.width(val);
            int valColor = TSTheme.TEXT_SECONDARY;
            // The order of checks sets the colour: disabled is grey first, then any match for ON,
            // A* or Dynamic is green before OFF or Dumb* can be red. So a value such as "ON/OFF"
            // shows green.
            if (!active) valColor = 0xff66717a;
            else if (val.contains("ON") || val.contains("A*") || val.contains("Dynamic")) valColor = 0xff00e676;
            else if (val.contains("OFF") || val.contains("Dumb*")) valColor = 0xffef5350;
            
            // Right-aligns the value with a 20 px margin, at x + width - 20 - valW.
            g.text(font, this.getMessage(), this.getX() + this.width - 20 - valW, this.getY() + 8, valColor, false);
        } else {
            int bgTop = hovered ? 0xff39424f : 0xff25303d;
            int bgBottom = hovered ? 0xff232c38 : 0xff1b222b;
            
            // The order of checks sets the priority: disabled colours win, then the hovered
            // accent, then the plain accent, and otherwise the hover or idle greys set above.
            if (!active) {
                bgTop = 0xff1a1d22;
                bgBottom = 0xff121418;
            } else if (customAccent != -1 && hovered) {
                // When hovered, the accent is first moved 15% toward white. The top is then moved
                // a further 8% toward white and the bottom 15% toward black.
                int tint = blendColor(customAccent, 0xffffffff, 0.15f);
                bgTop = blendColor(tint, 0xffffffff, 0.08f);
                bgBottom = blendColor(tint, 0xff000000, 0.15f);
            } else if (customAccent != -1) {
                bgTop = blendColor(customAccent, 0xffffffff, 0.06f);
                bgBottom = blendColor(customAccent, 0xff000000, 0.20f);
            }

            // Drop shadow under the button
            TSRenderUtil.drawSoftShadow(g, this.getX(), this.getY(), this.width, this.height);
            
            TSRenderUtil.fillVerticalGradient(g, this.getX(), this.getY(), this.width, this.height, bgTop, bgBottom);
            int border = hovered ? 0xff4a5868 : 0xff27313d;
            TSRenderUtil.drawBorder(g, this.getX(), this.getY(), this.width, this.height, border);
            // Subtle inner highlight at the top
            g.fill(this.getX() + 1, this.getY() + 1, this.getX() + this.width - 1, this.getY() + 2, 0x22ffffff);
            
            int tw = font.width(this.getMessage());
            // Centres the text horizontally; for example, a height of 20 puts the text 6 px below
            // the top edge.
            g.text(font, this.getMessage(), this.getX() + (this.width / 2) - (tw / 2),
                    this.getY() + ((this.height - 8) / 2), active ? TSTheme.TEXT_PRIMARY : TSTheme.TEXT_MUTED, false);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        this.defaultButtonNarrationText(out);
    }
    
    @FunctionalInterface
    public interface OnPress {
        void onPress(TSButton button);
    }

    /**
     * Linearly interpolates each RGB channel, truncating toward zero, and always returns full
     * alpha, so the input alpha is ignored. For example, black to white at t = 0.5 gives 127 per
     * channel, which is 0xff7f7f7f.
     */
    private static int blendColor(int a, int b, float t) {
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
