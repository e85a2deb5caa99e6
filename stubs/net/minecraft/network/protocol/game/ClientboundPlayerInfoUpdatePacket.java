// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.EnumSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet<Object> {
    /**
     * Only four actions exist here; the game's enum has more, such as UPDATE_GAME_MODE and
     * INITIALIZE_CHAT.
     */
    public enum Action {
        ADD_PLAYER,
        UPDATE_LISTED,
        UPDATE_LATENCY,
        UPDATE_DISPLAY_NAME
    }

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<? extends ServerPlayer> players) {
    }
}
