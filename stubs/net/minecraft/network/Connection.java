// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

// A player's network link. There is no remote client: sent packets are dropped.
public class Connection {
    private Channel channel;
    private boolean connected = true;

    public Connection(PacketFlow receiving) {
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener) {
        send(packet, listener, true);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        // dropped: nobody is on the other end
    }

    public void disconnect(Component reason) {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return false;
    }

    public SocketAddress getRemoteAddress() {
        return channel != null ? channel.remoteAddress() : null;
    }
}
