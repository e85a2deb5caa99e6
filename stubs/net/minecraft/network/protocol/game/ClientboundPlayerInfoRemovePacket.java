// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerInfoRemovePacket implements Packet<Object> {
    public ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) {
    }
}
