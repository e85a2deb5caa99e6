// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// Keys are interned, so == works between equal keys (the mod compares dimensions with ==).
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final ConcurrentHashMap<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    private final Identifier identifier;

    private ResourceKey(Identifier identifier) {
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(Identifier registry, Identifier identifier) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(registry + "/" + identifier, k -> new ResourceKey<>(identifier));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier identifier) {
        return intern(registry.identifier, identifier);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier identifier) {
        return intern(ROOT, identifier);
    }

    public Identifier identifier() { return identifier; }
}
