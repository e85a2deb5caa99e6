// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.core.component;

// The key of one typed value an item stack can carry (custom name, equippable, potion contents).
public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "minecraft:" + name; }
}
