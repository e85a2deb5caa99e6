// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.of(Registries.FLUID, "water", p -> p.equals("water") || p.equals("flowing_water"));
    public static final TagKey<Fluid> LAVA = TagKey.of(Registries.FLUID, "lava", p -> p.equals("lava") || p.equals("flowing_lava"));
}
