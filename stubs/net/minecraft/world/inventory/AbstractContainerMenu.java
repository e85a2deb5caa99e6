// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.inventory;

// The screen-side container a player has open (see Player.containerMenu).
public abstract class AbstractContainerMenu {
}
