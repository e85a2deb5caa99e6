// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.inventory;

// The menu of an open crafting table.
public class CraftingMenu extends AbstractContainerMenu {
}
