// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// A tag here carries its own membership rule, computed from the member's identifier.
package net.minecraft.tags;

import java.util.function.Predicate;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class TagKey<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    private final Predicate<Identifier> members;

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location, Predicate<Identifier> members) {
        this.registry = registry;
        this.location = location;
        this.members = members;
    }

    static <T> TagKey<T> of(ResourceKey<? extends Registry<T>> registry, String name, Predicate<String> pathRule) {
        return new TagKey<>(registry, Identifier.withDefaultNamespace(name),
                id -> "minecraft".equals(id.getNamespace()) && pathRule.test(id.getPath()));
    }

    public boolean contains(Identifier id) { return id != null && members.test(id); }
}
