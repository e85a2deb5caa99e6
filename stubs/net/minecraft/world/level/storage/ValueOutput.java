// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    void putString(String key, String value);
    void putInt(String key, int value);
    void putLong(String key, long value);
    void putFloat(String key, float value);
    void putDouble(String key, double value);
    void putBoolean(String key, boolean value);

    <T> void store(String key, Codec<T> codec, T value);

    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    ValueOutputList childrenList(String key);

    interface TypedOutputList<T> {
        void add(T value);
    }

    interface ValueOutputList {
        ValueOutput addChild();
    }
}
