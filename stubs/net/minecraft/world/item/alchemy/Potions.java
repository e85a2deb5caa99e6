// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.item.alchemy;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class Potions {
    private static final Map<String, Holder<Potion>> BY_NAME = new LinkedHashMap<>();

    public static final Holder<Potion> WATER = register(new Potion("water"));
    public static final Holder<Potion> SLOWNESS = register(new Potion("slowness", new MobEffectInstance(MobEffects.SLOWNESS, 1800, 0)));
    public static final Holder<Potion> STRONG_HEALING = register(new Potion("strong_healing", new MobEffectInstance(MobEffects.INSTANT_HEALTH, 1, 1)));
    public static final Holder<Potion> STRONG_REGENERATION = register(new Potion("strong_regeneration", new MobEffectInstance(MobEffects.REGENERATION, 450, 1)));
    public static final Holder<Potion> SLOW_FALLING = register(new Potion("slow_falling", new MobEffectInstance(MobEffects.SLOW_FALLING, 1800, 0)));

    private static Holder<Potion> register(Potion potion) {
        Holder<Potion> holder = Holder.direct(potion);
        BY_NAME.put(potion.name(), holder);
        return holder;
    }

    // The potion saved under this name (used when an item stack is read back), or null.
    public static Holder<Potion> byName(String name) {
        return BY_NAME.get(name);
    }
}
