// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.level.storage;

import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;

public interface ValueInput {
    String getStringOr(String key, String def);
    int getIntOr(String key, int def);
    long getLongOr(String key, long def);
    float getFloatOr(String key, float def);
    double getDoubleOr(String key, double def);
    boolean getBooleanOr(String key, boolean def);

    <T> Optional<T> read(String key, Codec<T> codec);

    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);

    Optional<ValueInputList> childrenList(String key);

    interface TypedInputList<T> {
        Stream<T> stream();
    }

    interface ValueInputList {
        Stream<ValueInput> stream();
    }
}
