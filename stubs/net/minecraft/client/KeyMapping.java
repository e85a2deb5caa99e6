// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// A named key binding; each press of its key while no screen is open counts one click to consume.
public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final int key;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.key = key;
        ALL.add(this);
    }

    // Counts a press for every mapping bound to this key.
    static void click(int key) {
        for (KeyMapping m : ALL) {
            if (m.key == key) m.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category() {
        public static final Category MISC = new Category();
    }
}
