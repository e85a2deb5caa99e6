// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.item.enchantment;

// Only the type is used: enchantments are known by their key (see Enchantments) and held through holders.
public final class Enchantment {
}
