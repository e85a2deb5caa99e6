// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client;

// Client settings, at their defaults.
public class Options {
    private final OptionInstance<Integer> menuBackgroundBlurriness = new OptionInstance<>(5);

    public OptionInstance<Integer> menuBackgroundBlurriness() {
        return menuBackgroundBlurriness;
    }
}
