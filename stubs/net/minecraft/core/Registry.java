// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// Only the type is used (as in ResourceKey<Registry<T>>); the values live in RegistryAccess.
package net.minecraft.core;

public interface Registry<T> {
}
