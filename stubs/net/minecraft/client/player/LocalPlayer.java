// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

// The client's view of its own player; in singleplayer it reads the integrated server's player.
public class LocalPlayer {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public Vec3 position() {
        return serverPlayer.position();
    }

    public Vec3 getEyePosition() {
        return serverPlayer.getEyePosition();
    }
}
