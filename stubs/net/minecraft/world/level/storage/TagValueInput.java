// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// Reads values from a CompoundTag; values that fail to decode are reported and skipped.
package net.minecraft.world.level.storage;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final CompoundTag tag;

    private TagValueInput(ProblemReporter reporter, CompoundTag tag) {
        this.reporter = reporter;
        this.tag = tag;
    }

    /**
     * The lookup is ignored, so codecs decode without registry access, unlike Minecraft, which
     * decodes through registry-aware ops built from it.
     */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(reporter, tag);
    }

    @Override public String getStringOr(String key, String def) { return tag.getStringOr(key, def); }
    @Override public int getIntOr(String key, int def) { return tag.getIntOr(key, def); }
    @Override public long getLongOr(String key, long def) { return tag.getLongOr(key, def); }
    @Override public float getFloatOr(String key, float def) { return tag.getFloatOr(key, def); }
    @Override public double getDoubleOr(String key, double def) { return tag.getDoubleOr(key, def); }
    @Override public boolean getBooleanOr(String key, boolean def) { return tag.getBooleanOr(key, def); }

    private <T> T decode(String key, Codec<T> codec, CompoundTag value) {
        try {
            return codec.decode(value);
        } catch (RuntimeException e) {
            reporter.report("Failed to read " + key + ": " + e);
            return null;
        }
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        // Only a compound stored under the key is decoded; Minecraft's version decodes whatever
        // tag the key holds.
        return tag.getCompound(key).map(c -> decode(key, codec, c));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        List<CompoundTag> items = tag.getList(key).orElse(List.of());
        return () -> items.stream().map(c -> decode(key, codec, c)).filter(Objects::nonNull);
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        return tag.getList(key).map(items -> () -> items.stream().map(c -> (ValueInput) new TagValueInput(reporter, c)));
    }
}
