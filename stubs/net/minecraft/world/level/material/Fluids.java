// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.level.material;

public final class Fluids {
    /**
     * No flowing fluids, unlike Minecraft, which also has FLOWING_WATER and FLOWING_LAVA.
     */
    public static final Fluid EMPTY = new Fluid("empty");
    public static final Fluid WATER = new Fluid("water");
    public static final Fluid LAVA = new Fluid("lava");
}
