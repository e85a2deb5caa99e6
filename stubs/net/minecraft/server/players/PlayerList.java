// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.server.players;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

// The connected (real) players and the operators.
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }

    public void op(NameAndId profile) {
        ops.add(profile.id());
    }

    public boolean isOp(NameAndId profile) {
        return ops.contains(profile.id());
    }

    // A player logs in: play listener (Fabric INIT), into the list and its level, then Fabric JOIN.
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        ServerPlayConnectionEvents.INIT.invoker().onPlayInit(listener, server);
        players.add(player);
        player.level().addFreshEntity(player);
        broadcastSystemMessage(Component.literal(player.getGameProfile().name() + " joined the game"), false);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, new PacketSender() {}, server);
    }

    // A player leaves: Fabric DISCONNECT, then out of the list and its level.
    public void remove(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        players.remove(player);
        player.discard();
    }

    // A dead player comes back: a new player object at the world spawn takes the old one's connection (Fabric AFTER_RESPAWN).
    public ServerPlayer respawn(ServerPlayer old) {
        ServerPlayer fresh = new ServerPlayer(server, server.overworld(), old.getGameProfile(), old.clientInformation());
        fresh.setGameMode(old.gameMode.getGameModeForPlayer());
        fresh.connection = old.connection;
        old.connection.player = fresh;
        old.discard();
        players.set(players.indexOf(old), fresh);
        fresh.level().addFreshEntity(fresh);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, fresh, false);
        return fresh;
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) player.connection.send(packet);
    }

    // Chat seen by every player; printed on the console.
    public void broadcastSystemMessage(Component message, boolean overlay) {
        System.out.println(message.getString().replaceAll("\u00a7.", ""));
    }
}
