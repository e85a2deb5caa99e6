/*
 * Builds a Minecraft Connection that never touches a real network: the constructor swaps the
 * parent's Netty channel for an in-process MockChannel through reflection, and the three send
 * overloads and disconnect return without doing anything. The connection always reports itself
 * connected and never connecting, with a fixed label as its remote address. MockChannel is an
 * AbstractChannel with no parent that is always open and active and accepts any event loop. It
 * also completes connect promises at once and drains whatever is queued for writing.
 */
package net.bravirix.tstar.nms;

import io.netty.channel.AbstractChannel;
import io.netty.channel.Channel;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelMetadata;
import io.netty.channel.ChannelOutboundBuffer;
import io.netty.channel.ChannelPromise;
import io.netty.channel.DefaultChannelConfig;
import io.netty.channel.EventLoop;

import java.lang.reflect.Field;
import java.net.SocketAddress;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * A custom Connection that completely overrides network sending methods
 * to prevent any packets from being sent to a real network stream.
 */
public class MockConnection extends Connection {
    public MockConnection() {
        super(PacketFlow.CLIENTBOUND);
        try {
            // The field named "channel" is tried first; any exception here, such as
            // NoSuchFieldException, moves on to the scan below.
            Field channelField = Connection.class.getDeclaredField("channel");
            channelField.setAccessible(true);
            channelField.set(this, new MockChannel());
        } catch (Exception e) {
            // The field may be named differently; fall back to the first field of type Channel
            try {
                // Assigns a fresh MockChannel to the first field, in getDeclaredFields order,
                // whose type is Channel or a subtype. If no field matches, the constructor ends
                // with the channel left as the parent set it.
                for (Field f : Connection.class.getDeclaredFields()) {
                    if (Channel.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        f.set(this, new MockChannel());
                        return;
                    }
                }
            } catch (Exception ex) {
                // Only reflection failures in the scan are rethrown, wrapped as unchecked.
                throw new RuntimeException("Failed to set mock channel via reflection", ex);
            }
        }
    }

    /**
     * Drops the packet; the listener overloads below also never invoke their listener.
     */
    @Override
    public void send(Packet<?> packet) {
        // Silent local override of network transmission.
    }

    @Override
    public void send(Packet<?> packet, ChannelFutureListener listener) {
        // Silent
    }

    @Override
    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        // Silent
    }

    @Override
    public void disconnect(Component reason) {
        // Ignored; there is no real connection to close
    }

    @Override
    public boolean isConnected() {
        // Always considered connected
        return true;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    @Override
    public SocketAddress getRemoteAddress() {
        // A new address is made on each call, and its toString gives the fixed label. Two results
        // are not equal, since SocketAddress keeps identity equals.
        return new SocketAddress() {
            @Override
            public String toString() {
                return "bot-connection";
            }
        };
    }

    /**
     * Zero-overhead Netty Channel model.
     */
    private static class MockChannel extends AbstractChannel {
        private final ChannelConfig config;

        protected MockChannel() {
            // A null parent makes this a top-level channel; the config is built after super
            // because DefaultChannelConfig needs this channel.
            super(null);
            this.config = new DefaultChannelConfig(this);
        }

        @Override
        protected AbstractUnsafe newUnsafe() {
            // Only connect is overridden: it marks the promise successful at once without opening
            // anything.
            return new AbstractUnsafe() {
                @Override
                public void connect(SocketAddress remoteAddress, SocketAddress localAddress, ChannelPromise promise) {
                    promise.setSuccess();
                }
            };
        }

        @Override
        protected boolean isCompatible(EventLoop loop) {
            return true;
        }

        @Override
        protected SocketAddress localAddress0() {
            // Local and remote queries each get a new empty address.
            return new SocketAddress() {};
        }

        @Override
        protected SocketAddress remoteAddress0() {
            return new SocketAddress() {};
        }

        @Override
        protected void doBind(SocketAddress localAddress) {
        }

        @Override
        protected void doDisconnect() {
        }

        @Override
        protected void doClose() {
        }

        @Override
        protected void doBeginRead() {
        }

        @Override
        protected void doWrite(ChannelOutboundBuffer in) {
            // Discard any data written locally by Netty
            while (true) {
                try {
                    // Each pass takes the head message and removes it, which releases it and
                    // completes its promise, until the buffer is empty. An exception stops the
                    // loop and leaves later entries queued.
                    Object msg = in.current();
                    if (msg == null) break;
                    in.remove();
                } catch (Exception e) {
                    break;
                }
            }
        }

        @Override
        public ChannelConfig config() {
            return config;
        }

        @Override
        public boolean isOpen() {
            // Since doClose is empty, closing never changes what isOpen and isActive report.
            return true;
        }

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public ChannelMetadata metadata() {
            // Passing false tells Netty this channel has no disconnect step separate from close.
            return new ChannelMetadata(false);
        }
    }
}
