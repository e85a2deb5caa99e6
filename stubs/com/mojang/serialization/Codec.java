// Stand-in for DataFixerUpper (com.mojang.serialization.Codec): plain replacement so the mod runs without the game.
// A codec turns a value into a CompoundTag and back (used by ValueOutput.store/list and ValueInput.read/listOrEmpty).
package com.mojang.serialization;

import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;

public interface Codec<A> {
    /**
     * Returns the tag itself, not a DataResult as DFU does.
     */
    CompoundTag encode(A value);

    A decode(CompoundTag tag);

    static <A> Codec<A> of(Function<A, CompoundTag> encoder, Function<CompoundTag, A> decoder) {
        return new Codec<>() {
            public CompoundTag encode(A value) { return encoder.apply(value); }
            public A decode(CompoundTag tag) { return decoder.apply(tag); }
        };
    }
}
