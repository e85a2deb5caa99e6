// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// The blocks the mod names, plus those of the flat world (grass_block), a climbable one (vine) and an unbreakable one (barrier).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = new Block("air", Properties.of().air());
    public static final Block STONE = new Block("stone", Properties.of().strength(1.5F));
    public static final Block COBBLESTONE = new Block("cobblestone", Properties.of().strength(2.0F));
    /**
     * Only a hardness of -1 is passed; the game also gives bedrock and barrier a blast resistance
     * near 3600000.
     */
    public static final Block BEDROCK = new Block("bedrock", Properties.of().strength(-1.0F));
    public static final Block BARRIER = new Block("barrier", Properties.of().strength(-1.0F));
    public static final Block DIRT = new Block("dirt", Properties.of().strength(0.5F).sound(SoundType.GRAVEL));
    public static final Block GRASS_BLOCK = new Block("grass_block", Properties.of().strength(0.6F).sound(SoundType.GRASS));
    /**
     * Only the hardness is passed; the game gives obsidian a separate blast resistance of 1200.
     */
    public static final Block OBSIDIAN = new Block("obsidian", Properties.of().strength(50.0F));
    public static final Block CRAFTING_TABLE = new Block("crafting_table", Properties.of().strength(2.5F).sound(SoundType.WOOD));
    public static final Block HAY_BLOCK = new Block("hay_block", Properties.of().strength(0.5F).sound(SoundType.GRASS));
    public static final Block SLIME_BLOCK = new Block("slime_block", Properties.of().strength(0.0F).friction(0.8F).noOcclusion().sound(SoundType.SLIME_BLOCK));
    public static final Block SOUL_SAND = new Block("soul_sand", Properties.of().strength(0.5F).sound(SoundType.SOUL_SAND));
    public static final Block TNT = new Block("tnt", Properties.of().strength(0.0F).sound(SoundType.GRASS));
    public static final Block OAK_LEAVES = new Block("oak_leaves", Properties.of().strength(0.2F).noOcclusion().sound(SoundType.GRASS));
    public static final Block CACTUS = new Block("cactus", Properties.of().strength(0.4F).notFullCube().sound(SoundType.WOOL));
    /**
     * The game gives vines their own vine sound, not the grass sound used here.
     */
    public static final Block VINE = new Block("vine", Properties.of().strength(0.2F).noCollision().sound(SoundType.GRASS));
    public static final Block COBWEB = new Block("cobweb", Properties.of().strength(4.0F).noCollision().sound(SoundType.WOOL));
    public static final Block POWDER_SNOW = new Block("powder_snow", Properties.of().strength(0.25F).noCollision().sound(SoundType.POWDER_SNOW));
    /**
     * The game uses a sweet berry bush sound for this block, not grass.
     */
    public static final Block SWEET_BERRY_BUSH = new Block("sweet_berry_bush", Properties.of().strength(0.0F).noCollision().sound(SoundType.GRASS));
    public static final Block FIRE = new Block("fire", Properties.of().strength(0.0F).noCollision().replaceable().sound(SoundType.WOOL));
    public static final Block SOUL_FIRE = new Block("soul_fire", Properties.of().strength(0.0F).noCollision().replaceable().sound(SoundType.WOOL));
    public static final Block NETHER_PORTAL = new NetherPortalBlock("nether_portal", Properties.of().strength(-1.0F).noCollision().sound(SoundType.GLASS));
    public static final Block WATER = new Block("water", Properties.of().liquid(Fluids.WATER));
    public static final Block LAVA = new Block("lava", Properties.of().liquid(Fluids.LAVA));
    public static final Block CAMPFIRE = new CampfireBlock("campfire", Properties.of().strength(2.0F).notFullCube().sound(SoundType.WOOD));
    public static final Block SOUL_CAMPFIRE = new CampfireBlock("soul_campfire", Properties.of().strength(2.0F).notFullCube().sound(SoundType.WOOD));
    public static final Block RED_BED = new BedBlock("red_bed", Properties.of().strength(0.2F).notFullCube().sound(SoundType.WOOD));
}
