// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.core.component;

// The key of one typed value an item stack can carry (custom name, equippable, potion contents).
public final class DataComponentType<T> {
    DataComponentType() {
    }
}
