package net.bravirix.tstar.api;

public interface InternalBridge {
    void sendBlockDestructionPacket(short packetId, Object nmsLevel, int crackStage, Object targetPos);
}
