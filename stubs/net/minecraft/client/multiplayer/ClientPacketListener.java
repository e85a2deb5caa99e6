// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.multiplayer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// The client's connection to the integrated server: a command "packet" is queued on the server
// and run there as the local player on its next tick.
public class ClientPacketListener {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public ClientPacketListener(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void sendCommand(String command) {
        server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
    }
}
