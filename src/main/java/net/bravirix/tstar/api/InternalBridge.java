/*
 * Declares one method taking a short breaker id, crack stage and untyped level and position.
 */
package net.bravirix.tstar.api;

public interface InternalBridge {
    void sendBlockDestructionPacket(short breakerId, Object nmsLevel, int crackStage, Object targetPos);
}
