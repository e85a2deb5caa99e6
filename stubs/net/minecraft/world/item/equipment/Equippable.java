// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

// Where an item is worn (armor pieces, elytra, saddle).
public record Equippable(EquipmentSlot slot) {
}
