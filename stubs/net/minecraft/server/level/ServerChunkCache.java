// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

// Sends entity updates to the players that track the entity (and to the entity itself if it is a player).
public class ServerChunkCache {
    public void sendToTrackingPlayersAndSelf(Entity entity, Packet<?> packet) {
        if (entity.getServer() == null) return;
        for (ServerPlayer player : entity.getServer().getPlayerList().getPlayers()) {
            if (player.connection != null) player.connection.send(packet);
        }
    }
}
