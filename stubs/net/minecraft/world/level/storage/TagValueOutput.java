// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// Writes values into a CompoundTag.
package net.minecraft.world.level.storage;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final CompoundTag tag;

    private TagValueOutput(ProblemReporter reporter, CompoundTag tag) {
        this.reporter = reporter;
        this.tag = tag;
    }

    /**
     * The lookup is ignored, so values are encoded without registry access, unlike Minecraft,
     * which encodes through registry-aware ops built from it.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(reporter, new CompoundTag());
    }

    public CompoundTag buildResult() { return tag; }

    @Override public void putString(String key, String value) { tag.putString(key, value); }
    @Override public void putInt(String key, int value) { tag.putInt(key, value); }
    @Override public void putLong(String key, long value) { tag.putLong(key, value); }
    @Override public void putFloat(String key, float value) { tag.putFloat(key, value); }
    @Override public void putDouble(String key, double value) { tag.putDouble(key, value); }
    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        try {
            tag.put(key, codec.encode(value));
        } catch (RuntimeException e) {
            reporter.report("Failed to store " + key + ": " + e);
        }
    }

    @Override
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        List<CompoundTag> items = new ArrayList<>();
        tag.putList(key, items);
        return value -> {
            try {
                items.add(codec.encode(value));
                tag.putList(key, items);
            } catch (RuntimeException e) {
                reporter.report("Failed to store element of " + key + ": " + e);
            }
        };
    }

    @Override
    public ValueOutputList childrenList(String key) {
        List<CompoundTag> children = new ArrayList<>();
        tag.putList(key, children);
        return () -> {
            CompoundTag child = new CompoundTag();
            children.add(child);
            tag.putList(key, children);
            return new TagValueOutput(reporter, child);
        };
    }
}
