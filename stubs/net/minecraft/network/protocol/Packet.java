// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.network.protocol;

// A message to a client; in this stand-in every packet is accepted and dropped.
public interface Packet<T> {
}
