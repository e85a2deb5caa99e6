// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// Membership is decided from the item's name.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> SWORDS = TagKey.of(Registries.ITEM, "swords", p -> p.endsWith("_sword"));
    public static final TagKey<Item> PICKAXES = TagKey.of(Registries.ITEM, "pickaxes", p -> p.endsWith("_pickaxe"));
    public static final TagKey<Item> AXES = TagKey.of(Registries.ITEM, "axes", p -> p.endsWith("_axe") && !p.endsWith("_pickaxe"));
    public static final TagKey<Item> SHOVELS = TagKey.of(Registries.ITEM, "shovels", p -> p.endsWith("_shovel"));
    public static final TagKey<Item> HOES = TagKey.of(Registries.ITEM, "hoes", p -> p.endsWith("_hoe"));
}
