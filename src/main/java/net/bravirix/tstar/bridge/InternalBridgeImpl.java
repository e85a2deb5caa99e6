/*
 * Passes a block-breaking crack stage to the server level under a breaker id, after the API's
 * untyped world and position arguments are checked against the server types.
 */
package net.bravirix.tstar.bridge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.bravirix.tstar.api.InternalBridge;

public class InternalBridgeImpl implements InternalBridge {

    /**
     * Shows the block-breaking crack progress on the block itself.
     */
    @Override
    public void sendBlockDestructionPacket(short breakerId, Object worldObj, int progressStage, Object blockPosObj) {
        // Any other argument types, such as a client level, make the call do nothing.
        if (worldObj instanceof ServerLevel serverWorld && blockPosObj instanceof BlockPos blockPos) {
            serverWorld.destroyBlockProgress(breakerId, blockPos, progressStage);
        }
    }
}
