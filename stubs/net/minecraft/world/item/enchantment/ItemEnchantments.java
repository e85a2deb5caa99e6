// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.core.Holder;

// The enchantments of one item stack, each with its level; holders are equal by key.
public final class ItemEnchantments {
    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels = new Object2IntLinkedOpenHashMap<>();

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return levels.object2IntEntrySet();
    }

    // Sets the level (the higher one is kept when the stack already has this enchantment).
    public void upgrade(Holder<Enchantment> enchantment, int level) {
        if (level > levels.getInt(enchantment)) levels.put(enchantment, level);
    }

    public boolean isEmpty() { return levels.isEmpty(); }

    public ItemEnchantments copy() {
        ItemEnchantments copy = new ItemEnchantments();
        copy.levels.putAll(levels);
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemEnchantments e && levels.equals(e.levels); }

    @Override
    public int hashCode() { return levels.hashCode(); }
}
