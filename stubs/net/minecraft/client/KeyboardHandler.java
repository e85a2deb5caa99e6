// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

// Keyboard side of the window: only the clipboard is read.
public class KeyboardHandler {
    // The system clipboard's text, or "" when there is none (always so on a headless machine).
    public String getClipboard() {
        if (GraphicsEnvironment.isHeadless()) return "";
        try {
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            return data == null ? "" : data.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
