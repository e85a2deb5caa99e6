// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.item;

import java.util.Map;
import java.util.HashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;

// The items the mod names, with vanilla-like values.
public final class Items {
    private static final Map<Identifier, Item> BY_ID = new HashMap<>();

    public static final Item AIR = item("air");

    // blocks and materials
    public static final Item COBBLESTONE = item("cobblestone");
    public static final Item TNT = item("tnt");
    public static final Item DIAMOND_BLOCK = item("diamond_block");
    public static final Item IRON_BLOCK = item("iron_block");
    public static final Item DIAMOND_ORE = item("diamond_ore");
    public static final Item DEEPSLATE_DIAMOND_ORE = item("deepslate_diamond_ore");
    public static final Item IRON_ORE = item("iron_ore");
    public static final Item DEEPSLATE_IRON_ORE = item("deepslate_iron_ore");
    public static final Item DIAMOND = item("diamond");
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item RAW_IRON = item("raw_iron");

    // food
    public static final Item CARROT = item("carrot");
    public static final Item POTATO = item("potato");
    public static final Item COOKED_BEEF = item("cooked_beef");
    public static final Item GOLDEN_APPLE = item("golden_apple");

    // weapons and tools: attack damage is what the item adds to the base 1
    public static final Item WOODEN_SWORD = item("wooden_sword").durability(59).weapon(3.0F);
    public static final Item STONE_SWORD = item("stone_sword").durability(131).weapon(4.0F);
    public static final Item IRON_SWORD = item("iron_sword").durability(250).weapon(5.0F);
    public static final Item DIAMOND_SWORD = item("diamond_sword").durability(1561).weapon(6.0F);
    public static final Item NETHERITE_SWORD = item("netherite_sword").durability(2031).weapon(7.0F);
    public static final Item WOODEN_AXE = item("wooden_axe").durability(59).weapon(6.0F).tool(2.0F, BlockTags.MINEABLE_WITH_AXE);
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe").durability(1561).weapon(4.0F).tool(8.0F, BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Item NETHERITE_PICKAXE = item("netherite_pickaxe").durability(2031).weapon(5.0F).tool(9.0F, BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Item NETHERITE_SHOVEL = item("netherite_shovel").durability(2031).weapon(5.5F).tool(9.0F, BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Item TRIDENT = item("trident").durability(250).weapon(8.0F);
    public static final Item BOW = item("bow").durability(384);
    public static final Item CROSSBOW = item("crossbow").durability(465);
    public static final Item ARROW = item("arrow");
    public static final Item SHIELD = item("shield").durability(336);
    public static final Item FISHING_ROD = item("fishing_rod").durability(64);
    public static final Item FLINT_AND_STEEL = item("flint_and_steel").durability(64);

    // armor: slot, armor points, toughness, durability
    public static final Item LEATHER_HELMET = armor("leather_helmet", EquipmentSlot.HEAD, 1, 0, 55);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", EquipmentSlot.CHEST, 3, 0, 80);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", EquipmentSlot.LEGS, 2, 0, 75);
    public static final Item LEATHER_BOOTS = armor("leather_boots", EquipmentSlot.FEET, 1, 0, 65);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", EquipmentSlot.HEAD, 2, 0, 165);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", EquipmentSlot.CHEST, 5, 0, 240);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", EquipmentSlot.LEGS, 4, 0, 225);
    public static final Item CHAINMAIL_BOOTS = armor("chainmail_boots", EquipmentSlot.FEET, 1, 0, 195);
    public static final Item IRON_HELMET = armor("iron_helmet", EquipmentSlot.HEAD, 2, 0, 165);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", EquipmentSlot.CHEST, 6, 0, 240);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", EquipmentSlot.LEGS, 5, 0, 225);
    public static final Item IRON_BOOTS = armor("iron_boots", EquipmentSlot.FEET, 2, 0, 195);
    public static final Item GOLDEN_HELMET = armor("golden_helmet", EquipmentSlot.HEAD, 2, 0, 77);
    public static final Item GOLDEN_CHESTPLATE = armor("golden_chestplate", EquipmentSlot.CHEST, 5, 0, 112);
    public static final Item GOLDEN_LEGGINGS = armor("golden_leggings", EquipmentSlot.LEGS, 3, 0, 105);
    public static final Item GOLDEN_BOOTS = armor("golden_boots", EquipmentSlot.FEET, 1, 0, 91);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", EquipmentSlot.HEAD, 3, 2, 363);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", EquipmentSlot.CHEST, 8, 2, 528);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", EquipmentSlot.LEGS, 6, 2, 495);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", EquipmentSlot.FEET, 3, 2, 429);
    /**
     * The game's netherite armor also gives 0.1 knockback resistance per piece, which this stub
     * leaves out.
     */
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", EquipmentSlot.HEAD, 3, 3, 407);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite_chestplate", EquipmentSlot.CHEST, 8, 3, 592);
    public static final Item NETHERITE_LEGGINGS = armor("netherite_leggings", EquipmentSlot.LEGS, 6, 3, 555);
    public static final Item NETHERITE_BOOTS = armor("netherite_boots", EquipmentSlot.FEET, 3, 3, 481);
    public static final Item ELYTRA = item("elytra").durability(432).equip(EquipmentSlot.CHEST);

    // other
    public static final Item ENDER_PEARL = item("ender_pearl").stacksTo(16);
    public static final Item FIREWORK_ROCKET = item("firework_rocket");
    public static final Item BUCKET = item("bucket").stacksTo(16);
    public static final Item WATER_BUCKET = item("water_bucket").stacksTo(1);
    public static final Item LAVA_BUCKET = item("lava_bucket").stacksTo(1);
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying").stacksTo(1);
    public static final Item SPLASH_POTION = item("splash_potion").stacksTo(1);
    public static final Item OAK_BOAT = item("oak_boat").stacksTo(1);
    public static final Item SADDLE = item("saddle").equip(EquipmentSlot.SADDLE);

    private static Item item(String name) {
        Item item = new Item(Identifier.withDefaultNamespace(name));
        BY_ID.put(item.id, item);
        return item;
    }

    private static Item armor(String name, EquipmentSlot slot, int armor, float toughness, int durability) {
        return item(name).durability(durability).armor(slot, armor, toughness);
    }

    // The item with this id (used when a saved stack is read back), AIR when unknown.
    public static Item byId(Identifier id) {
        return BY_ID.getOrDefault(id, AIR);
    }
}
