// Stand-in for Simple Voice Chat's API (de.maxhenkel.voicechat.api): plain replacement so the mod runs without the voice chat mod.
// Wraps a game player (net.minecraft.server.level.ServerPlayer) for the voice chat.
package de.maxhenkel.voicechat.api;

public class ServerPlayer {

    private final Object player;

    public ServerPlayer(Object player) {
        this.player = player;
    }

    public Object getPlayer() {
        return player;
    }
}
