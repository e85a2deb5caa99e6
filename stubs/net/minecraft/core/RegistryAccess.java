// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// A registry lookup hands out a holder for any key; holders are identified by their key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess INSTANCE = new RegistryAccess();

    @Override
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
        return key -> new Holder.Reference<>(key, null);
    }
}
