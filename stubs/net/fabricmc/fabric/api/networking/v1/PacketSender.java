// Stand-in for Fabric API/Loader: plain replacement so the mod runs without Fabric.
package net.fabricmc.fabric.api.networking.v1;

// Handed to JOIN listeners; the mod sends nothing through it.
public interface PacketSender {
}
