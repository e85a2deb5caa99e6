/*
 * Scores gear so bots can decide whether to swap items. Each score method returns -1 for null,
 * empty or wrong-type stacks. Otherwise it builds a number from the item's attribute modifiers
 * plus weighted enchantment levels. The isBetter methods compare two scores with a 0.01 margin, so
 * equal items never count as upgrades.
 */
package net.bravirix.tstar.bot;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Blocks;

/**
 * Centralized scoring logic for all gear types.
 */
public final class BotGearScoring {
    private BotGearScoring() { }

    // ── Type checks ──────────────────────────────────────────────────────

    public static boolean isSword(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.typeHolder().is(ItemTags.SWORDS);
    }

    public static boolean isPickaxe(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.typeHolder().is(ItemTags.PICKAXES);
    }

    public static boolean isTool(ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && (stack.typeHolder().is(ItemTags.PICKAXES)
                || stack.typeHolder().is(ItemTags.AXES)
                || stack.typeHolder().is(ItemTags.SHOVELS)
                || stack.typeHolder().is(ItemTags.HOES));
    }

    /**
     * Any item whose equippable component names this slot counts, whatever its tags.
     */
    public static boolean isArmorForSlot(ItemStack stack, EquipmentSlot slot) {
        if (stack == null || stack.isEmpty()) return false;
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null) return false;
        return equippable.slot() == slot;
    }

    // ── Scoring ──────────────────────────────────────────────────────────

    public static float getAttackScore(ItemStack stack) {
        // A real sword scores at least 1 from the base, so -1 always ranks a non-sword below any
        // sword.
        if (!isSword(stack)) return -1f;
        float[] attack = { 1f }; // base fist damage
        stack.forEachModifier(EquipmentSlot.MAINHAND, (holder, modifier) -> {
            if (holder.is(Attributes.ATTACK_DAMAGE)) {
                attack[0] += (float) modifier.amount();
            }
        });
        int sharpness = getEnchantmentLevel(stack, Enchantments.SHARPNESS);
        int fireAspect = getEnchantmentLevel(stack, Enchantments.FIRE_ASPECT);
        return attack[0] + sharpness * 1f + fireAspect * 0.5f;
    }

    public static float getPickaxeScore(ItemStack stack) {
        if (!isPickaxe(stack)) return -1f;
        // Speed against stone plus 2 per Efficiency level; speed 8 with Efficiency III scores 14.
        float baseSpeed = stack.getDestroySpeed(Blocks.STONE.defaultBlockState());
        int efficiency = getEnchantmentLevel(stack, Enchantments.EFFICIENCY);
        return baseSpeed + efficiency * 2f;
    }

    public static float getArmorScore(ItemStack stack, EquipmentSlot slot) {
        if (!isArmorForSlot(stack, slot)) return -1f;
        // Arrays let the lambda accumulate. Toughness counts half and Protection adds 0.75 per
        // level, so armor 8, toughness 2 and Protection IV gives 8 + 1 + 3 = 12.
        float[] armor = { 0f };
        float[] toughness = { 0f };
        stack.forEachModifier(slot, (holder, modifier) -> {
            if (holder.is(Attributes.ARMOR)) {
                armor[0] += (float) modifier.amount();
            } else if (holder.is(Attributes.ARMOR_TOUGHNESS)) {
                toughness[0] += (float) modifier.amount();
            }
        });
        int protection = getEnchantmentLevel(stack, Enchantments.PROTECTION);
        return armor[0] + toughness[0] * 0.5f + protection * 0.75f;
    }

    // ── Safe comparison (no false swaps) ────────────────────────────────

    public static boolean isBetterSword(ItemStack candidate, ItemStack current) {
        // If current is empty or of the wrong type it scores -1, so any valid candidate wins; a
        // wrong-type candidate never does.
        return getAttackScore(candidate) > getAttackScore(current) + 0.01f;
    }

    public static boolean isBetterPickaxe(ItemStack candidate, ItemStack current) {
        return getPickaxeScore(candidate) > getPickaxeScore(current) + 0.01f;
    }

    public static boolean isBetterArmor(ItemStack candidate, ItemStack current, EquipmentSlot slot) {
        return getArmorScore(candidate, slot) > getArmorScore(current, slot) + 0.01f;
    }

    // ── Enchantment helper ───────────────────────────────────────────────

    private static int getEnchantmentLevel(ItemStack stack, ResourceKey<Enchantment> key) {
        // Returns the level of the first matching entry, or 0 if the stack lacks the enchantment.
        if (stack == null || stack.isEmpty()) return 0;

        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
            // Ask the holder directly if it is the wanted enchantment
            if (entry.getKey().is(key)) {
                return entry.getIntValue();
            }
        }
        return 0;
    }
}
