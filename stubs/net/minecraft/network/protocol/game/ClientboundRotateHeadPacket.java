// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundRotateHeadPacket implements Packet<Object> {
    public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot) {
    }
}
