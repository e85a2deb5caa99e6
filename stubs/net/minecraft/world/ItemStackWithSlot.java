// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

// A stack together with the inventory slot it sits in.
public record ItemStackWithSlot(int slot, ItemStack stack) {
    // The stack's own tag plus its "slot".
    public static final Codec<ItemStackWithSlot> CODEC = Codec.of(entry -> {
        CompoundTag tag = ItemStack.OPTIONAL_CODEC.encode(entry.stack());
        tag.putInt("slot", entry.slot());
        return tag;
    }, tag -> new ItemStackWithSlot(tag.getIntOr("slot", -1), ItemStack.OPTIONAL_CODEC.decode(tag)));
}
