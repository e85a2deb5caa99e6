// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.ai.attributes;

// A flat amount an item adds to an attribute.
public record AttributeModifier(double amount) {
}
