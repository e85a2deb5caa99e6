// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(ResourceKey<T> key);

    boolean is(TagKey<T> tag);

    // Same entry as another holder (same key, or the same value).
    default boolean is(Holder<T> other) { return equals(other) || other != null && value() == other.value(); }

    static <T> Holder<T> direct(T value) {
        return new Reference<>(null, value);
    }

    // A value with its registry key; tag membership is computed from the key's name.
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() { return value; }

        @Override
        public boolean is(ResourceKey<T> other) { return key != null && key.equals(other); }

        @Override
        public boolean is(TagKey<T> tag) { return key != null && tag.contains(key.identifier()); }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Reference<?> r)) return false;
            return key != null ? key.equals(r.key) : r.key == null && java.util.Objects.equals(value, r.value);
        }

        @Override
        public int hashCode() { return key != null ? key.hashCode() : java.util.Objects.hashCode(value); }
    }
}
