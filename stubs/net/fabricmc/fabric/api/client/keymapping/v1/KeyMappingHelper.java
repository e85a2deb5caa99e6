// Stand-in for Fabric API/Loader: plain replacement so the mod runs without Fabric.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    // The mapping is live from its construction (the client keeps every mapping); it is handed back.
    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        return keyMapping;
    }
}
