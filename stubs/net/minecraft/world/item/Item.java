// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

// An item type: its id and the properties item stacks read (see Items for the values).
public class Item implements ItemLike {
    final Identifier id;
    final Holder.Reference<Item> holder;
    int maxStackSize = 64;
    int maxDamage;
    float attackDamage;          // added to the base attack damage when held in the main hand
    EquipmentSlot equipSlot;     // armor pieces, elytra, saddle
    int armor;
    float toughness;
    float toolSpeed = 1.0F;      // mining speed on the blocks of 'mineable'
    TagKey<Block> mineable;

    Item(Identifier id) {
        this.id = id;
        this.holder = new Holder.Reference<>(ResourceKey.create(Registries.ITEM, id), this);
    }

    // ── settings used by Items ──
    Item stacksTo(int size) {
        this.maxStackSize = size;
        return this;
    }

    Item durability(int damage) {
        this.maxDamage = damage;
        this.maxStackSize = 1;
        return this;
    }

    Item weapon(float attackDamage) {
        this.attackDamage = attackDamage;
        return this;
    }

    Item tool(float speed, TagKey<Block> mineable) {
        this.toolSpeed = speed;
        this.mineable = mineable;
        return this;
    }

    Item equip(EquipmentSlot slot) {
        this.equipSlot = slot;
        this.maxStackSize = 1;
        return this;
    }

    Item armor(EquipmentSlot slot, int armor, float toughness) {
        this.armor = armor;
        this.toughness = toughness;
        return equip(slot);
    }

    @Override
    public Item asItem() { return this; }
}
