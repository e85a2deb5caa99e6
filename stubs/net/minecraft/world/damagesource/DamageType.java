// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.damagesource;

// A kind of damage, named by its message id (tags are decided from its registry name).
public record DamageType(String msgId) {
}
