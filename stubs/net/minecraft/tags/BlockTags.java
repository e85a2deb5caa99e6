// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// Membership is decided from the block's name.
package net.minecraft.tags;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> CLIMBABLE = tag("climbable",
            p -> p.equals("ladder") || p.equals("scaffolding") || p.endsWith("vine") || p.endsWith("vines") || p.endsWith("vines_plant"));
    public static final TagKey<Block> DOORS = tag("doors", p -> p.endsWith("_door"));
    public static final TagKey<Block> TRAPDOORS = tag("trapdoors", p -> p.endsWith("_trapdoor"));
    public static final TagKey<Block> FENCE_GATES = tag("fence_gates", p -> p.endsWith("_fence_gate"));
    public static final TagKey<Block> LEAVES = tag("leaves", p -> p.endsWith("_leaves"));

    public static final TagKey<Block> MINEABLE_WITH_AXE = tag("mineable/axe", p -> !p.startsWith("iron_") && (
            p.endsWith("_log") || p.endsWith("_wood") || p.endsWith("_planks") || p.endsWith("_stem") || p.endsWith("_hyphae")
            || p.endsWith("_door") || p.endsWith("_trapdoor") || p.endsWith("_fence") || p.endsWith("_fence_gate")
            || p.endsWith("_sign") || p.endsWith("campfire") || p.endsWith("chest") || p.endsWith("bookshelf")
            || Set.of("crafting_table", "barrel", "ladder", "note_block", "jukebox", "composter", "pumpkin", "melon").contains(p)));

    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = tag("mineable/pickaxe", p -> !p.endsWith("_wood") && (
            p.contains("stone") || p.contains("cobble") || p.endsWith("_ore") || p.contains("obsidian") || p.contains("deepslate")
            || p.contains("netherrack") || p.contains("brick") || p.contains("andesite") || p.contains("diorite")
            || p.contains("granite") || p.contains("basalt") || p.contains("terracotta") || p.startsWith("iron_")
            || (p.endsWith("_concrete")) || p.endsWith("_block") && Set.of("iron_block", "gold_block", "diamond_block",
                    "emerald_block", "netherite_block", "coal_block", "lapis_block", "redstone_block", "copper_block").contains(p)
            || Set.of("furnace", "anvil", "ice", "packed_ice", "blue_ice", "spawner", "hopper", "cauldron", "lantern").contains(p)));

    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = tag("mineable/shovel", p -> p.contains("dirt") || p.contains("sand") && !p.contains("sandstone")
            || p.endsWith("concrete_powder") || Set.of("grass_block", "gravel", "clay", "soul_soil", "snow", "snow_block", "mud",
                    "farmland", "podzol", "mycelium").contains(p));

    public static final TagKey<Block> MINEABLE_WITH_HOE = tag("mineable/hoe", p -> p.endsWith("_leaves") || p.endsWith("wart_block")
            || Set.of("hay_block", "sponge", "wet_sponge", "target", "shroomlight", "moss_block", "sculk", "dried_kelp_block").contains(p));

    /**
     * Minecraft's tag keys hold only a registry and an identifier, and their members come from
     * data pack tag files. In this stub each key instead carries a test on the block's path, which
     * is true only in the minecraft namespace.
     */
    private static TagKey<Block> tag(String name, Predicate<String> rule) {
        return TagKey.of(Registries.BLOCK, name, rule);
    }
}
