// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    /**
     * This gives the bare text. The game's MutableComponent.toString() gives a debug form
     * describing the contents instead.
     */
    @Override
    public String toString() {
        return text;
    }
}
