// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

// A stack of one item: count, damage, enchantments and typed components (custom name, equippable, potion).
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    // Writes an empty stack as an empty tag (and reads it back as EMPTY).
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(ItemStack::save, ItemStack::load);

    private final Item item;
    private int count;
    private int damage;
    private ItemEnchantments enchantments = new ItemEnchantments();
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? Items.AIR : item.asItem();
        this.count = count;
        if (this.item.equipSlot != null) components.put(DataComponents.EQUIPPABLE, new Equippable(this.item.equipSlot));
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public Holder<Item> typeHolder() { return getItem().holder; }

    public boolean is(Item other) { return getItem() == other; }

    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }

    // ── count ──
    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    public int getMaxStackSize() { return item.maxStackSize; }

    // Takes up to 'amount' items off this stack into a new stack.
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : copyWithCount(count);
    }

    private ItemStack copyWithCount(int count) {
        if (isEmpty() || count <= 0) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.enchantments = enchantments.copy();
        copy.components.putAll(components);
        return copy;
    }

    // ── damage ──
    public int getMaxDamage() { return item.maxDamage; }

    public void setDamageValue(int damage) {
        this.damage = Math.max(0, Math.min(damage, item.maxDamage));
    }

    // ── components ──
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    public <T> void set(DataComponentType<T> type, T value) {
        if (value == null) components.remove(type);
        else components.put(type, value);
    }

    /**
     * The game gives the item's translated name; this stub builds one from the id, so
     * diamond_sword reads Diamond Sword.
     */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : Component.literal(displayName(getItem()));
    }

    private static String displayName(Item item) {
        StringBuilder out = new StringBuilder();
        for (String word : item.id.getPath().split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    // ── enchantments ──
    public ItemEnchantments getEnchantments() { return enchantments; }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        enchantments.upgrade(enchantment, level);
    }

    // ── attributes and mining ──
    // Hands the attribute modifiers this item gives when worn or held in the given slot.
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        if (isEmpty()) return;
        if (slot == EquipmentSlot.MAINHAND && item.attackDamage != 0.0F) {
            action.accept(Attributes.ATTACK_DAMAGE, new AttributeModifier(item.attackDamage));
        }
        if (slot == item.equipSlot) {
            if (item.armor != 0) action.accept(Attributes.ARMOR, new AttributeModifier(item.armor));
            if (item.toughness != 0.0F) action.accept(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(item.toughness));
        }
    }

    public float getDestroySpeed(BlockState state) {
        return !isEmpty() && item.mineable != null && state.is(item.mineable) ? item.toolSpeed : 1.0F;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.damage == b.damage && a.enchantments.equals(b.enchantments) && sameComponents(a, b);
    }

    private static boolean sameComponents(ItemStack a, ItemStack b) {
        if (!a.components.keySet().equals(b.components.keySet())) return false;
        for (Map.Entry<DataComponentType<?>, Object> e : a.components.entrySet()) {
            Object x = e.getValue();
            Object y = b.components.get(e.getKey());
            // Names count as equal when their text matches, even if their styles differ, unlike
            // the game, which compares components in full.
            boolean same = x instanceof Component cx && y instanceof Component cy ? cx.getString().equals(cy.getString()) : Objects.equals(x, y);
            if (!same) return false;
        }
        return true;
    }

    // ── saving ──
    private static CompoundTag save(ItemStack stack) {
        // The layout is this stub's own: the game nests damage, enchantments, name and potion
        // under a components key, and other components set on the stack are not written here.
        CompoundTag tag = new CompoundTag();
        if (stack.isEmpty()) return tag;
        tag.putString("id", stack.item.id.toString());
        tag.putInt("count", stack.count);
        if (stack.damage > 0) tag.putInt("damage", stack.damage);
        if (!stack.enchantments.isEmpty()) {
            List<CompoundTag> list = new ArrayList<>();
            for (Object2IntMap.Entry<Holder<Enchantment>> e : stack.enchantments.entrySet()) {
                if (!(e.getKey() instanceof Holder.Reference<Enchantment> ref) || ref.key() == null) continue;
                CompoundTag entry = new CompoundTag();
                entry.putString("id", ref.key().identifier().toString());
                entry.putInt("level", e.getIntValue());
                list.add(entry);
            }
            tag.putList("enchantments", list);
        }
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        // Only the plain text of the name is saved, so its style is lost on reload, unlike in the
        // game.
        if (name != null) tag.putString("custom_name", name.getString());
        PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);
        if (potion != null) tag.putString("potion", potion.potion().value().name());
        return tag;
    }

    private static ItemStack load(CompoundTag tag) {
        Identifier id = tag.contains("id") ? Identifier.tryParse(tag.getStringOr("id", "")) : null;
        int count = tag.getIntOr("count", 1);
        if (id == null || count <= 0) return EMPTY;
        // An unknown id gives AIR here and so EMPTY; the game's codec reports an error instead.
        ItemStack stack = new ItemStack(Items.byId(id), count);
        if (stack.isEmpty()) return EMPTY;
        stack.setDamageValue(tag.getIntOr("damage", 0));
        for (CompoundTag entry : tag.getList("enchantments").orElse(List.of())) {
            Identifier enchantment = Identifier.tryParse(entry.getStringOr("id", ""));
            if (enchantment == null) continue;
            ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, enchantment);
            // The enchantment holder is built from the key alone with no value, where the game
            // looks it up in the registry.
            stack.enchant(new Holder.Reference<>(key, null), entry.getIntOr("level", 1));
        }
        if (tag.contains("custom_name")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(tag.getStringOr("custom_name", "")));
        Holder<Potion> potion = Potions.byName(tag.getStringOr("potion", ""));
        if (potion != null) stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }
}
