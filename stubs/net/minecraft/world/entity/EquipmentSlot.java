// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    /**
     * This stub has no BODY slot, which the game has.
     */
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, SADDLE
}
