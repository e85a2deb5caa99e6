// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

// A one-line text field: typed characters go in at the cursor while it is focused; the responder sees every change.
public class EditBox extends AbstractWidget {
    private static final int MAX_LENGTH = 32;
    private final Font font;
    private String value = "";
    private int cursor;
    private boolean bordered = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        value = text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) : text;
        cursor = value.length();
        if (responder != null) responder.accept(value);
    }

    public String getValue() {
        return value;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setCursorPosition(int pos) {
        cursor = Math.max(0, Math.min(value.length(), pos));
    }

    private boolean canConsumeInput() {
        return visible && active && isFocused();
    }

    private void edit(String newValue, int newCursor) {
        value = newValue;
        cursor = newCursor;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(int codePoint) {
        if (!canConsumeInput()) return false;
        if (Character.isISOControl(codePoint) || codePoint == 0xA7) return false;
        String ins = new String(Character.toChars(codePoint));
        if (value.length() + ins.length() <= MAX_LENGTH) {
            edit(value.substring(0, cursor) + ins + value.substring(cursor), cursor + ins.length());
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        // Only these six keys are handled. Minecraft's EditBox also offers Shift selection,
        // word-wise moves with Control, and clipboard copy, cut, paste and select-all, none of
        // which exist in this stub.
        switch (event.key()) {
            case 259 -> { if (cursor > 0) edit(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1); }
            case 261 -> { if (cursor < value.length()) edit(value.substring(0, cursor) + value.substring(cursor + 1), cursor); }
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int textX = bordered ? getX() + 4 : getX();
        int pos = 0;
        while (pos < value.length() && textX + font.width(value.substring(0, pos + 1)) <= event.x()) pos++;
        cursor = pos;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        int x = getX(), y = getY();
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int textX = bordered ? x + 4 : x;
        int textY = bordered ? y + (height - 8) / 2 : y;
        int inner = bordered ? width - 8 : width;
        // Show the part of the text that ends at the cursor when it does not all fit.
        int start = 0;
        while (start < cursor && font.width(value.substring(start, cursor)) > inner) start++;
        String shown = value.substring(start);
        g.enableScissor(x, y, x + width, y + height);
        g.text(font, shown, textX, textY, active ? 0xFFE0E0E0 : 0xFF707070, true);
        // The cursor is drawn steadily while the box has focus, whereas Minecraft's EditBox makes
        // it blink.
        if (isFocused()) {
            int cx = textX + font.width(value.substring(start, cursor));
            g.fill(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
        }
        g.disableScissor();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
