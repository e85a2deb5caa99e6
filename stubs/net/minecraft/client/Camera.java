// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

// The view point: the local player's eyes (the origin before joining a world).
public class Camera {
    public Vec3 position() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? new Vec3(0, 0, 0) : player.getEyePosition();
    }
}
