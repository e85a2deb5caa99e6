// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    Holder.Reference<T> getOrThrow(ResourceKey<T> key);

    interface Provider {
        <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry);
    }

    interface RegistryLookup<T> extends HolderLookup<T> {
    }
}
