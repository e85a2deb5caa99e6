// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

// Keyboard side of the window: only the clipboard, which the player sets (input line `clipboard TEXT`).
public class KeyboardHandler {
    private String text = "";

    // The text the player copied, else the system clipboard's text, or "" when there is none (headless machine).
    public String getClipboard() {
        if (!text.isEmpty() || GraphicsEnvironment.isHeadless()) return text;
        try {
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            return data == null ? "" : data.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public void setClipboard(String text) {
        this.text = text;
    }
}
