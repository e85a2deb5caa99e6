// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

// A full-window GUI: holds its widgets, dispatches input to them and draws them.
public abstract class Screen {
    protected final Component title;
    protected final Minecraft minecraft;
    protected final Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle() {
        return title;
    }

    // Sizes the screen and rebuilds its widgets.
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        init();
    }

    protected void init() {
    }

    protected void clearWidgets() {
        widgets.clear();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() {
        return Collections.unmodifiableList(widgets);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    // Files dropped onto the window; nothing to do by default.
    public void onFilesDrop(List<Path> paths) {
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget w : new ArrayList<>(widgets)) {
            if (w.mouseClicked(event, doubleClick)) {
                setFocused(w);
                return true;
            }
        }
        return false;
    }

    // No default widget scrolls.
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        // This stub closes on this key without asking, and handles no other key itself.
        // Minecraft's Screen closes only when shouldCloseOnEsc allows it, and it also moves focus
        // with Tab and the arrow keys.
        if (event.key() == 256) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(int codePoint) {
        return focused != null && focused.charTyped(codePoint);
    }

    // Darkens whatever is behind the screen.
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xC0101010);
    }

    // Draws the widgets, then the tooltip of the hovered one.
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : new ArrayList<>(widgets)) {
            w.extractRenderState(g, mouseX, mouseY, partialTick);
        }
        for (AbstractWidget w : widgets) {
            Tooltip tip = w.getTooltip();
            if (tip != null && w.visible && w.isHovered()) {
                drawTooltip(g, tip.message(), mouseX, mouseY);
                break;
            }
        }
    }

    private void drawTooltip(GuiGraphicsExtractor g, Component text, int mouseX, int mouseY) {
        List<FormattedCharSequence> lines = font.split(text, 200);
        int w = 0;
        for (FormattedCharSequence line : lines) w = Math.max(w, font.width(line));
        int h = lines.size() * font.lineHeight;
        int x = Math.min(mouseX + 12, width - w - 4);
        int y = Math.max(4, Math.min(mouseY - 12, height - h - 4));
        g.fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        g.fill(x - 3, y - 3, x + w + 3, y - 2, 0x505000FF);
        for (FormattedCharSequence line : lines) {
            g.text(font, line, x, y, 0xFFFFFFFF, true);
            y += font.lineHeight;
        }
    }
}
