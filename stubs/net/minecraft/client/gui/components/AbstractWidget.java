// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

// A rectangular screen element with a message; hovered state is updated every time it is drawn.
public abstract class AbstractWidget implements GuiEventListener {
    /**
     * x and y stay fixed here, whereas Minecraft's widget can be moved with setX, setY and
     * setPosition.
     */
    private final int x;
    private final int y;
    protected int width;
    protected int height;
    public boolean active = true;
    public boolean visible = true;
    protected boolean isHovered;
    private boolean focused;
    private Component message;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public boolean isHovered() {
        return isHovered;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    protected boolean isMouseOver(double mx, double my) {
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public final void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        if (!visible) return;
        isHovered = isMouseOver(mx, my);
        extractWidgetRenderState(g, mx, my, delta);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta);

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Unlike Minecraft's widget, which plays the click sound here, a click in this stub goes
        // straight to onClick without any sound.
        if (!active || !visible || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        onClick(event, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    // No audio device in the stand-in: the click sound is silent.
    public void playButtonClickSound(SoundManager soundManager) {
    }

    protected abstract void updateWidgetNarration(NarrationElementOutput out);

    // No screen reader in the stand-in: nothing is narrated.
    protected void defaultButtonNarrationText(NarrationElementOutput out) {
    }
}
