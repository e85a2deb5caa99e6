// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

// The status effects the mod and the stand-ins use.
public final class MobEffects {
    public static final Holder<MobEffect> SLOWNESS = register("slowness");
    public static final Holder<MobEffect> HASTE = register("haste");
    public static final Holder<MobEffect> INSTANT_HEALTH = register("instant_health");
    public static final Holder<MobEffect> REGENERATION = register("regeneration");
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance");
    public static final Holder<MobEffect> ABSORPTION = register("absorption");
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling");
    public static final Holder<MobEffect> DOLPHINS_GRACE = register("dolphins_grace");

    private static Holder<MobEffect> register(String name) {
        // These are direct holders in this stub; the game's fields are registry references.
        return Holder.direct(new MobEffect(name));
    }
}
